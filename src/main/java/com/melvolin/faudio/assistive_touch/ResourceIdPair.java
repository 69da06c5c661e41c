/*
 * Exposes the page height and width dimension resource ids as constants.
 */
package com.melvolin.faudio.assistive_touch;

public final class ResourceIdPair {
    public static final int pageHeight = R.dimen.page_height;
    public static final int pageWidth = R.dimen.page_width;
}
