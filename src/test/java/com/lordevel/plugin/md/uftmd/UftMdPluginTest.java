/*
 * Exercises the plugin through CaptureHost's channel, where each host.call returns a list of what
 * the channel answered. An unknown method answers notImplemented, isSupported answers true, and
 * capture switches the app to landscape and starts CheckCaptureActivity with the call's settings
 * as intent extras. Cancelling restores portrait and reports a failure, and a capture call without
 * documentWidth answers an error and starts nothing.
 */
package com.lordevel.plugin.md.uftmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.brariria.main.MainActivity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Surface;

import com.lordevel.checkcapture.CheckCaptureActivity;
import com.lordevel.checkcapture.R;

import example.CaptureHost;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class UftMdPluginTest {

    @Test
    public void appStartRegistersThePluginOnItsChannel() {
        assertEquals(List.of("notImplemented"), new CaptureHost().call("noSuchMethod", null));
    }

    @Test
    public void isSupportedAnswersThatOpenCvLoads() {
        assertEquals(List.of(true), new CaptureHost().call("isSupported", null));
    }

    @Test
    public void captureStartsTheFrontCaptureWithTheCallsSettings() {
        CaptureHost host = new CaptureHost();
        MainActivity activity = host.main;
        // Fixes the display at ROTATION_0 before capture, so the orientation checks start from a
        // known rotation.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        Map<String, Object> args = new HashMap<>();
        args.put("documentFace", "FrontFace");
        args.put("torchMode", "OFF");
        args.put("outputColor", "GRAY");
        args.put("borderPercent", 5);
        args.put("documentWidth", 1000);
        args.put("performMicr", true);
        // A capture that starts the activity answers success with null at once; the image result
        // comes later through host.calls.
        assertEquals(Collections.singletonList(null), host.call("capture", args));

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CheckCaptureActivity.class.getName(), intent.getComponent().getClassName());
        // Each argument maps to one extra: face, color, torch, border and width by value, and
        // performMicr true becomes the string MicrAnalysisEnabled. The rest are fixed: auto
        // capture on, manual capture off, compatibility mode off and 15 seconds before manual
        // switching.
        assertEquals("FrontFace", intent.getStringExtra("CheckCaptureImageFaceKey"));
        assertEquals("GRAY", intent.getStringExtra("CheckCaptureImageColorKey"));
        assertEquals("OFF", intent.getStringExtra("CheckCaptureTorchKey"));
        assertEquals(5, intent.getIntExtra("CheckCapturePercentBorderKey", 0));
        assertEquals(1000, intent.getIntExtra("CheckCaptureWidthKey", 0));
        assertEquals("MicrAnalysisEnabled", intent.getStringExtra("MicrAnalysisModeKey"));
        assertEquals(false, intent.getBooleanExtra("CheckCaptureCompatibilityMode", true));
        assertEquals(true, intent.getBooleanExtra("AutoCaptureEnabled", false));
        assertEquals(false, intent.getBooleanExtra("ManualCaptureEnabled", true));
        assertEquals(15, intent.getIntExtra("ManualSwitchingTimeInSec", 0));

        // cancelled: the app gets its portrait orientation back and a failure
        CheckCaptureActivity capture = host.capture(intent);
        capture.findViewById(R.id.cancelLayout).performClick();
        host.handBack(capture);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("onCheckImageFailed", host.calls.get(0).method);

        // Without documentWidth the call answers with the error string shown, and the null
        // next-started intent proves no activity was launched.
        args.remove("documentWidth");
        assertEquals(List.of("error: error"), host.call("capture", args));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
