/*
 * A serializable holder filled from the update JSON by fillThis, then passed in an intent extra to
 * the update dialog.
 */
package com.solralix.moneytree;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The update check's answer: status 1 up to date, 2 a new version, 3 a new version that must be installed.
 */
public class VersionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int status;
	private String versionName;
	private String url;
	private String desc;

	public void fillThis(JSONObject json) {
		// optInt and optString give 0 and "" for missing keys, so a missing status reads as 0,
		// which matches neither 2 nor 3.
		status = json.optInt("status");
		versionName = json.optString("versionName");
		url = json.optString("url");
		desc = json.optString("desc");
	}

	public int getStatus() {
		return status;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return desc;
	}
}
