/*
 * Collects the user's gender and birthday on a profile screen, then sends them to the server and
 * opens HomeActivity. The gender icons and the age label feed two fields, mUserGender and
 * userDate, which the start button checks before finishActivity posts them through
 * putDataToServer. Skipping instead bumps a stored skip counter and goes straight home. Once the
 * page is left through either path it is finished, so the back key, which is swallowed, cannot
 * return to it.
 */
package com.solralix.moneytree;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.request.BaseJsonRequest;
import com.solralix.util.DialogMag;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;
import com.solralix.util.pickerview.TimePopupWindow;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class PerfectInfoActivity extends Activity {

	private ImageView mPerInfoW, mPerInfoM;
	/**
	 * 0 means no gender has been picked yet; the icon handlers set 1 for mPerInfoM and 2 for
	 * mPerInfoW, and the start button refuses to continue while it is 0.
	 */
	private int mUserGender = 0;

	private AQuery aQuery;

	private TextView mPerInfoAge,mPerInfoStartApp;

	private ImageView mPerInfoSkip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfect_info);

		aQuery = new AQuery(this);
		initView();
	}

	public void initView() {
		mPerInfoW = aQuery.id(R.id.perfect_info_sex_w).getImageView();
		mPerInfoM = aQuery.id(R.id.perfect_info_sex_m).getImageView();
		mPerInfoAge = aQuery.id(R.id.perfect_info_age_text).getTextView();
		mPerInfoStartApp = aQuery.id(R.id.perfect_info_start_app).getTextView();
		mPerInfoSkip = aQuery.id(R.id.perfect_info_skip).getImageView();

		// The picker is built once here and reused by selectBirthday; its callback is the only
		// place userDate is set.
		pwTime = new TimePopupWindow(this, TimePopupWindow.Type.YEAR_MONTH_DAY);
		pwTime.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {

			@Override
			public void onTimeSelect(Date date) {
				userDate = date;
				int age , year = getDateYear(date);
				Time time = new Time();
				time.setToNow();
				// Age counts whole calendar years only, so a user whose birthday falls later in
				// the current year is shown one year older than they are.
				age =  time.year - year;
				mPerInfoAge.setText(" " + age + "岁    " + getTime(date));
			}
		});

		mPerInfoM.setOnClickListener(clickListener);
		mPerInfoW.setOnClickListener(clickListener);
		mPerInfoAge.setOnClickListener(clickListener);
		mPerInfoStartApp.setOnClickListener(clickListener);
		mPerInfoSkip.setOnClickListener(clickListener);

	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.perfect_info_skip:
				// On confirm the skip counter is incremented and the home screen opened without
				// sending gender or birthday; cancelling leaves the page unchanged.
				DialogMag.buildEnsureDialog2(
						PerfectInfoActivity.this,
						MoneyTreeApplication.resources.getString(R.string.prompt),
						"完善资料有机会获得0元购为你精心定制的任务，确定跳过吗?",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								skipPerferenceInfo();	
								finish();
								startHomeActivity();								
							}
						}).show();


				break;
			case R.id.perfect_info_sex_w:
				changeSelected(mPerInfoW);
				changeUnSelected(mPerInfoM);
				// Each icon fades from its current alpha to its target over 200 ms while the scale
				// animations run alongside.
				alphaAnima(mPerInfoM.getAlpha(), 0.4f, mPerInfoM);
				alphaAnima(mPerInfoW.getAlpha(), 1f, mPerInfoW);
				mUserGender = 2;
				break;
			case R.id.perfect_info_sex_m:
				changeSelected(mPerInfoM);
				changeUnSelected(mPerInfoW);
				alphaAnima(mPerInfoM.getAlpha(), 1f, mPerInfoM);
				alphaAnima(mPerInfoW.getAlpha(), 0.3f, mPerInfoW);
				mUserGender = 1;
				break;
			case R.id.perfect_info_age_text:
				selectBirthday(v);
				break;
			case R.id.perfect_info_start_app:
				if (mUserGender != 0) {
					// The label is only checked for text, not reparsed, so any non-blank label
					// lets the user continue.
					if (mPerInfoAge.getText().toString().trim().length() > 0) {
						finishActivity();
					} else {
						Toast.makeText(MoneyTreeApplication.app, "请选择您的生日",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(MoneyTreeApplication.app, "请选择您的性别",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * Sends uid, token, gender and birthday as parameters folded into the URL by Utils.buildURL.
	 */
	public void putDataToServer(int requestValue) {
		String url = "https://api.service.example/v/userinfo/save.json";
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", MoneyTreeApplication.user.getUid());
		params.put("token", MoneyTreeApplication.user.getToken());
		if (userDate != null) {
			params.put("birthday", getTime(userDate));
		}else {
			// With no picked date a fixed default birthday is sent instead.
			params.put("birthday", "1990-01-01");
		}
		params.put("gender", String.valueOf(mUserGender));
		url = Utils.buildURL(params, url);
		BaseJsonRequest baseJsonRequest = new BaseJsonRequest() {

			@Override
			public void parse(JSONObject json) {
				if (json != null) {
					// Null JSON is ignored; anything else goes to parseBaseConstructure.
					parseBaseConstructure(json);
				}
			}
		};
		aQuery.ajax(url, BaseJsonRequest.class, requestValue,
				new AjaxCallback<BaseJsonRequest>() {

			@Override
			public void callback(String url, BaseJsonRequest object,
					AjaxStatus status) {
				// The callback only defers to the superclass, so the result is not checked here
				// and a failed save is not reported.
				super.callback(url, object, status);
			}
		}, baseJsonRequest);
	}

	public void finishActivity(){
		// finish() only schedules teardown, so the request and the start of HomeActivity below
		// still run.
		finish();
		if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
			putDataToServer(-1);
		}else {
			Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
		startHomeActivity();
	}

	private Date userDate;
	private TimePopupWindow pwTime;

	public void selectBirthday(View view) {
		// The picker opens at the bottom of the screen, preset to the current moment.
		pwTime.showAtLocation(view, Gravity.BOTTOM, 0, 0, new Date());
	}
	/**
	 * Formats as year-month-day, the form used both in the age label and in the request; returns
	 * null for a null date.
	 */
	public String getTime(Date date) {
		String parse = null;
		if (date != null) {
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
			parse = sd.format(date);
		}
		return parse;

	}
	
	/**
	 * Returns 0 for a null date.
	 */
	public int getDateYear(Date date) {
		int year = 0;
		if (date != null) {
			Calendar c = Calendar.getInstance(); 
			c.setTime(date);
			year = c.get(Calendar.YEAR);
		}
		return year;
		
	}
	
	public void startHomeActivity(){
		Intent intent = new Intent(PerfectInfoActivity.this, HomeActivity.class);
		// With FLAG_ACTIVITY_CLEAR_TOP, if HomeActivity is already in the task, the activities
		// above it are closed rather than stacking a new copy on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	// Swallows the back key so the screen can only be left through its buttons
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	public void changeSelected(View view){
		// Pivot is the view's bottom-right corner, so the icon grows up and to the left; width and
		// height are 0 before layout.
		ViewHelper.setPivotY(view, view.getHeight());
        ViewHelper.setPivotX(view, view.getWidth());
        // Enlarges to 110% over 200 ms; the listener callbacks only defer to the superclass.
        ViewPropertyAnimator.animate(view).scaleX(1.1f).scaleY(1.1f).setDuration(200).setListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationCancel(Animator animation) {
				super.onAnimationCancel(animation);
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
			}
		});
	}

	public void changeUnSelected(View view){
		ViewHelper.setPivotY(view, view.getHeight());
        ViewHelper.setPivotX(view, view.getWidth());
        // Restores normal scale, undoing changeSelected on the other icon.
        ViewPropertyAnimator.animate(view).scaleX(1f).scaleY(1f).setDuration(200).setListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationCancel(Animator animation) {
				super.onAnimationCancel(animation);
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
			}
		});
	}

	public void alphaAnima(float from, float to, View view) {

		AlphaAnimation alphaAnima = new AlphaAnimation(from, to);
		// setFillAfter keeps the final alpha after the animation ends, so the faded icon stays
		// dim.
		alphaAnima.setFillAfter(true);
		alphaAnima.setDuration(200);
		view.startAnimation(alphaAnima);
	}
	
	public void skipPerferenceInfo(){
		
		// Reads the stored count and writes it back plus one under the "skip_count" key.
		SharePreferenceUtils.setUserSkipCount("skip_count", SharePreferenceUtils.getUserSkipCount()+1);
	}
}
