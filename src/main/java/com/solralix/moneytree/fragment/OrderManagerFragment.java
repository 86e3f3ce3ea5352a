/*
 * Shows a paged list of orders fetched as JSON, either the user's orders or, when the arguments
 * carry REQUEST_TYPE_BASK_LIST, the orders available to share. onCreateView reads the request type
 * from the arguments before initView runs, because initView uses it to pick the title, the
 * empty-view text and the adapter mode. onResume and pull-to-refresh reset mPageNo to 1 and reload
 * with clearing, while scrolling to the last row asks for the next page and appends it. mOrders is
 * shared with the adapter, isLoading blocks overlapping page loads, and an mPageNo of -1 marks
 * that the last page was reached.
 */
package com.solralix.moneytree.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.moneytree.StubActivity;
import com.solralix.moneytree.adapter.OrderListAdapter;
import com.solralix.moneytree.entity.OrderInfo;
import com.solralix.request.impl.OrderListRequest;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;
import com.solralix.util.dLog;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass. Activities that create an instance of this
 * fragment must implement the {@link OnFragmentInteractionListener} interface.
 */
@SuppressLint("ValidFragment")
public class OrderManagerFragment extends Fragment {
	/**
	 * Set in onAttach from the host activity and cleared in onDetach.
	 */
	private OnFragmentInteractionListener mListener;
	private AQuery mAquery;
	private View backUpView;
	/**
	 * Read from the arguments in onCreateView; REQUEST_TYPE_BASK_LIST selects the share list and
	 * every other value selects the order list.
	 */
	private int requestType;
	/**
	 * The same list instance is handed to OrderListAdapter, so the callback changes it in place
	 * and then notifies the adapter.
	 */
	private ArrayList<OrderInfo> mOrders = new ArrayList<OrderInfo>();

	/**
	 * Use this factory method to create a new instance of this fragment.
	 * 
	 * @return A new instance of fragment OrderManagerFragment.
	 */
	public static OrderManagerFragment newInstance() {
		OrderManagerFragment fragment = new OrderManagerFragment();
		return fragment;
	}

	public OrderManagerFragment() {
	}

	/**
	 * Arguments set here are read in onCreateView under REQUEST_TYPE.
	 */
	public OrderManagerFragment(Bundle bundle) {
		setArguments(bundle);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_order_manager, null);
		if (getArguments() != null) {
			// A missing key yields 0, which takes the order-list branch everywhere.
			requestType = getArguments().getInt(REQUEST_TYPE);
		}
		mAquery = new AQuery(view);
		initView();
		mPageNo = 1;
		return view;
	}

	private String Tag = "orderManagerList";
	/**
	 * Sent as pageno: 1 after any reset, incremented once per scroll load, and -1 after a page
	 * shorter than 20 arrives.
	 */
	private int mPageNo = 0;
	/**
	 * True from dispatch until the callback runs, whatever the outcome.
	 */
	private boolean isLoading;

	/**
	 * With refresh true, mOrders is cleared before a non-empty page is added; with false, the page
	 * is appended after the rows already shown.
	 */
	private void getDataFromServer(final boolean refresh) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", MoneyTreeApplication.user.getUid());
		params.put("token", MoneyTreeApplication.user.getToken());
		params.put("pagesize", "20");
		// mPageNo is read when the request is built, so callers set it before calling.
		params.put("pageno", String.valueOf(mPageNo));
		String url;
		if (requestType == REQUEST_TYPE_BASK_LIST) {
			url = "https://api.shop.example/v/shai/start.json";
		} else {
			url = "https://api.shop.example/v/usergoods/orderlist.json";
		}
		url = Utils.buildURL(params, url);
		dLog.d(Tag, url);
		AjaxCallback<OrderListRequest> cb = new AjaxCallback<OrderListRequest>() {
			@Override
			public void callback(String url, OrderListRequest object,
					AjaxStatus status) {
				if (object != null && object.getStatus() == 200) {
					if (object.getOrders().size() > 0) {
						if (refresh) {
							mOrders.clear();
						}
						mOrderEmptyView.setVisibility(View.GONE);
						mOrders.addAll(object.getOrders());
						mAdapter.notifyDataSetChanged();
					} else {
						// Rows already on screen mean paging ran past the end, so the empty view
						// stays hidden and only a toast is shown.
						if (mOrders.size() > 0) {
							mOrderEmptyView.setVisibility(View.GONE);
							Toast.makeText(MoneyTreeApplication.app, "没有更多订单信息!",
									Toast.LENGTH_SHORT).show();
						} else {
							mOrderEmptyView.setVisibility(View.VISIBLE);
							if (requestType == REQUEST_TYPE_BASK_LIST) {
								Toast.makeText(MoneyTreeApplication.app,
										"当前没有可以晒的订单！", Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(MoneyTreeApplication.app,
										"您还没有订单信息!", Toast.LENGTH_SHORT).show();
							}
						}
					}
					// A short page means there are no more pages to load
					if (object.getOrders().size() < 20) {
						// With a page size of 20, a page of 7 rows sets -1 and stops the scroll
						// loads; a full page of 20 leaves mPageNo unchanged, so the next page may
						// come back empty.
						mPageNo = -1;
					}
				} else if (object != null && object.getStatus() == 500) {
					mOrderEmptyView.setVisibility(View.VISIBLE);
					Toast.makeText(MoneyTreeApplication.app, "当前没有可以晒的订单！",
							Toast.LENGTH_SHORT).show();
				} else {
					mOrderEmptyView.setVisibility(View.VISIBLE);
					Toast.makeText(MoneyTreeApplication.app, "网络错误或服务异常",
							Toast.LENGTH_SHORT).show();
				}
				// Cleared on every path, including errors, so later scrolls can load again;
				// refreshComplete also ends the pull indicator when a scroll started the load.
				isLoading = false;
				mRefreshLayout.refreshComplete();
			}
		};
		OrderListRequest request = new OrderListRequest();
		// Set before dispatch so that scroll events during the request do not start a second page
		// load.
		isLoading = true;
		mAquery.ajax(url, OrderListRequest.class, cb, request);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume starts again from the first page and replaces the list.
		mPageNo = 1;
		getDataFromServer(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the end-of-list marker is reset here; any other page number is kept until onResume
		// sets it to 1.
		if (mPageNo == -1) {
			mPageNo = 1;
		}
	}

	private void initView() {
		mOrderEmptyView = (LinearLayout) mAquery.id(R.id.empty_view).getView();
		if (requestType == REQUEST_TYPE_BASK_LIST) {
			((TextView) mOrderEmptyView.findViewById(R.id.tv_no_order))
					.setText("您当前没有可以晒的订单！");
			((TextView) mOrderEmptyView.findViewById(R.id.tv_sun_orders_notify))
					.setVisibility(View.VISIBLE);
		}
		mOrderEmptyView.setVisibility(View.GONE);
		backUpView = mAquery.id(R.id.back).getView();
		backUpView.setBackgroundResource(R.drawable.back_img);
		backUpView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onFragmentInteraction("back", null);
			}
		});
		// This replaces the listener set just above, so a click on the back view finishes the host
		// activity.
		backUpView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		if (requestType == REQUEST_TYPE_BASK_LIST) {
			mAquery.id(R.id.title).getTextView().setText("晒单列表");
		} else {
			mAquery.id(R.id.title).getTextView().setText("订单列表");
		}
		mAquery.id(R.id.action_view).getTextView()
				.setBackgroundResource(R.drawable.umeng_socialize_search_icon);
		mRefreshLayout = (PtrFrameLayout) mAquery.id(R.id.my_refresh_layout)
				.getView();
		mRefreshLayout.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				mPageNo = 1;
				getDataFromServer(true);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// A pull starts a refresh only when the content is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});
		mOrdersListView = mAquery.id(R.id.lv_order_manager_orders).getListView();
		mAdapter = new OrderListAdapter(getActivity(), mOrders);
		mAdapter.setRequestType(requestType);
		mOrdersListView.setAdapter(mAdapter);
		mOrdersListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(getActivity(),
								StubActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt(
								CommodityDetialFragment.COMMODITY_REQUEST_TYPE,
								CommodityDetialFragment.COMMODITY_TYPE_PLACARD);
						bundle.putString(
								CommodityDetialFragment.COMMODITY_DETIAL_ID, ""
										+ mOrders.get(position).getGoodIds());
						bundle.putBoolean(
								CommodityDetialFragment.COMMODITY_CANNOT_SHOP,
								true);
						// StubActivity is given the bundle and the fragment class under these two
						// keys; the detail opens with COMMODITY_CANNOT_SHOP set to true.
						intent.putExtra("bundle", bundle);
						intent.putExtra("fragment",
								CommodityDetialFragment.class);
						getActivity().startActivity(intent);
					}
				});
		mOrdersListView
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						int lastVisibleItemPosition = view
								.getLastVisiblePosition();
						Adapter adapter = view.getAdapter();
						// Checked on every scroll state change; for example, with 20 rows loaded
						// and position 19 visible, the next page is requested.
						if (lastVisibleItemPosition == adapter.getCount() - 1) {
							boolean netState = NetUtil
									.getInstance(MoneyTreeApplication.app)
									.checkNetwork();
							if (netState) {
								// Skips the request after the last page (-1) or while a load is
								// running.
								if (mPageNo != -1 && !isLoading) {
									// Incremented before dispatch, so after page 1 the request
									// carries pageno 2.
									mPageNo++;
									getDataFromServer(false);
								}

							} else {
								Toast.makeText(
										MoneyTreeApplication.app,
										MoneyTreeApplication.app.getResources()
												.getString(R.string.no_network),
										Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

					}
				});

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here with a message naming the
			// activity.
			mListener = (OnFragmentInteractionListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	private ListView mOrdersListView;
	private PtrFrameLayout mRefreshLayout;
	private OrderListAdapter mAdapter;
	private LinearLayout mOrderEmptyView;

	/**
	 * The key under which the arguments bundle carries the request type.
	 */
	public static final String REQUEST_TYPE = "request_type";
	public static final int REQUEST_TYPE_BASK_LIST = 100;
	public static final int REQUEST_TYPE_USER_IFO = 200;

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the activity reference so the detached fragment does not hold it.
		mListener = null;
	}

}
