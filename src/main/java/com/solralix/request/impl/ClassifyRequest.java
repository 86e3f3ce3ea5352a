/*
 * Reads at most the first ten elements of a response's "attachment" array into ClassifyInfo
 * objects.
 */
package com.solralix.request.impl;

import com.solralix.moneytree.entity.ClassifyInfo;
import com.solralix.request.BaseJsonArrayRequest;

import java.util.ArrayList;

import org.json.JSONObject;

public class ClassifyRequest extends BaseJsonArrayRequest {

	private ArrayList<ClassifyInfo> infos=new ArrayList<ClassifyInfo>();
	public ArrayList<ClassifyInfo> getClassifes() {
		return infos;
	}
	@Override
	public void parse(JSONObject jsbase) {
		super.parseBaseConstructure(jsbase);
		if (availableJsonArray!=null) {
			if (availableJsonArray.length()>0) {
				// at most the first 10 classifications
				for (int i = 0; i < 10 && i < availableJsonArray.length(); i++) {
					ClassifyInfo info=new ClassifyInfo();
					info.fillThis(availableJsonArray.optJSONObject(i));
					infos.add(info);
				}
			}
		}
	}
	

}
