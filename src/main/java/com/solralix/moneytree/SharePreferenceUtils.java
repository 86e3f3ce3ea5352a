/*
 * Static getters and setters over eight SharedPreferences files, all opened when the class loads.
 * Every setter writes a single key and commits synchronously. The timer file maps package names to
 * int values and also holds one long entry under LAST_TIME. isTimerNull skips that entry when
 * checking the values, and clearSharePreferences keeps it.
 */
package com.solralix.moneytree;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Map;

public class SharePreferenceUtils {
	public final static String LAST_TIME = "lasttime";
	public static final String SYSTEM_HIDE_DATA = "system_hide_data";
	public static final String TIMER_DATA = "timer_data";
	public static final String ADDRESS_VERSION = "address_version";
	/**
	 * This key names the entry inside the ADDRESS_VERSION file; the file and key names differ.
	 */
	public static final String ADDRESS_VERSION_NAME = "address_version_code";
	public static final String ORDER_MESSAGE = "order_message";
	public static final String ORDER_MESSAGE_KEY = "order_message_status";
	public static final String INSTALL_TIME = "install_time";
	public static final String USER_START_APP_COUNT = "start_count";
	public static final String USER_SKIP_COUNT = "skip_count";
	public static final String USER_IS_PERFERENCE_INFO = "is_perference";
	/**
	 * These initialisers read MoneyTreeApplication.app during class loading, so the application
	 * object must be set before any member of this class is first touched.
	 */
	public static SharedPreferences mAddressPreferences = MoneyTreeApplication.app.getSharedPreferences(ADDRESS_VERSION, Activity.MODE_PRIVATE);
	public static SharedPreferences mOderPreferences = MoneyTreeApplication.app.getSharedPreferences(ORDER_MESSAGE,	Activity.MODE_PRIVATE);
	public static final SharedPreferences mTimerPreferences = MoneyTreeApplication.app.getSharedPreferences(TIMER_DATA, Activity.MODE_PRIVATE);
	public static final SharedPreferences mSystemHideData = MoneyTreeApplication.app.getSharedPreferences(SYSTEM_HIDE_DATA, Activity.MODE_PRIVATE);
	public static final SharedPreferences mInstallTimes= MoneyTreeApplication.app.getSharedPreferences(INSTALL_TIME, Activity.MODE_PRIVATE);
	public static final SharedPreferences mStartAppCountPer = MoneyTreeApplication.app.getSharedPreferences(USER_START_APP_COUNT, Activity.MODE_PRIVATE);
	public static final SharedPreferences mUserSkipCountPer = MoneyTreeApplication.app.getSharedPreferences(USER_SKIP_COUNT, Activity.MODE_PRIVATE);
	public static final SharedPreferences mUserIsPerference = MoneyTreeApplication.app.getSharedPreferences(USER_IS_PERFERENCE_INFO, Activity.MODE_PRIVATE);
	public static int getAddressVersion() {
		return mAddressPreferences.getInt(ADDRESS_VERSION_NAME, 0);
	}
	public static void setAddressVersion(int addressVersion) {
		Editor editor = mAddressPreferences.edit();
		editor.putInt(ADDRESS_VERSION_NAME, addressVersion);
		editor.commit();
	}
	public static int getOrderMsgStatus() {
		return mOderPreferences.getInt(ORDER_MESSAGE_KEY, 0);
	}
	public static void setOrderMsgStatus(int count){
		Editor editor = mOderPreferences.edit();
		editor.putInt(ORDER_MESSAGE_KEY, count);
		editor.commit();
	}
	
	/**
	 * Timers are keyed by package name, and getTimerByPkg returns 0 for a package that was never
	 * set.
	 */
	public static void setTimerStatus(String pkgName, int time){
		Editor editor = mTimerPreferences.edit();
		editor.putInt(pkgName, time);
		editor.commit();
	}
	
	public static int getTimerByPkg(String pkgName){
		return mTimerPreferences.getInt(pkgName, 0);
	}
	
	@SuppressWarnings("unchecked")
	public static boolean isTimerNull(){
		boolean isNull = true;
		// LAST_TIME is removed first because it is stored as a long, and unboxing it as an Integer
		// in the loop would throw ClassCastException.
		Map<String, Integer> hashmap = (Map<String, Integer>) mTimerPreferences.getAll();
		hashmap.remove(LAST_TIME);
		for(Integer time : hashmap.values()){
			// Only values from 1 to 999999 count as a running timer. For example, {a:0, b:2000000}
			// gives true and {a:30} gives false, and an empty file gives true.
			if(time < 1000000 && time > 0){
				return false;
			}
		}
		return isNull;
	}
	
	public static void clearSharePreferences(){
		long lastTime = mTimerPreferences.getLong(LAST_TIME, 0);
		// Clearing wipes LAST_TIME too, so it is read beforehand and written back in a second
		// commit.
		mTimerPreferences.edit().clear().commit();
		mTimerPreferences.edit().putLong(LAST_TIME, lastTime).commit();
	}

	public static void setSunsLastTime(long time) {
		Editor editor = mTimerPreferences.edit();
		editor.putLong(LAST_TIME, time);
		editor.commit();
	}

	public static long getSunsLastTime() {
		return mTimerPreferences.getLong(LAST_TIME, 0);
	}
	
	public static void setSystemHideData(String fileName,String data){
		Editor editor = mSystemHideData.edit();
		editor.putString(fileName, data);
		editor.commit();
	}
	
	public static String getSystemHideData(String fileName){
		return mSystemHideData.getString(fileName, "");
	}
	
	public static void setInstallTime(String fileName, long time) {
		Editor editor = mInstallTimes.edit();
		editor.putLong(fileName, time);
		editor.commit();
	}

	public static long getInstallTime(String fileName) {
		// A missing entry defaults to now, and a stored value of zero or below is also replaced by
		// the current time.
		long ret = mInstallTimes.getLong(fileName, System.currentTimeMillis());
		if (ret <= 0) {
			ret = System.currentTimeMillis();
		}
		return ret;
	}
	
	public static void setStartAppCount(String fileName, int time) {
		Editor editor = mStartAppCountPer.edit();
		// fileName is not used: the count is always stored under USER_START_APP_COUNT, which is
		// the key getStartAppCount reads.
		editor.putInt(USER_START_APP_COUNT, time);
		editor.commit();
	}

	public static int getStartAppCount() {
		return mStartAppCountPer.getInt(USER_START_APP_COUNT, 0);
	}
	
	
	public static void setUserSkipCount(String fileName, int time) {
		Editor editor = mUserSkipCountPer.edit();
		// The value is stored under fileName, while getUserSkipCount reads USER_SKIP_COUNT, so the
		// getter only sees values written with fileName equal to "skip_count".
		editor.putInt(fileName, time);
		editor.commit();
	}

	public static int getUserSkipCount() {
		return mUserSkipCountPer.getInt(USER_SKIP_COUNT, 0);
	}
	
	public static void setUserIsPerferenceInfo(String fileName,int isPer) {
		Editor editor = mUserIsPerference.edit();
		// Stored under fileName, while getUserIsPerference reads only the USER_IS_PERFERENCE_INFO
		// key.
		editor.putInt(fileName, isPer);
		editor.commit();
	}

	public static int getUserIsPerference() {
		return mUserIsPerference.getInt(USER_IS_PERFERENCE_INFO, 0);
	}
	
}
