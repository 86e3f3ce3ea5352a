/*
 * Keeps the user's profile as a single row of userinfo_table in the database provided by AppDB.
 * fillContentValue and fillUserInfoEntity map between UserInfo and the column names in
 * UserInfoEntity. getUserInfo reads the first row. updateUserInfo inserts when no row exists, and
 * otherwise overwrites that row, matching it by its _id.
 */
package com.solralix.moneytree.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solralix.moneytree.db.entity.UserInfoEntity;
import com.solralix.moneytree.entity.UserInfo;
import com.solralix.util.dLog;

public class UserInfoManager {

	public static final String TAG = "DBUserInfoManager";
	private SQLiteDatabase db;
	private static UserInfoManager userManager;

	private UserInfoManager(SQLiteDatabase db) {
		this.db = db;
	}

	public synchronized static UserInfoManager getInstance() {
		if (userManager == null) {
			userManager = new UserInfoManager(AppDB.getInstance().getDb());
		}
		return userManager;
	}

	public long addUserInfo(UserInfo entity) {
		// Stays 0 only when insert throws, because SQLiteDatabase.insert reports an ordinary
		// failed row as -1.
		long insertId = 0;
		try {
			insertId = db.insert(UserInfoEntity.USERINFO_TABLE, null,
					fillContentValue(entity));
			dLog.i(TAG, "insert user success, the insert id is:" + insertId);
		} catch (Exception e) {
			dLog.e(TAG, "add userinfo exception", e);
		}
		return insertId;
	}

	/**
	 * Copies every mapped column of the cursor's current row into the given object and returns
	 * that same object. getColumnIndexOrThrow throws if the result set lacks one of these columns.
	 */
	private UserInfo fillUserInfoEntity(UserInfo entity, Cursor cursor) {
		entity.setId(cursor.getInt(cursor
				.getColumnIndexOrThrow(UserInfoEntity.ID)));
		entity.setUid(cursor.getString(cursor
				.getColumnIndexOrThrow(UserInfoEntity.USERID)));
		entity.setToken(cursor.getString(cursor
				.getColumnIndexOrThrow(UserInfoEntity.TOKEN)));
		entity.setHeadface(cursor.getString(cursor
				.getColumnIndexOrThrow(UserInfoEntity.HEADFACE)));
		entity.setNickName(cursor.getString(cursor
				.getColumnIndexOrThrow(UserInfoEntity.NICK)));
		entity.isLogin = cursor.getInt(cursor
				.getColumnIndexOrThrow(UserInfoEntity.REGIST));
		entity.setTelphoneNum(cursor.getString(cursor
				.getColumnIndexOrThrow(UserInfoEntity.MOBILE)));
		return entity;
	}

	public UserInfo getUserInfo() {
		UserInfo userInfo = null;
		String localNumSql = "select * from " + UserInfoEntity.USERINFO_TABLE;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(localNumSql, null);
			// Only the first row is read. With no rows, or when any exception is thrown, the
			// method returns null.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				userInfo = new UserInfo();
				fillUserInfoEntity(userInfo, cursor);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return userInfo;
	}

	public int updateUserInfo(UserInfo entitiy) {
		UserInfo userInfo = getUserInfo();
		if (userInfo == null) {
			// On this path the result is the new row id narrowed to int. On the update path it is
			// the number of rows changed, which is 1 when the stored _id matches.
			return (int) addUserInfo(entitiy);
		}
		ContentValues values = fillContentValue(entitiy);
		return db.update(UserInfoEntity.USERINFO_TABLE, values,
				UserInfoEntity.ID + " =?",
				new String[] { String.valueOf(userInfo.getId()) });
	}

	/**
	 * _id is not included, so an insert lets SQLite assign it and an update leaves the existing
	 * key unchanged.
	 */
	private ContentValues fillContentValue(UserInfo entity) {
		ContentValues values = new ContentValues();
		values.put(UserInfoEntity.USERID, entity.getUid());
		values.put(UserInfoEntity.TOKEN, entity.getToken());
		values.put(UserInfoEntity.NICK, entity.getNickName());
		values.put(UserInfoEntity.HEADFACE, entity.getHeadface());
		values.put(UserInfoEntity.REGIST, entity.isLogin);
		values.put(UserInfoEntity.MOBILE, entity.getTelphoneNum());
		return values;
	}

}
