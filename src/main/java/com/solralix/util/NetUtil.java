/*
 * Lazily creates one shared instance that holds the application context, then answers whether the
 * active network is connected.
 */
package com.solralix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * One instance that tells whether the device has a connected network.
 */
public class NetUtil {

    private static NetUtil instance;
    private final Context context;

    private NetUtil(Context context) {
        // Only the application context is kept, so the singleton never holds on to an Activity;
        // the first caller's context is used for the life of the process.
        this.context = context.getApplicationContext();
    }

    public static synchronized NetUtil getInstance(Context context) {
        if (instance == null) {
            instance = new NetUtil(context);
        }
        return instance;
    }

    /** True when a network is connected. */
    @SuppressWarnings("deprecation")
    public boolean checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as not connected.
        return info != null && info.isConnected();
    }
}
