/*
 * Acts as a JavaScript bridge for a WebView page. The page calls JsCallPhone with a method name
 * and a string array, and the call is routed to a helper that reports or launches installed apps,
 * passes install requests to the Handler, or stores a login flag in MoneyTreeApplication. Every
 * path returns a short status string to the page.
 */
package com.solralix.moneytree.interaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.util.dLog;

public class AndroidInteractionEntity {
	private Context mContext;
	private Handler mHandler;
	public static final String TAG = "InteractionEntity";
	
	public AndroidInteractionEntity(Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
	}
	
	/**
	 * The result defaults to "111". An unknown method name, a null methodDesc, or a params array
	 * too short for the chosen branch all end with that default, because the catch swallows any
	 * exception.
	 */
	@JavascriptInterface
	public String JsCallPhone(String methodDesc,String params[]){
		Log.i(TAG, "methodDesc:"+methodDesc);
		String result = "111";
		try {
			if(methodDesc.equals("startApp")){
				result = startApp(params[0]);
			} else if(methodDesc.equals("login")){
				result = login();
			} else if(methodDesc.equals("hasInstallApp")){
				result = hasInstallApp(params[0]);
			} else if(methodDesc.equals("installApp")){
				result = installApp(params);
			} else if(methodDesc.equals("postUid")){
				result = postUid(params[0]);
			}else if (methodDesc.equals("islogin")) {
				result = islogin(params[0]);
			}
		} catch (Exception e) {
		}
		
		return result;
	}
	
	
	public String login(){
		return MoneyTreeApplication.getDeviceId_2();
	}
	
	/**
	 * Returns "101" when MoneyTreeApplication.checkAPP reports the package as present and "102"
	 * otherwise.
	 */
	public String hasInstallApp(String packageName){
		dLog.i(TAG,packageName);
		
		if (MoneyTreeApplication.checkAPP(packageName)) {
			return "101";
		}else {
			return "102";//没安装
		}
	}
	
	/**
	 * An empty or non-numeric value leaves mLogin unchanged. The reply is "111" whatever the
	 * input.
	 */
	public String islogin(String login){
		if (!TextUtils.isEmpty(login)) {
			try {
				MoneyTreeApplication.mLogin = Integer.parseInt(login);
			} catch (Exception e) {
			}
		}
		
		
		return "111";
	}
	/**
	 * 
	 * @param param{1->url ; 2 ->pn}
	 * @return
	 */
	public String installApp(String param[]){
		try {
			// When param is null or shorter than three, the toast shows but execution goes on. The
			// param[2] access then throws, the catch absorbs it, and the method returns "".
			if (param == null || param.length < 3) {
				Toast.makeText(MoneyTreeApplication.app, R.string.invalidate_param, Toast.LENGTH_SHORT).show();
			}
			dLog.i(TAG, param[2]);
			
			if (MoneyTreeApplication.checkAPP(param[2])) {
				Toast.makeText(MoneyTreeApplication.app, R.string.has_install_app, Toast.LENGTH_SHORT).show();
			}else {
				Bundle bundle =new Bundle();
				bundle.putString("url", param[1]);
				
				Message message = new Message();
				bundle.putString("pn",param[2]);
				// The Handler owner receives what 110 with "url" taken from param[1] and "pn"
				// taken from param[2].
				message.what = 110;
				message.setData(bundle);
				mHandler.sendMessage(message);
			}
		} catch (Exception e) {
		}
		

		return "";
	}
	
	/**
	 * Returns "103" only when a launch intent exists and startActivity did not throw. Otherwise it
	 * returns "102".
	 */
	public String startApp(String packageName){
		try {
			Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
			if(intent != null){
				mContext.startActivity(intent);
				return "103";
			}
		} catch (Exception e) {
		}
		
		
		return "102";
	}
	
	public String postUid(String uid){
		return "111";
	}
}
