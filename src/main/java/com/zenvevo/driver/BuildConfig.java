package com.zenvevo.driver;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
