package com.solralix.util;

/**
 * Written for the missing class com.solralix.util.Configs (the first commit calls it but does not
 * hold it): the app's settings.
 */
public class Configs {

    /** Base of the share pages; replaced by "http://"+webHost+"/" from the init request. */
    public static String BASE_WEB_URL = "http://www.shop.example/";

    /** The app's package name (BuildConfig.APPLICATION_ID), sent to the server. */
    public static final String PACKAGE_NAME = "com.solralix.moneytree";
}
