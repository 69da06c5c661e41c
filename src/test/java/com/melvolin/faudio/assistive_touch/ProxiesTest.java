/*
 * Checks the Java proxies against DartSide. Each create call reaches Dart on its parent's channel
 * before the object's own channel is used. Events that Dart posts reach the proxy's listener only
 * after host.settle. Each object's channel answers "not implemented" to event names that belong to
 * another kind. Also checks how MediaInfo reads JSON, and the edge cases of NamedItem.fromMapList
 * and ListItem.removeType.
 */
package com.melvolin.faudio.assistive_touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.melvolin.faudio.assistive_touch.example.DartSide;
import com.melvolin.faudio.assistive_touch.example.ExampleHost;
import com.melvolin.faudio.assistive_touch.media.MediaInfo;
import com.melvolin.faudio.assistive_touch.media.NamedItem;
import com.melvolin.faudio.assistive_touch.overlay.list.ListItem;

import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProxiesTest extends HostTestBase {

    /** Calls the Java end of a channel from Dart; returns how it answered. */
    private String ask(String channel, String method, Object arguments) {
        // Read without settling, so it holds only what the Java end answered during invokeMethod,
        // or null if nothing came.
        String[] answer = new String[1];
        new MethodChannel(DartSide.current.messenger, ExampleHost.CHANNEL + ":" + channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                answer[0] = "success";
            }

            public void error(String code, String message, Object details) {
                answer[0] = "error";
            }

            public void notImplemented() {
                answer[0] = "not implemented";
            }
        });
        return answer[0];
    }

    @Test
    public void eachProxyIsCreatedOnTheDartSideFirstAndItsRepliesReachTheListener() {
        start();
        // The console is created straight on the background instance, not through the main
        // channel.
        Console console = AssistiveTouchBackground.getInstance(host.app).createConsole(90);
        Recorder recorder = console.createRecorder(91);
        // The last call Dart received is createRecorder on console#90, so the recorder was
        // announced there.
        assertEquals("console#90", DartSide.current.received.get(DartSide.current.received.size() - 1).channel());
        Uri[] started = new Uri[1];
        recorder.setListener(new Recorder.RecorderListener() {
            public void onStart(Uri uri) {
                started[0] = uri;
            }

            public void onStop() {
            }

            public void onError(String message) {
            }
        });
        // No listener call happens until settle delivers the posted onStart.
        recorder.startRecording(1000);
        host.settle();
        // DartSide's recorder writes to the cache dir, so the uri has the file scheme.
        assertEquals("file", started[0].getScheme());
        assertEquals("not implemented", ask("recorder#91", "onPause", null));

        console.createPlayer(92);
        assertEquals("not implemented", ask("player#92", "onPause", null));

        List<List<MediaInfo>> folders = new ArrayList<>();
        Favorite favorite = console.createFavorite(93);
        favorite.setListener(new Favorite.FavoriteListener() {
            @Override
            public void onFolderLoaded(List<MediaInfo> folder) {
                folders.add(folder);
            }
        });
        // Page 3 with limit 20 starts at index 40, so the first entry is "Track 41".
        favorite.fetchFolder("big", 3, 20);
        host.settle();
        assertEquals("Track 41", folders.get(0).get(0).getName());
        assertEquals("not implemented", ask("favorite#93", "onFetchSaver", null));

        List<MediaInfo> savers = new ArrayList<>();
        Saver saver = console.createSaver(94);
        saver.setListener(savers::addAll);
        saver.fetchAllSavers();
        host.settle();
        // Exactly one: the file started above, since every recorder of the side shares one
        // recordings list.
        assertEquals(1, savers.size());
        assertEquals("not implemented", ask("saver#94", "onFetchAllFavorite", null));
    }

    @Test
    public void aFailedFolderReachesTheErrorCallbackAndMediaInfoTellsFoldersFromLinks() {
        start();
        boolean[] failed = new boolean[1];
        Favorite favorite = AssistiveTouchBackground.getInstance(host.app).createConsole(95).createFavorite(96);
        favorite.setListener(new Favorite.FavoriteListener() {
            @Override
            public void onFolderError() {
                failed[0] = true;
            }
        });
        // An unknown folder id comes back with code 404, which reaches onFolderError and not
        // onFolderLoaded.
        favorite.fetchFolder("missing", 1, 20);
        host.settle();
        assertTrue(failed[0]);

        Map<String, Object> folder = new HashMap<>();
        folder.put("name", "Folder");
        folder.put("action", "f1");
        // The folder has no "url" key and the link no "action" key, so each reads as null.
        List<MediaInfo> infos = MediaInfo.fromJsonArray(new JSONArray(List.of(folder, Map.of("name", "Link", "url", "https://a/b.mp3"))));
        assertTrue(infos.get(0).isAction());
        assertEquals("f1", infos.get(0).getAction());
        assertFalse(infos.get(1).isAction());
        assertEquals("https://a/b.mp3", infos.get(1).getUrl());
        // The folder entry, first in the list, becomes an ActionItem.
        assertTrue(ListItem.fromEntries(infos).get(0) instanceof ListItem.ActionItem);
    }

    @Test
    public void namedItemsOfNoMapsAreNullAndRemoveTypeDropsOnlyThatType() {
        assertNull(NamedItem.fromMapList(null));
        // An empty list gives null just as null does, not an empty list.
        assertNull(NamedItem.fromMapList(new ArrayList<>()));
        List<ListItem> items = new ArrayList<>(List.of(new ListItem.HeaderItem(), new ListItem.SpacerItem(), new ListItem.HeaderItem()));
        // Both headers go, and the spacer keeps its place as the only item.
        ListItem.removeType(items, ListItem.ITEM_VIEW_TYPE_HEADER);
        assertEquals(1, items.size());
        assertTrue(items.get(0) instanceof ListItem.SpacerItem);
    }
}
