/*
 * Gates an action behind login: login runs it at once when isLogin is 1, otherwise parks it in the
 * static pending slot and opens LoginActivity, and callback() later takes it out and runs it.
 * There is one slot only, so a second login call before callback() replaces the first action.
 */
package com.solralix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solralix.moneytree.LoginActivity;
import com.solralix.moneytree.MoneyTreeApplication;

/**
 * The login gate. login runs the action at once for a logged-in user; otherwise it
 * keeps the action and opens LoginActivity, which calls callback() after a successful login.
 */
public class LoginHelper {

    public interface LoginCallback {
        void loginCallback();
    }

    private static LoginCallback pending;

    public static void login(Context context, LoginCallback callback) {
        if (MoneyTreeApplication.user.isLogin == 1) {
            if (callback != null) {
                callback.loginCallback();
            }
            return;
        }
        pending = callback;
        Intent intent = new Intent(context, LoginActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Runs the action kept by login, once. */
    public static void callback() {
        LoginCallback callback = pending;
        // Cleared before the action runs, so an action that calls login again keeps its newly
        // parked action.
        pending = null;
        if (callback != null) {
            callback.loginCallback();
        }
    }
}
