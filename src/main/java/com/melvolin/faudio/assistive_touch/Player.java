/*
 * Java side of one Dart player, on a channel whose name ends in its id. Starting playback creates
 * and starts a local countdown from the caller's TimerCreator, then asks Dart to play the URI with
 * optional role and background effects. Dart reports back through onStart, onStop, onComplete and
 * onError calls, which are forwarded to the listener. A new start, stop or dispose hides any
 * earlier countdown first, so a player shows at most one at a time.
 */
package com.melvolin.faudio.assistive_touch;

import android.net.Uri;

import java.util.HashMap;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.melvolin.faudio.assistive_touch.media.NamedItem;
import com.melvolin.faudio.assistive_touch.overlay.OverlayController;

public final class Player implements MethodChannel.MethodCallHandler {

    private final MethodChannel channel;

    private PlayerListener listener;
    /**
     * Countdown of the current playback, or null when none is held.
     */
    private OverlayController.CountdownOverlay countdown;

    public Player(BinaryMessenger messenger, int playerId) {
        this.channel = new MethodChannel(messenger, "plugin-dev.example/assistive_touch:player#" + playerId);
        this.channel.setMethodCallHandler(this);
    }

    /**
     * After the first call the field is null, so repeated calls do nothing.
     */
    private void releasePlayback() {
        if (countdown != null) {
            countdown.hide();
            countdown = null;
        }
    }

    public void dispose() {
        this.releasePlayback();
        this.channel.invokeMethod("dispose", null);
        // From here on, calls from Dart find no handler, and the listener is dropped.
        this.channel.setMethodCallHandler(null);
        this.listener = null;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void start(OverlayController.TimerCreator timerCreator, Uri uri, int playDelay) {
        // Plain start is startWithEffects with both effects null, so neither effect key is sent.
        startWithEffects(timerCreator, uri, null, null, playDelay);
    }

    public void startWithEffects(OverlayController.TimerCreator timerCreator, Uri uri, NamedItem roleEffect, NamedItem backgroundEffect, int playDelay) {
        // The countdown starts locally before Dart is asked to play, with the same playDelay sent
        // to Dart. An earlier countdown is hidden first.
        this.releasePlayback();
        countdown = timerCreator.create(playDelay);
        countdown.start();

        this.channel.invokeMethod("start", new HashMap<String, Object>() {
            {
                // uri must not be null, since toString is called on it.
                put("uri", uri.toString());
                if (roleEffect != null) {
                    put("roleEffect", roleEffect.toMap());
                }
                if (backgroundEffect != null) {
                    put("backgroundEffect", backgroundEffect.toMap());
                }
                put("playDelay", playDelay);
            }
        });
    }

    public void stop() {
        // The countdown is hidden here even if Dart never reports onStop.
        this.releasePlayback();
        this.channel.invokeMethod("stop", null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("onStart".equals(call.method)) {
            if (listener != null) {
                listener.onStart();
            }
        } else if ("onStop".equals(call.method)) {
            if (listener != null) {
                listener.onStop();
            }
        } else if ("onComplete".equals(call.method)) {
            if (listener != null) {
                listener.onComplete();
            }
        } else if ("onError".equals(call.method)) {
            // The message is null if Dart sends none.
            String message = call.argument("message");
            if (listener != null) {
                listener.onError(message);
            }
        } else {
            result.notImplemented();
            return;
        }
        // Recognised calls are acknowledged even when no listener is set.
        result.success(null);
    }

    /**
     * Only onError is abstract; the other callbacks do nothing by default.
     */
    public static abstract class PlayerListener {

        public void onStart() {
        }

        public void onStop() {
        }

        public void onComplete() {
        }

        public abstract void onError(String message);
    }
}
