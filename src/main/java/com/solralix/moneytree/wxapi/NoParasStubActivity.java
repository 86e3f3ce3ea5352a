/*
 * Hosts one support-library Fragment whose class arrives in the launching Intent, giving shared
 * fragments a full-screen, portrait-locked Activity. onCreate reads the class from the
 * FRAGMENT_CLASS extra, builds it through its public no-argument constructor and adds it to the
 * layout's container under the tag "mainfragment". That step is skipped when state is being
 * restored. onDestroy clears the container's views and drops the stored references.
 */
package com.solralix.moneytree.wxapi;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.view.Window;

import com.solralix.moneytree.R;
import com.solralix.moneytree.analytics.AnalyticBaseFragmentActivity;
import com.solralix.moneytree.fragment.OnFragmentInteractionListener;
import com.solralix.util.Utils;

import java.lang.reflect.InvocationTargetException;

/**
 * Shared Fragments can be used with an Activity by including this UI
 */
public class NoParasStubActivity extends AnalyticBaseFragmentActivity implements OnFragmentInteractionListener{

	/**
	 * Intent extra key for the arguments bundle
	 */
	public static final String BUNDLE = "bundle";

	/**
	 * Intent extra key for the Fragment class to show
	 */
	public static final String FRAGMENT_CLASS = "fragment";

	private Bundle bundle;
	private Class<?> fragmentClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, because Android
		// throws if they are requested afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.stub_activity);

		bundle=getIntent().getBundleExtra(BUNDLE);

		fragmentClass = (Class<?>) getIntent().getSerializableExtra(
				FRAGMENT_CLASS);
		// A recreated activity keeps the fragment restored with it.
		if (savedInstanceState != null) {
			return;
		}
		try {
			// A missing extra (a null class), a class that is not a Fragment, or one without a
			// public no-argument constructor all end in the catch blocks below. Those blocks only
			// print the trace, so the container stays empty.
			Fragment fragment = (Fragment) fragmentClass
					.getConstructor().newInstance();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.container,fragment,"mainfragment");
			// commitAllowingStateLoss lets the add go through even if the activity state has
			// already been saved.
			transaction.commitAllowingStateLoss();

		} catch (IllegalArgumentException | IllegalAccessException
				| InvocationTargetException | NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}


	}	

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

	}

	

	

	@Override
	public void onFragmentInteraction(String method, Bundle extra) {
	
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ViewGroup vg=(ViewGroup) this.findViewById(R.id.container);
		if (vg != null) {
			Utils.clearViews(vg);

		}
		
		if (fragmentClass != null) {
			fragmentClass = null;
		}
		if (bundle != null) {
			bundle = null;
		}
		System.gc();
	}




}
