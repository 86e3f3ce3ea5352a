package com.solralix.util;

/**
 * The app's settings.
 */
public class Configs {

    /** Base of the share pages; replaced by "http://"+webHost+"/" from the init request. */
    public static String BASE_WEB_URL = "http://www.shop.example/";

    /** The app's package name (BuildConfig.APPLICATION_ID), sent to the server. */
    public static final String PACKAGE_NAME = "com.solralix.moneytree";
}
