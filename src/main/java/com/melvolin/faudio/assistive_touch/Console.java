/*
 * Native handle for one console object in the background Dart isolate, addressed by a channel
 * whose name ends in its id. Each create method first tells Dart to create the child with the
 * given id, then returns a wrapper whose own channel is named with that same id, so both sides
 * open matching channels. Every call is fire-and-forget; no result is awaited.
 */
package com.melvolin.faudio.assistive_touch;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public final class Console {

    /**
     * The messenger shared by every child wrapper.
     */
    private final BinaryMessenger messenger;
    private final MethodChannel channel;

    public Console(BinaryMessenger messenger, int consoleId) {
        this.messenger = messenger;
        // The id must match the one sent with createConsole so Java and Dart open the same
        // channel.
        this.channel = new MethodChannel(messenger, "plugin-dev.example/assistive_touch:console#" + consoleId);
    }

    public void close() {
        this.channel.invokeMethod("close", null);
    }

    public Favorite createFavorite(int favoriteId) {
        this.channel.invokeMethod("createFavorite", new HashMap<String, Object>() {
            {
                put("favoriteId", favoriteId);
            }
        });
        // The favoriteId both names the object on the Dart side and suffixes the Favorite's
        // channel name.
        return new Favorite(this.messenger, favoriteId);
    }

    public Player createPlayer(int playerId) {
        this.channel.invokeMethod("createPlayer", new HashMap<String, Object>() {
            {
                put("playerId", playerId);
            }
        });
        return new Player(this.messenger, playerId);
    }

    public Recorder createRecorder(int recorderId) {
        this.channel.invokeMethod("createRecorder", new HashMap<String, Object>() {
            {
                put("recorderId", recorderId);
            }
        });
        return new Recorder(this.messenger, recorderId);
    }

    public Saver createSaver(int saverId) {
        this.channel.invokeMethod("createSaver", new HashMap<String, Object>() {
            {
                put("saverId", saverId);
            }
        });
        return new Saver(this.messenger, saverId);
    }

    public void dispose() {
        this.channel.invokeMethod("dispose", null);
    }
}
