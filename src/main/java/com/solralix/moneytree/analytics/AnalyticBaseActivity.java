package com.solralix.moneytree.analytics;

import android.app.Activity;

/**
 * Base of the app's plain activities.
 */
public class AnalyticBaseActivity extends Activity {
}
