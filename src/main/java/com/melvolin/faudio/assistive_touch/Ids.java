/*
 * Exposes view ids from R.id as constants, each equal to its R.id value. Tests pass them to
 * HostTestBase.click(int), text and shown, which look the views up in the first overlay window. A
 * renamed or removed id in the layouts breaks compilation here first.
 */
package com.melvolin.faudio.assistive_touch;

public final class Ids {
    public static final int a = R.id.a;
    public static final int b = R.id.b;
    public static final int c = R.id.c;
    public static final int d = R.id.d;
    public static final int e = R.id.e;
    public static final int g = R.id.g;
    public static final int h = R.id.h;
    public static final int i = R.id.i;
    public static final int j = R.id.j;
    public static final int m = R.id.m;
    public static final int n = R.id.n;
    public static final int p = R.id.p;
    public static final int q = R.id.q;
    public static final int r = R.id.r;
    public static final int t = R.id.t;
    public static final int backButton = R.id.backButton;
    public static final int collapseButton = R.id.collapseButton;
    public static final int countdown_text = R.id.countdown_text;
    public static final int emptyView = R.id.emptyView;
    public static final int errorButton = R.id.errorButton;
    public static final int errorView = R.id.errorView;
    public static final int item_title = R.id.item_title;
    public static final int progressView = R.id.progressView;
    public static final int recyclerView = R.id.recyclerView;
    public static final int titleText = R.id.titleText;
}
