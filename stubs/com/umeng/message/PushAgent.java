package com.umeng.message;

import android.content.Context;

/**
 * Stand-in for the Umeng push SDK (not served): there is no push server, so enabling push
 * registers nothing.
 */
public class PushAgent {

    private static PushAgent instance;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    /**
     * Empty here; the real enable registers for push.
     */
    public void enable() {
    }
}
