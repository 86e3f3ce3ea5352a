package com.umeng.message;

import android.content.Context;

/**
 * Stand-in for the Umeng push SDK (not served): with no push server no device is ever
 * registered, so the registration id is always empty.
 */
public class UmengRegistrar {

    public static String getRegistrationId(Context context) {
        // Fixed here; the real call returns the device token.
        return "";
    }
}
