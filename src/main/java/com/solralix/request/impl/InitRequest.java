/*
 * Parses the app's init response into static fields that other code reads app-wide, such as the
 * service contact, goods and task ids, order badge count, progress percent, emulator model names,
 * web host and express type names. When the server's area version differs from the stored one, it
 * also downloads the address list and hands it to AddressRunableRequest on a new thread.
 * setPercent clamps a new percent and broadcasts the change, and clearInitData resets part of the
 * state.
 */
package com.solralix.request.impl;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.SharePreferenceUtils;
import com.solralix.request.BaseJsonRequest;
import com.solralix.util.Configs;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class InitRequest extends BaseJsonRequest {

    public static String serviceQQ="";
    public static int goodId = 0;
    public static int goodTaskId = 0;
    public static long userTaskCreateTime = 0;
    private static double percentDouble=0d;
    public static int orderMsgCount = 0;
    public static final int DEFAULT_EXPRESS_TYPE = 586;
    public static SparseArray<String> expressMap = new SparseArray<String>();

    public static int initCode = 0;
    public static boolean existUserInfo = false;

    /**
     * These defaults are kept until an init response carries a non-empty "emulatorModels" array.
     */
    public static String[] known_emulator_models = new String[]{"NoxW","TianTian","lgshouyou","Droid4X"
            ,"Motorola Moto X","xingxing"};

    public static Boolean TANGGUO_SDK=false ;

    /**
     * Clamps the value to 0..100, then sends a local broadcast so listeners can refresh. For
     * example, 120 becomes 100, -5 becomes 0 and 42.5 stays as it is. A null argument changes
     * nothing and sends nothing.
     */
    public static void setPercent(Double double1) {
		if (double1!=null) {
			percentDouble=double1>=100?100:double1;
			percentDouble=percentDouble<=0?0:percentDouble;
			Intent intent=new Intent();
			intent.setAction("com.solralix.moneytree.data.changed");
			LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(intent);
		}
	}
	
	public static double getPercent(){
		return percentDouble;
	}
	
	@Override
	public void parse(JSONObject jsbase) {
		if (jsbase!=null) {
			super.parseBaseConstructure(jsbase);
			// initCode updates only when a response object was given.
			initCode = getStatus();
		}

		if (availableJsonObject!=null) {
			// The new version is saved once the download has brought the array. The callback passes
			// the array, or null on failure, to a background thread that inserts it.
			int version = availableJsonObject.optInt("areaVesion");
			int nowVersion = SharePreferenceUtils.getAddressVersion();
			if (version != nowVersion) {
				AQuery aq = new AQuery(MoneyTreeApplication.app);
				aq.ajax("http://api.appserver.example/address/areas.json", JSONArray.class, new AjaxCallback<JSONArray>() {
					@Override
					public void callback(String url, JSONArray json,AjaxStatus status) {
						if (json != null) {
							SharePreferenceUtils.setAddressVersion(version);
						}
						new Thread(new AddressRunableRequest(json)).start();
					}
				});
			}
			serviceQQ=availableJsonObject.optString("serviceQQ");
			goodId=availableJsonObject.optInt("goodsId");
			goodTaskId=availableJsonObject.optInt("userGoodsId");
			orderMsgCount = availableJsonObject.optInt("bubbleCount");
			existUserInfo = availableJsonObject.optBoolean("existUserInfo");
			TANGGUO_SDK = availableJsonObject.optBoolean("tangguo");

			if(TANGGUO_SDK==null){
				TANGGUO_SDK = false;
			}

			// Stores 0 when the server reports existing user info, and 1 otherwise.
			SharePreferenceUtils.setUserIsPerferenceInfo("is_perference",existUserInfo?0:1);


			// The value is assigned directly, so setPercent's clamp and broadcast do not apply
			// here. A missing key yields NaN, following org.json's optDouble.
			percentDouble=availableJsonObject.optDouble("percentDouble");
			userTaskCreateTime=availableJsonObject.optLong("userTaskCreateTime");


			final JSONArray jNames = availableJsonObject.optJSONArray("emulatorModels");
			if(jNames != null && jNames.length() > 0) {
				known_emulator_models = new String[jNames.length()];
				for(int index = 0; index < jNames.length(); index++) {
					known_emulator_models[index] = jNames.optString(index);
				}
			}

			 final String webUrl = availableJsonObject.optString("webHost");
			if (webUrl!=null && webUrl.length()>0){
				Configs.BASE_WEB_URL="http://"+webUrl+"/";
			}

			JSONObject jExpressKey = availableJsonObject.optJSONObject("expressTypes");
			if(jExpressKey != null){
				// The map is rebuilt from scratch: the default type 586 gets its fixed label, then
				// each server key, parsed as an int, adds or overrides an entry. A non-numeric key
				// makes Integer.parseInt throw out of parse.
				expressMap.clear();
				expressMap.put(DEFAULT_EXPRESS_TYPE, "未知");
				Iterator<?> keys = jExpressKey.keys();
				String key;
				while( keys!=null && keys.hasNext() ){
					key = (String)keys.next();
					expressMap.put(Integer.parseInt(key), jExpressKey.optString(key));
				}
			}
		}
	}
	
	/**
	 * Resets only the goods, task, percent and badge fields; the others keep their last parsed
	 * values.
	 */
	public static  void clearInitData() {
		goodId=0;
		goodTaskId=0;
		percentDouble=0;
		orderMsgCount = 0;
	}
	
}
