/*
 * Parses one server response about the user's commodity task. It holds remaining days, integer and
 * floating progress values, a receiver mobile number, a list of TaskInfo, and two CommodityDetial
 * objects. fillThis reads the scalar fields first, then builds the task list and each product only
 * when its JSON part is present. mCommodity comes from goodsModel and mSelectCommodity from
 * userGoodsModel. Two getter and setter pairs read and write mCommodity.
 */
package com.solralix.moneytree.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCommodityTask {
	
	private int predict;//剩余天数
	private int completeProgress;//完成进度  整数
	/**
	 * Boxed Double that fillThis always fills. optDouble returns NaN rather than null when the key
	 * is missing, so after parsing the value is non-null.
	 */
	private Double completeProgressDouble;//完成进度  浮点数
	private String receiverMobile;
	
	private int preCompleteProgress;//预算提成进度
	private Double predictCompleteProgressDouble;//预算提成进度
	private ArrayList<TaskInfo> mTasks;//任务列表
	
	private CommodityDetial mCommodity;//我准备领取的商品详情,
										//但是有些字段会是0，如库存是0
	private CommodityDetial mSelectCommodity;//我已领取的商品
	
	public CommodityDetial getmCommodity() {
		return mCommodity;
	}
	public void setmCommodity(CommodityDetial mCommodity) {
		this.mCommodity = mCommodity;
	}
	
	public Double getCompleteProgressDouble() {
		return completeProgressDouble;
	}
	public void setCompleteProgressDouble(Double completeProgressDouble) {
		this.completeProgressDouble = completeProgressDouble;
	}
	public Double getPredictCompleteProgressDouble() {
		return predictCompleteProgressDouble;
	}
	public void setPredictCompleteProgressDouble(
			Double predictCompleteProgressDouble) {
		this.predictCompleteProgressDouble = predictCompleteProgressDouble;
	}
	public CommodityDetial getmSelectCommodity() {
		return mSelectCommodity;
	}
	public void setmSelectCommodity(CommodityDetial mSelectCommodity) {
		this.mSelectCommodity = mSelectCommodity;
	}
	public int getPreCompleteProgress() {
		return preCompleteProgress;
	}
	public void setPreCompleteProgress(int preCompleteProgress) {
		this.preCompleteProgress = preCompleteProgress;
	}
	/**
	 * Same field as getmCommodity; both accessor pairs read and write mCommodity.
	 */
	public CommodityDetial getmCommodityDetial() {
		return mCommodity;
	}
	public void setmCommodityDetial(CommodityDetial mCommodity) {
		this.mCommodity = mCommodity;
	}
	public ArrayList<TaskInfo> getmTasks() {
		return mTasks;
	}
	public void setmTasks(ArrayList<TaskInfo> mTasks) {
		this.mTasks = mTasks;
	}
	public int getPredict() {
		return predict;
	}
	public void setPredict(int predict) {
		this.predict = predict;
	}
	public int getCompleteProgress() {
		return completeProgress;
	}
	public void setCompleteProgress(int completeProgress) {
		this.completeProgress = completeProgress;
	}
	public String getReceiverMobile() {
		return receiverMobile;
	}
	public void setReceiverMobile(String receiverMobile) {
		this.receiverMobile = receiverMobile;
	}
	public void fillThis(JSONObject jsonObject){
		
		predict = jsonObject.optInt("predict");
		preCompleteProgress = jsonObject.optInt("predictCompleteProgress");
		completeProgress = jsonObject.optInt("completeProgress");
		completeProgressDouble = jsonObject.optDouble("completeProgressDouble");
		predictCompleteProgressDouble = jsonObject.optDouble("predictCompleteProgressDouble");
		receiverMobile = jsonObject.optString("receiverMobile");
		
		JSONArray jTasks = jsonObject.optJSONArray("taskModelList");
		JSONObject jUserGood = jsonObject.optJSONObject("userGoodsModel");
		JSONObject jGood = jsonObject.optJSONObject("goodsModel");
		
		// An absent or empty taskModelList leaves mTasks as it was, which is null on a fresh
		// object, so callers can get null rather than an empty list.
		if(jTasks != null && jTasks.length() > 0){
			ArrayList<TaskInfo> infos = new ArrayList<TaskInfo>();
			for (int i = 0 ; i < jTasks.length(); i++) {
				TaskInfo info = new TaskInfo();
				info.fillThis(jTasks.optJSONObject(i));
				infos.add(info);
			}
			mTasks = infos;
		}
		
		// Each product object that is present is parsed into a new CommodityDetial, so its lists
		// start empty instead of being appended to. An absent object leaves the previous field
		// value in place.
		if(jUserGood != null){
			CommodityDetial commodityDetial = new CommodityDetial();
			commodityDetial.fillCommodityDetail(jUserGood);
			mSelectCommodity = commodityDetial;
		}
		if (jGood != null) {
			CommodityDetial commodityDetial = new CommodityDetial();
			commodityDetial.fillCommodityDetail(jGood);
			mCommodity = commodityDetial;
		}
	}
	
	
}
