/*
 * Runs a second, headless Flutter engine that executes a Dart callback looked up from a stored
 * handle, and talks to it over a background method channel. The plugin saves the dispatcher handle
 * and calls start, and autoStart can later start again from the saved handle. The object counts as
 * running only after the Dart side calls "initialized" back over that channel. createConsole
 * requires that state, so start must come first and the Dart handshake must finish before any
 * console is created. Consoles share this engine's Dart executor as their messenger.
 */
package com.melvolin.faudio.assistive_touch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;
import io.flutter.view.FlutterMain;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AssistiveTouchBackground implements MethodChannel.MethodCallHandler {

    /**
     * Process-wide single instance, created lazily by getInstance from the context passed on the
     * first call; contexts passed on later calls are not used.
     */
    private static AssistiveTouchBackground instance;

    private final Context appContext;
    /**
     * Set to true only by the "initialized" call from Dart; nothing in this class sets it back to
     * false.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private FlutterEngine engine;
    private MethodChannel channel;

    private AssistiveTouchBackground(Context context) {
        this.appContext = context;
    }

    private long getCallbackDispatcher() {
        SharedPreferences preferences = this.appContext.getSharedPreferences("assistive_touch", Context.MODE_PRIVATE);
        // Returns 0 when nothing has been saved, which autoStart reads as "no dispatcher".
        return preferences.getLong("callback_dispatcher", 0);
    }

    public static AssistiveTouchBackground getInstance(Context context) {
        if (instance == null) {
            synchronized (AssistiveTouchBackground.class) {
                if (instance == null) {
                    instance = new AssistiveTouchBackground(context);
                }
            }
        }
        return instance;
    }

    public Console createConsole(int consoleId) {
        if (!this.isRunning()) {
            // Also thrown after start while the engine exists but Dart has not yet sent
            // "initialized".
            throw new RuntimeException("AssistiveTouchBackground is not running...");
        }

        this.channel.invokeMethod("createConsole", new HashMap<String, Object>() {
            {
                put("consoleId", consoleId);
            }
        });
        // The Console uses this engine's Dart executor as its messenger, so its channels reach the
        // same Dart isolate that received createConsole.
        return new Console(engine.getDartExecutor(), consoleId);
    }

    public boolean isRunning() {
        return this.running.get();
    }

    public void saveCallbackDispatcher(long callbackDispatcher) {
        SharedPreferences preferences = this.appContext.getSharedPreferences("assistive_touch", Context.MODE_PRIVATE);
        preferences.edit().putLong("callback_dispatcher", callbackDispatcher).apply();
    }

    public void saveCallbackHandle(long callbackHandle) {
        SharedPreferences preferences = this.appContext.getSharedPreferences("assistive_touch", Context.MODE_PRIVATE);
        preferences.edit().putLong("callback_handle", callbackHandle).apply();
    }

    public void autoStart() {
        if (!this.isRunning()) {
            long callbackDispatcher = this.getCallbackDispatcher();
            if (callbackDispatcher != 0) {
                this.start(callbackDispatcher, null);
            }
        }
    }

    public void start(long callbackDispatcher, FlutterShellArgs args) {
        // A second start, even one made before "initialized" arrives, is logged and ignored; the
        // engine field is never cleared in this class.
        if (engine != null) {
            Log.e("AssistiveTouch", "AssistiveTouchBackground is already started");
            return;
        }

        Log.i("AssistiveTouch", "Starting AssistiveTouchBackground...");

        String appBundlePath = FlutterMain.findAppBundlePath();
        AssetManager assets = appContext.getAssets();
        if (!this.isRunning()) {
            if (args != null) {
                // Shell args copied from the launching activity's intent are passed on so the
                // background engine starts with the same flags.
                this.engine = new FlutterEngine(this.appContext, args.toArray());
            } else {
                this.engine = new FlutterEngine(this.appContext);
            }

            FlutterCallbackInformation callbackInfo = FlutterCallbackInformation.lookupCallbackInformation(callbackDispatcher);

            DartExecutor dartExecutor = this.engine.getDartExecutor();
            this.channel = new MethodChannel(dartExecutor, "plugin-dev.example/assistive_touch:background");
            this.channel.setMethodCallHandler(this);
            // Runs the Dart function the handle refers to; running becomes true only once that
            // code calls "initialized" on this channel.
            dartExecutor.executeDartCallback(new DartExecutor.DartCallback(assets, appBundlePath, callbackInfo));
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Any other method name is answered with notImplemented.
        if ("initialized".equals(call.method)) {
            this.running.set(true);
            result.success(true);
        } else {
            result.notImplemented();
        }
    }
}
