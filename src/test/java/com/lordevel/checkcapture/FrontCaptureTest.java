/*
 * Drives a front-face capture end to end under Robolectric. A CaptureHost stands in for the app
 * and its channel, a synthetic check frame from CheckImages is fed to the CheckCaptureActivity
 * that a capture call starts, and the answer the host records in its calls list is checked. Each
 * test builds its own host, and close() releases it afterwards. The tests show the order the flow
 * needs: call capture, take the started activity, feed frames until review, then handBack so the
 * result reaches host.calls.
 */
package com.lordevel.checkcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import example.CaptureHost;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrontCaptureTest {

    CaptureHost host;

    @After
    public void close() {
        host.close();
    }

    /**
     * Border 0 and MICR on for every test here; width becomes the output image width, so 1000
     * yields a 1000 px wide bitmap.
     */
    static Map<String, Object> args(String face, int width) {
        Map<String, Object> args = new HashMap<>();
        args.put("documentFace", face);
        args.put("borderPercent", 0);
        args.put("documentWidth", width);
        args.put("performMicr", true);
        return args;
    }

    /**
     * Drops the data URI header up to the first comma and decodes only the Base64 payload, so
     * "data:image/png;base64,XXXX" decodes XXXX.
     */
    static Bitmap decode(String dataUri) {
        byte[] bytes = Base64.decode(dataUri.substring(dataUri.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test(timeout = 120000)
    public void capturesTheFrontAndAnswersWithTheImageAndMicr() {
        host = new CaptureHost();
        byte[] frame = CheckImages.frame(CheckImages.check(CheckImages.MICR));
        host.call("capture", args("FrontFace", 1000));
        CheckCaptureActivity activity = host.startedCapture();
        BackAndColourTest.captureAndUse(activity, frame);
        assertTrue(activity.isFinishing());
        // The host gets the finished activity's result here, and it shows up as calls.get(0).
        host.handBack(activity);

        assertEquals("onCheckImageCaptured", host.calls.get(0).method);
        Map<?, ?> res = (Map<?, ?>) host.calls.get(0).arguments;
        String uri = (String) res.get("imageData");
        assertTrue(uri.startsWith("data:image/png;base64,"));
        Bitmap image = decode(uri);
        assertEquals(1000, image.getWidth());
        // 733/1600 ≈ 0.458 is the 2.75 by 6 in check shape (2.75/6 ≈ 0.458); the 0.04 tolerance
        // allows for a looser crop than the exact check edges.
        assertEquals(733.0 / 1600, (double) image.getHeight() / image.getWidth(), 0.04);
        // MICR with its spaces removed; routing 011000015 passes the 3,7,1 weighted checksum (sum
        // 20, a multiple of 10), hence true below.
        assertEquals("T011000015T123456789U0012A", res.get("micrString"));
        assertEquals(true, res.get("micrChecksum"));
        assertTrue((Double) res.get("micrConfidence") > 0.5);

        // the same result for a capture asked with useJpeg comes back as JPEG
        Map<String, Object> jpeg = args("FrontFace", 1000);
        // No new frame is fed: the second call's answer comes back through the same finished
        // activity and lands at calls.get(1).
        jpeg.put("useJpeg", true);
        host.call("capture", jpeg);
        host.handBack(activity);
        assertTrue(((String) ((Map<?, ?>) host.calls.get(1).arguments).get("imageData")).startsWith("data:image/jpeg;base64,"));
    }

    @Test(timeout = 120000)
    public void retakeCapturesAgainAndCancelAnswersFailed() {
        host = new CaptureHost();
        byte[] frame = CheckImages.frame(CheckImages.check(CheckImages.MICR));
        host.call("capture", args("FrontFace", 1200));
        CheckCaptureActivity activity = host.startedCapture();
        // True means review was reached within the limit; the isShown checks after the retake
        // click rely on that.
        assertTrue(CaptureHost.feedUntilReview(activity, frame, 60000));
        activity.findViewById(R.id.retakeLayoutReview).performClick();
        // Lets the UI work posted by the click run before the layouts are checked.
        CaptureHost.idle();
        assertFalse(CaptureHost.isShown(activity, R.id.imageReviewLayout));
        assertTrue(CaptureHost.isShown(activity, R.id.imageCaptureLayout));
        assertTrue(CaptureHost.feedUntilReview(activity, frame, 60000));

        activity.findViewById(R.id.cancelLayoutReview).performClick();
        CaptureHost.idle();
        assertTrue(activity.isFinishing());
        // Cancelling from review finishes with RESULT_CANCELED, which the host reports as
        // onCheckImageFailed.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        host.handBack(activity);
        assertEquals("onCheckImageFailed", host.calls.get(0).method);
    }

    @Test(timeout = 120000)
    public void aBadRoutingChecksumIsRejectedAndCaptureGoesOn() {
        host = new CaptureHost();
        host.call("capture", args("FrontFace", 1200));
        CheckCaptureActivity activity = host.startedCapture();
        byte[] bad = CheckImages.frame(CheckImages.check("T011000016T 123456789U 0012A"));
        // Routing 011000016 sums to 21 under the 3,7,1 weights, so no frame of it may reach
        // review; the good check must then reach it in the same activity, showing a rejection does
        // not end the capture.
        assertFalse(CaptureHost.feedUntilReview(activity, bad, 15000));
        byte[] good = CheckImages.frame(CheckImages.check(CheckImages.MICR));
        assertTrue(CaptureHost.feedUntilReview(activity, good, 60000));
    }
}
