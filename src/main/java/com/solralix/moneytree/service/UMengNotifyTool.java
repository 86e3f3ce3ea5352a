/*
 * Turns a push message into a system notification with a custom RemoteViews layout that shows the
 * title, content and current time. Tapping it opens QuitActivity with the message attached as
 * extras. isTopActivity tells whether the foreground task belongs to this app, and the push
 * service uses it to skip the notification while the app is in front.
 */
package com.solralix.moneytree.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.QuitActivity;
import com.solralix.moneytree.R;
import com.solralix.moneytree.entity.UMengPushMessage;
import com.solralix.util.TimeUtil;

import java.util.List;

public class UMengNotifyTool {
	
	
	/**
	 * These are extra keys read by QuitActivity. MSG_NOTICE carries the message object, so
	 * UMengPushMessage must be Serializable or Parcelable for putExtra to accept it, and
	 * MSG_FROMONTIFY marks the launch as coming from a notification.
	 */
	public final static String MSG_NOTICE="notice";
	public final static String MSG_FROMONTIFY="fromnotify";
	
	public static void umengNotify(Context context, UMengPushMessage umengMessage) {
        // build a notification
        Notification systemNotification = new NotificationCompat.Builder(MoneyTreeApplication.app)
                .setSmallIcon(R.drawable.icon)
                .setAutoCancel(true)
                .setContentTitle(umengMessage.title)
                .setContentText(umengMessage.content)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        NotificationManager mNotificationManager = (NotificationManager) MoneyTreeApplication.app.getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteViews contentView = new RemoteViews(MoneyTreeApplication.app.getPackageName(), R.layout.news_notice);

        Intent intent = new Intent();
        intent.setClass(MoneyTreeApplication.app, QuitActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MSG_FROMONTIFY, true);
        intent.putExtra(MSG_NOTICE, umengMessage);

        // The time-based request code makes each PendingIntent distinct. With flags 0, a matching
        // earlier intent would otherwise be reused along with its older extras.
        PendingIntent pIntent = PendingIntent.getActivity(MoneyTreeApplication.app, (int) System.currentTimeMillis(), intent, 0);

        contentView.setTextViewText(R.id.title, umengMessage.title);
        contentView.setTextViewText(R.id.text, umengMessage.content);
        contentView.setTextViewText(R.id.time, TimeUtil.formatDateTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));

        // These assignments override the builder's output. The custom layout replaces the standard
        // one, and defaults drop from DEFAULT_ALL to sound only.
        systemNotification.contentView = contentView;
        systemNotification.contentIntent = pIntent;
        systemNotification.audioStreamType = Notification.STREAM_DEFAULT;
        systemNotification.defaults = Notification.DEFAULT_SOUND;
        // The message's hashCode serves as the id, so two messages with equal hashes replace each
        // other while others stack.
        mNotificationManager.notify(umengMessage.hashCode(),systemNotification);
    }
	
    /**
     * 判断页面是不是没退出
     */
   public static boolean isTopActivity(Context context) {
       // Only the single most recent task is checked. The startsWith test also counts any package
       // whose name begins with this app's package name.
       String packageName = context.getPackageName();
       ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
       List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
       return tasksInfo.size() > 0
               &&
               tasksInfo.get(0).topActivity.getPackageName()
                       .startsWith(packageName);
   }
	

}
