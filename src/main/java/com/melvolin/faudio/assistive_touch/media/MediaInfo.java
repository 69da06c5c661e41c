/*
 * An immutable value built either directly or from a JSONArray of objects. The rest of the module
 * reads it through its getters. ListItem.fromEntries turns an entry whose action is set into an
 * ActionItem.
 */
package com.melvolin.faudio.assistive_touch.media;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry sent by Dart as a map with "name", "url" and "action". An entry with an action is a
 * folder whose id the action is; any other entry is a link to its url.
 */
public final class MediaInfo {
    private final String name;
    private final String url;
    private final String action;

    public MediaInfo(String name, String url, String action) {
        this.name = name;
        this.url = url;
        this.action = action;
    }

    /**
     * Entries that are not objects are skipped, and missing keys read as null.
     */
    public static List<MediaInfo> fromJsonArray(JSONArray array) {
        List<MediaInfo> list = new ArrayList<>();
        // Positions that hold no object are skipped, so the list can be shorter than the array.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                list.add(new MediaInfo(optString(object, "name"), optString(object, "url"), optString(object, "action")));
            }
        }
        return list;
    }

    private static String optString(JSONObject object, String key) {
        // isNull is true both for a missing key and for JSON null, so either gives Java null and
        // never the text "null".
        return object.isNull(key) ? null : object.optString(key);
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getAction() {
        return action;
    }

    public boolean isAction() {
        // null and "" count alike, so an entry with an empty action is a link and not a folder.
        return !TextUtils.isEmpty(action);
    }
}
