/*
 * Drives the task tab of the claimed commodity through the real screens, against the stub backend,
 * the way a user would. Most tests first call claim(), which opens the home screen, takes the
 * goods, logs in and waits for the task list; a task is then tapped through row() or opened
 * through detail(), and its reward is read back from the progress bar after backHome() reloads the
 * tab. Other apps are faked by install() and by seen(), which sets the running-process list the
 * watchdog polls. Each test starts from a fresh install, so every expected percentage is the
 * reward of that one task.
 */
package com.solralix.moneytree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solralix.moneytree.adapter.TaskListAdapter;
import com.solralix.moneytree.entity.TaskInfo;
import com.solralix.moneytree.fragment.CommodityDetialFragment;
import com.solralix.moneytree.fragment.ExchangeTaskFragment;
import com.solralix.moneytree.fragment.OrderManagerFragment;
import com.solralix.moneytree.receiver.AlarmReceiver;
import com.solralix.moneytree.service.WatchDogService;
import com.solralix.request.impl.InitRequest;
import com.solralix.util.Configs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** The task tab of the claimed commodity, every task type, the watchdog, the reminder. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

	private static final String TRIAL_APP = "com.example.trialapp";
	private static final String DAY_APP = "com.example.dayapp";
	private AppHost host;
	private Activity home;
	private Context app;

	@Before
	public void setUp() {
		AppHost.startBackend();
		host = new AppHost();
		app = RuntimeEnvironment.getApplication();
		AppHost.freshInstall();
		// A static left by an earlier test in the same sandbox would carry over, so it is cleared
		// here.
		ExchangeTaskFragment.setCommodityId = null;
	}

	// ------------------------------------------------------------ the user's path

	private void startHome() {
		home = host.start();
		AppHost.settle(1000);
	}

	private void login(final String phone) {
		// The next screen must be the login screen; claim() and the tab click both lead there when
		// no one is logged in.
		final Activity login = host.follow();
		assertEquals(LoginActivity.class, login.getClass());
		((EditText) login.findViewById(R.id.tel_num_input)).setText(phone);
		login.findViewById(R.id.tv_get_voice).performClick();
		// The backend records the code it sends, so the test reads it instead of a real message.
		AppHost.waitUntil(() -> BackendServer.lastSmsCode(phone) != null);
		((EditText) login.findViewById(R.id.tel_code_input)).setText(BackendServer.lastSmsCode(phone));
		login.findViewById(R.id.login).performClick();
		// Each check idles 200 first so the login answer is handled on the main looper before
		// finishing is tested.
		AppHost.waitUntil(() -> { AppHost.idleFor(200); return login.isFinishing(); });
	}

	/** A new user opens the app, takes the power bank from the home list (logging in) and lands on its task tab. */
	private void claim() {
		startHome();
		click(home.getWindow().getDecorView(), "充电宝 10000毫安");
		Activity detail = host.follow();
		AppHost.settle(500);
		detail.findViewById(R.id.free_purchase).performClick();
		login("13900000066");
		// the detail screen's result goes back to the home screen, as Android hands it over
		shadowOf(home).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		// The list is looked up on each try because the task tab may not exist yet when the wait
		// begins.
		AppHost.waitUntil(() -> list() != null && adapter().getCount() > 0);
		AppHost.settle(500);
	}

	static void click(View root, String text) {
		View v = AppHost.find(root, text);
		assertNotNull("no " + text + " in " + AppHost.texts(root), v);
		// The matched view is often a label inside a clickable row, so the loop climbs to the
		// nearest ancestor with a click listener.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		AppHost.idle();
	}

	private ListView list() {
		return (ListView) home.findViewById(R.id.lv_tasks);
	}

	private TaskListAdapter adapter() {
		// The list has header or footer views, so its adapter is a HeaderViewListAdapter wrapping
		// the TaskListAdapter.
		return (TaskListAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	private TaskInfo task(String name) {
		for (int i = 0; i < adapter().getCount(); i++) {
			TaskInfo t = (TaskInfo) adapter().getItem(i);
			// Group headers are rows too (isTab), so they are skipped; a missing name fails the
			// test rather than returning null.
			if (!t.isTab && t.getName().equals(name)) {
				return t;
			}
		}
		throw new AssertionError("no task " + name);
	}

	/** Taps a task row as the list shows it. */
	private void row(String name) {
		TaskInfo t = task(name);
		for (int i = 0; i < adapter().getCount(); i++) {
			// Rows are compared by identity to find the task's position, then a fresh row view is
			// built there and clicked, as a tap on the list would.
			if (adapter().getItem(i) == t) {
				adapter().getView(i, null, list()).performClick();
			}
		}
		AppHost.idle();
	}

	private String progress() {
		return ((TextView) home.findViewById(R.id.tv_task_disc2_bar_size)).getText().toString();
	}

	/** The user comes back to the task tab, which reloads. */
	private void backHome() {
		// Pause then resume runs the tab's reload path without leaving the screen.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		AppHost.settle(1500);
	}

	/** Claims the goods and starts the web advert task; returns the advert's screen. */
	private Activity advert() {
		claim();
		detail("看广告").findViewById(R.id.tv_start).performClick();
		return host.follow();
	}

	/** Opens a task's detail screen from its row. */
	private Activity detail(String name) {
		row(name);
		Activity detail = host.follow();
		AppHost.settle(300);
		return detail;
	}

	private static String dialogText() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static void waitToast(final String text) {
		// Polls the latest toast only, so an earlier toast with the same text does not satisfy a
		// later wait once another toast has shown.
		AppHost.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Installs an app with a launcher screen through Robolectric's package manager. */
	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		// A MAIN/LAUNCHER filter on pkg + ".Main" gives the package a launchable screen, which
		// MoneyTreeApplication.checkAPP then reports as present.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** The next activity the app started, taken off the queue (another app's screens are not launched here). */
	private Intent nextStarted() {
		// Each call removes the intent it returns, so a later call sees the next one;
		// nextStartedIs() relies on this to skip unrelated starts while waiting.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private void seen(String... pkgs) {
		// The given packages replace the whole running-process list, each with pid 1; the first
		// package is the one treated as in front by the watchdog tests.
		List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (String p : pkgs) {
			list.add(new ActivityManager.RunningAppProcessInfo(p, 1, new String[] {p}));
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------ J9, J10, J18, J36

	@Test
	public void taskListGroupsTasksAndSignInRaisesProgressOnceADay() {
		claim();
		List<String> tabs = new ArrayList<String>();
		for (int i = 0; i < adapter().getCount(); i++) {
			TaskInfo t = (TaskInfo) adapter().getItem(i);
			if (t.isTab) {
				tabs.add(t.tabName + t.count);
			}
		}
		// Each entry is a tab name followed by its count, read from the header rows in list order.
		assertEquals(Arrays.asList("推荐任务3", "安装试用4", "广告任务2", "账号注册2", "其他任务1"), tabs);
		assertTrue(AppHost.texts(list()).contains("3个任务,共奖励:17.00%"));
		assertEquals("最快只需要花费34分钟就可得到奖励商品",
				((TextView) home.findViewById(R.id.tv_task_disc2_time)).getText().toString());
		// the offer wall (J18) is offered under the list
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_new_task).getVisibility());
		home.findViewById(R.id.ll_new_task).performClick();

		row("每日签到");
		// The dialog first shows a loading message, so the wait lasts until the server's answer
		// replaces it.
		AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !dialogText().equals("正在加载…"));
		assertEquals(app.getString(R.string.sign_sucessed) + "2.0%!" + app.getString(R.string.sign_sucessed_last), dialogText());
		AppHost.waitUntil(() -> "2.0%".equals(progress()));
		// The next allowed sign-in time is pushed into the future, which is why the second tap
		// below is refused.
		assertTrue(task("每日签到").getEveryDayTime() > System.currentTimeMillis());

		// the first sign-in sets the daily reminder
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The reminder repeats daily; its saved intent is kept so the test can fire it by hand
		// later.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("CONTINUE_TASK", fired.getAction());

		row("每日签到");
		assertEquals("任务还没更新", dialogText());
		backHome();
		assertEquals("2.0%", progress());

		// the reminder fires: the notification tells the progress and opens the home screen
		app.sendBroadcast(fired);
		AppHost.idle();
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		// The saved progress of 2.0% from the sign-in appears in the notification text.
		assertEquals("你已完成2.0%，请继续努力，0元购梦想就在前方。", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(HomeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void reminderTextShowsTheSavedProgress() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Pairs of saved value and shown value: no value shows 0.0%, 35.5% is shown as is, and
		// 100.0% also shows 0.0%.
		String[][] cases = {{null, "0.0%"}, {"35.5%", "35.5%"}, {"100.0%", "0.0%"}};
		for (String[] c : cases) {
			// commit() rather than apply() so the value is written before the receiver reads it.
			app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("CompleteProgress", c[0]).commit();
			new AlarmReceiver().onReceive(app, new Intent("CONTINUE_TASK"));
			assertEquals("你已完成" + c[1] + "，请继续努力，0元购梦想就在前方。",
					shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		}
	}

	// ------------------------------------------------------------ the row rules

	private static TaskInfo t(String json) throws Exception {
		// Default fields every case starts from; a case's JSON overrides them key by key, so
		// "stock:0" replaces the default 9 while the rest stay.
		JSONObject j = new JSONObject("{stock:9,percentageDouble:5,textOne:'今天已签到'}");
		JSONObject more = new JSONObject(json);
		for (java.util.Iterator<String> k = more.keys(); k.hasNext();) {
			String key = k.next();
			j.put(key, more.get(key));
		}
		TaskInfo info = new TaskInfo();
		info.fillThis(j);
		return info;
	}

	@Test
	public void rowRulesApplyInTheirOrder() throws Exception {
		// A bare activity is enough here, since the adapter is driven directly without the app's
		// screens.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final StringBuilder called = new StringBuilder();
		TaskListAdapter.TaskCallBackListener cb = new TaskListAdapter.TaskCallBackListener() {
			public void commonTaskCallBack(TaskInfo info) { called.append("common"); }
			public void newUserTaskCallBack(TaskInfo info) { called.append("newUser"); }
			public void startAppTaskCallBack(TaskInfo info) { called.append("startApp"); }
			public void signTaskCallBack(TaskInfo info) { called.append("sign"); }
		};
		String limit = "你的签到奖励已到上限，可以完成别的任务来领取奖品";
		String late = "今天已签到";
		// Each pair is a row's JSON and what tapping it gives: a callback name, or the dialog or
		// toast text. Listed in the order the rules take effect, so for example stock 0 yields
		// task_has_no_num unless taskState is 10, and state 20 yields task_has_finished unless
		// typeId is 12. The expected 60% equals perc 12 times the default percentageDouble 5; with
		// uplimit 30 the expected text shows 30%.
		Object[][] cases = {
				{"{typeId:1,percentageDouble:0}", limit},
				{"{typeId:1,everyDayTime:" + (System.currentTimeMillis() + 3600000) + "}", "任务还没更新"},
				{"{typeId:7,taskState:20,stock:0}", late},
				{"{typeId:7,taskState:40}", late},
				{"{typeId:8,taskState:20,perc:12}", String.format(app.getString(R.string.invitation_has_max), "60%")},
				{"{typeId:8,taskState:20,perc:12,uplimit:30}", String.format(app.getString(R.string.invitation_has_max), "30%")},
				{"{typeId:1,stock:0}", app.getString(R.string.task_has_no_num)},
				{"{typeId:1,stock:0,taskState:10}", "common"},
				{"{typeId:1,taskState:20}", app.getString(R.string.task_has_finished)},
				{"{typeId:12,taskState:20}", "common"},
				{"{typeId:1,taskState:30}", app.getString(R.string.task_cant_do)},
				{"{typeId:2,taskState:40}", app.getString(R.string.task_others_do)},
				{"{typeId:12,taskState:40}", "common"},
				{"{typeId:5}", app.getString(R.string.task_wrong_please_update)},
				{"{typeId:7}", "sign"},
				{"{typeId:9}", "newUser"},
				{"{typeId:10}", "startApp"},
				{"{typeId:21}", "common"},
		};
		for (Object[] c : cases) {
			// A sign-in row (typeId 7) always sits at position 0, and the case row at position 1
			// is the one clicked.
			ArrayList<TaskInfo> rows = new ArrayList<TaskInfo>(Arrays.asList(t("{typeId:7}"), t((String) c[0])));
			TaskListAdapter adapter = new TaskListAdapter(a, rows, cb);
			ListView parent = new ListView(a);
			adapter.getView(0, null, parent);
			// Records, toasts and dialogs are cleared after the first row is built, so only what
			// the click produces is read.
			called.setLength(0);
			ShadowToast.reset();
			ShadowAlertDialog.reset();
			adapter.getView(1, null, parent).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// A callback wins over a dialog, and a dialog over a toast; each case produces only
			// one of them.
			String seen = called.length() > 0 ? called.toString()
					: d != null ? String.valueOf(shadowOf(d).getMessage()) : ShadowToast.getTextOfLatestToast();
			assertEquals((String) c[0], c[1], seen);
		}
	}

	// ------------------------------------------------------------ J11, J12

	@Test
	public void inviteCodeIsCheckedByTheServer() {
		claim();
		row("填写邀请码");
		Dialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming with an empty field gives a local toast before anything reaches the server.
		d.findViewById(R.id.tv_dialog2_ok).performClick();
		assertEquals("邀请码不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.et_input_code)).setText("99999");
		d.findViewById(R.id.tv_dialog2_ok).performClick();
		// The server rejects this code, and the test waits for that answer's toast.
		waitToast(app.getString(R.string.invite_code_wrong));

		row("填写邀请码");
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.et_input_code)).setText("10001");
		d.findViewById(R.id.tv_dialog2_ok).performClick();
		// An accepted code adds 10.0% and sets the task's state to 20, the finished state checked
		// in the row rules.
		AppHost.waitUntil(() -> "10.0%".equals(progress()));
		assertEquals(app.getString(R.string.new_user_sucessed) + "10.0%!", dialogText());
		assertEquals(20, task("填写邀请码").getTaskState());
	}

	@Test
	public void openAppTaskNeedsTheAppInstalled() {
		claim();
		row("打开消消乐");
		// Without the app installed, tapping the row asks to download it; confirming opens a
		// browser view of the app's page.
		assertEquals(app.getString(R.string.app_fail_please_down_or_not), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.shop.example/app/trialapp.html", browser.getDataString());

		install(TRIAL_APP);
		assertTrue(MoneyTreeApplication.checkAPP(TRIAL_APP));
		row("打开消消乐");
		// Once installed, the same row starts the app itself, and the task then counts 1.0%.
		assertEquals(TRIAL_APP, nextStarted().getComponent().getPackageName());
		AppHost.waitUntil(() -> app.getString(R.string.task_finished).equals(dialogText()));
		backHome();
		assertEquals("1.0%", progress());
	}

	// ------------------------------------------------------------ J13, J40, J14

	/** Delivers a service intent as Android does: across the process boundary, as a copy. */
	private static Intent parcelled(Intent intent) {
		// Writing and reading back through a Parcel gives the service its own copy, so later
		// changes to the test's intent do not reach it.
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		// The position must be reset to 0, or reading would start after the written data.
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	@Test
	public void trialTaskIsTimedByTheWatchdogOnlyWhileTheAppRunsThenSubmitted() {
		claim();
		install(TRIAL_APP);
		Activity detail = detail("试玩消消乐");
		TextView start = (TextView) detail.findViewById(R.id.tv_start);
		start.performClick();
		AppHost.waitUntil(() -> nextStartedIs(TRIAL_APP));
		// The start button's text is limit_15_minutes formatted with 1800 / 60 / 2 = 15.
		assertEquals(String.format(app.getString(R.string.limit_15_minutes), 1800 / 60 / 2), start.getText().toString());
		detail.findViewById(R.id.tv_examine).performClick();
		// Asking for review before the time is used up only shows commit_time_remain.
		assertEquals(app.getString(R.string.commit_time_remain), ShadowToast.getTextOfLatestToast());

		Intent si = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(WatchDogService.class.getName(), si.getComponent().getClassName());
		// With only this app running, the watchdog sees the trial app as not in use and counts
		// nothing.
		seen(BuildConfig.APPLICATION_ID);
		WatchDogService dog = Robolectric.buildService(WatchDogService.class, parcelled(si)).create().startCommand(0, 1).get();
		sleep(1500);
		assertEquals("nothing counted while the app is not seen", -1, SharePreferenceUtils.getTimerByPkg(TRIAL_APP));
		seen(TRIAL_APP);
		sleep(2000);
		seen(BuildConfig.APPLICATION_ID);
		AppHost.waitUntil(() -> SharePreferenceUtils.getTimerByPkg(TRIAL_APP) > 0);
		int left = SharePreferenceUtils.getTimerByPkg(TRIAL_APP);
		// After about 2 seconds with the app in front, the remaining time is 180 seconds less
		// those seconds, so 176 to 179 allows for timing slack.
		assertTrue("3 minutes less the time seen: " + left, left >= 176 && left <= 179);
		sleep(1500);
		assertEquals("the count pauses while the app is away", left, SharePreferenceUtils.getTimerByPkg(TRIAL_APP));

		// the user comes back for the rest of the trial (here its last second)
		SharePreferenceUtils.setTimerStatus(TRIAL_APP, 1);
		seen(TRIAL_APP);
		waitToast("任务完成！");
		assertTrue(shadowOf(dog).isStoppedBySelf());
		// A finished trial clears its timer back to -1, the same value as never started.
		assertEquals(-1, SharePreferenceUtils.getTimerByPkg(TRIAL_APP));
		detail.finish();
		backHome();
		assertEquals("20.0%", progress());
		// A submitted trial adds 20.0% and leaves the task in state 20.
		assertEquals(20, task("试玩消消乐").getTaskState());
	}

	/** Starts a task on its detail screen; returns the intent the watchdog was started with. */
	private Intent startWatched(String name, String pkg) {
		Activity detail = detail(name);
		detail.findViewById(R.id.tv_start).performClick();
		AppHost.waitUntil(() -> nextStartedIs(pkg));
		// The watchdog start is taken after the app's own start, so the queue holds it next.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** Waits until the condition holds without running the main looper, where the server's answers are handled. */
	private static void meanwhile(Callable<Boolean> condition) throws Exception {
		// Up to 300 tries 50 ms apart, about 15 seconds, before the final assert fails the test.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			sleep(50);
		}
		assertTrue(condition.call());
	}

	/** The app's trial reaches its last second and is sent; the user leaves the app before the answer is handled. */
	private void lastSecondThenLeave(String pkg, String path) throws Exception {
		SharePreferenceUtils.setTimerStatus(pkg, 1);
		seen(pkg);
		// The watchdog logs each request path under its tag; the match shows the request for this
		// trial was sent.
		meanwhile(() -> ShadowLog.getLogsForTag(WatchDogService.TAG).stream().anyMatch(log -> log.msg.endsWith(path)));
		seen(BuildConfig.APPLICATION_ID);
		// Switching back to this app right after sending is the leaving-early case; the watchdog
		// must still stop when the answer arrives.
		meanwhile(() -> SharePreferenceUtils.getTimerByPkg(pkg) <= 0);
		// A short pause so the service thread runs on before the main looper handles the answer.
		sleep(200);
	}

	@Test
	public void watchdogSubmitsForTheTaskOwnCommodityAndStopsAlsoWhenTheAppIsLeftBeforeTheAnswer() throws Exception {
		claim();
		install(TRIAL_APP);
		install(DAY_APP);
		Intent trial = startWatched("试玩消消乐", TRIAL_APP);
		Intent days = startWatched("连续两天试玩", DAY_APP);
		seen(BuildConfig.APPLICATION_ID);

		WatchDogService dog = Robolectric.buildService(WatchDogService.class, parcelled(trial)).create().startCommand(0, 1).get();
		// a task of another commodity is timed meanwhile
		dog.onStartCommand(parcelled(new Intent(days).putExtra(CommodityDetialFragment.COMMODITY_DETIAL_ID, "5")), 0, 2);
		// The one-time trial submits on finishing, and the first watchdog stops itself even though
		// its other task was still being timed.
		lastSecondThenLeave(TRIAL_APP, "/v/task/submit.json");
		AppHost.waitUntil(() -> ShadowToast.showedToast("任务完成！"));
		assertTrue(shadowOf(dog).isStoppedBySelf());

		dog = Robolectric.buildService(WatchDogService.class, parcelled(days)).create().startCommand(0, 1).get();
		// The two-day trial sends the start request instead, answered with the toast "试用成功!".
		lastSecondThenLeave(DAY_APP, "/v/task/start.json");
		AppHost.waitUntil(() -> ShadowToast.showedToast("试用成功!"));
		assertTrue(shadowOf(dog).isStoppedBySelf());
	}

	private boolean nextStartedIs(String pkg) {
		Intent i = nextStarted();
		// A start with no component, such as a browser intent, is consumed and ignored.
		return i != null && i.getComponent() != null && pkg.equals(i.getComponent().getPackageName());
	}

	@Test
	public void registrationTaskUploadsAScreenshotAndSubmits() throws Exception {
		claim();
		install("com.example.regapp");
		final Activity detail = detail("注册记账本");
		TextView examine = (TextView) detail.findViewById(R.id.tv_examine);
		assertEquals(app.getString(R.string.upload_screenshot), examine.getText().toString());
		examine.performClick();
		// Uploading a screenshot before starting the task is refused with a toast.
		assertEquals("请先开始任务", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.tv_start).performClick();
		AppHost.waitUntil(() -> nextStartedIs("com.example.regapp"));
		// Registration tasks start the app but no watchdog; they are proved by a screenshot
		// instead.
		assertNull("no watchdog for registrations", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		examine.performClick();
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File shot = new File(app.getFilesDir(), "shot.jpg");
		FileOutputStream out = new FileOutputStream(shot);
		// A 40 by 60 JPEG at quality 80 is written into the app's files directory to stand as the
		// picked screenshot.
		Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		// The picker's answer is handed back by hand, as Robolectric does not run the picker.
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
		waitToast("注册成功！");
		detail.finish();
		backHome();
		// An accepted screenshot adds 15.0%.
		assertEquals("15.0%", progress());
	}

	@Test
	public void givingUpARunningTaskResetsIt() {
		claim();
		install(TRIAL_APP);
		Activity detail = detail("试玩消消乐");
		detail.findViewById(R.id.tv_start).performClick();
		AppHost.waitUntil(() -> nextStartedIs(TRIAL_APP));
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		detail.findViewById(R.id.action_view).performClick();
		assertEquals(app.getString(R.string.confirm_give_up_task), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitToast("已放弃该任务");
		assertTrue(detail.isFinishing());
		// Giving up also stops the watchdog started for the task.
		assertEquals(WatchDogService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		backHome();
		assertEquals(0, task("试玩消消乐").getTaskState());
		// With the task reset to state 0, the running-task bar is hidden.
		assertEquals(View.GONE, home.findViewById(R.id.ll_task_disc2).getVisibility());
	}

	/** A task's detail made again by the system (as after a configuration change) shows the task. */
	@Test
	public void taskDetailComesBackWhenTheScreenIsMadeAgain() {
		claim();
		// The detail screen must rebuild from its saved state, so the task name still shows after
		// it is made again.
		Activity detail = host.recreate(detail("试玩消消乐"));
		assertEquals("试玩消消乐", ((TextView) detail.findViewById(R.id.tv_task_name)).getText().toString());
	}

	// ------------------------------------------------------------ J15, J16, J17

	@Test
	public void inviteTaskSharesTheInvitePage() {
		claim();
		Activity detail = detail("邀请好友");
		TextView start = (TextView) detail.findViewById(R.id.tv_start);
		start.performClick();
		AppHost.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent share = nextStarted();
		assertEquals(MoneyTreeShareActivity.class.getName(), share.getComponent().getClassName());
		// The shared link is the base web address plus "share/user/", the user's uid and
		// "/show.html".
		assertEquals(Configs.BASE_WEB_URL + "share/user/" + MoneyTreeApplication.user.getUid() + "/show.html",
				share.getStringExtra("targetUrl"));
		assertTrue(share.getStringExtra("title").contains("充电宝"));
		// After sharing, the start button changes to cotinue_invite.
		assertEquals(app.getString(R.string.cotinue_invite), start.getText().toString());
	}

	@Test
	public void advertIsWatchedForItsTimeThenCounts() throws Exception {
		Activity ad = advert();
		WebView web = (WebView) ad.findViewById(R.id.web);
		assertEquals("http://www.shop.example/ad/1.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		// After the page finishes, 14000 ms pass with no toast and 1000 more bring the success
		// toast, so the advert counts after 15 seconds.
		AppHost.idleFor(14000);
		assertNull(ShadowToast.getTextOfLatestToast());
		AppHost.idleFor(1000);
		waitToast(app.getString(R.string.submit_task_success));

		// the page's bridge: a tracking page after the given time, or the end of the advert
		Object bridge = shadowOf(web).getJavascriptInterface("forwardResponse");
		// The bridge object's class is not visible to the test, so its method is called through
		// reflection.
		Method returnValue = bridge.getClass().getMethod("returnValue", String.class);
		// Status 200 with a trackUrl and a time of 500 loads that page once 500 ms have passed.
		returnValue.invoke(bridge, "{status:200,trackUrl:'http://www.shop.example/ad/track',time:500}");
		AppHost.idleFor(500);
		assertEquals("http://www.shop.example/ad/track", shadowOf(web).getLastLoadedUrl());
		// Status 0 ends the advert and closes its screen.
		returnValue.invoke(bridge, "{status:0}");
		assertTrue(ad.isFinishing());
		backHome();
		assertEquals("3.0%", progress());
	}

	@Test
	public void advertAnswersACancelledAlertAndLeavesOtherKeysToTheSystem() {
		Activity ad = advert();
		WebView web = (WebView) ad.findViewById(R.id.web);
		// A JsResult with no receiver is enough to record whether it was confirmed or cancelled.
		JsResult alert = new JsResult(null);
		shadowOf(web).getWebChromeClient().onJsAlert(web, shadowOf(web).getLastLoadedUrl(), "领取成功", alert);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertTrue(shadowOf(alert).wasCancelled());
		// Returning false leaves keys other than those the screen handles, such as volume up, to
		// the system.
		assertFalse(ad.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void advertTimedOutOfflineIsSubmittedOnReturnThoughAnotherPageLoaded() {
		Activity ad = advert();
		WebView web = (WebView) ad.findViewById(R.id.web);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, the 15-second submission fails and shows
		// network_error_submit_task.
		shadowOf(cm).setActiveNetworkInfo(null);
		AppHost.idleFor(15000);
		assertEquals(app.getString(R.string.network_error_submit_task), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);
		// Another page finishing does not restart or drop the pending submission.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.shop.example/ad/track");
		AppHost.idleFor(3000);
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(ad);
		// Pause then resume sends the timed-out submission, now online.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(ad);
		waitToast(app.getString(R.string.submit_task_success));
	}

	@Test
	public void advertRefusedByTheServerIsNotReportedAsSubmitted() throws Exception {
		Activity ad = advert();
		WebView web = (WebView) ad.findViewById(R.id.web);
		// the same phone signs in on another device, which ends this session
		new URL("https://api.service.example/message/sendmsm.json?mobile=13900000066").openStream().close();
		new URL("https://api.service.example/usersecurity/login.json?mobile=13900000066&code="
				+ BackendServer.lastSmsCode("13900000066")).openStream().close();
		// Toasts from earlier steps are cleared so the check below sees only what this submission
		// produced.
		ShadowToast.reset();
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		AppHost.idleFor(15000);
		AppHost.settle(1500);
		// When the server refuses the submission, no toast is shown.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pictureAdvertLeftEarlyGivesUpAndWatchedToTheEndCompletes() {
		claim();
		Activity detail = detail("看完整广告");
		detail.findViewById(R.id.tv_start).performClick();
		AppHost.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Activity ad = host.follow();
		// The countdown bar becomes visible only once the picture has loaded.
		AppHost.waitUntil(() -> ad.findViewById(R.id.time_progress).getVisibility() == View.VISIBLE);
		ad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.give_up_task_promit), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitToast("已放弃该任务");
		assertTrue(detail.isFinishing());
		// the picture, arriving after the task was given up, starts no countdown there
		AppHost.settle(500);
		AppHost.idleFor(15000);

		backHome();
		detail = detail("看完整广告");
		detail.findViewById(R.id.tv_start).performClick();
		AppHost.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		final Activity ad2 = host.follow();
		AppHost.waitUntil(() -> ad2.findViewById(R.id.time_progress).getVisibility() == View.VISIBLE);
		AppHost.idleFor(15000);
		waitToast(app.getString(R.string.submit_task_success));
		AppHost.settle(500);
		// The detail screen stays open after a watched advert; only giving up finishes it.
		assertFalse("a watched advert does not give the task up", detail.isFinishing());
		backHome();
		// The picture advert adds 5.0%.
		assertEquals("5.0%", progress());
	}

	@Test
	public void showOrderTaskOpensTheOrderList() {
		claim();
		Activity detail = detail("晒单");
		detail.findViewById(R.id.tv_start).performClick();
		AppHost.waitUntil(() -> ((android.support.v4.app.FragmentActivity) detail).getSupportFragmentManager()
				.findFragmentById(R.id.container) instanceof OrderManagerFragment);
		backHome();
		// Opening the order list leaves the task in state 10, not finished.
		assertEquals(10, task("晒单").getTaskState());
	}

	// ------------------------------------------------------------ J19, 100 %

	@Test
	public void givingUpTheCommodityLeavesTheTaskTab() {
		claim();
		// A claimed commodity gives a positive goodTaskId; giving it up resets this and goodId to
		// 0.
		assertTrue(InitRequest.goodTaskId > 0);
		for (android.support.v4.app.Fragment f : ((HomeActivity) home).getSupportFragmentManager().getFragments()) {
			if (f instanceof ExchangeTaskFragment) {
				f.getView().findViewById(R.id.action_view).performClick();
			}
		}
		// Giving up asks twice, through two dialogs, before the request is sent.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_yes1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_yes).performClick();
		AppHost.waitUntil(() -> app.getString(R.string.give_up_suc).equals(dialogText()));
		assertEquals(0, InitRequest.goodTaskId);
		assertEquals(0, InitRequest.goodId);
		assertFalse(home.findViewById(R.id.lv_tasks).isShown());
	}

	@Test
	public void reachingFullProgressShowsTheFinishedDialog() {
		startHome();
		home.findViewById(R.id.tab2).performClick();
		// This account starts at 98.0%, so one sign-in worth 2.0% makes 98 + 2 = 100.0%.
		login("13800000003");
		AppHost.waitUntil(() -> list() != null && adapter().getCount() > 0 && "98.0%".equals(progress()));
		row("每日签到");
		AppHost.waitUntil(() -> "100.0%".equals(progress()));
		// The finished dialog is a plain Dialog, not an AlertDialog, so it is read through
		// ShadowDialog.
		Dialog finished = ShadowDialog.getLatestDialog();
		assertTrue(finished.isShowing());
		assertEquals("手机支架", ((TextView) finished.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(app.getString(R.string.task_finished_prompt),
				((TextView) home.findViewById(R.id.tv_task_disc2_dd)).getText().toString());
		// At 100% the daily reminder is cancelled and no alarm is left scheduled.
		assertNull("the reminder ends at 100%",
				shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}
}
