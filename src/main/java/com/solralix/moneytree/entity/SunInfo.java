/*
 * Show-order record filled from one JSON object by fillThis and read through getters. SunWinInfo
 * extends it and runs this fillThis before reading its own keys. The picture fields shaiIcon,
 * userHead and goodsIcon are kept as ints, while pids is stored as a single raw string.
 */
package com.solralix.moneytree.entity;

import org.json.JSONObject;

/**
 * One show-order (晒单) as sent by shai/newindex.json and
 * shai/goodsShowList.json. The JSON keys are the getter names.
 */
public class SunInfo {
	private int id;
	private long createTime;
	private int shaiIcon;
	private String address;
	private int num;
	private int userHead;
	private String userName;
	private String mobile;
	private String shortName;
	private int goodsIcon;
	private String goodsName;
	private int goodsId;
	private double price;
	private String pids;

	public int getId() {
		return id;
	}
	public long getCreateTime() {
		return createTime;
	}
	public int getShaiIcon() {
		return shaiIcon;
	}
	public String getAddress() {
		return address;
	}
	public int getNum() {
		return num;
	}
	public int getUserHead() {
		return userHead;
	}
	public String getUserName() {
		return userName;
	}
	public String getMobile() {
		return mobile;
	}
	public String getShortName() {
		return shortName;
	}
	public int getGoodsIcon() {
		return goodsIcon;
	}
	public String getGoodsName() {
		return goodsName;
	}
	public int getGoodsId() {
		return goodsId;
	}
	public double getPrice() {
		return price;
	}
	public String getPids() {
		return pids;
	}

	/**
	 * json must be non-null. Every call overwrites all fields, so refilling an object replaces
	 * every value, and any missing key gives 0, "" or 0.0.
	 */
	public void fillThis(JSONObject json) {
		// optInt also converts numeric strings, so "42" becomes 42.
		id = json.optInt("id");
		createTime = json.optLong("createTime");
		shaiIcon = json.optInt("shaiIcon");
		address = json.optString("address");
		num = json.optInt("num");
		userHead = json.optInt("userHead");
		userName = json.optString("userName");
		mobile = json.optString("mobile");
		shortName = json.optString("shortName");
		goodsIcon = json.optInt("goodsIcon");
		goodsName = json.optString("goodsName");
		goodsId = json.optInt("goodsId");
		// The default 0 makes a missing price read as 0.0 rather than NaN.
		price = json.optDouble("price", 0);
		pids = json.optString("pids");
	}
}
