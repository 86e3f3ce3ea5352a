/*
 * Shows one goods item's detail screen: a header with picture, name, description, prices and sales
 * count above a list of detail pictures, a purchase button whose label and action depend on stock
 * and status, and a preview grid of user-shared pictures. The Bundle constructor picks where the
 * data comes from. In list mode the item arrives ready-made and is drawn at once; in placard mode
 * only the id arrives, and the detail is fetched through AQuery before drawing. Both paths end in
 * putDataToView, and the show-order request runs in either mode. Pressing the purchase button goes
 * through login, then validateStatus returns a "show_exchange" result to the calling activity and
 * finishes it.
 */
package com.solralix.moneytree.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.MoneyTreeShareActivity;
import com.solralix.moneytree.R;
import com.solralix.moneytree.StubActivity;
import com.solralix.moneytree.adapter.CommodityDetialImgAdapter;
import com.solralix.moneytree.analytics.Analytic;
import com.solralix.moneytree.entity.CommodityDetial;
import com.solralix.request.BaseJsonRequest;
import com.solralix.request.impl.CommodityDetialRequest;
import com.solralix.request.impl.InitRequest;
import com.solralix.util.DialogMag;
import com.solralix.util.LoginHelper;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inputs are kept in fields set by the Bundle constructor rather than in fragment arguments; the
 * annotation silences the lint check against non-default fragment constructors.
 */
@SuppressLint("ValidFragment")
public class CommodityDetialFragment extends Fragment{

	/**
	 * view is the inflated root; aQuery wraps it and serves both for widget lookups and for both
	 * network requests.
	 */
	private View view;
	private AQuery aQuery;
	private View headView;
	private ListView mImageList;
	private GridView commodityShowGridView;
	private ImageView mCommodityImg;
	private TextView mCommodityName,commodityExplan,mOfficePrice,
		mCommodityPrice,mFreePurchase,mCommodityScale,commodityShowEmpty;
	private ShowOrderAdapter showOrderAdapter;
	/**
	 * Holds the picture maps for the show-order grid; the callback clears and refills this list,
	 * and the adapter is handed this same instance.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private CommodityDetialImgAdapter mImageAdapter;
	private ProgressBar progressBar;

	private SharedPreferences sp;
	/**
	 * Starts as an empty CommodityDetial so its getters can be called before data arrives;
	 * replaced by the bundle value or by the fetched result.
	 */
	private CommodityDetial commodityDetial = new CommodityDetial();

	/**
	 * When true, initView hides the purchase button.
	 */
	public boolean orderCommodity = false;

	/**
	 * Holds COMMODITY_TYPE_COMMODITYLIST or COMMODITY_TYPE_PLACARD; any other value, including the
	 * 0 left by the no-argument constructor, matches neither branch in onCreateView, so no detail
	 * is drawn or fetched.
	 */
	private int requestType;
	
	/**
	 * Set only in placard mode; list mode reads the id from commodityDetial instead.
	 */
	private String commodityId;
	public static int COMMODITY_TYPE_COMMODITYLIST = 1;
	public static int COMMODITY_TYPE_PLACARD = 2;

	/**
	 * Key strings for the incoming bundle and for the result intent built in validateStatus.
	 */
	public static String COMMODITY_DETIAL = "commodity_detial";
	public static String COMMODITY_DETIAL_ID = "goods_id";
	public static String COMMODITY_REQUEST_TYPE = "request_type";
	public static String COMMODITY_CANNOT_SHOP = "order_forward";
	public static String COMMODITY_METHOD = "method";
	public static String COMMODITY_BUNDLE = "bundle";
	
	public CommodityDetialFragment(){
		
	}
	
	/**
	 * bundle must be non-null. Placard mode reads the id and the order flag, list mode reads the
	 * flag and a serialized CommodityDetial; other request types leave the field defaults.
	 */
	public CommodityDetialFragment(Bundle bundle){
		requestType = bundle.getInt(COMMODITY_REQUEST_TYPE);
		if(requestType == COMMODITY_TYPE_PLACARD){
			commodityId = bundle.getString(COMMODITY_DETIAL_ID);
			orderCommodity = bundle.getBoolean(COMMODITY_CANNOT_SHOP);
		}else if(requestType == COMMODITY_TYPE_COMMODITYLIST){
			orderCommodity = bundle.getBoolean(COMMODITY_CANNOT_SHOP);
			commodityDetial = (CommodityDetial) bundle.getSerializable(COMMODITY_DETIAL);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the root's XML layout params are not resolved against the
		// container.
		view = inflater.inflate(R.layout.commodity_detial_fragment,null);
		aQuery = new AQuery(view);
		aQuery.id(R.id.title).visibility(View.VISIBLE).
		text(MoneyTreeApplication.resources.getString(R.string.commodity_detial));
		// The title bar's action_view is turned into a share button with the icon on its left.
		TextView addshare=aQuery.id(R.id.action_view).getTextView();
		addshare.setVisibility(View.VISIBLE);
		Drawable addIcon =MoneyTreeApplication.resources.getDrawable(R.drawable.icon_share_h);
		// setCompoundDrawables uses the drawable's bounds as given, so they must be set or the
		// icon is drawn with zero size.
		addIcon.setBounds(0, 0, addIcon.getMinimumWidth(), addIcon.getMinimumHeight()); 
		addshare.setCompoundDrawables(addIcon, null, null, null);
		addshare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Falls back to uid "0" when the uid is empty, so the share link always has a user
				// segment.
				String uid;
				if(TextUtils.isEmpty(MoneyTreeApplication.user.getUid())){
					uid="0";
				}else{
					uid=MoneyTreeApplication.user.getUid();
				}
				
				// The link embeds the uid and goods id, e.g. uid "0" and id "12" give
				// .../goods/0/12/show.html; it is read at click time, so in placard mode it uses
				// whatever commodityDetial holds once the fetch has finished.
				String url="http://api.freegoods.example/share/goods/"+
						uid+"/"+commodityDetial.getId()+"/show.html";
				Intent intent=new Intent(getActivity(),MoneyTreeShareActivity.class);
				intent.putExtra("title", commodityDetial.getShortName()+"_0元包邮! 另有百余种免费商品任你选！");
				intent.putExtra("content", "最快10分钟即可0元获取，马上下载开始你的0元购物之旅。");
				intent.putExtra("targetUrl", url);
				// Thumbnail URL for a 200 by 200 share image.
				String iconUrl=Utils.getRectHeightPicture(String.valueOf(commodityDetial.getThumb()),200, 200, 1, ".jpg");
				intent.putExtra("imageUrl",iconUrl);
				getActivity().startActivity(intent);
				
			}

		});
		// headView must exist before initView, which looks up header widgets in it and adds it to
		// the list.
		headView = inflater.inflate(R.layout.commodity_detial_headview, null);
		initView();
		// List mode already has the data and draws at once; placard mode draws in the fetch
		// callback, or shows a toast and leaves the header unfilled when offline.
		if (requestType == COMMODITY_TYPE_COMMODITYLIST) {
			putDataToView();
		} else if (requestType == COMMODITY_TYPE_PLACARD) {
			if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
				requestCommodityDetial(-1);
			} else {
				Toast.makeText(MoneyTreeApplication.app,MoneyTreeApplication.resources.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			}
		}
		// Runs in both modes and only after initView, because it touches progressBar and the other
		// header widgets.
		requestGoodsShowOrder(-1);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();

	}
	
	/**
	 * Header widgets are looked up through headView, the purchase button and list through the root
	 * view, so aQuery must already be set.
	 */
	public void initView() {
		AQuery headAquery = new AQuery(headView);
		mCommodityImg = headAquery.id(R.id.commodity_img).getImageView();
		
		mCommodityScale = headAquery.id(R.id.commodity_sceal_count).getTextView();
		mCommodityName = headAquery.id(R.id.commodity_desc).getTextView();
		commodityExplan = headAquery.id(R.id.commodity_desc_info).getTextView();
		mOfficePrice = headAquery.id(R.id.office_price).getTextView();
		mCommodityPrice = headAquery.id(R.id.commodity_price).getTextView();

		mFreePurchase = aQuery.id(R.id.free_purchase).getTextView();
		mImageList = aQuery.id(R.id.commodity_img_list).getListView();
		
		progressBar = headAquery.id(R.id.commodity_show_progressbar).getProgressBar();
		commodityShowEmpty = headAquery.id(R.id.commodity_show_empty).getTextView();
		commodityShowGridView = headAquery.id(R.id.commodity_show_grid).getGridView();

		// The header is added before any adapter is set, which older ListView versions require.
		mImageList.addHeaderView(headView);
		mImageList.setDivider(null);

		// The bold-italic 27dip spans cover indices 0 to 3, which is "¥ 0"; the trailing space
		// keeps default styling.
		String freePurchaseStr = "¥ 0 ";
		SpannableString zeroRmbSpan = new SpannableString(freePurchaseStr);
		StyleSpan styleSpan = new StyleSpan(Typeface.BOLD_ITALIC);
		AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(27, true);
		zeroRmbSpan.setSpan(styleSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		zeroRmbSpan.setSpan(absoluteSizeSpan, 0, 3,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mCommodityPrice.setGravity(Gravity.CENTER_VERTICAL);
		mCommodityPrice.setText(zeroRmbSpan);
		if(orderCommodity){
			mFreePurchase.setVisibility(View.GONE);
		}else{
			mFreePurchase.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * requestValue is forwarded to aQuery.ajax unchanged; the caller passes -1. On success the
	 * parsed detail replaces commodityDetial and the header is redrawn; a null request leaves the
	 * screen unchanged.
	 */
	public void requestCommodityDetial(int requestValue) {
		String url = "http://api.freegoods.example/goods/detail.json";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", commodityId);
		url = Utils.buildURL(params, url);
		aQuery.ajax(url, CommodityDetialRequest.class,
				requestValue, new AjaxCallback<CommodityDetialRequest>() {
					@Override
					public void callback(String url, CommodityDetialRequest request,
							AjaxStatus status) {
						super.callback(url, request, status);
						if (request != null) {
							commodityDetial = request.getCommodityDetial();
							putDataToView();
						} 
					}
				}, new CommodityDetialRequest());
	}
	
	/**
	 * Asks for page 1 with page size 1, so one show-order entry at most comes back; its
	 * comma-separated pids become the grid pictures.
	 */
	public void requestGoodsShowOrder(int requestValue){
		// The spinner shows and the empty text hides until the callback decides which to show.
		progressBar.setVisibility(View.VISIBLE);
		commodityShowEmpty.setVisibility(View.GONE);
		String url = "http://api.freegoods.example/shai/goodsShowList.json";
		HashMap<String, String> params = new HashMap<String, String>();
		// goodsId comes from the detail object in list mode and from commodityId in placard mode;
		// in neither mode no goodsId is sent.
		if(requestType == COMMODITY_TYPE_COMMODITYLIST){
			params.put("goodsId", commodityDetial.getId());
		}else if(requestType == COMMODITY_TYPE_PLACARD){
			params.put("goodsId", commodityId);
		}
		params.put("pageno", "1");
		params.put("pagesize","1");
		url = Utils.buildURL(params, url);
		// Final copies let the anonymous callback reach these widgets.
		final ProgressBar progressBar_week = progressBar;
		final TextView commodityShowEmpty_week = commodityShowEmpty;
		final GridView commodityShowGridView_week = commodityShowGridView;
		aQuery.ajax(url, ShowOrderRequest.class,
				requestValue, new AjaxCallback<ShowOrderRequest>() {
					@Override
					public void callback(String url, ShowOrderRequest request,
							AjaxStatus status) {
						super.callback(url, request, status);
						String titleUrl = "";
						String title = "";
						String picArray[] = null;
						// Any failure here, including a null request or a missing key, is caught
						// and leaves picArray null, so the empty-state branch below runs with
						// whatever title and titleUrl were read before the failure.
						try {
							title = request.getJson().getString("title");
							titleUrl = request.getJson().getString("titleUrl");
							JSONArray list = request.getJson().getJSONArray("list");
							if(list != null && list.length() > 0){
								String pids = list.getJSONObject(0).getString("pids");
								// A value without a comma becomes a one-element array: "a,b" gives
								// {"a","b"}, "a" gives {"a"}, and an empty string also gives one
								// element.
								if(pids.indexOf(",") >= 0){
									picArray = pids.split(",");
								}else{
									picArray = new String[]{pids};
								}
								
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Final copies so the empty-state click listener can open the web page.
						final String titleUrl_week = titleUrl;
						final String title_wek = title;
						progressBar_week.setVisibility(View.GONE);
						commodityShowEmpty_week.setVisibility(View.VISIBLE);
						// With pictures, the text becomes a link to the full show-order list;
						// without, it links to a web page using the returned title and titleUrl.
						if (picArray != null && picArray.length > 0) {
							commodityShowEmpty_week.setText("查看全部晒单");
							commodityShowEmpty_week.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(),StubActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString("goodsId",requestType == COMMODITY_TYPE_PLACARD ? commodityId : commodityDetial.getId());
									intent.putExtra("bundle", bundle);
									intent.putExtra("fragment",GoodsShowOrderFragment.class);
									startActivity(intent);
								}

							});

							// This list is the fragment field, since the JSONArray named list was
							// scoped to the try block.
							list.clear();
							int i = 0;
							
							int size = picArray.length;
							// i counts entries added; six pictures add entries 0 to 3 and stop on
							// the fifth.
							for (int j = 0;j<size;j++) {
								String pic = picArray[j];
								// the grid shows at most four pictures
								if (i > 3) {
									break;
								}
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("pic", pic);
								list.add(map);
								i++;
								
							}
							
							// A new adapter is built on each response around the same field list.
							showOrderAdapter = new ShowOrderAdapter(list, MoneyTreeApplication.app);
							commodityShowGridView_week.setAdapter(showOrderAdapter);
							commodityShowGridView_week.setVisibility(View.VISIBLE);

							// Every grid cell opens the same show-order list for this goods id,
							// whatever the position.
							commodityShowGridView_week.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
									Intent intent2 = new Intent(getActivity(),StubActivity.class);
									Bundle bundle2 = new Bundle();
									bundle2.putString("goodsId", requestType == COMMODITY_TYPE_PLACARD ? commodityId : commodityDetial.getId());
									intent2.putExtra("bundle", bundle2);
									intent2.putExtra("fragment",GoodsShowOrderFragment.class);
									getActivity().startActivity(intent2);
								}

							});
						} else {
							commodityShowEmpty_week.setText("还没有用户晒单。晒单有礼，每天都有精美礼品!");
							commodityShowGridView_week.setVisibility(View.GONE);
							commodityShowEmpty_week.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(),StubActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString(WebFragment.GOTOURL,titleUrl_week);
									bundle.putString(WebFragment.TITLE,title_wek);
									intent.putExtra("bundle", bundle);
									intent.putExtra("fragment",WebFragment.class);
									startActivity(intent);
								}

							});
						}
					}
				}, new ShowOrderRequest());
	}

	/**
	 * Requires initView to have run. Fills the header from commodityDetial and sets the title bar
	 * to the short name; called directly in list mode and from the detail callback in placard
	 * mode.
	 */
	public void putDataToView() {
		aQuery.id(R.id.title).getTextView().setText(commodityDetial.getShortName());
		// The main picture is a square as wide as the screen, and the image is requested at that
		// width.
		mCommodityImg.getLayoutParams().width = MoneyTreeApplication.screenwidth;
		mCommodityImg.getLayoutParams().height = MoneyTreeApplication.screenwidth;
		String commodityImgUrl = Utils.getRectWidthPicture(commodityDetial.getThumb(),MoneyTreeApplication.screenwidth,".jpg");
		Picasso.with(getActivity()).load(commodityImgUrl).fit().tag(getActivity()).into(mCommodityImg);
		mCommodityScale.setText(MoneyTreeApplication.resources.getString(R.string.commodity_scales) + commodityDetial.getScalesCount());
		mCommodityName.setText(commodityDetial.getName());
		// The original price is struck through and coloured across the whole string, e.g. "¥99".
		String officePrice = "¥"+ commodityDetial.getOfficePrice();
		SpannableString officeSpanStr = new SpannableString(officePrice);
		StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
		ForegroundColorSpan forColorSpan = new ForegroundColorSpan(MoneyTreeApplication.resources.getColor(R.color.office_price_color));
		officeSpanStr.setSpan(strikethroughSpan,0, officePrice.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		officeSpanStr.setSpan(forColorSpan,0, officePrice.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mOfficePrice.setText(officeSpanStr);
		
		commodityExplan.setTextSize(14);
		commodityExplan.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_gray_font));
		// Replaces the description's layout params: 8dp left margin and a width equal to the
		// screen width.
		LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsText.leftMargin = Utils.dip2px(getActivity(), 8);
		paramsText.width = MoneyTreeApplication.screenwidth;
		paramsText.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		commodityExplan.setLayoutParams(paramsText);
		commodityExplan.setText(commodityDetial.getDesc());
		// The picture adapter is attached only when the item has pictures; otherwise the list
		// shows just the header.
		if (commodityDetial.getPrictures().size() > 0) {
			mImageAdapter = new CommodityDetialImgAdapter(getActivity(), commodityDetial.getPrictures());
			mImageList.setAdapter(mImageAdapter);
			mImageList.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {

				}

				@Override
				public void onScrollStateChanged(AbsListView listView, int scrollState) {
					// pause image loading while flinging
					Picasso picasso = Picasso.with(getActivity());
					// Loads resume when the list rests or follows the finger and pause only while
					// flinging; because requests are tagged by the activity, the header picture
					// pauses too.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
							|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						picasso.resumeTag(getActivity());
					} else {
						picasso.pauseTag(getActivity());
					}
				}

			});
		}

		// Stock must be positive and status not 15 to pass the outer check, otherwise the button
		// reads sold out; the inner check then sends status 20 to the sold-down label. E.g. stock
		// 3 with status 20 gives sold down, stock 0 gives sold out whatever the status.
		if(commodityDetial.getStock()>0&&commodityDetial.getStatus()!=15){
			if(commodityDetial.getStock()>0&&commodityDetial.getStatus()!=20){
				mFreePurchase.setText(MoneyTreeApplication.resources.getString(R.string.app_name));
				mFreePurchase.setBackgroundResource(R.drawable.button_shape);
				mFreePurchase.setAlpha(1);
				mFreePurchase.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View clickedView) {
						Analytic.onAnalyticEvent("commodity_detail_free_purchase");
						// The purchase action runs only through LoginHelper's callback, which
						// calls validateStatus with showPrompt true.
						LoginHelper.login(getActivity(),new LoginHelper.LoginCallback() {
							
							@Override
							public void loginCallback() {
								validateStatus(true);
							}
						});
						
					}
				});
			}else{
				mFreePurchase.setText(MoneyTreeApplication.resources.getString(R.string.sold_down));
				mFreePurchase.setBackgroundResource(R.drawable.button_shape_grey);
				mFreePurchase.setAlpha(0.25f);
			}

		}else{
			mFreePurchase.setText(MoneyTreeApplication.resources.getString(R.string.sold_out));
			mFreePurchase.setBackgroundResource(R.drawable.button_shape_grey);
			mFreePurchase.setAlpha(0.25f);
		}
		
	}
	/**
	 * Finishes the activity with a RESULT_OK intent carrying method "show_exchange" and a bundle
	 * with the goods id. If InitRequest.goodTaskId is non-zero, this happens only when
	 * InitRequest.goodId equals this item's id parsed as an int, and any other item gets a prompt
	 * dialog; with goodTaskId zero it happens only when showPrompt is true.
	 */
	private void validateStatus(boolean showPrompt) {
		if (InitRequest.goodTaskId != 0) {
			if(InitRequest.goodId==Integer.parseInt(commodityDetial.getId())){
				Toast.makeText(MoneyTreeApplication.app,MoneyTreeApplication.resources.getString(R.string.continue_complete), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString(CommodityDetialFragment.COMMODITY_DETIAL_ID,String.valueOf(InitRequest.goodId));
				intent.putExtra(CommodityDetialFragment.COMMODITY_METHOD,
						"show_exchange");
				intent.putExtra(CommodityDetialFragment.COMMODITY_BUNDLE, bundle);
				// Stores the id for ExchangeTaskFragment before the result is set and the activity
				// finishes.
				ExchangeTaskFragment.SetSetCommodityId(String.valueOf(InitRequest.goodId));
				getActivity().setResult(Activity.RESULT_OK, intent);
				finishFragment();
			}else{
				DialogMag.buildOKButtonDialog(getActivity(), MoneyTreeApplication.resources.getString(R.string.prompt), MoneyTreeApplication.resources.getString(R.string.reminder));
			}
		} else {
			if(showPrompt){
				try {
					// The id comes from commodityId in placard mode and from the detail in list
					// mode; in neither mode none is stored or put in the bundle.
					if (requestType == COMMODITY_TYPE_PLACARD) {
						ExchangeTaskFragment.SetSetCommodityId(commodityId);
					} else if (requestType == COMMODITY_TYPE_COMMODITYLIST) {
						ExchangeTaskFragment.SetSetCommodityId(commodityDetial.getId());
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					if (requestType == COMMODITY_TYPE_COMMODITYLIST) {
						bundle.putString(CommodityDetialFragment.COMMODITY_DETIAL_ID, commodityDetial.getId());
					} else if (requestType == COMMODITY_TYPE_PLACARD) {
						bundle.putString(CommodityDetialFragment.COMMODITY_DETIAL_ID, commodityId);
					}
					intent.putExtra(CommodityDetialFragment.COMMODITY_METHOD,"show_exchange");
					intent.putExtra(CommodityDetialFragment.COMMODITY_BUNDLE, bundle);
					getActivity().setResult(Activity.RESULT_OK, intent);
					finishFragment();
				} catch (Exception e) {
				}
			}
		}
	}

	

	/**
	 * Clears the view tree through Utils.clearViews and drops the references to the root and
	 * aQuery.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (view != null) {
			if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				Utils.clearViews(vg);
			}
			view = null;
		}
		if (aQuery != null) {
			aQuery = null;
		}
		System.gc();
	}

	/**
	 * Holds a grid cell's image view in the cell's tag so recycled cells skip findViewById.
	 */
	class ViewHolder {
		public ImageView image;
	}

	/**
	 * Grid adapter over maps that each hold a picture id under "pic".
	 */
	class ShowOrderAdapter extends BaseAdapter {

		private List<Map<String, Object>> list;
		private LayoutInflater inflater;

		public ShowOrderAdapter(List<Map<String, Object>> list, Context context) {
			inflater = LayoutInflater.from(context);
			this.list = list;
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return this.list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			if (convertView == null) {
				
				convertView = inflater.inflate(R.layout.show_order_image_item,parent, false);
				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView) convertView.findViewById(R.id.show_order_image_item);
				convertView.setTag(viewHolder);
				
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			String pic = (String)list.get(position).get("pic");
			// Each cell is a square a fifth of the screen width, e.g. 1080 px gives 216 px; the
			// picture itself is requested at full screen width and fitted.
			int width = MoneyTreeApplication.screenwidth * 2 / 10;
			viewHolder.image.getLayoutParams().width = width;
			viewHolder.image.getLayoutParams().height = width;
			String url = Utils.getRectWidthPicture(pic,MoneyTreeApplication.screenwidth,".jpg");
			Picasso.with(getActivity()).load(url).fit().tag(getActivity()).into(viewHolder.image);
			return convertView;
		}
	}

	/**
	 * getJson exposes the inherited availableJsonObject, from which the show-order callback reads
	 * title, titleUrl and list.
	 */
	public class ShowOrderRequest extends BaseJsonRequest {

		@Override
		public void parse(JSONObject json) {
			super.parseBaseConstructure(json);
		}
		public JSONObject getJson(){
			return availableJsonObject;
		}
	}

	/**
	 * Finishes the whole host activity, not just the fragment.
	 */
	public void finishFragment() {
		getActivity().finish();
	}
	
}
