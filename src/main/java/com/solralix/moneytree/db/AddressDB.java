/*
 * Opens one writable SQLite database that holds the db_address table and keeps it behind a
 * process-wide singleton. On the first getInstance call, the AppDateBase helper is built with the
 * application context and the database is opened. Later callers get that same handle through
 * getDb. onCreate creates the table only when the database file does not exist yet.
 */
package com.solralix.moneytree.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.solralix.moneytree.MoneyTreeApplication;

public class AddressDB {

	public static final String TAG = "address_db";
	private SQLiteDatabase db;
	private static AddressDB instance;

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "solralix_address.db";

	private AddressDB(SQLiteDatabase db) {
		this.db = db;
	}

	public synchronized static AddressDB getInstance() {

		if (instance == null) {

			instance = new AddressDB(new AppDateBase(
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

			db.execSQL("CREATE TABLE db_address (" + 
			           "id INTEGER ," +
			           "name VARCHAR(25)," +
			           "pid INTEGER,"+
			           "remark TEXT);");
		}

		/**
		 * DATABASE_VERSION is fixed at 1, so SQLiteOpenHelper has no version increase to act on
		 * and this hook is not reached.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

	public synchronized SQLiteDatabase getDb() {
		return db;
	}

	public void setDb(SQLiteDatabase db) {
		this.db = db;
	}

}
