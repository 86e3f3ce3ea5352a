/*
 * Shows an order-confirmation screen for one commodity and submits the order. onCreateView reads
 * the commodity id from the arguments and binds the views through initView. If the network is up,
 * it then loads the preorder details, which fill in the product and build one single-choice grid
 * of option chips per property. onResume loads the user's first saved address, and the address
 * picker result comes back through onActivityResult; both paths store the address with
 * showAddress. The buy button opens a confirmation dialog. Only submitOrder sends the order, and
 * it first checks that the details, the address and any required option choices are all present.
 */
package com.solralix.moneytree.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.moneytree.HomeActivity;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.moneytree.UserActivity;
import com.solralix.moneytree.entity.Address;
import com.solralix.moneytree.entity.CommodityDetial;
import com.solralix.moneytree.widget.FlowLayout;
import com.solralix.request.BaseJsonRequest;
import com.solralix.request.impl.AddressListRequest;
import com.solralix.request.impl.CommodityDetialsRequest;
import com.solralix.request.impl.InitRequest;
import com.solralix.util.DialogMag;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;
import com.solralix.util.dLog;
import com.solralix.view.PropertyView;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Lint is silenced because of the extra constructor that takes a Bundle.
 */
@SuppressLint("ValidFragment")
public class OrderCommodityFragment extends Fragment{
	
	/**
	 * Request code for the address picker started in selectAddress; onActivityResult only acts on
	 * results that carry this code.
	 */
	public final static int GET_ADDRESS_CODE = 1875;

	private AQuery mAquery;
	/**
	 * Stays null until the preorder response parses; while it is null, submitOrder refuses to send
	 * the order.
	 */
	CommodityDetial commodityDetial; 
	private ImageView mCommodityIcon;
	private TextView mCommodityName;
	private TextView mCommodityOriginalPrice;
	private TextView mName;
	private TextView mTel;
	private TextView mAddress;
	private LinearLayout addressValueLayout;
	/**
	 * Written only by showAddress; submitOrder needs it to be non-null to supply the address id.
	 */
	Address mAddressValue;
	private TextView mCommodityColor;
	private TextView mCommoditySize;
	private FlowLayout gridColors;
	private FlowLayout gridSize;
	private String mCommodityID;
	private TextView mReceivingAddress;
	private View backUpView;
	private String Tag = "CommitOrder";
	/**
	 * Set when a grid has a single option, which is selected automatically, or when the user taps
	 * any chip; submitOrder needs it when the grid is not empty.
	 */
	private boolean isSelectColors;
	private boolean isSelectSize;

	public OrderCommodityFragment() {
	}

	/**
	 * Any constructor path must supply arguments, because onCreateView reads the commodity id from
	 * getArguments().
	 */
	public OrderCommodityFragment(Bundle argument) {
		setArguments(argument);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.order_commodity_fragment, null);
		// The arguments must contain this key; the value is used both as the ugid of the preorder
		// request and in the success message.
		mCommodityID = getArguments().getString(CommodityDetialFragment.COMMODITY_DETIAL_ID);
		mAquery = new AQuery(view);
		// Runs before the request so that the view fields used by the asynchronous callback are
		// already bound.
		initView();
		if(NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
			getDataFromServer();
		}else {
			Toast.makeText(MoneyTreeApplication.app, R.string.no_network, Toast.LENGTH_SHORT).show();
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the displayed address is requested again after returning from
		// the address picker or another screen.
		getDefaultAddress();
	}
	
	/**
	 * Fetches the preorder details for mCommodityID and, on the callback, fills in the header and
	 * builds one chip grid per property; gridColors and gridSize are used later by submitOrder to
	 * read the selection.
	 */
	private void getDataFromServer() {
		final HashMap<String, String> parmas = new HashMap<String, String>();
		parmas.put("uid", MoneyTreeApplication.user.getUid());
		parmas.put("token", MoneyTreeApplication.user.getToken());
		parmas.put("ugid", String.valueOf(mCommodityID));
		String url = Utils.buildURL(parmas, "https://api.shop.example/v/usergoods/preorder.json");
		dLog.d(Tag, url);
		mAquery.ajax(url,  CommodityDetialsRequest.class, new AjaxCallback<CommodityDetialsRequest>() {
			@Override
			public void callback(String url, CommodityDetialsRequest object,
					AjaxStatus status) {
				// A null object means the request or its parsing failed and produces the network
				// toast; a non-null response with null details shows nothing at all.
				if(null != object) {
					commodityDetial = object.getCommodityDetial();
					if(null != commodityDetial) {
						// Asks for a square thumbnail half the screen width on each side; for
						// example, a 1080-pixel-wide screen requests 540 by 540.
						String iconUrl = Utils.getRectHeightPicture(commodityDetial.getThumb(), MoneyTreeApplication.screenwidth / 2, MoneyTreeApplication.screenwidth / 2, 1, ".jpg");
						if(iconUrl != null) {
							Picasso.with(MoneyTreeApplication.app).load(iconUrl).into(mCommodityIcon);
						}
						mCommodityName.setText(commodityDetial.getName());
						mCommodityOriginalPrice.setText("￥" + commodityDetial.getOfficePrice());
						mCommodityOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
						
						
						
						// The property heading is shown only when the name is non-empty; the chip
						// grid below is controlled separately by the size of the option list.
						if(!TextUtils.isEmpty(commodityDetial.getPropertyName1())) {
							mCommodityColor.setText(commodityDetial.getPropertyName1());
							mCommodityColor.setVisibility(View.VISIBLE);
						}else {
							mCommodityColor.setVisibility(View.GONE);
						}
						if(commodityDetial.getColorsConfigs().size() > 0) {
							mAquery.id(R.id.color_line).visibility(View.VISIBLE);
							gridColors.setVisibility(View.VISIBLE);
							// A single option is preselected, gets no click listener, and counts
							// as chosen right away.
							if(commodityDetial.getColorsConfigs().size() == 1) {
								PropertyView pv = new PropertyView(MoneyTreeApplication.app);
								pv.setText(commodityDetial.getColorsConfigs().get(0));
								pv.setSelect();
								isSelectColors = true;
								gridColors.addView(pv);
							}else {
								// With several options every chip starts unselected, so
								// isSelectColors stays false until the user taps one.
								for (int i = 0;i < commodityDetial.getColorsConfigs().size();i++) {
									final PropertyView pv = new PropertyView(MoneyTreeApplication.app);
									pv.setText(commodityDetial.getColorsConfigs().get(i));
									pv.unSelect();
									pv.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Works as a radio group: a tap on an unselected chip
											// clears every chip and then selects the tapped one,
											// while a tap on the chip already selected changes
											// nothing. For example, with three chips, tapping the
											// second leaves only the second selected.
											isSelectColors = true;
											if(!pv.isSelect()) {
												// Casts every child to PropertyView, so the grid
												// must contain nothing but these chips.
												for (int j = 0; j < gridColors.getChildCount(); j++) {
													PropertyView views = (PropertyView) gridColors.getChildAt(j);
													views.unSelect();
												}
												pv.setSelect();
											}
										}
									});
									gridColors.addView(pv);
								}
							}
						}else {
							gridColors.setVisibility(View.GONE);
							// Only the colour grid has a separator line, and it is hidden together
							// with the grid.
							mAquery.id(R.id.color_line).visibility(View.GONE);
						}
						if(!TextUtils.isEmpty(commodityDetial.getPropertyName2())) {
							mCommoditySize.setText(commodityDetial.getPropertyName2());
							mCommoditySize.setVisibility(View.VISIBLE);
						}else {
							mCommoditySize.setVisibility(View.GONE);
						}
						// Uses the same rules as the colour grid: one option is preselected, and
						// several options become a single-choice group that sets isSelectSize.
						if(commodityDetial.getSizeConfigs().size() > 0) {
							gridSize.setVisibility(View.VISIBLE);
							if(commodityDetial.getSizeConfigs().size() == 1) {
								PropertyView pv = new PropertyView(MoneyTreeApplication.app);
								pv.setText(commodityDetial.getSizeConfigs().get(0));
								pv.setSelect();
								isSelectSize = true;
								gridSize.addView(pv);
							}else {
								for (int i = 0;i < commodityDetial.getSizeConfigs().size();i++) {
									final PropertyView pv = new PropertyView(MoneyTreeApplication.app);
									pv.setText(commodityDetial.getSizeConfigs().get(i));
									pv.unSelect();
									pv.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											isSelectSize = true;
											if(!pv.isSelect()) {
												for (int j = 0; j < gridSize.getChildCount(); j++) {
													PropertyView views = (PropertyView) gridSize.getChildAt(j);
													views.unSelect();
												}
												pv.setSelect();
											}
										}
									});
									gridSize.addView(pv);
								}
							}
						}else {
							gridSize.setVisibility(View.GONE);
						}
					}
				}else {
					Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.net_wrong), Toast.LENGTH_SHORT).show();
				}
			}
		} ,new CommodityDetialsRequest());
	}
	
	/**
	 * Binds all views through mAquery, which wraps the inflated layout; it must run before any
	 * callback touches these fields.
	 */
	private void initView() {
		
		backUpView = mAquery.id(R.id.back).getView();
		backUpView.setVisibility(View.VISIBLE);
		backUpView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back closes the whole host activity, not just this fragment.
				getActivity().finish();
			}
		});
		mAquery.id(R.id.title).getTextView().setText("确认订单");
				
		mCommodityIcon = mAquery.id(R.id.iv_order_commodity_picture).getImageView();
		mCommodityName = mAquery.id(R.id.tv_commodity_name).getTextView();
		mCommodityOriginalPrice = mAquery.id(R.id.tv_commodity_original_price).getTextView();
		mReceivingAddress = mAquery.id(R.id.tv_order_commodity_address).getTextView();
		mName = mAquery.id(R.id.tv_order_commodity_name).getTextView();
		mTel = mAquery.id(R.id.tv_order_commodity_tel).getTextView();
		mAddress = mAquery.id(R.id.tv_order_address).getTextView();
		mCommodityColor = mAquery.id(R.id.tv_order_commodity_color).getTextView();
		mCommoditySize = mAquery.id(R.id.tv_order_commodity_size).getTextView();
		addressValueLayout = (LinearLayout) mAquery.id(R.id.address_value_layout).getView();
		// The button only asks for confirmation; all checks happen in submitOrder after the user
		// confirms.
		mAquery.id(R.id.tv_order_commodity_buy).getTextView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View contentView = LayoutInflater.from(MoneyTreeApplication.app).inflate(R.layout.submit_order_dialog_view, null);
				AlertDialog.Builder  builder=new AlertDialog.Builder(getActivity());
				builder.setView(contentView);
				// The positive button just dismisses the dialog, and the negative button is the
				// one that submits.
				builder.setPositiveButton("我要修改", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				builder.setNegativeButton("OK,下单", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submitOrder();
					}
				});
				
				builder.setCancelable(true);
				builder.create();
				builder.show();
			}
		});
		// Both grids are stored here so that the detail callback can fill them and submitOrder can
		// read the selection.
		gridColors = (FlowLayout) mAquery.id(R.id.grad_colors).getView();
		gridSize = (FlowLayout) mAquery.id(R.id.grad_size).getView();
	}
	
	/**
	 * Checks run in this order: details, address, colour choice, size choice. Each failure shows a
	 * toast and returns before any request is sent.
	 */
	private void submitOrder() {
		if(null == commodityDetial) {
			Toast.makeText(MoneyTreeApplication.app, "获取订单信息失败!", Toast.LENGTH_SHORT).show();
			return;
		}
		if(mAddressValue == null) {
			Toast.makeText(MoneyTreeApplication.app, "获取收货地址信息失败", Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", MoneyTreeApplication.user.getUid());
		params.put("token", MoneyTreeApplication.user.getToken());
		params.put("ugid", commodityDetial.getId());
		// When options exist, a choice is required; the value sent is the text of the first
		// selected chip in the grid.
		if(commodityDetial.getColorsConfigs().size() > 0) {
			if(isSelectColors) {
				params.put("propertyname1", commodityDetial.getPropertyName1());
				for (int j = 0; j < gridColors.getChildCount(); j++) {
					PropertyView views = (PropertyView) gridColors.getChildAt(j);
					if(views.isSelect()) {
						params.put("propertyvalue1", views.getText());
						break;
					}
				}
			}else {
				Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.select_configs), Toast.LENGTH_SHORT).show();
				return;
			}
		}else {
			params.put("propertyname1", commodityDetial.getPropertyName1());
			params.put("propertyvalue1","");
		}
		if(commodityDetial.getSizeConfigs().size() > 0) {
			if(isSelectSize) {
				params.put("propertyname2", commodityDetial.getPropertyName2());
				for (int j = 0; j < gridSize.getChildCount(); j++) {
					PropertyView views = (PropertyView) gridSize.getChildAt(j);
					if(views.isSelect()) {
						params.put("propertyvalue2", views.getText());
						break;
					}
				}
			}else {
				Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.select_configs), Toast.LENGTH_SHORT).show();
				return;
			}
		}else {
			params.put("propertyname2", commodityDetial.getPropertyName2());
			params.put("propertyvalue2","");
		}
		
		params.put("addressid", String.valueOf(mAddressValue.getId()));
		String url = Utils.buildURL(params, "https://api.shop.example/v/usergoods/commitorder.json");
		mAquery.ajax(url, BaseJsonRequest.class, new AjaxCallback<BaseJsonRequest>() {
			
			@Override
			public void callback(String url, BaseJsonRequest object,
					AjaxStatus status) {
				// Calls the base AQuery callback before handling the result.
				super.callback(url, object, status);
				if(object == null) {
					Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.net_wrong), Toast.LENGTH_SHORT).show();
				}else if(object.getStatus() == 200) {
					// optInt returns 0 when the payload has no orderNum field.
					int orderNum = object.getAvailableJsonObject().optInt("orderNum");
					// Tells other screens listening on this action to reload after a successful
					// order.
					Intent refreshIntent = new Intent("com.solralix.moneytree.loginaction");
					LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(refreshIntent);
					// One action opens order management in UserActivity with
					// FLAG_ACTIVITY_CLEAR_TOP. The other broadcasts TYPE_GOTO_COMMODITY and a
					// close action, then finishes this activity.
					DialogMag.buildChioceDialog(getActivity(), "提示", "提交订单成功! \n订单编号：" + mCommodityID + "\n" + MoneyTreeApplication.resources.getString(R.string.order_deail) + orderNum + MoneyTreeApplication.resources.getString(R.string.order_arrange), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(getActivity(), UserActivity.class);
							intent.putExtra("fragment_name", "order_manager_fragment");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							getActivity().finish();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent("com.solralix.moneytree.data.changed");
							intent.putExtra("type_key", HomeActivity.TYPE_GOTO_COMMODITY);
							LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(intent);
							Intent taskIntent = new Intent("com.solralix.close_action");
							LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(taskIntent);
							
							getActivity().finish();
						}
					}, MoneyTreeApplication.resources.getString(R.string.continue_purhcase), MoneyTreeApplication.resources.getString(R.string.order_deial)).show();
					// When InitRequest.goodTaskId is zero, the exchange-task screen is told to
					// clear its cached data.
					if(InitRequest.goodTaskId == 0) {
						LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(new Intent(ExchangeTaskFragment.ACTION_CLEAR_TASKS_DATA));
					}
				}else {
					// Any status other than 200 is reported with its numeric code.
					Toast.makeText(MoneyTreeApplication.app, "提交订单失败!错误码：" + object.getStatus(), Toast.LENGTH_SHORT).show();
				}
			}
		}, new BaseJsonRequest() {
			@Override
			public void parse(JSONObject json) {
				parseBaseConstructure(json);
			}
		});
	}
	
	/**
	 * Requests page 1 with a page size of 1, so at most the first saved address comes back and is
	 * treated as the default.
	 */
	private void getDefaultAddress() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", MoneyTreeApplication.user.getUid());
		params.put("token", MoneyTreeApplication.user.getToken());
		params.put("pageno", 1 + "");
		params.put("pagesize", 1 + "");
		String url = Utils.buildURL(params, "https://api.shop.example/v/address/list.json");
		mAquery.ajax(url, AddressListRequest.class, new AjaxCallback<AddressListRequest>() {
			@Override
			public void callback(String url, AddressListRequest object,
					AjaxStatus status) {
				super.callback(url, object, status);
				// On failure nothing changes, and the address label gets no click listener until a
				// later resume succeeds.
				if(object != null && object.getStatus() == 200) {
					// An empty list leaves mAddressValue as it was, initially null, so submitting
					// is blocked until an address is picked.
					if(object.getList().size() > 0) {
						showAddress(object.getList().get(0));
						mReceivingAddress.setText("修改收货地址");
					}else {
						mReceivingAddress.setText("添加收货地址");
					}
					mReceivingAddress.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectAddress();
						}
					});
				}
			}
		}, new AddressListRequest());
	}
	
	/**
	 * Opens the address list in select mode; the chosen Address comes back through
	 * onActivityResult under GET_ADDRESS_CODE.
	 */
	private void selectAddress() {
		Intent intent = new Intent(getActivity(), UserActivity.class);
		intent.putExtra("fragment_name", "address_list_fragment");
		intent.putExtra("mode", CommodityFragment.AddressListFragment.SELECT_MODE);
		startActivityForResult(intent, GET_ADDRESS_CODE);
	}
	
	/**
	 * The parameter shadows the field, so the assignment uses this; the stored value is the
	 * address id that submitOrder sends.
	 */
	private void showAddress(Address mAddressValue) {
		this.mAddressValue = mAddressValue;
		addressValueLayout.setVisibility(View.VISIBLE);
		mName.setText("姓名：" + mAddressValue.getName());
		mTel.setText("电话：" + mAddressValue.getTelNum());
		// Province, city and county are joined without separators, and a full-width space sets off
		// the detail line.
		mAddress.setText(mAddressValue.getProvice() + mAddressValue.getCity() + mAddressValue.getCounty() + "　" + mAddressValue.getAddressDetail());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reacts only to the address picker with RESULT_OK, and expects a non-null intent carrying
		// a Serializable Address under the key address.
		if(requestCode == GET_ADDRESS_CODE) {
			if(resultCode == UserActivity.RESULT_OK) {
				showAddress((Address) data.getSerializableExtra("address"));
			}
		}
	}
}
