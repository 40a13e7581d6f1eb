/*
 * Tests the capture screen's behaviour on Robolectric, building CheckCaptureActivity directly from
 * intents through CaptureHost. The tests cover manual and auto capture and the camera permission
 * flow. They also cover an unsupported focus mode, the settings page, the flash switch and its
 * colours, and guidance. The last ones cover debug modes, a review image handed in and the
 * failed-capture page. intent() gives a front-face, auto-only base that tests change through
 * extras. Private fields and a static permission flag are read or set by reflection, and the main
 * looper is idled or its clock moved to run posted work and timers.
 */
package com.lordevel.checkcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SwitchCompat;

import com.lordevel.checkcapture.core.CCJavaCameraView;
import com.lordevel.checkcapture.core.CheckCaptureManager;
import com.lordevel.checkcapture.core.Conditions;
import com.lordevel.checkcapture.core.GuidanceAnalyzer;

import example.CaptureHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.android.CameraBridgeViewBase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {

    /**
     * Every test must assign this before it ends, because close() calls it.
     */
    CaptureHost host;

    @After
    public void close() {
        host.close();
    }

    /**
     * The base intent is front face, auto capture on and manual capture off; tests override these
     * extras.
     */
    Intent intent() {
        Intent intent = new Intent(host.main, CheckCaptureActivity.class);
        intent.putExtra("CheckCaptureImageFaceKey", "FrontFace");
        intent.putExtra("AutoCaptureEnabled", true);
        intent.putExtra("ManualCaptureEnabled", false);
        return intent;
    }

    /**
     * The camera is null while the view has not opened it, for example before permission is
     * granted or while the settings page shows.
     */
    static Camera camera(Activity activity) {
        return ((CCJavaCameraView) activity.findViewById(R.id.check_capture_activity_surface_view)).getCamera();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        CaptureHost.idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sleeps 300 ms of real time so work on other threads can post to the main looper, then runs
     * what was posted.
     */
    static void waitForRenderer() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        CaptureHost.idle();
    }

    @Test(timeout = 120000)
    public void manualCaptureTakesTheFrameAfterTheCameraTap() {
        host = new CaptureHost();
        Intent intent = intent();
        intent.putExtra("AutoCaptureEnabled", false);
        intent.putExtra("ManualCaptureEnabled", true);
        CheckCaptureActivity activity = host.capture(intent);
        assertTrue(CaptureHost.isShown(activity, R.id.cameraIcon));
        assertEquals(activity.getString(R.string.guide_capture_front_manually), text(activity, R.id.guidance_text_view_manual));
        // With auto capture off, 1.5 s of frames never bring up the review.
        assertFalse(CaptureHost.feedUntilReview(activity, BackAndColourTest.front(), 1500));
        // the manager takes a picture from the camera when asked
        List<byte[]> pictures = new ArrayList<>();
        ((CheckCaptureManager) ReflectionHelpers.getField(activity, "captureManager")).captureFrame(pictures::add);
        assertEquals(1, pictures.size());
        click(activity, R.id.cameraIcon);
        BackAndColourTest.captureAndUse(activity, BackAndColourTest.front());
        assertTrue(activity.isFinishing());
        // The result carries ManualCaptureEnabled true after a manual capture.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("ManualCaptureEnabled", false));
        assertTrue(new File(activity.getFilesDir(), "FrontFaceImage").exists());
    }

    @Test(timeout = 120000)
    public void autoAndManualOfferManualCaptureAfterTheSwitchingTime() {
        host = new CaptureHost();
        Intent intent = intent();
        intent.putExtra("ManualCaptureEnabled", true);
        intent.putExtra("ManualSwitchingTimeInSec", 2);
        CheckCaptureActivity activity = host.capture(intent);
        // With both modes on, the camera icon is hidden at first; after the 2 s switching time an
        // alert offers manual capture.
        assertFalse(CaptureHost.isShown(activity, R.id.cameraIcon));
        CaptureHost.idleFor(2100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_msg_to_capture_manual), shadowOf(dialog).getMessage().toString());
        // No hides the alert and keeps auto capture. After another 2.1 s in total, a new alert
        // shows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        CaptureHost.idleFor(1000);
        assertFalse(CaptureHost.isShown(activity, R.id.cameraIcon));
        CaptureHost.idleFor(1100);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());
        // Yes shows the camera icon within 300 ms.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CaptureHost.idleFor(300);
        assertTrue(CaptureHost.isShown(activity, R.id.cameraIcon));
    }

    @Test(timeout = 120000)
    public void cameraPermissionIsAskedForAndItsRefusalAlerts() {
        host = new CaptureHost();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // The static flag is set again so each new activity checks the permission, as a fresh
        // process would.
        ReflectionHelpers.setStaticField(CheckCaptureActivity.class, "needsPermissionCheck", true);
        CheckCaptureActivity activity = host.capture(intent());
        // The activity asks with request code 1 and opens no camera until the permission is
        // granted.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(camera(activity));
        // Drains the activity started before the refusal, so the next one read is the settings
        // screen opened by the alert's Yes.
        shadowOf(activity).getNextStartedActivityForResult();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CaptureHost.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Back from settings with the permission granted, the camera opens.
        activity.onActivityResult(1005, Activity.RESULT_OK, null);
        CaptureHost.idle();
        assertNotNull(camera(activity));

        // refused again in a new process: No ends the activity
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ReflectionHelpers.setStaticField(CheckCaptureActivity.class, "needsPermissionCheck", true);
        CheckCaptureActivity refused = host.capture(intent());
        refused.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // On a second refusal, No in the alert finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        CaptureHost.idle();
        assertTrue(refused.isFinishing());

        // granted: capture starts
        CheckCaptureActivity granted = host.capture(intent());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A granted result opens the camera.
        granted.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        CaptureHost.idle();
        assertNotNull(camera(granted));
    }

    @Test
    public void aCameraWithoutAutoFocusIsNotSupported() {
        // A back camera that only offers FOCUS_MODE_FIXED is rejected with a toast and the
        // activity finishes.
        host = new CaptureHost(Camera.Parameters.FOCUS_MODE_FIXED);
        ReflectionHelpers.setStaticField(CheckCaptureActivity.class, "needsPermissionCheck", true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CheckCaptureActivity activity = host.capture(intent());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Device not supported: missing focus capability.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test(timeout = 120000)
    public void settingsPageShowsTheInfoAndTurnsReviewOff() {
        host = new CaptureHost();
        CheckCaptureActivity activity = host.capture(intent());
        // The info button flips to page 1, shows the build values and the device model, and keeps
        // the camera closed.
        click(activity, R.id.infoCaptureButton);
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
        assertEquals(CheckCaptureInfo.buildDate, text(activity, R.id.buildDateViewValue));
        assertEquals(CheckCaptureInfo.clientVersion, text(activity, R.id.clientVersionViewValue));
        assertEquals(CheckCaptureInfo.frameworkVersion, text(activity, R.id.frameworkVersionViewValue));
        assertEquals(Build.MODEL, text(activity, R.id.buildModelViewValue));
        assertNull(camera(activity));
        // previewButton turns the review off, and Done flips back to page 0 and opens the camera.
        click(activity, R.id.previewButton);
        click(activity, R.id.settingsDoneButton);
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
        assertNotNull(camera(activity));

        // With review off, frames never show the review; the activity finishes itself with
        // RESULT_OK and saves the front image.
        assertFalse(CaptureHost.feedUntilReview(activity, BackAndColourTest.front(), 60000));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(new File(activity.getFilesDir(), "FrontFaceImage").exists());
    }

    @Test
    public void flashSwitchSetsTheTorchModeAndItsColours() {
        host = new CaptureHost();
        Intent intent = intent();
        // Torch OFF leaves the switch unchecked, and the three hex strings become the thumb and
        // track colours.
        intent.putExtra("CheckCaptureTorchKey", "OFF");
        intent.putExtra("CheckCaptureThumbColorKey", "#FF0000");
        intent.putExtra("CheckCaptureTrackActiveColorKey", "#00FF00");
        intent.putExtra("CheckCaptureTrackInactiveColorKey", "#0000FF");
        CheckCaptureActivity activity = host.capture(intent);
        SwitchCompat flash = activity.findViewById(R.id.flashButton);
        assertFalse(flash.isChecked());
        assertEquals(Color.RED, (int) ReflectionHelpers.getField(activity, "colorThumb"));
        assertEquals(Color.GREEN, (int) ReflectionHelpers.getField(activity, "colorTrackActive"));
        assertEquals(Color.BLUE, (int) ReflectionHelpers.getField(activity, "colorTrackInactive"));
        flash.performClick();
        assertTrue(flash.isChecked());
        flash.performClick();
        assertFalse(flash.isChecked());
        // Two clicks leave the torch mode off.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());

        Intent bad = intent();
        // Torch ON checks the switch. An unparseable thumb colour falls back to white, and an
        // unset active track colour is blue.
        bad.putExtra("CheckCaptureTorchKey", "ON");
        bad.putExtra("CheckCaptureThumbColorKey", "no colour");
        CheckCaptureActivity defaults = host.capture(bad);
        assertTrue(((SwitchCompat) defaults.findViewById(R.id.flashButton)).isChecked());
        assertEquals(Color.WHITE, (int) ReflectionHelpers.getField(defaults, "colorThumb"));
        assertEquals(Color.BLUE, (int) ReflectionHelpers.getField(defaults, "colorTrackActive"));
    }

    @Test
    public void guidanceShowsTheElectedIconAndText() {
        host = new CaptureHost();
        CheckCaptureActivity activity = host.capture(intent());
        View camera = activity.findViewById(R.id.check_capture_activity_surface_view);
        // The renderer draws over the camera view's parent at 960 x 540.
        CaptureViewRenderer renderer = new CaptureViewRenderer(camera.getParent(), 960, 540);
        renderer.createOverlays(false, 50);
        CaptureHost.idle();
        // overlays made again: the one on screen stays drawable until the new one replaces it
        ImageView overlay = activity.findViewById(R.id.overlay);
        Bitmap shown = ((BitmapDrawable) overlay.getDrawable()).getBitmap();
        // A second createOverlays keeps the shown bitmap usable until idling swaps in the new one
        // and recycles the old.
        renderer.createOverlays(true, 50);
        assertFalse(shown.isRecycled());
        CaptureHost.idle();
        assertTrue(shown.isRecycled());
        assertFalse(((BitmapDrawable) overlay.getDrawable()).getBitmap().isRecycled());
        GuidanceAnalyzer analyzer = new GuidanceAnalyzer(activity, renderer);
        Mat frame = new Mat(180, 320, CvType.CV_8UC3, new Scalar(0, 0, 0));
        Mat drawn = frame.clone();
        Conditions conditions = new Conditions();
        int[][] cases = {{Conditions.LEVEL_CONTRAST, R.id.guidance_icon_lighting, R.string.guide_lighting},
                {Conditions.LEVEL_LOCK, R.id.guidance_icon_steady, R.string.guide_steady}};
        // Each level is analysed for seven frames with an unstable condition, then its icon and
        // text must be on screen: lighting for LEVEL_CONTRAST and steady for LEVEL_LOCK.
        conditions.setIsStable(false);
        for (int[] c : cases) {
            conditions.setLevel(c[0]);
            for (int i = 0; i < 7; i++) {
                analyzer.analyze(frame, drawn, conditions, null);
                waitForRenderer();
            }
            assertTrue(CaptureHost.isShown(activity, c[1]));
            assertEquals(activity.getString(c[2]), text(activity, R.id.guidance_text_view));
        }
        // At LEVEL_SETTLED, the contrast icon is hidden but the contrast text is shown.
        conditions.setLevel(Conditions.LEVEL_SETTLED);
        for (int i = 0; i < 7; i++) {
            analyzer.analyze(frame, drawn, conditions, null);
            waitForRenderer();
        }
        assertFalse(CaptureHost.isShown(activity, R.id.guidance_icon_contrast));
        // the elected text is drawn on the overlay, not on the analysed frame
        assertTrue(Core.countNonZero(drawn.reshape(1)) > 0);
        assertEquals(0, Core.countNonZero(frame.reshape(1)));
        assertEquals(activity.getString(R.string.guide_contrast), text(activity, R.id.guidance_text_view));

        // The turn-check hint shows at once and is hidden after 2 s.
        activity.showGuidanceToTurnCheck();
        CaptureHost.idle();
        assertEquals(activity.getString(R.string.turn_check_to_capture_front), text(activity, R.id.guidance_turn_check));
        assertTrue(CaptureHost.isShown(activity, R.id.guidance_turn_check));
        CaptureHost.idleFor(2000);
        assertFalse(CaptureHost.isShown(activity, R.id.guidance_turn_check));
    }

    /**
     * Wraps a Mat so it can be passed to onCameraFrame, which these tests feed by hand.
     */
    static CameraBridgeViewBase.CvCameraViewFrame frameOf(final Mat rgba) {
        return new CameraBridgeViewBase.CvCameraViewFrame() {
            public Mat rgba() { return rgba; }
        };
    }

    @Test(timeout = 120000)
    public void debugModesDrawOnThePreviewAndOnlyDiagnosticsCaptures() {
        host = new CaptureHost();
        Intent canny = intent();
        canny.putExtra("CheckCaptureDebugModeKey", "CANNY");
        CheckCaptureActivity activity = host.capture(canny);
        // CANNY mode never brings up the review within 12 s, and it returns a 3-channel frame from
        // an RGBA input.
        assertFalse(CaptureHost.feedUntilReview(activity, BackAndColourTest.front(), 12000));
        Mat photo = new Mat();
        Imgproc.cvtColor(CheckImages.photoOf(CheckImages.check(CheckImages.MICR)), photo, Imgproc.COLOR_RGB2RGBA);
        assertEquals(3, activity.onCameraFrame(frameOf(photo)).channels());
        host.close();

        Intent diagnostics = intent();
        diagnostics.putExtra("CheckCaptureDebugModeKey", "DIAGNOSTICS");
        activity = host.capture(diagnostics);
        CaptureHost.feedUntilReview(activity, BackAndColourTest.front(), 1000);
        // In DIAGNOSTICS mode, a uniform grey 1280 x 720 frame comes back with pure white in red
        // at rows 190–220 and columns 400–560, and capture still reaches the review.
        Mat frame = activity.onCameraFrame(frameOf(new Mat(720, 1280, CvType.CV_8UC4, new Scalar(60, 60, 60, 255))));
        // white text where the frame size is drawn, centred across the view
        Mat red = new Mat();
        Core.extractChannel(frame, red, 0);
        assertEquals(255, Core.minMaxLoc(red.submat(190, 220, 400, 560)).maxVal, 0);
        assertTrue(CaptureHost.feedUntilReview(activity, BackAndColourTest.front(), 60000));
    }

    @Test
    public void aReviewImageHandedInOpensOnTheReview() {
        host = new CaptureHost();
        Bitmap image = Bitmap.createBitmap(200, 90, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent intent = intent();
        // PNG bytes handed in through the intent open the activity straight on the review at their
        // 200 px width, and Use finishes it with RESULT_OK.
        intent.putExtra("CheckCaptureReviewImageBitmapKey", png.toByteArray());
        CheckCaptureActivity activity = host.capture(intent);
        assertTrue(CaptureHost.isShown(activity, R.id.imageReviewControls));
        ImageView review = activity.findViewById(R.id.imageReview);
        assertEquals(200, ((BitmapDrawable) review.getDrawable()).getBitmap().getWidth());
        click(activity, R.id.useLayoutReview);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void failedCapturePageButtonsAreJoined() {
        host = new CaptureHost();
        CheckCaptureActivity activity = host.capture(intent());
        assertNotNull(activity.findViewById(R.id.failedCaptureLayout));
        // The retry button has a listener, and Done cancels the activity.
        assertTrue(activity.findViewById(R.id.failedCaptureRetryButton).hasOnClickListeners());
        click(activity, R.id.failedCaptureDoneButton);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
