/*
 * Banner record filled by fillThis from JSON and read through getters. A null object leaves pid
 * and type 0 and value null, so code reading value can meet null as well as "".
 */
package com.solralix.moneytree.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A home banner: type 0 opens value as a web page, type 1 opens the commodity whose id is value.
 */
public class Placard implements Serializable {

	private static final long serialVersionUID = 1L;

	private int pid;
	private int type;
	private String value;

	public void fillThis(JSONObject json) {
		if (json == null) {
			return;
		}
		pid = json.optInt("pid");
		type = json.optInt("type");
		value = json.optString("value");
	}

	public int getPid() {
		return pid;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
