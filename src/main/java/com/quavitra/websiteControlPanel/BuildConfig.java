package com.quavitra.websiteControlPanel;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
