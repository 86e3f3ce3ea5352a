package com.solralix.moneytree.analytics;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities that host fragments.
 */
public class AnalyticBaseFragmentActivity extends FragmentActivity {
}
