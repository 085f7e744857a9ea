package com.telbevio.bx11;

/**
 * Generated build constants.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.telbevio.bx11";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "0.3.3-beta";
    public static final boolean GUEST = Boolean.parseBoolean("false");
    public static final String SHARING = "https://watch.vendor.example";
}
