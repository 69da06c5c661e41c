/*
 * Wraps media entries and layout markers as list rows, and each row's integer view type drives the
 * adapter's choice of layout. fromEntries turns MediaInfo entries into action or link rows in
 * input order. removeType strips every row of one type from a list in place.
 */
package com.melvolin.faudio.assistive_touch.overlay.list;

import com.melvolin.faudio.assistive_touch.media.MediaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表展示的抽象实体，包含直链或页面动作等不同类型的列表项。
 */
public abstract class ListItem {
    /**
     * Returned by getViewType and used as RecyclerView view types; each subclass returns exactly
     * one of them.
     */
    public static final int ITEM_VIEW_TYPE_ACTION = 1;
    public static final int ITEM_VIEW_TYPE_NETWORK = 2;
    public static final int ITEM_VIEW_TYPE_HEADER = 3;
    public static final int ITEM_VIEW_TYPE_SPACER = 4;

    /**
     * Null or empty input gives a new empty list; otherwise isAction decides whether each entry
     * becomes an action row or a link row.
     */
    public static List<ListItem> fromEntries(List<MediaInfo> list) {
        List<ListItem> targets = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            for (MediaInfo info : list) {
                if (info.isAction()) {
                    targets.add(new ActionItem(info));
                } else {
                    targets.add(new LinkItem(info));
                }
            }
        }
        return targets;
    }

    /**
     * Matches are collected first and removed afterwards, since removing inside the for-each loop
     * would throw ConcurrentModificationException. removeAll relies on equals, which the shown
     * classes leave as identity, and the list must be modifiable.
     */
    public static void removeType(List<ListItem> list, int type) {
        if (list != null && !list.isEmpty()) {
            List<ListItem> remove = new ArrayList<>();
            for (ListItem listItem : list) {
                if (listItem.getViewType() == type) {
                    remove.add(listItem);
                }
            }
            list.removeAll(remove);
        }
    }

    public abstract int getViewType();

    public static class LinkItem extends ListItem {
        private final MediaInfo info;

        public LinkItem(MediaInfo info) {
            this.info = info;
        }

        @Override
        public int getViewType() {
            return ITEM_VIEW_TYPE_NETWORK;
        }

        public MediaInfo getInfo() {
            return info;
        }
    }

    public static class ActionItem extends ListItem {
        private final MediaInfo info;

        public ActionItem(MediaInfo info) {
            this.info = info;
        }

        @Override
        public int getViewType() {
            return ITEM_VIEW_TYPE_ACTION;
        }

        public MediaInfo getInfo() {
            return info;
        }
    }

    public static class HeaderItem extends ListItem {

        @Override
        public int getViewType() {
            return ITEM_VIEW_TYPE_HEADER;
        }

    }

    public static class SpacerItem extends ListItem {

        @Override
        public int getViewType() {
            return ITEM_VIEW_TYPE_SPACER;
        }
    }
}
