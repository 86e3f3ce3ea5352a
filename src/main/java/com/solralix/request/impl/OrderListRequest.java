/*
 * Builds OrderInfo objects from the "orderModelList" array inside the response's "attachment"
 * object, one per element, in order.
 */
package com.solralix.request.impl;

import com.solralix.moneytree.entity.OrderInfo;
import com.solralix.request.BaseJsonRequest;
import com.solralix.util.dLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderListRequest extends BaseJsonRequest {
	private ArrayList<OrderInfo> orders=new ArrayList<OrderInfo>();
	
	

	public ArrayList<OrderInfo> getOrders() {
		return orders;
	}



	@Override
	public void parse(JSONObject jsbase) {
		super.parseBaseConstructure(jsbase);
		// Without an attachment object, the list stays empty and only a debug line is logged. A
		// missing "orderModelList" also returns early, with no log.
		if (availableJsonObject==null) {
			dLog.d("OrderListRequest", "availableJsonObject is null");
			return;
		}
		JSONArray jOrders=availableJsonObject.optJSONArray("orderModelList");
		if (jOrders==null) {
			return;
		}
		for (int i = 0; i < jOrders.length(); i++) {
			JSONObject jOrder=jOrders.optJSONObject(i);
			OrderInfo order=new OrderInfo();
			order.fillThis(jOrder);
			orders.add(order);
		}
	}
	
}
