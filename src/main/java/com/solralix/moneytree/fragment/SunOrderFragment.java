/*
 * Shows two paged lists inside a two-page ViewPager: page 0 holds SunWinInfo entries and page 1
 * holds SunInfo entries, each in its own pull-to-refresh layout. Each list is loaded through an
 * AQuery request whose callback replaces or appends to the shared list, advances that list's page
 * counter and clears the loading flag that blocks overlapping requests. Reaching the end of a list
 * loads the next page, while pulling down or resuming reloads page one, and a touch listener on
 * each list fades a back-to-top button in and out. A network refresh of the news list sends a
 * local broadcast with the update count, which the receiver registered in onCreate shows in a tip
 * banner. Tapping a row opens a full-width dialog with the entry's images and a link to the goods
 * detail screen.
 */
package com.solralix.moneytree.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.moneytree.SharePreferenceUtils;
import com.solralix.moneytree.StubActivity;
import com.solralix.moneytree.adapter.NewSunsAdapter;
import com.solralix.moneytree.adapter.RecyclerItemAdapter;
import com.solralix.moneytree.adapter.ViewPagerAdapter;
import com.solralix.moneytree.adapter.WinSunsAdapter;
import com.solralix.moneytree.analytics.Analytic;
import com.solralix.moneytree.entity.SunInfo;
import com.solralix.moneytree.entity.SunWinInfo;
import com.solralix.request.impl.SunOrderRequest;
import com.solralix.request.impl.SunWinsRequest;
import com.solralix.util.LoginHelper;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;
import com.solralix.util.dLog;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements RecyclerItemAdapter.ClickCallBack so that both list adapters, which receive this
 * fragment, can report row taps to onClickItem.
 */
public class SunOrderFragment extends Fragment implements RecyclerItemAdapter.ClickCallBack{

	private View mView;
	//fragment  里面包含两个view
	private ViewPager mViewPager;
	/**
	 * Page 1 of the pager, holding the news list, its refresh layout and the tip banner.
	 */
	private View mNewsView;
	/**
	 * Page 0 of the pager; the inflated root is itself the pull-to-refresh layout that wraps the
	 * wins list.
	 */
	private PtrFrameLayout mWinsView;

	private RecyclerItemAdapter mAdapter;
	private GridLayoutManager mLayoutManager;
	/**
	 * Pull-to-refresh inside the news page; refreshComplete is called after every news callback
	 * and every offline attempt so the indicator stops.
	 */
	private PtrFrameLayout mRefreshLayout; 
	private WinSunsAdapter mWinsAdapter;
	private ListView mWinsListView,mNewsListView;
	private NewSunsAdapter mNewsAdapter;

	private AQuery mAquery;
	private TextView mTipView;

	/**
	 * Rows for mNewsAdapter; a refresh clears them only once new rows arrive, the last row's id is
	 * sent as lastid when paging, and the first row's create time is saved as the last-seen time.
	 */
	private ArrayList<SunInfo> items = new ArrayList<SunInfo>();
	/**
	 * Rows for mWinsAdapter, replaced on a refresh and appended to otherwise, ten per page.
	 */
	private ArrayList<SunWinInfo> mWins = new ArrayList<SunWinInfo>();
	private String Tag = "SunOrderFragment";
	/**
	 * Next page number to request for each list; it is set to 1 for a refresh and advanced only
	 * after a page that returned rows.
	 */
	private int mNewsNum = 0;
	private int mWinsNum = 0;
	/**
	 * Set when a request is sent and cleared in its callback; while set, loadNewsData and
	 * loadWinsData drop the call, so scroll-end and pull triggers cannot send overlapping
	 * requests.
	 */
	private boolean isLoading = false;
	private boolean isWinLoading = false;
	/**
	 * Page views in pager order, wins at index 0 and news at index 1; the tab handlers and
	 * onPageSelected rely on this order.
	 */
	private ArrayList<View> mViews = new ArrayList<View>();
	private VpAdapter mVpAdapter;
	private int mPagerPosition = 0;
	
	private TextView mHeaderText,mFooterText;
	
	private View header,footer;
	
	private TextView mWinsHeader,mWinsFooter;
	private View winHeader,winFooter;
	/**
	 * Local broadcast action sent after a news refresh and handled by receiver; TITLE_TIP_KEY
	 * carries the int count shown in the tip.
	 */
	public static final String TITLE_TIP_ACTION = "com.solralix.moneytree.title.tip.action";
	public static final String TITLE_TIP_KEY = "tip_res";
	/**
	 * Back-to-top button; shown and hidden by the list touch listeners and handled by topClick.
	 */
	private View mToTopView;
	@Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the application's LocalBroadcastManager, so receiver gets the tip
        // broadcasts that getDataFromServer sends; it is unregistered in onDestroyView.
        IntentFilter filter = new IntentFilter(TITLE_TIP_ACTION);
        LocalBroadcastManager.getInstance(MoneyTreeApplication.app).registerReceiver(receiver, filter);
    }
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.fragment_sun_order, container,false);
		// Stops the container's descendants from taking focus.
		container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mAquery = new AQuery(mView);
		mViewPager = (ViewPager)mAquery.id(R.id.vp_sun_views).getView();
		// Inflated with no parent because VpAdapter adds each page to the pager when it is
		// instantiated.
		mNewsView = inflater.inflate(R.layout.fragment_sun_order_news, null);
		mWinsView = (PtrFrameLayout)inflater.inflate(R.layout.fragment_sun_order_wins, null);


		mAquery.id(R.id.title).getTextView().setText(MoneyTreeApplication.resources.getString(R.string.sun_order));
		mAquery.id(R.id.title).getTextView().setVisibility(View.GONE);
		TextView addSun = mAquery.id(R.id.action_view).getTextView();
		addSun.setVisibility(View.VISIBLE);
		// setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
		// to the icon's minimum size first.
		Drawable addIcon = MoneyTreeApplication.resources.getDrawable(R.drawable.sun_add_icon);
		addIcon.setBounds(0, 0, addIcon.getMinimumWidth(), addIcon.getMinimumHeight());
		addSun.setCompoundDrawables(addIcon, null, null, null);
		addSun.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The callback opens the order management screen through StubActivity with request
				// type REQUEST_TYPE_BASK_LIST.
				LoginHelper.login(getActivity(),new LoginHelper.LoginCallback() {
					
					@Override
					public void loginCallback() {
						
						// StubActivity gets a "bundle" extra for arguments and a "fragment" extra
						// for the class to show; every screen opened from here uses this pattern.
						Intent intent = new Intent(getActivity(),StubActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("request_type", OrderManagerFragment.REQUEST_TYPE_BASK_LIST);
						intent.putExtra("bundle", bundle);
						intent.putExtra("fragment", OrderManagerFragment.class);
						startActivity(intent);
						
					}
				});
				
			}
		});


		mTipView = (TextView)mNewsView.findViewById(R.id.hide_tip_view);
		mRefreshLayout = (PtrFrameLayout)mNewsView.findViewById(R.id.my_refresh_layout);
		
		mRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Passing true makes loadNewsData reset the page counter, so a pull always reloads
                // page one.
                loadNewsData(true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
		

		mWinsView.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Unlike loadNewsData, loadWinsData does not reset the page number itself, so the
				// pull handler sets it to 1 before asking for a refresh.
				mWinsNum = 1;
				loadWinsData(true);

			}
		});

		mWinsListView = (ListView)mWinsView.findViewById(R.id.lv_wins);
		
		mNewsListView = (ListView)mNewsView.findViewById(R.id.lv_news);

		// Inflated against the ListView with attachToRoot false so that the list's layout params
		// apply without attaching the view yet.
		header = LayoutInflater.from(getActivity()).inflate(R.layout.sun_order_list_header, mNewsListView,false);
		mHeaderText = (TextView)header.findViewById(R.id.header_tv);
		footer = LayoutInflater.from(getActivity()).inflate(R.layout.sun_order_list_footer, mNewsListView,false);
		footer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// swallows clicks on the footer
			}
		});
		mFooterText = (TextView)footer.findViewById(R.id.footer_tv);
		// Header and footer are added before setAdapter, which older platform versions require for
		// header and footer views.
		mNewsListView.addHeaderView(header);
		mNewsListView.addFooterView(footer);
		
		winHeader = inflater.inflate(R.layout.sun_order_list_header, null);
		mWinsHeader = (TextView)winHeader.findViewById(R.id.header_tv);
		winFooter = inflater.inflate(R.layout.sun_order_list_footer, null);
		mWinsFooter = (TextView)winFooter.findViewById(R.id.footer_tv);
		mWinsListView.addHeaderView(winHeader);
		mWinsListView.addFooterView(winFooter);

		mWinsAdapter = new WinSunsAdapter(getActivity(), mWins, this);
		mWinsListView.setAdapter(mWinsAdapter);
		mWinsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Load-more check: with a header at position 0 and 10 loaded rows, the adapter
				// count is 10, so once the list comes to rest with position 9 or later visible, 9
				// + 1 >= 10 and the next page is requested.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& mWinsListView.getLastVisiblePosition() + 1 >= mWinsAdapter
								.getCount()) {
					loadWinsData(false);
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		// The news adapter and the wins adapter get this fragment as their click callback, which
		// leads to onClickItem.
		mNewsAdapter = new NewSunsAdapter(getActivity(), items, this);
		mNewsListView.setAdapter(mNewsAdapter);
		mNewsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& mNewsListView.getLastVisiblePosition() + 1 >= mNewsAdapter
								.getCount()) {
					loadNewsData(false);
				}
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});

		final TextView tab_new = mAquery.id(R.id.tv_sun_tab_new).getTextView();
		final TextView tab_win  = mAquery.id(R.id.tv_sun_tab_win).getTextView();
		tab_new.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only when the pager is on page 0; it moves to page 1 and paints tab_new as
				// the selected half, the same styling onPageSelected applies for a swipe.
				if (mViewPager.getCurrentItem() == 0) {
					mViewPager.setCurrentItem(1);
					tab_new.setBackgroundResource(R.drawable.sun_title_right_half_red_bg);
					tab_win.setBackgroundDrawable(null);
					tab_new.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_theme_write_bg));
					tab_win.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_theme_red));
				}
				
			}
		});
		tab_win.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only when the pager is on page 1 and moves it back to page 0 with tab_win
				// painted as selected.
				if (mViewPager.getCurrentItem() == 1) {

					if (items.size() == 0) {
        	        	
    	        		loadNewsData(true);
    	        	}
					mViewPager.setCurrentItem(0);
					tab_new.setBackgroundDrawable(null);
					tab_win.setBackgroundResource(R.drawable.sun_title_pre_half_red_bg);
					tab_new.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_theme_red));
					tab_win.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_theme_write_bg));
				}
			}
		});
		
		// onCreateView can run again on the same fragment instance after its view is destroyed;
		// without the clear the two pages would be appended again and VpAdapter would report four
		// pages.
		mViews.clear();
		mViews.add(mWinsView);
		mViews.add(mNewsView);
		mVpAdapter = new VpAdapter(mViews);
		mViewPager.setAdapter(mVpAdapter);
		// Swipes update the tab styling as well, and selecting page 1 while items is empty starts
		// the first news load, so the news list is fetched only when it is first shown.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int which) {
				switch (which) {


				case 0:
					tab_new.setBackgroundDrawable(null);
					tab_win.setBackgroundResource(R.drawable.sun_title_pre_half_red_bg);
					tab_new.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_theme_red));
					tab_win.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_theme_write_bg));
					break;

				case 1:
					if (items.size() == 0) {
    	        	
    	        		loadNewsData(true);
    	        	}
					tab_new.setBackgroundResource(R.drawable.sun_title_right_half_red_bg);
					tab_win.setBackgroundDrawable(null);
					tab_new.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_theme_write_bg));
					tab_win.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_theme_red));
					break;

				default:
					break;
				}

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		// The back-to-top button sits in the fragment layout, outside both pages, so topClick
		// picks the list from the pager's current page.
		mToTopView = mAquery.id(R.id.to_top).getView();
        mToTopView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				topClick();
			}
		});
		
		setOnTouchListener();
		return mView;
	}
	
	/**
	 * Scrolls the list on the current page back to its first row, doing nothing if row 0 is
	 * already the first visible; smoothScrollToPosition animates the scroll and the setSelection
	 * 150 ms later snaps to row 0 in case the animation stops short.
	 */
	public void topClick(){
		if (mViewPager.getCurrentItem() == 0) {
			
			if (mWinsListView != null && mWinsListView.getFirstVisiblePosition() == 0) {
            		
            }else 
		    {
		    	mWinsListView.smoothScrollToPosition(0);
				mWinsListView.postDelayed(new Runnable() {
			    		
			    		@Override
			    		public void run() {
			    			
			    			mWinsListView.setSelection(0);
			    		}
			    	}, 150);
			}
		} 
		if (mViewPager.getCurrentItem() == 1) {
			
			if (mNewsListView != null && mNewsListView.getFirstVisiblePosition() == 0) {
            		
            }else 
		    {
		    	mNewsListView.smoothScrollToPosition(0);
				mNewsListView.postDelayed(new Runnable() {
			    		
			    		@Override
			    		public void run() {
			    			
			    			mNewsListView.setSelection(0);
			    		}
			    	}, 150);
			}
		}
	}
	
	int lastPosition = 0;
	// 10000 marks "no previous move position recorded"
	int lasty = 10000;
	/**
	 * Separate start point for the news list, so gestures on the two lists never share a recorded
	 * y value.
	 */
	int lasty1 = 10000;
	/**
	 * Loaded once on first setup and reused by both list touch listeners.
	 */
	Animation topAlphaIn,topAlphaOut;
    /**
     * Adds touch listeners that show the back-to-top button on a downward drag and fade it out
     * near the top or on an upward drag; they must run after both lists and mToTopView exist.
     */
    private void setOnTouchListener(){
        if (mToTopView != null) {
			if (topAlphaIn == null) {
				topAlphaIn = AnimationUtils.loadAnimation(MoneyTreeApplication.app, R.anim.list_tipper_in);
			}
			
			if (topAlphaOut == null) {
				topAlphaOut = AnimationUtils.loadAnimation(MoneyTreeApplication.app, R.anim.list_tipper_out);
				// An Animation only changes how the view is drawn while it runs, so the view is
				// set to GONE when the fade-out ends or it would reappear.
				topAlphaOut.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						if (mToTopView != null) {
							
							mToTopView.setVisibility(View.GONE);
						}
					}
				});
			}
		}
        mWinsListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (MotionEventCompat.getActionMasked(event)) {
				case MotionEvent.ACTION_DOWN:
					lasty = 10000;
					break;
				case MotionEvent.ACTION_UP:
					lasty = 10000;
					break;
				case MotionEvent.ACTION_MOVE:
					
					// lasty is set only on the first move of a gesture, so dis measures from the
					// gesture's start point: first move at y = 400 is recorded, a later move at
					// 450 gives dis = 50 and shows the button, and one at 360 gives -40 and hides
					// it.
					int curr_y = (int)event.getY();
					if (lasty == 10000) {
						lasty = (int)event.getY();
						return  false;
					}
					int dis = curr_y-lasty;
					if (Math.abs(dis) > 30) {
						
						if ((dis>0)) {
							// After the button is shown, break skips the hide check below for this
							// event.
							if (mWinsListView.getSelectedItemPosition() != 0) {
								
								if (!mToTopView.isShown()) {
									
									mToTopView.startAnimation(topAlphaIn);
									mToTopView.setVisibility(View.VISIBLE);
								}
								
								break;
							}
						}

					}

					// Hides the button when the list is at its first row or the finger has moved
					// more than 30 px up from where the gesture started.
					if (mWinsListView.getFirstVisiblePosition() == 0 || dis < -30) {
						
						if (mToTopView.isShown()) {

							mToTopView.startAnimation(topAlphaOut);
						}
					}

					break;

				default:
					break;
				}
				
				// Returning false leaves every event to the ListView, so scrolling works as usual.
				return false;
			}
		});
        // Same logic as the wins listener, using lasty1 and the news list.
        mNewsListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (MotionEventCompat.getActionMasked(event)) {
				case MotionEvent.ACTION_DOWN:
					lasty1 = 10000;
					break;
				case MotionEvent.ACTION_UP:
					lasty1 = 10000;
					break;
				case MotionEvent.ACTION_MOVE:
					
					int curr_y = (int)event.getY();
					if (lasty1 == 10000) {
						lasty1 = (int)event.getY();
						return  false;
					}
					int dis = curr_y-lasty1;
					if (Math.abs(dis) > 30) {
						
						if ((dis>0)) {
							if (mNewsListView.getSelectedItemPosition() != 0) {
								
								if (!mToTopView.isShown()) {
									
									mToTopView.startAnimation(topAlphaIn);
									mToTopView.setVisibility(View.VISIBLE);
								}
								
								break;
							}
						}

					}

					if (mNewsListView.getFirstVisiblePosition() == 0 || dis < -30) {
						
						if (mToTopView.isShown()) {

							mToTopView.startAnimation(topAlphaOut);
						}
					}

					break;

				default:
					break;
				}
				
				return false;
			}
		});
    }

    @Override
	public void onResume() {
    	// The news list reloads only while its page is showing, and the wins list always reloads
    	// from page one; both run before super.onResume.
    	if (mViewPager.getCurrentItem() == 1) {
    		
    		mNewsNum = 1;
    		loadNewsData(true);
		}
		mWinsNum = 1;
		loadWinsData(true);
    	super.onResume();
    }
    /**
     * Starts a wins load unless one is already running; when the network check fails it only sends
     * a request if the list is empty, passing 0 as AQuery's cache-expiry argument, then shows a
     * toast and stops the pull indicator.
     */
    private void loadWinsData(boolean isRefresh){
		if (!isWinLoading) {
        	if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
				getWinsDataFromServer(-1, isRefresh);
			}else {
				if (mWins.size() == 0) {
					getWinsDataFromServer(0,isRefresh);					
				}
				CharSequence text = MoneyTreeApplication.app.getResources().getString(
						R.string.no_network);
				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(MoneyTreeApplication.app, text, duration);

				toast.show();
				mWinsView.refreshComplete();
			}
        }
	}
	/**
	 * Builds the wins request for page mWinsNum with ten rows, sends it through mAquery, and in
	 * the callback updates the header, list and footer before clearing isWinLoading.
	 */
	private void getWinsDataFromServer(final int resqValue,final boolean isRefresh){

		isWinLoading = true;
		String url = "https://api.shop.example/shaiaward/list.json";
		HashMap<String, String> params = new HashMap<String, String>();
		// uid and token come from MoneyTreeApplication.user; the url is replaced by the result of
		// Utils.buildURL before the request.
		params.put("uid", MoneyTreeApplication.user.getUid());
		params.put("token", MoneyTreeApplication.user.getToken());
		params.put("pageno", String.valueOf(mWinsNum));
		params.put("pagesize", "10");
		dLog.d(Tag, url);
		url = Utils.buildURL(params, url);
		mAquery.ajax(url, SunWinsRequest.class, resqValue, new AjaxCallback<SunWinsRequest>() {


			@Override
			public void callback(String url, final SunWinsRequest request, AjaxStatus status) {
				super.callback(url, request, status);
				if (request != null) {

					// An empty page leaves the rows and page number untouched and only changes the
					// footer text, so the next scroll to the end asks for the same page again.
					if (request.getSunWins().size() > 0) {
						mWinsHeader.setText(request.getTitle());
						// The header listener is set again on each non-empty response so it opens
						// the URL from the latest request.
						mWinsHeader.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getActivity(),StubActivity.class);
								Bundle bundle =new Bundle();
								bundle.putString(WebFragment.GOTOURL, request.getUrl());
								bundle.putString(WebFragment.TITLE, "晒单头部");
								intent.putExtra("bundle", bundle);
								intent.putExtra("fragment",WebFragment.class);
								startActivity(intent);
							}
						});

						// Rows are cleared for a refresh only after new rows arrive, so an empty
						// or failed refresh keeps the old list on screen.
						if (isRefresh) {

							mWins.clear();
						}
						mWins.addAll(request.getSunWins());
						if (mWinsAdapter != null) {
							
							mWinsAdapter.notifyDataSetChanged();
						}
						mWinsNum ++;
						mWinsFooter.setText(MoneyTreeApplication.resources.getString(R.string.load_more));
					}else {
						mWinsFooter.setText("下一个幸运的就是你！");
					}
				}
				// A request sent with 0 is followed by a refresh request with -1 once its callback
				// has run.
				if (resqValue == 0) {
					getWinsDataFromServer(-1,true);
				}
				mWinsView.refreshComplete();
				isWinLoading = false;
			}
		}, new SunWinsRequest());
	}
	
	/**
	 * Resets the news page for a refresh and restores the footer text before the isLoading check,
	 * so even a dropped call resets the footer; otherwise it follows the same online and offline
	 * paths as loadWinsData.
	 */
	private void loadNewsData(boolean isRefresh){
		if (isRefresh) {

			mNewsNum = 1;
		}
		mFooterText.setText(MoneyTreeApplication.resources.getString(R.string.load_more));
        if (!isLoading) {
        	if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
				getDataFromServer(-1,isRefresh);
			}else {
				if (items.size() == 0) {
					getDataFromServer(0,isRefresh);					
				}
				CharSequence text = MoneyTreeApplication.app.getResources().getString(
						R.string.no_network);
				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(MoneyTreeApplication.app, text, duration);

				toast.show();
				mRefreshLayout.refreshComplete();
			}
        }
	}
	
	/**
	 * Builds the news request for page mNewsNum with twenty rows, sends it through mAquery, and in
	 * the callback updates the list, footer, header and saved time, then clears isLoading.
	 */
	private void getDataFromServer(final int requestValue,final boolean isRefresh){

		isLoading = true;
		String url = "https://api.shop.example/shai/newindex.json";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", MoneyTreeApplication.user.getUid());
        params.put("token", MoneyTreeApplication.user.getToken());
        params.put("pageno", String.valueOf(mNewsNum));
        // The saved last time goes out with every request and is rewritten from the list after
        // each response.
        params.put("lasttime", String.valueOf(SharePreferenceUtils.getSunsLastTime()));
        // lastid is sent only when appending a page; a refresh leaves it out and starts again from
        // page one.
        if (items.size() > 0 && !isRefresh) {
        	params.put("lastid", String.valueOf(items.get(items.size() - 1).getId()));
		}
        params.put("pagesize", "20");
        dLog.d(Tag, url);
        url = Utils.buildURL(params, url);
        mAquery.ajax(url, SunOrderRequest.class, requestValue, new AjaxCallback<SunOrderRequest>() {


        	@Override
        	public void callback(String url, final SunOrderRequest request, AjaxStatus status) {
        		super.callback(url, request, status);
        		if (request != null) {

					if (request.getSuns().size() > 0) {
						if (isRefresh) {

							items.clear();
						}
						items.addAll(request.getSuns());
						if (mNewsAdapter != null) {
							
							mNewsAdapter.notifyDataSetChanged();
						}
						mNewsNum ++;
					}
					else {

						mFooterText.setText("晒单都让你看光了！");
					}
					
					// The header text changes only for a non-empty title, but its click listener
					// is rebound on every non-null response.
					if (request.getTitle() != null && !"".equals(request.getTitle())) {
						
						mHeaderText.setText(request.getTitle());
					}
					
					header.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(),StubActivity.class);
							Bundle bundle =new Bundle();
							bundle.putString(WebFragment.GOTOURL, request.getUrl());
							bundle.putString(WebFragment.TITLE, "晒单头部");
							intent.putExtra("bundle", bundle);
							intent.putExtra("fragment",WebFragment.class);
							startActivity(intent);
						}
					});

					// Stores the create time of the first row in the list, which the next request
					// sends as lasttime.
					if (items.size() > 0) {

						SharePreferenceUtils.setSunsLastTime(items.get(0).getCreateTime());
					}
					
					// The tip broadcast goes out only for a refresh sent with -1 while the network
					// is up, never for appended pages or the request sent with 0.
					if (isRefresh && NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork() && requestValue == -1) {
						
						Intent intent = new Intent(TITLE_TIP_ACTION);
						intent.putExtra(TITLE_TIP_KEY, request.getUpdateSunNum());
						LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(intent);
					}
					
				}
        		// isLoading is cleared before the chained refresh request, which sets it again.
        		isLoading = false;
        		if (requestValue == 0) {
					getDataFromServer(-1,true);
				}
        		mRefreshLayout.refreshComplete();
        	}
		}, new SunOrderRequest());
        
	}
	
	private RecyclerView.OnScrollListener mRecyclerScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			if (newState == RecyclerView.SCROLL_STATE_IDLE
					&& lastVisibleItem + 1 >= mAdapter.getItemCount()) {
				loadNewsData(false);
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
		}
	};

	private int lastVisibleItem;

	/**
	 * Opens a full-width dialog for one entry: a square image pager built from its pids, the goods
	 * icon, name and styled price, and a row that opens the goods detail screen.
	 */
	@Override
	public void onClickItem(final SunInfo info) {
		
		Analytic.onAnalyticEvent("sun_list_item_click");
		
		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		final View view = View.inflate(MoneyTreeApplication.app, R.layout.fragment_sun_images, null);
		final Dialog sunDetail = new Dialog(getActivity(), R.style.sunDialog);
		sunDetail.setContentView(view);
		// Utils.clearViews runs on the dialog's view tree when the dialog is dismissed.
		sunDetail.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (view != null && view instanceof ViewGroup) {
					
					Utils.clearViews((ViewGroup)view);
				}
			}
		});
		WindowManager.LayoutParams lp = sunDetail.getWindow().getAttributes();
		// The dialog window takes the full display width, and the image pager below is a square
		// whose side is MoneyTreeApplication.screenwidth.
		lp.width = display.getWidth(); // 设置宽度
		sunDetail.getWindow().setAttributes(lp);
		sunDetail.getWindow().setWindowAnimations(R.style.mystyle);
		final ViewPager viewPager = (ViewPager) sunDetail.findViewById(R.id.vp_images);
		viewPager.getLayoutParams().width = MoneyTreeApplication.screenwidth;
		viewPager.getLayoutParams().height = MoneyTreeApplication.screenwidth;

		ImageView cIcon = (ImageView)sunDetail.findViewById(R.id.info_icon);
		cIcon.getLayoutParams().width = Utils.dip2px(MoneyTreeApplication.app, 64.0F);
		cIcon.getLayoutParams().height = Utils.dip2px(MoneyTreeApplication.app, 64.0F);
		TextView cName = (TextView)sunDetail.findViewById(R.id.info_title);
		TextView cPrice = (TextView)sunDetail.findViewById(R.id.info_price);
		final LinearLayout layout = (LinearLayout)sunDetail.findViewById(R.id.ll_points);
		View cView = sunDetail.findViewById(R.id.rl_to_commodity_detail);
		
		// The icon URL is built for a 64 dp square, matching the size set on cIcon just above.
		String cIconUrl = Utils.getRectHeightPicture(String.valueOf(info.getGoodsIcon()),
				Utils.dip2px(MoneyTreeApplication.app, 64.0F), Utils.dip2px(MoneyTreeApplication.app, 64.0F), 0,
				".png");
		Picasso.with(MoneyTreeApplication.app).load(cIconUrl).placeholder(R.drawable.default_head_icon).into(cIcon);
		
		cName.setText(info.getGoodsName());
		
		// Formats the price in the default locale's currency, for example 12.5 becomes $12.50 in a
		// US locale, then draws it at 17 dp, struck through and in the theme red.
		NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
		String str =  numberFormat.format(Float.parseFloat(String.valueOf(info.getPrice())));
		SpannableString priceSpanStr = new SpannableString(str);
		StrikethroughSpan stikeSpan = new StrikethroughSpan();
		AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(17, true);
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(MoneyTreeApplication.resources.getColor(R.color.app_theme_red));
		priceSpanStr.setSpan(absoluteSizeSpan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		priceSpanStr.setSpan(stikeSpan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		priceSpanStr.setSpan(foregroundColorSpan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (priceSpanStr != null && priceSpanStr.length() > 0) {
			cPrice.setText(priceSpanStr);
		}
		cView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytic.onAnalyticEvent("sun_detail_click");
				Intent intent = new Intent(getActivity(),StubActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt(CommodityDetialFragment.COMMODITY_REQUEST_TYPE, CommodityDetialFragment.COMMODITY_TYPE_PLACARD);
				bundle.putString(CommodityDetialFragment.COMMODITY_DETIAL_ID, String.valueOf(info.getGoodsId()));
				intent.putExtra("bundle", bundle);
				intent.putExtra("fragment", CommodityDetialFragment.class);
				getActivity().startActivity(intent); 
			}
		});
		// Each comma-separated pid becomes one image page, so a pids value with two commas gives
		// three pages.
		String[] midArray = info.getPids().split(",");
		ArrayList<String> mids = new ArrayList<String>();
		for (int i = 0;i < midArray.length;i ++) {

			mids.add(midArray[i]);
		}
		// Tapping any image closes the dialog.
		ViewPagerAdapter adapter = new ViewPagerAdapter(mids, getActivity(), new ViewPagerAdapter.ViewPagerOnClickLinstener(){

			@Override
			public void onItemClick() {
				sunDetail.dismiss();

			}

		});
		viewPager.setAdapter(adapter);

		final TextView indicator = (TextView) sunDetail.findViewById(R.id.indicator);
		// The indicator starts at page 1 of the adapter's count and is updated in onPageSelected.
		CharSequence text = getString(R.string.viewpager_indicator, 1, viewPager.getAdapter().getCount());
		indicator.setText(text);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// True when the last drag went on to settle, meaning the pager actually moved.
			boolean misScrolled;
			@Override
			public void onPageScrollStateChanged(int state) {
				// Trace: on the last image a drag sets the flag false; if the pager then moves it
				// passes through SETTLING and the flag turns true, but if it cannot move it goes
				// straight to IDLE with the flag still false and the dialog closes.
				switch (state) {
				case ViewPager.SCROLL_STATE_DRAGGING:
					misScrolled = false;
					break;

				case ViewPager.SCROLL_STATE_SETTLING:
					misScrolled = true;
					break;

				case ViewPager.SCROLL_STATE_IDLE:
					// dragging past the last image without a page change closes the dialog
					if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount()-1 && !misScrolled) {
						sunDetail.dismiss();
					}
					misScrolled = true;
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				
				mPagerPosition = position;
				// position is zero-based, so the indicator shows position + 1.
				CharSequence text = getString(R.string.viewpager_indicator, position+1, viewPager.getAdapter().getCount());
				indicator.setText(text);
			}

		});
		sunDetail.show();
	}
	/**
	 * Shows the tip banner with the count from the broadcast, fades it in, and schedules
	 * animRunnable to fade it out 1500 ms later; both animations are loaded once on the first
	 * broadcast.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (animIn == null) {
				animIn = AnimationUtils.loadAnimation(MoneyTreeApplication.app, R.anim.up_in);
			}
			if (animOut == null) {
				
				animOut =  AnimationUtils.loadAnimation(MoneyTreeApplication.app, R.anim.top_out);
				animOut.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// The fade-out listener hides the banner at the end, for the same reason
						// as the back-to-top fade.
						if (mTipView != null) {
							
							mTipView.setVisibility(View.GONE);
						}
						
					}
				});
			}
			
			if (mTipView != null) {

				mTipView.setVisibility(View.VISIBLE);
				// A broadcast without the count extra shows 0.
				int tipRes = intent.getIntExtra(TITLE_TIP_KEY, 0);
				String text = String.format(MoneyTreeApplication.resources.getString(R.string.sun_has_update_num), tipRes);
				mTipView.setText(text);
				mTipView.startAnimation(animIn);
				mTipView.postDelayed(animRunnable, 1500);
			}
		}
	};
	private Animation animIn,animOut;
	/**
	 * Fades the tip banner out; it is posted by receiver and removed in onDestroyView.
	 */
	Runnable animRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (mTipView != null) {

				mTipView.startAnimation(animOut); 
			}
		}
	};
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mTipView != null) {
        	
        	mTipView.removeCallbacks(animRunnable);
        }
        LocalBroadcastManager.getInstance(MoneyTreeApplication.app).unregisterReceiver(receiver);
    }
	
	/**
	 * Pager adapter over a fixed list of page views; each view acts as its own page key.
	 */
	class VpAdapter extends PagerAdapter
	{
		public List<View> mListViews;

		public VpAdapter(List<View> mListViews)
		{
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View arg0)
		{
		}

		@Override
		public int getCount()
		{
			return mListViews.size();
		}

		/**
		 * Adds the page view to the pager at child index 0 and returns the view itself as the key
		 * that isViewFromObject compares.
		 */
		@Override
		public Object instantiateItem(View container, int position)
		{
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			// Identity comparison works because instantiateItem returns the view as its key.
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1)
		{
		}

		@Override
		public Parcelable saveState()
		{
			// No pager state is saved, so restoreState gets nothing to restore.
			return null;
		}

		@Override
		public void startUpdate(View arg0)
		{
		}
	}

}
