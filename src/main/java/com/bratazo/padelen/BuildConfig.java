package com.bratazo.padelen;

/**
 * Automatic generated class for specifying current build configuration settings.
 */
public final class BuildConfig {
    /**
     * Application package name
     */
    public static final String APPLICATION_ID = "com.bratazo.padelen";
    /**
     * Application build type – debug, release, etc.
     */
    public static final String BUILD_TYPE = "release";
    /**
     * Debug mode toggle, true for debug builds, false for release builds
     */
    public static final boolean DEBUG = false;
    /**
     * Application build number
     */
    public static final int VERSION_CODE = 3400;
    /**
     * Application version name
     */
    public static final String VERSION_NAME = "3.4.00";
}
