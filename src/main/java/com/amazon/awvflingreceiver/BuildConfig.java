package com.amazon.awvflingreceiver;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
