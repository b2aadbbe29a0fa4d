package com.miterio.cgpushsdk;

/**
 * Mutable int holder that starts at -1.
 */
public final class SentinelHolder {

    /**
     * Public and non-final, so any code holding this object can overwrite it.
     */
    public int value = -1;
}
