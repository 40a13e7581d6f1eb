// Stand-in for Flutter's BinaryMessenger (the Flutter engine is not served): one end of a channel
// link. send hands a call to the handler that the other end set for the channel.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
