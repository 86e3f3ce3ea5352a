/*
 * Shows one task's details and drives it from start to submission or cancellation. The task,
 * commodity and goods id come from a Bundle, either through the constructor or from saved state,
 * into mTaskInfo. onCreateView registers two local broadcast receivers, then initView styles the
 * buttons by typeId, taskState and step, and fillData fills the text and image rows. The start
 * button calls commitStartTaskToServer. On status 200 this marks the task started, records a
 * per-package start time, starts WatchDogService, and opens the app, a web page or an APK
 * download. The examine button calls commitExamineTastToServer, which can first route through the
 * image picker, onActivityResult, uploadScreen and uploadCallback. The start time in
 * SharePreferenceUtils and the isCommonUseFinished flag decide when submitting is allowed.
 */
package com.solralix.moneytree.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.moneytree.AdvertiseActivity;
import com.solralix.moneytree.ClipPictureActivity;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.MoneyTreeShareActivity;
import com.solralix.moneytree.R;
import com.solralix.moneytree.SharePreferenceUtils;
import com.solralix.moneytree.UploadCallable;
import com.solralix.moneytree.UploadCallable.UploadCallback;
import com.solralix.moneytree.analytics.Analytic;
import com.solralix.moneytree.entity.CommodityDetial;
import com.solralix.moneytree.entity.TaskInfo;
import com.solralix.moneytree.entity.UploadFile;
import com.solralix.moneytree.service.WatchDogService;
import com.solralix.request.BaseJsonRequest;
import com.solralix.request.impl.InitRequest;
import com.solralix.util.CameraUtil;
import com.solralix.util.Configs;
import com.solralix.util.DialogMag;
import com.solralix.util.Utils;
import com.solralix.util.dLog;
import com.solralix.util.pickerview.lib.DensityUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

import static com.solralix.moneytree.MoneyTreeApplication.app;
import static com.solralix.moneytree.MoneyTreeApplication.checkAPP;
import static com.solralix.moneytree.MoneyTreeApplication.getDeviceId_2;
import static com.solralix.moneytree.MoneyTreeApplication.resources;
import static com.solralix.moneytree.MoneyTreeApplication.screenheight;
import static com.solralix.moneytree.MoneyTreeApplication.screenwidth;
import static com.solralix.moneytree.MoneyTreeApplication.user;
import static com.solralix.moneytree.fragment.CommodityDetialFragment.COMMODITY_DETIAL_ID;
import static com.solralix.util.Utils.getRectWidthPicture;
import static com.solralix.util.Utils.getRonudAnglePicture;

/**
 * The lint warning is suppressed because a non-default constructor passes the Bundle. When the
 * framework recreates the fragment it uses the empty constructor, so onCreate restores the same
 * three values from the state saved by onSaveInstanceState.
 */
@SuppressLint("ValidFragment")
public class TaskDetailFragment extends  Fragment{
	/**
	 * Opened lazily in the start click handler; holds the one-time "notification" flag in the
	 * "config" file.
	 */
	private SharedPreferences sp;
	/**
	 * Shown while a screenshot uploads; uploadCallback dismisses it after resubmitting.
	 */
	ProgressDialog progressDialog;
	/**
	 * One intent is reused to start and to stop WatchDogService. Extras are put on it right before
	 * each start, so the service gets the current mTaskInfo.
	 */
	private Intent serviceIntent = new Intent(app, WatchDogService.class);

	/**
	 * Bound to the inflated root view; used both for view lookups in initView and for every ajax
	 * request here.
	 */
	private AQuery mAquery;
	private String Tag = "TaskDetail";
	private TextView mTaskName;
	/**
	 * Receivers match this action and then compare the RECIVER_ARG_PKG extra against mTaskInfo's
	 * app signature.
	 */
	public static String ACTION_MONEYTREE_FINISH_TASK = "com.solralix.moneytree.finished.task";
	public static String RECIVER_ARG_PKG = "pkgname";
	public static String RECIVER_ARG_ISFINISH = "isfinish";
	/**
	 * Shared, mutable task state: click handlers and network callbacks change its step and
	 * taskState in place, and later decisions read the changed values.
	 */
	private TaskInfo mTaskInfo;
	private ImageView mTaskIcon;
	private TextView mTaskDegree, mTaskDisc, mTaskStep, mFinishSum,mTaskStore,mAppSize;
	private LinearLayout llIcons;
	private TextView mStartView, mGiveUpView;
	private TextView mExamineView;
	/**
	 * Set in initView and read by fillData to size the icon URL, so initView must run first.
	 */
	private int iconWidth = 0;
	private String mCommodityID;
	private LinearLayout taskScreen;
	private LinearLayout helpImages;
	private LinearLayout taskShowScreen;
	private View mTaskLine;
	private LinearLayout mTaskShow;
	private CommodityDetial mCommodityDetial;
	public static String ACTION_CAN_COMMIT_TASK = "action.solralix.moneytree.can.commit.task";
	/**
	 * True while a type 8 start request is in flight or its share screen is being opened; a
	 * repeated type 8 click skips sending another start request. Reset in inviteFriends or on an
	 * error status.
	 */
	private boolean isInviting = false;
	/**
	 * Set by either receiver; lets the examine button submit a timed task before its time budget
	 * runs out.
	 */
	private boolean isCommonUseFinished = false;
	/**
	 * Handles finish broadcasts for this task's package. Depending on type and step it advances a
	 * two-step task, cancels the task, or marks normal use as finished.
	 */
	BroadcastReceiver mFinishedTaskReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other packages are ignored; a missing package extra also fails this
			// equals check.
			if (mTaskInfo.getAppSignature().equals(intent.getStringExtra(RECIVER_ARG_PKG)))
				if (intent.getAction().equals(ACTION_MONEYTREE_FINISH_TASK)) {
					// Type 11 in step 1 moves to step 2 and shows the come-back-tomorrow style.
					// commitStartTaskToServer sends this same broadcast after the second step
					// succeeds, and LocalBroadcastManager delivers it later on the main thread.
					if(mTaskInfo.getTypeId() == 11 && mTaskInfo.getStep() == 1){
						mTaskInfo.setStep(2);
						initStartView(2);
					}else if(mTaskInfo.getTypeId() == 17 && !intent.getBooleanExtra(RECIVER_ARG_ISFINISH, false)){
						giveUpTask();
					}else{
						// The continue dialog only exists after a download finished and
						// showContinueUseApp ran. Dismissing it here swaps it for the completion
						// dialog for types 1–4.
						if(mContinueUseAppDialog != null && mContinueUseAppDialog.isShowing()){//只有在dialog已经被showing的情况下才会触发
							mContinueUseAppDialog.dismiss();
							if(mTaskInfo.getTypeId() >=1 && mTaskInfo.getTypeId() <=4){
								showTaskCompleteDiaLog();
							}
						}
						// Reached for every other matching finish, even when no dialog was
						// showing, so a later examine click skips the time check.
						isCommonUseFinished = true;
					}
				}
		}
	};

	/**
	 * Only raises isCommonUseFinished; no package check is made for this action.
	 */
	BroadcastReceiver mCanCommitTaskReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(ACTION_CAN_COMMIT_TASK.equals(intent.getAction())){
				isCommonUseFinished = true;
			}
		}
	};

	/**
	 * Returns the time left of a (playTime + 2) minute budget, measured from the stored start
	 * time, as minutes or seconds text. With playTime 10 the budget is 720 s. Started 300 s ago,
	 * 420 s remain, and 420 > 60 gives "7分钟"; 45 s remaining gives "45秒". Returns null when the
	 * elapsed time is not positive.
	 */
	public String getRemainTime(){
		int remainTime = (int) ((System.currentTimeMillis()-SharePreferenceUtils.getInstallTime(mTaskInfo.getAppSignature()))/1000);
		String s;
		if(remainTime <= 0){
			s = null;
		}else{
			remainTime = (mTaskInfo.getPlayTime() + 2) * 60 - remainTime;
			dLog.d(Tag, "点击提交时剩余时间："+remainTime);
			s = remainTime > 60 ? (remainTime / 60) + "分钟" : remainTime + "秒";
		}
		return s;
	}

	/**
	 * Used by the framework on recreation; fields are then restored in onCreate from the saved
	 * state.
	 */
	public TaskDetailFragment(){

	}

	/**
	 * Reads the same three keys that onSaveInstanceState writes, so both paths fill the fields the
	 * same way.
	 */
	public TaskDetailFragment(Bundle arg) {
		mCommodityDetial = (CommodityDetial) arg.getSerializable("commodity");
		mTaskInfo = (TaskInfo) arg.getSerializable("task");
		mCommodityID = arg.getString(COMMODITY_DETIAL_ID);
	}

	/**
	 * Keeps the task, commodity and goods id, including any step or state changed at runtime,
	 * across recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("task", mTaskInfo);
		outState.putSerializable("commodity", mCommodityDetial);
		outState.putString(COMMODITY_DETIAL_ID, mCommodityID);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		assert savedInstanceState != null;
		// On first creation through the Bundle constructor there is no saved state, and the fields
		// set by the constructor are kept.
		if(savedInstanceState != null) {
			mCommodityDetial = (CommodityDetial) savedInstanceState.getSerializable("commodity");
			mTaskInfo = (TaskInfo) savedInstanceState.getSerializable("task");
			mCommodityID = savedInstanceState.getString(COMMODITY_DETIAL_ID);
		}
	}

	/**
	 * Registers the receivers here and unregisters them in onDestroyView, so each view instance
	 * has exactly one registration. initView runs before fillData because fillData uses the views
	 * and iconWidth that initView sets up.
	 */
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.task_detail_fragment, null);
		taskShowScreen = (LinearLayout) view.findViewById(R.id.ll_task_show_screen);
		taskScreen = (LinearLayout) view.findViewById(R.id.ll_taskscreen);
		helpImages = (LinearLayout) view.findViewById(R.id.ll_helpImages);
		mTaskShow = (LinearLayout) view.findViewById(R.id.ll_task_show);
		mAquery = new AQuery(view);
		IntentFilter filter = new IntentFilter(ACTION_MONEYTREE_FINISH_TASK);
		// Registered on the application-wide LocalBroadcastManager, so only in-process broadcasts
		// reach these receivers.
		LocalBroadcastManager.getInstance(app).registerReceiver(mFinishedTaskReciver, filter);
		IntentFilter ccFilter = new IntentFilter(ACTION_CAN_COMMIT_TASK);
		LocalBroadcastManager.getInstance(app).registerReceiver(mCanCommitTaskReciver,ccFilter);
		initView();
		fillData();
		return view;
	}

	/**
	 * Does nothing when mTaskInfo is null, leaving the layout's default content.
	 */
	private void fillData() {
		if (mTaskInfo != null) {
			// The icon URL is built from the task's pid and the iconWidth computed in initView.
			String iconUrl = getRonudAnglePicture(String.valueOf(mTaskInfo.getPid()), iconWidth, 12, ".jpg");
			Picasso.with(app).load(iconUrl).into(mTaskIcon);
			mTaskName.setText(mTaskInfo.getName());
			double pf_text = mTaskInfo.getPercentageDouble();
			DecimalFormat decimalFormat = new DecimalFormat("#.0");
			String deGreeText;
			// Type 8 uses a different label prefix. Values under 10 are concatenated as a raw
			// double (5.0 gives "5.0"), larger ones go through "#.0" (12.34 gives "12.3").
			if (mTaskInfo.getTypeId() == 8) {
				deGreeText = resources.getString(R.string.contribution_schedule) + "+" + (pf_text < 10 ? pf_text : decimalFormat.format(pf_text)) + "%";
			} else {
				deGreeText = resources.getString(R.string.contribution_pre_schedult) + "+" + (pf_text < 10 ? pf_text : decimalFormat.format(pf_text)) + "%";
			}
			SpannableString spannableString = new SpannableString(deGreeText);
			AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(Utils.sp2px(getActivity(), 18));
			spannableString.setSpan(sizeSpan, 7, deGreeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The degree view shows the raw double, for example 12.5 gives "+12.5%".
			mTaskDegree.setText("+" + pf_text + "%");
			mFinishSum.setText(mTaskInfo.getFinishSum() + "人已完成");
			// When the editor comment is the literal text "null", the plain description is shown
			// instead.
			if (!"null".equals(mTaskInfo.getEditorComment())) {
				mTaskDisc.setText(mTaskInfo.getEditorComment());
			} else {
				mTaskDisc.setText(mTaskInfo.getDescrp());
			}
			mTaskStep.setText(mTaskInfo.getSteps());
			mAppSize.setText("大小: " + mTaskInfo.getSize() + "MB");
			mTaskStore.setText("库存: " + mTaskInfo.getStock() + "个");
			// The overview images field is comma separated. The section becomes visible only when
			// the first entry is neither "null" nor empty. An empty field splits to a single empty
			// entry, so the loop adds nothing.
			String[] splits = mTaskInfo.getOverviewImages().split(",");
			if (splits != null && splits.length > 0 && !"null".equals(splits[0]) && !"".equals(splits[0])) {
				taskShowScreen.setVisibility(View.VISIBLE);
			}
			// Each non-empty entry becomes a 118×196 dp image with a 14 dp left margin. The last
			// array position also gets a 14 dp right margin, so the horizontal row has equal
			// padding at both ends.
			for (int i = 0; i < splits.length; i++) {
				if (!splits[i].equals("")) {
					ImageView imageView = new ImageView(getActivity());
					int imageWidth = DensityUtil.dip2px(getActivity(), 118);
					int imageHeight = DensityUtil.dip2px(getActivity(), 196);
					int margi_left = DensityUtil.dip2px(getActivity(), 14);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth,imageHeight);
					params.leftMargin = margi_left;
					if (i == splits.length - 1) {
						params.rightMargin = margi_left;
					}
					imageView.setLayoutParams(params);
					// Picasso shows the placeholder drawable until the remote image loads into the
					// view.
					Picasso.with(app).load(splits[i]).placeholder(R.drawable.helpimage).into(imageView);
					taskScreen.addView(imageView);
				}
			}

			// Help images follow the same rules, but their URLs are resized through
			// getRectWidthPicture to the screen width. When the row is shown, the divider line is
			// hidden.
			String[] split = mTaskInfo.getHelpImages().split(",");
			if (split != null && split.length > 0 && !"null".equals(split[0]) && !"".equals(split[0])) {
				mTaskLine.setVisibility(View.GONE);
				mTaskShow.setVisibility(View.VISIBLE);
			}
			for (int i = 0; i < split.length; i++) {
				if (!split[i].equals("")) {
					ImageView imageView = new ImageView(getActivity());
					int imageWidth = DensityUtil.dip2px(getActivity(), 118);
					int imageHeight = DensityUtil.dip2px(getActivity(), 196);
					int margi_left = DensityUtil.dip2px(getActivity(), 14);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth,imageHeight);
					params.leftMargin = margi_left;
					if (i == split.length - 1) {
						params.rightMargin = margi_left;
					}
					imageView.setLayoutParams(params);

					String pisctureUrl = getRectWidthPicture(split[i], screenwidth, ".jpg");
					dLog.d(Tag, pisctureUrl);
					Picasso.with(app).load(pisctureUrl).placeholder(R.drawable.helpimage).into(imageView);
					helpImages.addView(imageView);
				}
			}
		}

	}

	/**
	 * Looks up all views through mAquery and sets the button labels for the task's type and state.
	 * It then attaches the start, examine and give-up handlers, which branch on typeId again when
	 * clicked.
	 */
	private void initView() {
		mAquery.id(R.id.title).getTextView()
				.setText(resources.getString(R.string.task_detail));
		// The icon is a fixed fraction of the screen width and is kept square by giving its height
		// the same value.
		iconWidth = (int) (screenwidth * 0.15297906F);
		mTaskIcon = mAquery.id(R.id.iv_task_icon).getImageView();
		mTaskStore = mAquery.id(R.id.tv_task_store).getTextView();
		mTaskIcon.getLayoutParams().width = iconWidth;
		mTaskIcon.getLayoutParams().height = iconWidth;
		mTaskLine = mAquery.id(R.id.task_detail_line).getView();
		mTaskName = mAquery.id(R.id.tv_task_name).getTextView();
		llIcons = (LinearLayout)mAquery.id(R.id.ll_icons).getView();
		mTaskDegree = mAquery.id(R.id.tv_task_degree).getTextView();
		mTaskDisc = mAquery.id(R.id.tv_task_detail_name).getTextView();
		mTaskStep = mAquery.id(R.id.tv_task_step).getTextView();
		mFinishSum = mAquery.id(R.id.tv_task_finishPerson).getTextView();
		mAppSize  = mAquery.id(R.id.tv_app_size).getTextView();
		mStartView = mAquery.id(R.id.tv_start).getTextView();
		mExamineView = mAquery.id(R.id.tv_examine).getTextView();
		mGiveUpView = mAquery.id(R.id.action_view).getTextView();

		// Give-up starts out visible; it is hidden again below for types 12, 8 and 14.
		mGiveUpView.setVisibility(View.VISIBLE);
		mGiveUpView.setText("放弃");

		if (mTaskInfo != null) {
			// Types 8 and 14 are checked automatically, so the examine label is not clickable.
			// Once started (state 10), the start label changes to a continue text, and type 8
			// shows its invite count.
			if(mTaskInfo.getTypeId() == 8 || mTaskInfo.getTypeId() == 14){
				mExamineView.setText(resources.getString(R.string.auto_examine_task));
				mExamineView.setClickable(false);
				if(mTaskInfo.getTaskState() == 10){
					if(mTaskInfo.getTypeId() == 8){
						mStartView.setText(resources.getString(R.string.cotinue_invite));
						mExamineView.setText(String.format(resources.getString(R.string.has_sucessed_invite), mTaskInfo.getShareInviteNum()));
					}else if(mTaskInfo.getTypeId() == 14){
						mStartView.setText(resources.getString(R.string.cotinue_sun));
					}
				}

			}else if(mTaskInfo.getTypeId() == 11){
				// For type 11 the start label and style come only from the current step.
				initStartView(mTaskInfo.getStep());
			}else if(mTaskInfo.getTypeId() == 12){//无需显示提交任务和放弃任务
				mExamineView.setVisibility(View.GONE);
				mGiveUpView.setVisibility(View.GONE);
			}else{
				// A screenshotStatus of 1 means submitting needs an uploaded image, so the label
				// asks for a screenshot upload.
				if(mTaskInfo.getScreenshotStatus() == 1){
					mExamineView.setText(resources.getString(R.string.upload_screenshot));
				}else{
					mExamineView.setText(resources.getString(R.string.examine_task));
				}
			}
		}
		// The icon row and size text appear only for types 1 through 4.
		if(mTaskInfo.getTypeId() >= 1 && mTaskInfo.getTypeId() <=4){
			llIcons.setVisibility(View.VISIBLE);
			mAppSize.setVisibility(View.VISIBLE);
		}
		else {
			llIcons.setVisibility(View.GONE);
			mAppSize.setVisibility(View.GONE);
		}


		// Dispatches by typeId on every click. Types 11 (step 3) and 14 may reach a path where
		// this listener was replaced by initStartView's own listener.
		mStartView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the first start click ever, a daily reminder alarm is scheduled. The flag is
				// then cleared, so the alarm is set only once while the preference is kept.
				if(sp == null){
					sp = getActivity().getSharedPreferences("config",Context.MODE_PRIVATE);
				}
				if(sp.getBoolean("notification", true)){
					Log.e("notification",""+sp.getBoolean("notification", false));
					notificationRemind();
					sp.edit().putBoolean("notification", false).commit();
				}
				// Types 1–4, 16 and 17 disable the button before the request so a second tap
				// cannot send a duplicate start.
				switch (mTaskInfo.getTypeId()) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 16:
					case 17:

						mStartView.setClickable(false);
						commitStartTaskToServer(false);
						break;
					// For type 8 the labels are updated right away, without waiting for the server
					// reply.
					case 8:
						if(!isInviting){
							commitStartTaskToServer(true);
						}
						mStartView.setText(resources.getString(R.string.cotinue_invite));
						mExamineView.setText(String.format(resources.getString(R.string.has_sucessed_invite), mTaskInfo.getShareInviteNum()));
						break;
					case 11:
						// Type 11 behaves by step: 0 starts, 2 and 4 only show a toast, and 3
						// starts a new trial with the watchdog.
						switch (mTaskInfo.getStep()) {
							case 0:// 未开始
								mStartView.setClickable(false);
								commitStartTaskToServer(false);
								break;
							case 2:
								Toast.makeText(app, resources.getString(R.string.please_come_tomorrow_again), Toast.LENGTH_SHORT).show();
								break;
							case 3:// 请试用**分钟
								mStartView.setText("请试用" + mTaskInfo.getPlayTime() + "分钟");
								mStartView.setClickable(false);
								Analytic.onAnalyticEvent("start_app_task");
								startTestApp(true);
								break;
							case 4:// 任务完成
								Toast.makeText(app, resources.getString(R.string.task_has_finished), Toast.LENGTH_SHORT).show();
								break;
						}
						break;
					// Type 12 makes no start request; it opens AdvertiseActivity with the task and
					// goods id.
					case 12:
						Intent picIntent = new Intent(getActivity(), AdvertiseActivity.class);
						picIntent.putExtra("task_info", mTaskInfo);
						picIntent.putExtra("goods_id", mCommodityID);
						getActivity().startActivity(picIntent);
						break;
					case 13:
						commitStartTaskToServer(false);
						break;
					case 15:{
						commitStartTaskToServer(false);
						break;
					}
					// Type 14 by state: 0 sends a start request and relabels, 10 opens the order
					// list again, and any other state only shows a toast.
					case 14: {
						if (mTaskInfo.getTaskState() == 0) {
							mStartView.setText(resources.getString(R.string.cotinue_sun));
							mExamineView.setText(String.format(resources.getString(R.string.auto_examine_task), mTaskInfo.getSunOkNum()));
							mExamineView.setClickable(false);
							commitStartTaskToServer(false);
						} else if (mTaskInfo.getTaskState() == 10) {
							Toast.makeText(getActivity(), "晒单已开始，继续晒去吧！", Toast.LENGTH_LONG).show();
							startOrderManager();
						} else {
							Toast.makeText(getActivity(), "您已晒光了哦，继续加油吧！", Toast.LENGTH_LONG).show();
						}
						break;
					}

					// Any typeId without a case here shows the illegal-task message.
					default:
						Toast.makeText(getActivity(), resources.getString(R.string.illegal_task), Toast.LENGTH_LONG).show();
						break;
				}
			}
		});

		// The listener is attached only when the examine label is not the auto-examine text. A
		// started type 8 task has the invite-count label, so it gets the listener and then hits
		// the toast branch.
		if(!resources.getString(R.string.auto_examine_task).equals(mExamineView.getText())){
			mExamineView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mTaskInfo.getTypeId() == 8){//分享任务

						Toast.makeText(app, resources.getString(R.string.has_not_yes_invite), Toast.LENGTH_SHORT).show();
						return;
					}
					// Types 13 and 15 go straight to submission, with no timing or install check.
					if(mTaskInfo.getTypeId() == 13 || mTaskInfo.getTypeId() == 15){
						commitExamineTastToServer();
						return;
					}
					// Timed tasks may submit once a receiver flagged them finished, or once more
					// than (playTime + 2) minutes passed since the recorded start while the app is
					// still installed.
					if(mTaskInfo.getPlayTime() > 0){
						if(!(isCommonUseFinished ||
								(isTimeTo15(mTaskInfo.getAppSignature()) && checkAPP(mTaskInfo.getAppSignature())))){
							Toast.makeText(app, resources.getString(R.string.commit_time_remain), Toast.LENGTH_SHORT).show();
							return;
						}else{
							String mark = null;
							// Type 11 in step 2 is blocked with a come-back-tomorrow message even
							// after the time check passes.
							if(mTaskInfo.getTypeId() == 11 && mTaskInfo.getStep() == 2){
								mark  = "明天才可以提交哦";

							}else{

								// Logs and reports which condition let the manual submission
								// through.
								if(isCommonUseFinished){
									dLog.writeToSdLog("###########试用任务手动提交111111111");
									Analytic.onAnalyticEvent("task_hand_has_finish");
								}
								else{
									dLog.writeToSdLog("############试用任务手动提交222222222222222222");
									Analytic.onAnalyticEvent("task_hand_no_finish");
								}
							}

							if(null != mark){
								Toast.makeText(app,mark, Toast.LENGTH_SHORT).show();
							}else{

								// Type 11 in step 1 finishes its second step through the start
								// endpoint; everything else uses the submit endpoint.
								if(mTaskInfo.getTypeId() == 11 && mTaskInfo.getStep() == 1){
									commitStartTaskToServer(false);
								}else{
									commitExamineTastToServer();
								}
							}
						}
					}else{
						// Tasks without play time only need the app to be installed to submit.
						if (checkAPP(mTaskInfo.getAppSignature())) {
							commitExamineTastToServer();
						} else {
							Toast.makeText(app, resources.getString(R.string.has_not_finish_task), Toast.LENGTH_SHORT).show();
						}
					}
					}
			});
		}

		// A task that is not started (state other than 10) just closes the activity. A started
		// task asks for confirmation first: one dialog button calls giveUpTask and the other
		// dismisses the dialog.
		mGiveUpView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if(mTaskInfo.getTaskState() != 10){//任务未开始可以直接返回
					getActivity().finish();
					return;
				}

				DialogMag.buildChioceDialog(getActivity(), null, resources.getString(R.string.confirm_give_up_task),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								giveUpTask();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								dialog.dismiss();
							}
						}, resources.getString(R.string.cancel),
						resources.getString(R.string.ok)).show();
			}
		});
		// Started tasks other than types 8, 14 and 11 show the time-limit label and stay
		// unclickable. Minutes are limitTime / 60 / 2 in integer math: 1800 gives 15, and 1790
		// gives 29 / 2 = 14.
		if (mTaskInfo != null && mTaskInfo.getTaskState() == 10 && mTaskInfo.getTypeId() != 8
				&& mTaskInfo.getTypeId() != 14&& mTaskInfo.getTypeId() != 11) {
			mStartView.setText(String.format(resources.getString(R.string.limit_15_minutes), mTaskInfo.getLimitTime() / 60 / 2));
			mStartView.setClickable(false);
		}

		// Types 8 and 14 cannot be given up here; their examine label is restyled as a
		// green-on-white button.
		if(mTaskInfo != null && (mTaskInfo.getTypeId() == 8
				|| mTaskInfo.getTypeId() == 14)){
			mGiveUpView.setVisibility(View.GONE);
			mExamineView.setTextColor(resources.getColor(R.color.app_task_list_green));
			mExamineView.setBackgroundResource(R.drawable.btn_white_selector);
		}

	}

	/**
	 * Schedules a repeating wake-up alarm that broadcasts the "CONTINUE_TASK" action. It first
	 * fires one day from now and then every day.
	 */
	private void notificationRemind(){
		Intent intent = new Intent("CONTINUE_TASK");
		PendingIntent pi = PendingIntent.getBroadcast(getActivity(),0,intent,0);
		AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pi);
	}

	/**
	 * Opens the task's app URL in a viewer; any failure, for example no activity to handle it,
	 * ends in a toast.
	 */
	private void openWeb(){
		try {
			Uri uri = Uri.parse(mTaskInfo.getAppUrl());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}catch (Exception e){
			Toast.makeText(app,"打开浏览器失败！",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * When isStartService is true, it records the start time and starts WatchDogService with the
	 * task and goods id before launching. If the package has no launch intent, starting the
	 * activity fails and the catch runs. An app that is not installed then gets a download prompt;
	 * the decline path shows the step 1 label.
	 */
	private void startTestApp(boolean isStartService) {
		if (isStartService) {
			safeStartTime(mTaskInfo.getAppSignature(), System.currentTimeMillis());
			serviceIntent.putExtra("taskInfo", mTaskInfo);
			serviceIntent.putExtra(COMMODITY_DETIAL_ID, mCommodityID);
			getActivity().startService(serviceIntent);
		}

		try {
			Intent launchIntent = getActivity().getPackageManager()
					.getLaunchIntentForPackage(mTaskInfo.getAppSignature());
			getActivity().startActivity(launchIntent);
		} catch (Exception e) {
			if (!checkAPP(mTaskInfo.getAppSignature())) {
				DialogMag.buildChioceDialog(getActivity(),
						resources.getString(R.string.prompt),
						resources.getString(R.string.app_fail_please_down_or_not),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Starts the worker-thread download first, then shows the dialog
								// whose views the progress handler updates.
								downLoadApp();
								showDownloadDialog();

							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								initStartView(1);
							}
						}, resources.getString(R.string.cancel),
						resources.getString(R.string.ok)).show();
			}

		}
	}

	/**
	 * Sets the start label and style for a type 11 step from 0 to 4; unknown steps change nothing.
	 */
	private void initStartView(int step) {
		switch (step) {
			case 0:// 未开始
				mStartView.setText(resources.getString(R.string.start_task));
				break;
			case 1:// 请试用十五分钟
				mStartView.setTextColor(resources.getColor(R.color.app_theme_red));
				mStartView.setBackgroundResource(R.drawable.stroke_round_red_bg);
				// Uses the same limitTime / 60 / 2 minute label as the other started tasks.
				mStartView.setText(String.format(resources.getString(R.string.limit_15_minutes), mTaskInfo.getLimitTime() / 60 / 2));
				mStartView.setClickable(false);
				break;
			case 2:// 请明天再来
				mStartView.setClickable(false);
				mStartView.setBackgroundResource(R.drawable.stroke_round_gray_bg);
				mStartView.setTextColor(resources.getColor(R.color.app_gray_font));
				mStartView.setText(resources.getString(R.string.please_tomorrow_come));
				break;
			case 3:// 请试用**分钟
				mStartView.setText(resources.getString(R.string.click_start_again));
				// Replaces the listener set in initView, so from here on a tap only relabels,
				// disables the button and restarts the trial with the watchdog.
				mStartView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mStartView.setText(String.format(resources.getString(R.string.please_trial_few_minutes), mTaskInfo.getPlayTime()));
						mStartView.setClickable(false);
						startTestApp(true);
					}
				});
				break;
			case 4:// 任务完成
				mStartView.setText(resources.getString(R.string.task_finished));
				break;
			default:
				break;
		}
	}


	/**
	 * Cancels the task on the server with uid, token and task id. On status 200 it shows the
	 * message, stops the watchdog and stores -1 as the start time. A null response shows a network
	 * error. Whatever the result, the hosting activity is finished if still attached.
	 */
	private void giveUpTask() {
		String url = "https://api.service.example/v/task/canceltaskv2.json";
		HashMap<String, String> parmas = new HashMap<>();
		parmas.put("uid", user.getUid());
		parmas.put("token", user.getToken());
		parmas.put("taskid", String.valueOf(mTaskInfo.getId()));
		String giveUpUrl = Utils.buildURL(parmas, url);
		dLog.d(Tag, url);
		mAquery.ajax(giveUpUrl, BaseJsonRequest.class, new AjaxCallback<BaseJsonRequest>(){
			@Override
			public void callback(String url, BaseJsonRequest object, AjaxStatus status) {
				if(object != null ){
					if(object.getStatus() == 200){
						Toast.makeText(app, object.getMessage(), Toast.LENGTH_SHORT).show();
						stopWatchDog();
						safeStartTime(mTaskInfo.getAppSignature(),-1);
					}
				}else{
					Toast.makeText(app, resources.getString(R.string.net_wrong), Toast.LENGTH_SHORT).show();
				}
				if(getActivity() != null)
					getActivity().finish();
			}
		},new BaseJsonRequest(){

			@Override
			public void parse(JSONObject json) {
				parseBaseConstructure(json);
			}
		});
	}

	/**
	 * Builds share text and opens MoneyTreeShareActivity. At 100 percent one formatted title is
	 * used; otherwise Random picks one of three title patterns (0, 1 or 2) built from the
	 * commodity short name and the percent. The target page is keyed by uid, and the thumbnail is
	 * requested at 200×200.
	 */
	@SuppressLint("StringFormatMatches")
	private void inviteFriends(String ugid) {
		String title = "";
		String desc = resources.getString(R.string.share_desc);
		if (InitRequest.getPercent() == 100) {
			title = String.format(resources.getString(R.string.share_100_title), mCommodityDetial.getShortName());
		} else {
			int randomDigit = new Random().nextInt(3);
			switch (randomDigit) {
				case 0:
					title = resources.getString(R.string.share_get_part_for_support1)
							+ mCommodityDetial.getShortName()
							+ resources.getString(R.string.share_get_part_for_support2)
							+ InitRequest.getPercent()
							+ resources.getString(R.string.share_get_part_for_support3);
					break;
				case 1:
					title = mCommodityDetial.getShortName()
							+ resources.getString(R.string.share_free_get)
							+ InitRequest.getPercent()
							+ resources.getString(R.string.share_get_part_for_support3);
					break;
				case 2:
					title = mCommodityDetial.getShortName()
							+ resources.getString(R.string.share_free_get_for_support4)
							+ InitRequest.getPercent() + "%";
					break;
				default:
					break;
			}
		}
		String url = Configs.BASE_WEB_URL + "share/user/"
				+ user.getUid() + "/show.html";

		Intent intent = new Intent(getActivity(), MoneyTreeShareActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("content", desc);
		intent.putExtra("targetUrl", url);
		String iconUrl = Utils.getRectHeightPicture(String.valueOf(mCommodityDetial.getThumb()), 200, 200, 1, ".jpg");
		intent.putExtra("imageUrl", iconUrl);
		getActivity().startActivity(intent);
		// Clears the flag so a later type 8 click sends a new start request.
		isInviting = false;
	}
	/**
	 * Id of the uploaded screenshot returned by the upload. 0 means none yet, which makes
	 * submission open the image picker first.
	 */
	private int targetPicId = 0;
	/**
	 * Sends the start request. For type 11, the otheruid parameter carries step 0 or 1. On status
	 * 200 the task is marked started, and then either the invite flow, the type 11 second-step
	 * finish, or the timer and app/web/download flow runs. Other statuses show a prompt chosen by
	 * code.
	 */
	private void commitStartTaskToServer(final boolean isInvition) {
		dLog.writeToSdLog("点击开始按钮...");
		isInviting=isInvition;
		String url = "https://api.service.example/v/task/start.json";
		HashMap<String, String> parmas = new HashMap<>();
		parmas.put("uid", user.getUid());
		parmas.put("token", user.getToken());
		parmas.put("taskid", String.valueOf(mTaskInfo.getId()));
		parmas.put("goodsid", mCommodityID);
		if(mTaskInfo.getTypeId() == 11){
			if(mTaskInfo.getStep() == 0){
				parmas.put("otheruid","0");
			}else if(mTaskInfo.getStep() == 1){
				parmas.put("otheruid","1");
			}
		}
		String taskUrl = Utils.buildURL(parmas, url);
		dLog.d(Tag, url);
		mAquery.ajax(taskUrl, BaseJsonRequest.class, new AjaxCallback<BaseJsonRequest>() {
			@Override
			public void callback(String url, BaseJsonRequest object, AjaxStatus status) {
				if (object != null) {
					dLog.e("startTask", "response code:" + object.getStatus());
					dLog.writeToSdLog("response code:" + object.getStatus());
					if (object.getStatus() == 200) {
						// Marking state 10 locally makes the give-up button ask for confirmation
						// from now on.
						mTaskInfo.setTaskState(10);//任务已开始

						if (!isInvition) {
							mStartView.setText(String.format(resources.getString(R.string.limit_15_minutes), mTaskInfo.getLimitTime() / 60 / 2));
							if(mTaskInfo.getTypeId() == 11) {
								// The second step of type 11 counts as finished once the server
								// accepts it. The code broadcasts the finish, zeroes the start
								// time and timer status, stops the watchdog, and returns before
								// any timer starts.
								if(mTaskInfo.getStep() == 1){//第二步直接提交
									Intent intent = new Intent(ACTION_MONEYTREE_FINISH_TASK);
									intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
									intent.putExtra(RECIVER_ARG_PKG, mTaskInfo.getAppSignature());
									LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
									Toast.makeText(app,"提交成功!",Toast.LENGTH_SHORT).show();
									safeStartTime(mTaskInfo.getAppSignature(),0);
									SharePreferenceUtils.setTimerStatus(mTaskInfo.getAppSignature(),0);
									stopWatchDog();//如果此时watchDog还在运作就把他stop掉
									return;
								}else if(mTaskInfo.getStep() == 0){

									// After the first type 11 start the step becomes 1, which the
									// next start request sends as otheruid 1.
									mTaskInfo.setStep(1);//第一步试用

								}


							}

							// Types 13, 14, 15 and 17 run no timer. For the others the watchdog is
							// started, and then the start time and a timer status of -1 are stored
							// for the package.
							if (mTaskInfo.getTypeId() != 13 && mTaskInfo.getTypeId() != 14 && mTaskInfo.getTypeId() != 15 && mTaskInfo.getTypeId() != 17) {
								dLog.writeToSdLog("开始计时服务前");
								serviceIntent.putExtra("taskInfo", mTaskInfo);
								serviceIntent.putExtra(COMMODITY_DETIAL_ID, mCommodityID);
								getActivity().startService(serviceIntent);
								safeStartTime(mTaskInfo.getAppSignature(),System.currentTimeMillis());
								SharePreferenceUtils.setTimerStatus(mTaskInfo.getAppSignature(), -1);
								dLog.writeToSdLog("开始计时服务后");
							}

							// After the timer setup, type 14 opens the order list, type 17 opens
							// AdvertiseActivity, type 15 opens the web page, and the rest download
							// or launch the app.
							if (mTaskInfo.getTypeId() == 14) {
								startOrderManager();
							} else if (mTaskInfo.getTypeId() == 17) {
								Intent picIntent = new Intent(getActivity(), AdvertiseActivity.class);
								picIntent.putExtra("task_info", mTaskInfo);
								picIntent.putExtra("goods_id", mCommodityID);
								getActivity().startActivity(picIntent);
							} else {
								if (mTaskInfo.getTypeId() == 11){
									mStartView.setText(String.format(resources.getString(R.string.limit_15_minutes), mTaskInfo.getLimitTime() / 60 / 2));
								}
								mStartView.setClickable(false);
								if (mTaskInfo.getTypeId() == 15) {
									openWeb();
								}else if (!checkAPP(mTaskInfo.getAppSignature())) {
									downLoadApp();
									showDownloadDialog();
								} else {
									// The service was already started above, so the app is
									// launched without starting it again.
									startTestApp(false);
								}
							}

						} else {
							// The invite path opens the share screen instead of starting a timer.
							inviteFriends(object.getAvailableJsonObject().optString("ugid"));
						}
					} else{
						// Maps error statuses to prompts: 403 means cleared, 404/411/412 mean out
						// of stock, and 415/419 have registration-specific wording only for types
						// 13 and 15.
						switch (object.getStatus()){
							case 403:
								Utils.showPromoteDialog(getActivity(), resources.getString(R.string.task_has_clear), false, null);
								break;
							case 404:
							case 411:
							case 412:
								Utils.showPromoteDialog(getActivity(),"库存不足了，亲！",false,null);
								break;
							case 415:
								if(mTaskInfo.getTypeId() == 13 ||
										mTaskInfo.getTypeId() == 15){
									Utils.showPromoteDialog(getActivity(), "请求注册服务器失败!", false, null);
								}else{
									Utils.showPromoteDialog(getActivity(), "请稍后再试！", false, null);
								}
								break;
							case 419:
								if(mTaskInfo.getTypeId() == 13 ||
										mTaskInfo.getTypeId() == 15){
									Utils.showPromoteDialog(getActivity(), "您已经注册过了!", false, null);
								}else{
									Utils.showPromoteDialog(getActivity(), "请稍后再试！", false, null);
								}
								break;
							case 600:
								Utils.showPromoteDialog(getActivity(), "请稍后再试！", false, null);
								break;
							default:
								Utils.showPromoteDialog(getActivity(), resources.getString(R.string.task_has_start), false, null);
								break;
						}
						isInviting=false;}
				}
			}
		},new BaseJsonRequest(){
			@Override
			public void parse(JSONObject json) {
				parseBaseConstructure(json);
			}
		});
	}

	/**
	 * Replaces the activity's container with the bask-list order fragment and adds the change to
	 * the back stack. commitAllowingStateLoss lets this run from a network callback even after
	 * state was saved, without throwing.
	 */
	private void startOrderManager(){
		Bundle bundle = new Bundle();
		bundle.putInt("request_type",OrderManagerFragment.REQUEST_TYPE_BASK_LIST);
		OrderManagerFragment orderManagerFragment = new OrderManagerFragment(bundle);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.container, orderManagerFragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}



	/**
	 * Submits a finished task. When a screenshot is required but none is uploaded, it either asks
	 * the user to start first (the start label still reads start_task) or opens the image picker
	 * with request code 200. The picker result leads back here with targetPicId set.
	 */
	private void commitExamineTastToServer() {
		//截图/上传
		if(mTaskInfo.getScreenshotStatus() == 1 && targetPicId <= 0){//需要截图且尚未上传图片则进这里
			if(getResources().getString(R.string.start_task).equals(mStartView.getText().toString())){//任务未开始的状态
				Toast.makeText(app,"请先开始任务",Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 200);
			}
			return;
		}

		String url = "https://api.service.example/v/task/submit.json";
		HashMap<String, String> parmas = new HashMap<>();
		parmas.put("uid", user.getUid());
		parmas.put("token", user.getToken());
		parmas.put("taskid", String.valueOf(mTaskInfo.getId()));
		parmas.put("goodsid", mCommodityID);
		// Sends the device id along with the user, task and goods ids.
		parmas.put("device", getDeviceId_2());

		// The uploaded image id is sent only for tasks that require a screenshot.
		if(mTaskInfo.getScreenshotStatus() == 1 && targetPicId > 0)
		parmas.put("targetPicId", String.valueOf(targetPicId));

		String examineUrl = Utils.buildURL(parmas, url);
		dLog.d(Tag, url);
		mAquery.ajax(examineUrl, BaseJsonRequest.class,
				new AjaxCallback<BaseJsonRequest>() {
					@Override
					public void callback(String examineUrl, BaseJsonRequest object, AjaxStatus status) {
						if(object != null){
							dLog.i("TAG","TestExce:mtid:"+mTaskInfo.getId()+" mCid:"+mCommodityID);
							// Types 13 and 15 get status-specific toasts. Any status not listed
							// also resets targetPicId, so the next submission asks for a new
							// image.
							if(mTaskInfo.getTypeId() == 13 || mTaskInfo.getTypeId() == 15){
								if(object.getStatus() == 411){
									Toast.makeText(app, "您还没有注册哦！", Toast.LENGTH_SHORT).show();
								}else if(object.getStatus() == 415){
									Toast.makeText(app, "请求注册服务器失败！", Toast.LENGTH_SHORT).show();
								}else if(object.getStatus() == 200){
									Toast.makeText(app, "注册成功！", Toast.LENGTH_SHORT).show();
								}else if(object.getStatus() == 1){
									Toast.makeText(app, "未上传截图！", Toast.LENGTH_SHORT).show();
								}else if(object.getStatus() == 2){
									Toast.makeText(app, "截图对比失败！", Toast.LENGTH_SHORT).show();
								}else{
									targetPicId = 0;
									Toast.makeText(app, object.getMessage(), Toast.LENGTH_SHORT).show();
								}

							}else{
								// For other types, any non-empty message resets targetPicId and
								// stores -1 as the start time. With -1 the elapsed time in
								// isTimeTo15 becomes very large, so the time check passes
								// afterwards.
								if(!"".equals(object.getMessage()) && object.getMessage()!=null){
									targetPicId = 0;
									safeStartTime(mTaskInfo.getAppSignature(), -1);
									Toast.makeText(app, object.getMessage(), Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(app, "网络异常，请稍后再试！", Toast.LENGTH_SHORT).show();
								}
							}

							// Only status 200 stops the watchdog; types 1–4 then offer to
							// uninstall the app.
							if(object.getStatus() ==200){
								stopWatchDog();
								if(mTaskInfo.getTypeId() >=1 && mTaskInfo.getTypeId() <=4){
									showTaskCompleteDiaLog();
								}
							}
						}
					}
				},new BaseJsonRequest(){
					@Override
					public void parse(JSONObject json) {
						parseBaseConstructure(json);
					}
				});
	}

	/**
	 * Dialogs are created on first use and reused; their listeners are set again on every show.
	 */
	Dialog mContinueUseAppDialog;
	Dialog mCompleteDialog;
	/**
	 * Both the close icon and the continue text only dismiss. The finish receiver also dismisses
	 * this dialog when the task completes.
	 */
	private void showContinueUseApp(){
		if(mContinueUseAppDialog == null){
			View view = View.inflate(getActivity(), R.layout.continue_dialog, null);
			mContinueUseAppDialog = new Dialog(getActivity(), R.style.dialog);
			mContinueUseAppDialog.setContentView(view);
		}

		ImageView iv_close = (ImageView) mContinueUseAppDialog.findViewById(R.id.iv_close_continuedialog);
		iv_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mContinueUseAppDialog.dismiss();
			}
		});

		TextView tvContinueApp = (TextView)mContinueUseAppDialog.findViewById(R.id.continue_app);
		tvContinueApp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mContinueUseAppDialog.dismiss();
			}
		});

		mContinueUseAppDialog.show();
	}

	Dialog mDownloadDialog;
	/**
	 * Written by the download thread and read later by installAPK to find the same file.
	 */
	private String savePath;
	private ProgressBar pbDownload;
	private TextView downloadProcess;
	/**
	 * Written by the download thread and read by the handler on the main thread for each
	 * DOWNLOADING message.
	 */
	private int mProgress;
	/**
	 * Message codes for mUpdateProgressHandler: DOWNLOADING updates the progress views, and
	 * DOWNLOAD_FINISH installs and then shows the continue dialog.
	 */
	private static final int DOWNLOADING = 1;
	private static final int DOWNLOAD_FINISH = 2;
	/**
	 * Set by the close icon and checked on every loop pass of the download thread; cleared when a
	 * new download starts.
	 */
	private boolean mIsCancel = false;
	private Uri downLoadUri;

	/**
	 * The back key is consumed, so only the close icon dismisses the dialog, and that also cancels
	 * the download. Progress is shown on a 0–100 scale.
	 */
	private void showDownloadDialog(){
		if(mDownloadDialog == null){
			View view = View.inflate(getActivity(), R.layout.download_dialog, null);
			mDownloadDialog = new Dialog(getActivity(), R.style.dialog);
			mDownloadDialog.setContentView(view);
		}

		mDownloadDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					return true;
				}
				return false;
			}
		});
		ImageView iv_close = (ImageView) mDownloadDialog.findViewById(R.id.iv_close_processdialog);
		iv_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDownloadDialog.dismiss();
				mIsCancel = true;
			}
		});

		TextView downloadName= (TextView)mDownloadDialog.findViewById(R.id.tv_download_name);
		downloadProcess = (TextView)mDownloadDialog.findViewById(R.id.tv_progress);
		TextView downloadSize = (TextView)mDownloadDialog.findViewById(R.id.tv_download_size);
		downloadName.setText("下载\"" + mTaskInfo.getName() + "\"APP");
		downloadSize.setText(mTaskInfo.getSize() + "MB");
		pbDownload = (ProgressBar)mDownloadDialog.findViewById(R.id.pb_download);
		pbDownload.setMax(100);

		mDownloadDialog.show();
	}

	/**
	 * Shows the reward percentage and task name. Closing finishes the activity; the delete option
	 * first starts uninstalling the app, then finishes.
	 */
	private void showTaskCompleteDiaLog(){
		if(mCompleteDialog == null){
			View view = View.inflate(getActivity(), R.layout.complete_dialog, null);
			mCompleteDialog = new Dialog(getActivity(), R.style.dialog);
			mCompleteDialog.setContentView(view);
		}
		ImageView iv_close = (ImageView) mCompleteDialog.findViewById(R.id.iv_close_comlpetedialog);
		iv_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mCompleteDialog.dismiss();
				getActivity().finish();
			}
		});

		TextView tvGetProcess= (TextView)mCompleteDialog.findViewById(R.id.complete_notice);
		tvGetProcess.setText("任务完成,共获得" + mTaskInfo.getPercentageDouble() + "奖励\n"
				+ "是否删除\"" + mTaskInfo.getName()+ "\"?");
		TextView tvDeleteApp = (TextView)mCompleteDialog.findViewById(R.id.delete_app);
		tvDeleteApp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				uninstallAPK();
				mCompleteDialog.dismiss();
				getActivity().finish();
			}
		});

		mCompleteDialog.show();
	}
	/**
	 * 停止watchDog
	 */
	private void stopWatchDog() {
		// Stops the service only when SharePreferenceUtils reports no timer and the fragment is
		// still attached to an activity.
		if(SharePreferenceUtils.isTimerNull() && serviceIntent != null && getActivity() != null){
			getActivity().stopService(serviceIntent);
		}
	}

	/**
	 * 下载apk
	 */
	private void downLoadApp() {
		mIsCancel = false;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// 判断SDCard是否存在并且可读可写
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						// 获取SDCard目录
						File sdPath = Environment.getExternalStorageDirectory();
						savePath = sdPath + "/moneyTreeDownLoad/";
						// 取得下载地址
						String apkUrl = mTaskInfo.getAppUrl();

						File dir = new File(savePath);
						if (!dir.exists() || !dir.isDirectory()) {
							dir.mkdirs();
						}
						HttpURLConnection conn = (HttpURLConnection) new URL(
								apkUrl).openConnection();
						conn.connect();
						InputStream is = conn.getInputStream();
						int length = conn.getContentLength();
						// 创建apk文件
						File apkFile = new File(savePath, mTaskInfo.getName()
								+ ".apk");
						FileOutputStream fos = new FileOutputStream(apkFile);
						int count = 0;
						// 缓存
						byte buf[] = new byte[1024];
						// 写入到文件中
						while (!mIsCancel) {
							int numread = is.read(buf);
							count += numread;
							// 计算进度条的当前位置
							mProgress = (int) (((float) count / length) * 100);
							// 更新进度条
							mUpdateProgressHandler.sendEmptyMessage(DOWNLOADING);

							if (numread < 0) {
								// 下载完成
								mUpdateProgressHandler.sendEmptyMessage(DOWNLOAD_FINISH);
								break;
							}else{
								fos.write(buf, 0, numread);
							}
						}// 点击取消就停止下载.
						fos.close();
						is.close();

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	/**
	 * 更新进度条
	 *
	 */
	private Handler mUpdateProgressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case DOWNLOADING:
					pbDownload.setProgress(mProgress);
					downloadProcess.setText("下载中 " + mProgress + "%");
					break;
				// Finishing dismisses the progress dialog, launches the installer, and shows the
				// continue dialog that the finish receiver can later replace.
				case DOWNLOAD_FINISH:
					mDownloadDialog.dismiss();
					installAPK();
					showContinueUseApp();
					break;
			}
		}
	};

	/**
	 * 安装APK文件.
	 *
	 */
	protected void installAPK() {
		File apkFile = new File(savePath, mTaskInfo.getName() + ".apk");
		if (!apkFile.exists()) {
			return;
		}// 通过Intent安装APK文件

		Intent intent = new Intent(Intent.ACTION_VIEW);
		downLoadUri = Uri.parse("file://" + apkFile.toString());
		intent.setDataAndType(downLoadUri,
				"application/vnd.android.package-archive");
		getActivity().startActivity(intent);
	}

	/**
	 * Asks the system to uninstall the package named by the task's app signature.
	 */
	protected void uninstallAPK() {
		Uri packageUri = Uri.parse("package:" + mTaskInfo.getAppSignature());
		Intent intent = new Intent(Intent.ACTION_DELETE,packageUri);
		getActivity().startActivity(intent);
	}

	/**
	 * Unregisters both receivers so a destroyed view no longer reacts to broadcasts; onCreateView
	 * registers them again for a new view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(mFinishedTaskReciver);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(mCanCommitTaskReciver);
		dLog.writeToSdLog("taskDetail被销毁喽...");
	}


	/**
	 * Stores a per-package time value: the current millis when a trial starts, 0 after a two-step
	 * finish, and -1 after a cancel or some submit responses.
	 */
	public void safeStartTime(String pkgName , long time){
		SharePreferenceUtils.setInstallTime(pkgName, time);
	}

	/**
	 * True once strictly more than (playTime + 2) minutes have passed since the stored start. With
	 * playTime 15 that is over 1020 s, so exactly 1020 s still returns false.
	 */
	public boolean isTimeTo15(String pkgName){
		long iTime = SharePreferenceUtils.getInstallTime(pkgName);
		long detSec = (System.currentTimeMillis() - iTime) / 1000;
		return detSec > (mTaskInfo.getPlayTime() + 2)  * 60;
	}
	/**
	 * Request code 200 is the screenshot picker. On success it shows a progress dialog, resolves
	 * the file path and uploads it. Cancel, first-user results and any other request code all show
	 * the cancelled toast.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {
				progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.uploading), true);
				Uri uri = data.getData();
				String path = CameraUtil.getPath(getActivity(), uri);
				uploadScreen(path);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(app, "您取消了上传图片", Toast.LENGTH_SHORT).show();
			} else if (resultCode == Activity.RESULT_FIRST_USER) {
				Toast.makeText(app, "您取消了上传图片", Toast.LENGTH_SHORT).show();
			}
		} else{
			Toast.makeText(app, "您取消了上传图片", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stores the returned image id and submits again; the screenshot gate now passes, and the id
	 * goes into the request.
	 */
	private UploadCallback uploadCallback = new UploadCallback() {

		@Override
		public void callback(UploadFile mUploadFile) {

			targetPicId = mUploadFile.getMid();
			Log.e("Upload", "upload success:" + targetPicId);
			commitExamineTastToServer();
			progressDialog.dismiss();

		}
	};

	/**
	 * Re-saves an image through Utils.saveBitmap when either side is larger than the screen, then
	 * uploads that path on the shared executor. UploadCallable reports back through
	 * uploadCallback.
	 */
	private void uploadScreen(String path) {
		if (!(path.endsWith("jpg") || path.endsWith("png") || path.endsWith("JPG") || path.endsWith("PNG")
				|| path.endsWith("JPEG") || path.endsWith("jpeg"))) {
			Toast.makeText(app, "只支持jpg和png格式的图片", Toast.LENGTH_SHORT).show();
			Toast.makeText(app, "只支持jpg和png格式的图片", Toast.LENGTH_SHORT).show();
		}
		BitmapFactory.Options opts = Utils.validatePictureSize(path);
		if (opts != null && (opts.outHeight > screenheight || opts.outWidth > screenwidth)) {
			path = Utils.saveBitmap(path);
		}

		UploadFile mUploadFile = new UploadFile();
		mUploadFile.setPath(path);
		mUploadFile.setUploadUrl("http://upload.service.example/save.json");
		MoneyTreeApplication.executorService.submit(new UploadCallable(
				mUploadFile, uploadCallback));
	}

	/**
	 * Opens ClipPictureActivity with the given path under request code 400.
	 */
	private void clipPictrue(String path) {
		Intent intent = new Intent(getActivity(), ClipPictureActivity.class);
		intent.putExtra("pic_uri", path);
		startActivityForResult(intent, 400);
	}

}
