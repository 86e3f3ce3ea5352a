/*
 * Turns a response's "attachment" array into Address objects, one per element, in array order.
 */
package com.solralix.request.impl;

import com.solralix.moneytree.entity.Address;
import com.solralix.request.BaseJsonArrayRequest;

import java.util.ArrayList;

import org.json.JSONObject;

public class AddressListRequest extends BaseJsonArrayRequest {
	
	/**
	 * parse appends without clearing, so parsing twice on one instance doubles the entries.
	 */
	ArrayList<Address>list=new ArrayList<Address>();

	public ArrayList<Address> getList() {
		return list;
	}

	@Override
	public void parse(JSONObject jsbase) {
		if (jsbase!=null) {
			super.parseBaseConstructure(jsbase);
		}
		if (availableJsonArray!=null) {
			for (int i = 0; i < availableJsonArray.length(); i++) {
				Address add=new Address();
				add.fillThis(availableJsonArray.optJSONObject(i));
				list.add(add);
			}
		}
	}
}
