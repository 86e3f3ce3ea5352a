/*
 * Checks which screen the launcher leads to under different saved profile states. Each test begins
 * from a fresh install against the stub backend, and each host.start() counts as one more app
 * start, so the order of starts within a test matters.
 */
package com.solralix.moneytree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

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
		// Cleared after the backend and host exist so every test sees a first start; StartApp
		// skips this and runs with whatever is saved.
		AppHost.freshInstall();
	}

	@Test
	public void launcherReachesHomeThroughSplash() {
		// The running Application must be the one the app keeps statically, or code reading
		// MoneyTreeApplication.app would see another instance.
		assertSame(RuntimeEnvironment.getApplication(), MoneyTreeApplication.app);
		assertEquals(QuitActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID).getComponent().getClassName());
		// The launch entry is QuitActivity, yet the start ends on HomeActivity, so host.start()
		// follows the chain of started screens.
		assertEquals(HomeActivity.class, host.start().getClass());
		assertEquals(1, SharePreferenceUtils.getStartAppCount());
	}

	@Test
	public void missingProfileLeadsToProfileScreenUntilSkippedThrice() {
		SharePreferenceUtils.setUserIsPerferenceInfo(SharePreferenceUtils.USER_IS_PERFERENCE_INFO, 1);
		// The profile flag alone does not redirect the first start; only the second start opens
		// PerfectInfoActivity.
		assertEquals("first start goes home", HomeActivity.class, host.start().getClass());
		assertEquals(PerfectInfoActivity.class, host.start().getClass());
		// Reaching SplashActivity.MAX_SKIP skips the profile screen again even though the flag is
		// still set.
		SharePreferenceUtils.setUserSkipCount(SharePreferenceUtils.USER_SKIP_COUNT, SplashActivity.MAX_SKIP);
		assertEquals(HomeActivity.class, host.start().getClass());
		SharePreferenceUtils.setUserSkipCount(SharePreferenceUtils.USER_SKIP_COUNT, 0);
		SharePreferenceUtils.setUserIsPerferenceInfo(SharePreferenceUtils.USER_IS_PERFERENCE_INFO, 0);
		assertEquals(HomeActivity.class, host.start().getClass());
	}
}
