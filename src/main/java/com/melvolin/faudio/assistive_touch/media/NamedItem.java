/*
 * Wraps a single name string and converts it to and from a map keyed by "name". fromMapList runs
 * fromMap on each element, and toMap builds the reverse form.
 */
package com.melvolin.faudio.assistive_touch.media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NamedItem {
    private final String name;

    public NamedItem(String name) {
        this.name = name;
    }

    public static NamedItem fromMap(Map<String, Object> map) {
        return new NamedItem((String) map.get("name"));
    }

    public static List<NamedItem> fromMapList(List<Object> mapList){
        // Null or empty input gives null rather than an empty list, so callers must check for
        // null.
        if(mapList == null || mapList.isEmpty()) return null;
        List<NamedItem> list = new ArrayList<>();
        for(Object map : mapList){
            list.add(fromMap((Map<String, Object>) map));
        }
        return list;
    }

    public String getName(){
        return name;
    }

    public HashMap<String, Object> toMap() {
        return new HashMap<String, Object>() {{
            put("name", name);
        }};
    }
}
