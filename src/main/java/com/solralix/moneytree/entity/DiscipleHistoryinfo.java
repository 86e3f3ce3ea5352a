/*
 * Read-only record filled from one JSON object by fillThis; the getters return what it stored, and
 * nothing else writes the fields.
 */
package com.solralix.moneytree.entity;

import org.json.JSONObject;

/**
 * One income of the disciple history: which disciple, when, and the percent it earned.
 */
public class DiscipleHistoryinfo {

	private String mobile;
	private long createTime;
	private double price;

	/**
	 * A null json leaves every field at its default (null, 0, 0.0), and missing keys read as "", 0
	 * and 0.0.
	 */
	public void fillThis(JSONObject json) {
		if (json == null) {
			return;
		}
		mobile = json.optString("mobile");
		createTime = json.optLong("createTime");
		price = json.optDouble("price", 0);
	}

	public String getMobile() {
		return mobile;
	}

	public long getCreateTime() {
		return createTime;
	}

	public double getPrice() {
		return price;
	}
}
