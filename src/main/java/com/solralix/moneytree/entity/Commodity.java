/*
 * A serializable product summary parsed from a server JSON object by FillCommodity. Prices arrive
 * as integers, which getPrice divides by 100 and formats as strings, so price and officePrice hold
 * display text. CommodityDetial extends this class with images and option lists.
 */
package com.solralix.moneytree.entity;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONObject;

public class Commodity implements Serializable {
	
	private static final long serialVersionUID = -6261797694620624045L;
	private String id;//id
	private String thumb;//图片pid
	private String name;//商品名字
	private String desc;//商品描述
	private String price;//现价
	private String officePrice;//原价
	private int scalesCount;//销售数量
	private int status;//活动状态
	private int virtual;//虚拟商品
	private String shortName;//缩略名字
	private int stock;//库存
	
	public void setStock(int stock) {
		this.stock = stock;
	}
	
	public int getStock() {
		return stock;
	}
	
	public String getShortName() {
		return shortName;
	}
	
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getThumb() {
		return thumb;
	}
	public void setThumb(String thumb) {
		this.thumb = thumb;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getOfficePrice() {
		return officePrice;
	}
	public void setOfficePrice(String officePrice) {
		this.officePrice = officePrice;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public int getScalesCount() {
		return scalesCount;
	}
	public void setScalesCount(int scalesCount) {
		this.scalesCount = scalesCount;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setVirtual(int virtual) {
		this.virtual = virtual;
	}
	public int getVirtual() {
		return virtual;
	}
	/**
	 * Keys missing from the JSON leave 0 in numeric fields and an empty string in text fields.
	 * Several JSON keys differ from the field names: icon fills thumb, descrp fills desc, and
	 * saleCount fills scalesCount.
	 */
	public void FillCommodity(JSONObject json) {
		id = json.optString("id");
		thumb = json.optString("icon");
		name = json.optString("name");
		shortName = json.optString("shortName");
		desc = json.optString("descrp");
		price = getPrice(json.optInt("price"));
		officePrice = getPrice(json.optInt("officialPrice"));
		scalesCount = json.optInt("saleCount");
		stock = json.optInt("stock");
		status = json.optInt("status");
		virtual = json.optInt("virtual");
		
	}
	
	
	/**
	 * Chooses the precision by size. 0 gives "0.0". Values above 9999 use integer division, which
	 * drops the fraction, so 10050 gives "100". Values from 10 to 9999 are rounded half-up to one
	 * decimal, so 1999 gives "20.0". All other values, including 1 to 9 and negatives, keep two
	 * decimals, so 5 gives "0.05". The division is done in float before the BigDecimal is built,
	 * so rounding works on the float's binary value.
	 */
	public static String getPrice(int price){
		return price == 0 ? "0.0" : price > 9999 ? String.valueOf(price / 100)
				: price >= 10 && price < 10000 ? new BigDecimal(price * 1.0f / 100).setScale(1, BigDecimal.ROUND_HALF_UP).toString() : new BigDecimal(price * 1.0f / 100).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
	}
}
