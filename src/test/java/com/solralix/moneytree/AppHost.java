/*
 * Drives the app under Robolectric the way a device and a user would. Every activity goes through
 * launch, which records its controller in started; top, controller and recreate look activities up
 * in that list, and follow drains the intents the app has started so that each named screen is
 * launched in turn. The main looper is paused, so nothing posted runs until idle, idleFor,
 * waitUntil, frames or settle is called. waitUntil and settle also sleep in real time so that
 * answers from the backend's threads can arrive. The static view helpers walk views depth first
 * and skip anything not visible.
 */
package com.solralix.moneytree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpParams;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.androidquery.callback.AjaxCallback;
import com.solralix.moneytree.entity.UserInfo;

import backend.BackendServer;

/**
 * The host's part for the tests and the start command: starts the backend of stubs/, launches
 * activities from the intents the app starts, as Android would, runs the main looper while the
 * app waits for the server, and reads the screen.
 */
public class AppHost {

	/**
	 * Controllers in launch order, never removed. top scans the list from the end and skips
	 * finishing activities, and controller matches by identity, so an activity started outside
	 * launch is unknown here.
	 */
	private final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();

	public static void startBackend() {
		BackendServer.start();
		BackendServer.reset();
	}

	/** The app as on a fresh install: no user, no start counted, no profile asked for, nothing pending. */
	public static void freshInstall() {
		// The user object is replaced first, so no field an earlier test set, such as isLogin,
		// carries into the next test.
		MoneyTreeApplication.user = new UserInfo();
		MoneyTreeApplication.logoutUserInfo();
		SharePreferenceUtils.setStartAppCount(SharePreferenceUtils.USER_START_APP_COUNT, 0);
		SharePreferenceUtils.setUserSkipCount(SharePreferenceUtils.USER_SKIP_COUNT, 0);
		SharePreferenceUtils.setUserIsPerferenceInfo(SharePreferenceUtils.USER_IS_PERFERENCE_INFO, 0);
		HomeActivity.setRuturnCommodity(null);
	}

	/** Opens the launcher as Android does, past the splash; returns the screen the user reaches. */
	public Activity start() {
		// The intent comes from the package manager, so the activity launched is whichever one the
		// manifest marks as the launcher.
		launch(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID));
		// The first follow launches what the launcher started at once. Idling for SPLASH_TIME on
		// the looper clock lets the splash's delayed start fire, and the second follow launches
		// that screen, or returns null if nothing was started.
		follow();
		idleFor(SplashActivity.SPLASH_TIME);
		return follow();
	}

	/** Launches the activity an intent names, and makes it the top one. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T launch(Intent intent) {
		try {
			// The class comes from the intent's explicit component. An implicit intent has none
			// and would throw here, which is why follow skips such intents.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup takes the activity through create, start, resume and visible. The controller
			// is kept so that recreate, controller and top can find the activity later.
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			started.add(controller);
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public <T extends Activity> T launch(Class<T> type) {
		return launch(new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Recreates an activity launched here, as Android does after a rotation; returns the new one. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T recreate(T activity) {
		ActivityController<? extends Activity> controller = controller(activity);
		// recreate puts a new activity instance in the same controller, so get() now returns the
		// new one and the reference passed in is stale.
		controller.recreate();
		idle();
		return (T) controller.get();
	}

	/** Launches every activity the app has started since the last call; returns the last one. */
	public Activity follow() {
		Activity last = null;
		Intent next;
		// Each call consumes one intent from the application's queue. Activities launched inside
		// the loop may start more, which the loop then picks up, so a chain of screens is followed
		// to its end.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Intents without a component, such as a share chooser, are consumed and dropped, so a
			// test must read them before calling follow.
			if (next.getComponent() != null) {
				last = launch(next);
			}
		}
		return last;
	}

	/** Destroys a fragment's view and makes it again, as when the fragment comes back from the back stack. */
	public static void recreateView(Fragment fragment) {
		FragmentManager manager = fragment.getFragmentManager();
		// Detach destroys the fragment's view and attach creates a new one. commitNow applies each
		// at once, so the view is rebuilt before idle runs.
		manager.beginTransaction().detach(fragment).commitNow();
		manager.beginTransaction().attach(fragment).commitNow();
		idle();
	}

	/** The controller of an activity launched here, to take it through what Android does to it (recreate, destroy). */
	public ActivityController<? extends Activity> controller(Activity activity) {
		for (ActivityController<? extends Activity> controller : started) {
			if (controller.get() == activity) {
				return controller;
			}
		}
		throw new IllegalArgumentException(activity + " was not launched here");
	}

	/** The top activity that has not finished. */
	public Activity top() {
		for (int i = started.size() - 1; i >= 0; i--) {
			// Finishing activities stay in started and are skipped. The result is null when every
			// launched activity is finishing.
			if (!started.get(i).get().isFinishing()) {
				return started.get(i).get();
			}
		}
		return null;
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		// Runs only tasks already due on the paused clock; delayed posts wait for idleFor or
		// frames.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the main looper's clock. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds (the server answers on other threads). */
	public static void waitUntil(Callable<Boolean> condition) {
		repeatUntil(condition, () -> {
			// The real 20 ms sleep gives backend threads time to post their answers before idle
			// runs them.
			Thread.sleep(20);
			idle();
			return null;
		});
	}

	/**
	 * Runs the main looper frame by frame (16 ms of its clock each) until the condition holds. The
	 * pull-to-refresh scroller posts itself until its time is up, so idling with the clock stopped
	 * would never end.
	 */
	public static void frames(Callable<Boolean> done) {
		// The cast holds only when Robolectric runs the main looper in paused mode.
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		repeatUntil(done, () -> {
			// One 16 ms frame per step, so 15 steps pass 240 ms of looper time.
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			// At most 20 tasks per frame, so a task that reposts itself without delay cannot hold
			// a frame forever.
			for (int i = 0; i < 20 && !looper.isIdle(); i++) {
				looper.runOneTask();
			}
			Thread.sleep(4);
			return null;
		});
	}

	/** Takes the step until the condition holds, for 15 s of real time at most. */
	private static void repeatUntil(Callable<Boolean> condition, Callable<?> step) {
		// The deadline is wall-clock time, so idleFor calls inside a condition do not use it up.
		long end = System.currentTimeMillis() + 15000;
		try {
			// The condition is checked before any step, so a condition that is already true
			// returns without touching the looper.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				step.call();
			}
		} catch (AssertionError e) {
			// Timeouts and failed assertions keep their type; checked exceptions, such as an
			// interrupted sleep, are wrapped in IllegalStateException.
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper for a while of real time, so that answers from the server come in. */
	public static void settle(long millis) {
		// Unlike waitUntil, it always runs for the full time, at about one idle per 20 ms, so
		// settle(500) gives roughly 25 rounds.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			idle();
		}
	}

	/** Makes the app's https requests fail as on a lost connection (fail true), or go through again. */
	public static void failRequests(boolean fail) {
		// With fail true, every socket AjaxCallback asks for throws ConnectException at creation
		// or connection. Otherwise null is passed, which hands the choice of factory back to
		// AjaxCallback.
		AjaxCallback.setSSF(fail ? new SocketFactory() {
			@Override
			public Socket createSocket() throws IOException {
				throw new ConnectException("no connection");
			}

			@Override
			public Socket connectSocket(Socket socket, String host, int port, InetAddress local, int localPort, HttpParams params) throws IOException {
				throw new ConnectException("no connection");
			}

			@Override
			public boolean isSecure(Socket socket) {
				return true;
			}
		} : null);
	}

	/** Swipes a finger up from the first row shown, as a user scrolls a list on toward its end. */
	public static void swipeUp(ViewGroup list) {
		View row = list.getChildAt(0);
		// Starts at the first row's vertical centre and moves up half the list height: a row
		// spanning 0 to 100 in an 800 px list gives y 50 and to -350. The list must show at least
		// one row.
		float x = list.getWidth() / 2f, y = (row.getTop() + row.getBottom()) / 2f, to = y - list.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, to, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, to, 0));
	}

	/** The first visible view under root that shows a text containing text, or null. */
	public static View find(View root, String text) {
		if (root == null || root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The text is a substring match, tested before the children, so a matching parent wins
		// over its descendants.
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Hands the result of a finished activity to the one that started it for a result, as Android does. */
	public static void deliver(Activity caller, Activity callee) {
		if (!callee.isFinishing()) {
			throw new AssertionError(callee.getClass().getSimpleName() + " has not finished");
		}
		// The callee's launching intent tells Robolectric which startActivityForResult call this
		// result answers. The caller's onActivityResult then runs, and idle runs what it posts.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		idle();
	}

	/** The texts of the visible views under a view, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts add no line. Every other text is followed by a newline, so the result ends
		// with one unless nothing was collected.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The screen a user sees: the top activity's name and its texts. */
	public String screen() {
		Activity top = top();
		// Throws NullPointerException when top finds no activity.
		return top.getClass().getSimpleName() + "\n" + texts(top.getWindow().getDecorView());
	}
}
