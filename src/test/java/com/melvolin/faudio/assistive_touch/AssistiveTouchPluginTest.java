/*
 * Checks the main channel's answers as Dart sees them, on the host that HostTestBase builds anew
 * for each test. Each test calls methods through host.call, then inspects the reply, started
 * intents, the notification, window layout or DartSide state. Overlay and background tests first
 * go through start, show or openPanel. Tests that change global state, such as the overlay
 * permission or SDK_INT, change it only after the host exists.
 */
package com.melvolin.faudio.assistive_touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import com.melvolin.faudio.assistive_touch.example.AssistiveTouchExample;
import com.melvolin.faudio.assistive_touch.example.DartSide;

import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

public class AssistiveTouchPluginTest extends HostTestBase {

    @Test
    public void isSupportedFromApi23() {
        // The reply is a boxed Boolean, so it is compared with true, not with text.
        assertEquals(true, host.call("isSupported", null));
    }

    @Test
    public void canDrawOverlaysAsksTheSystem() {
        // Overrides the permission that ExampleHost's constructor granted.
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(false, host.call("canDrawOverlays", null));
    }

    @Test
    public void requestManageOverlaysOpensThePermissionScreenInANewTask() {
        // The intent is captured by the shadow application instead of opening a screen.
        assertNull(host.call("requestManageOverlays", null));
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), intent.getDataString());
        // Only NEW_TASK is expected; starting an activity from a non-activity context needs that
        // flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void startSavesTheHandlesAndRunsTheCallbackUntilInitialized() {
        assertEquals(false, host.call("isRunning", null));
        start();
        assertEquals(true, host.call("isRunning", null));
        // With the default 0, a handle that was never saved would fail here.
        assertEquals(DartSide.CALLBACK_HANDLE, host.app.getSharedPreferences("assistive_touch", Context.MODE_PRIVATE).getLong("callback_handle", 0));
    }

    @Test
    public void aSecondStartIsRefusedAndAutoStartRestartsOnlyAfterAStart() {
        AssistiveTouchBackground background = AssistiveTouchBackground.getInstance(host.app);
        // Before any start nothing is saved, so autoStart runs no Dart callback and current stays
        // null.
        background.autoStart();
        assertNull(DartSide.current);
        start();
        DartSide first = DartSide.current;
        start();
        // The refused second start builds no new DartSide, so current keeps the same instance.
        assertSame(first, DartSide.current);
    }

    @Test
    public void showOverlaysStartsTheForegroundServiceAndTheButtonAtTheBottomRight() {
        show(30000, 3000);
        assertNotNull(host.service());
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("AssistiveTouchUIServiceChannel"));
        assertNotNull(shadowOf(host.service()).getLastForegroundNotification());
        // window(0) also checks that the button is the only window.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window(0).getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, params.gravity);
        assertEquals(true, host.call("isShowing", null));
    }

    @Test
    public void aSecondShowIsIgnoredWhileUpdateReachesTheShownPage() {
        openPanel();
        show(1000, 1000);
        // The open panel is still the only window; the second show added none.
        assertEquals(1, host.windows().size());
        host.call("updateOverlays", AssistiveTouchExample.config(45000, 2000, "Robot", "Echo", "Rain", "Cafe"));
        click(Ids.i);
        // The recorder start reads timeLimit from the latest update, 45000 ms, not from the 30000
        // ms of the first show.
        assertEquals(45000, (int) dartCalls("recorder", "start").get(0).argument("timeLimit"));
    }

    @Test
    public void dismissRemovesTheOverlayStopsTheServiceAndCancelsTheNotification() {
        show(30000, 3000);
        host.call("dismissOverlays", null);
        assertTrue(host.windows().isEmpty());
        assertNull(host.service());
        assertEquals(false, host.call("isShowing", null));
        assertEquals(0, host.app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test
    public void otherMethodsAreNotImplementedAndOverlayCallsFailBelowApi23() {
        // An unknown method falls through to notImplemented.
        assertEquals("not implemented", host.call("vibrate", null));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static, so it is restored in finally to keep later tests in this JVM at the
        // real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            assertEquals(false, host.call("isSupported", null));
            for (String method : new String[]{"canDrawOverlays", "requestManageOverlays", "start", "isShowing", "showOverlays", "updateOverlays", "dismissOverlays"}) {
                // The method name is the message, so a failure shows which call slipped through.
                // An empty map is enough because the level check fails first.
                assertEquals(method, "error FAILED: Unsupported", host.call(method, Map.of()));
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
