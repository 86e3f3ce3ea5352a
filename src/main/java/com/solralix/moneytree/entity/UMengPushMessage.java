/*
 * Push payload filled by fillThis into public fields that callers read directly. json must not be
 * null, and missing keys give type 0 and empty strings.
 */
package com.solralix.moneytree.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A push message's payload: its type, and the title and text of its notification.
 */
public class UMengPushMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	public int type;
	public String title;
	public String content;

	public void fillThis(JSONObject json) {
		type = json.optInt("type");
		title = json.optString("title");
		content = json.optString("content");
	}
}
