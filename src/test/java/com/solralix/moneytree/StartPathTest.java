package com.solralix.moneytree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

	private AppHost host;

	@Before
	public void setUp() {
		AppHost.startBackend();
		host = new AppHost();
		SharePreferenceUtils.setStartAppCount(SharePreferenceUtils.USER_START_APP_COUNT, 0);
	}

	/** Opens the launcher as Android does and returns the screen after the splash. */
	private Activity start() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
		host.launch(launcher);
		host.follow();
		AppHost.idleFor(SplashActivity.SPLASH_TIME);
		return host.follow();
	}

	@Test
	public void launcherReachesHomeThroughSplash() {
		assertSame(RuntimeEnvironment.getApplication(), MoneyTreeApplication.app);
		assertEquals(QuitActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID).getComponent().getClassName());
		assertEquals(HomeActivity.class, start().getClass());
		assertEquals(1, SharePreferenceUtils.getStartAppCount());
	}

	@Test
	public void missingProfileLeadsToProfileScreenUntilSkippedThrice() {
		SharePreferenceUtils.setUserIsPerferenceInfo(SharePreferenceUtils.USER_IS_PERFERENCE_INFO, 1);
		assertEquals("first start goes home", HomeActivity.class, start().getClass());
		assertEquals(PerfectInfoActivity.class, start().getClass());
		SharePreferenceUtils.setUserSkipCount(SharePreferenceUtils.USER_SKIP_COUNT, SplashActivity.MAX_SKIP);
		assertEquals(HomeActivity.class, start().getClass());
		SharePreferenceUtils.setUserSkipCount(SharePreferenceUtils.USER_SKIP_COUNT, 0);
		SharePreferenceUtils.setUserIsPerferenceInfo(SharePreferenceUtils.USER_IS_PERFERENCE_INFO, 0);
		assertEquals(HomeActivity.class, start().getClass());
	}
}
