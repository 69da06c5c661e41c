/*
 * Stands in for both the Flutter app and Android. The constructor resets the plug-in's static
 * background, grants the overlay permission and registers a launcher activity. Then it registers
 * DartSide, attaches the plug-in to a new engine and to that activity, and opens the main channel.
 * call sends one method on that channel and then runs settle. settle idles the main looper, drives
 * AssistiveTouchUIService through create, onStartCommand and destroy by hand, and keeps
 * ActivityManager's service list in step with it. windows reads the shadow window manager, so
 * overlays the plug-in added can be inspected.
 */
package com.melvolin.faudio.assistive_touch.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.melvolin.faudio.assistive_touch.AssistiveTouchBackground;
import com.melvolin.faudio.assistive_touch.AssistiveTouchPlugin;
import com.melvolin.faudio.assistive_touch.AssistiveTouchUIService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric: the Flutter app that loads the plug-in and calls it as Dart,
 * and Android, which starts and stops AssistiveTouchUIService and shows the overlay windows.
 */
public final class ExampleHost {
    /**
     * Per-object channels use this name plus ":" and their own name.
     */
    public static final String CHANNEL = "plugin-dev.example/assistive_touch";

    public final Application app = RuntimeEnvironment.getApplication();
    public final WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    public final Activity activity;
    /** The main channel, from the Dart end. */
    public final MethodChannel dart;
    /**
     * Null while no service instance exists; settle creates and clears it.
     */
    private ServiceController<AssistiveTouchUIService> service;
    /**
     * Grows over the host's life, so each onStartCommand gets a new, increasing id: 1, then 2, and
     * so on.
     */
    private int startId = 0;

    /** The app's launcher activity; the service's notification opens it. */
    public static class LauncherActivity extends Activity {
    }

    public ExampleHost() throws ReflectiveOperationException {
        // A new process: the plug-in's process-wide background starts out empty.
        Field instance = AssistiveTouchBackground.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The user has granted drawing over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        ComponentName launcher = new ComponentName(app, LauncherActivity.class);
        // The component plus a MAIN/LAUNCHER filter make the package's launcher intent resolve to
        // LauncherActivity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // setup takes the activity to resumed, which gives it the decor view that windows() leaves
        // out.
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // Must come before the plug-in is attached, so the dispatcher handle is known when start
        // runs it.
        DartSide.register(app);
        FlutterEngine engine = new FlutterEngine(app);
        AssistiveTouchPlugin plugin = new AssistiveTouchPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, engine.getDartExecutor()));
        plugin.onAttachedToActivity(() -> activity);
        dart = new MethodChannel(engine.getDartExecutor().getDartEnd(), CHANNEL);
    }

    /** Calls the main channel as Dart, lets Android run what it set off, and returns the reply. */
    public Object call(String method, Object arguments) {
        // The one-element array lets the anonymous Result store the reply; the value is read only
        // after settle.
        Object[] reply = {"(no reply)"};
        dart.invokeMethod(method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                reply[0] = result;
            }

            public void error(String code, String message, Object details) {
                // Errors become text such as "error FAILED: Unsupported", which the tests compare
                // directly.
                reply[0] = "error " + code + ": " + message;
            }

            public void notImplemented() {
                reply[0] = "not implemented";
            }
        });
        // Replies and service starts that the call set off on later looper turns are done before
        // the reply is read.
        settle();
        return reply[0];
    }

    /**
     * Runs the main looper, starts the service for each intent that was sent to it (create, then
     * onStartCommand on the same instance) and destroys it once it stopped itself.
     */
    public void settle() {
        Intent intent;
        do {
            // The first idle delivers posted work, such as DartSide events, which may send new
            // start intents.
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Only the first intent creates the service; later ones reuse the same instance,
                // so onCreate runs once while it lives.
                if (service == null) {
                    service = Robolectric.buildService(AssistiveTouchUIService.class, intent).create();
                    // Marks the service as running in ActivityManager at the same moment the
                    // controller exists.
                    setRunning(true);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // A service that stopped itself is destroyed and forgotten, so the next intent builds
            // a fresh instance.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                setRunning(false);
            }
            // Runs work that onStartCommand or onDestroy posted before deciding whether to loop.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private void setRunning(boolean running) {
        // An empty list clears the shadow's services, so none is reported as running after a
        // destroy.
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, AssistiveTouchUIService.class);
            services.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    public AssistiveTouchUIService service() {
        return service == null ? null : service.get();
    }

    /** The overlay windows on screen (all but the activity's), the newest last. */
    public List<View> windows() {
        // Copied because the activity's view is removed from it next.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews());
        // The activity's decor view is the only window that the plug-in did not add.
        views.remove(activity.getWindow().getDecorView());
        return views;
    }

    /** A line naming each window: its class, and its text where it shows one. */
    public String describeWindows() {
        List<String> names = new ArrayList<>();
        for (View view : windows()) {
            // Any TextView subclass, such as a Button, also shows its text.
            names.add(view instanceof TextView ? view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"" : view.getClass().getSimpleName());
        }
        return names.isEmpty() ? "(none)" : String.join(", ", names);
    }
}
