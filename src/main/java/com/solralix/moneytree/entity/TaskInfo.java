/*
 * fillThis copies about thirty keys into private fields that are read back through getters. It
 * never touches the public header fields, so a header row built without fillThis keeps id 0 and
 * null strings. Only taskState, playTime and step have setters, so these are the only parsed
 * values that can change after parsing. Because object identity serves as the key, parsing the
 * same task into a new object gives a different key.
 */
package com.solralix.moneytree.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One task of the claimed commodity's task list
 * (usergoods/index.json taskModelList), read with the JSON keys named as its getters.
 * The public isTab/count/percent/tabName fields make the group header rows of ExchangeTaskFragment.
 * equals/hashCode are Object's: WatchDogService keys its timers by the TaskInfo object.
 */
public class TaskInfo implements Serializable {

	/**
	 * Written by list code, never by fillThis; a parsed task keeps false, 0, 0.0 and null here
	 * until something sets them.
	 */
	public boolean isTab;
	public int count;
	public double percent;
	public String tabName;

	private int id;
	private int typeId;
	private String name;
	private String textOne;
	private int pid;
	private int taskTime;
	private double percentageDouble;
	private double perc;
	private int taskState;
	private int stock;
	private long everyDayTime;
	private int uplimit;
	private int weight;
	private String appSignature;
	private String appUrl;
	private int playTime;//试用时间 分钟
	private int limitTime;//广告时间 秒
	private int step;
	private int finishSum;
	private String editorComment;
	private String descrp;
	private String steps;
	private String size;
	private String overviewImages;
	private String helpImages;
	private int screenshotStatus;
	private int shareInviteNum;
	private int sunOkNum;
	private String advertiseType;
	private String advertiseUrl;
	private String pictureMid;

	public int getId() {
		return id;
	}
	public int getTypeId() {
		return typeId;
	}
	public String getName() {
		return name;
	}
	public String getTextOne() {
		return textOne;
	}
	public int getPid() {
		return pid;
	}
	public int getTaskTime() {
		return taskTime;
	}
	public double getPercentageDouble() {
		return percentageDouble;
	}
	public double getPerc() {
		return perc;
	}
	public int getTaskState() {
		return taskState;
	}
	public void setTaskState(int taskState) {
		this.taskState = taskState;
	}
	public int getStock() {
		return stock;
	}
	public long getEveryDayTime() {
		return everyDayTime;
	}
	public int getUplimit() {
		return uplimit;
	}
	public int getWeight() {
		return weight;
	}
	public String getAppSignature() {
		return appSignature;
	}
	public String getAppUrl() {
		return appUrl;
	}
	public int getPlayTime() {
		return playTime;
	}
	/**
	 * fillThis also writes playTime, so a later fillThis call overwrites any value set here.
	 */
	public void setPlayTime(int playTime) {
		this.playTime = playTime;
	}
	public int getLimitTime() {
		return limitTime;
	}
	public int getStep() {
		return step;
	}
	public void setStep(int step) {
		this.step = step;
	}
	public int getFinishSum() {
		return finishSum;
	}
	public String getEditorComment() {
		return editorComment;
	}
	public String getDescrp() {
		return descrp;
	}
	public String getSteps() {
		return steps;
	}
	public String getSize() {
		return size;
	}
	public String getOverviewImages() {
		return overviewImages;
	}
	public String getHelpImages() {
		return helpImages;
	}
	public int getScreenshotStatus() {
		return screenshotStatus;
	}
	public int getShareInviteNum() {
		return shareInviteNum;
	}
	public int getSunOkNum() {
		return sunOkNum;
	}
	public String getAdvertiseType() {
		return advertiseType;
	}
	public String getAdvertiseUrl() {
		return advertiseUrl;
	}
	public String getPictureMid() {
		return pictureMid;
	}

	/**
	 * json must be non-null. Each call rewrites every parsed field but leaves isTab, count,
	 * percent and tabName as they were.
	 */
	public void fillThis(JSONObject json) {
		id = json.optInt("id");
		typeId = json.optInt("typeId");
		name = json.optString("name");
		textOne = json.optString("textOne");
		pid = json.optInt("pid");
		taskTime = json.optInt("taskTime");
		// Both doubles default to 0, so missing keys give 0.0 rather than NaN.
		percentageDouble = json.optDouble("percentageDouble", 0);
		perc = json.optDouble("perc", 0);
		taskState = json.optInt("taskState");
		stock = json.optInt("stock");
		// optLong keeps values beyond the int range whole; 3000000000 survives here but would not
		// fit an int field.
		everyDayTime = json.optLong("everyDayTime");
		uplimit = json.optInt("uplimit");
		weight = json.optInt("weight");
		appSignature = json.optString("appSignature");
		appUrl = json.optString("appUrl");
		playTime = json.optInt("playTime");
		limitTime = json.optInt("limitTime");
		step = json.optInt("step");
		finishSum = json.optInt("finishSum");
		editorComment = json.optString("editorComment");
		// These strings are stored exactly as received; fillThis does not split steps or the image
		// lists.
		descrp = json.optString("descrp");
		steps = json.optString("steps");
		size = json.optString("size");
		overviewImages = json.optString("overviewImages");
		helpImages = json.optString("helpImages");
		screenshotStatus = json.optInt("screenshotStatus");
		shareInviteNum = json.optInt("shareInviteNum");
		sunOkNum = json.optInt("sunOkNum");
		advertiseType = json.optString("advertiseType");
		advertiseUrl = json.optString("advertiseUrl");
		pictureMid = json.optString("pictureMid");
	}
}
