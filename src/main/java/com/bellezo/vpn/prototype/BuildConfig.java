package com.bellezo.vpn.prototype;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bellezo.vpn.prototype";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "0.1.0-prototype-test.6";
    public static final String UPDATE_MANIFEST_URL = "";
}
