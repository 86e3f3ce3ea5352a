package com.alibaba.mobileim;

/**
 * Stand-in for the OpenIM chat SDK (not served): the entry point that hands out the one chat kit
 * of the process.
 */
public class YWAPI {

    private static YWIMKit imKit;

    public static synchronized YWIMKit getIMKitInstance() {
        if (imKit == null) {
            imKit = new YWIMKit();
        }
        return imKit;
    }
}
