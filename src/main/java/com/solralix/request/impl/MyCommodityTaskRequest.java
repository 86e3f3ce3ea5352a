/*
 * Fills the MyCommodityTask created with the request from the response's "attachment" object.
 * Without that object, the getter returns it unfilled.
 */
package com.solralix.request.impl;

import com.solralix.moneytree.entity.MyCommodityTask;
import com.solralix.request.BaseJsonRequest;

import org.json.JSONObject;

public class MyCommodityTaskRequest extends BaseJsonRequest {
	private MyCommodityTask myCommodityTask=new MyCommodityTask();
	
	
	
	public MyCommodityTask getMyCommodityTask() {
		return myCommodityTask;
	}



	@Override
	public void parse(JSONObject jsbase) {
		super.parseBaseConstructure(jsbase);
		if (availableJsonObject!=null) {
			myCommodityTask.fillThis(availableJsonObject);
		}
	}

}
