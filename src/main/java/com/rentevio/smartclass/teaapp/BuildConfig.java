package com.rentevio.smartclass.teaapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.rentevio.smartclass.teacher";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "easyclass";
    public static final int VERSION_CODE = 305;
    public static final String VERSION_NAME = "5.7.5";
    // Fields from default config.
    public static final String UPGRADE_URL = "https://updates.example/download/smartclass/android_app_version.json";
    public static final String ESCHOOLBAG_URL = "";
    public static final String WORKING_DIRECTORY = "EasyClass";
    public static final String ESCHOOLBAG_NAME = "exuekongjian";
    public static final boolean ENABLE_MICRO_COURSE = true;
    public static final boolean ENABLE_RECORDER = true;
    public static final boolean ENABLE_BROADCAST_FOLLOW_MIRACAST = false;
}
