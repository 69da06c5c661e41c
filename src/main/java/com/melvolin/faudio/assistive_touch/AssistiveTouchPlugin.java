/*
 * Bridges the app's main Flutter channel to Android: it answers capability and permission queries,
 * starts the background engine, and drives the overlay service through intents. Most methods need
 * API 23 (Marshmallow) and reply with an "Unsupported" error below it. The application context
 * comes from the engine binding and the activity from the activity binding; the activity is
 * optional and is only used to copy Flutter shell args at start. Overlay commands are startService
 * intents carrying a "method" code (0 show, 1 update, 2 dismiss) that AssistiveTouchUIService
 * switches on.
 */
package com.melvolin.faudio.assistive_touch;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;

public final class AssistiveTouchPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    private Context context;
    /**
     * Null while no activity is attached, including the gap while it is recreated for a
     * configuration change.
     */
    private Activity activity;
    private MethodChannel channel;

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        activity = activityPluginBinding.getActivity();
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "plugin-dev.example/assistive_touch");
        channel.setMethodCallHandler(this);
        context = flutterPluginBinding.getApplicationContext();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
        // Reattaching takes the same path as the first attach, so the new activity replaces the
        // old one.
        onAttachedToActivity(activityPluginBinding);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The handler is cleared before the references are dropped, so no call arrives after
        // detach.
        channel.setMethodCallHandler(null);
        channel = null;
        context = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onMethodCall(@NonNull final MethodCall call, @NonNull final MethodChannel.Result result) {
        int sdkInt = Build.VERSION.SDK_INT;
        if ("isSupported".equals(call.method)) {
            // Answers false rather than an error on older versions, so Dart can check support
            // before calling the other methods.
            result.success(sdkInt >= Build.VERSION_CODES.M);
        } else if ("canDrawOverlays".equals(call.method)) {
            if (sdkInt >= Build.VERSION_CODES.M) {
                result.success(Settings.canDrawOverlays(this.context));
            } else {
                result.error("FAILED", "Unsupported", null);
            }
        } else if ("requestManageOverlays".equals(call.method)) {
            if (sdkInt >= Build.VERSION_CODES.M) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // The "package:" URI opens the overlay permission screen on this app's own entry.
                intent.setData(Uri.parse("package:" + this.context.getPackageName()));
                // Needed because startActivity is called on the application context, not on an
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intent);
                result.success(null);
            } else {
                result.error("FAILED", "Unsupported", null);
            }
        } else if ("isRunning".equals(call.method)) {
            result.success(AssistiveTouchBackground.getInstance(this.context).isRunning());
        } else if ("start".equals(call.method)) {
            if (sdkInt >= Build.VERSION_CODES.M) {
                // Both handles must be present in the arguments, since they are unboxed straight
                // into primitives.
                long callbackDispatcher = (long) call.argument("callbackDispatcher");
                long callbackHandle = (long) call.argument("callbackHandle");
                FlutterShellArgs args = (activity != null) ? FlutterShellArgs.fromIntent(activity.getIntent()) : null;
                // The handles are saved before starting so that autoStart can later start again
                // with the same dispatcher.
                AssistiveTouchBackground.getInstance(this.context).saveCallbackDispatcher(callbackDispatcher);
                AssistiveTouchBackground.getInstance(this.context).saveCallbackHandle(callbackHandle);
                // If an engine already exists, start only logs and returns, but the new handles
                // are still saved and success is still sent.
                AssistiveTouchBackground.getInstance(this.context).start(callbackDispatcher, args);
                result.success(null);
            } else {
                result.error("FAILED", "Unsupported", null);
            }
        } else if ("isShowing".equals(call.method)) {
            if (sdkInt >= Build.VERSION_CODES.M) {
                ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    // On newer Android versions this list is limited to the caller's own services,
                    // which is enough for this check.
                    List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
                    if (runningServices != null && !runningServices.isEmpty()) {
                        // "Showing" means the overlay service is running, matched by its component
                        // name.
                        ComponentName componentName = new ComponentName(this.context, AssistiveTouchUIService.class);
                        boolean showing = false;
                        for (ActivityManager.RunningServiceInfo service : runningServices) {
                            if (componentName.equals(service.service)) {
                                showing = true;
                                break;
                            }
                        }
                        result.success(showing);
                        return;
                    }
                }
                // Reached when the service manager is null or the list is null or empty.
                result.success(false);
            } else {
                result.error("FAILED", "Unsupported", null);
            }
        } else if ("showOverlays".equals(call.method)) {
            if (sdkInt >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(this.context, AssistiveTouchUIService.class);
                intent.putExtra("method", 0);
                // The whole argument map goes in as a Serializable extra; the service reads
                // timeLimit, playDelay, roleEffects and backgroundEffects from it.
                intent.putExtra("params", (HashMap) call.arguments);
                this.context.startService(intent);
                result.success(null);
            } else {
                result.error("FAILED", "Unsupported", null);
            }
        } else if ("updateOverlays".equals(call.method)) {
            if (sdkInt >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(this.context, AssistiveTouchUIService.class);
                intent.putExtra("method", 1);
                intent.putExtra("params", (HashMap) call.arguments);
                this.context.startService(intent);
                result.success(null);
            } else {
                result.error("FAILED", "Unsupported", null);
            }
        } else if ("dismissOverlays".equals(call.method)) {
            if (sdkInt >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(this.context, AssistiveTouchUIService.class);
                // Dismiss carries no params; the service hides its overlay and stops itself.
                intent.putExtra("method", 2);
                this.context.startService(intent);
                result.success(null);
            } else {
                result.error("FAILED", "Unsupported", null);
            }
        } else {
            result.notImplemented();
        }
    }
}
