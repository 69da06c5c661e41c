/*
 * Runs the plug-in end to end under Robolectric as a Dart app would: one ExampleHost is built,
 * then the main channel's methods are called in a fixed order. The background must be started
 * before the overlay is shown, updated and dismissed. Each step goes through ExampleHost.call,
 * which settles the main looper and the service before returning, so each printed window list
 * reflects everything that call set off.
 */
package com.melvolin.faudio.assistive_touch.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: plays the Flutter app that loads the plug-in and walks the main channel's calls,
 * printing each reply and the overlay windows on screen. Run with `mvn -B test -Pexample`.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistiveTouchExample {

    @Test
    public void run() throws Exception {
        // Building the host clears the plug-in's process-wide background and registers the Dart
        // callback, so it has to come before the first call.
        ExampleHost host = new ExampleHost();
        step(host, "isSupported", null);
        step(host, "canDrawOverlays", null);
        Map<String, Object> handles = new HashMap<>();
        // start needs both handles; only DISPATCHER_HANDLE is registered by DartSide, and that is
        // what lets the plug-in run the simulated Dart callback.
        handles.put("callbackDispatcher", DartSide.DISPATCHER_HANDLE);
        handles.put("callbackHandle", DartSide.CALLBACK_HANDLE);
        step(host, "start", handles);
        step(host, "isRunning", null);
        // The update raises timeLimit from 30000 to 60000 ms and playDelay from 3000 to 5000 ms
        // while keeping the same four effect names.
        step(host, "showOverlays", config(30000, 3000, "Robot", "Echo", "Rain", "Cafe"));
        step(host, "isShowing", null);
        step(host, "updateOverlays", config(60000, 5000, "Robot", "Echo", "Rain", "Cafe"));
        step(host, "dismissOverlays", null);
        step(host, "isShowing", null);
    }

    /** The arguments of showOverlays and updateOverlays, with two role and two background effects. */
    public static HashMap<String, Object> config(int timeLimit, int playDelay, String role1, String role2, String background1, String background2) {
        HashMap<String, Object> config = new HashMap<>();
        config.put("timeLimit", timeLimit);
        config.put("playDelay", playDelay);
        // Each effect is a one-key map holding only its "name".
        config.put("roleEffects", List.of(Map.of("name", role1), Map.of("name", role2)));
        config.put("backgroundEffects", List.of(Map.of("name", background1), Map.of("name", background2)));
        return config;
    }

    private static void step(ExampleHost host, String method, Object arguments) {
        Object reply = host.call(method, arguments);
        // The reply stays "(no reply)" when the plug-in did not answer before ExampleHost.call
        // settled.
        System.out.println(method + " -> " + reply + "; windows: " + host.describeWindows());
    }
}
