package com.umeng.message.entity;

import org.json.JSONObject;

/**
 * Stand-in for the Umeng push SDK (not served): a push message, kept as its JSON payload.
 */
public class UMessage {

    private final JSONObject json;

    public UMessage(JSONObject json) {
        this.json = json;
    }
}
