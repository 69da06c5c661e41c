/*
 * Reads the platform's "status_bar_height" dimension by name at run time and converts it to
 * pixels.
 */
package com.melvolin.faudio.assistive_touch.util;

import android.content.Context;

public final class ScreenUtils {

    /**
     * The system's status bar height in pixels, or 0 where the system defines none.
     */
    public static int statusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier answers 0 when the name is unknown, hence the check before the lookup.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
