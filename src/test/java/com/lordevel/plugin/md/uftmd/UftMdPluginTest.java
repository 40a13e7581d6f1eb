package com.lordevel.plugin.md.uftmd;

import static org.junit.Assert.assertEquals;

import com.brariria.main.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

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
}
