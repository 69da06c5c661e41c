/*
 * Foreground service that hosts the overlay UI so it keeps running while the app is in the
 * background. onCreate posts a silent notification, enters the foreground and builds one
 * OverlayController. onStartCommand then reads a "method" code from each intent the plugin sends
 * and shows, updates or hides the overlay. Hiding, whether the plugin asks for it or the overlay's
 * own close listener fires, also stops the service. onDestroy then removes the notification.
 */
package com.melvolin.faudio.assistive_touch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.melvolin.faudio.assistive_touch.media.NamedItem;
import com.melvolin.faudio.assistive_touch.overlay.OverlayController;

import java.util.List;
import java.util.Map;

public final class AssistiveTouchUIService extends Service {

    /**
     * The same id is used for startForeground and for the cancel in onDestroy.
     */
    private static int notificationId = 4354;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist only from API 26; below that, the channel id given to the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(AppStrings.channelName);
            NotificationChannel channel = new NotificationChannel("AssistiveTouchUIServiceChannel", name, NotificationManager.IMPORTANCE_DEFAULT);
            // Sound, lights and vibration are turned off on the channel because from API 26 the
            // channel's settings replace those set on the notification.
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // FLAG_IMMUTABLE is required for PendingIntents when targeting API 31 and later;
        // FLAG_UPDATE_CURRENT refreshes an existing intent with request code 0.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Tapping the notification opens the app's launcher activity.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flag);
        Notification notification =
                new NotificationCompat.Builder(this, "AssistiveTouchUIServiceChannel")
                        .setContentTitle(getString(AppStrings.notificationTitle, getApplicationInfo().loadLabel(getPackageManager())))
                        .setContentText(getString(AppStrings.notificationText))
                        .setSmallIcon(getApplicationInfo().icon)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVibrate(new long[]{0})
                        .setSound(null)
                        .setLights(0, 0, 0)
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                        .build();

        startForeground(notificationId, notification);

        overlay = new OverlayController(getApplicationContext());
        // When the user closes the overlay itself, the service is stopped as well.
        overlay.setOnClosedListener(new OverlayController.OnClosedListener() {
            @Override
            public void onClosed() {
                AssistiveTouchUIService.this.stopOverlays();
            }
        });
    }

    @Override
    public void onDestroy() {
        if (overlay != null) {
            overlay.cancelPending();
        }

        Context applicationContext = getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }

        // Passing true also removes the notification, the same id already cancelled above.
        stopForeground(true);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts the service, or an intent without extras is
        // ignored.
        if (intent != null && intent.getExtras() != null) {
            int method = intent.getIntExtra("method", -1);
            // params is null for the dismiss intent, and method 2 does not read it.
            Map<String, Object> params = (Map) intent.getSerializableExtra("params");
            // Unknown codes, including the -1 default, do nothing.
            switch (method) {
                case 0: // showOverlays
                    showOverlays(params);
                    break;
                case 1: // updateOverlays
                    updateOverlays(params);
                    break;
                case 2: // dismissOverlays
                    stopOverlays();
                    break;
            }
        }

        // The default return value lets the system restart the service with a null intent, which
        // the check above handles.
        return super.onStartCommand(intent, flags, startId);
    }

    private void stopOverlays() {
        if (overlay != null) {
            overlay.hide();
        }

        // The service stops even if no overlay was showing.
        stopSelf();
    }

    private void showOverlays(Map<String, Object> params) {
        // A show request while the overlay is already showing is ignored; changing the config then
        // needs updateOverlays.
        if (overlay != null && !overlay.isShowing()) {
            // timeLimit and playDelay must be present as integers, or unboxing throws.
            int timeLimit = (int) params.get("timeLimit");
            int playDelay = (int) params.get("playDelay");

            List<NamedItem> roleEffects = NamedItem.fromMapList((List) params.get("roleEffects"));

            List<NamedItem> backgroundEffects = NamedItem.fromMapList((List) params.get("backgroundEffects"));

            OverlayController.OverlayConfig config = new OverlayController.OverlayConfig(timeLimit, playDelay, roleEffects, backgroundEffects);
            overlay.show(config);
        }
    }

    /**
     * Unlike showOverlays, this applies the config whether or not the overlay is showing.
     */
    private void updateOverlays(Map<String, Object> params) {
        if (overlay != null) {
            int timeLimit = (int) params.get("timeLimit");
            int playDelay = (int) params.get("playDelay");

            List<NamedItem> roleEffects = NamedItem.fromMapList((List) params.get("roleEffects"));

            List<NamedItem> backgroundEffects = NamedItem.fromMapList((List) params.get("backgroundEffects"));

            OverlayController.OverlayConfig config = new OverlayController.OverlayConfig(timeLimit, playDelay, roleEffects, backgroundEffects);
            overlay.update(config);
        }
    }

    private OverlayController overlay;
}
