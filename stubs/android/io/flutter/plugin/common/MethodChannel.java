// Stand-in for Flutter's MethodChannel (Flutter host, not had here): a named channel on a
// messenger. A call reaches the channel's handler, and the handler's reply goes back to the caller;
// an exception thrown by the handler comes back as an error reply, as in Flutter.
package io.flutter.plugin.common;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, Result result) {
                try {
                    handler.onMethodCall(call, result);
                } catch (RuntimeException e) {
                    Log.e("MethodChannel#" + name, "Failed to handle method call", e);
                    StringWriter trace = new StringWriter();
                    e.printStackTrace(new PrintWriter(trace));
                    result.error("error", e.getMessage(), trace.toString());
                }
            }
        });
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
