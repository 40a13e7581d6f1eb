package com.lordevel.plugin.md.uftmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.brariria.main.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.lordevel.checkcapture.CheckCaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UftMdPluginTest {

    /** Records what a channel call answered, as the Dart side sees it. */
    static class Answer implements MethodChannel.Result {
        final List<String> answers = new ArrayList<>();
        public void success(Object result) { answers.add("success:" + result); }
        public void error(String code, String message, Object details) { answers.add("error:" + code); }
        public void notImplemented() { answers.add("notImplemented"); }
    }

    static Answer call(MainActivity activity, String method, Object arguments) {
        Answer answer = new Answer();
        activity.getFlutterView().send("uft_md", new MethodCall(method, arguments), answer);
        return answer;
    }

    @Test
    public void appStartRegistersThePluginOnItsChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("notImplemented"), call(activity, "noSuchMethod", null).answers);
    }

    @Test
    public void isSupportedAnswersThatOpenCvLoads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("success:true"), call(activity, "isSupported", null).answers);
    }

    @Test
    public void captureStartsTheFrontCaptureWithTheCallsSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Object> args = new HashMap<>();
        args.put("documentFace", "FrontFace");
        args.put("torchMode", "OFF");
        args.put("outputColor", "GRAY");
        args.put("borderPercent", 5);
        args.put("documentWidth", 1000);
        args.put("performMicr", true);
        assertEquals(List.of("success:null"), call(activity, "capture", args).answers);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CheckCaptureActivity.class.getName(), intent.getComponent().getClassName());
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

        args.remove("documentWidth");
        assertEquals(List.of("error:error"), call(activity, "capture", args).answers);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
