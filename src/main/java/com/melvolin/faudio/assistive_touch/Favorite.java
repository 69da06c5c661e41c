/*
 * Java wrapper for one favorites object in Dart, reached over a channel whose name ends in its id.
 * Fetch requests go out as fire-and-forget calls. Results come back later as separate "onFetch..."
 * calls, which are turned from lists of maps into MediaInfo through JSON and passed to the
 * listener. A listener must be set before results arrive, or they are acknowledged and dropped.
 * After dispose no callbacks are handled.
 */
package com.melvolin.faudio.assistive_touch;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.melvolin.faudio.assistive_touch.media.MediaInfo;

public final class Favorite implements MethodChannel.MethodCallHandler {

    private final MethodChannel channel;

    private FavoriteListener listener;

    public Favorite(BinaryMessenger messenger, int favoriteId) {
        this.channel = new MethodChannel(messenger, "plugin-dev.example/assistive_touch:favorite#" + favoriteId);
        this.channel.setMethodCallHandler(this);
    }

    public void dispose() {
        this.channel.invokeMethod("dispose", null);
        this.channel.setMethodCallHandler(null);
        this.listener = null;
    }

    public void fetchAllFavorites() {
        // The Dart method name is singular, and the answer arrives as "onFetchAllFavorite".
        this.channel.invokeMethod("fetchAllFavorite", null);
    }

    public void fetchFolder(String folderId, int pageIndex, int limit) {
        this.channel.invokeMethod("fetchFolder", new HashMap<String, Object>() {
            {
                put("folderId", folderId);
                // The page index is sent under the short key "pi".
                put("pi", pageIndex);
                put("limit", limit);
            }
        });
    }

    public void setListener(FavoriteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("onFetchAllFavorite".equals(call.method)) {
            List<HashMap<String, Object>> infoList = (List) call.arguments;
            if (this.listener != null) {
                // The maps are wrapped in a JSONArray so MediaInfo can parse them with its JSON
                // reader.
                JSONArray jsonArray = new JSONArray(infoList);
                List<MediaInfo> mediaInfoList = MediaInfo.fromJsonArray(jsonArray);
                this.listener.onAllFavorites(mediaInfoList);
            }
        } else if ("onFetchFolder".equals(call.method)) {
            // "code" must be present, since it is unboxed; 0 means success and any other value
            // reports an error with no details.
            int code = call.argument("code");
            if (code == 0) {
                List<HashMap<String, Object>> infoList = (List) call.argument("data");
                if (this.listener != null) {
                    JSONArray jsonArray = new JSONArray(infoList);
                    List<MediaInfo> mediaInfoList = MediaInfo.fromJsonArray(jsonArray);
                    this.listener.onFolderLoaded(mediaInfoList);
                }
            } else {
                if (this.listener != null) {
                    this.listener.onFolderError();
                }
            }
        } else {
            result.notImplemented();
            return;
        }

        // Recognised calls are answered with null even when no listener handled them.
        result.success(null);
    }

    /**
     * Abstract class with empty defaults, so callers override only the callbacks they need.
     */
    public static abstract class FavoriteListener {

        public void onAllFavorites(List<MediaInfo> favorites) {
        }

        public void onFolderLoaded(List<MediaInfo> folder) {
        }

        public void onFolderError() {
        }
    }
}
