package com.brarezo.myfirstdifferences;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.brarezo.myfirstdifferences";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "inappPlay";
    public static final int VERSION_CODE = 18;
    public static final String VERSION_NAME = "";
    // Fields from product flavor: inappPlay
    public static final String FLAVOR_market = "play";
    public static final String FLAVOR_paymodel = "inapp";
    public static final boolean MORE_GAMES = true;
}
