/*
 * Ticker record filled by fillThis, which builds a nested UserInfo from the "user" sub-object
 * through UserInfo.parseThis.
 */
package com.solralix.moneytree.entity;

import org.json.JSONObject;

/**
 * One line of the home ticker: a user got a commodity (purchaseType 0) or did a task (1).
 */
public class PurchaseInfo {

	private UserInfo user;
	private long doneTime;
	private int purchaseType;
	private String shortName;
	private String taskTypeId;
	private String taskName;
	private double percent;

	/**
	 * json must not be null here. When "user" is missing or is not an object, user stays null, so
	 * getUser can return null.
	 */
	public void fillThis(JSONObject json) {
		JSONObject jUser = json.optJSONObject("user");
		if (jUser != null) {
			user = new UserInfo();
			user.parseThis(jUser);
		}
		doneTime = json.optLong("doneTime");
		purchaseType = json.optInt("purchaseType");
		shortName = json.optString("shortName");
		taskTypeId = json.optString("taskTypeId");
		taskName = json.optString("taskName");
		// The explicit default 0 makes a missing or non-numeric percent read as 0.0 instead of
		// NaN.
		percent = json.optDouble("percent", 0);
	}

	public UserInfo getUser() {
		return user;
	}

	public long getDoneTime() {
		return doneTime;
	}

	public int getPurchaseType() {
		return purchaseType;
	}

	public String getShortName() {
		return shortName;
	}

	public String getTaskTypeId() {
		return taskTypeId;
	}

	public String getTaskName() {
		return taskName;
	}

	public double getPercent() {
		return percent;
	}
}
