/*
 * Runs a two-step phone login. The first screen takes a phone number and agreement consent. It
 * then switches to a verification-code screen, starts a 60-second resend countdown and requests an
 * SMS code. On submit, login() starts a worker thread that runs loginToS, which sends the number,
 * the code and an encrypted bundle of device identifiers, then fetches init data and reports back
 * to the UI through mHandler messages. Identifiers are gathered once in onCreate by
 * getMobileDevice, and the server's hideData reply is saved by putAmbush for later runs to read
 * back.
 */
package com.solralix.moneytree;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.moneytree.analytics.AnalyticBaseActivity;
import com.solralix.moneytree.db.UserInfoManager;
import com.solralix.moneytree.fragment.WebFragment;
import com.solralix.request.BaseJsonRequest;
import com.solralix.request.impl.InitRequest;
import com.solralix.util.Configs;
import com.solralix.util.DES3Utils;
import com.solralix.util.DialogMag;
import com.solralix.util.LoginHelper;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.security.Key;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LoginActivity extends AnalyticBaseActivity {
	AQuery mAquery;
	/**
	 * Message codes for mHandler; loginToS sends exactly one of them from the worker thread after
	 * each login attempt.
	 */
	static final int MSG_LOGIN_SUCCESS = 1;
	static final int MSG_LOGIN_FAIL = 2;
	static final int MSG_SYNCDATA_FAIL = 3;
	public static final String TAG = "LoginActivity";
	EditText mTelNumInput;
	EditText mValiCode;
	TextView mGetCode;

	TextView mAccepArgument;
	ImageView mAcceptArgumentImg;

	private final String text = "提示：\n1、一个手机号码只允许在iOS或安卓其中一个系统中使用。\n"
			+ "2、第一次登录时手机将会和登录手机号码绑定，更换手机号码将无法登录。\n"
			+ "3、每个手机号码收取验证码最多允许8次，如果超限无法收到，请联系客服。";
	private ProgressDialog progressDialog;
	private TextView back;
	private TextView tittle;
	private RelativeLayout rlCOde;
	private RelativeLayout rlNumber;
	/**
	 * True while the verification-code screen is shown; onBackPressed uses it to return to the
	 * number screen instead of leaving the activity.
	 */
	private boolean is_two = false;
	private LinearLayout llSucess;
	private ImageView ivSucess;
	private ImageView ivFail;
	private LinearLayout llFail;
	private TextView tvSucess;
	private TextView tvFail;
	private LinearLayout llNotice;
	private TextView tvNotice;
	private TextView tvNoticeNumber;
	private TextView tvGetVoice;
	private TextView tvCapion;
	private ImageView IconDel;
	private TextView loginPrompt;
	/**
	 * Consent starts as given; the checkbox image toggles it, and the get-code button refuses to
	 * go on while it is false.
	 */
	private boolean isAcceptArguement = true;

	/**
	 * Filled by getMobileDevice; each stays an empty string if its lookup fails, and the login
	 * button refuses to proceed when the first four are all blank.
	 */
	private String mobileMsi = "";
	private String mobileMei = "";
	private String mobileWifiMac = "";
	private String mobileBluetoothMac = "";
	private String mobileHideData = "";
	public static final String HIDE_IMG_PATH = "System";

	/**
	 * Replaced on every countdown start; surplusTime holds the seconds left and is put back to 60
	 * whenever a countdown ends or is cancelled.
	 */
	Timer timer;
	TimerTask timerTask;
	private int surplusTime = 60;
	private int id = 0;
	private boolean flag = true;
	/**
	 * Retries already made for the current SMS request; getCode allows at most one retry per
	 * request.
	 */
	private int getCodeCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.login_activity);
		this.mAquery = new AQuery(this);
		// Identifier lookup failures are caught so the screen still loads; fields keep whatever
		// values were set before the exception.
		try {
			getMobileDevice();
		} catch (Exception e) {
			e.printStackTrace();
		}

		initViews();
	}

	private void initViews() {

		mAquery.id(R.id.code_help).getTextView()
				.getPaint()
				.setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mAquery.id(R.id.code_help).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, 
						StubActivity.class);
				Bundle bundle = new Bundle();
				
				// The help page opens in StubActivity, which receives the URL and title in a
				// bundle under "bundle" and the fragment class under "fragment".
				bundle.putString(WebFragment.GOTOURL, "http://www.portal.example/user/help");
				bundle.putString(WebFragment.TITLE, MoneyTreeApplication.resources.getString(R.string.app_name));
				intent.putExtra("bundle", bundle);
				intent.putExtra("fragment", WebFragment.class);
				startActivity(intent);
			}
		});
		tittle = mAquery.id(R.id.title).getTextView();
		tvNotice = mAquery.id(R.id.tv_notice).getTextView();
		tvNoticeNumber = mAquery.id(R.id.tv_notice_number).getTextView();
		tvGetVoice = mAquery.id(R.id.tv_get_voice).getTextView();
		tvCapion = mAquery.id(R.id.tv_caption).getTextView();

		tvCapion.setText("提示：\n1、一个手机号码只允许在iOS或安卓其中一个系统中使用。\n"
				+ "2、第一次登录时手机将会和登录手机号码绑定，更换手机号码将无法登录。\n"
				+ "3、每个手机号码收取验证码最多允许8次，如果超限无法收到，请联系客服。");

		IconDel = mAquery.id(R.id.icon_del).getImageView();
		rlCOde = (RelativeLayout) mAquery.id(R.id.rl_code).getView();
		rlNumber = (RelativeLayout) mAquery.id(R.id.rl_number).getView();
		llNotice = (LinearLayout) mAquery.id(R.id.ll_notice).getView();
		
		// The help link is hidden on the number screen and shown only once the code screen is up.
		mAquery.id(R.id.code_help).getTextView().setVisibility(View.GONE);
		llSucess = (LinearLayout) mAquery.id(R.id.ll_login_sucess).getView();
		ivSucess = mAquery.id(R.id.iv_sucess).getImageView();
		tvSucess = mAquery.id(R.id.tv_sucess).getTextView();
		llFail = (LinearLayout) mAquery.id(R.id.ll_login_fail).getView();
		ivFail = mAquery.id(R.id.iv_fail).getImageView();
		tvFail = mAquery.id(R.id.tv_fail).getTextView();
		back = mAquery.id(R.id.back).getTextView();
		
		Drawable addIcon = MoneyTreeApplication.resources.getDrawable(R.drawable.icon_back_h);
		// setCompoundDrawables draws nothing useful without explicit bounds, so the icon is sized
		// to its minimum width and height first.
		addIcon.setBounds(0, 0, addIcon.getMinimumWidth(), addIcon.getMinimumHeight());  
		back.setCompoundDrawables(addIcon, null, null, null);
		back.setVisibility(View.GONE);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(MoneyTreeApplication.resources
				.getString(R.string.load_more));
		mTelNumInput = mAquery.id(R.id.tel_num_input).getEditText();
		mValiCode = mAquery.id(R.id.tel_code_input).getEditText();

		mGetCode = mAquery.id(R.id.get_v_code).getTextView();

		mAccepArgument = mAquery.id(R.id.accept_argument).getTextView();
		mAcceptArgumentImg = mAquery.id(R.id.accept_argument_img)
				.getImageView();

		mAquery.id(R.id.title).visibility(View.VISIBLE)
				.text(MoneyTreeApplication.resources.getString(R.string.login));

		String acceptStr = MoneyTreeApplication.resources
				.getString(R.string.accept_arguement)
				+ MoneyTreeApplication.resources
						.getString(R.string.arguement);
		SpannableString readAcceptArguementSpanStr = new SpannableString(
				acceptStr);
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
				MoneyTreeApplication.resources
						.getColor(R.color.app_theme_blue));
		// The color span starts right after the accept_arguement text, so only the appended
		// agreement title is tinted; if that prefix had 6 characters, characters 6 to the end
		// would be blue.
		readAcceptArguementSpanStr
				.setSpan(foregroundColorSpan,
						MoneyTreeApplication.resources.getString(
								R.string.accept_arguement).length(),
						acceptStr.length(),
						SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		mAccepArgument.setText(readAcceptArguementSpanStr);

		mTelNumInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every edit shows the clear icon and reassigns its listener; nothing here hides
				// the icon again once the field is empty.
				IconDel.setVisibility(View.VISIBLE);
				IconDel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mTelNumInput.setText("");
					}
				});
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		tvGetVoice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: number length, network, emulator or flagged model, then
				// consent; the first failure shows a toast and leaves the number screen as it is.
				if (!validateNum()) {
					Toast.makeText(MoneyTreeApplication.app,
							R.string.telnum_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				if (!NetUtil.getInstance(MoneyTreeApplication.app)
						.checkNetwork()) {
					Toast.makeText(MoneyTreeApplication.app,
							R.string.no_network, Toast.LENGTH_SHORT).show();
					return;
				}
				if (Utils.isEmulator(LoginActivity.this)
						|| Utils.checkModels()) {
					Toast.makeText(
							MoneyTreeApplication.app,
							MoneyTreeApplication.resources
									.getString(R.string.equipment_illegitmacy),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if(!isAcceptArguement){
					Toast.makeText(
							MoneyTreeApplication.app, R.string.accept_arguement,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Set before the views are swapped so that back handling knows the code screen is
				// showing; startCountTime also sends the SMS request.
				is_two = true;
				startCountTime();
				tittle.setText("填写验证码");
				tvGetVoice.setVisibility(View.GONE);
				rlNumber.setVisibility(View.GONE);
				llNotice.setVisibility(View.GONE);
				tvCapion.setVisibility(View.GONE);
				tvNotice.setVisibility(View.VISIBLE);
				tvNoticeNumber.setVisibility(View.VISIBLE);
				rlCOde.setVisibility(View.VISIBLE);
				mAquery.id(R.id.login).getView().setVisibility(View.VISIBLE);
				back.setVisibility(View.VISIBLE);
				mGetCode.setVisibility(View.VISIBLE);
				mAquery.id(R.id.code_help).getTextView().setVisibility(View.VISIBLE);
			}
		});
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restores the number-screen layout exactly as onBackPressed does; startCancleTime
				// then stops the running countdown.
				is_two = false;
				back.setVisibility(View.GONE);
				tittle.setText("登录");
				tvGetVoice.setVisibility(View.VISIBLE);
				rlNumber.setVisibility(View.VISIBLE);
				llNotice.setVisibility(View.VISIBLE);
				tvCapion.setVisibility(View.VISIBLE);
				tvNotice.setVisibility(View.GONE);
				tvNoticeNumber.setVisibility(View.GONE);
				rlCOde.setVisibility(View.GONE);
				mAquery.id(R.id.login).getView().setVisibility(View.GONE);
				mAquery.id(R.id.code_help).getTextView().setVisibility(View.GONE);
				startCancleTime();
			}
		});
		mAquery.id(R.id.login).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!validateNum()) {
					Toast.makeText(MoneyTreeApplication.app,
							R.string.telnum_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				if (!validateCode()) {
					Toast.makeText(MoneyTreeApplication.app,
							R.string.validate_code_empty, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				hintKbTwo();
				// Login is refused with a dialog when all four hardware identifiers are blank; a
				// non-empty hideData alone does not count.
				if (mobileMsi.trim().length() == 0
						&& mobileMei.trim().length() == 0
						&& mobileWifiMac.trim().length() == 0
						&& mobileBluetoothMac.trim().length() == 0) {
					DialogMag.buildEnsureDialog(
							LoginActivity.this,
							MoneyTreeApplication.resources
									.getString(R.string.prompt),
							MoneyTreeApplication.resources
									.getString(R.string.get_imsi_fail),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
				} else {
					login();
				}
			}
		});
		mAcceptArgumentImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isAcceptArguement) {// 同意改为不同意
					mAcceptArgumentImg
							.setImageResource(R.drawable.unaccept_aggrement);
				} else {// 不同意改为同意
					mAcceptArgumentImg
							.setImageResource(R.drawable.accept_aggrement);
				}
				// The flag flips after the image is set, so the branch above tests the state
				// before the tap.
				isAcceptArguement = !isAcceptArguement;
			}
		});
		mAccepArgument.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						StubActivity.class);
				Bundle bundle = new Bundle();
				
				bundle.putString(WebFragment.GOTOURL, "http://api.portal.example/user/agreement");
				bundle.putString(WebFragment.TITLE, MoneyTreeApplication.resources.getString(R.string.app_name));
				intent.putExtra("bundle", bundle);
				intent.putExtra("fragment", WebFragment.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * Hides the soft keyboard only when the input method is active and a focused view has a window
	 * token; otherwise it does nothing.
	 */
	private void hintKbTwo() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()
				&& getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

		}

	}

	@Override
	public void onBackPressed() {
		// Back on the code screen steps back to the number screen and stops the countdown; only on
		// the number screen does it leave the activity.
		if (is_two) {
			is_two = false;
			back.setVisibility(View.GONE);
			tittle.setText("登录");
			tvGetVoice.setVisibility(View.VISIBLE);
			rlNumber.setVisibility(View.VISIBLE);
			llNotice.setVisibility(View.VISIBLE);
			tvCapion.setVisibility(View.VISIBLE);
			tvNotice.setVisibility(View.GONE);
			tvNoticeNumber.setVisibility(View.GONE);
			rlCOde.setVisibility(View.GONE);
			mAquery.id(R.id.login).getView().setVisibility(View.GONE);
			mAquery.id(R.id.code_help).getTextView().setVisibility(View.GONE);
			
			startCancleTime();
		} else {
			super.onBackPressed();
		}
		
	}

	private void startCountTime() {
		// The resend listener is removed first so that taps during the countdown do nothing, and
		// the SMS request goes out before ticking starts.
		mGetCode.setOnClickListener(null);
		getCode();
		timer = new Timer();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				// Decrements on the timer thread and updates views on the UI thread. The first
				// tick runs at 0 ms, so the label shows 59 at once; after 60 ticks the count hits
				// 0, the resend link appears, the count resets to 60 and the timer is cancelled.
				surplusTime--;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (surplusTime <= 0) {
							tvGetVoice.setClickable(true);
							mGetCode.setText("|  ");
							mGetCode.append(Html
									.fromHtml("<font color=#0076FF>重新发送</font>"));
							mGetCode.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// Resending builds a new Timer and sends a new SMS request
									// through the same path.
									startCountTime();
								}
							});
							surplusTime = 60;
							timer.cancel();
						} else {
							mGetCode.setText("|  " + surplusTime + "s后重发");
							mGetCode.setTextColor(Color.parseColor("#FFD1D1D1"));
						}
					}
				});
			}
		};
		timer.schedule(timerTask, 0, 1000);
	}

	private void startCancleTime() {
		// Cancels the running countdown and resets the count to 60, so the next visit to the code
		// screen starts a full minute.
		timer.cancel();
		surplusTime = 60;

		timer = new Timer();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				surplusTime--;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (surplusTime <= 0) {
							tvGetVoice.setClickable(true);
							surplusTime = 60;
							timer.cancel();
						} else {
							mGetCode.setText("|   " + surplusTime + "s后重发");
						}
					}
				});
			}
		};
	}

	private boolean validateNum() {
		String value = mTelNumInput.getText().toString();
		// Accepts any text of 11 or more characters with no digit check; a 10-character entry is
		// rejected.
		return !TextUtils.isEmpty(value) && value.length() >= 11;
	}

	private boolean validateCode() {
		String value = mValiCode.getText().toString();
		// Accepts any code of 4 or more characters.
		return !TextUtils.isEmpty(value) && value.length() >= 4;
	}

	private void getCode() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mobile", mTelNumInput.getText().toString());
		// The number goes in the query string that Utils.buildURL builds, and the request runs
		// asynchronously through AQuery.
		String url = Utils.buildURL(params,
				"https://api.service.example/message/sendmsm.json");

		mAquery.ajax(url, BaseJsonRequest.class,
				new AjaxCallback<BaseJsonRequest>() {
					@Override
					public void callback(String url, BaseJsonRequest object,
							AjaxStatus status) {
						super.callback(url, object, status);
						// A null reply or a status other than 200 triggers one retry, but only
						// while more than 10 seconds remain. For example, a failure at 55 seconds
						// with getCodeCount 0 retries with the count at 1; a second failure resets
						// the count to 0 and stops.
						if (object == null || object.getStatus() != 200) {
							// 失败时在剩余时间充足的情况下重试一次
							if (getCodeCount < 1 && surplusTime > 10) {
								getCodeCount++;
								getCode();
							} else {
								getCodeCount = 0;
							}
							return;
						}
						getCodeCount = 0;

					}
				}, new BaseJsonRequest() {

					@Override
					public void parse(JSONObject json) {
						parseBaseConstructure(json);
					}

				});
	}

	private void login() {
		// Disabled to block double submission; it is re-enabled here when there is no network, or
		// in mHandler after any result.
		mAquery.id(R.id.login).clickable(false);

		if (!NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
			mAquery.id(R.id.login).clickable(true);
			Toast.makeText(MoneyTreeApplication.app, R.string.no_network,
					Toast.LENGTH_SHORT).show();
		} else {
			if (progressDialog != null) {
				progressDialog.show();
			}
			// Uses its own thread because loginToS makes blocking sync calls; the text fields are
			// read on the UI thread before the thread starts.
			new Thread(new LoginRunnable(mTelNumInput.getText().toString(),
					mValiCode.getText().toString())).start();
		}

	}

	/**
	 * Carries the number and code captured at submit time into the worker thread.
	 */
	class LoginRunnable implements Runnable {
		private String moblieNum;
		private String code;

		LoginRunnable(String moblieNum, String code) {
			this.moblieNum = moblieNum;
			this.code = code;
		}

		@Override
		public void run() {
			loginToS(moblieNum, code);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void loginToS(String mobile, String code) {
		// Runs on the worker thread. The plain fields travel as-is, while the device identifiers
		// travel only inside the encrypted _param value.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mobile", mobile);
		params.put("code", code);
		params.put("platform", "1");
		params.put("pname", Configs.PACKAGE_NAME);
		params.put("packages", MoneyTreeApplication.appPackages);

		JSONObject deviceJsonObj = new JSONObject();
		// A failing put is only logged, so the JSON may lack some keys but is still sent.
		try {
			deviceJsonObj.put("mei", mobileMei);
			deviceJsonObj.put("msi", mobileMsi);
			deviceJsonObj.put("wifiMac", mobileWifiMac);
			deviceJsonObj.put("bluetooth", mobileBluetoothMac);
			deviceJsonObj.put("hideData", mobileHideData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 设备信息加密-----BEGIN
		String des3Key = "DES3_KEY_PLACEHOLDER";
		Key secretKey = DES3Utils.generateSecretKey(des3Key);
		String _param = "";
		try {
			// Order matters: the JSON is turned into bytes with the platform default charset,
			// encrypted, Base64-encoded, trimmed, then URL-encoded as UTF-8. If any step throws,
			// _param is sent as an empty string.
			_param = URLEncoder.encode(
					DES3Utils.encodeBase64(
							DES3Utils.encryptMode(deviceJsonObj.toString()
									.getBytes(), secretKey)).trim(),
					"utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("_param", _param);
		// 设备信息加密--------END

		BaseJsonRequest loginRequest = new BaseJsonRequest() {

			@Override
			public void parse(JSONObject json) {
				// Runs during the sync call. It fills the shared user object from the reply and
				// records its uid as oldUid before the status is checked below.
				parseBaseConstructure(json);
				MoneyTreeApplication.user.parseThis(availableJsonObject);
				MoneyTreeApplication.oldUid = MoneyTreeApplication.user.getUid();
			}

		};
		AjaxCallback<BaseJsonRequest> cb = new AjaxCallback<BaseJsonRequest>();
		cb.url("https://api.service.example/usersecurity/login.json")
				.params(params).type(BaseJsonRequest.class)
				.jsonResult(loginRequest);
		mAquery.sync(cb);
		

		// On status 200 the user is marked logged in and saved, init runs with the new uid and
		// token, and the returned hideData is written to files. An init failure keeps the login
		// but reports MSG_SYNCDATA_FAIL.
		if (loginRequest.getStatus() == 200) {
			MoneyTreeApplication.user.isLogin = 1;
			UserInfoManager.getInstance().updateUserInfo(MoneyTreeApplication.user);

			InitRequest initRequest = init();
			putAmbush(loginRequest.getAvailableJsonObject().optString("hideData"));
			if (initRequest.getStatus() == 200) {
				mHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
			} else {
				MoneyTreeApplication.user.isLogin = 1;
				mHandler.sendEmptyMessage(MSG_SYNCDATA_FAIL);
			}
		} else {
			// The failure message carries the server's text in obj and its status in arg1; only
			// obj is shown.
			Message msg = new Message();
			msg.obj = loginRequest.getMessage();
			msg.arg1 = loginRequest.getStatus();
			msg.what = MSG_LOGIN_FAIL;
			mHandler.sendMessage(msg);
		}
	}

	private InitRequest init() {
		// Must run after a successful login parse, since it reads uid and token from the shared
		// user object; it blocks until the reply is parsed.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", MoneyTreeApplication.user.getUid());
		params.put("token", MoneyTreeApplication.user.getToken());

		String url = Utils.buildURL(params,
				"https://api.service.example/user/init.json");
		InitRequest initRequest = new InitRequest();
		AjaxCallback<InitRequest> cb = new AjaxCallback<InitRequest>();
		cb.url(url).type(InitRequest.class).jsonResult(initRequest);
		mAquery.sync(cb);
		return initRequest;
	}

	/**
	 * Created during activity construction on the main thread, so its messages are handled there.
	 * Every message first re-enables the login button and closes the progress dialog.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			mAquery.id(R.id.login).clickable(true);
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			switch (msg.what) {
			case MSG_SYNCDATA_FAIL:
				Toast.makeText(MoneyTreeApplication.app, "同步任务信息失败",
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOGIN_SUCCESS:
				// The success banner is scheduled to hide after 3000 ms, but the 1000 ms task
				// finishes the activity first. That task broadcasts the login action locally, runs
				// LoginHelper.callback, calls finish, then posts device info.
				MoneyTreeApplication.sumbitDeviceToken();
				llSucess.setVisibility(View.VISIBLE);
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						llSucess.setVisibility(View.GONE);
					}
				}, 3000);

				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent("com.solralix.moneytree.loginaction");
				        LocalBroadcastManager.getInstance(MoneyTreeApplication.app).
				                                 sendBroadcast(intent);
						LoginHelper.callback();
						finish();
                        MoneyTreeApplication.postDeviceInfo();
					}
				}, 1000);

				break;
			case MSG_LOGIN_FAIL:
				// Shows the server's failure text for 3 seconds, then hides the banner.
				tvFail.setText((String) msg.obj);
				llFail.setVisibility(View.VISIBLE);
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						llFail.setVisibility(View.GONE);
					}
				}, 3000);
				break;

			default:
				break;
			}
		}

	};

	/**
	 * 获取手机设备标识信息
	 */
	public void getMobileDevice() {
		// Identifiers come from Utils. hideData is then taken from shared preferences under
		// "system_hide_data" and, if still empty and the SD card is present, from the file "log"
		// in the System folder. Missing folders and empty files are created as a side effect of
		// reading.
		mobileMsi = Utils.getMobileMsi();
		mobileMei = Utils.getMobileMei();

		mobileBluetoothMac = Utils.getBluetoothMac();
		// 需要ACCESS_WIFI_STATE
		mobileWifiMac = Utils.getMobileWifiMacAddress();
		// 读取隐藏sp数据
		// -----------------
		if (SharePreferenceUtils
				.getSystemHideData("system_hide_data") != null
				&& SharePreferenceUtils
						.getSystemHideData("system_hide_data").length() > 0) {
			mobileHideData = SharePreferenceUtils
					.getSystemHideData("system_hide_data");
		}

		// 读取隐藏sp数据-------------- END

		// 读取隐藏文件--------------
		// 判断SDcard是否存
		if ((mobileHideData.equals("") || mobileHideData.length() <= 0)
				&& Utils.checkSDCard()) {
			// 判断环保目录是否存在
			File hideFile = new File(
					Utils.getEnviroFilePath(MoneyTreeApplication.app)
							+ File.separator + HIDE_IMG_PATH);
			String ambushFileName = "log";
			if (!hideFile.exists()) {
				hideFile.mkdir();
			}
			// 读取文件信息
			File ambushFile = new File(hideFile.getPath() + File.separator
					+ ambushFileName);
			if (!ambushFile.exists()) {
				try {
					ambushFile.createNewFile();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			String fileReadStr = Utils.fileRead(ambushFile.getPath());
			// Besides null and empty content, the literal text "null" is treated as no data.
			if ((fileReadStr != null) && (fileReadStr.length() > 0)
					&& (!fileReadStr.equals("null"))) {
				mobileHideData = fileReadStr;
			}

			// 读取隐藏文件--------------
			if (mobileHideData.equals("") || mobileHideData.length() <= 0) {
				// 判断环保目录是否存在
				File hideFileOld = new File(
						Utils.getEnviroFilePath(MoneyTreeApplication.app)
								+ File.separator + ambushFileName);
				// The top-level "log" file is created here if absent, so a later putAmbush finds
				// both files in place.
				if (!hideFileOld.exists()) {
					try {
						hideFileOld.createNewFile();
					} catch (Exception e) {
					}
				}
				if ((hideFileOld.getPath() != null)
						&& (hideFileOld.getPath().length() > 0)) {
					// 读取文件信息
					String fileReadString = Utils.fileRead(ambushFile
							.getPath());
					if ((fileReadString != null) && (fileReadString.length() > 0)
							&& (!fileReadString.equals("null"))) {
						mobileHideData = fileReadString;
					}
				}
			}
		}

		// 读取隐藏文件--------------END
	}

	/**
	 * 保存隐藏数据
	 */
	public void putAmbush(String ambushStr) {
		// 判断SDcard是否存
		if (Utils.checkSDCard()) {
			// 判断环保目录是否存在
			File hideFile = new File(
					Utils.getEnviroFilePath(MoneyTreeApplication.app)
							+ File.separator + HIDE_IMG_PATH);
			// Writes the same string to two files, System/log and a top-level log under
			// Utils.getEnviroFilePath, creating each if missing. Nothing is written when no SD
			// card is present.
			String ambushFileName = "log";
			if (!hideFile.exists()) {
				hideFile.mkdir();
			}
			File ambushFile = new File(hideFile.getAbsolutePath()
					+ File.separator + ambushFileName);
			if (!ambushFile.exists()) {
				try {
					ambushFile.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Writes the string to the System/log file, which getMobileDevice reads back on a
			// later launch when shared preferences are empty.
			Utils.writeContextToFile(ambushFile.getPath(), ambushStr);

			// 旧版本兼容--------------------

			File hideFileOld = new File(
					Utils.getEnviroFilePath(MoneyTreeApplication.app)
							+ File.separator + ambushFileName);
			if (!hideFileOld.exists()) {
				try {
					hideFileOld.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Keeps the top-level copy in step with the System/log copy.
			Utils.writeContextToFile(hideFileOld.getPath(), ambushStr);

			// 旧版本兼容--------------------END
		}
	}
}
