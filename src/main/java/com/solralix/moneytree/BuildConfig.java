package com.solralix.moneytree;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solralix.moneytree";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "A_may";
    public static final int VERSION_CODE = 141;
    public static final String VERSION_NAME = "1.4.1";
}
