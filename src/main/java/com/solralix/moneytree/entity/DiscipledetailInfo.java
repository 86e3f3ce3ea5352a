/*
 * Holds one summary object from the server: counts, an amount, a description, two urls, an invite
 * task id, two group ids, and a list of DiscipleList entries. fillThis sets all of these from a
 * single JSON object. Each list element is handed to DiscipleList.fillThis, which parses its own
 * fields.
 */
package com.solralix.moneytree.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscipledetailInfo {
	/**
	 *  "total":20,
    		"amount":120.36,
    		"childNum":35,
    		"desc":"您可以有两个子代队伍，每个子代队伍中还可以有两个子代，以此类推。（队伍不显示，仅供内部人员查看）每个队伍人员最多为20人。老师可通过点击右上角图标邀请新成员，限首次发展人员。子代之间可相互发展，可通过点击右上角图标与队伍里面的人聊天。",
    		"list":以上是获取学员学费返回结果模型
	 */
	private int total;
	private double amount;
	private int childNum;
	private String desc;
	private String url;
	private String inviteUrl;
	private String inviteTaskId;
	private long memberGroupId;
	private long adminGroupId;
	/**
	 * Stays null until fillThis sees a non-empty list.
	 */
	private ArrayList<DiscipleList> mDisciples;
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public ArrayList<DiscipleList> getmDisciples() {
		return mDisciples;
	}
	public void setmDisciples(ArrayList<DiscipleList> mDisciples) {
		this.mDisciples = mDisciples;
	}
	public int getChildNum() {
		return childNum;
	}
	public void setChildNum(int childNum) {
		this.childNum = childNum;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getInviteUrl() {
		return inviteUrl;
	}
	public void setInviteUrl(String inviteUrl) {
		this.inviteUrl = inviteUrl;
	}
	public String getInviteTaskId() {
		return inviteTaskId;
	}
	public void setInviteTaskId(String inviteTaskId) {
		this.inviteTaskId = inviteTaskId;
	}
	public long getMemberGroupId() {
		return memberGroupId;
	}
	public void setMemberGroupId(long memberGroupId) {
		this.memberGroupId = memberGroupId;
	}
	public long getAdminGroupId() {
		return adminGroupId;
	}
	public void setAdminGroupId(long adminGroupId) {
		this.adminGroupId = adminGroupId;
	}
	public void fillThis(JSONObject jsonObject){
		total = jsonObject.optInt("total");
		// optDouble returns NaN, not 0, when amount is missing or not numeric.
		amount = jsonObject.optDouble("amount");
		childNum = jsonObject.optInt("childNum");
		desc = jsonObject.optString("desc");
		url = jsonObject.optString("url");
		inviteTaskId = jsonObject.optString("inviteTaskId");
		inviteUrl = jsonObject.optString("inviteUrl");
		// optLong yields 0 when either group id is missing.
		memberGroupId = jsonObject.optLong("memberGroupId");
		adminGroupId = jsonObject.optLong("adminGroupId");
		JSONArray jDisciples = jsonObject.optJSONArray("list");
		// An absent or empty list leaves mDisciples unchanged, so on a fresh object it stays null
		// rather than becoming empty. A non-empty list replaces the whole field with a newly built
		// list.
		if(jDisciples != null && jDisciples.length() > 0){
			ArrayList<DiscipleList> infos = new ArrayList<DiscipleList>();
			for (int i = 0 ; i < jDisciples.length(); i++) {
				DiscipleList info = new DiscipleList();
				// optJSONObject returns null for an element that is not a JSON object, and that
				// null is passed on to DiscipleList.fillThis as is.
				info.fillThis(jDisciples.optJSONObject(i));
				infos.add(info);
			}
			mDisciples = infos;
		}
	}
}
