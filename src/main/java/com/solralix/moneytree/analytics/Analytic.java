/*
 * Thin static wrappers that report a named event, optionally with one extra string value, to
 * Umeng's MobclickAgent using the application-wide context MoneyTreeApplication.app.
 */
package com.solralix.moneytree.analytics;

import com.solralix.moneytree.MoneyTreeApplication;
import com.umeng.analytics.MobclickAgent;

public class Analytic {
	private static final String LOGTAG = "Analytic";

	public static void onAnalyticEvent(String eventId) {
		MobclickAgent.onEvent(MoneyTreeApplication.app, eventId);
	}

	public static void onAnalyticEvent(String eventId, String name) {
		MobclickAgent.onEvent(MoneyTreeApplication.app, eventId, name);
	}
}
