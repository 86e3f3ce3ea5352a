/*
 * Lazily opens a single writable SQLite database on the first getInstance call and keeps it for
 * the life of the process. The helper's onCreate makes the user info table when the file is new.
 * Both accessors are synchronized, so callers on different threads get the same instance.
 */
package com.solralix.moneytree.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.db.entity.UserInfoEntity;

/**
 * The user database (shape of AddressDB), holding the
 * table of UserInfoEntity for UserInfoManager.
 */
public class AppDB {

	public static final String TAG = "app_db";
	private SQLiteDatabase db;
	/**
	 * Set once by getInstance and never cleared.
	 */
	private static AppDB instance;

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade when an older database file is opened.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "solralix_app.db";

	private AppDB(SQLiteDatabase db) {
		this.db = db;
	}

	public synchronized static AppDB getInstance() {

		// The first call opens the database, so MoneyTreeApplication.app must already be set.
		if (instance == null) {

			// getWritableDatabase creates the file if needed and then runs onCreate below.
			instance = new AppDB(new AppDateBase(
					MoneyTreeApplication.app, DATABASE_NAME, null,
					DATABASE_VERSION).getWritableDatabase());
		}

		return instance;
	}

	static class AppDateBase extends SQLiteOpenHelper {

		public AppDateBase(Context context, String dbName, CursorFactory cfact,
				int dbVersion) {
			super(context, dbName, cfact, dbVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created, not on every open.
			db.execSQL(UserInfoEntity.CREATE_USERINFO_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

	public synchronized SQLiteDatabase getDb() {
		return db;
	}

}
