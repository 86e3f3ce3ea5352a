/*
 * A serializable category record with an id, a name and two integer icon values, filled from a
 * JSON object by fillThis.
 */
package com.solralix.moneytree.entity;

import java.io.Serializable;

import org.json.JSONObject;

public class ClassifyInfo implements Serializable{
	private int id;
	private String name;
	private int indexIcon;
	private int labIcon;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getIndexIcon() {
		return indexIcon;
	}
	public void setIndexIcon(int indexIcon) {
		this.indexIcon = indexIcon;
	}
	public int getLabIcon() {
		return labIcon;
	}
	public void setLabIcon(int labIcon) {
		this.labIcon = labIcon;
	}
	/**
	 * optInt and optString do not throw. A missing key yields 0 for the integers and an empty
	 * string for name, and it overwrites any value set earlier.
	 */
	public void fillThis(JSONObject json) {
		id = json.optInt("id");
		indexIcon = json.optInt("indexIcon");
		name = json.optString("name");
		labIcon = json.optInt("labIcon");
	}
	
	
}
