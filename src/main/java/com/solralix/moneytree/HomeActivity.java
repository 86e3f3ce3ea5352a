/*
 * Runs the app's home screen: a bottom bar of five text tabs, where each tab shows its own
 * fragment in R.id.home_content_layout and hides the others in one transaction. Fragments are kept
 * in fields and created on first use, or found again by tag when the activity is recreated. Two
 * local broadcasts, plus the callback of the startup init request, refresh the user fragment, the
 * percent label on the exchange tab and the order message badge from InitRequest's static values.
 * The exchange and group tabs go through LoginHelper.login and act only in its callback. Fragments
 * and the commodity detail result switch tabs through onFragmentInteraction, and the back key can
 * reopen a commodity stored by setRuturnCommodity.
 */
package com.solralix.moneytree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.solralix.moneytree.analytics.Analytic;
import com.solralix.moneytree.analytics.AnalyticBaseFragmentActivity;
import com.solralix.moneytree.fragment.CommodityDetialFragment;
import com.solralix.moneytree.fragment.CommodityFragment;
import com.solralix.moneytree.fragment.ExchangeTaskFragment;
import com.solralix.moneytree.fragment.GetDiscipleFragment;
import com.solralix.moneytree.fragment.OnFragmentInteractionListener;
import com.solralix.moneytree.fragment.SunOrderFragment;
import com.solralix.moneytree.fragment.UserInfoFragment;
import com.solralix.request.impl.InitRequest;
import com.solralix.util.Configs;
import com.solralix.util.DialogMag;
import com.solralix.util.LoginHelper;
import com.solralix.util.dLog;

/**
 * 首页，底部标签切换各个页面
 *
 */
public class HomeActivity extends AnalyticBaseFragmentActivity implements OnFragmentInteractionListener{


	FragmentManager mFragmentManager;
	/**
	 * One field per tab fragment; each stays null until its tab is first shown, except
	 * mCommodityFragment, which setupFragment fills during onCreate.
	 */
	Fragment mCommodityFragment;
	Fragment mExchangeTaskFragment;
	Fragment mUserInfoFragment;
	Fragment mSunOrderFragment;
	Fragment mGetDiscipleFragment;

	
	AQuery aQuery;

	/**
	 * Loaded once in onCreate; showCurrentTab gives the selected tab red text and the white
	 * background, and gives every tab gray text.
	 */
	int mFontRedColor;
	int mFontGrayColor;
	int mGrayBgColor;
	int mWhiteBgColor;

	/**
	 * "On" icons go on the selected tab and "Off" icons on the rest; onCreate sets their bounds,
	 * which setCompoundDrawables needs before it can draw them.
	 */
	Drawable mUserTabDraOn;
	Drawable mSunTabDraOn;
	Drawable mCfTabDraOn;
	Drawable mEtfTabDraOn;
	Drawable mGdTabDraOn;
	
	Drawable mUserTabDraOff;
	Drawable mSunTabDraOff;
	Drawable mCfTabDraOff;
	Drawable mEtfTabDraOff;
	Drawable mGdTabDraOff;
	

	/**
	 * Tab views by id: tab1 commodity, tab2 exchange (its text is the percent), tab3 sun, tab4
	 * user, tab5 group; mOrderMsgCount is the order message badge.
	 */
	TextView mUserTab;
	TextView mSunTab;
	TextView mCfTab;
	TextView mEtfTab;
	TextView mGdTab;
	TextView mOrderMsgCount;
	
	/**
	 * Local broadcast actions this activity listens for; the receivers are registered in onCreate
	 * and removed in onDestroy.
	 */
	public static final String UPDATE_USER_ACTION = "com.solralix.moneytree.loginaction";
	public static final String PERCENT_DATA_CHANGED = "com.solralix.moneytree.data.changed";
	/**
	 * Method names accepted by onFragmentInteraction, from fragments or from the commodity detail
	 * result.
	 */
	public static final String METHOD_SHOW_COMMODITY = "show_commodity";
	public static final String METHOD_SHOW_EXCHANGE = "show_exchange";
	/**
	 * Tags given to each fragment when it is added, so setupFragment can find restored instances
	 * after recreation.
	 */
	public static final String COMMODITY_FRAGMENT = "commodityFragment";
	public static final String USERINFO_FRAGMENT = "userInfoFragment";
	public static final String EXCHANGE_FRAGMENT = "exchangeFragment";
	public static final String GETDISICIPLE_FRAGMENT = "getDiscipleFragment";
	public static final String SUNORDER_FRAGMENT = "sunOrderFragment";
	
	/**
	 * Int extra of PERCENT_DATA_CHANGED; a broadcast without it is read as TYPE_PERCENT.
	 */
	public static final String TYPE_KEY = "type_key";
	public static final int TYPE_PERCENT = 0;
	public static final int TYPE_GOTO_COMMODITY = 1;
	

	/**
	 * Handles UPDATE_USER_ACTION: reloads user info if that fragment exists and refreshes the
	 * badge.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUserInfoStatus();
		}
	};
	
	BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Example: an extra of 1 switches to the commodity tab; 0, a missing extra or any
			// other value rewrites the percent label, such as "15%", and refreshes the badge.
			int type = intent.getIntExtra(TYPE_KEY, TYPE_PERCENT);

			switch (type) {
			case TYPE_GOTO_COMMODITY:
				showCfTab();
				break;
				
			default:
				if (mEtfTab != null) {
					mEtfTab.setText(InitRequest.getPercent()+"%");
				}
				
				handlerOrderMsg();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView; requesting a window feature after content is added
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_activity);
		aQuery = new AQuery(this);

		mEtfTabDraOn = MoneyTreeApplication.resources.getDrawable(R.drawable.tab_percent_on);
		mUserTabDraOn = MoneyTreeApplication.resources.getDrawable(R.drawable.tab_my_on);
		mSunTabDraOn = MoneyTreeApplication.resources.getDrawable(R.drawable.tab_sun_on);
		mCfTabDraOn = MoneyTreeApplication.resources.getDrawable(R.drawable.tab_free_purchase_on);
		
		// Bounds are set to each drawable's minimum size because setCompoundDrawables draws with
		// the bounds as they are, unlike the WithIntrinsicBounds variant.
		mEtfTabDraOn.setBounds(0, 0, mEtfTabDraOn.getMinimumWidth(), mEtfTabDraOn.getMinimumHeight());
		mUserTabDraOn.setBounds(0, 0, mUserTabDraOn.getMinimumWidth(), mUserTabDraOn.getMinimumHeight());
		mSunTabDraOn.setBounds(0, 0, mSunTabDraOn.getMinimumWidth(), mSunTabDraOn.getMinimumHeight());
		mCfTabDraOn.setBounds(0, 0, mCfTabDraOn.getMinimumWidth(), mCfTabDraOn.getMinimumHeight());
		
		mEtfTabDraOff = MoneyTreeApplication.resources.getDrawable(R.drawable.tab_percent_off);
		mUserTabDraOff = MoneyTreeApplication.resources.getDrawable(R.drawable.tab_my);
		mSunTabDraOff = MoneyTreeApplication.resources.getDrawable(R.drawable.tab_sun_off);
		mCfTabDraOff = MoneyTreeApplication.resources.getDrawable(R.drawable.tab_free_purchase_off);
		
		mEtfTabDraOff.setBounds(0, 0, mEtfTabDraOff.getMinimumWidth(), mEtfTabDraOff.getMinimumHeight());
		mUserTabDraOff.setBounds(0, 0, mUserTabDraOff.getMinimumWidth(), mUserTabDraOff.getMinimumHeight());
		mSunTabDraOff.setBounds(0, 0, mSunTabDraOff.getMinimumWidth(), mSunTabDraOff.getMinimumHeight());
		mCfTabDraOff.setBounds(0, 0, mCfTabDraOff.getMinimumWidth(), mCfTabDraOff.getMinimumHeight());
		
		mGdTabDraOn=MoneyTreeApplication.resources.getDrawable(R.drawable.tab_group_on);
		mGdTabDraOn.setBounds(0, 0,
				mGdTabDraOn.getMinimumWidth(),
				mGdTabDraOn.getMinimumHeight());
		mGdTabDraOff=MoneyTreeApplication.resources.getDrawable(R.drawable.tab_group);
		mGdTabDraOff.setBounds(0, 0,
				mGdTabDraOff.getMinimumWidth(),
				mGdTabDraOff.getMinimumHeight());
		
		mGrayBgColor = MoneyTreeApplication.resources.getColor(R.color.app_theme_bg_gray);
		mWhiteBgColor = MoneyTreeApplication.resources.getColor(R.color.app_theme_write_bg);
		mFontGrayColor = MoneyTreeApplication.resources.getColor(R.color.tab_gray_color);
		mFontRedColor = MoneyTreeApplication.resources.getColor(R.color.app_theme_red);
		
		// Views are bound before the init request starts and the receivers are registered, since
		// those callbacks use mEtfTab and mOrderMsgCount.
		setupFragment();
		initNaviTools();
		
		MoneyTreeApplication.initUser();
		MoneyTreeApplication.initRequest(new MoneyTreeApplication.InitCallback() {
			
			@Override
			public void callback() {
				// On startup only the labels and badge are refreshed; passing false keeps the
				// current tab.
				validateStatus(false);
			}
		});
		
		IntentFilter intentFilter = new IntentFilter(UPDATE_USER_ACTION);
		// Registered on the application's LocalBroadcastManager, so only broadcasts sent inside
		// the app arrive here.
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).registerReceiver(broadcastReceiver, intentFilter);
		
		IntentFilter dataChangedFilter = new IntentFilter(PERCENT_DATA_CHANGED);
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).registerReceiver(dataChangedReceiver, dataChangedFilter);
		
		MoneyTreeApplication.getUpdateInfo(Configs.PACKAGE_NAME);

	}

	/**
	 * Only the commodity fragment is created up front; the other tabs create theirs on first
	 * visit. mCommodityFragment is therefore non-null from here on, and showCfTab, showSunTab and
	 * showExchangePage show or hide it without a null check. When the activity is recreated, the
	 * fields take the fragments restored with it.
	 */
	private void setupFragment() {

		mFragmentManager = getSupportFragmentManager();
		mCommodityFragment = mFragmentManager.findFragmentByTag(COMMODITY_FRAGMENT);
		mExchangeTaskFragment = mFragmentManager.findFragmentByTag(EXCHANGE_FRAGMENT);
		mUserInfoFragment = mFragmentManager.findFragmentByTag(USERINFO_FRAGMENT);
		mSunOrderFragment = mFragmentManager.findFragmentByTag(SUNORDER_FRAGMENT);
		mGetDiscipleFragment = mFragmentManager.findFragmentByTag(GETDISICIPLE_FRAGMENT);
		// Adding when a restored fragment already exists would put a second commodity fragment in
		// the same container.
		if (mCommodityFragment == null) {
			mCommodityFragment = CommodityFragment.newInstance();
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			transaction.add(R.id.home_content_layout, mCommodityFragment, COMMODITY_FRAGMENT);
			// commitAllowingStateLoss lets the commit run even after state was saved, at the cost
			// that it may not survive a restore.
			transaction.commitAllowingStateLoss();
		}


	}

	/**
	 * Binds the badge and the five tabs by id and attaches click handlers; each handler logs an
	 * analytics event before it switches tabs.
	 */
	private void initNaviTools() {
		
		mOrderMsgCount = aQuery.id(R.id.tab_ordermsg_count).getTextView();
		mCfTab = aQuery.id(R.id.tab1).getTextView();
		mEtfTab = aQuery.id(R.id.tab2).getTextView();
		mGdTab= aQuery.id(R.id.tab5).getTextView();
		mSunTab = aQuery.id(R.id.tab3).getTextView();
		mUserTab = aQuery.id(R.id.tab4).getTextView();

		mCfTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytic.onAnalyticEvent("menu_commodities");
				showCfTab();
			}


		});
		mGdTab.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	Analytic.onAnalyticEvent("menu_gd");
                // The group tab is shown only when LoginHelper.login runs its callback.
                LoginHelper.login(HomeActivity.this,new LoginHelper.LoginCallback() {
                    
                    @Override
                    public void loginCallback() {
                        showGDTab();
                    }
                });
            }

        });
		mEtfTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Analytic.onAnalyticEvent("menu_tasks");
				// After login, validateStatus(true) refreshes the percent and badge and opens the
				// exchange page for InitRequest.goodId.
				LoginHelper.login(HomeActivity.this,new LoginHelper.LoginCallback() {
					
					@Override
					public void loginCallback() {
						validateStatus(true);
					}
				});
				
			}
		});

		mSunTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				Analytic.onAnalyticEvent("menu_sun");
				Bundle bundle = new Bundle();
				bundle.putString(CommodityDetialFragment.COMMODITY_DETIAL_ID, "88");
				showSunTab(bundle);


			}
		});
		
		mUserTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Analytic.onAnalyticEvent("menu_my");
				showCurrentTab(mUserTab);

				// Same pattern as the show methods: create and add on first visit, show this one,
				// hide every other existing fragment, and commit once so two tabs never appear
				// together.
				FragmentTransaction transaction = mFragmentManager.beginTransaction();
				if (mUserInfoFragment == null) {
					mUserInfoFragment = UserInfoFragment.newInstance();
					transaction.add(R.id.home_content_layout, mUserInfoFragment, USERINFO_FRAGMENT);
					transaction.show(mUserInfoFragment);
				}else {
					transaction.show(mUserInfoFragment); 
				}
				
				if (mExchangeTaskFragment != null) {
					transaction.hide(mExchangeTaskFragment);
				}
				if (mGetDiscipleFragment!=null) {
				    transaction.hide(mGetDiscipleFragment);
				}
				if (mSunOrderFragment != null) {
					transaction.hide(mSunOrderFragment);
				}
				// No null check is needed, because setupFragment always leaves mCommodityFragment
				// set.
				transaction.hide(mCommodityFragment);
				transaction.commitAllowingStateLoss();

			}
		});

	}

	/**
	 * Shows the group fragment, built with its constructor on first visit, and hides the other
	 * four where they exist.
	 */
	private void showGDTab() {
        showCurrentTab(mGdTab);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (mGetDiscipleFragment==null) {
            mGetDiscipleFragment=new GetDiscipleFragment();
            transaction.add(R.id.home_content_layout, mGetDiscipleFragment, GETDISICIPLE_FRAGMENT);
            transaction.show(mGetDiscipleFragment);
        }else {
            transaction.show(mGetDiscipleFragment); 
        }
        if (mExchangeTaskFragment != null) {
            transaction.hide(mExchangeTaskFragment);
        }
        if (mUserInfoFragment != null) {
            transaction.hide(mUserInfoFragment);
        }
        if (mSunOrderFragment != null) {
            transaction.hide(mSunOrderFragment);
        }
        if (mCommodityFragment!=null) {
            transaction.hide(mCommodityFragment); 
        }
        transaction.commitAllowingStateLoss(); 
	}
	
	/**
	 * Never creates a fragment; it only hides the others and re-shows the commodity fragment from
	 * setupFragment.
	 */
	private void showCfTab() {
		showCurrentTab(mCfTab);
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		if (mExchangeTaskFragment != null) {
			transaction.hide(mExchangeTaskFragment);
		}
		if (mUserInfoFragment!=null) {
			transaction.hide(mUserInfoFragment); 
		}
		if (mSunOrderFragment != null) {
			transaction.hide(mSunOrderFragment);
		}
        if (mGetDiscipleFragment!=null) {
            transaction.hide(mGetDiscipleFragment);
        }
		transaction.show(mCommodityFragment);
		transaction.commitAllowingStateLoss();

	}

	/**
	 * Creates SunOrderFragment on first visit, then shows it and hides the other tabs' fragments.
	 */
	private void showSunTab(Bundle bundle) {
		showCurrentTab(mSunTab);
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.hide(mCommodityFragment);
		if (mExchangeTaskFragment != null) {
			transaction.hide(mExchangeTaskFragment);
		}
		if (mSunOrderFragment == null) {
			mSunOrderFragment = new SunOrderFragment();
			transaction.add(R.id.home_content_layout, mSunOrderFragment, SUNORDER_FRAGMENT);
			transaction.show(mSunOrderFragment); 
		}else {
			transaction.show(mSunOrderFragment); 
		}
		if (mUserInfoFragment!=null) {
			transaction.hide(mUserInfoFragment); 
		}
        if (mGetDiscipleFragment!=null) {
            transaction.hide(mGetDiscipleFragment);
        }
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Resets all five tabs to gray text and their Off icon, then marks tv. Example: tv = mSunTab
	 * has id tab3, so it gets red text, a white background and mSunTabDraOn. Any other id keeps
	 * the Off icon it was just given.
	 */
	private void showCurrentTab(TextView tv) {
		mEtfTab.setTextColor(mFontGrayColor);
		mUserTab.setTextColor(mFontGrayColor);
		mCfTab.setTextColor(mFontGrayColor);
		mSunTab.setTextColor(mFontGrayColor);
		mGdTab.setTextColor(mFontGrayColor);
		
		mCfTab.setCompoundDrawables(null, mCfTabDraOff, null, null);
		mEtfTab.setCompoundDrawables(null, mEtfTabDraOff, null, null);
		mSunTab.setCompoundDrawables(null, mSunTabDraOff, null, null);
		mUserTab.setCompoundDrawables(null, mUserTabDraOff, null, null);
		mGdTab.setCompoundDrawables(null, mGdTabDraOff, null, null);
		
		tv.setBackgroundColor(mWhiteBgColor);
		tv.setTextColor(mFontRedColor);
		
		switch (tv.getId()) {
		case R.id.tab1:
			tv.setCompoundDrawables(null, mCfTabDraOn, null, null);
			break;
		case R.id.tab2:
			tv.setCompoundDrawables(null, mEtfTabDraOn, null, null);
			break;
		case R.id.tab5:
		    tv.setCompoundDrawables(null, mGdTabDraOn, null, null);
		    break;
		case R.id.tab3:
			tv.setCompoundDrawables(null, mSunTabDraOn, null, null);
			break;
		case R.id.tab4:
			tv.setCompoundDrawables(null, mUserTabDraOn, null, null);
			break;
		default:
			break;
		}

	}
	
	@Override
	protected void onStart() {
		super.onStart();

	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}



	/**
	 * Can run from the init callback after the activity has begun finishing; it returns early
	 * then, leaving the views and fragments unchanged.
	 */
	private void validateStatus(final boolean forward) {
		if (HomeActivity.this.isFinishing()) {
			return;
		}
		

		Bundle bundle = new Bundle();
		// goodId is turned into a string so the exchange fragment receives it under the same key
		// as other commodity ids.
		bundle.putString(CommodityDetialFragment.COMMODITY_DETIAL_ID, String.valueOf(InitRequest.goodId));
		
		// A percent of 0 leaves the tab text as it was.
		if (InitRequest.getPercent() != 0) {
			if (InitRequest.getPercent() != 0 && mEtfTab != null) {
				mEtfTab.setText((InitRequest.getPercent())+"%");
			}

		}
		

		// forward is true only from the exchange tab click; the startup callback passes false.
		if (forward) {
			showExchangePage(bundle);
		}
		
		handlerOrderMsg();

	}

	/**
	 * Shows the badge with the count when it is above 0, for example 3 gives "3"; 0 or less hides
	 * it. The hide branch also runs when mOrderMsgCount is null, so this is only called after
	 * initNaviTools.
	 */
	private void handlerOrderMsg() {
		if (mOrderMsgCount != null && InitRequest.orderMsgCount > 0) {
			mOrderMsgCount.setVisibility(View.VISIBLE);
			mOrderMsgCount.setText(String.valueOf(InitRequest.orderMsgCount));
		}else {
			mOrderMsgCount.setVisibility(View.GONE);
		}
	}

	/**
	 * On first visit the bundle goes into the new fragment's constructor; later visits hand the
	 * same commodity id to the existing fragment through updateExchangeStatus.
	 */
	private void showExchangePage(Bundle bundle) {

		showCurrentTab(mEtfTab);

		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.hide(mCommodityFragment);

		if (mExchangeTaskFragment == null) {
			mExchangeTaskFragment = new ExchangeTaskFragment(bundle);
			transaction.add(R.id.home_content_layout, mExchangeTaskFragment, EXCHANGE_FRAGMENT);
			transaction.show(mExchangeTaskFragment); 
		}else {
			transaction.show(mExchangeTaskFragment); 
			updateExchangeStatus(bundle.getString(CommodityDetialFragment.COMMODITY_DETIAL_ID));
		}
		if (mUserInfoFragment!=null) {
			transaction.hide(mUserInfoFragment); 
		}
		if (mSunOrderFragment != null) {
			transaction.hide(mSunOrderFragment);
		}
        if (mGetDiscipleFragment!=null) {
            transaction.hide(mGetDiscipleFragment);
        }
		transaction.commitAllowingStateLoss();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes both receivers so the shared LocalBroadcastManager stops delivering to, and
		// holding, this destroyed activity.
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).unregisterReceiver(broadcastReceiver);
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).unregisterReceiver(dataChangedReceiver);
		
		dLog.writeToSdLog("homeActivity 被销毁啦啦啦");
	}
	
	/**
	 * method must be non-null, because equals is called on it; a name that matches neither
	 * constant does nothing.
	 */
	@Override
	public void onFragmentInteraction(String method, Bundle bundle) {
		
		if (method.equals(METHOD_SHOW_EXCHANGE)) {
			showExchangePage(bundle);
		}else if (method.equals(METHOD_SHOW_COMMODITY)) {
			showCommodity();
		}
		
	}

	private void showCommodity() {
		showCfTab();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK results from the commodity detail request that carry an Intent are
		// forwarded; all others are ignored.
		if (data == null) {
			return;
		}
		if (resultCode ==RESULT_OK) {
			switch (requestCode) {
			case CommodityFragment.REQUEST_COMMODITYDETIAL_CODE:
				// The detail screen returns the method name and its bundle as extras, and they go
				// through the same dispatch that fragments use.
				onFragmentInteraction(data.getStringExtra(CommodityDetialFragment.COMMODITY_METHOD),
						data.getBundleExtra(CommodityDetialFragment.COMMODITY_BUNDLE));

				break;

			default:
				break;
			}
		}

	}
	
	/**
	 * Stores a commodity id for the next back key press; the field is static, so it is shared by
	 * every HomeActivity instance.
	 */
	public static void setRuturnCommodity(String cid) {
		commodityId=cid;
	}


	/**
	 * null means no commodity is waiting; onKeyDown clears it after use.
	 */
	private static String commodityId;
	
	/**
	 * Back key: a pending commodity id, with InitRequest.goodTaskId at 0, takes priority. It opens
	 * that commodity's detail page in StubActivity, switches to the commodity tab and clears the
	 * id; the key is consumed. Otherwise, with an empty fragment back stack, the quit dialog is
	 * shown and the key is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			/**
			 * 有待返回的商品时，先打开该商品详情页
			 */
			if (commodityId!=null&&InitRequest.goodTaskId==0) {
				
				// StubActivity receives the CommodityDetialFragment class in the "fragment" extra
				// and its arguments in "bundle", with the placard request type and the stored id.
				Intent intent=new Intent(this,StubActivity.class);
				Bundle bundle=new Bundle();
				bundle.putInt(CommodityDetialFragment.COMMODITY_REQUEST_TYPE, CommodityDetialFragment.COMMODITY_TYPE_PLACARD);
				bundle.putSerializable(CommodityDetialFragment.COMMODITY_DETIAL_ID, commodityId);
				intent.putExtra("bundle", bundle);
				intent.putExtra("fragment", CommodityDetialFragment.class);
				startActivity(intent);
				showCfTab();
				
				// Clearing the id makes the next back press reach the back stack check and the
				// quit dialog.
				commodityId=null;
				return true;
			}
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				DialogMag.buildQuitDialog(HomeActivity.this, System.currentTimeMillis());
				return true;
			}
			
		}
		
		
		// Other keys, and a back press when fragments are on the back stack, get the default
		// handling.
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Refreshes the user fragment only if it was created; the badge is refreshed in every case.
	 */
	private void updateUserInfoStatus() {
		
		if (mUserInfoFragment!=null) {
			((UserInfoFragment) mUserInfoFragment).getUserInfo();
		}

		handlerOrderMsg();

	}
	
	/**
	 * Only reaches an exchange fragment that already exists; a first visit gets the id through the
	 * constructor in showExchangePage.
	 */
	private void updateExchangeStatus(final String cid) {
		if (mExchangeTaskFragment!=null) {
			((ExchangeTaskFragment) mExchangeTaskFragment).setCommodityId(cid);
		}

	}
}
