/*
 * Tests back-face capture, the output colour modes and two-sided capture on Robolectric, driving
 * the plugin through CaptureHost. captureFront and captureAndUse chain the steps: plugin call,
 * started activity, frames until the review, Use tap and hand-back. kinds() sorts sampled pixels
 * of saved or answered images into black-or-white, grey and coloured. Each test builds its own
 * host, and close() tears it down afterwards.
 */
package com.lordevel.checkcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import example.CaptureHost;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackAndColourTest {

    /**
     * Every test must assign this before it ends, because close() calls it.
     */
    CaptureHost host;

    @After
    public void close() {
        host.close();
    }

    static byte[] front() {
        return CheckImages.frame(CheckImages.check(CheckImages.MICR));
    }

    /**
     * Asserts that the review shows within 60 s, then taps Use and idles so the work the click
     * posts runs.
     */
    static void captureAndUse(CheckCaptureActivity activity, byte[] frame) {
        assertTrue(CaptureHost.feedUntilReview(activity, frame, 60000));
        activity.findViewById(R.id.useLayoutReview).performClick();
        CaptureHost.idle();
    }

    /** Counts the pixels that are black or white, grey, and coloured, in percent. */
    static int[] kinds(Bitmap image) {
        int[] kinds = new int[3];
        int n = 0;
        // Samples every third pixel in both directions; a 300 x 90 image gives 100 x 30 = 3000
        // samples.
        for (int y = 0; y < image.getHeight(); y += 3) {
            for (int x = 0; x < image.getWidth(); x += 3) {
                int c = image.getPixel(x, y), r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // A pixel is neutral when red is within 8 of green and green is within 8 of blue.
                // (120,125,118) is neutral, but (250,250,240) is coloured because |g−b| = 10.
                boolean neutral = Math.abs(r - g) <= 8 && Math.abs(g - b) <= 8;
                // Neutral pixels with red ≤ 8 or ≥ 247 count as black or white (index 0), other
                // neutral pixels as grey (1), and the rest as coloured (2).
                kinds[!neutral ? 2 : r <= 8 || r >= 247 ? 0 : 1]++;
                n++;
            }
        }
        for (int i = 0; i < 3; i++) {
            // Integer division rounds down, so 2 grey samples out of 3000 give 0 %.
            kinds[i] = kinds[i] * 100 / n;
        }
        return kinds;
    }

    /**
     * BitmapFactory.decodeFile returns null when the file is absent or cannot be decoded.
     */
    static Bitmap saved(Activity activity, String name) {
        return BitmapFactory.decodeFile(new File(activity.getFilesDir(), name).getPath());
    }

    /** Captures the front with the given outputColor and MICR mode through the plugin and returns the activity. */
    CheckCaptureActivity captureFront(String outputColor, boolean performMicr) {
        host = new CaptureHost();
        Map<String, Object> args = FrontCaptureTest.args("FrontFace", 1200);
        args.put("outputColor", outputColor);
        args.put("performMicr", performMicr);
        host.call("capture", args);
        CheckCaptureActivity activity = host.startedCapture();
        captureAndUse(activity, front());
        host.handBack(activity);
        // The first call the plugin makes back must be onCheckImageCaptured; later tests read its
        // arguments at index 0.
        assertEquals("onCheckImageCaptured", host.calls.get(0).method);
        return activity;
    }

    static Bitmap answered(CaptureHost host) {
        return FrontCaptureTest.decode((String) ((Map<?, ?>) host.calls.get(0).arguments).get("imageData"));
    }

    @Test(timeout = 120000)
    public void capturesTheBackOneSecondAfterTheCall() {
        host = new CaptureHost();
        host.call("capture", FrontCaptureTest.args("BackFace", 1200));
        // Idling without moving the clock shows that nothing is started yet. startedCapture then
        // moves the clock 1 s and finds the activity.
        CaptureHost.idle();
        assertNull(shadowOf(host.main).peekNextStartedActivityForResult());
        CheckCaptureActivity activity = host.startedCapture();
        // With BackFace, the endorsement guide is on screen.
        assertTrue(CaptureHost.isShown(activity, R.id.backSideEndoresementView));
        captureAndUse(activity, CheckImages.frame(CheckImages.back()));
        assertTrue(activity.isFinishing());
        host.handBack(activity);
        assertEquals("onCheckImageCaptured", host.calls.get(0).method);
        // The answered image is scaled to the requested documentWidth of 1200.
        assertEquals(1200, answered(host).getWidth());
        assertTrue(new File(activity.getFilesDir(), "BackFaceImage").exists());
    }

    @Test(timeout = 120000)
    public void blackAndWhiteIsTheDefaultAndMicrCanBeLeftOut() {
        CheckCaptureActivity activity = captureFront(null, false);
        // With performMicr false, the answer carries no micrString.
        assertNull(((Map<?, ?>) host.calls.get(0).arguments).get("micrString"));
        // black and white but for the edges that scaling to documentWidth blends
        int[] kinds = kinds(saved(activity, "FrontFaceImage"));
        // At most 3 % grey, from edges blended by scaling, and no colour.
        assertTrue(kinds[1] <= 3 && kinds[2] == 0);
        // With outputColor unset, no bitonal file is written.
        assertFalse(new File(activity.getFilesDir(), "FrontFaceImageBitonal").exists());
    }

    @Test(timeout = 120000)
    public void grayKeepsGreyLevelsAndAnswersWithTheBitonalImage() {
        CheckCaptureActivity activity = captureFront("GRAY", true);
        int[] gray = kinds(saved(activity, "FrontFaceImage"));
        // GRAY keeps more than half of the samples grey, while the bitonal file and the answered
        // image are black and white.
        assertTrue(gray[1] > 50 && gray[2] == 0);
        int[] bitonal = kinds(saved(activity, "FrontFaceImageBitonal"));
        assertTrue(bitonal[1] <= 3 && bitonal[2] == 0);
        int[] answered = kinds(answered(host));
        assertTrue(answered[1] <= 3 && answered[2] == 0);
    }

    @Test(timeout = 120000)
    public void colorKeepsColourAndItsBitonalFileHasTheBorder() {
        CheckCaptureActivity activity = captureFront("COLOR", true);
        Bitmap color = saved(activity, "FrontFaceImage");
        // The colour image is saved 840 px wide, not at the 1200 documentWidth the answer uses.
        assertEquals(840, color.getWidth());
        assertTrue(kinds(color)[2] > 0);
        Bitmap bitonal = saved(activity, "FrontFaceImageBitonal");
        assertTrue(kinds(bitonal)[2] > 0);
        // the border: a dark band of desk around the check, wider than the main image's margin
        int y = color.getHeight() / 2;
        // At 4 % across and mid-height, the main image is bright (red > 200) while the bitonal one
        // is dark (< 100), showing its wider border.
        assertTrue(Color.red(color.getPixel(color.getWidth() * 4 / 100, y)) > 200);
        assertTrue(Color.red(bitonal.getPixel(bitonal.getWidth() * 4 / 100, bitonal.getHeight() / 2)) < 100);
        // In COLOR mode, the answered image has the bitonal file's size.
        assertEquals(bitonal.getWidth(), answered(host).getWidth());
        assertEquals(bitonal.getHeight(), answered(host).getHeight());
    }

    @Test(timeout = 180000)
    public void twoSidedCaptureReturnsBothFacesAndTheFrontsMicr() {
        host = new CaptureHost();
        // Builds the activity from an intent directly, without the plugin, to enable two-sided
        // capture.
        Intent intent = new Intent(host.main, CheckCaptureActivity.class);
        intent.putExtra("CheckCaptureImageFaceKey", "FrontFace");
        intent.putExtra("CheckCaptureTwoSidedCaptureKey", "ENABLED");
        intent.putExtra("ManualCaptureEnabled", false);
        CheckCaptureActivity activity = host.capture(intent);
        captureAndUse(activity, front());
        // After Use on the front the activity stays open for the back; the clock is moved 1 s
        // before the back frames are fed.
        assertFalse(activity.isFinishing());
        CaptureHost.idleFor(1000);
        captureAndUse(activity, CheckImages.frame(CheckImages.back()));
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        for (String key : new String[]{"CheckCaptureFrontImageFileURIKey", "CheckCaptureFrontBitonalImageFileURIKey",
                "CheckCaptureBackImageFileURIKey", "CheckCaptureBackBitonalImageFileURIKey"}) {
            // Each result extra is a URI string, and each must name an existing file.
            assertTrue(key, new File(URI.create(result.getStringExtra(key))).exists());
        }
        // The MICR line comes from the front.
        assertEquals("T011000015T123456789U0012A", result.getStringExtra("CheckCaptureMicrKey"));

        // cancel on the front ends the capture
        CheckCaptureActivity cancelled = host.capture(intent);
        // Cancel on the front ends the activity with RESULT_CANCELED.
        cancelled.findViewById(R.id.cancelLayout).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }
}
