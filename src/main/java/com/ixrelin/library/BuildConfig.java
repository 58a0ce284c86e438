package com.ixrelin.library;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
