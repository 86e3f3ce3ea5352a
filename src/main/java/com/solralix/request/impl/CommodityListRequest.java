/*
 * Builds a list of CommodityDetial from the "list" array inside the response's "attachment"
 * object, filling each with FillThis in array order.
 */
package com.solralix.request.impl;

import com.solralix.moneytree.entity.CommodityDetial;
import com.solralix.request.BaseJsonRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommodityListRequest extends BaseJsonRequest {
	
	private ArrayList<CommodityDetial> commodities=new ArrayList<CommodityDetial>();
	
	

	public ArrayList<CommodityDetial> getCommodities() {
		return commodities;
	}



	@Override
	public void parse(JSONObject jsbase) {
		super.parseBaseConstructure(jsbase);
		if (availableJsonObject!=null) {
			// A missing attachment, or a missing or empty "list", leaves commodities empty.
			// Repeated parse calls append to the same list.
			JSONArray jarr=availableJsonObject.optJSONArray("list");
			if (jarr!=null&&jarr.length()>0) {
				for (int i = 0; i < jarr.length(); i++) {
					CommodityDetial commodityDetial=new CommodityDetial();
					commodityDetial.FillThis(jarr.optJSONObject(i));
					commodities.add(commodityDetial);
				}
			}
		}
	
	}
	
}
