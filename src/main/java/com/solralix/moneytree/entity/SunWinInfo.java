/*
 * Extends SunInfo's parsing: fillThis first fills every inherited field and then reads the two
 * award keys from the same object.
 */
package com.solralix.moneytree.entity;

import org.json.JSONObject;

/**
 * One awarded show-order of shaiaward/list.json, a SunInfo
 * plus the award's name and time (keys "awardName", "awardTime").
 */
public class SunWinInfo extends SunInfo {
	private String awardName;
	private long awardTime;

	public String getAwardName() {
		return awardName;
	}
	public long getAwardTime() {
		return awardTime;
	}

	@Override
	public void fillThis(JSONObject json) {
		// This must run first. A null json throws here, before the award keys are reached.
		super.fillThis(json);
		awardName = json.optString("awardName");
		awardTime = json.optLong("awardTime");
	}
}
