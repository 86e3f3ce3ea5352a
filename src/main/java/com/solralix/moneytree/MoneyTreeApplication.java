/*
 * Keeps process-wide state in static fields set in onCreate: the Application itself, resources,
 * screen size, the IMSI, a comma-joined list of installed packages, and the stored user. Static
 * helpers build request URLs carrying the user's uid and token and send them with AQuery.
 * getUpdateInfo fills version and may start the update dialog. Every helper goes through app, so
 * onCreate must have run first. user is shared mutable state that logoutUserInfo clears in place.
 */
package com.solralix.moneytree;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.prilavio.InitHelper;
import com.solralix.moneytree.db.UserInfoManager;
import com.solralix.moneytree.entity.UserInfo;
import com.solralix.request.BaseJsonRequest;
import com.solralix.request.impl.InitRequest;
import com.solralix.util.Utils;
import com.umeng.message.UmengRegistrar;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: app-wide state (context, resources, screen size, the user) and the calls that
 * sync it with the server.
 */
public class MoneyTreeApplication extends Application {

	/**
	 * Set in onCreate and used as the Context by the static helpers here.
	 */
	public static MoneyTreeApplication app;
	public static Resources resources;
	public static int screenwidth;
	public static int screenheight;
	/**
	 * Starts as an empty UserInfo, so reads made before a stored user loads do not hit null;
	 * initUser replaces it only when a stored one exists.
	 */
	public static UserInfo user = new UserInfo();
	public static VersionInfo version;
	public static String imsi = "";
	public static String appPackages = "";
	public static int mLogin;
	public static String oldUid;
	/**
	 * A pool of three worker threads shared across the app; this class only creates it.
	 */
	public static ExecutorService executorService = Executors.newFixedThreadPool(3);

	public interface InitCallback {
		void callback();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		resources = getResources();
		screenwidth = resources.getDisplayMetrics().widthPixels;
		screenheight = resources.getDisplayMetrics().heightPixels;
		imsi = Utils.getMobileMsi();
		StringBuilder packages = new StringBuilder();
		for (PackageInfo info : getPackageManager().getInstalledPackages(0)) {
			// The comma is added only before the second and later entries, giving "a,b,c" with no
			// leading separator.
			packages.append(packages.length() > 0 ? "," : "").append(info.packageName);
		}
		appPackages = packages.toString();
		InitHelper.initYWSDK(this);
		initUser();
	}

	public static boolean checkAPP(String packageName) {
		try {
			// An uninstalled package makes getPackageInfo throw NameNotFoundException, which
			// becomes false.
			return app.getPackageManager().getPackageInfo(packageName, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String getDeviceId_2() {
		String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null ANDROID_ID becomes an empty string, so the deviceId parameter is never null.
		return id == null ? "" : id;
	}

	/** Loads the stored user, if any. */
	public static void initUser() {
		UserInfo stored = UserInfoManager.getInstance().getUserInfo();
		// With nothing stored, the current user object is kept as it is.
		if (stored != null) {
			user = stored;
		}
	}

	/** Syncs the user's task state into InitRequest, then calls back. */
	public static void initRequest(final InitCallback cb) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", user.getUid());
		params.put("token", user.getToken());
		String url = Utils.buildURL(params, "https://api.service.example/user/init.json");
		new AQuery(app).ajax(url, InitRequest.class, new AjaxCallback<InitRequest>() {
			@Override
			public void callback(String url, InitRequest object, AjaxStatus status) {
				// cb runs whatever the request's outcome, since the response is not inspected
				// here; a null cb is allowed.
				if (cb != null) {
					cb.callback();
				}
			}
		}, new InitRequest());
	}

	/** Fills version; a new version (status 2 or 3) opens the update dialog. */
	public static void getUpdateInfo(String packageName) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pname", packageName);
		// The installed version code is sent so the server can decide the status it returns.
		params.put("v", String.valueOf(BuildConfig.VERSION_CODE));
		params.put("platform", "1");
		String url = Utils.buildURL(params, "http://api.service.example/app/version.json");
		new AQuery(app).ajax(url, BaseJsonRequest.class, new AjaxCallback<BaseJsonRequest>() {
			@Override
			public void callback(String url, BaseJsonRequest object, AjaxStatus status) {
				// A failed request or a missing usable object returns quietly and leaves version
				// as it was.
				JSONObject json = object == null ? null : object.getAvailableJsonObject();
				if (json == null) {
					return;
				}
				version = new VersionInfo();
				version.fillThis(json);
				// Status 1 only stores version; 2 and 3 also open the dialog, which itself treats
				// 3 as required.
				if (version.getStatus() == 2 || version.getStatus() == 3) {
					Intent intent = new Intent(app, IGDialogDownloadNoBackground.class);
					intent.putExtra("version", version);
					// FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the
					// Application context, not an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					app.startActivity(intent);
				}
			}
		}, new BaseJsonRequest() {
			@Override
			public void parse(JSONObject jsbase) {
				parseBaseConstructure(jsbase);
			}
		});
	}

	/** Binds this device's push token to the logged-in user. */
	public static void sumbitDeviceToken() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", user.getUid());
		params.put("token", user.getToken());
		params.put("deviceToken", UmengRegistrar.getRegistrationId(app));
		get(Utils.buildURL(params, "https://api.service.example/v/user/devicetoken.json"));
	}

	/** Logs the user out: forgets uid and token, here and in the stored user. */
	public static void logoutUserInfo() {
		// The shared user object is changed rather than replaced, so every holder of the reference
		// sees the logout. It is then saved, and InitRequest's init data is cleared.
		user.isLogin = 0;
		user.setUid("");
		user.setToken("");
		UserInfoManager.getInstance().updateUserInfo(user);
		InitRequest.clearInitData();
	}

	/** Sends the device's model and system to the server after a login. */
	public static void postDeviceInfo() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", user.getUid());
		params.put("token", user.getToken());
		params.put("model", Build.MODEL);
		params.put("os", Build.VERSION.RELEASE);
		params.put("deviceId", getDeviceId_2());
		get(Utils.buildURL(params, "https://api.service.example/v/user/deviceinfo.json"));
	}

	private static void get(String url) {
		// The empty AjaxCallback ignores the response, so these requests are sent without any
		// handling of the result.
		new AQuery(app).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>());
	}

	/** Binds the push token to the stored user once push registration has given one. */
	public static class AddAliasTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// The token is sent only for a logged-in user (isLogin 1); otherwise the task does
			// nothing.
			if (user.isLogin == 1) {
				sumbitDeviceToken();
			}
			return null;
		}
	}
}
