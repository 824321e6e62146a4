// Stand-in for Flutter's BinaryMessenger (Flutter host, not had here): it carries channel messages
// between the platform side and the handlers registered for each channel name, without a codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
