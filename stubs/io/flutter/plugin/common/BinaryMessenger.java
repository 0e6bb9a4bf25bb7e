/*
 * Stand-in for the Flutter engine (not served by any registry): the messenger between native code
 * and Dart. It holds the handlers that native code registers per channel and, for the Dart side (the
 * example, a test), the handlers that answer native calls. With no Dart handler a native call gets
 * notImplemented().
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private static final MethodChannel.Result NO_REPLY = new MethodChannel.Result() {
        @Override public void success(Object result) {}
        @Override public void error(String code, String message, Object details) {}
        @Override public void notImplemented() {}
    };

    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    void setNativeHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) nativeHandlers.remove(channel); else nativeHandlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.Result reply = result != null ? result : NO_REPLY;
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }

    /** The Dart side calls the native handler of a channel, as Dart's MethodChannel does. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = nativeHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** The Dart side answers the native calls sent on a channel; null stops answering. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) dartHandlers.remove(channel); else dartHandlers.put(channel, handler);
    }

    /** Drops every handler, as a destroyed engine answers nothing. */
    public void clear() {
        nativeHandlers.clear();
        dartHandlers.clear();
    }
}
