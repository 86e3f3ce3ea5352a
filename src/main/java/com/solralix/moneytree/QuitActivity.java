/*
 * Acts as a launch and exit trampoline driven by boolean intent extras. With "quit" true, onCreate
 * starts nothing and onStart finishes the activity at once. Otherwise it opens SplashActivity,
 * enables Umeng push, and starts MoneyTreeApplication.AddAliasTask once a device registration id
 * exists. With "fromnotify" true it also reads the "notice" extra as a UMengPushMessage.
 */
package com.solralix.moneytree;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.androidquery.AQuery;
import com.solralix.moneytree.analytics.AnalyticBaseActivity;
import com.solralix.moneytree.entity.UMengPushMessage;
import com.solralix.util.dLog;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

public class QuitActivity extends AnalyticBaseActivity {

	static final String LOGTAG = "quit";
	private UMengPushMessage message;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mAquery = new AQuery(this);

		Intent i = getIntent();
		boolean quit = i.getBooleanExtra("quit",false);
		boolean fromnotify = i.getBooleanExtra("fromnotify",false);
		if(fromnotify){
			// Assumes a "notice" extra is present whenever "fromnotify" is set; a missing one
			// leaves message null and message.type throws.
			message = (UMengPushMessage) i.getSerializableExtra("notice");
			switch (message.type) {
			}

		}
		if(!quit){
		Intent startIntent = new Intent(this, SplashActivity.class);
		startActivity(startIntent);
		//add umeng push message alias
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.enable();
		String device_token = UmengRegistrar.getRegistrationId(this);
		dLog.i(LOGTAG, "device_token:" + device_token);
		// The alias task only starts when Umeng already holds a non-empty registration id for this
		// device.
		if (!TextUtils.isEmpty(device_token)) {
			new MoneyTreeApplication.AddAliasTask().execute(null,null);
		}
		}

	}

	protected void onStart(){
		super.onStart();
		dLog.d("crash", "QuitActivity.onStart");
		Intent i = getIntent();
		boolean quit = i.getBooleanExtra("quit",false);
		// With quit set, onCreate launched nothing, so closing here ends the activity without
		// showing any screen.
		if(quit){
			finish();
		}
	}
	protected void onDestroy() {
		super.onDestroy();
	}

	private AQuery mAquery;

}
