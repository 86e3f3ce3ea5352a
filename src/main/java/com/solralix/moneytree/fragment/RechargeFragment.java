/*
 * Shows a phone-recharge screen for one item, either a commodity from a task list or an existing
 * order, chosen by the argument bundle read in onCreate. onCreateView shows the item's image and
 * name, and fills the phone field from the in-memory user, the stored user record, or a
 * user-detail request. Submitting goes through a confirmation dialog. requestServer then runs the
 * commit request synchronously on a worker thread and posts the outcome to the handler, which
 * shows a success dialog or a failure toast. The success dialog's buttons call rechargeSuccess,
 * which closes this page and then opens order management or broadcasts to continue purchasing.
 */
package com.solralix.moneytree.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.moneytree.StubActivity;
import com.solralix.moneytree.UserActivity;
import com.solralix.moneytree.db.UserInfoManager;
import com.solralix.moneytree.entity.CommodityDetial;
import com.solralix.moneytree.entity.OrderInfo;
import com.solralix.request.BaseJsonRequest;
import com.solralix.request.impl.InitRequest;
import com.solralix.request.impl.UserInfoRequest;
import com.solralix.util.DialogMag;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class RechargeFragment extends Fragment {
	
	/**
	 * Argument keys; the value under RECHANGE_TYPE decides which of the two serializable keys
	 * onCreate reads.
	 */
	public static final String RECHANGE_TYPE = "rechage_type";
	public static final String RECHANGE_ORDER_INFO = "rechange_order_info";
	public static final String RECHANGE_COMMODITY_DETIAL = "commodity_detial";
	
	/**
	 * Allowed values for the RECHANGE_TYPE argument; every branch below compares requestType
	 * against these two.
	 */
	public static final int REQUEST_TYPE_TASK_LIST = 1;
	public static final int REQUEST_TYPE_ORDER_LIST = 2;
	
	private View view;
	
	private AQuery aQuery;
	
	private ImageView contractImg;
	
	private ImageView contractListImg;
	
	private TextView contractDesc;
	
	private EditText phoneText;
	
	private TextView submitText;
	
	/**
	 * Stays 0 when no arguments were given, which matches neither type, so onCreateView then
	 * attaches no click listeners.
	 */
	private int requestType;
	
	private String phoneNum;
	
	private OrderInfo order;
	
	private CommodityDetial commodityDetial;
	
	/**
	 * Request code passed to the contact picker and matched again in onActivityResult.
	 */
	public static final int PICK_CONTACT = 0x6c;
	
	/**
	 * Message codes that requestServer sends to the handler to report the commit result.
	 */
	public static final int RECHANGE_MESSAGE_WHAT_RESUCCESS = 200;
	public static final int RECHANGE_MESSAGE_WHAT_REFAIL = 400;
	
	public RechargeFragment(){
	
	}
	
	/**
	 * Stores the bundle as fragment arguments so that onCreate can read it back.
	 */
	public RechargeFragment(Bundle bund){
		setArguments(bund);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bund = getArguments();
		if (null != bund) {
			// getInt yields 0 when the key is missing, leaving both item fields null.
			requestType = bund.getInt(RECHANGE_TYPE);
			if (requestType == REQUEST_TYPE_TASK_LIST) {
				commodityDetial = (CommodityDetial) bund.getSerializable(RECHANGE_COMMODITY_DETIAL);
			}else if (requestType == REQUEST_TYPE_ORDER_LIST) {
				order = (OrderInfo) bund.getSerializable(RECHANGE_ORDER_INFO);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_recharge, null);
		aQuery = new AQuery(view);
		aQuery.id(R.id.title).visibility(View.VISIBLE).text(MoneyTreeApplication.resources.getString(R.string.telephone_charge));
		contractImg = aQuery.id(R.id.commodity_img).getImageView();
		contractDesc = aQuery.id(R.id.commodity_desc).getTextView();
		phoneText = aQuery.id(R.id.phone_num).getEditText();
		// Fill order: the in-memory user's number first, then the persisted user record. Only when
		// both are empty are user details fetched from the server, and that callback fills the
		// field later.
		if (MoneyTreeApplication.user.getTelphoneNum() != null && !TextUtils.isEmpty(MoneyTreeApplication.user.getTelphoneNum())) {
			phoneText.setText(MoneyTreeApplication.user.getTelphoneNum());
		} else {
			String tel = UserInfoManager.getInstance().getUserInfo().getTelphoneNum();
			if (tel != null && !TextUtils.isEmpty(tel)) {
				phoneText.setText(tel);
			} else {
				getUserInfo();
			}
		}
		contractListImg = aQuery.id(R.id.contact_person).getImageView();
		submitText = aQuery.id(R.id.sure_rechange_button).getTextView();
		// The submit and contact buttons get their listener only when the matching item is
		// present; otherwise the page is display-only.
		if (requestType == REQUEST_TYPE_ORDER_LIST) {
			if (null != order) {
				putDataToView();
				submitText.setOnClickListener(clickListener);
				contractListImg.setOnClickListener(clickListener);
				// For orders, the receiver number is copied into the in-memory user when it has
				// none, so the check below puts it in the field.
				if (MoneyTreeApplication.user.getTelphoneNum() == null  && order.getReceiverMobile() != null) {
					MoneyTreeApplication.user.setTelphoneNum(order.getReceiverMobile());
				}
			}
		} else if (requestType == REQUEST_TYPE_TASK_LIST) {
			if (null != commodityDetial) {
				putDataToView();
				submitText.setOnClickListener(clickListener);
				contractListImg.setOnClickListener(clickListener);
			}
		}
		// Runs last, so a number held by the in-memory user overwrites whatever the earlier steps
		// put in the field.
		if (!TextUtils.isEmpty(MoneyTreeApplication.user.getTelphoneNum())) {
			phoneText.setText(MoneyTreeApplication.user.getTelphoneNum());
		}
		return view;
	}
	
	/**
	 * Takes the icon and name from whichever item type is active and requests the image at a third
	 * of the screen width. The default head icon shows until the image arrives.
	 */
	public void putDataToView() {
		String url = null;
		if (requestType == REQUEST_TYPE_ORDER_LIST) {
			url = Utils.getRectWidthPicture(String.valueOf(order.getIcon()), MoneyTreeApplication.screenwidth / 3, ".jpg");
			contractDesc.setText(order.getName());
		} else if (requestType == REQUEST_TYPE_TASK_LIST) {
			url = Utils.getRectWidthPicture(commodityDetial.getThumb(), MoneyTreeApplication.screenwidth / 3, ".jpg");
			contractDesc.setText(commodityDetial.getName());
		}
		Picasso
			.with(MoneyTreeApplication.app)
			.load(url)
			.placeholder(R.drawable.default_head_icon)
			.into(contractImg);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.contact_person:
					getContactsData();
					break;
				case R.id.sure_rechange_button:
					// A blank or whitespace-only number stops here with a toast, before any dialog
					// opens.
					if (phoneText.getText().toString().trim() == null || phoneText.getText().toString().trim().length() <= 0) {
						Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.telnum_empty), Toast.LENGTH_SHORT).show();
						return ;
					}
					showSubmitPromit();
					break;
			}
		}
	};
	
	/**
	 * Opens the system contact picker; the chosen contact comes back through onActivityResult with
	 * PICK_CONTACT.
	 */
	public void getContactsData() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

		startActivityForResult(intent, PICK_CONTACT);

	}
	
	/**
	 * aQuery.sync blocks until the response arrives, so this must run off the main thread, as
	 * showSubmitPromit arranges. ugid is the order id or commodity id depending on requestType,
	 * and uid and token come from the in-memory user.
	 */
	public void requestServer() {
		final String phoneStr = phoneText.getText().toString().trim();
		if (phoneStr != null || phoneStr.length() > 0) {
			BaseJsonRequest baseJsonRequest = new BaseJsonRequest() {
				
				@Override
				public void parse(JSONObject jsonObject) {
					parseBaseConstructure(jsonObject);
				}
			};
			HashMap<String, String> params = new HashMap<String, String>();
			if (requestType == REQUEST_TYPE_ORDER_LIST) {
				params.put("ugid", String.valueOf(order.getId()));
			} else if (requestType == REQUEST_TYPE_TASK_LIST) {
				params.put("ugid", String.valueOf(commodityDetial.getId()));
			}
			
			params.put("mobile", phoneStr);
			params.put("uid", MoneyTreeApplication.user.getUid());
			params.put("token", MoneyTreeApplication.user.getToken());
			
			AjaxCallback<BaseJsonRequest> cb = new AjaxCallback<BaseJsonRequest>();
			cb.url("https://api.shop.example/v/usergoods/commitbillorder.json")
				.params(params)
				.type(BaseJsonRequest.class)
				.jsonResult(baseJsonRequest);
			aQuery.sync(cb);
			// Only a parsed status of 200 counts as success; the result goes through the handler
			// so that the dialog and toast are shown on the handler's thread instead of this
			// worker thread.
			if (baseJsonRequest.getStatus() == 200) {
				handler.sendEmptyMessage(RECHANGE_MESSAGE_WHAT_RESUCCESS);
			} else {
				handler.sendEmptyMessage(RECHANGE_MESSAGE_WHAT_REFAIL);
			}
		}
	}
	
	/**
	 * Created with the looper of the thread that constructs the fragment. It turns requestServer's
	 * result codes into UI feedback.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case RECHANGE_MESSAGE_WHAT_RESUCCESS:
					showRechangeSuccessDialog();
					// When InitRequest.goodTaskId is 0, a local broadcast tells
					// ExchangeTaskFragment listeners to clear their task data.
					if (InitRequest.goodTaskId == 0) {
						LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(new Intent(ExchangeTaskFragment.ACTION_CLEAR_TASKS_DATA));
					}
					break;
				case RECHANGE_MESSAGE_WHAT_REFAIL:
					Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.rechange_submit_fail), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores cancelled picks, missing data and other request codes.
		if (null != data && requestCode == PICK_CONTACT && resultCode == Activity.RESULT_OK) {

			ContentResolver content = getActivity().getContentResolver();
			Uri contactData = data.getData();
			// Reads the picked contact's _ID, then queries every phone row that belongs to that
			// contact.
			Cursor cursor = getActivity().managedQuery(contactData, null, null, null, null);
			cursor.moveToFirst();
			String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			Cursor phones = content.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null);
			String phoneStr = null;
			// Each phone row overwrites the field and toasts its number, so with several numbers
			// the last one stays.
			while (phones.moveToNext()) {
				phoneStr = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim();
				phoneText.setText(phoneStr);
				Toast.makeText(MoneyTreeApplication.app, phoneText.getText(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * On confirm, the number is checked again and the network is tested before requestServer
	 * starts on a new thread. Without a number or a network, only a toast is shown.
	 */
	public void showSubmitPromit() {
		DialogMag.buildEnsureDialog(getActivity(), 
				MoneyTreeApplication.resources.getString(R.string.prompt), 
				MoneyTreeApplication.resources.getString(R.string.submit_rechange_prompt),  
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String phoneNumString = phoneText.getText().toString().trim();
						if (phoneNumString != null && phoneNumString.length() > 0) {
							if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										requestServer();
									}
								}).start();
								
							} else {
								Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
							}
							
						} else {
							Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.telnum_empty), Toast.LENGTH_SHORT).show();
						}
					}
				})
				.show();
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must pick a destination. The positive button
	 * passes clickType 2 (continue purchasing) and the negative button passes 1 (orders).
	 */
	public void showRechangeSuccessDialog() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.layout, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(MoneyTreeApplication.resources.getString(R.string.go_to_commoditylist), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rechargeSuccess(requestType, 2);
				
			}
		}).setNegativeButton(MoneyTreeApplication.resources.getString(R.string.go_to_order), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rechargeSuccess(requestType, 1);
			}
		}).setCancelable(false).setView(layout).create().show();
	}
	
	/**
	 * finishPage runs first, so the page closes whatever the choice. With clickType 1, task items
	 * open StubActivity hosting OrderManagerFragment with an empty bundle, while orders only
	 * close. clickType 2 calls continuePurchase for both types.
	 */
	public void rechargeSuccess(int requestType, int clickType) {
		finishPage();
		if (clickType == 1) {
			if (requestType == REQUEST_TYPE_ORDER_LIST) {
			} else if (requestType == REQUEST_TYPE_TASK_LIST) {
				Intent intent = new Intent(getActivity(), StubActivity.class);
				Bundle bundle = new Bundle();
				intent.putExtra("bundle", bundle);
				intent.putExtra("fragment", OrderManagerFragment.class);
				startActivity(intent);
			}
		} else if (clickType == 2) {
			if (requestType == REQUEST_TYPE_ORDER_LIST) {
				continuePurchase();
			} else if (requestType == REQUEST_TYPE_TASK_LIST) {
				continuePurchase();
			}
		}
	}
	
	/**
	 * Pops the back stack when it has entries, otherwise finishes the host activity. It does
	 * nothing once the fragment is detached and getActivity returns null.
	 */
	public void finishPage() {
		if (getActivity() != null) {
			if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getActivity().getSupportFragmentManager().popBackStack();
			} else {
				getActivity().finish();
			}
		}
	}
	
	public void orderList() {
		Intent intent = new Intent(getActivity(), UserActivity.class);
		intent.putExtra("fragment_name", "order_manager_fragment");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		getActivity().finish();
	}
	
	/**
	 * Broadcasts a data-changed intent with type_key 1, then a close intent, and finally finishes
	 * the host activity.
	 */
	public void continuePurchase() {
		Intent intent = new Intent("com.solralix.moneytree.data.changed");
		intent.putExtra("type_key", 1);
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(intent);
		intent = new Intent("com.solralix.close_action");
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(intent);
		getActivity().finish();
	}
	
	/**
	 * Asynchronous user-detail request. On status 200 with user info, it replaces the in-memory
	 * user, persists it, and fills the phone field when the returned number is non-empty.
	 */
	public void getUserInfo() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", MoneyTreeApplication.user.getUid());
		params.put("token", MoneyTreeApplication.user.getToken());
		String url = Utils.buildURL(params, "https://api.shop.example/v/user/detail.json");
		aQuery.ajax(url, UserInfoRequest.class, new AjaxCallback<UserInfoRequest>() {
			
			@Override
			public void callback(String url, UserInfoRequest object, AjaxStatus status) {
				super.callback(url, object, status);
				if (object != null && object.getStatus() == 200 && object.getUserInfo() != null) {
					MoneyTreeApplication.user = object.getUserInfo();
					UserInfoManager.getInstance().updateUserInfo(object.getUserInfo());
					if (object.getUserInfo().getTelphoneNum() != null && !TextUtils.isEmpty(object.getUserInfo().getTelphoneNum())) {
						phoneText.setText(object.getUserInfo().getTelphoneNum());
					}
				}
			}
		}, new UserInfoRequest());
	}

}
