/*
 * Exposes the module's string resource ids as constants; each field is exactly the matching
 * R.string value.
 */
package com.melvolin.faudio.assistive_touch;

public final class AppStrings {
    public static final int a = R.string.a;
    public static final int b = R.string.b;
    public static final int channelName = R.string.channelName;
    public static final int countdown_format = R.string.countdown_format;
    public static final int loadMoreFailed = R.string.loadMoreFailed;
    public static final int notificationText = R.string.notificationText;
    public static final int notificationTitle = R.string.notificationTitle;
    public static final int playFailed = R.string.playFailed;
}
