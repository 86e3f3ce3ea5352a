/*
 * Feeds a ListView of TaskInfo rows made of two kinds: tab headers, marked by isTab, and task
 * rows. Header rows show the tab name, a task count and a red total-reward percentage. Task rows
 * show an icon, the name, a status line and a percentage badge whose text, colour and visibility
 * depend on taskState, typeId and everyDayTime. Each task row gets a click listener that walks a
 * fixed chain of checks and ends in a toast, a prompt dialog or one of the four
 * TaskCallBackListener methods. The textOne field and the lazily opened preferences are shared
 * across rows, and the first sign-in tap schedules a daily reminder alarm exactly once.
 */
package com.solralix.moneytree.adapter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.moneytree.entity.TaskInfo;
import com.solralix.util.Utils;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TaskListAdapter extends BaseAdapter{

	private Context mContext;
	private ArrayList<TaskInfo> mTasks;

	/**
	 * Icon edge in pixels as a fixed fraction of screen width, e.g. 0.15297906 * 1080 truncates to
	 * 165.
	 */
	private int width = (int) (0.15297906F * MoneyTreeApplication.screenwidth);
	private TaskCallBackListener mTaskCallBack;
	//签到任务的文字
	private String textOne;

	private SharedPreferences sp;

	public TaskListAdapter(Context mCtx,ArrayList<TaskInfo> Tasks,TaskCallBackListener taskCallBack){
		this.mContext = mCtx;
		this.mTasks = Tasks;
		this.mTaskCallBack = taskCallBack;
	}


	@Override
	public int getItemViewType(int position) {
		TaskInfo info = mTasks.get(position);


		if (info.isTab) {


			return 0;
		}
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		// Two types let the ListView hand back only a recycled view of the same kind, so the
		// getTag casts in getView match the holder stored there.
		return 2;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return mTasks.get(position);
	}

	@Override
	public int getCount() {
		return mTasks==null?0:mTasks.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		switch (type) {
			case 1:
				ViewHolder holder;
				// A view is inflated and its holder built only when none is recycled; otherwise
				// the holder stored in the tag is reused.
				if(convertView==null){
					holder = new ViewHolder();
					convertView = View.inflate(mContext, R.layout.exchange_task_item, null);
					holder.icon = (ImageView) convertView.findViewById(R.id.iv_item_icon);
					holder.icon.getLayoutParams().width = width;
					holder.icon.getLayoutParams().height = width;
					holder.iconDisc = (ImageView) convertView.findViewById(R.id.iv_task_icon_disc);
					holder.name = (TextView) convertView.findViewById(R.id.tv_item_name);
					holder.allowance = (TextView) convertView.findViewById(R.id.tv_item_allowance);
					holder.iconNew = (ImageView) convertView.findViewById(R.id.iv_new);
					holder.iconOffical = (ImageView) convertView.findViewById(R.id.icon_offical);
					holder.tvOffical = (TextView) convertView.findViewById(R.id.tv_offical);
					holder.taskTime = (TextView) convertView.findViewById(R.id.tv_item_time);
					holder.degree = (TextView) convertView.findViewById(R.id.tv_item_degree);
					convertView.setTag(holder);
				}else{
					holder = (ViewHolder) convertView.getTag();
				}

				final TaskInfo info = mTasks.get(position);


				// Same fraction as the width field, passed as the pixel size requested for the
				// round-corner icon URL.
				int iconWidth = (int) (0.15297906F * MoneyTreeApplication.screenwidth);
				String iconUrl = Utils.getRonudAnglePicture(String.valueOf(info.getPid()), iconWidth,18, ".jpg");
				Picasso.with(mContext).load(iconUrl).into(holder.icon);
				holder.name.setText(info.getName());
				if(info.getTypeId()==7){
					textOne = info.getTextOne();
				}
				// Branch order matters: typeIds 7 to 9 are handled first even if their refresh
				// time lies in the future, and only later rows check everyDayTime, then the typeId
				// 1 to 4 range.
				if (info.getTypeId()>=7&&info.getTypeId()<=9) {
					holder.allowance.setVisibility(View.GONE);
					holder.taskTime.setText(info.getTextOne());
					holder.iconNew.setVisibility(View.GONE);
					holder.tvOffical.setVisibility(View.GONE);
					holder.iconOffical.setVisibility(View.GONE);
				}else if (info.getEveryDayTime()>0&&info.getEveryDayTime()>System.currentTimeMillis()) {

					holder.allowance.setVisibility(View.VISIBLE);
					holder.allowance.setText(info.getTextOne());

					Calendar mCalendar=Calendar.getInstance();
					mCalendar.setTimeInMillis(info.getEveryDayTime());
					// Hour is read in the device's default time zone, e.g. a refresh time at 15:30
					// shows "今日15:00更新任务".
					int hour=mCalendar.get(Calendar.HOUR_OF_DAY);

					holder.taskTime.setText("今日"+hour+":00更新任务");
					holder.iconNew.setVisibility(View.VISIBLE);
					holder.tvOffical.setVisibility(View.GONE);
					holder.iconOffical.setVisibility(View.GONE);
				}else if (info.getTypeId()>=1&&info.getTypeId()<=4) {
					holder.allowance.setVisibility(View.VISIBLE);
					holder.allowance.setText(info.getTextOne());
					holder.taskTime.setText("预计花费"+info.getTaskTime()+"分钟");

					holder.iconNew.setVisibility(View.GONE);
					holder.tvOffical.setVisibility(View.VISIBLE);
					holder.iconOffical.setVisibility(View.VISIBLE);
				}else {
					holder.allowance.setVisibility(View.VISIBLE);
					holder.allowance.setText(info.getTextOne());
					holder.taskTime.setText("预计花费"+info.getTaskTime()+"分钟");
					holder.iconNew.setVisibility(View.GONE);
					holder.tvOffical.setVisibility(View.GONE);
					holder.iconOffical.setVisibility(View.GONE);
				}
				double pf_text;
				// A completed typeId 8 task shows getPerc; every other row shows
				// getPercentageDouble.
				if (info.getTaskState() == 20 && info.getTypeId() == 8) {
					pf_text = info.getPerc();
				} else {
					pf_text = info.getPercentageDouble();
				}

				DecimalFormat decimalFormat =new DecimalFormat("#.0");
				// Values under 10 print as the raw double, e.g. 5.0 gives "+5.0%"; 10 and above go
				// through "#.0", e.g. 12.34 gives "+12.3%".
				holder.degree.setText("+"+(pf_text < 10 ? pf_text : decimalFormat.format(pf_text))+"%");
				// Reset before the checks below, because a recycled view may still show the
				// completed mark from an earlier row.
				holder.iconDisc.setVisibility(View.GONE);
				// A future refresh time makes the badge gray; otherwise state 0 is red, state 10
				// is green with its text replaced, and any other state is gray with the completed
				// mark shown only for 20.
				if (info.getEveryDayTime()>0&&info.getEveryDayTime()>System.currentTimeMillis()) {
					holder.degree.setTextColor(mContext.getResources().getColor(R.color.app_gray_font));
					holder.degree.setBackgroundResource(R.drawable.stroke_rectangle_gray);
				}else {
					if (info.getTaskState()==0) {
						//任务还未做
						holder.degree.setTextColor(mContext.getResources().getColor(R.color.app_theme_red));
						holder.degree.setBackgroundResource(R.drawable.stroke_rectangle_red);
					}
					else if(info.getTaskState()==10){
						//进行中
						holder.degree.setTextColor(mContext.getResources().getColor(R.color.app_task_list_green));
						holder.degree.setBackgroundResource(R.drawable.stroke_rectangle_green);
						holder.degree.setText(mContext.getResources().getString(R.string.task_in_starting));
					}else{
						if (info.getTaskState() == 20) {  //任务是否完成
							holder.iconDisc.setVisibility(View.VISIBLE);
						}
						holder.degree.setTextColor(mContext.getResources().getColor(R.color.app_gray_font));
						holder.degree.setBackgroundResource(R.drawable.stroke_rectangle_gray);
					}
				}


				// A zero percentage hides the badge, and a tap only says the sign-in reward has
				// reached its limit.
				if(pf_text==0){

					holder.degree.setVisibility(View.GONE);

					convertView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Toast.makeText(mContext, "你的签到奖励已到上限，可以完成别的任务来领取奖品", Toast.LENGTH_SHORT).show();
						}
					});

				}else{
					holder.degree.setVisibility(View.VISIBLE);
					if (info.getEveryDayTime()>0&&info.getEveryDayTime()>System.currentTimeMillis()) {
						convertView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Utils.showPromoteDialog(mContext, "任务还没更新", false, null);
							}
						});
					}else{
						convertView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The first matching check wins; e.g. a state 20 task of typeId 12
								// skips the finished dialog and, if stock is not 0, reaches the
								// switch and calls commonTaskCallBack.
								if ((info.getTaskState()==20 || info.getTaskState()==40) && info.getTypeId() == 7) {
									// Shows the shared textOne, which comes from the most recently
									// bound sign-in row, not necessarily from this one.
									Toast.makeText(mContext, ""+textOne, Toast.LENGTH_SHORT).show();
								} else if (info.getTaskState()==20 && info.getTypeId() == 8){
									String up;
									// An uplimit of 0 falls back to showing "60%" in the
									// invitation-limit dialog.
									if (info.getUplimit() == 0 || "".equals(info.getUplimit())) {
										up = "60"+"%";
									} else {
										up = info.getUplimit()+"%";
									}
									String text = String.format(MoneyTreeApplication.resources.getString(R.string.invitation_has_max),up);
									Utils.showPromoteDialog(mContext, text, false, null);
								} else if (info.getStock() == 0&&info.getTaskState()!=10 ) {
									//数量已达上限
									Utils.showPromoteDialog(mContext, MoneyTreeApplication.resources.getString(R.string.task_has_no_num), false, null);
								} else if (info.getTaskState()==20 && info.getTypeId() != 12) {
									//任务已完成
									Utils.showPromoteDialog(mContext, MoneyTreeApplication.resources.getString(R.string.task_has_finished), false, null);
								}else if (info.getTaskState()==30) {
									//非本人不可做
									Utils.showPromoteDialog(mContext, MoneyTreeApplication.resources.getString(R.string.task_cant_do), false, null);
								}else if (info.getTaskState()==40 && info.getTypeId() != 12) {
									//其他人已领取
									Utils.showPromoteDialog(mContext, MoneyTreeApplication.resources.getString(R.string.task_others_do), false, null);
								}else{
									// Only tasks that passed every blocking check reach here;
									// typeIds 5, 6 and any value outside those listed end in the
									// update-required toast.
									switch (info.getTypeId()) {
										case 1:
										case 2:
										case 3:
										case 4:
										case 8:
										case 11:
										case 12:
										case 13:
										case 14:
										case 15:
										case 16:
										case 17:
										case 18:
										case 19:
										case 20:
										case 21:
											mTaskCallBack.commonTaskCallBack(info);
											break;
										case 7:
											mTaskCallBack.signTaskCallBack(info);
											// Preferences are opened on the first sign-in tap and
											// kept in the field for later taps.
											if (sp == null) {
												sp = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
											}
											// The flag defaults to true, so the first sign-in tap
											// schedules the reminder and stores false, and later
											// taps skip it; commit writes the flag synchronously
											// before the listener returns.
											if (sp.getBoolean("notification", true)) {
												Log.e("notification","" +sp.getBoolean("notification", false));
												notificationRemind();
												sp.edit().putBoolean("notification", false).commit();
											}
											break;
										case 9:
											mTaskCallBack.newUserTaskCallBack(info);
											break;
										case 10:
											mTaskCallBack.startAppTaskCallBack(info);
											break;
										default:
											Toast.makeText(mContext, MoneyTreeApplication.resources.getString(R.string.task_wrong_please_update), Toast.LENGTH_SHORT).show();
											break;
									}
								}
							}
						});
					}
				}

				break;
			case 0:
				HeaderHolder hHolder;
				if(convertView==null){
					hHolder = new HeaderHolder();
					// Header rows use their own layout, so a header never recycles a task row's
					// view.
					convertView = View.inflate(mContext, R.layout.exchange_task_itme1, null);
					hHolder.name = (TextView) convertView.findViewById(R.id.tv_list_tittle);
					hHolder.countpct = (TextView) convertView.findViewById(R.id.tv_list_countpct);
					convertView.setTag(hHolder);
				}else{
					hHolder = (HeaderHolder) convertView.getTag();
				}
				hHolder.name.setText( mTasks.get(position).tabName);
				// Two fixed decimals, e.g. a percent of 3.5 shows as "3.50".
				DecimalFormat df = new DecimalFormat("######0.00");
				double d= mTasks.get(position).percent;
				hHolder.countpct.setText(((TaskInfo)getItem(position)).count+"个任务,共奖励:");
				// The percentage is appended as HTML so that only the number and % appear in red
				// after the plain count text.
				hHolder.countpct.append(Html.fromHtml("<font color="+"#ff0000"+">"+df.format(d)+"%</font>"));

				break;
		}

		return convertView;
	}

	/**
	 * getView calls these methods only after none of the blocking checks in the click listener
	 * matched: common tasks, new-user tasks (typeId 9), start-app tasks (typeId 10) and sign-in
	 * tasks (typeId 7).
	 */
	public interface TaskCallBackListener{
		public void commonTaskCallBack(TaskInfo info);
		public void newUserTaskCallBack(TaskInfo info);
		public void startAppTaskCallBack(TaskInfo info);
		public void signTaskCallBack(TaskInfo info);
	}

	static class ViewHolder{
		ImageView icon;
		ImageView iconDisc;
		TextView name;
		TextView taskTime;
		TextView allowance;
		TextView degree;
		ImageView iconNew;
		ImageView iconOffical;
		TextView tvOffical;
	}



	static class HeaderHolder{
		TextView name;
		TextView countpct;
	}
	/**
	 * 签到任务提醒
	 */
	private void notificationRemind(){
		// The alarm delivers a broadcast with action CONTINUE_TASK, sent through a PendingIntent
		// with request code 0.
		Intent intent = new Intent("CONTINUE_TASK");
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// The first alarm fires a day from now and then repeats every day,
		// waking the device. The same action and request code give the same PendingIntent, so a
		// repeated call replaces the earlier alarm instead of adding a second one.
		am.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,pi);

	}
}
