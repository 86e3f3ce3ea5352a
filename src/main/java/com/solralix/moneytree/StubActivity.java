/*
 * Hosts any Fragment named by class in the "fragment" extra. It builds the fragment through that
 * class's public constructor taking a Bundle, passing the "bundle" extra, and adds it to
 * R.id.container under the tag "mainfragment". On recreation it skips this step so the fragment
 * manager's restored fragment is used. onDestroy clears the container's views and drops its
 * references.
 */
package com.solralix.moneytree;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.view.Window;

import com.solralix.moneytree.analytics.AnalyticBaseFragmentActivity;
import com.solralix.moneytree.fragment.OnFragmentInteractionListener;
import com.solralix.util.Utils;

import java.lang.reflect.InvocationTargetException;

/**
 * Fragment启动Activity
 *
 */
@SuppressWarnings("rawtypes")
public class StubActivity extends AnalyticBaseFragmentActivity implements
		OnFragmentInteractionListener {
	public static final String BUNDLE = "bundle";
	public static final String FRAGMENT_CLASS = "fragment";

	private Bundle bundle;
	
	private Class<?> fragmentClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.stub_activity);

		bundle = getIntent().getBundleExtra(BUNDLE);
		// The class must expose a public constructor taking a Bundle, since getConstructor finds
		// only public constructors.
		fragmentClass = (Class<?>) getIntent().getSerializableExtra(FRAGMENT_CLASS);
		// A recreated activity keeps the fragment restored with it.
		if (savedInstanceState != null) {
			return;
		}
		Fragment fragment;
		try {
			// Any failure, including a null fragmentClass, is caught below and only printed,
			// leaving the container empty.
			fragment = (Fragment) fragmentClass.getConstructor(Bundle.class)
					.newInstance(bundle);
			FragmentManager fragMgr = getSupportFragmentManager();
			FragmentTransaction transaction = fragMgr.beginTransaction();
			transaction.add(R.id.container, fragment, "mainfragment");
			// commitAllowingStateLoss lets the add go through even after the state has been saved,
			// where a plain commit would throw.
			transaction.commitAllowingStateLoss();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
	}

	/**
	 * Calls from hosted fragments are accepted and ignored.
	 */
	@Override
	public void onFragmentInteraction(String method, Bundle extras) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Utils.clearViews is applied to the container before the references are cleared and
		// System.gc is requested.
		ViewGroup container = (ViewGroup) findViewById(R.id.container);
		if(null != container){
			Utils.clearViews(container);
		}
		if(null != fragmentClass){
			fragmentClass = null;
		}
		if(null != bundle){
			bundle = null;
		}
		System.gc();
		
	}

}
