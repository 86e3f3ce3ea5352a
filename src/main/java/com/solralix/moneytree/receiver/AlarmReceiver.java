/*
 * Each broadcast posts a reminder notification that opens HomeActivity and shows the completion
 * percentage saved in the "config" preferences.
 */
package com.solralix.moneytree.receiver;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solralix.moneytree.HomeActivity;
import com.solralix.moneytree.R;

public class AlarmReceiver extends BroadcastReceiver {

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onReceive(Context context, Intent intent) {

		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, HomeActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier pending intent with that
		// code, so the tap always uses this intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	
		// The value is stored as display text. It defaults to "0.0%" and an exact "100.0%" is
		// shown as "0.0%".
		String progress= context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("CompleteProgress", "0.0%");
		if (progress.equals("100.0%")) {
			progress = "0.0%";
		}
	
		Notification notify = new Notification.Builder(context)
		.setContentTitle("0元购")
		.setContentText("你已完成"+progress+"，请继续努力，0元购梦想就在前方。")
		.setSmallIcon(R.drawable.icon)
		.setContentIntent(pendingIntent)
		.build();
		// Plain assignment overwrites every flag the builder set, leaving only auto-cancel.
		notify.flags=Notification.FLAG_AUTO_CANCEL;
		// The fixed id 0 makes each alarm replace the previous reminder instead of stacking.
		nm.notify(0, notify);
	}

}
