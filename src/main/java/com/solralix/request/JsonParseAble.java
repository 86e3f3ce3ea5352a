/*
 * Single callback: parse receives each whole response object.
 */
package com.solralix.request;

import org.json.JSONObject;

/**
 * Parses a server response; the modified AQuery hands each response to it.
 */
public interface JsonParseAble {

	public void parse(JSONObject jsbase);
}
