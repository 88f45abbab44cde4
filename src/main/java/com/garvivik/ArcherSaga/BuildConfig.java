package com.garvivik.ArcherSaga;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
