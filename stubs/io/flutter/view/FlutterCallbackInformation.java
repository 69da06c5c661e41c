// Stand-in for the Flutter embedding (the host engine, not served here): delivers calls in-process; runs no Dart.
package io.flutter.view;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stands for a Dart callback looked up by its handle: here a Java callback that the host
 * registered under that handle, run with the Dart end of the engine's messenger.
 */
public final class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> callbacks = new ConcurrentHashMap<>();

    /**
     * Flutter's class holds the callback's name, class name and library path instead of a Java
     * callback.
     */
    public final Consumer<BinaryMessenger> callback;

    private FlutterCallbackInformation(Consumer<BinaryMessenger> callback) {
        this.callback = callback;
    }

    public static void register(long handle, Consumer<BinaryMessenger> callback) {
        callbacks.put(handle, new FlutterCallbackInformation(callback));
    }

    /**
     * Null for a handle that nothing registered.
     */
    public static FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return callbacks.get(handle);
    }
}
