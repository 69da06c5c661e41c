/*
 * Java side of one Dart recorder, on a channel whose name ends in its id. startRecording and
 * stopRecording send fire-and-forget calls. Dart answers later with onStart carrying the recorded
 * file's URI, onStop or onError, and each is forwarded to the listener. dispose tells Dart first,
 * then detaches the handler and drops the listener.
 */
package com.melvolin.faudio.assistive_touch;

import android.net.Uri;

import java.util.HashMap;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class Recorder implements MethodChannel.MethodCallHandler {

    private final MethodChannel channel;

    private RecorderListener listener;

    public Recorder(BinaryMessenger messenger, int recorderId) {
        this.channel = new MethodChannel(messenger, "plugin-dev.example/assistive_touch:recorder#" + recorderId);
        this.channel.setMethodCallHandler(this);
    }

    public void dispose() {
        this.channel.invokeMethod("dispose", null);
        this.channel.setMethodCallHandler(null);
        this.listener = null;
    }

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    public void startRecording(final int timeLimit) {
        this.channel.invokeMethod("start", new HashMap<String, Object>() {
            {
                put("timeLimit", timeLimit);
            }
        });
    }

    public void stopRecording() {
        this.channel.invokeMethod("stop", null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("onStart".equals(call.method)) {
            // "fileUri" is required in the onStart arguments, since it is parsed before the
            // listener is checked.
            Uri uri = Uri.parse(call.argument("fileUri"));
            if (listener != null) {
                listener.onStart(uri);
            }
        } else if ("onStop".equals(call.method)) {
            if (listener != null) {
                listener.onStop();
            }
        } else if ("onError".equals(call.method)) {
            String message = call.argument("message");
            if (listener != null) {
                listener.onError(message);
            }
        } else {
            result.notImplemented();
            return;
        }
        // Recognised calls are acknowledged with null even when no listener is set.
        result.success(null);
    }

    /**
     * Unlike Player's listener, this interface has no defaults, so every callback must be
     * implemented.
     */
    public interface RecorderListener {

        void onStart(Uri uri);

        void onStop();

        void onError(String message);
    }
}
