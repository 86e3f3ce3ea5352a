/*
 * Filled once from a JSON object by fillThis; a null object leaves every field null or 0, and
 * missing keys read as "" or 0.
 */
package com.solralix.moneytree.entity;

import org.json.JSONObject;

/**
 * One disciple of the disciple hub's list.
 */
public class DiscipleList {

	private String uid;
	private String nick;
	private String mobile;
	private String head;
	private long createTime;

	public void fillThis(JSONObject json) {
		if (json == null) {
			return;
		}
		uid = json.optString("uid");
		nick = json.optString("nick");
		mobile = json.optString("mobile");
		head = json.optString("head");
		createTime = json.optLong("createTime");
	}
}
