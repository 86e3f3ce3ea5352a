package com.chuannuo.tangguo;

import android.app.Activity;
import android.util.Log;

import com.chuannuo.tangguo.listener.TangGuoWallListener;

/**
 * Stand-in for the TangGuo offer wall SDK (not served). The offer wall is an outside ad service
 * that is not rebuilt: showing it only logs, and no offer, sign-in or point is ever reported to
 * the listener.
 */
public class TangGuoWall {

    private static final String TAG = "TangGuoWall";

    public static void init(Activity activity, String userId) {
    }

    public static void setTangGuoWallListener(TangGuoWallListener listener) {
    }

    public static void show(int price) {
        Log.i(TAG, "offer wall not available");
    }
}
