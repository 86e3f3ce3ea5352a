/*
 * Shows a paged list of history records fetched from the server, with pull-to-refresh at the top
 * and load-more at the bottom of the list. onCreateView wires the views and requests the first
 * page. loadData sends the query built from the shared pagerNum, and its callback either replaces
 * or extends discipleHistoryinfos, the list the adapter reads directly. Pull-to-refresh resets
 * pagerNum to 1 and replaces the rows; scrolling to the last row requests the next page, with
 * isLoadingMore preventing overlapping requests. When an empty page arrives after rows have been
 * shown, finishPermit slides the list away, hides the footer and detaches the scroll listener
 * until the animation ends.
 */
package com.solralix.moneytree.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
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
import com.solralix.moneytree.entity.DiscipleHistoryinfo;
import com.solralix.moneytree.widget.LoadMoreView;
import com.solralix.request.BaseJsonRequest;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * 类描述：收徒历史页面<br/>
 */

@SuppressLint("ValidFragment")
public class GetDiscipleHistoryFrqagment extends Fragment {
	
	/**
	 * The adapter holds this same list instance, so rows change by mutating it and then calling
	 * notifyDataSetChanged.
	 */
	private ArrayList<DiscipleHistoryinfo> discipleHistoryinfos = new ArrayList<>();
	private DiscipleHistoryAdapter discipleHistoryAdapter;
	
	private AQuery mAquery;
	private ArrayList<DiscipleHistoryinfo> list = new ArrayList<>();
	private ListView discipleHistoryListView;
	private PtrFrameLayout ptrFrameLayout;
	/**
	 * Next page to request, starting at 1. It only grows when a page returns items and resets to 1
	 * on pull-to-refresh; after pages 1 and 2 have loaded it holds 3.
	 */
	private int pagerNum = 1;
	
	/**
	 * Stays true until the first non-empty page arrives, and decides whether an empty response
	 * shows the empty view or the end-of-content footer.
	 */
	boolean isNoHistory = true;
	private  LinearLayout emptyView;
	private  ImageView empty;
	private  TextView emptyText;
	private LoadMoreView mFootView;
	private PtrFrameLayout mEmptyRefreshLayout;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_history_accept, container, false);
		container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mAquery = new AQuery(v);
		discipleHistoryListView = mAquery.id(R.id.lv_tasks).getListView();
		
		emptyView = (LinearLayout) mAquery.id(R.id.empty_view).getView();
		empty = mAquery.id(R.id.iv_pig).getImageView();
		emptyText = mAquery.id(R.id.tv_pig).getTextView();
		
		discipleHistoryListView.setOnScrollListener(onScrollListener);
		//去掉系统分割线
		discipleHistoryListView.setDivider(null);
		TextView title = mAquery.id(R.id.title).getTextView();
		//设置标题
		title.setText("收益历史");
		
		mFootView = new LoadMoreView(MoneyTreeApplication.app);
		mFootView.setVisibility(View.GONE);
		// The footer is added before setAdapter, which older ListView versions require.
		discipleHistoryListView.addFooterView(mFootView);
		
		discipleHistoryAdapter = new DiscipleHistoryAdapter(getActivity(), discipleHistoryinfos);
		discipleHistoryListView.setAdapter(discipleHistoryAdapter);
		
		ptrFrameLayout = (PtrFrameLayout) mAquery.id(R.id.my_refresh_layout).getView(); 
		ptrFrameLayout.setPtrHandler(ptrHandler);
		if(list.isEmpty()){
			// The first load uses refresh mode, so any rows already present are replaced rather
			// than extended.
			loadData(-1, true);
		}
		return v;
	}

	/**
	 * requestValue is passed straight through to mAquery.ajax; isRefresh decides whether returned
	 * rows replace or extend the list.
	 */
	public void loadData(int requestValue, final boolean isRefresh) {

		String url = "https://api.app.example/v/userextend/history.json";
		HashMap<String, String> map = new HashMap<>();
		map.put("uid", MoneyTreeApplication.user.getUid());
		map.put("token", MoneyTreeApplication.user.getToken());
		map.put("pageno", String.valueOf(pagerNum));
		// Each page holds at most 10 rows.
		map.put("pagesize", "10");

		url = Utils.buildURL(map, url);
		
		mAquery.ajax(url, DiscipleHistoryRequest.class, requestValue,
				new AjaxCallback<DiscipleHistoryRequest>(){
			
				@Override
				public void callback(String url, DiscipleHistoryRequest object,
						AjaxStatus status) {
					super.callback(url, object, status);
					// The refresh header is closed on every response, including failures, so it
					// never stays spinning.
					ptrFrameLayout.refreshComplete();
					if (object != null) {
						if(object.getDiscipleHistoryinfos().size() == 0){
							if (isNoHistory) {
								//没有历史
								discipleHistoryListView.setVisibility(View.GONE);
								mFootView.setVisibility(View.GONE);
								emptyView.setVisibility(View.VISIBLE);
							}else {
								// An empty page after data has been shown means the end was
								// reached: the footer shows its end text, then finishPermit
								// animates it away.
								mFootView.setVisibility(View.VISIBLE);
								mFootView.setLoadText(MoneyTreeApplication.resources.getString(R.string.load_content));
								mFootView.hideProgressBar();
								if (object.getDiscipleHistoryinfos().size() == 0) {
									finishPermit();
								}
							}
							// Returning here leaves pagerNum unchanged, so a later load-more asks
							// for the same page again.
							return;
						}
						if (object.getDiscipleHistoryinfos() != null || object.getDiscipleHistoryinfos().size() > 0) {
							if (object.getDiscipleHistoryinfos().size() > 0) {
								// The page only advances on a response with rows; page 1 returning
								// 10 rows sets pagerNum to 2.
								pagerNum++;
								if (isRefresh) {
									// A refresh clears the old rows first, so page 1 replaces them
									// instead of being appended after them.
									GetDiscipleHistoryFrqagment.this.discipleHistoryinfos.clear();
								}
								GetDiscipleHistoryFrqagment.this.discipleHistoryinfos.addAll(object.getDiscipleHistoryinfos());
								if (null != discipleHistoryAdapter) {
									discipleHistoryAdapter.notifyDataSetChanged();
								}
								isLoadingMore = false;
								isNoHistory = false;
							}
						}
					} else {
						// A null object means the request or parse failed; releasing the guard and
						// hiding the footer lets a later scroll retry.
						isLoadingMore = false;
						mFootView.setVisibility(View.GONE);
					}
				}
		}, new DiscipleHistoryRequest());
	}
	
	private PtrHandler ptrHandler = new PtrHandler() {

		@Override
		public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
			// Pull-down only starts when the content is already scrolled to its top.
			return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
		}

		@Override
		public void onRefreshBegin(PtrFrameLayout frame) {
			// Offline, pagerNum and the rows stay as they are and the header is closed at once.
			if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
				pagerNum = 1;
				loadData(-1, true);
			} else {
				Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				ptrFrameLayout.refreshComplete();
			}
		}
	};
	
	/**
	 * Set when a load-more starts and cleared in the callback or in the offline branch, so
	 * reaching the bottom again cannot send a second request.
	 */
	private boolean isLoadingMore = false;
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// With a footer attached the ListView wraps the adapter, so getCount includes the
			// footer; with 10 rows the count is 11 and load-more fires when position 10 is
			// visible.
			int position = view.getLastVisiblePosition();
			Adapter adapter = view.getAdapter();
			// This is checked on every scroll state change, including the change to idle.
			if (position == adapter.getCount() - 1) {
				if (!isLoadingMore) {
					isLoadingMore = true;
					if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
						
						mFootView.setVisibility(View.VISIBLE);
						mFootView.setLoadText(MoneyTreeApplication.resources.getString(R.string.load_more));
						mFootView.showProgressBar();
						loadData(-1, false);
						
					} else {
						Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();

						mFootView.setVisibility(View.VISIBLE);
						mFootView.setLoadText(MoneyTreeApplication.resources.getString(R.string.load_content));
						mFootView.hideProgressBar();
						finishPermit();
						isLoadingMore = false;
					}
				}
			}
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
	};
	
	/**
	 * After 500 ms on the timer thread, the UI thread slides the list down by its Y plus the
	 * footer height over 700 ms. fillAfter keeps it displaced until onAnimationEnd clears the
	 * animation, hides the footer and reattaches the scroll listener.
	 */
	public void finishPermit() {
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The fragment may have been detached by the time the timer fires; without an
				// activity nothing is posted.
				if (null != getActivity()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							float translateY = discipleHistoryListView.getY() + mFootView.getHeight();
							TranslateAnimation anim = new TranslateAnimation(0f, 0f, 0f, translateY);
							anim.setDuration(700);
							anim.setFillAfter(true);
							anim.setAnimationListener(new Animation.AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									
									mFootView.setVisibility(View.GONE);

									discipleHistoryListView.clearAnimation();
									discipleHistoryListView.setOnScrollListener(onScrollListener);
									// The timer is used for one task only, so cancelling it here
									// ends its thread.
									timer.cancel();
								}
							});
							discipleHistoryListView.startAnimation(anim);
						}
					});
				}
			}
		};
		timer.schedule(task, 500);
		
		// The listener is removed at once, so scrolling while the slide runs cannot start another
		// load.
		discipleHistoryListView.setOnScrollListener(null);
	}
	
	/**
	 * Reads the fragment's list by reference and never copies it.
	 */
	private class DiscipleHistoryAdapter extends BaseAdapter {
		
		private ArrayList<DiscipleHistoryinfo> discipleHistoryinfos = new ArrayList<>();
		private Context mContext;
		
		public DiscipleHistoryAdapter(Context context, ArrayList<DiscipleHistoryinfo> discipleHistoryinfos) {
			
			this.mContext = context;
			this.discipleHistoryinfos = discipleHistoryinfos;
			
		}
		
		@Override
		public int getCount() {
			return discipleHistoryinfos.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// ListView draws the footer itself, so position here always indexes a data row.
			final DiscipleHistoryinfo discipleHistoryinfo = discipleHistoryinfos.get(position);
			// A new row view is inflated only when none is recycled; the holder stored in its tag
			// saves repeated findViewById lookups.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(MoneyTreeApplication.app, R.layout.disciple_history_item, null);
				viewHolder.discipleNumber = (TextView) convertView.findViewById(R.id.tv_disciple_number);
				viewHolder.discipleData = (TextView) convertView.findViewById(R.id.tv_disciple_data);
				viewHolder.discipleDivider = convertView.findViewById(R.id.view_divider);
				viewHolder.discipleMount = (TextView) convertView.findViewById(R.id.tv_disciple_amount);
				convertView.setTag(viewHolder);
			} else {
				
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			//设置手机号
			viewHolder.discipleNumber.setText(""+ discipleHistoryinfo.getMobile());
			//设置创建时间
			viewHolder.discipleData.setText(Utils.getTimeToData(discipleHistoryinfo.getCreateTime()));
			//设置收益
			viewHolder.discipleMount.setText("+" + discipleHistoryinfo.getPrice() + "%");
			return convertView;
		}
		
		class ViewHolder{
			TextView discipleNumber;
			TextView discipleData;
			View discipleDivider;
			TextView discipleMount;
		}
	}
	
	
	/**
	 * Turns one server response into a list of DiscipleHistoryinfo; a fresh instance is passed
	 * with each request.
	 */
	public class DiscipleHistoryRequest extends BaseJsonRequest{
		
		private ArrayList<DiscipleHistoryinfo> discipleHistoryinfos = new ArrayList<>();
		
		public ArrayList<DiscipleHistoryinfo> getDiscipleHistoryinfos(){
			return discipleHistoryinfos;
		}
		
		@Override
		public void parse(JSONObject json) {
			
			parseBaseConstructure(json);
			
			// When parseBaseConstructure leaves availableJsonObject null, the list stays empty,
			// and the callback treats that as an empty page.
			if (null == availableJsonObject) {
				return;
			}
			
			JSONArray array = availableJsonObject.optJSONArray("list");
			// A missing or empty "list" array also leaves the result empty.
			if (null != array && array.length() >0) {
				for (int i = 0; i < array.length(); i++) {
					// Each array element becomes one row, kept in server order.
					DiscipleHistoryinfo historyinfo = new DiscipleHistoryinfo();
					historyinfo.fillThis(array.optJSONObject(i));
					discipleHistoryinfos.add(historyinfo);
				}
			}
		}
	}
}
