// Stand-in for the Flutter engine's BinaryMessenger (not served). It keeps each channel's method
// handler and stream handler, and lets the Dart side (a test, the start) call them: a method call
// on a channel without a handler is answered notImplemented, as Flutter answers a missing plugin.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** Dart's MethodChannel.invokeMethod. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** Dart's EventChannel.receiveBroadcastStream().listen. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        // A channel with no stream handler throws NullPointerException here, where Flutter reports
        // a missing plugin to Dart.
        streamHandlers.get(channel).onListen(arguments, events);
    }

    /** Dart's cancel of that subscription. */
    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
