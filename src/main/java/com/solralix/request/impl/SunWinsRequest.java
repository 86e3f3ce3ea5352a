/*
 * Reads the response's "attachment" object into SunWinInfo entries from "list". It also reads a
 * title, a title link from "titleUrl" and a "count" value.
 */
package com.solralix.request.impl;

import com.solralix.moneytree.entity.SunWinInfo;
import com.solralix.request.BaseJsonRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SunWinsRequest extends BaseJsonRequest {
	private ArrayList<SunWinInfo> sws=new ArrayList<SunWinInfo>();
	private String title;
	private String url;
	private int count;
	
	
	public ArrayList<SunWinInfo> getSunWins() {
		return sws;
	}

	
	public String getTitle() {
		return title;
	}

	

	public  String getUrl() {
		return url;
	}

	
	

	public int getCount() {
		return count;
	}


	@Override
	public void parse(JSONObject jsbase) {
		super.parseBaseConstructure(jsbase);
		if (availableJsonObject!=null) {
			JSONArray jSWs=availableJsonObject.optJSONArray("list");
			// These header fields are set whenever the attachment exists, even if "list" is
			// missing or empty. Without the attachment, they stay null and 0.
			title=availableJsonObject.optString("title");
			url=availableJsonObject.optString("titleUrl");
			count=availableJsonObject.optInt("count");
			if (jSWs!=null&&jSWs.length()>0) {
				for (int i = 0; i < jSWs.length(); i++) {
					SunWinInfo info=new SunWinInfo();
					info.fillThis(jSWs.optJSONObject(i));
					sws.add(info);
				}
			}
		}
	}
	
	

}
