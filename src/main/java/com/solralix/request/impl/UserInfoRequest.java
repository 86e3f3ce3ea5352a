/*
 * Creates a UserInfo from the response's "attachment" object through parseThis. Until an
 * attachment arrives, getUserInfo returns null.
 */
package com.solralix.request.impl;

import com.solralix.moneytree.entity.UserInfo;
import com.solralix.request.BaseJsonRequest;

import org.json.JSONObject;

public class UserInfoRequest extends BaseJsonRequest {
	
	UserInfo userInfo;

	public UserInfo getUserInfo() {
		return userInfo;
	}

	@Override
	public void parse(JSONObject jsbase) {
		if(jsbase!=null){
			super.parseBaseConstructure(jsbase);
		}
		if (availableJsonObject!=null) {
			 userInfo=new UserInfo();
			userInfo.parseThis(availableJsonObject);
		}
	}
	
}
