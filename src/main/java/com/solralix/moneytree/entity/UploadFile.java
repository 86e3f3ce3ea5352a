/*
 * Mutable bean: the caller sets path and uploadUrl before uploading, and the outcome goes into
 * status and mid afterwards. Until then both stay 0.
 */
package com.solralix.moneytree.entity;

/**
 * One picture to upload by UploadCallable
 * (local path, upload url) and its outcome (status, mid = the server's "key").
 */
public class UploadFile {
	private String path;
	private String uploadUrl;
	private int mid;
	private int status;
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getUploadUrl() {
		return uploadUrl;
	}
	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}
	public int getMid() {
		return mid;
	}
	public void setMid(int mid) {
		this.mid = mid;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
