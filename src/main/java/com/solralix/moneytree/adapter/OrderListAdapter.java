/*
 * Binds a list of OrderInfo records to order rows, showing id, date, name, SKU text, a
 * struck-through price and an icon. It then sets up two action buttons according to the order's
 * numeric status and whether the order is virtual. Row views are recycled through ViewHolder, so
 * each status branch resets text, colours, backgrounds and listeners on the shared buttons. Clicks
 * open StubActivity with a fragment class, PublishOrderActivity or MoneyTreeShareActivity, or send
 * AQuery requests. Confirming receipt goes through makeSureGetGoods, whose success callback moves
 * the order to status 180 and refreshes the list so the row rebinds under that branch.
 */
package com.solralix.moneytree.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.MoneyTreeShareActivity;
import com.solralix.moneytree.PublishOrderActivity;
import com.solralix.moneytree.R;
import com.solralix.moneytree.StubActivity;
import com.solralix.moneytree.entity.OrderInfo;
import com.solralix.moneytree.fragment.CommodityDetialFragment;
import com.solralix.moneytree.fragment.OrderCommodityFragment;
import com.solralix.moneytree.fragment.OrderManagerFragment;
import com.solralix.moneytree.fragment.RechargeFragment;
import com.solralix.request.BaseJsonRequest;
import com.solralix.request.impl.InitRequest;
import com.solralix.util.Configs;
import com.solralix.util.DialogMag;
import com.solralix.util.TimeUtil;
import com.solralix.util.Utils;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class OrderListAdapter extends BaseAdapter {

	/**
	 * Backing list is held by reference, not copied, and may be null. In that case getCount
	 * reports 0, so getView is never asked for a row.
	 */
	private ArrayList<OrderInfo> mOrders;
	/**
	 * Used for inflation, starting activities and AQuery. Several click paths cast it to Activity,
	 * so dialogs and finish() need an Activity context here.
	 */
	private Context mContext;
	/**
	 * Stays 0 until setRequestType is called, and is only compared against
	 * OrderManagerFragment.REQUEST_TYPE_BASK_LIST.
	 */
	private int requestType;

	public OrderListAdapter(Context ctx, ArrayList<OrderInfo> infos) {
		mContext = ctx;
		mOrders = infos;
	}

	/**
	 * Listeners read this field when clicked rather than when bound, so a later change also
	 * affects rows already on screen.
	 */
	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.order_manager_item, null);
			holder.orderId = (TextView) convertView.findViewById(R.id.tv_order_id);
			holder.date = (TextView) convertView.findViewById(R.id.tv_order_date);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_order_icon);
			holder.name = (TextView) convertView.findViewById(R.id.tv_order_name);
			holder.colors = (TextView) convertView.findViewById(R.id.tv_order_sku);
			holder.price = (TextView) convertView.findViewById(R.id.tv_order_price);
			holder.logistics = (TextView) convertView.findViewById(R.id.tv_order_operation2);
			holder.status = (TextView) convertView.findViewById(R.id.tv_order_operation1);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		final OrderInfo info = mOrders.get(position);
		holder.orderId.setText(MoneyTreeApplication.resources.getString(R.string.order_id)+info.getId());
		holder.date.setText(TimeUtil.getTime(info.getOrderTime(), "yyyy-MM-dd"));
		holder.name.setText(info.getName());
		// Reset to visible first because later branches hide it, and a recycled row could
		// otherwise stay hidden.
		holder.colors.setVisibility(View.VISIBLE);
		// At status 100 the prompt is shown only for non-virtual orders. Every other status shows
		// propertyResult for non-virtual orders when it is non-empty and hides the field
		// otherwise.
		if (info.getStatus() == 100) {
			if (info.getVirtual()==0) {
				holder.colors.setText(MoneyTreeApplication.resources.getString(R.string.please_make_order));
			}
		}else {
			if (info.getVirtual()==0) {
				if (info.getPropertyResult()!=null&&!"".equals(info.getPropertyResult())) {
					holder.colors.setText(info.getPropertyResult());
				}else {
					holder.colors.setText("");
					holder.colors.setVisibility(View.GONE);
				}
			}else {
				holder.colors.setText("");
				holder.colors.setVisibility(View.GONE);
			}
			
		}
		// Price is stored in hundredths: 1999 becomes 19.99 and prints "￥19.99". With the pattern
		// "#.00", values under 100 print without a leading zero, so 50 gives ".50".
		holder.price.setText("￥"+new DecimalFormat("#.00").format(info.getOfficialPrice()/100f));
		// Set on every bind so the price always shows struck through.
		holder.price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); 

		// Concatenating with an empty string turns the icon value into a String whatever its type.
		// The helper is asked for a 120 by 120 picture with a .png suffix.
		String imageUrl=Utils.getRectHeightPicture(""+info.getIcon(), 120, 120, 1,".png");
		Picasso.with(MoneyTreeApplication.app)
		.load(imageUrl)
		.into(holder.icon);

		// Cases set each button's text, colour, background, visibility and listener as they need,
		// because the holder may carry settings from another order.
		switch (info.getStatus()) {
		case 100:
			if(info.getVirtual()==0)
			{
				holder.status.setText(MoneyTreeApplication.resources.getString(R.string.to_get_gift));
				holder.status.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_theme_red));
				holder.status.setBackgroundResource(R.drawable.red_line_white_content);
				holder.logistics.setVisibility(View.GONE);
				// Opens StubActivity with the fragment class to host and a bundle carrying the
				// order id under CommodityDetialFragment.COMMODITY_DETIAL_ID.
				holder.status.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent startOrder=new Intent(mContext, StubActivity.class);
						Bundle bundle=new Bundle();
						startOrder.putExtra("bundle", bundle);
						bundle.putString(CommodityDetialFragment.COMMODITY_DETIAL_ID, String.valueOf(info.getId()));
						startOrder.putExtra("fragment", OrderCommodityFragment.class);
						mContext.startActivity(startOrder);
					}

				});
			}else
			{
				holder.status.setText("充值");
				holder.status.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_theme_red));
				holder.status.setBackgroundResource(R.drawable.red_line_white_content);
				holder.logistics.setVisibility(View.GONE);
				// Virtual orders at status 100 go to RechargeFragment. OrderInfo is passed with
				// putSerializable, so it must stay Serializable.
				holder.status.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent startOrder=new Intent(mContext, StubActivity.class);

						Bundle bundle=new Bundle();
						bundle.putInt("rechage_type", RechargeFragment.REQUEST_TYPE_ORDER_LIST);
						bundle.putSerializable("rechange_order_info", info);
						startOrder.putExtra("bundle", bundle);
						startOrder.putExtra("fragment", RechargeFragment.class);
						mContext.startActivity(startOrder);
					}
				});
			}
			break;
		// Statuses 150 and 190 share one read-only gray button with its listener removed and the
		// logistics button hidden.
		case 150:
		case 190:
			holder.status.setText("待审核");
			holder.status.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_gray_font));
			holder.status.setBackgroundResource(R.drawable.gray_line_white_content);
			holder.logistics.setVisibility(View.GONE);
			holder.status.setOnClickListener(null);
			break;
		// Same read-only gray styling as 150 and 190, with a different label.
		case 160:
			holder.status.setBackgroundResource(R.drawable.gray_line_white_content);
			holder.status.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_gray_font));
			holder.status.setText(MoneyTreeApplication.resources.getString(R.string.to_off_gift));
			holder.logistics.setVisibility(View.GONE);
			holder.status.setOnClickListener(null);
			break;
		case 170:

			if(info.getVirtual()==0)
			{

				holder.status.setBackgroundResource(R.drawable.red_line_white_content);
				holder.status.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_theme_red));
				holder.status.setText(MoneyTreeApplication.resources.getString(R.string.get_gift_ok));
				holder.status.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Default question, replaced on the bask list, where confirming also leads
						// on to publishing.
						String message="您收到这个宝贝了吗?";
						if(requestType==OrderManagerFragment.REQUEST_TYPE_BASK_LIST)
						{
							message="确认收货并晒单吗?";
						}

						DialogMag.buildEnsureDialog((Activity) mContext, 
								MoneyTreeApplication.app.getResources().getString(R.string.prompt), 
								message, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Runs only after the user accepts the dialog. On success
										// the button is restyled at once and the order is moved to
										// status 180. notifyDataSetChanged then rebinds the row
										// through case 180. On the bask list PublishOrderActivity
										// is then started and the host activity finished.
										makeSureGetGoods(info, new GetGoodOkCallBack() {

											@Override
											public void getOk() {
												holder.logistics.setVisibility(View.GONE);
												holder.status.setText(MoneyTreeApplication.resources.getString(R.string.has_get_gift));
												holder.status.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_gray_font));
												holder.status.setBackgroundResource(R.drawable.gray_line_white_content);
												holder.status.setOnClickListener(null);
												info.setStatus(180);
												OrderListAdapter.this.notifyDataSetChanged();
												if(requestType==OrderManagerFragment.REQUEST_TYPE_BASK_LIST)
												{
													Intent intent = new Intent(mContext, PublishOrderActivity.class);
													intent.putExtra("order_id", String.valueOf(info.getId()));

													mContext.startActivity(intent);
													Activity activity = (Activity) mContext;
													activity.finish();
												}
											}
										});
									}
								}).show();
					}
				});

				holder.logistics.setVisibility(View.VISIBLE);
				holder.logistics.setText(MoneyTreeApplication.resources.getString(R.string.show_logistics));
				holder.logistics.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_theme_red));
				holder.logistics.setBackgroundResource(R.drawable.red_line_white_content);
				// Shows the express company, looked up in InitRequest.expressMap by the order's
				// express type, together with the tracking number. It then copies that number to
				// the clipboard and shows a toast.
				holder.logistics.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(info!=null)
						{
							DialogMag.buildOKButtonDialog((Activity) mContext, 
									MoneyTreeApplication.app.getResources().getString(R.string.prompt), 
									MoneyTreeApplication.resources.getString(R.string.logistics_type)+InitRequest.expressMap.get(info.getExpressType())+"\n"+
									MoneyTreeApplication.resources.getString(R.string.logistics_id)+info.getExpressNum());
							ClipboardManager clip = (ClipboardManager)
									MoneyTreeApplication.app.getSystemService(Context.CLIPBOARD_SERVICE);
							clip.setText(info.getExpressNum());
							Toast.makeText(MoneyTreeApplication.app, "物流编号已复制到剪贴板", Toast.LENGTH_LONG)
							.show();
						}
					}
				});
			}else
			{
				// Virtual orders at status 170 get a gray label with no action. The second button
				// shows the receiver mobile in a dialog.
				holder.status.setText("已发货");
				holder.status.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_gray_font));
				holder.status.setBackgroundResource(R.drawable.gray_line_white_content);
				holder.logistics.setVisibility(View.VISIBLE);
				holder.logistics.setText("详情");
				holder.logistics.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_theme_red));
				holder.logistics.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						DialogMag.buildOKButtonDialog(mContext, 
								MoneyTreeApplication.resources.getString(R.string.prompt), 
								MoneyTreeApplication.resources.getString(R.string.rechange_mobile)+info.getReceiverMobile());
					}
				});
				holder.status.setOnClickListener(null);
			}

			break;

		case 180:

			if(info.getVirtual()==0)
			{
				// Parser handed to the share request below. It calls parseBaseConstructure only
				// when a JSON object arrived.
				BaseJsonRequest baseJsonRequest = new BaseJsonRequest() {

					@Override
					public void parse(JSONObject jsonObject) {
						if(jsonObject!=null)
						{
							parseBaseConstructure(jsonObject);
						}
					}
				};


				holder.status.setText(MoneyTreeApplication.resources.getString(R.string.has_get_gift));
				holder.status.setOnClickListener(null);
				holder.status.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_gray_font));
				holder.status.setBackgroundResource(R.drawable.gray_line_white_content);

				holder.logistics.setVisibility(View.VISIBLE);

				// The label follows bask state. An order not yet basked shows bask_order, a basked
				// order with shaiStatus 10 shows the share label, and any other shaiStatus hides
				// the button. The click handler checks the same conditions.
				if (!info.isBaskState()) {
					holder.logistics.setText(MoneyTreeApplication.resources.getString(R.string.bask_order));
				} else {
					if (info.getShaiStatus() == 10) {
						holder.logistics.setText(MoneyTreeApplication.resources.getString(R.string.bask_order_share));
					}else {
						holder.logistics.setVisibility(View.GONE);
					}
				}
				holder.logistics.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_theme_red));
				holder.logistics.setBackgroundResource(R.drawable.red_line_white_content);
				holder.logistics.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						// For a basked order the share request runs only when shaiStatus is 10.
						// Other basked states do nothing, which matches the hidden button.
						if (info.isBaskState()) {
							if (info.getShaiStatus() == 10) {
								AQuery aQuery = new AQuery(mContext);
								String url = "https://api.shop.example/v/shai/share.json";
								// The session's uid and token and the order id as ugid are passed
								// to Utils.buildURL along with the share endpoint.
								HashMap<String, String> headMap = new HashMap<String, String>();
								headMap.put("uid", MoneyTreeApplication.user.getUid());
								headMap.put("token", MoneyTreeApplication.user.getToken());
								headMap.put("ugid", String.valueOf(info.getId()));
								url = Utils.buildURL(headMap, url);
								aQuery.ajax(url, BaseJsonRequest.class, -1L, new AjaxCallback<BaseJsonRequest>() {
									@Override
									public void callback(String url,BaseJsonRequest request, AjaxStatus status) {
										super.callback(url, request, status);
										// Proceeds only on status 200 with a shai object in the
										// response. Any other outcome gives no feedback.
										if (request != null && request.getStatus() == 200 && request.getAvailableJsonObject() != null
												&& request.getAvailableJsonObject().optJSONObject("shai") != null) {
											JSONObject obj = request.getAvailableJsonObject();
											String icon = obj.optJSONObject("shai").optString("shaiIcon");
											String shaiId = obj.optJSONObject("shai").optString("id");

											Intent intent = new Intent(mContext, MoneyTreeShareActivity.class);

											// The share image is a square as wide as the screen
											// minus dip2px of 80. For example, a 1080px screen
											// where dip2px gives 240 asks for an 840 by 840 jpg.
											int width = MoneyTreeApplication.screenwidth - Utils.dip2px(MoneyTreeApplication.app, 80f);
											String imageUrl=Utils.getRectHeightPicture(icon, width, width, 1,".jpg");
											// Target page is Configs.BASE_WEB_URL plus
											// "shai/share/" plus the shai id from the response.
											String tagetUrl = Configs.BASE_WEB_URL+"shai/share/"+shaiId;

											intent.putExtra("title", MoneyTreeApplication.resources.getString(R.string.share_title));
											intent.putExtra("content", MoneyTreeApplication.resources.getString(R.string.share_bask_desc));
											intent.putExtra("bask_title", "晒单分享");
											// request_type 2 and the extras above are read by
											// MoneyTreeShareActivity.
											intent.putExtra("request_type", 2);
											intent.putExtra("targetUrl", tagetUrl);
											intent.putExtra("imageUrl", imageUrl);
											mContext.startActivity(intent);
										}
									}
								}, baseJsonRequest);
							}
						}else {
							// For an order not yet basked, opens the publish screen for it. The
							// host is finished only on the bask list.
							Intent intent = new Intent(mContext, PublishOrderActivity.class);
							intent.putExtra("order_id", String.valueOf(info.getId()));
							mContext.startActivity(intent);
							if(requestType==OrderManagerFragment.REQUEST_TYPE_BASK_LIST)
							{
								Activity activity = (Activity) mContext;
								activity.finish();
							}
						}
					}
				});
			}else
			{
				// Same handling as the virtual branch of status 170.
				holder.status.setText("已发货");
				holder.status.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_gray_font));
				holder.status.setBackgroundResource(R.drawable.gray_line_white_content);
				holder.logistics.setVisibility(View.VISIBLE);
				holder.logistics.setText("详情");
				holder.logistics.setTextColor(MoneyTreeApplication.resources.getColor(R.color.app_theme_red));
				holder.logistics.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						DialogMag.buildOKButtonDialog(mContext, 
								MoneyTreeApplication.resources.getString(R.string.prompt), 
								MoneyTreeApplication.resources.getString(R.string.rechange_mobile)+info.getReceiverMobile());
					}
				});
				holder.status.setOnClickListener(null);
			}
			break;

		default:

			break;
		}

		return convertView;
	}

	/**
	 * Sends the confirm-receive request for orderInfo with uid, token and ugid. On status 200 it
	 * shows a success toast, sends a local broadcast and calls callBack.getOk. Otherwise it shows
	 * a failure toast and the callback never runs, so the row keeps its status.
	 */
	private void makeSureGetGoods(final OrderInfo orderInfo, final GetGoodOkCallBack callBack) {
		AQuery aQuery = new AQuery(mContext);
		HashMap<String , String> headMap=new HashMap<String,String>();
		headMap.put("uid", MoneyTreeApplication.user.getUid());
		headMap.put("token", MoneyTreeApplication.user.getToken());
		headMap.put("ugid", String.valueOf(orderInfo.getId()));
		aQuery.ajax(Utils.buildURL(headMap, "https://api.shop.example/v/usergoods/confirmreceive.json"), BaseJsonRequest.class, new AjaxCallback<BaseJsonRequest>(){
			@Override
			public void callback(String url, BaseJsonRequest object,
					AjaxStatus status) {
				super.callback(url, object, status);
				if(object!=null&&object.getStatus()==200)
				{
					Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.get_gift_suc), Toast.LENGTH_SHORT).show();

					Intent intent = new Intent("com.solralix.moneytree.loginaction");
					LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(intent);
					callBack.getOk();
				}else
				{
					Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.get_gift_fail), Toast.LENGTH_SHORT).show();
				}
			}
		}, new BaseJsonRequest(){
			@Override
			public void parse(JSONObject jsonObject) {
				// Besides the base parse, copies bubbleCount into the shared
				// InitRequest.orderMsgCount. optInt makes that 0 when the field is missing.
				parseBaseConstructure(jsonObject);
				if (availableJsonObject!=null) {
					InitRequest.orderMsgCount = availableJsonObject.optInt("bubbleCount");
				}
			}
		});
	}

	@Override
	public long getItemId(int position) {	
		// Position doubles as the id, so ids do not follow an order when the list changes.
		return position;
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the list is missing. An out-of-range position still throws from
		// ArrayList.get.
		return mOrders==null?null:mOrders.get(position);
	}

	@Override
	public int getCount() {
		return mOrders==null?0:mOrders.size();
	}

	/**
	 * Called by makeSureGetGoods only after a successful confirm response.
	 */
	private interface GetGoodOkCallBack
	{
		public void getOk();
	}

	/**
	 * Caches row views in the row's tag so findViewById runs only once per inflated row.
	 */
	static class ViewHolder
	{
		TextView orderId,date,name,colors,price,logistics,status;
		ImageView icon;
	}
}
