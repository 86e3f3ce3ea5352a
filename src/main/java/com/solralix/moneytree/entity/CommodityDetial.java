/*
 * Full product detail: the Commodity fields plus a list of image ids, two option lists with their
 * property names, and a detail url. FillThis adds the image ids from pidArray. fillCommodityDetail
 * runs FillThis and then adds both option lists and their names. Both fill methods append to the
 * lists without clearing them first, so filling the same instance twice repeats entries.
 */
package com.solralix.moneytree.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommodityDetial extends Commodity implements Serializable{
	
	private static final long serialVersionUID = 1100918187476323462L;
	
	private ArrayList<String> prictures = new ArrayList<String>();//多图
	private ArrayList<String> colorsConfigs = new ArrayList<String>();//颜色选框
	private ArrayList<String> sizeConfigs = new ArrayList<String>();//尺码选框
	private String propertyName1;//颜色选框名称
	private String propertyName2;//尺码选框名称
	private String url;//商品详情
	
	
	public ArrayList<String> getColorsConfigs() {
		return colorsConfigs;
	}
	public void setColorsConfigs(ArrayList<String> colorsConfigs) {
		this.colorsConfigs = colorsConfigs;
	}
	public ArrayList<String> getSizeConfigs() {
		return sizeConfigs;
	}
	public void setSizeConfigs(ArrayList<String> sizeConfigs) {
		this.sizeConfigs = sizeConfigs;
	}
	
	public String getPropertyName1() {
		return propertyName1;
	}
	public void setPropertyName1(String propertyName1) {
		this.propertyName1 = propertyName1;
	}
	public String getPropertyName2() {
		return propertyName2;
	}
	public void setPropertyName2(String propertyName2) {
		this.propertyName2 = propertyName2;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public ArrayList<String> getPrictures() {
		return prictures;
	}
	public void setPrictures(ArrayList<String> prictures) {
		this.prictures = prictures;
	}
	
	
	
	public void FillThis(JSONObject json){
		FillCommodity(json);
		JSONArray pidArray = json.optJSONArray("pidArray");
		if(pidArray !=null && pidArray.length() >0){
			for (int i = 0; i < pidArray.length(); i++) {
				prictures.add(pidArray.optString(i));
			}
		}
	}
	
	public void fillCommodityDetail(JSONObject json){
		FillCommodity(json);
		// FillThis calls FillCommodity again, so the base fields are set a second time with the
		// same values before pidArray is read.
		FillThis(json);
		JSONArray jColors = json.optJSONArray("propertyValuesArray1");
		if(jColors !=null && jColors.length() >0){
			for (int i = 0; i < jColors.length(); i++) {
				colorsConfigs.add(jColors.optString(i));
			}
		}
		JSONArray jSizes = json.optJSONArray("propertyValuesArray2");
		if(jSizes !=null && jSizes.length() >0){
			for (int i = 0; i < jSizes.length(); i++) {
				sizeConfigs.add(jSizes.optString(i));
			}
		}
		// optString yields an empty string when a property name is absent, so neither name is null
		// after this method runs.
		propertyName1 = json.optString("propertyName1");
		propertyName2 = json.optString("propertyName2");
	}
	
 
	
}
