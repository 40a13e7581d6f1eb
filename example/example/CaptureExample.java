/*
 * Runs one capture end to end under Robolectric and prints each step. It builds the capture
 * arguments, sends "capture" through CaptureHost, and runs the activity the plugin starts. It
 * feeds that activity frames made from a photo until the review shows, taps Use, and hands the
 * result back to MainActivity. It then decodes and saves the image from each onCheckImageCaptured
 * call the plugin made to the Dart side. The order matters: startedCapture only finds an activity
 * after the call, and the result calls are read only after handBack.
 */
package example;

import android.util.Base64;

import com.lordevel.checkcapture.CheckCaptureActivity;
import com.lordevel.checkcapture.R;

import io.flutter.plugin.common.MethodCall;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, calls "capture" on "uft_md" as the Dart side, feeds the
 * camera frames made from a photo, taps Use on the review and prints what the plugin answers.
 * Run through example/run, which passes capture.photo, capture.out and capture.args.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

    @Test
    public void run() throws IOException {
        // Defaults are front face, no border, 1200 px width and MICR on; capture.args can override
        // them or add keys, and the LinkedHashMap prints them in insertion order.
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("documentFace", "FrontFace");
        args.put("borderPercent", 0);
        args.put("documentWidth", 1200);
        args.put("performMicr", true);
        // capture.args holds whitespace-separated key=value tokens, and tokens without "=" are
        // ignored.
        for (String pair : System.getProperty("capture.args", "").trim().split("\\s+")) {
            if (pair.contains("=")) {
                // Splitting at the first "=" lets a value contain "=": "a=b=c" gives key "a" and
                // value "b=c".
                String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
                // "-?\d+" becomes an Integer (documentWidth=800 gives 800), exactly "true" or
                // "false" becomes a Boolean, and anything else stays a String.
                args.put(key, value.matches("-?\\d+") ? (Object) Integer.valueOf(value)
                        : value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value);
            }
        }
        CaptureHost host = new CaptureHost();
        // The printed list holds only what the plugin answered synchronously inside send; it is
        // empty if the plugin answers later.
        report("uft_md -> capture " + args + ": " + host.call("capture", args));
        CheckCaptureActivity activity = host.startedCapture();
        if (activity == null) {
            report("no capture was started");
            return;
        }
        // imread gives BGR channel order, while previewFrame expects RGB, hence the conversion.
        Mat photo = Imgcodecs.imread(System.getProperty("capture.photo"));
        Imgproc.cvtColor(photo, photo, Imgproc.COLOR_BGR2RGB);
        long timeout = 60000;
        // This is false when the time runs out or when the activity finishes on its own, so the
        // isFinishing check below decides whether a capture happened.
        if (CaptureHost.feedUntilReview(activity, CaptureHost.previewFrame(photo), timeout)) {
            report("review shown: tapping Use");
            activity.findViewById(R.id.useLayoutReview).performClick();
            CaptureHost.idle();
        }
        if (!activity.isFinishing()) {
            report("nothing was captured within " + timeout / 1000 + " s");
            host.close();
            return;
        }
        // handBack delivers the activity's result to MainActivity and destroys the capture
        // activities, so the plugin's calls back appear in host.calls.
        host.handBack(activity);
        for (MethodCall call : host.calls) {
            if (!"onCheckImageCaptured".equals(call.method)) {
                report("uft_md <- " + call.method);
                continue;
            }
            Map<?, ?> res = (Map<?, ?>) call.arguments;
            String uri = (String) res.get("imageData");
            // imageData is a data URI; only the text after its first comma is base64-decoded.
            byte[] image = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
            Mat decoded = Imgcodecs.imdecode(new org.opencv.core.MatOfByte(image), Imgcodecs.IMREAD_UNCHANGED);
            // substring(5, …) skips the five characters of "data:", so "data:image/png;base64,…"
            // reports "image/png".
            report("uft_md <- onCheckImageCaptured imageData: " + uri.substring(5, uri.indexOf(';')) + ", " + image.length
                    + " bytes, " + decoded.cols() + " x " + decoded.rows() + " px; micrString: " + res.get("micrString")
                    + ", micrChecksum: " + res.get("micrChecksum") + ", micrConfidence: " + res.get("micrConfidence"));
            // The file is overwritten for each onCheckImageCaptured call, so the last image wins.
            try (FileOutputStream out = new FileOutputStream(System.getProperty("capture.out"))) {
                out.write(image);
            }
            report("image written to " + System.getProperty("capture.out"));
        }
    }

    private static void report(String line) {
        System.out.println("example: " + line);
    }
}
