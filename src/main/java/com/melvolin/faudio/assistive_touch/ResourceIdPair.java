package com.melvolin.faudio.assistive_touch;

public final class ResourceIdPair {
    /**
     * static final int constants are inlined into callers, so changing these requires recompiling
     * every user.
     */
    public static final int firstResourceId = 2131099729;
    public static final int secondResourceId = 2131099730;
}
