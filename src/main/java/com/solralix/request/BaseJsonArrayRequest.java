/*
 * Base for responses whose "attachment" is a JSON array: a subclass's parse calls
 * parseBaseConstructure first, then reads availableJsonArray.
 */
package com.solralix.request;

import com.solralix.util.dLog;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseJsonArrayRequest implements JsonParseAble{

	public static final String LOGTAG="BaseJsonRequest";
	
	protected int status;
	protected String message;
	protected JSONArray availableJsonArray;
	
	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public JSONArray getAvailableJsonArray() {
		return availableJsonArray;
	}
	
	/**
	 * Null input is logged and leaves all three fields unchanged. Otherwise, missing keys give
	 * status 0, message "" and a null array, following org.json's opt methods.
	 */
	protected void parseBaseConstructure(JSONObject jsbase){
		if(jsbase==null){
			dLog.e(LOGTAG, "JsonObject is null");
			return;
		}
		dLog.i(LOGTAG, jsbase.toString());
		status=jsbase.optInt("status");
		message=jsbase.optString("message");
		availableJsonArray = jsbase.optJSONArray("attachment");
	}
}
