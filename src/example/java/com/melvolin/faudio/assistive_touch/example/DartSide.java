/*
 * Plays the Dart background engine over method channels whose names are PREFIX followed by
 * "background", "console#<id>" or "<kind>#<id>". The plug-in's start runs the callback stored
 * under DISPATCHER_HANDLE, and that callback builds a new DartSide. The constructor fills the
 * catalogue, serves the background channel and posts "initialized". createConsole on that channel
 * opens a console channel. The console's create calls then open one channel for each recorder,
 * player, favorite and saver. Every handler logs the call in received before acting and answers
 * success(null). Events travel back only through the main looper, so callers must idle it, as
 * ExampleHost.settle does, to see them.
 */
package com.melvolin.faudio.assistive_touch.example;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The background Dart side, played in Java: what the app's Dart callback does in the engine that
 * the plug-in starts. It says "initialized", then serves the console and the recorders, players,
 * favorites and savers that the console creates. Its events reach Java on a later main-looper turn,
 * as the engine's would.
 */
public final class DartSide {
    /**
     * register stores the callback under DISPATCHER_HANDLE. CALLBACK_HANDLE is only sent with
     * start, and the plug-in saves it in its shared preferences.
     */
    public static final long DISPATCHER_HANDLE = 1001L;
    public static final long CALLBACK_HANDLE = 1002L;
    /**
     * Equal to ExampleHost.CHANNEL plus a colon; HostTestBase and ProxiesTest build channel names
     * from that instead, so the two must stay in step. For example, console 90 listens on
     * "plugin-dev.example/assistive_touch:console#90".
     */
    private static final String PREFIX = "plugin-dev.example/assistive_touch:";

    /** The side that the last start ran, or null before any. */
    public static DartSide current;

    /** Every call that reached the Dart side, with its channel. */
    public final List<Received> received = new ArrayList<>();
    /** The catalogue: the entries of each folder by id; "all" is what fetchAllFavorite lists. */
    public final Map<String, List<Map<String, Object>>> folders = new HashMap<>();
    public final BinaryMessenger messenger;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Shared by every recorder of this side; each saver's fetchAllSaver sends a snapshot of it.
     */
    private final List<Map<String, Object>> recordings = new ArrayList<>();

    public record Received(String channel, MethodCall call) {
    }

    /** Registers the Dart callback that the plug-in's start runs. */
    public static void register(Context context) {
        // Clearing first makes a null current mean that no start has run the callback for this
        // host yet.
        current = null;
        // Each run of the dispatcher handle builds a new side and replaces current, discarding the
        // earlier side's log.
        FlutterCallbackInformation.register(DISPATCHER_HANDLE, messenger -> current = new DartSide(context, messenger));
    }

    private DartSide(Context context, BinaryMessenger messenger) {
        this.context = context;
        this.messenger = messenger;
        // Forty-five entries make paging visible: with limit 20, page 3 starts at index 40, "Track
        // 41", and holds five entries.
        List<Map<String, Object>> big = new ArrayList<>();
        for (int i = 1; i <= 45; i++) {
            big.add(entry("Track " + i, "https://media.example/track" + i + ".mp3", null));
        }
        folders.put("big", big);
        folders.put("empty", new ArrayList<>());
        // The action of "All tracks" and "Nothing yet" is the id of the "big" and "empty" folders,
        // so fetchFolder can open them.
        folders.put("all", new ArrayList<>(List.of(
                entry("Morning", "https://media.example/morning.mp3", null),
                entry("Evening", "https://media.example/evening.mp3", null),
                entry("All tracks", null, "big"),
                entry("Nothing yet", null, "empty"))));
        // Only createConsole has an effect; any other background call is logged and answered with
        // success.
        serve("background", (call, result) -> {
            if ("createConsole".equals(call.method)) {
                serveConsole(call.argument("consoleId"));
            }
            result.success(null);
        });
        // Posted instead of sent at once, so Java receives "initialized" only after the
        // constructor returns and the looper next runs.
        post("background", "initialized", null);
    }

    private static Map<String, Object> entry(String name, String url, String action) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("url", url);
        map.put("action", action);
        return map;
    }

    private void serve(String channel, MethodChannel.MethodCallHandler handler) {
        new MethodChannel(messenger, PREFIX + channel).setMethodCallHandler((call, result) -> {
            received.add(new Received(channel, call));
            handler.onMethodCall(call, result);
        });
    }

    /** Sends a call to the Java end on a later main-looper turn. */
    private void post(String channel, String method, Object arguments) {
        // No result callback is given, so whatever the Java end answers to an event is dropped.
        main.post(() -> new MethodChannel(messenger, PREFIX + channel).invokeMethod(method, arguments));
    }

    private void serveConsole(int consoleId) {
        // Each created object gets its own channel, named by kind and the id taken from the create
        // call. Unknown methods still get success.
        serve("console#" + consoleId, (call, result) -> {
            if ("createRecorder".equals(call.method)) {
                serveRecorder("recorder#" + call.argument("recorderId"));
            } else if ("createPlayer".equals(call.method)) {
                servePlayer("player#" + call.argument("playerId"));
            } else if ("createFavorite".equals(call.method)) {
                serveFavorite("favorite#" + call.argument("favoriteId"));
            } else if ("createSaver".equals(call.method)) {
                // The saver is served inline. fetchAllSaver posts a copy of recordings, so a
                // recording made later does not change an event already queued.
                String channel = "saver#" + call.argument("saverId");
                serve(channel, (c, r) -> {
                    if ("fetchAllSaver".equals(c.method)) {
                        post(channel, "onFetchAllSaver", new ArrayList<>(recordings));
                    }
                    r.success(null);
                });
            }
            result.success(null);
        });
    }

    /** start writes a new file in the cache dir and reports its uri; stop reports the stop. */
    private void serveRecorder(String channel) {
        serve(channel, (call, result) -> {
            if ("start".equals(call.method)) {
                try {
                    // createTempFile makes the empty file at once, so a player later given this
                    // uri finds it and starts instead of failing.
                    File file = File.createTempFile("recording", ".m4a", context.getCacheDir());
                    // Added before onStart, so a saver fetched after any start lists this file.
                    recordings.add(entry(file.getName(), Uri.fromFile(file).toString(), null));
                    post(channel, "onStart", Map.of("fileUri", Uri.fromFile(file).toString()));
                } catch (IOException e) {
                    // On failure nothing is added to recordings, and the event carries the
                    // exception's text.
                    post(channel, "onError", Map.of("message", e.toString()));
                }
            } else if ("stop".equals(call.method)) {
                post(channel, "onStop", null);
            }
            result.success(null);
        });
    }

    /** Plays for playDelay ms; a file that does not exist answers an error. */
    private void servePlayer(String channel) {
        // One Runnable per player, kept so that removeCallbacks can find the completion that is
        // still pending.
        Runnable complete = () -> new MethodChannel(messenger, PREFIX + channel).invokeMethod("onComplete", null);
        serve(channel, (call, result) -> {
            // Every call, including a new start, cancels the pending onComplete, so only the
            // latest start completes and a stop is never followed by one.
            main.removeCallbacks(complete);
            if ("start".equals(call.method)) {
                Uri uri = Uri.parse(call.argument("uri"));
                // Only file uris are checked; an https uri always starts.
                if ("file".equals(uri.getScheme()) && !new File(uri.getPath()).exists()) {
                    post(channel, "onError", Map.of("message", "No such file: " + uri));
                } else {
                    post(channel, "onStart", null);
                    // playDelay is cast to int, so a start without it throws. With playDelay 3000,
                    // onStart arrives on the next looper turn and onComplete only after the clock
                    // is advanced 3000 ms.
                    main.postDelayed(complete, (int) call.argument("playDelay"));
                }
            } else if ("stop".equals(call.method)) {
                post(channel, "onStop", null);
            }
            result.success(null);
        });
    }

    /** Folders are served in pages: pi is 1-based, limit the page size; an unknown folder fails. */
    private void serveFavorite(String channel) {
        serve(channel, (call, result) -> {
            if ("fetchAllFavorite".equals(call.method)) {
                post(channel, "onFetchAllFavorite", new ArrayList<>(folders.get("all")));
            } else if ("fetchFolder".equals(call.method)) {
                List<Map<String, Object>> folder = folders.get((String) call.argument("folderId"));
                Map<String, Object> reply = new HashMap<>();
                // 404 marks an unknown folder id and 0 a known one; "data" is only sent with 0.
                reply.put("code", folder == null ? 404 : 0);
                if (folder != null) {
                    int limit = call.argument("limit");
                    // from is (pi − 1) × limit, capped at the folder size. Page 3 of "big" at
                    // limit 20 gives from 40 and end min(45, 60) = 45, so five entries. Page 4
                    // gives from min(45, 60) = 45 and an empty list.
                    int from = Math.min(folder.size(), ((int) call.argument("pi") - 1) * limit);
                    // Copied so that later edits to the folder do not reach an event already
                    // posted.
                    reply.put("data", new ArrayList<>(folder.subList(from, Math.min(folder.size(), from + limit))));
                }
                post(channel, "onFetchFolder", reply);
            }
            result.success(null);
        });
    }
}
