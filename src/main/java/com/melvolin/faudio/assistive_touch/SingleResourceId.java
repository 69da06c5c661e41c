/*
 * Exposes the panel background drawable resource id as a constant.
 */
package com.melvolin.faudio.assistive_touch;

public final class SingleResourceId {
    public static final int panelBackground = R.drawable.panel_background;
}
