package com.alibaba.wxlib.util;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the chat SDK's utility library (not served).
 */
public class SysUtil {

    /**
     * The main process is the one named after the app's package.
     */
    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(Application.getProcessName());
    }
}
