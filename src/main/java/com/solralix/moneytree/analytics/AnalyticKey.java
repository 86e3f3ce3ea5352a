/*
 * String identifiers for analytics events. Constants declared in an interface are implicitly
 * public, static and final, so any class can refer to them as AnalyticKey.NAME without
 * implementing the interface. Only the string values reach a consumer, not the constant names.
 * Several names differ from their values: for example, COMMODITY_ITEM_ON_CLICK holds
 * "commodity_item" and MENU_TASK holds "menu_tasks". Changing a value therefore changes the
 * identifier that is reported, while renaming a constant does not.
 */
package com.solralix.moneytree.analytics;

public interface AnalyticKey {
	static final String START_APP_TASK = "start_app_task";
	static final String TASK_SIGN_IN = "task_sign_in";
	static final String USER_ADDRESS = "user_address";
	static final String CONTACT_CUSTOMER_SERVICE = "contack_customer_service";
	static final String SHARE_ORDER_WX = "share_order_wx";
	static final String SHARE_ORDER_WXCIRCLE = "share_order_wxcircle";
	static final String SHARE_ORDER_QQ = "share_order_qq";
	static final String SHARE_ORDER_QZONE = "share_order_qzone";
	static final String SHARE_ORDER_SINA = "share_order_sina";
	static final String TASK_HAND_NO_FINISH = "task_hand_no_finish";
	static final String TASK_HAND_HAS_FINISH = "task_hand_has_finish";
	static final String USER_ORDER = "user_order";
	static final String GIVE_UP_COMMODITY = "give_up_commodity";
	static final String COMMODITY_ITEM_ON_CLICK = "commodity_item";
	static final String CD_FREE_PURCHASE = "commodity_detail_free_purchase";
	static final String USER_ICON = "user_icon";
	static final String USER_NICK = "user_nick";
	static final String POSTER_ON_CLICK = "poster_on_click";
	static final String MENU_MY = "menu_my";
	static final String MENU_TASK = "menu_tasks";
	static final String MENU_COMMODITY = "menu_commodities";
	static final String MENU_GD = "menu_gd";
	static final String MENU_SUN = "menu_sun";
	static final String SUN_LIST_ITEM_CLICK = "sun_list_item_click";
	static final String SUN_DETAIL_CLICK = "sun_detail_click";
}
