package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.brariria.main.MainActivity;
import com.lordevel.checkcapture.CheckCaptureActivity;
import com.lordevel.checkcapture.R;
import com.lordevel.checkcapture.core.CCJavaCameraView;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/**
 * Plays the host's part for the app under Robolectric: Android's (the camera permission, a back
 * camera, starting the activity the plugin asks for and handing its result back), the camera's
 * (preview frames made from a photo, focus) and the Dart side of "uft_md" (calls to the plugin,
 * and the calls it makes back).
 */
public class CaptureHost {
    public static final int PREVIEW_WIDTH = 1280, PREVIEW_HEIGHT = 720;

    public final MainActivity main;
    /** The calls the plugin made to the Dart side, in order. */
    public final List<MethodCall> calls = new ArrayList<>();
    private final List<ActivityController<CheckCaptureActivity>> captures = new ArrayList<>();

    public CaptureHost(String... focusModes) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        setUpBackCamera(focusModes.length == 0 ? new String[]{Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_AUTO} : focusModes);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getFlutterView().setMessageHandler("uft_md", new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                calls.add(call);
            }
        });
    }

    /** A back camera as phones report it: orientation 90, 1280 x 720 preview, torch, the given focus modes. */
    private static void setUpBackCamera(String... focusModes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        ShadowCamera.ShadowParameters shadow = shadowOf(params);
        shadow.initSupportedPreviewSizes();
        shadow.addSupportedPreviewSize(640, 480);
        shadow.addSupportedPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
        shadow.setSupportedFocusModes(focusModes);
        shadow.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        params.setFocusMode(focusModes[0]);
        params.setPreviewSize(640, 480);
        camera.setParameters(params);
        camera.release();
    }

    /** Calls a method of "uft_md" as the Dart side does and returns what it answered. */
    public List<Object> call(String method, Map<String, Object> arguments) {
        final List<Object> answer = new ArrayList<>();
        main.getFlutterView().send("uft_md", new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) { answer.add(result); }
            public void error(String code, String message, Object details) { answer.add("error: " + code); }
            public void notImplemented() { answer.add("notImplemented"); }
        });
        return answer;
    }

    /** Runs the activity the plugin started for result (within 1 s), as Android does; null when none was started. */
    public CheckCaptureActivity startedCapture() {
        idleFor(1000);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        return capture(started.intent);
    }

    /** Runs CheckCaptureActivity with the given intent, as Android does. */
    public CheckCaptureActivity capture(Intent intent) {
        captures.add(Robolectric.buildActivity(CheckCaptureActivity.class, intent).setup());
        return captures.get(captures.size() - 1).get();
    }

    /** The activity's result, handed back to MainActivity's onActivityResult; the activity is then destroyed. */
    public void handBack(CheckCaptureActivity activity) {
        ShadowActivity shadow = shadowOf((Activity) activity);
        shadowOf(main).receiveResult(new Intent(main, CheckCaptureActivity.class), shadow.getResultCode(), shadow.getResultIntent());
        idle();
        close();
    }

    /** Destroys the capture activities, as Android does once they are finished or left. */
    public void close() {
        for (ActivityController<CheckCaptureActivity> capture : captures) {
            capture.pause().stop().destroy();
        }
        captures.clear();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with its clock moved on by the given time. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** NV21 preview bytes of a photo (RGB), scaled to the preview size. */
    public static byte[] previewFrame(Mat photo) {
        Mat scaled = new Mat();
        Imgproc.resize(photo, scaled, new Size(PREVIEW_WIDTH, PREVIEW_HEIGHT), 0, 0, Imgproc.INTER_AREA);
        Mat i420 = new Mat();
        Imgproc.cvtColor(scaled, i420, Imgproc.COLOR_RGB2YUV_I420);
        byte[] yuv = new byte[(int) i420.total()];
        i420.get(0, 0, yuv);
        int ySize = PREVIEW_WIDTH * PREVIEW_HEIGHT, quarter = ySize / 4;
        byte[] nv21 = new byte[yuv.length];
        System.arraycopy(yuv, 0, nv21, 0, ySize);
        for (int i = 0; i < quarter; i++) {
            nv21[ySize + 2 * i] = yuv[ySize + quarter + i];
            nv21[ySize + 2 * i + 1] = yuv[ySize + i];
        }
        return nv21;
    }

    public static boolean isShown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * Feeds the frame to the activity's camera, answering focus requests, until the review shows,
     * the activity finishes or the time runs out. Returns whether the review shows.
     */
    public static boolean feedUntilReview(CheckCaptureActivity activity, byte[] frame, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            CCJavaCameraView view = activity.findViewById(R.id.check_capture_activity_surface_view);
            Camera camera = view.getCamera();
            if (camera != null) {
                ShadowCamera shadow = shadowOf(camera);
                shadow.invokePreviewCallback(frame);
                if (shadow.hasRequestedAutoFocus()) {
                    shadow.invokeAutoFocusCallback(true, camera);
                }
            }
            idleFor(33);
            if (isShown(activity, R.id.imageReviewControls)) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
