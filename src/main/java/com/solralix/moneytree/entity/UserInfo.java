/*
 * User record filled either from JSON by parseThis or through setters. parseThis maps the server
 * keys nick, head and mobile onto fields with different names.
 */
package com.solralix.moneytree.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The logged-in user, as the server sends it and as UserInfoManager stores it.
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 1 once logged in, 0 otherwise. */
	public int isLogin;
	/**
	 * parseThis never writes this field; only setId does, so a parsed user keeps id 0.
	 */
	private int id;
	private String uid;
	private String token;
	private String headface;
	private String nickName;
	private String telphoneNum;

	/**
	 * A null json changes nothing. Unlike the fill methods of the other entities, this one leaves
	 * id and isLogin untouched. Missing keys set the five string fields to "", replacing any
	 * earlier values.
	 */
	public void parseThis(JSONObject json) {
		if (json == null) {
			return;
		}
		uid = json.optString("uid");
		token = json.optString("token");
		nickName = json.optString("nick");
		headface = json.optString("head");
		telphoneNum = json.optString("mobile");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getHeadface() {
		return headface;
	}

	public void setHeadface(String headface) {
		this.headface = headface;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getTelphoneNum() {
		return telphoneNum;
	}

	public void setTelphoneNum(String telphoneNum) {
		this.telphoneNum = telphoneNum;
	}
}
