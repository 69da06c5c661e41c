// Stand-in for the Flutter embedding (the host engine, not served here): delivers calls in-process; runs no Dart.
package io.flutter.plugin.common;

/**
 * One end of a link to the Dart side. A call sent on a channel reaches the handler that the other
 * end holds for that channel name.
 */
public interface BinaryMessenger {
    /**
     * Takes a decoded MethodCall here, unlike Flutter's, which sends encoded bytes with a binary
     * reply.
     */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
