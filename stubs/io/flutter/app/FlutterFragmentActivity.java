// Stand-in for Flutter's v1 FlutterFragmentActivity (the Flutter engine is not served): a
// FragmentActivity that registers plugins and hands activity results to their listeners. The
// Dart side is played by whoever holds getFlutterView(), the other end of the plugins' messenger.
package io.flutter.app;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterFragmentActivity extends FragmentActivity implements PluginRegistry {

    private final Endpoint platform = new Endpoint();
    private final Endpoint dart = new Endpoint();
    private final List<ActivityResultListener> resultListeners = new ArrayList<>();

    public FlutterFragmentActivity() {
        platform.peer = dart;
        dart.peer = platform;
    }

    /**
     * Returns the Dart-side end of an in-process messenger pair, unlike Flutter, where this
     * returns a FlutterView run by the engine.
     */
    public BinaryMessenger getFlutterView() {
        return dart;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        return new Registrar() {
            @Override
            public Activity activity() {
                return FlutterFragmentActivity.this;
            }

            @Override
            public BinaryMessenger messenger() {
                return platform;
            }

            @Override
            public Registrar addActivityResultListener(ActivityResultListener listener) {
                resultListeners.add(listener);
                return this;
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultListener listener : resultListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static class Endpoint implements BinaryMessenger {
        final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
        Endpoint peer;

        @Override
        public void send(String channel, MethodCall call, MethodChannel.Result reply) {
            MethodChannel.MethodCallHandler handler = peer.handlers.get(channel);
            MethodChannel.Result result = reply != null ? reply : new MethodChannel.Result() {
                public void success(Object o) { }
                public void error(String code, String message, Object details) { }
                public void notImplemented() { }
            };
            if (handler == null) {
                result.notImplemented();
            } else {
                handler.onMethodCall(call, result);
            }
        }

        @Override
        public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            handlers.put(channel, handler);
        }
    }
}
