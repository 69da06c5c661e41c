// Stand-in for the Flutter embedding (the host engine, not served here): delivers calls in-process; runs no Dart.
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's end of the link. Its other end, getDartEnd(), is where the program that plays the
 * Dart side sets its handlers and sends its calls. Delivery is synchronous, on the caller's thread.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final DartExecutor otherEnd;

    public DartExecutor() {
        otherEnd = new DartExecutor(this);
    }

    private DartExecutor(DartExecutor otherEnd) {
        this.otherEnd = otherEnd;
    }

    public BinaryMessenger getDartEnd() {
        return otherEnd;
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = otherEnd.handlers.get(channel);
        MethodChannel.Result result = reply != null ? reply : new MethodChannel.Result() {
            public void success(Object value) {
            }

            public void error(String code, String message, Object details) {
            }

            public void notImplemented() {
            }
        };
        if (handler == null) {
            result.notImplemented();
        } else {
            // The handler receives the caller's own MethodCall and argument objects. Flutter
            // instead encodes the call to bytes and decodes a fresh copy on the other side.
            handler.onMethodCall(call, result);
        }
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Runs the callback found for the handle with the Dart end; an unknown handle runs nothing.
     */
    public void executeDartCallback(DartCallback dartCallback) {
        if (dartCallback.callbackInformation != null) {
            // The callback runs at once on the calling thread. Flutter instead starts it in the
            // engine's Dart isolate.
            dartCallback.callbackInformation.callback.accept(otherEnd);
        }
    }

    public static class DartCallback {
        public final AssetManager androidAssetManager;
        public final String pathToBundle;
        public final FlutterCallbackInformation callbackInformation;

        public DartCallback(AssetManager androidAssetManager, String pathToBundle, FlutterCallbackInformation callbackInformation) {
            this.androidAssetManager = androidAssetManager;
            this.pathToBundle = pathToBundle;
            this.callbackInformation = callbackInformation;
        }
    }
}
