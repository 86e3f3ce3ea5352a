/*
 * Runs as a foreground service that watches whether a task's app package is present, counts down
 * the task's play time while it is, and reports the finished task to a server. For each intent
 * that carries both a task and a commodity id, a polling thread checks recent tasks and then
 * running processes every 500 ms. When the package is found and no countdown exists for that task,
 * a java.util.Timer is scheduled. When the package is gone, the remaining seconds are saved and
 * the timer is dropped. A fired timer posts to one of two endpoints by task type. On a 200 reply
 * the task's timer and flag are removed, and once no timers are left the service stops itself.
 */
package com.solralix.moneytree.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.moneytree.SharePreferenceUtils;
import com.solralix.moneytree.entity.TaskInfo;
import com.solralix.moneytree.fragment.CommodityDetialFragment;
import com.solralix.moneytree.fragment.TaskDetailFragment;
import com.solralix.request.BaseJsonRequest;
import com.solralix.util.Utils;
import com.solralix.util.dLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * this service 监控包名maybe is task，then start countdown，out countdown commit Finished Task to server。
 * 
 */
public class WatchDogService extends Service {
	public static final String TAG = "WatchDogService";
	/**
	 * The same id is used to start and to stop the foreground notification, so the
	 * NotificationManager fallback cancels the notification that was posted.
	 */
	private final int NOTIFICATION_ID=1;
	private ActivityManager am;
	private String commodityID;  //商品id
	/**
	 * TaskInfo is the key here and in timers, so lookups depend on TaskInfo's equals and hashCode.
	 */
	private Map<TaskInfo, String> commodityIDs=new ConcurrentHashMap<TaskInfo, String>(); //任务对应的商品id
	private Map<TaskInfo, Timer> timers=new ConcurrentHashMap<TaskInfo, Timer>();
	/**
	 * Holds the System.currentTimeMillis() value at which each package's countdown was scheduled.
	 * safeForTimer and safeTimers use it to work out the remaining seconds.
	 */
	private Map<String, Long> remaindTimers=new ConcurrentHashMap<String, Long>(); //任务包名对应的计时开始时间
	/**
	 * A polling loop runs only while its package maps to TRUE. Setting false, removing the entry
	 * or clearing the map ends that loop on its next check.
	 */
	private Map<String, Boolean> timerFlags=new ConcurrentHashMap<String, Boolean>();
	private NotificationManager mNM;
	/**
	 * Both methods are resolved by reflection in onCreate. Null means the compat helpers fall back
	 * to NotificationManager.
	 */
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * These argument arrays are reused on every call and filled just before invoke.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	private static final Class[] mStartForegroundSignature = new Class[] {
	    int.class, Notification.class};
	private static final Class[] mStopForegroundSignature = new Class[] {
	    boolean.class};
	/**
	 * Reflection errors are printed and swallowed. The service then simply is not in the
	 * foreground, and the fallback is not tried.
	 */
	@SuppressWarnings("rawtypes")
	private void startForegroundCompat(int id, Notification notification) {
	    // If we have the new startForeground API, then use it.
	    if (mStartForeground != null) {
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        try {
	            mStartForeground.invoke(this, mStartForegroundArgs);
	        } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	        } catch (IllegalAccessException e) {
	            e.printStackTrace();
	        } catch (InvocationTargetException e) {
	            e.printStackTrace();
	        }
	        return;
	    }
	    // Fall back on the old API.
	    mNM.notify(id, notification);
	}

	/**
	 * Passes true so the notification is removed along with the foreground state.
	 */
	@SuppressWarnings("rawtypes")
	private void stopForegroundCompat(int id) {
	    // If we have the new stopForeground API, then use it.
	    if (mStopForeground != null) {
	        mStopForegroundArgs[0] = Boolean.TRUE;
	        try {
	            mStopForeground.invoke(this, mStopForegroundArgs);
	        } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	        } catch (IllegalAccessException e) {
	            e.printStackTrace();
	        } catch (InvocationTargetException e) {
	            e.printStackTrace();
	        }
	        return;
	    }
	    // Fall back on the old API.
	    mNM.cancel(id);
	}
	public WatchDogService() {
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Does nothing useful unless the intent carries both the task and the commodity id. Each call
	 * that does starts another MyCheckRunningThread, even if one is already polling the same
	 * package with the same flag.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: if the process is killed, the service is not recreated just to
		// get a null intent. A null intent here means there is nothing to watch.
		if(intent==null)
			return START_NOT_STICKY;
		TaskInfo taskInfo=(TaskInfo) intent.getSerializableExtra("taskInfo");
		commodityID=intent.getStringExtra(CommodityDetialFragment.COMMODITY_DETIAL_ID);

		String appSignature = taskInfo != null ? taskInfo.getAppSignature() : null;
		dLog.e(TAG,"onStartCommand，初次数据判断："+appSignature+",商品id："+commodityID  );
		dLog.writeToSdLog("onStartCommand，初次数据判断："+appSignature+",商品id："+commodityID  );

		if(taskInfo!=null && commodityID!=null){
			commodityIDs.put(taskInfo, commodityID);
			// The play time is rewritten only when this task has no countdown or is of type 11. A
			// positive saved value replaces it; otherwise the incoming value is treated as
			// minutes, e.g. 3 with nothing saved becomes 180 seconds.
			if(timers.get(taskInfo) == null || taskInfo.getTypeId()==11){
				if(SharePreferenceUtils.getTimerByPkg(taskInfo.getAppSignature())>0){
					taskInfo.setPlayTime(SharePreferenceUtils.getTimerByPkg(taskInfo.getAppSignature()));
				}else{
					taskInfo.setPlayTime(taskInfo.getPlayTime()*60);
				  }
			 }
			dLog.e(TAG, "计时服务开启,试用："+taskInfo.getPlayTime());
			dLog.writeToSdLog("计时服务开启,试用："+taskInfo.getPlayTime());
			// The flag must be raised before the thread starts, because the loop tests it first
			// and would exit at once.
			timerFlags.put(taskInfo.getAppSignature(), true);
			new MyCheckRunningThread(taskInfo).start();
		 }
		return START_NOT_STICKY;
	}

	/**
	 * Runs once per service instance, before any onStartCommand. It sets up the system services
	 * and the reflective foreground methods, then posts the notification that keeps the service in
	 * the foreground.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onCreate() {
		super.onCreate();
		am=(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		//删除记录文件
		dLog.deleteSdLogs();
		dLog.e(TAG, "WatchDowService 被创建，记录file文件被删除！");
		 //设置服务前台运行，不至于被系统杀死
         try {
                 // getMethod also finds inherited public methods. If either lookup fails, both are
                 // set to null and both compat helpers use NotificationManager.
                 mStartForeground = WatchDogService.class.getMethod("startForeground",mStartForegroundSignature);
                 mStopForeground = WatchDogService.class.getMethod("stopForeground",mStopForegroundSignature);
         } catch (NoSuchMethodException e) {
                 // Running on an older platform.
                 mStartForeground = mStopForeground = null;
         }
         //前台运行时设置状态栏图标
         Notification notification=new Notification(R.drawable.notification_icon, null,System.currentTimeMillis());
         // The PendingIntent wraps an empty Intent, so it is attached to the notification only as
         // its content intent.
         PendingIntent thisIntent=PendingIntent.getService(this, 0,new Intent(), 0);
         notification.setLatestEventInfo(this, "0元购", "试用计时器进行中...", thisIntent);
         startForegroundCompat(NOTIFICATION_ID, notification);
	}

	/**
	 * Each pass first looks for the package among the top activities of up to 10 recent tasks.
	 * Only if that misses does it scan running process names. A hit with no existing timer starts
	 * a countdown; a miss with an active timer saves the remainder and removes it. Then it sleeps
	 * and repeats.
	 */
	private void checkAppRunning(TaskInfo t){
		dLog.e(TAG, "检测程序运行循环开始...");
		dLog.writeToSdLog("检测程序运行循环开始...");
		// Boolean.TRUE.equals treats a missing entry (null) as false, so removing the flag is
		// enough to stop the loop.
		while(Boolean.TRUE.equals(timerFlags.get(t.getAppSignature()))){
		 boolean hasTimerFlag=false;
		 List<RunningTaskInfo> infos = null; 
		 if (am != null) {
			 infos = am.getRunningTasks(10);//数量这里有待商榷
		 }
		 dLog.e(TAG, "第一次获取到最近运行程序个数："+(infos==null?0:infos.size()) + ",该狗看的门是："+t.getAppSignature()+",计时器个数："+timers.size());
		 dLog.writeToSdLog("第一次获取到最近运行程序个数："+(infos==null?0:infos.size())+",计时器个数："+timers.size());
		 // The retry calls the same getRunningTasks(10) on the same ActivityManager through
		 // reflection. Any exception is only logged and leaves infos as it was.
		 if(infos==null||infos.size()==0){//运行不了？下面尝试反射
			try {
				 Class clazz=am.getClass();
				 Method getRunningTaskMethod=clazz.getDeclaredMethod("getRunningTasks", int.class);
				 infos= (List<RunningTaskInfo>) getRunningTaskMethod.invoke(am,10);
				 dLog.e(TAG, "第二次反射获取最新程序运行个数："+infos.size());
				 dLog.writeToSdLog("第二次反射获取最新程序运行个数："+infos.size());
		 	} catch (Exception e) {
		 		dLog.writeToSdLog("Exception:第二次反射获取最新程序运行时异常");
		     }
		 }
		 if(infos!=null&&infos.size()>0){//先检测最新正在运行程序
			for(int i=0;i<infos.size();i++){
				RunningTaskInfo taskInfo=infos.get(i);
				ComponentName info = taskInfo.topActivity;
				String packname=info.getPackageName();
				dLog.writeToSdLog("一.遍历程序运行第"+i+"个 :"+packname);
				if(packname.equals(t.getAppSignature())){
					hasTimerFlag=true;
                    if(timers.get(t) == null){
                       //开启定时器
					   TaskInfo task=t;
					   if(SharePreferenceUtils.getTimerByPkg(t.getAppSignature())>0){
				           task.setPlayTime(SharePreferenceUtils.getTimerByPkg(t.getAppSignature()));
					   }else{
						   // With no saved value, the play time stays as it is. It already holds
						   // seconds from onStartCommand.
						   task.setPlayTime(t.getPlayTime());
						 }
					   dLog.e(TAG, "一.检测的任务程序在运行....试用："+task.getPlayTime());
					   dLog.writeToSdLog("一.检测的任务程序在运行...."+packname);
					   new MyThread(task).start();
					}
				  }
			   }
		    }
		 
		 //尝试获取所有运行程序
		 if(!hasTimerFlag){
			 List<ActivityManager.RunningAppProcessInfo> runningTasks=null;
		     runningTasks=am.getRunningAppProcesses();
		     dLog.e(TAG, "第三次获取所有程序运行情况个数："+(runningTasks==null?0:runningTasks.size())+",计时器个数："+timers.size());
		     dLog.writeToSdLog("第三次获取所有程序运行情况个数："+(runningTasks==null?0:runningTasks.size())+",计时器个数："+timers.size());
		     if(runningTasks==null||runningTasks.size()==0){//获取不到所有程序运行～那就？反射
		    	 try {
		    		 Class clazz=am.getClass();
		    		 Method getRunningTaskMethod=clazz.getDeclaredMethod("getRunningAppProcesses");
		    		 runningTasks= (List<ActivityManager.RunningAppProcessInfo>) getRunningTaskMethod.invoke(am);
		    		 dLog.e(TAG, "第四次反射获取所有程序个数："+runningTasks.size());
		    		 dLog.writeToSdLog("第四次反射获取所有程序个数："+runningTasks.size());
		    	 } catch (Exception e) {
		    		 dLog.writeToSdLog("Exception:第四次反射获取所有程序时异常");
		    	 }
		     }
		     //开始遍历
		     for (int i = 0; runningTasks!=null && i < runningTasks.size(); i++) {    
		    	 RunningAppProcessInfo info = runningTasks.get(i); 
		    	 dLog.writeToSdLog("二.遍历程序运行第"+i+"个 :"+info.processName);
		    	 if(info.processName.equals(t.getAppSignature())){
		    		 hasTimerFlag=true;
		    		 if(timers.get(t) == null){
		    			 //开启定时器
		    			 TaskInfo task=t;
		    			 if(SharePreferenceUtils.getTimerByPkg(t.getAppSignature())>0){
		    				 task.setPlayTime(SharePreferenceUtils.getTimerByPkg(t.getAppSignature()));
		    			 }else{
		    			     task.setPlayTime(t.getPlayTime());
		    		      }
		    			 dLog.e(TAG, "二.检测的任务程序在运行....");
		    			 dLog.writeToSdLog("二.检测的任务程序在运行...."+t.getAppSignature());
		    			 new MyThread(task).start();
		    		  }
		    	   }
		       } 
		    }
		 
		 // safeForTimer must run before remaindTimers.remove, because it needs the recorded start
		 // time to compute the remaining seconds.
		 if(!hasTimerFlag && timers!=null&&timers.get(t)!=null){
			   //取消定时器
			   //当内存不足,应用被杀死时,计时器没有记录！会被直接扼杀追查原因
			   safeForTimer(t.getAppSignature(), t);
			   timers.get(t).cancel();
			   if(remaindTimers!=null && t!=null){
			       remaindTimers.remove(t.getAppSignature());
		      }
		 		timers.remove(t);
		 		dLog.writeToSdLog("检测程序运行计时器退出："+t.getAppSignature());
		  }
		 try {
			 // This sets the 500 ms polling interval. An interrupt is only logged and does not end
			 // the loop.
			 Thread.sleep(500);//这里有待商榷
		 } catch (InterruptedException e) {
			 dLog.writeToSdLog("WatchDogService中睡眠异常");
		   }
	   }
	}

	//开始计时
	private void runningCountDown(final TaskInfo info){
		// Play time is in seconds, e.g. 180 gives a delay of 180000 ms.
		long delay=info.getPlayTime()*1000;  //180为3分钟
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				dLog.writeToSdLog("试用完毕，计时结束！"+info.getAppSignature());
				//将已完成的任务信息发送到服务器；
				//如果是0元购的试用类型，直接默认为完成
				if((info.getTypeId()==11&&info.getStep()<3)||info.getTypeId()==10){
					commitStartTaskToServer(info);
				}else{//计时完成，广播到首页如果在detailFragment=》显示提交可刷新的
					LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(new Intent(TaskDetailFragment.ACTION_CAN_COMMIT_TASK)); 
					commitExamineTaskToServer(info);
				}
			}
		}, delay);
		timers.put(info,timer);
		remaindTimers.put(info.getAppSignature(), System.currentTimeMillis());
		dLog.writeToSdLog("试用开始，计时正式开始啦啦..."+info.getAppSignature());
	}

	//试用Task完成提交到服务器
	private void commitStartTaskToServer(final TaskInfo task){
		AQuery mAquery = new AQuery(MoneyTreeApplication.app);
		String url = "https://api.shop.example/v/task/start.json";
		HashMap<String, String> parmas = new HashMap<String, String>();
		parmas.put("uid", MoneyTreeApplication.user.getUid());
		parmas.put("token", MoneyTreeApplication.user.getToken());
		parmas.put("taskid",String.valueOf(task.getId()));
		parmas.put("goodsid", commodityIDs.get(task));
		if(task.getTypeId()==11)
			parmas.put("otheruid", "1");
		url = Utils.buildURL(parmas, url);
		// 只记录不带参数的地址，避免 token 写入日志
		dLog.e(TAG, url.split("\\?")[0]);
		mAquery.ajax(
				url,
				BaseJsonRequest.class,
				new AjaxCallback<BaseJsonRequest>() {
					@Override
					public void callback(String url,
							BaseJsonRequest object, AjaxStatus status) {
						if (object != null) {
							dLog.e(TAG,"response code:"+ object.getStatus());

							// On a non-200 status the task's Timer stays in timers, so the size
							// check below keeps the service running.
							if(object.getStatus() == 200){

								Intent sendIntent=new Intent(TaskDetailFragment.ACTION_MONEYTREE_FINISH_TASK);
								sendIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
								sendIntent.putExtra(TaskDetailFragment.RECIVER_ARG_PKG, task.getAppSignature());
								LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(sendIntent);
								Toast.makeText(MoneyTreeApplication.app, "试用成功!", Toast.LENGTH_LONG).show();
								// On success the saved timer status and install time for the
								// package are reset to 0.
								SharePreferenceUtils.setTimerStatus(task.getAppSignature(),0);
								SharePreferenceUtils.setInstallTime(task.getAppSignature(), 0L);
								Timer timer=timers.remove(task);
								if(timer!=null) timer.cancel();
								// Either of these lines is enough to stop the polling loop for
								// this package, since a removed entry reads as not TRUE.
								timerFlags.put(task.getAppSignature(), false);
								timerFlags.remove(task.getAppSignature());
								}
							dLog.e(TAG, "试用提交成功后，计时器个数："+timers.size());
							dLog.writeToSdLog("试用提交成功后，计时器个数："+timers.size());
							// When no countdowns remain, clearing every flag ends the polling
							// loops for all other packages too, before the service stops.
							if(timers.size()==0){
								timerFlags.clear();
								stopForegroundCompat(NOTIFICATION_ID);
								stopSelf();
							    }
							}
					}
				}, new BaseJsonRequest() {
					@Override
					public void parse(JSONObject json) {
						this.parseBaseConstructure(json);
					}
				});
	}

	//其他Task完成提交服务器审核
	private void commitExamineTaskToServer(final TaskInfo task){
		AQuery mAquery = new AQuery(MoneyTreeApplication.app);
		String url = "https://api.shop.example/v/task/submit.json";
		HashMap<String, String> parmas = new HashMap<String, String>();
		parmas.put("uid", MoneyTreeApplication.user.getUid());
		parmas.put("token", MoneyTreeApplication.user.getToken());
		parmas.put("taskid",String.valueOf(task.getId()));
		parmas.put("goodsid", commodityIDs.get(task));
		parmas.put("device", MoneyTreeApplication.getDeviceId_2());//实机得到狗屎Id
		url = Utils.buildURL(parmas, url);
		// 只记录不带参数的地址，避免 token 写入日志
		dLog.e(TAG, url.split("\\?")[0]);
		dLog.e(TAG, "TestExce:mtid:"+task.getId()+" mCid:"+commodityID);
		mAquery.ajax(
				url,
				BaseJsonRequest.class,
				new AjaxCallback<BaseJsonRequest>() {
					@Override
					public void callback(String url,
							BaseJsonRequest object, AjaxStatus status) {
						if (object != null) {
							if(object.getStatus() == 200){
								Intent intent=new Intent(TaskDetailFragment.ACTION_MONEYTREE_FINISH_TASK);
								intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
								intent.putExtra(TaskDetailFragment.RECIVER_ARG_PKG, task.getAppSignature());
								LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(intent);
								Toast.makeText(MoneyTreeApplication.app, "任务完成！", Toast.LENGTH_LONG).show();
								SharePreferenceUtils.setTimerStatus(task.getAppSignature(),-1);
							    Timer timer=timers.remove(task);
							    if(timer!=null) timer.cancel();
							    timerFlags.put(task.getAppSignature(), false);
							    timerFlags.remove(task.getAppSignature());
							}
							dLog.e(TAG, "完成提交成功后，计时器个数："+timers.size());
							dLog.writeToSdLog("完成提交成功后，计时器个数："+timers.size());
							if(timers.size()==0){
							    timerFlags.clear();
							    stopForegroundCompat(NOTIFICATION_ID);
							    stopSelf();
                               }
							}else{
								  Toast.makeText(MoneyTreeApplication.app, "提交失败，请手动提交审核吧！", Toast.LENGTH_LONG).show();
							    }

					}
				}, new BaseJsonRequest() {
					@Override
					public void parse(JSONObject json) {
						this.parseBaseConstructure(json);
					}
				});
	}

	/**
	 * Clearing the flags first makes the polling threads exit. safeTimers must run before
	 * clearTimers, because it walks the timers map that clearTimers empties.
	 */
	@Override
	public void onDestroy() {
		timerFlags.clear();
		super.onDestroy();
		if(timers.size()>0)
		 safeTimers();
		clearTimers();
		dLog.e(TAG, "计时服务被销毁");
		dLog.writeToSdLog("计时服务被销毁");
	}

	//非强杀类型，所有任务剩余时间存储下次开机初次计时器设置！
	private void safeTimers(){
		if(timers!=null&&timers.size()>0){
			Iterator<Entry<TaskInfo, Timer>> iter = timers.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<TaskInfo, Timer> entry = iter.next();
				TaskInfo task = entry.getKey();
				if(remaindTimers.get(task.getAppSignature())!=null&&remaindTimers.get(task.getAppSignature())>0){
					// The int cast applies to the millisecond difference, and the result is then
					// divided by 1000 as an int.
					int remaindSec=(int) (System.currentTimeMillis()-remaindTimers.get(task.getAppSignature()))/1000;
					remaindSec=task.getPlayTime()-remaindSec;
					dLog.e(TAG, "写入时间，remaindSec为："+String.valueOf(remaindSec));
					dLog.writeToSdLog("写入时间，remaindSec为："+String.valueOf(remaindSec));
					SharePreferenceUtils.setTimerStatus(task.getAppSignature(), remaindSec);
				}
			}
		 }
	}
	//停止时指定某个包名存储剩余时间
	private void safeForTimer(String pkg,TaskInfo info){
		if(remaindTimers.get(pkg)!=null&&remaindTimers.get(pkg)>0){
			int remaindSec=(int) (System.currentTimeMillis()-remaindTimers.get(pkg))/1000;
			remaindSec=info.getPlayTime()-remaindSec;
			dLog.e(TAG, "写入时间，remaindSec为："+String.valueOf(remaindSec));
			dLog.writeToSdLog("写入时间，remaindSec为："+String.valueOf(remaindSec));
			SharePreferenceUtils.setTimerStatus(pkg, remaindSec);
		}
	}
	/**
	 * Cancelling each Timer discards its pending task and ends its thread. The map is then
	 * emptied.
	 */
	private void clearTimers(){
		if(timers!=null&&timers.size()>0){
			Iterator<Entry<TaskInfo, Timer>> iterator = timers.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<TaskInfo, Timer> entry = iterator.next();
				Timer timer = entry.getValue();
				timer.cancel();
			}
			timers.clear();
		}
	}

	/**
	 * Schedules the countdown and ends right away; the wait itself happens on the Timer's thread.
	 */
	class MyThread extends Thread{
		private TaskInfo info;
		public MyThread(TaskInfo task){
			info=task;
		}
		@Override
		public void run() {
			runningCountDown(info);
		}
	}

	/**
	 * Blocks in checkAppRunning until the flag for its task's package is no longer TRUE.
	 */
	class MyCheckRunningThread extends Thread{
		private TaskInfo info;
		public MyCheckRunningThread(TaskInfo task){
			info=task;
		}
		@Override
		public void run() {
			checkAppRunning(info);
		}
	}
}
