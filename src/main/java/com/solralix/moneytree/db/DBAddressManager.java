/*
 * Reads and replaces rows of the db_address table, using the database handle that AddressDB
 * opened. getInstance captures that handle once, so both methods share the same connection.
 * getListById returns the rows whose pid equals a given id. insertData clears the table and then
 * bulk-inserts a new list inside a transaction.
 */
package com.solralix.moneytree.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solralix.moneytree.db.entity.DBAddress;
import com.solralix.moneytree.entity.AddressInfo;
import com.solralix.util.dLog;

import java.util.ArrayList;

public class DBAddressManager {
	private static final String DBADDRESS_TAG = "DBAddressManager";
	private SQLiteDatabase mDb;
	private static DBAddressManager instance;
	
	private DBAddressManager(SQLiteDatabase db){
		this.mDb=db;
	}
	
	public synchronized static DBAddressManager getInstance() {
		if (instance == null) {
			instance = new DBAddressManager(
					AddressDB.getInstance().getDb());
		}
		return instance;
	}
	
	public ArrayList<AddressInfo> getListById(int pid){
		ArrayList<AddressInfo> infos = new ArrayList<AddressInfo>();
		Cursor cursor = null;
		try {
			String rsql = "select * from db_address where pid=?";
			dLog.i(DBADDRESS_TAG, "sql:" + rsql);
			cursor = mDb.rawQuery(rsql,new String[]{String.valueOf(pid)});
			// A query with no matches yields an empty list. On an exception, the error is logged
			// and the rows collected so far are returned, so callers get a list rather than null.
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					AddressInfo info=new AddressInfo();
					info.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
					info.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
					info.setPid(cursor.getInt(cursor.getColumnIndexOrThrow("pid")));
					info.setRemark(cursor.getString(cursor.getColumnIndexOrThrow("remark")));
					infos.add(info);
				}
			}
		} catch (Exception e) {
			dLog.e(DBADDRESS_TAG, "", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return infos;
	}
	
	/**
	 * 插入数据
	 */
	public boolean insertData(ArrayList<DBAddress> list){
		mDb.execSQL("delete from db_address");
		boolean result=false;
		try {
			mDb.beginTransaction();
			for (DBAddress a : list) {
				ContentValues values = new ContentValues();
				values.put("id", a.getId());
				values.put("name", a.getName());
				values.put("pid", a.getPid());
				values.put("remark", a.getRemark());
				// SQLiteDatabase.insert reports a failed row by returning -1 instead of throwing,
				// so one rejected row does not end the loop or roll back the batch.
				mDb.insert("db_address", null, values);
			}
			// Marking the transaction successful before endTransaction is what makes it commit. An
			// exception inside the loop skips this step, so endTransaction rolls back and the
			// method returns false.
			mDb.setTransactionSuccessful();
			result=true;
		} catch (Exception e) {
			e.printStackTrace();
			dLog.e("sql_error", "", e);
		}finally{
			 mDb.endTransaction();
		}
		return result;
	}
	
}
