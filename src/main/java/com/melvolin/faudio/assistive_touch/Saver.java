/*
 * Java side of one Dart saver, on a channel whose name ends in its id. fetchAllSavers sends a
 * request, and the result comes back as an "onFetchAllSaver" call. Its list of maps is turned into
 * MediaInfo objects through JSON and given to the listener. Without a listener, the result is
 * acknowledged and dropped.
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

public final class Saver implements MethodChannel.MethodCallHandler {

    private final MethodChannel channel;

    private SaverListener listener;

    public Saver(BinaryMessenger messenger, int saverId) {
        this.channel = new MethodChannel(messenger, "plugin-dev.example/assistive_touch:saver#" + saverId);
        this.channel.setMethodCallHandler(this);
    }

    public void dispose() {
        this.channel.invokeMethod("dispose", null);
        this.channel.setMethodCallHandler(null);
        this.listener = null;
    }

    public void fetchAllSavers() {
        // The Dart names are singular: "fetchAllSaver" goes out and "onFetchAllSaver" comes back.
        this.channel.invokeMethod("fetchAllSaver", null);
    }

    public void setListener(SaverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("onFetchAllSaver".equals(call.method)) {
            // The raw arguments are the list itself, not a map with a data key as in Favorite's
            // folder result.
            List<HashMap<String, Object>> infoList = (List) call.arguments;
            if (this.listener != null) {
                JSONArray jsonArray = new JSONArray(infoList);
                List<MediaInfo> mediaInfoList = MediaInfo.fromJsonArray(jsonArray);
                this.listener.onAllSavers(mediaInfoList);
            }
        } else {
            result.notImplemented();
            return;
        }

        result.success(null);
    }

    public interface SaverListener {

        void onAllSavers(List<MediaInfo> savers);
    }
}
