package com.dradedor.cofidoc;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "com.dradedor.cofidoc";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 69;
    public static final String VERSION_NAME = "2.1.17";
}
