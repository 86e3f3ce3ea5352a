/*
 * Hosts one user-facing fragment, chosen by the fragment_name extra, and turns fragment callbacks
 * into navigation steps. onCreate adds that root fragment only on a fresh start. It then registers
 * closeReceiver on the application-wide LocalBroadcastManager, so a CLOSE_ACTION broadcast from
 * anywhere in the app finishes the activity; onDestroy unregisters it. Fragments call
 * onFragmentInteraction with a method name, which either pushes the address editor onto the back
 * stack, pops it and refreshes the list, returns a picked address as the activity result, or goes
 * back one step.
 */
package com.solralix.moneytree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.solralix.moneytree.analytics.AnalyticBaseFragmentActivity;
import com.solralix.moneytree.entity.Address;
import com.solralix.moneytree.fragment.AddAddressFragment;
import com.solralix.moneytree.fragment.CommodityFragment;
import com.solralix.moneytree.fragment.OnFragmentInteractionListener;
import com.solralix.moneytree.fragment.OrderManagerFragment;

public class UserActivity extends AnalyticBaseFragmentActivity implements OnFragmentInteractionListener{
	
	public static final String ORDER_MANAGER_FRAGMENT = "order_manager_fragment";
	public static final String ADDRESS_LIST_FRAGMENT = "address_list_fragment";
	public static final String ADD_ADDRESS_FRAGMENT = "add_address_fragment";
	
	public static final String ABOUT_FRAGMENT = "about_app_fragment";
	
	/**
	 * Intent extra read by onCreate and compared with ORDER_MANAGER_FRAGMENT,
	 * ADDRESS_LIST_FRAGMENT and ABOUT_FRAGMENT; any other value adds no root fragment.
	 */
	public static final String KEY_FRAGMENT_NAME = "fragment_name";
	
	private String fragmentName;
	
	/**
	 * Local broadcast action that closes this activity from elsewhere in the app; closeReceiver
	 * handles it.
	 */
	public static final String CLOSE_ACTION = "com.solralix.close_action";
	
	/**
	 * Method names that fragments pass to onFragmentInteraction; a name that matches none of them
	 * is ignored.
	 */
	public static final String METHOD_ADD_ADDRESS = "addAddress";
	public static final String METHOD_UPDATE_ADDRESS = "updateAddress";
	public static final String METHOD_SELECT_ADDRESS = "select_address";
	public static final String METHOD_UPDATE_ADDRESSLIST = "updateAddressList";
	public static final String METHOD_BACK = "back";
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it can only finish the activity
	 * while the activity exists.
	 */
	BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			UserActivity.this.finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the framework rejects window features requested
		// after content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_layout);
		
		String key = getIntent().getStringExtra(KEY_FRAGMENT_NAME);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		
		if(savedInstanceState != null){
			// A recreated activity keeps the fragment restored with it.
		}else if(key.equals(ORDER_MANAGER_FRAGMENT)){
			transaction.add(R.id.user_root_layout, OrderManagerFragment.newInstance(),ADDRESS_LIST_FRAGMENT);
			transaction.commit();
		}else if(key.equals(ADDRESS_LIST_FRAGMENT)){
			// Falls back to 0 when the caller sent no mode extra.
			int mode = getIntent().getIntExtra("mode", 0);
			transaction.add(R.id.user_root_layout, CommodityFragment.AddressListFragment.newInstance(mode),ADDRESS_LIST_FRAGMENT);
			transaction.commit();
		}else if(key.equals(ABOUT_FRAGMENT)){
			transaction.add(R.id.user_root_layout, com.solralix.moneytree.fragment.AppAboutFragment.newInstance(),ABOUT_FRAGMENT);
			transaction.commit();
		}
		IntentFilter filter = new IntentFilter(CLOSE_ACTION);
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).registerReceiver(closeReceiver, filter);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).unregisterReceiver(closeReceiver);
	}

	@Override
	public void onFragmentInteraction(String method,Bundle bundle) {
		if(method.equals(METHOD_ADD_ADDRESS)){
			addAddress();
		}else if(method.equals(METHOD_UPDATE_ADDRESS)){
			updateAddress(bundle);
		}else if(method.equals(METHOD_UPDATE_ADDRESSLIST)){
			updatePage();
		}else if(method.equals(METHOD_SELECT_ADDRESS)){
			selectAddress(bundle);
		}else if(method.equals(METHOD_BACK)){
			back();
		}
	}
	
	/**
	 * Pushes an editor created with null arguments over the current fragment and records it on the
	 * back stack, so back() or updatePage can pop it off again.
	 */
	private void addAddress(){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.user_root_layout, AddAddressFragment.newInstance(null),ADD_ADDRESS_FRAGMENT);
		transaction.addToBackStack(ADD_ADDRESS_FRAGMENT);
		transaction.commit();
	}
	
	/**
	 * Same as addAddress, except that the caller's bundle is handed to the editor instead of null.
	 */
	private void updateAddress(Bundle bundle){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.user_root_layout, AddAddressFragment.newInstance(bundle),ADD_ADDRESS_FRAGMENT);
		transaction.addToBackStack(ADD_ADDRESS_FRAGMENT);
		transaction.commit();
	}
	
	/**
	 * Pops the editor synchronously first, so that the list is the top fragment again, and then
	 * asks the fragment tagged ADDRESS_LIST_FRAGMENT to refresh; nothing is refreshed when no
	 * fragment has that tag.
	 */
	private void updatePage(){
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStackImmediate();
		Fragment fg = fm.findFragmentByTag(ADDRESS_LIST_FRAGMENT);
		if(fg!=null){
			((CommodityFragment.AddressListFragment)fg).update();
		}
	}
	
	/**
	 * Sends the serializable under key "address" back to the caller with RESULT_OK and closes; if
	 * the bundle lacks that key, the returned address is null.
	 */
	private void selectAddress(Bundle bundle){
		Address address = (Address)bundle.getSerializable("address");
		
		Intent intent = new Intent();
		intent.putExtra("address", address);
		setResult(RESULT_OK, intent);
		
		finish();
	}
	
	/**
	 * Pops one fragment; when only the root fragment is showing, the activity finishes.
	 */
	private void back(){
		FragmentManager fm = getSupportFragmentManager();
		if(!fm.popBackStackImmediate()){
			finish();
		}
	}
	
	
	

}
