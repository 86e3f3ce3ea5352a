/*
 * Shows the signed-in user's profile screen: nickname, phone number, avatar, unread order count
 * and app version, plus rows that open orders, addresses, help, support and about pages. When the
 * global user state says logged in, onCreateView and pull-to-refresh fetch the profile through
 * getUserInfo, and its callback feeds updateUserInfo, which rewires the avatar and nickname taps
 * from login prompts to editing actions; clearUserInfo reverses that. Changing the avatar runs as
 * a chain of activity results: camera (100) or gallery (200) yields a file path, clipPictrue opens
 * cropping (400), uploadHeadface submits the file on the shared executor, and uploadCallback
 * returns to the UI thread and calls updateInfos to save the new avatar id together with the
 * nickname. A local broadcast receiver is registered in onResume and unregistered in onPause, and
 * it keeps the login button visible only while logged out.
 */
package com.solralix.moneytree.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.moneytree.ClipPictureActivity;
import com.solralix.moneytree.IGDialogDownloadNoBackground;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.moneytree.StubActivity;
import com.solralix.moneytree.UploadCallable;
import com.solralix.moneytree.UserActivity;
import com.solralix.moneytree.analytics.Analytic;
import com.solralix.moneytree.entity.UploadFile;
import com.solralix.moneytree.entity.UserInfo;
import com.solralix.request.BaseJsonRequest;
import com.solralix.request.impl.InitRequest;
import com.solralix.request.impl.UserInfoRequest;
import com.solralix.util.CameraUtil;
import com.solralix.util.LoginHelper;
import com.solralix.util.Utils;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class UserInfoFragment extends Fragment {


	/**
	 * Bound to the inflated root view; used for every view lookup and for both ajax calls, in
	 * getUserInfo and updateInfos.
	 */
	private AQuery mAquery;
	private TextView mNick, mTelNum, mOrderCount, mLogin_only, tvVersion;
	private ImageView mHeadface;
	private View headfaceLayout;
	private View mOrder , mCustomService, mAddress;
	/**
	 * Profile from the last successful fetch. It is null before that and after clearUserInfo; the
	 * avatar menu and the nickname editor that read it are only wired up in updateUserInfo, right
	 * after it is set.
	 */
	private UserInfo mUserInfo;
	/**
	 * Camera capture state: written in onContextItemSelected just before the camera launches, then
	 * read in onActivityResult for request 100 to find the photo and register it with MediaStore.
	 */
	private File mydir;
	private long timestamp;
	private String filename;
	private Uri photoUri;
	private LinearLayout appVersion;
	/**
	 * Pull-to-refresh container; its spinner is ended by refreshComplete, either directly when
	 * logged out or at the end of the getUserInfo callback.
	 */
	private PtrFrameLayout mRefreshLayout;


	public static UserInfoFragment newInstance() {
		return new UserInfoFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the layout_* attributes on the XML root are not resolved
		// against the container.
		View view =  inflater.inflate(R.layout.fragment_user_info, null);
		mAquery = new AQuery(view);

		//title
		mAquery.id(R.id.title).text(MoneyTreeApplication.resources.getString(R.string.info));

		mRefreshLayout=(PtrFrameLayout)mAquery.id(R.id.my_refresh_layout).getView();
		// When logged out there is no request to wait for, so the refresh is finished at once;
		// otherwise getUserInfo's callback finishes it.
		mRefreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				if (MoneyTreeApplication.user.isLogin==0) {
					frame.refreshComplete();
				}else {
					getUserInfo();
				}

			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Allows a pull only when the content is scrolled to its top, using the library's
				// default test.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});

		// The ajax callback arrives later, after the lookups below have already filled the view
		// fields that updateUserInfo writes to.
		if (MoneyTreeApplication.user.isLogin==1) {
			getUserInfo();
		}

		mNick = mAquery.id(R.id.nickname).getTextView();
		mTelNum = mAquery.id(R.id.telnum_value).getTextView();
		mHeadface = mAquery.id(R.id.headface).getImageView();
		mOrder = mAquery.id(R.id.order).getView();
		mCustomService = mAquery.id(R.id.custom_service).getView();
		mAddress = mAquery.id(R.id.address).getView();
		mLogin_only = mAquery.id(R.id.login_in).getTextView();
		headfaceLayout = mAquery.id(R.id.headface_layout).getView();
		mOrderCount = mAquery.id(R.id.msg_count).getTextView();
		tvVersion = mAquery.id(R.id.version).getTextView();
		// getVersionName returns null if the package lookup fails, which leaves this label empty.
		tvVersion.setText(getVersionName());
		appVersion = (LinearLayout) mAquery.id(R.id.app_version).getView();
		appVersion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until the global version info is loaded; statuses 2 and 3 open the
				// download dialog with that version object, and any other status shows an "up to
				// date" toast.
				if (MoneyTreeApplication.version != null) {
					if (MoneyTreeApplication.version.getStatus()==2 || MoneyTreeApplication.version.getStatus()==3) {
						Intent i = new Intent(getActivity(), IGDialogDownloadNoBackground.class);
						i.putExtra("version", MoneyTreeApplication.version);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(i);
					}else{
						Toast.makeText(MoneyTreeApplication.app, "已是最新版本", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// The help row opens StubActivity hosting WebFragment, passing the page URL and title in a
		// Bundle under "bundle" and the fragment class under "fragment"; the support row below
		// uses the same pattern.
		mAquery.id(R.id.app_help).getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), StubActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString(WebFragment.GOTOURL, "http://www.portal.example/user/faq.html");
				bundle.putString(WebFragment.TITLE, "常见问题");
				intent.putExtra("bundle", bundle);
				intent.putExtra("fragment", WebFragment.class);
				startActivity(intent);
			}
		});

		// Default avatar until updateUserInfo loads the real one through Picasso.
		mHeadface.setImageDrawable(Utils.getPlaceDrawable(R.drawable.default_head, MoneyTreeApplication.app));

		// The login button is shown only while isLogin is not 1; onResume and loginReceiver repeat
		// this same check.
		if (MoneyTreeApplication.user.isLogin==1) {
			mLogin_only.setVisibility(View.GONE);
		}else {
			mLogin_only.setVisibility(View.VISIBLE);
		}
		mLogin_only.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		// The address list opens from the callback given to LoginHelper.login; CLEAR_TOP reuses an
		// existing UserActivity in the task and clears the activities above it.
		mAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginHelper.login(getActivity(), new LoginHelper.LoginCallback() {
					@Override
					public void loginCallback() {
						Analytic.onAnalyticEvent("user_address");
						Intent intent = new Intent(getActivity(), UserActivity.class);
						intent.putExtra("fragment_name", "address_list_fragment");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
			}
		});

		// Unlike the address row, the analytics event is logged before the login check, so it is
		// counted even if login does not complete.
		mOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytic.onAnalyticEvent("user_order");
				LoginHelper.login(getActivity(), new LoginHelper.LoginCallback() {
					@Override
					public void loginCallback() {
						Intent intent = new Intent(getActivity(), UserActivity.class);
						intent.putExtra("fragment_name", "order_manager_fragment");
						startActivity(intent);
					}
				});

			}
		});

		mAquery.id(R.id.about).getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), UserActivity.class);
				intent.putExtra("fragment_name", UserActivity.ABOUT_FRAGMENT);
				startActivity(intent);
			}
		});

		mCustomService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	String url = "http://www.service.example/share/contact";
				Intent intent = new Intent(getActivity(), StubActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString(WebFragment.GOTOURL, url);
				bundle.putString(WebFragment.TITLE, "QQ交流群");
				intent.putExtra("bundle", bundle);
				intent.putExtra("fragment", WebFragment.class);
				startActivity(intent);
			}
		});

		// Until updateUserInfo replaces these listeners, taps on the avatar, nickname and phone
		// only start login, with no callback.
		headfaceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytic.onAnalyticEvent("user_icon");
				LoginHelper.login(getActivity(), null);
			}
		});

		mNick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytic.onAnalyticEvent("user_nick");
				LoginHelper.login(getActivity(), null);
			}
		});

		mTelNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginHelper.login(getActivity(), null);
			}
		});

		return view;
	}

	/**
	 * Static and built on the application context, so it works even when the fragment is not
	 * attached; it returns the installed package's versionName, or null when the lookup throws.
	 */
	public static String getVersionName() {
		PackageManager packageManager = MoneyTreeApplication.app.getPackageManager();
		String version = null;
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(MoneyTreeApplication.app.getPackageName(), 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Registering here and unregistering in onPause limits button updates to the resumed state, so
	 * visibility is checked again here in case login changed while paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MoneyTreeApplication.app);
		lbm.registerReceiver(loginReceiver, new IntentFilter("com.solralix.moneytree.loginaction"));
		if (MoneyTreeApplication.user.isLogin == 1) {
			mLogin_only.setVisibility(View.GONE);
		}else {
			mLogin_only.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends uid and token as query parameters. On status 200 it refreshes the views, and when the
	 * global orderMsgCount is above zero it broadcasts data.changed so other listeners update
	 * their counts.
	 */
	public void getUserInfo(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", MoneyTreeApplication.user.getUid());
		params.put("token", MoneyTreeApplication.user.getToken());
		String url = Utils.buildURL(params, "https://api.service.example/v/user/detail.json");

		mAquery.ajax(url, UserInfoRequest.class, new AjaxCallback<UserInfoRequest>(){
			@Override
			public void callback(String url, UserInfoRequest object, AjaxStatus status) {
				super.callback(url, object, status);
				if(object!=null&&object.getStatus()==200){
					updateUserInfo(object.getUserInfo());
					if(InitRequest.orderMsgCount>0){
						Intent intent = new Intent("com.solralix.moneytree.data.changed");
						LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(intent);
					}
				}
				// Runs whatever the result, including a null object on network failure, so a
				// pull-to-refresh spinner never hangs; calling it outside a refresh is harmless.
				mRefreshLayout.refreshComplete();
			}
		}, new UserInfoRequest());
	}

	/**
	 * A null profile leaves the screen unchanged; the nickname prompt is shown when the nickname
	 * is empty or the literal text "null".
	 */
	private void updateUserInfo(UserInfo userInfo){
		if(userInfo!=null){
			mUserInfo = userInfo;
			if(TextUtils.isEmpty(mUserInfo.getNickName())||mUserInfo.getNickName().equals("null")){
				mNick.setText("点击设置昵称");
			}else{
				mNick.setText(userInfo.getNickName());
			}
			// The badge mirrors the global count, so a count of 3 shows "3"; zero or a negative
			// count hides it.
			if(InitRequest.orderMsgCount>0){
				mOrderCount.setVisibility(View.VISIBLE);
				mOrderCount.setText(String.valueOf(InitRequest.orderMsgCount));
			}else{
				mOrderCount.setVisibility(View.GONE);
			}
			mTelNum.setText(userInfo.getTelphoneNum());
			// Once real data is shown, tapping the phone number no longer asks for login.
			mTelNum.setOnClickListener(null);
			String headface = Utils.getCirclePicture(userInfo.getHeadface(), MoneyTreeApplication.screenwidth, 1, ".png");
			Picasso.with(MoneyTreeApplication.app).load(headface).placeholder(Utils.getPlaceDrawable(R.drawable.default_head, MoneyTreeApplication.app)).into(mHeadface);

			// Nickname taps now open the edit dialog. Avatar taps open the camera/album menu, or
			// only a toast while an upload is running.
			mNick.setOnClickListener(new ModifyUserInfoClickListener2());
			headfaceLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isUploading){
						Toast.makeText(MoneyTreeApplication.app, "正在上传头像", Toast.LENGTH_SHORT).show();
					}else{
						// Registering, opening and then unregistering shows the menu on this tap
						// without leaving the view registered for long-press context menus.
						UserInfoFragment.this.registerForContextMenu(v);
						UserInfoFragment.this.getActivity().openContextMenu(v);
						UserInfoFragment.this.unregisterForContextMenu(v);
					}
				}
			});
		}
	}

	/**
	 * Resets the views to logged-out defaults, routes all three taps back to login, and broadcasts
	 * data.changed so other screens drop user data as well.
	 */
	private void clearUserInfo(){
		mNick.setText("火星弟弟（妹妹）");
		mTelNum.setText("未设置");
		mOrderCount.setVisibility(View.GONE);
		mHeadface.setImageDrawable(Utils.getPlaceDrawable(R.drawable.default_head, MoneyTreeApplication.app));
		mUserInfo = null;
		headfaceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginHelper.login(getActivity(), null);
			}
		});

		mNick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginHelper.login(getActivity(), null);
			}
		});

		mTelNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginHelper.login(getActivity(), null);
			}
		});
		Intent intent = new Intent("com.solralix.moneytree.data.changed");
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(intent);
	}

	private void logout(){
		MoneyTreeApplication.sumbitDeviceToken();
		InitRequest.clearInitData();
		MoneyTreeApplication.logoutUserInfo();
		clearUserInfo();
	}

	/**
	 * After a successful login the profile is fetched again and the login button is hidden; the
	 * receiver and onResume would also hide it later.
	 */
	private void login(){
		LoginHelper.login(getActivity(), new LoginHelper.LoginCallback() {
			@Override
			public void loginCallback() {
				getUserInfo();
				mLogin_only.setVisibility(View.GONE);
			}
		});
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 1 (take photo) and 2 (pick from album) are the cases matched in
		// onContextItemSelected.
		menu.add(0, 1, 0, R.string.photo_graph);
		menu.add(0, 2, 0, R.string.select_photoalbum);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 1:
			// The camera writes to the file URI given as EXTRA_OUTPUT instead of returning image
			// data, which is why the directory, time-based filename and photoUri are saved in
			// fields first.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			mydir = new File(Utils.getMediaPath(MoneyTreeApplication.app));		
			if (!mydir.exists()) {
				mydir.mkdir();
			}	
			timestamp = System.currentTimeMillis();
			filename = Utils.makeFilenameByTime(timestamp);
			// postfix is initialised when the fragment is constructed, so it already holds ".jpg"
			// here even though it is declared further down.
			File img = new File(Utils.getMediaPath(MoneyTreeApplication.app) +File.separator +filename + postfix);
			photoUri = Uri.fromFile(img);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			try {
				startActivityForResult(intent, 100);
			} catch (Exception e) {
			}
			break;
		case 2:
			// Opens any image picker through ACTION_GET_CONTENT; the chosen content URI returns as
			// request 200.
			Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent2.setType("image/*");
			intent2.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent2, 200);						
			break;
		default:
			break;
		}

		// Returns true for every item, so the selection is treated as handled.
		return true;
	}
	
	/**
	 * Appended to the camera filename and to the DISPLAY_NAME recorded in MediaStore.
	 */
	private String postfix = ".jpg";
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Three request codes form one chain: 100 camera and 200 album both lead to cropping, and
		// 400 returns the cropped file for upload.
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				// The photo path comes from the saved photoUri, not from data. DATE_ADDED is in
				// seconds and DATE_TAKEN in milliseconds, so a timestamp of 5,250 ms is stored as
				// 5 and 5250.
				String path = photoUri.getPath();
				ContentResolver resolver = getActivity().getContentResolver();
				ContentValues cv = new ContentValues();
				cv.put(MediaStore.Images.Media.TITLE, filename);
				cv.put(MediaStore.Images.Media.DISPLAY_NAME, filename + postfix);
				cv.put(MediaStore.Images.Media.DATA, path);  
				cv.put(MediaStore.Images.Media.DATE_ADDED, timestamp/1000);  
				cv.put(MediaStore.Images.Media.DATE_TAKEN, timestamp);  
				resolver.insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
				if (!TextUtils.isEmpty(path)) {
					clipPictrue(path);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(MoneyTreeApplication.app, "您取消了上传图片", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(MoneyTreeApplication.app, "您取消了上传图片", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {
				// The picked content URI is turned into a file path by CameraUtil.getPath before
				// it is handed to the crop screen.
				Uri uri = data.getData();
				String path = CameraUtil.getPath(getActivity(), uri);
				clipPictrue(path);

			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(MoneyTreeApplication.app, "您取消了上传图片", Toast.LENGTH_SHORT).show();
			} else if (resultCode == Activity.RESULT_FIRST_USER) {
				Toast.makeText(MoneyTreeApplication.app, "您取消了上传图片", Toast.LENGTH_SHORT).show();
			}
			// 此次接收上传头像返回的结果
		} else if (requestCode == 400) {
			if (resultCode == Activity.RESULT_OK) {
				// The crop screen returns the processed file's path in the "path" extra.
				String path = data.getStringExtra("path");
				uploadHeadface(path);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(MoneyTreeApplication.app, "您取消了上传图片", Toast.LENGTH_SHORT).show();
			} else if (resultCode == Activity.RESULT_FIRST_USER) {
				Toast.makeText(MoneyTreeApplication.app, "您取消了上传图片", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sends the path under "pic_uri"; the result comes back to onActivityResult as request 400.
	 */
	private void clipPictrue(String path){
		Intent intent = new Intent(getActivity(), ClipPictureActivity.class);
		intent.putExtra("pic_uri", path);			
		startActivityForResult(intent, 400);
	}

	/**
	 * Set right after an upload is submitted and cleared when its callback finishes; while true,
	 * tapping the avatar shows a toast instead of the menu.
	 */
	private boolean isUploading = false;
	/**
	 * Moves to the UI thread before touching views. Status 1 means success: the new media id is
	 * saved with the current nickname (an empty nickname is sent as ""), the local file is shown
	 * and the id becomes the profile's headface. The temp file is deleted after either outcome,
	 * and isUploading is cleared even when uploadFile is null.
	 */
	private UploadCallable.UploadCallback uploadCallback = new UploadCallable.UploadCallback() {
		@Override
		public void callback(final UploadFile uploadFile) {
			UserInfoFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (uploadFile != null) {
						if (uploadFile.getStatus() == 1) {
							String nickStr = mUserInfo.getNickName();
							if(TextUtils.isEmpty(mUserInfo.getNickName())){
								nickStr="";
							}
							updateInfos(uploadFile.getMid(), nickStr);
							Picasso.with(MoneyTreeApplication.app).load(new File(uploadFile.getPath())).placeholder(Utils.getPlaceDrawable(R.drawable.default_head, MoneyTreeApplication.app)).into(mHeadface);
							mUserInfo.setHeadface(""+uploadFile.getMid());
						}else {
							Toast.makeText(MoneyTreeApplication.app, "服务器异常,错误码："+uploadFile.getStatus(), Toast.LENGTH_SHORT).show();
						}
						File file = new File(uploadFile.getPath());
						if(file.exists()){
							file.delete();
						}
					}
					isUploading = false;
				}
			});
		}
	};

	private void uploadHeadface(String path){
		if (!path.endsWith("jpg") && !path.endsWith("png") && !path.endsWith("JPG") && !path.endsWith("PNG") && !path.endsWith("JPEG") && !path.endsWith("jpeg")) {			
			Toast.makeText(MoneyTreeApplication.app, "只支持jpg和png格式的图片", Toast.LENGTH_SHORT).show();			
			Toast.makeText(MoneyTreeApplication.app, "只支持jpg和png格式的图片", Toast.LENGTH_SHORT).show();			
		}
		// When the image is larger than the screen in either dimension it is re-saved first; for
		// example, 4000x3000 on a 1080x1920 screen has outHeight 3000 > 1920, so the path from
		// saveBitmap is uploaded. Null opts skip this step.
		BitmapFactory.Options opts = Utils.validatePictureSize(path);
		if(opts!=null&&(opts.outHeight>MoneyTreeApplication.screenheight||opts.outWidth>MoneyTreeApplication.screenwidth)){
			path = Utils.saveBitmap(path);
		}

		UploadFile uploadFile = new UploadFile();
		uploadFile.setPath(path);
		uploadFile.setUploadUrl("http://upload.portal.example/save.json");
		// The upload runs on the application's shared executor, and uploadCallback receives the
		// finished UploadFile.
		MoneyTreeApplication.executorService.submit(new UploadCallable(uploadFile, uploadCallback));
		isUploading = true;
	}

	class ModifyUserInfoClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			View view = LayoutInflater.from(MoneyTreeApplication.app).inflate(R.layout.modify_user_info, null);
			final EditText contentView = (EditText)view.findViewById(R.id.userinfo_edit);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("修改用户昵称");
			builder.setView(view);
			contentView.setText(mNick.getText().toString());
			contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					contentView.setFocusable(true);
					contentView.setFocusableInTouchMode(true);
					contentView.requestFocus();
				}
			});
			builder.setPositiveButton(MoneyTreeApplication.app.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String content = contentView.getText().toString().trim();
					if(content.length() == 0){
						Toast.makeText(MoneyTreeApplication.app, "昵称不能为空！", Toast.LENGTH_SHORT).show();
						return;
					}else if(content.length()>10){
						Toast.makeText(MoneyTreeApplication.app, "最多输入10个字符", Toast.LENGTH_SHORT).show();
						return;
					}
					if(content.length() != 0 && content.length()<=10){
						mNick.setText(content);
						if(mUserInfo!=null){
							updateInfos(Integer.parseInt(mUserInfo.getHeadface()), content);
						}
					}
				}
			}
					);
			builder.setNegativeButton(MoneyTreeApplication.app.getString(R.string.cancel),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(true);
			builder.create();
			builder.show();
		}
	}

	/**
	 * Nickname editor with its own OK and Cancel views. The field is prefilled only when the
	 * profile has a real nickname, so the placeholder prompt is never offered for editing.
	 */
	class ModifyUserInfoClickListener2 implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Analytic.onAnalyticEvent("user_nick");
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.modify_user_info, null);
			final EditText contentView = (EditText)view.findViewById(R.id.userinfo_edit);

			if(mUserInfo!=null&&!TextUtils.isEmpty(mUserInfo.getNickName())){
				contentView.setText(mNick.getText().toString());
			}else{
				contentView.setText("");
			}
			final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
			dialog.setView(view);
			view.findViewById(R.id.tv_dialog2_ok).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Input is trimmed: "  abc  " becomes "abc" and is accepted, while empty text
					// toasts and closes the dialog. Eleven or more characters toast and keep the
					// dialog open for correction. A valid name is shown at once, but it is only
					// sent to the server when the profile already has an avatar id; without one
					// the user is asked to upload an avatar first.
					String content = contentView.getText().toString().trim();
					if(content.length() == 0){
						Toast.makeText(MoneyTreeApplication.app, "昵称不能为空！", Toast.LENGTH_SHORT).show();
					}else if(content.length()>10){
						Toast.makeText(MoneyTreeApplication.app, "最多输入10个字符", Toast.LENGTH_SHORT).show();
						return;
					}else{
						mNick.setText(content);
						if(mUserInfo!=null){
							if(mUserInfo.getHeadface()==null||"".equals(mUserInfo.getHeadface())){
								Toast.makeText(MoneyTreeApplication.app, "请先上传头像", Toast.LENGTH_SHORT).show();
								dialog.dismiss();
								return;
							}
							updateInfos(Integer.parseInt(mUserInfo.getHeadface()), content);
						}
					}
					dialog.dismiss();
				}
			});
			view.findViewById(R.id.tv_dialog2_cancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setCancelable(true);

			dialog.show();
			// Delay so the dialog is shown before the soft keyboard is requested
			contentView.postDelayed(new Runnable() {
				@Override
				public void run() {
					contentView.requestFocus();
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.showSoftInput(contentView, 0); 
				}
			}, 500);
		}
	}

	/**
	 * Builds the update request. head is sent only when mid > 0, and nick only when it is
	 * non-empty and not "null"; for example, mid 0 with nick "abc" sends uid, token and nick.
	 */
	private void updateInfos(final int mid, final String nick){

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", MoneyTreeApplication.user.getUid());
		params.put("token", MoneyTreeApplication.user.getToken());

		if(mid>0){
			params.put("head", String.valueOf(mid));
		}
		if(nick!=null&&!"".equals(nick)&&!"null".equals(nick)){
			params.put("nick", nick);
		}

		String url = Utils.buildURL(params, "https://api.service.example/v/user/update.json");

		mAquery.ajax(url, BaseJsonRequest.class, new AjaxCallback<BaseJsonRequest>(){

			@Override
			public void callback(String url, BaseJsonRequest object, AjaxStatus status) {
				super.callback(url, object, status);
				// On status 200 a valid nickname is copied to both the label and mUserInfo, and
				// the avatar is reloaded from the URL built from mid.
				if(object!=null&&object.getStatus()==200){
					Toast.makeText(MoneyTreeApplication.app, "修改成功!", Toast.LENGTH_SHORT).show();
					if(nick!= null && !"".equals(nick) && !"null".equals(nick)){
						mNick.setText(nick);
						mUserInfo.setNickName(nick);
					}
					String headface = Utils.getCirclePicture(""+mid, MoneyTreeApplication.screenwidth, 1, ".png");
					Picasso.with(MoneyTreeApplication.app).load(headface).placeholder(R.drawable.default_icon).into(mHeadface);
				}
			}

		}, new BaseJsonRequest(){
			// Only the base status fields are parsed, and a null JSON is skipped, so the
			// callback's status check decides success.
			@Override
			public void parse(JSONObject json) {
				if(json!=null){
					super.parseBaseConstructure(json);
				}
			}
		});

	}

	/**
	 * Pairs with the registration in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MoneyTreeApplication.app);
		lbm.unregisterReceiver(loginReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MoneyTreeApplication.app);
		lbm.unregisterReceiver(loginReceiver);
	}

	/**
	 * Only toggles the login button on the loginaction broadcast; it does not fetch the profile
	 * again.
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MoneyTreeApplication.user.isLogin==1) {				
				mLogin_only.setVisibility(View.GONE);
			}else {
				mLogin_only.setVisibility(View.VISIBLE);
			}
		}
	};


}
