/*
 * Fills one CommodityDetial from the response's "attachment" object through fillCommodityDetail.
 * Without that object, the getter returns the instance created with the request, left unfilled.
 */
package com.solralix.request.impl;

import com.solralix.moneytree.entity.CommodityDetial;
import com.solralix.request.BaseJsonRequest;

import org.json.JSONObject;

public class CommodityDetialsRequest extends BaseJsonRequest {
	private CommodityDetial commodityDetial=new CommodityDetial();
		
	public CommodityDetial getCommodityDetial() {
		return commodityDetial;
	}

	@Override
	public void parse(JSONObject jsbase) {
		super.parseBaseConstructure(jsbase);
		if (availableJsonObject!=null) {
			commodityDetial.fillCommodityDetail(availableJsonObject);
		}
	}
	
}
