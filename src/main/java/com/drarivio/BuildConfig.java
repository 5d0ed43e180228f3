package com.drarivio;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
