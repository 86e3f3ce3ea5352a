/*
 * Reads the response's "attachment" object into a list of SunInfo from "list". It also reads a
 * title, a title link from "titleUrl" and a new-item count from "newCount".
 */
package com.solralix.request.impl;

import com.solralix.moneytree.entity.SunInfo;
import com.solralix.request.BaseJsonRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SunOrderRequest extends BaseJsonRequest {
	private ArrayList<SunInfo> suns=new ArrayList<SunInfo>();
	private String title;
	private String url;
	private int updateSunNum;
	
	
	
	public ArrayList<SunInfo> getSuns() {
		return suns;
	}

	
	public String getTitle() {
		return title;
	}

	

	public  String getUrl() {
		return url;
	}


	
	public int getUpdateSunNum() {
		return updateSunNum;
	}


	@Override
	public void parse(JSONObject jsbase) {
		super.parseBaseConstructure(jsbase);
		if (availableJsonObject!=null) {
			JSONArray jSuns=availableJsonObject.optJSONArray("list");
			// These header fields are set whenever the attachment exists, even if "list" is
			// missing or empty. Without the attachment, they stay null and 0.
			title=availableJsonObject.optString("title");
			url=availableJsonObject.optString("titleUrl");
			updateSunNum = availableJsonObject.optInt("newCount");
			if (jSuns!=null&&jSuns.length()>0) {
				for (int i = 0; i < jSuns.length(); i++) {
					SunInfo info=new SunInfo();
					info.fillThis(jSuns.optJSONObject(i));
					suns.add(info);
				}
			}
		}
	}
	
	

}
