/*
 * Drives the app's account journeys through its real screens under Robolectric against the stub
 * BackendServer: SMS login and its refusals, start-up init parsing and the area database, the
 * update dialog, profile completion, avatar and nickname changes, the web viewer's script bridge
 * and the About page. Each test starts the backend, a new AppHost and a fresh install, then clicks
 * views, idles the main looper and asserts on texts, toasts, dialogs, started intents and what the
 * server reports over HTTP. login is the shared path to a logged-in home screen, and openLogin
 * leaves that screen in home. Static app state such as MoneyTreeApplication.user, InitRequest's
 * fields and the emulated build is shared, so tests that change it set or restore it themselves.
 */
package com.solralix.moneytree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solralix.moneytree.db.DBAddressManager;
import com.solralix.moneytree.db.UserInfoManager;
import com.solralix.moneytree.entity.AddressInfo;
import com.solralix.moneytree.entity.UserInfo;
import com.solralix.moneytree.fragment.WebFragment;
import com.solralix.moneytree.interaction.AndroidInteractionEntity;
import com.solralix.request.impl.InitRequest;
import com.solralix.util.Configs;
import com.solralix.util.Utils;
import com.solralix.util.pickerview.lib.WheelView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import backend.BackendServer;

/**
 * Account jobs: start-up sync (J1), update check (J2), login by phone and SMS code (J3),
 * profile completion (J4), my account page (J27), in-app web viewer and its JS bridge (J37, J38),
 * the About page (J34); each through the app's own screens against the backend of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Starts activities and follows the intents they start; a new one per test.
	 */
	private AppHost host;
	/**
	 * Set by openLogin so login can wait on the home screen's account page after the login screen
	 * has finished.
	 */
	private Activity home;

	@Before
	public void setUp() {
		// The backend is started before the host is built so the first requests of any started
		// activity reach it.
		AppHost.startBackend();
		host = new AppHost();
		AppHost.freshInstall();
	}

	private static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	private static void click(View v) {
		// performClick returns true only when the view has a click listener, so a click on an
		// inert view fails the test; idling then runs the work the click posted.
		assertTrue(v.performClick());
		AppHost.idle();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String toast() {
		// Only the most recent toast is read, so each assertion must come right after the action
		// that shows it.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens the login screen from the account tab's login label; home keeps the home screen. */
	private Activity openLogin() {
		home = host.start();
		click(home, R.id.tab4);
		click(home, R.id.login_in);
		Activity login = host.follow();
		assertEquals(LoginActivity.class, login.getClass());
		return login;
	}

	/** Asks for the SMS code and types in the one the server sent. */
	private static void requestCode(final Activity login, final String phone) {
		type(login, R.id.tel_num_input, phone);
		click(login, R.id.tv_get_voice);
		// The code is taken from the backend's record of sent messages, not from the screen;
		// waiting on it also proves the request was made.
		AppHost.waitUntil(() -> BackendServer.lastSmsCode(phone) != null);
	}

	/** Logs in as a user does, from the account tab; returns the home screen. */
	private Activity login(final String phone) {
		final Activity login = openLogin();
		requestCode(login, phone);
		type(login, R.id.tel_code_input, BackendServer.lastSmsCode(phone));
		click(login, R.id.login);
		// After the success panel shows, one second of idle time lets the login screen close and
		// hand back to home before its account fields are checked.
		AppHost.waitUntil(() -> login.findViewById(R.id.ll_login_sucess).getVisibility() == View.VISIBLE);
		AppHost.idleFor(1000);
		AppHost.waitUntil(() -> text(home, R.id.telnum_value).equals(phone));
		return home;
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static String get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		String body = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return body;
	}

	/** The profile as the server holds it now. */
	private static JSONObject serverUser() throws Exception {
		UserInfo u = MoneyTreeApplication.user;
		// Asks the server directly with the in-memory uid and token, so the check does not depend
		// on what the app displays.
		return new JSONObject(get("https://api.service.example/v/user/detail.json?uid=" + u.getUid() + "&token=" + u.getToken()))
				.getJSONObject("attachment");
	}

	// ---------------------------------------------------------------- J3 login

	@Test
	public void loginWithPhoneAndSmsCode() {
		final Activity login = openLogin();
		// Seven digits fail the length check before any request, so the code panel stays hidden.
		type(login, R.id.tel_num_input, "1390000");
		click(login, R.id.tv_get_voice);
		assertEquals("请输入11位手机号码", toast());
		assertEquals(View.GONE, login.findViewById(R.id.rl_code).getVisibility());

		requestCode(login, "13900000009");
		assertEquals("填写验证码", text(login, R.id.title));
		assertEquals(View.VISIBLE, login.findViewById(R.id.rl_code).getVisibility());
		AppHost.waitUntil(() -> text(login, R.id.get_v_code).matches("\\|  \\d+s后重发"));

		// A wrong code keeps the user logged out, and the failure panel hides itself again within
		// three seconds.
		type(login, R.id.tel_code_input, "0000");
		click(login, R.id.login);
		AppHost.waitUntil(() -> login.findViewById(R.id.ll_login_fail).getVisibility() == View.VISIBLE);
		assertEquals("验证码错误", text(login, R.id.tv_fail));
		assertEquals(0, MoneyTreeApplication.user.isLogin);
		AppHost.idleFor(3000);
		assertEquals(View.GONE, login.findViewById(R.id.ll_login_fail).getVisibility());

		type(login, R.id.tel_code_input, BackendServer.lastSmsCode("13900000009"));
		click(login, R.id.login);
		AppHost.waitUntil(() -> login.findViewById(R.id.ll_login_sucess).getVisibility() == View.VISIBLE);
		AppHost.idleFor(1000);
		// The login screen finishes itself after success; the account page on home is filled in
		// afterwards.
		assertTrue(login.isFinishing());
		// the login label's action (LoginHelper's callback) loads the account page
		AppHost.waitUntil(() -> text(home, R.id.telnum_value).equals("13900000009"));
		assertEquals(View.GONE, home.findViewById(R.id.login_in).getVisibility());
		assertEquals("点击设置昵称", text(home, R.id.nickname));
		UserInfo stored = UserInfoManager.getInstance().getUserInfo();
		assertEquals(1, stored.isLogin);
		assertEquals(MoneyTreeApplication.user.getUid(), stored.getUid());
		assertEquals(MoneyTreeApplication.user.getToken(), stored.getToken());
		// a gated action now runs without the login screen
		click(home, R.id.address);
		assertEquals(UserActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginChecksRefuseBeforeAnyCodeIsSent() {
		final Activity login = openLogin();
		click(login, R.id.tv_get_voice);
		assertEquals("请输入11位手机号码", toast());

		type(login, R.id.tel_num_input, "13900000007");
		// The agreement image toggles acceptance, so this tap clears it and the tap after the
		// toast sets it again.
		click(login, R.id.accept_argument_img);
		click(login, R.id.tv_get_voice);
		assertEquals("我已阅读并同意", toast());
		click(login, R.id.accept_argument_img);

		// The device check refuses a listed emulator model, then, with an allowed model, a build
		// fingerprint alone.
		ShadowBuild.setModel("Droid4X");
		click(login, R.id.tv_get_voice);
		assertEquals("该设备不允许使用", toast());
		ShadowBuild.setModel("Pixel 8");
		ShadowBuild.setFingerprint("generic/sdk_gphone/emulator:15");
		click(login, R.id.tv_get_voice);
		assertEquals("该设备不允许使用", toast());
		// After the refusals no code reached the server and the screen never left the phone step.
		AppHost.settle(300);
		assertNull(BackendServer.lastSmsCode("13900000007"));
		assertEquals(View.GONE, login.findViewById(R.id.rl_code).getVisibility());

		// A fingerprint that passes the check, so the request below goes through.
		ShadowBuild.setFingerprint("vendor/phone/phone:15/user");
		requestCode(login, "13900000007");
		// Three digits are refused on the device with a toast, before any request.
		type(login, R.id.tel_code_input, "123");
		click(login, R.id.login);
		assertEquals("请输入验证码", toast());
		// back returns to the phone step
		login.onBackPressed();
		AppHost.idle();
		assertEquals(View.VISIBLE, login.findViewById(R.id.rl_number).getVisibility());
		assertEquals("登录", text(login, R.id.title));
	}

	@Test
	public void loginIsRefusedOnADeviceWithNoIdentifiers() {
		// the device here reads no IMSI, IMEI or bluetooth address; nor, now, a wifi address
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("");
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		Activity login = openLogin();
		requestCode(login, "13900000011");
		type(login, R.id.tel_code_input, BackendServer.lastSmsCode("13900000011"));
		click(login, R.id.login);
		assertEquals(login.getString(R.string.get_imsi_fail),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		AppHost.settle(500);
		assertEquals(0, MoneyTreeApplication.user.isLogin);
	}

	@Test
	public void resendTappedAgainDuringItsCountdownSendsNoOtherCode() throws Exception {
		final Activity login = openLogin();
		final String phone = "13900000012";
		requestCode(login, phone);
		final String first = BackendServer.lastSmsCode(phone);
		// the countdown's last second
		Field left = LoginActivity.class.getDeclaredField("surplusTime");
		left.setAccessible(true);
		left.setInt(login, 1);
		AppHost.waitUntil(() -> text(login, R.id.get_v_code).contains("重新发送"));
		click(login, R.id.get_v_code);
		// A new code from the backend proves the resend after the countdown went through.
		AppHost.waitUntil(() -> !first.equals(BackendServer.lastSmsCode(phone)));
		String second = BackendServer.lastSmsCode(phone);
		AppHost.waitUntil(() -> text(login, R.id.get_v_code).matches("\\|  \\d+s后重发"));
		// Called directly rather than through click, which would assert that a listener exists;
		// the check is only that no further code is sent during the new countdown.
		login.findViewById(R.id.get_v_code).performClick();
		AppHost.settle(1500);
		assertEquals(second, BackendServer.lastSmsCode(phone));
	}

	// ---------------------------------------------------------------- J1 start-up sync

	@Test
	public void startUpSyncFillsTaskStateAndAreaDatabase() {
		// A maxed skip count makes the next start go to HomeActivity; without it a logged-in user
		// with no profile gets PerfectInfoActivity, as profileSkipCountsAndGoesHome shows.
		SharePreferenceUtils.setUserSkipCount(SharePreferenceUtils.USER_SKIP_COUNT, SplashActivity.MAX_SKIP);
		login("13800000003");
		// a new process: nothing in memory, the stored user and an old area version on disk
		MoneyTreeApplication.user = new UserInfo();
		InitRequest.clearInitData();
		// Area version 0 and an empty area table make the next start download the areas again.
		SharePreferenceUtils.setAddressVersion(0);
		DBAddressManager.getInstance().insertData(new ArrayList<com.solralix.moneytree.db.entity.DBAddress>());

		final Activity home = host.start();
		assertEquals(HomeActivity.class, home.getClass());
		// A non-zero goodTaskId marks that the init response has been parsed.
		AppHost.waitUntil(() -> InitRequest.goodTaskId != 0);
		assertEquals("10003", MoneyTreeApplication.user.getUid());
		assertEquals(4, InitRequest.goodId);
		assertEquals(4, InitRequest.goodTaskId);
		assertEquals("http://www.shop.example/", Configs.BASE_WEB_URL);
		assertEquals("顺丰速运", InitRequest.expressMap.get(1));
		AppHost.waitUntil(() -> text(home, R.id.tab2).startsWith("98"));

		// The area tree is keyed by parent id: 0 holds the provinces, 1 the cities of the first
		// province and 101 the districts of the first city; the stored version becomes 1 only once
		// the data is there.
		AppHost.waitUntil(() -> DBAddressManager.getInstance().getListById(0).size() == 3);
		assertEquals(1, SharePreferenceUtils.getAddressVersion());
		assertEquals("[广东省, 北京市, 浙江省]", names(DBAddressManager.getInstance().getListById(0)));
		assertEquals("[深圳市, 广州市]", names(DBAddressManager.getInstance().getListById(1)));
		assertEquals("[南山区, 福田区]", names(DBAddressManager.getInstance().getListById(101)));
	}

	/**
	 * Names in list order, printed as a list, to compare against a literal.
	 */
	private static String names(ArrayList<AddressInfo> list) {
		ArrayList<String> names = new ArrayList<String>();
		for (AddressInfo a : list) {
			names.add(a.getName());
		}
		return names.toString();
	}

	@Test
	public void newAreaVersionIsKeptOnlyWithTheDownloadedAreas() throws Exception {
		SharePreferenceUtils.setAddressVersion(0);
		// The response names a newer area version than the stored 0, which starts a download.
		new InitRequest().parse(new JSONObject("{\"status\":200,\"attachment\":{\"areaVesion\":1}}"));
		assertEquals("not yet downloaded: a failed download is tried again on the next start", 0, SharePreferenceUtils.getAddressVersion());
		AppHost.waitUntil(() -> SharePreferenceUtils.getAddressVersion() == 1);
		AppHost.waitUntil(() -> DBAddressManager.getInstance().getListById(0).size() == 3);
	}

	@Test
	public void initRequestClampsPercentAndParsesServerState() throws Exception {
		// The percent is clamped to 0..100, so 150 reads 100 and -5 reads 0; null leaves the last
		// value, 42.5, in place.
		InitRequest.setPercent(150d);
		assertEquals(100d, InitRequest.getPercent(), 0);
		InitRequest.setPercent(-5d);
		assertEquals(0d, InitRequest.getPercent(), 0);
		InitRequest.setPercent(42.5);
		InitRequest.setPercent(null);
		assertEquals(42.5, InitRequest.getPercent(), 0);

		// Kept so the static list can be restored at the end and not leak into other tests.
		String[] defaults = InitRequest.known_emulator_models;
		InitRequest init = new InitRequest();
		// Sends the stored area version so this parse starts no area download.
		init.parse(new JSONObject("{\"status\":200,\"attachment\":{\"areaVesion\":" + SharePreferenceUtils.getAddressVersion()
				+ ",\"goodsId\":7,\"existUserInfo\":true,\"emulatorModels\":[\"Pixel 8\"],\"webHost\":\"h.example\","
				+ "\"expressTypes\":{\"586\":\"其他\",\"2\":\"中通快递\"}}}"));
		assertEquals(200, InitRequest.initCode);
		assertEquals(7, InitRequest.goodId);
		assertTrue(Double.isNaN(InitRequest.getPercent()));
		assertEquals(0, SharePreferenceUtils.getUserIsPerference());
		assertEquals("http://h.example/", Configs.BASE_WEB_URL);
		assertEquals("其他", InitRequest.expressMap.get(InitRequest.DEFAULT_EXPRESS_TYPE));
		assertEquals("中通快递", InitRequest.expressMap.get(2));
		ShadowBuild.setModel("Pixel 8");
		assertTrue("the server's list replaces the default one", Utils.checkModels());
		// The model refused in loginChecksRefuseBeforeAnyCodeIsSent is no longer on the list.
		ShadowBuild.setModel("Droid4X");
		assertFalse(Utils.checkModels());

		// an empty list and no express types keep what is there; a missing user info asks for the profile
		init.parse(new JSONObject("{\"status\":200,\"attachment\":{\"areaVesion\":" + SharePreferenceUtils.getAddressVersion()
				+ ",\"emulatorModels\":[],\"existUserInfo\":false}}"));
		assertEquals("Pixel 8", InitRequest.known_emulator_models[0]);
		assertEquals("中通快递", InitRequest.expressMap.get(2));
		// existUserInfo false sets the stored flag to 1, which sends the user to the profile
		// screen.
		assertEquals(1, SharePreferenceUtils.getUserIsPerference());
		InitRequest.known_emulator_models = defaults;
	}

	// ---------------------------------------------------------------- J2 update check

	@Test
	public void updateCheckShowsNewVersionDialogOrLatest() throws Exception {
		// Clearing the cached version makes the next start ask the server again; waiting for it to
		// be non-null marks the reply.
		MoneyTreeApplication.version = null;
		Activity home = host.start();
		AppHost.waitUntil(() -> MoneyTreeApplication.version != null);
		assertEquals(1, MoneyTreeApplication.version.getStatus());
		click(home, R.id.tab4);
		click(home, R.id.app_version);
		assertEquals("已是最新版本", toast());

		// The last argument false publishes an optional update, so the dialog offers both buttons.
		BackendServer.publishVersion(142, "1.4.2", "修复若干问题", false);
		MoneyTreeApplication.version = null;
		host.start();
		AppHost.waitUntil(() -> MoneyTreeApplication.version != null);
		host.follow();
		Activity dialog = host.top();
		assertEquals(IGDialogDownloadNoBackground.class, dialog.getClass());
		// The dialog's texts in view order: title with version, notes, later, update.
		assertEquals("发现新版本 1.4.2\n修复若干问题\n以后再说\n立即更新\n", AppHost.texts(dialog.getWindow().getDecorView()));
		click(dialog, R.id.download_ok);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Updating opens the apk's URL in a viewer and closes the dialog.
		assertEquals("http://www.shop.example/apk/moneytree.apk", view.getDataString());
		assertTrue(dialog.isFinishing());

		// a required update, found from the account page's row, offers no "later"
		BackendServer.publishVersion(143, "1.4.3", "必须更新", true);
		MoneyTreeApplication.version = null;
		host.start();
		AppHost.waitUntil(() -> MoneyTreeApplication.version != null);
		host.follow();
		click(home, R.id.app_version);
		dialog = host.follow();
		// The required update reaches the dialog as status 3, which hides the cancel button.
		assertEquals(3, ((VersionInfo) dialog.getIntent().getSerializableExtra("version")).getStatus());
		assertEquals(View.GONE, dialog.findViewById(R.id.download_cancel).getVisibility());
	}

	// ---------------------------------------------------------------- J4 profile

	@Test
	public void profileCompletionSavesGenderAndBirthday() {
		// the host's wall clock (read by android.text.format.Time) starts at 1970; set it to today
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		login("13900000006");
		// a new process: memory cleared, storage kept
		MoneyTreeApplication.user = new UserInfo();
		MoneyTreeApplication.app.onCreate();
		// The stored user has no profile yet, so the start opens PerfectInfoActivity.
		Activity perfect = host.start();
		assertEquals(PerfectInfoActivity.class, perfect.getClass());
		// The screen checks gender before birthday, so each missing choice gives its own toast in
		// that order.
		click(perfect, R.id.perfect_info_start_app);
		assertEquals("请选择您的性别", toast());
		click(perfect, R.id.perfect_info_sex_w);
		click(perfect, R.id.perfect_info_start_app);
		assertEquals("请选择您的生日", toast());

		click(perfect, R.id.perfect_info_age_text);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		WheelView year = (WheelView) popup.getContentView().findViewById(R.id.year);
		// Thirty rows toward earlier items move the year wheel back thirty years, giving an age of
		// 30 and today's date thirty years ago.
		drag(year, 30);
		click(popup.getContentView().findViewById(R.id.btnSubmit));
		assertFalse(popup.isShowing());
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -30);
		String birthday = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		assertEquals(" 30岁    " + birthday, text(perfect, R.id.perfect_info_age_text));

		click(perfect, R.id.perfect_info_start_app);
		assertTrue(perfect.isFinishing());
		// the server now holds the profile of the stored user, and the next start goes home
		UserInfo u = UserInfoManager.getInstance().getUserInfo();
		// Polls the server until it reports the profile, since the save runs in the background.
		AppHost.waitUntil(() -> new JSONObject(get("https://api.service.example/user/init.json?uid=" + u.getUid()
				+ "&token=" + u.getToken())).getJSONObject("attachment").getBoolean("existUserInfo"));
		assertEquals(HomeActivity.class, host.follow().getClass());
		AppHost.waitUntil(() -> SharePreferenceUtils.getUserIsPerference() == 0);
		assertEquals(HomeActivity.class, host.start().getClass());
	}

	/** Drags a wheel down by the given number of rows (to earlier items). */
	private static void drag(View wheel, int rows) {
		// One row is 40 dp converted to pixels; at density 1.0, 30 rows make a 1200-pixel move.
		float row = com.solralix.util.pickerview.lib.DensityUtil.dip2px(wheel.getContext(), 40);
		long t = SystemClock.uptimeMillis();
		// Down, move and up at the same x, 50 ms apart, so the wheel sees one slow vertical drag.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 10 + row * rows, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10 + row * rows, 0));
	}

	@Test
	public void profileSkipCountsAndGoesHome() {
		login("13900000005");
		Activity perfect = host.start();
		assertEquals(PerfectInfoActivity.class, perfect.getClass());
		click(perfect, R.id.perfect_info_skip);
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(1, SharePreferenceUtils.getUserSkipCount());
		assertEquals(HomeActivity.class, host.follow().getClass());
	}

	@Test
	public void profileScreenKeepsBackButLeavesOtherKeysToTheSystem() {
		login("13900000006");
		Activity perfect = host.start();
		assertEquals(PerfectInfoActivity.class, perfect.getClass());
		// Back is consumed without finishing the screen, while a volume key is left to the system.
		assertTrue(perfect.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(perfect.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(perfect.isFinishing());
	}

	// ---------------------------------------------------------------- J27 my account

	@Test
	public void accountPageChangesAvatarAndNickname() throws Exception {
		Activity home = login("13900000004");

		click(home, R.id.nickname);
		changeNick("");
		assertEquals("昵称不能为空！", toast());
		// The nickname dialog stays open after the length error, so the next change is typed into
		// the same dialog.
		click(home, R.id.nickname);
		changeNick("一二三四五六七八九十一");
		assertEquals("最多输入10个字符", toast());
		// A valid nickname is still refused while there is no avatar, and the server keeps an
		// empty nick.
		changeNick("小树");
		assertEquals("请先上传头像", toast());
		assertEquals("", serverUser().getString("nick"));

		// a photo from the camera, clipped and uploaded; the media store takes it by path, as it does
		// for an app of target SDK 22 (Robolectric's fake store refuses that)
		org.robolectric.Robolectric.buildContentProvider(LegacyMediaStore.class).create(MediaStore.AUTHORITY);
		// Menu item 0 asks the camera to write into the EXTRA_OUTPUT file, which is then created
		// by hand before the result is returned.
		Intent capture = chooseAvatarSource(home, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(new File(photo.getPath()), 900, 600);
		shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
		String head = clipAndUpload(home, "");

		// then a picture from the album; leaving the album changes nothing
		Intent album = chooseAvatarSource(home, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		// A cancelled album pick only shows a toast; the next pick returns a file URI.
		shadowOf(home).receiveResult(album, Activity.RESULT_CANCELED, null);
		assertEquals("您取消了上传图片", toast());
		album = chooseAvatarSource(home, 1);
		File picked = new File(home.getCacheDir(), "album.jpg");
		writeJpeg(picked, 600, 800);
		shadowOf(home).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The album picture replaces the camera avatar with a new key on the server.
		assertFalse(head.equals(clipAndUpload(home, head)));

		click(home, R.id.nickname);
		changeNick("小树");
		// The server holds the nickname once the background update finishes, and the page shows
		// it.
		AppHost.waitUntil(() -> "小树".equals(serverUser().getString("nick")));
		assertEquals("修改成功!", toast());
		assertEquals("小树", text(home, R.id.nickname));
		assertEquals("13900000004", text(home, R.id.telnum_value));
	}

	@Test
	public void accountPageRefreshEndsWhenItsRequestFails() {
		Activity home = login("13900000004");
		// The account page is the fragment tagged USERINFO_FRAGMENT inside home.
		View page = ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag(HomeActivity.USERINFO_FRAGMENT).getView();
		PtrFrameLayout frame = (PtrFrameLayout) page.findViewById(R.id.my_refresh_layout);
		AppHost.failRequests(true);
		try {
			// With every request failing, the refresh must still stop; the finally block restores
			// requests so later tests are not affected.
			frame.autoRefresh(true);
			AppHost.frames(() -> !frame.isRefreshing());
		} finally {
			AppHost.failRequests(false);
		}
	}

	private static void changeNick(String nick) {
		// Reached through the edit field because the dialog's own lookup finds only its content.
		View view = dialog().findViewById(R.id.userinfo_edit).getRootView();
		((EditText) view.findViewById(R.id.userinfo_edit)).setText(nick);
		click(view.findViewById(R.id.tv_dialog2_ok));
	}

	/** Taps the avatar and picks a source from its menu; returns the picture request. */
	private static Intent chooseAvatarSource(Activity home, int item) {
		// Item 0 of the avatar menu is the camera and item 1 the album.
		click(home, R.id.headface_layout);
		AlertDialog menu = (AlertDialog) dialog();
		shadowOf(menu.getListView()).performItemClick(item);
		AppHost.idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Clips the picture in ClipPictureActivity, hands the result back; returns the new avatar key. */
	private String clipAndUpload(Activity home, final String oldHead) throws Exception {
		// Returning the picture makes home start the clip screen; its intent is the next one
		// started.
		Intent clipIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity clip = host.launch(clipIntent);
		assertEquals(ClipPictureActivity.class, clip.getClass());
		click(clip, R.id.clip_ok);
		assertTrue(clip.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(clip).getResultCode());
		String path = shadowOf(clip).getResultIntent().getStringExtra("path");
		Bitmap clipped = android.graphics.BitmapFactory.decodeFile(path);
		// The clip result is always square, whatever the source's aspect ratio.
		assertEquals(clipped.getWidth(), clipped.getHeight());
		shadowOf(home).receiveResult(clipIntent, Activity.RESULT_OK, shadowOf(clip).getResultIntent());
		// Waits for the server's avatar key to change and for the success toast, since the upload
		// runs in the background.
		AppHost.waitUntil(() -> !serverUser().getString("head").equals(oldHead));
		AppHost.waitUntil(() -> "修改成功!".equals(toast()));
		return serverUser().getString("head");
	}

	private static void writeJpeg(File file, int width, int height) throws Exception {
		// The camera's output path may point into a folder that does not exist yet.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// A blank image of the given size, saved at JPEG quality 90.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	// ---------------------------------------------------------------- J37/J38 web viewer, J34 about

	@Test
	public void webViewerShowsServicePageAndItsBridgeDownloads() {
		Activity home = host.start();
		click(home, R.id.tab4);
		click(home, R.id.app_help);
		Activity stub = host.follow();
		assertEquals(StubActivity.class, stub.getClass());
		WebView web = (WebView) stub.findViewById(R.id.web);
		// The help row opens the FAQ page in the web viewer with its title.
		assertEquals("http://www.portal.example/user/faq.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("常见问题", text(stub, R.id.title));

		AndroidInteractionEntity bridge = (AndroidInteractionEntity) shadowOf(web).getJavascriptInterface("android");
		// The bridge answers 101 for an installed package (this app) and 102 for one that is not
		// installed.
		assertEquals("101", bridge.JsCallPhone("hasInstallApp", new String[] { BuildConfig.APPLICATION_ID }));
		assertEquals("102", bridge.JsCallPhone("hasInstallApp", new String[] { "com.example.game" }));
		// installApp returns an empty string and opens the apk's URL in a viewer.
		assertEquals("", bridge.JsCallPhone("installApp", new String[] { "", "http://www.shop.example/apk/game.apk", "com.example.game" }));
		AppHost.idle();
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://www.shop.example/apk/game.apk", download.getDataString());
	}

	/** A page's alert closed with its cancel button answers the page's script. */
	@Test
	public void webViewerAlertCancelAnswersThePage() {
		Bundle bundle = new Bundle();
		bundle.putString(WebFragment.GOTOURL, "http://www.portal.example/user/faq.html");
		Activity stub = host.launch(new Intent(RuntimeEnvironment.getApplication(), StubActivity.class)
				.putExtra("bundle", bundle).putExtra("fragment", WebFragment.class));
		WebView web = (WebView) stub.findViewById(R.id.web);
		// A JsResult with no receiver, whose cancellation is recorded for the check below.
		JsResult result = new JsResult(null);
		shadowOf(web).getWebChromeClient().onJsAlert(web, shadowOf(web).getLastLoadedUrl(), "已保存", result);
		// The alert's negative button must cancel the result the page waits on.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(shadowOf(result).wasCancelled());
	}

	@Test
	public void aboutPageOpensFromAccountPage() {
		MoneyTreeApplication.version = null;
		Activity home = host.start();
		AppHost.waitUntil(() -> MoneyTreeApplication.version != null);
		click(home, R.id.tab4);
		click(home, R.id.about);
		Activity about = host.follow();
		assertEquals(UserActivity.class, about.getClass());
		assertEquals("关于我们", text(about, R.id.title));
		// The version shown is the installed one; the server has nothing newer, so the update
		// check ends in the toast.
		assertEquals("1.4.1", text(about, R.id.version));
		click(about, R.id.check_update);
		assertEquals("已是最新版本", toast());
		click(about, R.id.help);
		// The help link opens WebFragment in a new screen with its URL in the bundle.
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebFragment.class, web.getSerializableExtra("fragment"));
		assertEquals("http://www.help.example/user/faq.html", web.getBundleExtra("bundle").getString(WebFragment.GOTOURL));
	}

	/** The media store of an app that targets SDK 22: registers a picture by its path. */
	public static class LegacyMediaStore extends android.content.ContentProvider {
		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			// Returning the given URI lets the camera request's output path go through unchanged.
			return uri;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}
}
