package com.alibaba.mobileim;

/**
 * Stand-in for the OpenIM chat SDK (not served): the account to sign in with.
 */
public class YWLoginParam {

    private final String userId;

    private YWLoginParam(String userId) {
        this.userId = userId;
    }

    /**
     * There is no chat server to check the password, so it is not kept.
     */
    public static YWLoginParam createLoginParam(String userId, String password) {
        return new YWLoginParam(userId);
    }

    String getUserId() {
        return userId;
    }
}
