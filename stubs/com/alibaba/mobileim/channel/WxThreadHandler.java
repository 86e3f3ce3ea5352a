package com.alibaba.mobileim.channel;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the OpenIM chat SDK (not served): the SDK's handler, here on the main looper.
 */
public class WxThreadHandler {

    private static WxThreadHandler instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private WxThreadHandler() {
    }

    public static synchronized WxThreadHandler getInstance() {
        if (instance == null) {
            instance = new WxThreadHandler();
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }
}
