/*
 * Counts each creation in stored preferences. After SPLASH_TIME milliseconds it opens either the
 * profile screen or the home screen and finishes. The choice reads the preferences when the delay
 * ends, not in onCreate.
 */
package com.solralix.moneytree;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.solralix.moneytree.analytics.AnalyticBaseActivity;

/**
 * Start screen. Counts the starts, then opens the profile screen for a user whose profile is
 * missing (is_perference 1) from the second start on, until it has been skipped MAX_SKIP times;
 * otherwise the home screen.
 */
public class SplashActivity extends AnalyticBaseActivity {

	static final int MAX_SKIP = 3;
	static final long SPLASH_TIME = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		// The very first start gives 1, which always leads to the home screen.
		final int startCount = SharePreferenceUtils.getStartAppCount() + 1;
		SharePreferenceUtils.setStartAppCount(SharePreferenceUtils.USER_START_APP_COUNT, startCount);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Worked example: on a second start with is_perference 1 and a skip count of 2,
				// this is true and the profile screen opens; a skip count of 3 gives the home
				// screen.
				boolean perfect = startCount > 1 && SharePreferenceUtils.getUserIsPerference() == 1
						&& SharePreferenceUtils.getUserSkipCount() < MAX_SKIP;
				startActivity(new Intent(SplashActivity.this, perfect ? PerfectInfoActivity.class : HomeActivity.class));
				finish();
			}
		}, SPLASH_TIME);
	}
}
