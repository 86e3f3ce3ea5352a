/*
 * Table name, column names and the CREATE TABLE statement for the user profile table that
 * UserInfoManager reads and writes. In that table, _id is an INTEGER PRIMARY KEY, user_id is
 * declared NOT NULL, and has_regist stores its flag as an INTEGER.
 */
package com.solralix.moneytree.db.entity;

public class UserInfoEntity {
	//表名
	public static final String USERINFO_TABLE = "userinfo_table";
	//id
	public static final String ID = "_id";
	//用户id  	规定不能为空
	public static final String USERID = "user_id";
	//授权码
	public static final String TOKEN = "token";
	// 用户头像
	public static final String HEADFACE = "headface";
	// 用户昵称
	public static final String NICK = "nick";
	//手机号码
	public static final String MOBILE="mobile";
	//是否已注册 boolean
	public static final String REGIST = "has_regist";
	public static String CREATE_USERINFO_TABLE = "CREATE TABLE " +
			USERINFO_TABLE + " ( " +
			ID + " INTEGER PRIMARY KEY," +
			USERID + " varchar(15) NOT NULL," +
			TOKEN + "  varchar(15)," +
			HEADFACE + " varchar(15)," +
			NICK + " varchar(15)," +
			MOBILE+ " varchar(15)," +
			REGIST + " INTEGER )";
}
