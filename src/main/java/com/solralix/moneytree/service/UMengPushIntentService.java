/*
 * Receives push payloads, parses the JSON "body" extra into both a UMessage and a
 * UMengPushMessage, and records a click through UTrack. It posts a notification only when the app
 * is not in the foreground.
 */
package com.solralix.moneytree.service;

import android.content.Context;
import android.content.Intent;

import com.solralix.moneytree.entity.UMengPushMessage;
import com.solralix.util.dLog;
import com.umeng.message.UTrack;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class UMengPushIntentService extends UmengBaseIntentService {

    private static final String TAG = UMengPushIntentService.class.getName();

    @Override
    protected void onMessage(Context context, Intent intent) {
        super.onMessage(context, intent);

        try {
            String message = intent.getStringExtra("body");
            dLog.i(TAG, "message:" + message);
            
            UMengPushMessage umengMessage = new UMengPushMessage();
			// The same body string is parsed twice: once for UTrack's click record and once to
			// fill the app's own message object.
			UMessage msg = new UMessage(new JSONObject(message));
			UTrack.getInstance(context).trackMsgClick(msg);
			umengMessage.fillThis(new JSONObject(message));
            
            if (!UMengNotifyTool.isTopActivity(context)) {
            	UMengNotifyTool.umengNotify(context, umengMessage);
			}else {
				dLog.i(TAG, "当前app正在运行");
			}

        } catch (Exception e) {
            dLog.e(TAG, "推送消息处理失败", e);
        }
    }
}
