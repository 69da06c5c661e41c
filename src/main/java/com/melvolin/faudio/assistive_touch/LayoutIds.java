/*
 * Exposes layout resource ids as constants; listPage and loadingPage point to the resources
 * list_page and loading_page, so a field name does not always match its resource name.
 */
package com.melvolin.faudio.assistive_touch;

public final class LayoutIds {
    public static final int countdown = R.layout.countdown;
    public static final int floating_button = R.layout.floating_button;
    public static final int g = R.layout.g;
    public static final int h = R.layout.h;
    public static final int i = R.layout.i;
    public static final int item_action = R.layout.item_action;
    public static final int item_header = R.layout.item_header;
    public static final int item_link = R.layout.item_link;
    public static final int item_spacer = R.layout.item_spacer;
    public static final int listPage = R.layout.list_page;
    public static final int loadingPage = R.layout.loading_page;
}
