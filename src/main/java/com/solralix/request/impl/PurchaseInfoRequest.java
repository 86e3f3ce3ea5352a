/*
 * Turns the response's "list" array into PurchaseInfo objects, which are kept in purchaseInfos for
 * the caller to read after parsing.
 */
package com.solralix.request.impl;

import com.solralix.moneytree.entity.PurchaseInfo;
import com.solralix.request.BaseJsonRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseInfoRequest extends BaseJsonRequest {

	/**
	 * parse never clears this list, so a second parse call appends to the entries already there.
	 */
	private ArrayList<PurchaseInfo> purchaseInfos = new ArrayList<PurchaseInfo>();

	public ArrayList<PurchaseInfo> getPurchaseInfos() {
		return purchaseInfos;
	}

	@Override
	public void parse(JSONObject jsbase) {
		// The base parse runs first; the list is read only if it leaves availableJsonObject
		// non-null.
		super.parseBaseConstructure(jsbase);
		if (availableJsonObject != null) {
			JSONArray jarr = availableJsonObject.optJSONArray("list");
			// A missing "list" adds nothing. An item that is not an object reaches fillThis as
			// null, which throws.
			for (int i = 0; jarr != null && i < jarr.length(); i++) {
				PurchaseInfo info = new PurchaseInfo();
				info.fillThis(jarr.optJSONObject(i));
				purchaseInfos.add(info);
			}
		}
	}
}
