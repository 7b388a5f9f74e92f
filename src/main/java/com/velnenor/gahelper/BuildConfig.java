package com.velnenor.gahelper;

/** Wrapper for the BuildConfig */
public final class BuildConfig {
    /** Is BuildConfig for debug, <code>BuildConfig#DEBUG</code>.  */
    public static final boolean DEBUG = false;
}
