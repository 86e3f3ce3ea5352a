package com.solralix.moneytree.entity;

/**
 * Stand-in written for the missing class: one region row read back from table db_address
 * by DBAddressManager.getListById and listed by RegionAcitivity.
 */
public class AddressInfo {
	private int id;
	private String name;
	private int pid;
	private String remark;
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
	public void setPid(int pid) {
		this.pid = pid;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
}
