/*
 * Drives the address, order, recharge and bask screens of the running app under Robolectric
 * against the local backend. openMine logs in from the "我的" tab and returns the activity the
 * chosen row opens; fill, pick and the lookups line, scroll, order and shown then work that screen
 * as a user taps and scrolls. Server replies come back asynchronously, so tests wait with
 * AppHost.waitUntil on what shows on screen or in a toast, and host.recreate or recreated rebuild
 * activities to check that fragments restore. Some tests skip the server and feed hand-made JSON
 * to Address and OrderInfo to check adapter rows directly.
 */
package com.solralix.moneytree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solralix.moneytree.adapter.AddressAdapter;
import com.solralix.moneytree.adapter.OrderListAdapter;
import com.solralix.moneytree.db.DBAddressManager;
import com.solralix.moneytree.entity.Address;
import com.solralix.moneytree.entity.OrderInfo;
import com.solralix.moneytree.fragment.CommodityFragment;
import com.solralix.moneytree.fragment.AddressListFragment;
import com.solralix.moneytree.fragment.ExchangeTaskFragment;
import com.solralix.view.PropertyView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Addresses (J22), confirming an order (J20), recharging a phone (J21), my orders (J23). */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	/**
	 * Created fresh in setUp for each test.
	 */
	private AppHost host;
	/**
	 * The launcher activity from openMine; later steps tap its tabs and rows again after the first
	 * screen is done.
	 */
	private Activity home;

	@Before
	public void setUp() {
		AppHost.startBackend();
		host = new AppHost();
		AppHost.freshInstall();
		// Clears toasts from earlier steps so toast() can only return one this test caused.
		ShadowToast.reset();
	}

	// ------------------------------------------------------------ the user's part

	/** Opens the app from the launcher, logs in with the phone through "我的" and opens its row. */
	private FragmentActivity openMine(String phone, int row) {
		home = host.start();
		click(home.findViewById(R.id.tab4));
		// Not logged in yet, so the row opens login first; the row's own screen comes after login.
		click(home.findViewById(row));
		Activity login = host.follow();
		type(login, R.id.tel_num_input, phone);
		click(login.findViewById(R.id.tv_get_voice));
		// Waits for the backend to record the code instead of a fixed delay, since the voice-code
		// request is asynchronous.
		AppHost.waitUntil(() -> BackendServer.lastSmsCode(phone) != null);
		type(login, R.id.tel_code_input, BackendServer.lastSmsCode(phone));
		click(login.findViewById(R.id.login));
		AppHost.waitUntil(() -> login.findViewById(R.id.ll_login_sucess).getVisibility() == View.VISIBLE);
		AppHost.idleFor(1000);
		// the region database is filled by the start-up sync
		AppHost.waitUntil(() -> DBAddressManager.getInstance().getListById(0).size() > 0);
		// With login done, the screen of the row tapped before logging in is opened.
		return (FragmentActivity) host.follow();
	}

	private static void click(View view) {
		// performClick returns false when the view has no click listener, so a tap that cannot do
		// anything fails here instead of later.
		assertTrue("clickable " + view, view.performClick());
		AppHost.idle();
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static String string(int id) {
		return MoneyTreeApplication.resources.getString(id);
	}

	/** The view of the fragment on top of a UserActivity. */
	private static View fragment(FragmentActivity activity, String tag) {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
		// Throws NullPointerException if no fragment has the tag.
		return f.getView();
	}

	/** Taps the row of a list that shows the text. */
	private static void pick(AbsListView list, String text) {
		View view = line(list, text);
		int position = list.getPositionForView(view);
		// Clicks through the list with the row's real position and id, so the item-click listener
		// gets what a finger tap would give it.
		list.performItemClick(view, position, list.getItemIdAtPosition(position));
		AppHost.idle();
	}

	/** Fills the address form on top (picking the region in the picker when given) and saves it. */
	private void fill(FragmentActivity user, String name, String tel, String detail, String... region) {
		View form = fragment(user, UserActivity.ADD_ADDRESS_FRAGMENT);
		((TextView) form.findViewById(R.id.username)).setText(name);
		((TextView) form.findViewById(R.id.telnum)).setText(tel);
		((TextView) form.findViewById(R.id.address_detail)).setText(detail);
		// With no region given, the picker stays closed and the form keeps whatever region it
		// already holds: none on a new form, the old one when editing.
		if (region.length > 0) {
			click(form.findViewById(R.id.address_area));
			RegionAcitivity picker = (RegionAcitivity) host.follow();
			for (String area : region) {
				// Each pick moves the picker one level down, for example province, then city, then
				// district.
				pick((AbsListView) picker.findViewById(R.id.region_list), area);
			}
			// Hands the picker's result back to the form's activity.
			AppHost.deliver(user, picker);
		}
		// The form's save button.
		click(form.findViewById(R.id.action_view));
	}

	private static View addresses(FragmentActivity user) {
		return fragment(user, UserActivity.ADDRESS_LIST_FRAGMENT).findViewById(R.id.address_listview);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** The row of a list (ListView or RecyclerView) that shows the text, or null. */
	private static View line(View list, String text) {
		View view = AppHost.find(list, text);
		// Climbs from the view showing the text to the list's direct child, which is the row;
		// returns null if the text is not found.
		while (view != null && view.getParent() != list) {
			view = (View) view.getParent();
		}
		return view;
	}

	private static ListView orders(Activity activity) {
		return (ListView) activity.findViewById(R.id.lv_order_manager_orders);
	}

	/** Scrolls a list to the row that shows the text, as the user does, and returns the row (or null). */
	private static View scroll(ListView list, String text) {
		// A ListView has views only for the rows on screen, so each index is scrolled into view
		// and laid out before the rows are searched.
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			AppHost.idleFor(20);
			if (line(list, text) != null) {
				// Searched again so the row returned is the one laid out now.
				return line(list, text);
			}
		}
		return null;
	}

	private static View order(Activity activity, String name) {
		return scroll(orders(activity), name);
	}

	private static String button(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		// Hidden buttons read as "", so expected values can write "" for a button that is not
		// shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/** The first visible view with the id under root, or null. */
	private static View shown(View root, int id) {
		// Hidden subtrees are skipped because several tabs hold views with the same id; only the
		// tab on screen counts.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root.getId() == id) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = shown(((ViewGroup) root).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Records the local broadcasts of the actions the app sends. */
	private static List<String> listen(String... actions) {
		final List<String> got = new ArrayList<String>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// The receiver stays registered for the rest of the test, and the list keeps every action
		// in the order it arrived, duplicates included.
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent.getAction());
			}
		}, filter);
		return got;
	}

	// ------------------------------------------------------------ J22

	@Test
	public void addressesAreAddedEditedMadeDefaultAndDeleted() {
		FragmentActivity user = openMine("13900000007", R.id.address);
		View page = fragment(user, UserActivity.ADDRESS_LIST_FRAGMENT);
		// A new phone has no addresses, so the empty view shows first.
		AppHost.waitUntil(() -> page.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);

		click(page.findViewById(R.id.action_view));
		fill(user, "李四", "13900000007", "科技园1号", "广东省", "深圳市", "南山区");
		AppHost.waitUntil(() -> AppHost.find(addresses(user), "李四") != null);
		assertEquals("保存成功", toast());
		// The row joins the three region names and the street with single spaces.
		assertTrue(AppHost.texts(addresses(user)).contains("广东省 深圳市 南山区 科技园1号"));

		// Tapping a row opens it in the editor, where the region is joined with commas.
		click(line(addresses(user), "李四"));
		View form = fragment(user, UserActivity.ADD_ADDRESS_FRAGMENT);
		assertEquals("广东省,深圳市,南山区", ((TextView) form.findViewById(R.id.address_area)).getText().toString());
		// No region is given, so the edit keeps the region saved before.
		fill(user, "李小四", "13900000008", "科技园2号");
		AppHost.waitUntil(() -> AppHost.find(addresses(user), "李小四") != null);

		click(page.findViewById(R.id.action_view));
		((CheckBox) fragment(user, UserActivity.ADD_ADDRESS_FRAGMENT).findViewById(R.id.address_default)).setChecked(true);
		fill(user, "王五", "13900000009", "朝阳路3号", "北京市", "北京市", "朝阳区");
		AppHost.waitUntil(() -> AppHost.find(addresses(user), "王五") != null);
		// Compares positions in the joined row text: the default address, added last, is listed
		// before the older one.
		assertTrue("the default comes first", AppHost.texts(addresses(user)).indexOf("王五") < AppHost.texts(addresses(user)).indexOf("李小四"));

		// A long press asks before deleting.
		assertTrue(line(addresses(user), "李小四").performLongClick());
		assertEquals("确定要删除吗？", message(dialog()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitUntil(() -> "删除地址成功!".equals(toast()));
		// Idles after the toast so the list has refreshed before the rows are checked.
		AppHost.idleFor(1000);
		assertEquals(null, AppHost.find(addresses(user), "李小四"));
		assertTrue(AppHost.find(addresses(user), "王五") != null);
	}

	/** The address list in select mode, made again by the system (as on rotation), still picks the tapped address. */
	@Test
	public void addressListMadeAgainStillSelects() {
		openMine("13800000002", R.id.address);
		// The list is rebuilt straight after launch, so select mode must come back from the extras
		// or the saved state, not from a live fragment.
		FragmentActivity select = (FragmentActivity) host.recreate(host.launch(new Intent(RuntimeEnvironment.getApplication(), UserActivity.class)
				.putExtra(UserActivity.KEY_FRAGMENT_NAME, UserActivity.ADDRESS_LIST_FRAGMENT).putExtra("mode", CommodityFragment.AddressListFragment.SELECT_MODE)));
		// One fragment after rebuilding: the restore did not add a second list.
		assertEquals(1, select.getSupportFragmentManager().getFragments().size());
		View restored = select.getSupportFragmentManager().getFragments().get(0).getView();
		AppHost.waitUntil(() -> AppHost.find(restored, "张三") != null);
		click(line(restored.findViewById(R.id.address_listview), "张三"));
		AppHost.waitUntil(() -> select.isFinishing());
		// The picked address comes back in the result intent as a serializable "address" extra.
		assertEquals("张三", ((Address) shadowOf(select).getResultIntent().getSerializableExtra("address")).getName());
	}

	@Test
	public void selectModeRowsReusedForOtherAddressesKeepEachDefault() throws Exception {
		ArrayList<Address> list = new ArrayList<Address>();
		for (int i = 0; i < 2; i++) {
			Address address = new Address();
			// Two addresses with ids 1 and 2, of which only the first has type 1, the default.
			address.fillThis(new JSONObject().put("id", i + 1).put("name", "收件人" + i).put("type", i == 0 ? 1 : 0));
			list.add(address);
		}
		AddressAdapter adapter = new AddressAdapter(list, 1);
		// One holder bound three times stands for a row RecyclerView recycles while scrolling.
		AddressAdapter.ViewHolder row = adapter.onCreateViewHolder(new RecyclerView(RuntimeEnvironment.getApplication()), 0);
		// as scrolling does: one row shows the second address, then the default, then the second again
		adapter.onBindViewHolder(row, 1);
		adapter.onBindViewHolder(row, 0);
		// Bound to the default address, the row ticks its box.
		assertTrue(row.mDefault.isChecked());
		adapter.onBindViewHolder(row, 1);
		// After the row is rebound from the default back to the second address, the models must
		// keep their ids and default flags: binding must not write the row's check state into the
		// wrong address.
		assertEquals(1, list.get(0).getId());
		assertEquals(1, list.get(0).getIsDefalut());
		assertEquals(0, list.get(1).getIsDefalut());
	}

	@Test
	public void addressFormRefusesBadFieldsAndASixthAddress() {
		FragmentActivity user = openMine("13900000017", R.id.address);
		View page = fragment(user, UserActivity.ADDRESS_LIST_FRAGMENT);
		click(page.findViewById(R.id.action_view));
		fill(user, "", "13900000017", "西湖路1号");
		// Checks run in this order: name, phone, region, street; the first bad field gives its
		// toast and nothing is saved.
		assertEquals(string(R.string.name_tip), toast());
		fill(user, "赵一", "1390000001", "西湖路1号");
		// Ten digits and twelve digits both count as a bad number; the eleven-digit one below
		// passes.
		assertEquals(string(R.string.telnum_empty), toast());
		fill(user, "赵一", "139000000170", "西湖路1号");
		assertEquals(string(R.string.telnum_empty), toast());
		fill(user, "赵一", "13900000017", "西湖路1号");
		// The number is fine now, but no region has been picked yet.
		assertEquals(string(R.string.region_tip), toast());
		fill(user, "赵一", "13900000017", "", "浙江省", "杭州市", "西湖区");
		// The region picked here stays in the form, which is why the next fill can leave it out
		// and still save.
		assertEquals(string(R.string.address_tip), toast());
		fill(user, "赵一", "13900000017", "西湖路1号");
		AppHost.waitUntil(() -> AppHost.find(addresses(user), "赵一") != null);
		// Four more addresses bring the count to five, waiting for each so the next add sees the
		// new count.
		for (int n = 2; n <= 5; n++) {
			click(page.findViewById(R.id.action_view));
			fill(user, "赵" + n, "13900000017", "西湖路1号", "浙江省", "杭州市", "西湖区");
			int count = n;
			AppHost.waitUntil(() -> ((RecyclerView) addresses(user)).getAdapter().getItemCount() == count);
		}
		// A sixth add is refused with a toast and no form is opened.
		click(page.findViewById(R.id.action_view));
		assertEquals("最多添加5条收货地址!", toast());
		assertEquals(null, user.getSupportFragmentManager().findFragmentByTag(UserActivity.ADD_ADDRESS_FRAGMENT));
	}

	@Test
	public void addressEditorUpdatesTheAddressAfterRecreationAndOutlivesItsScreen() {
		FragmentActivity page = openMine("13800000002", R.id.address);
		AppHost.waitUntil(() -> AppHost.find(addresses(page), "张三") != null);
		click(line(addresses(page), "张三"));
		// Rebuilt with the editor on top, which must come back in edit mode for the same address.
		FragmentActivity user = (FragmentActivity) host.recreate(page);
		AppHost.idle();
		View form = fragment(user, UserActivity.ADD_ADDRESS_FRAGMENT);
		assertEquals(string(R.string.edit_address), ((TextView) form.findViewById(R.id.title)).getText().toString());
		fill(user, "张小三", "13800000002", "科技园9号");
		AppHost.waitUntil(() -> AppHost.find(addresses(user), "张小三") != null);
		// One row, renamed, means the editor updated the address rather than adding a new one.
		assertEquals("edited, not added", 1, ((RecyclerView) addresses(user)).getAdapter().getItemCount());

		// the user leaves the editor before the server answers the save
		click(line(addresses(user), "张小三"));
		ShadowToast.reset();
		// The save is tapped and the user goes back at once; the toast must still show when the
		// reply arrives after the editor is gone.
		assertTrue(fragment(user, UserActivity.ADD_ADDRESS_FRAGMENT).findViewById(R.id.action_view).performClick());
		user.onBackPressed();
		AppHost.waitUntil(() -> "保存成功".equals(toast()));
	}

	@Test
	public void addressListInSelectModeHandsOnTheTappedAddress() {
		FragmentActivity user = openMine("13800000002", R.id.address);
		click(fragment(user, UserActivity.ADDRESS_LIST_FRAGMENT).findViewById(R.id.action_view));
		fill(user, "王五", "13900000002", "朝阳路3号", "北京市", "北京市", "海淀区");
		AppHost.waitUntil(() -> AppHost.find(addresses(user), "王五") != null);

		// Launched with an empty fragment name, so no fragment is shown until the next line adds
		// one.
		FragmentActivity page = host.launch(new Intent(RuntimeEnvironment.getApplication(), UserActivity.class)
				.putExtra(UserActivity.KEY_FRAGMENT_NAME, ""));
		page.getSupportFragmentManager().beginTransaction().add(R.id.user_root_layout,
				AddressListFragment.newInstance(AddressListFragment.SELECT_MODE), UserActivity.ADDRESS_LIST_FRAGMENT).commitNow();
		FragmentActivity select = (FragmentActivity) host.recreate(page);
		AppHost.waitUntil(() -> AppHost.find(addresses(select), "王五") != null);
		click(line(addresses(select), "王五"));
		AppHost.waitUntil(() -> select.isFinishing());
		assertEquals("王五", ((Address) shadowOf(select).getResultIntent().getSerializableExtra("address")).getName());
	}

	// ------------------------------------------------------------ J20

	@Test
	public void orderForFinishedCommodityIsPlacedWithOptionAndPickedAddress() {
		FragmentActivity mine = openMine("13800000002", R.id.order);
		List<String> broadcasts = listen(HomeActivity.UPDATE_USER_ACTION, ExchangeTaskFragment.ACTION_CLEAR_TASKS_DATA);
		AppHost.waitUntil(() -> order(mine, "蓝牙耳机") != null);
		View row = order(mine, "蓝牙耳机");
		// Until an option is chosen, the option line asks the user to pick one.
		assertEquals(string(R.string.please_make_order), ((TextView) row.findViewById(R.id.tv_order_sku)).getText().toString());
		click(row.findViewById(R.id.tv_order_operation1));

		FragmentActivity order = (FragmentActivity) host.follow();
		ViewGroup colors = (ViewGroup) order.findViewById(R.id.grad_colors);
		// Waits for both colour chips and the default address, which arrive in separate replies.
		AppHost.waitUntil(() -> colors.getChildCount() == 2 && order.findViewById(R.id.address_value_layout).getVisibility() == View.VISIBLE);
		assertEquals("颜色", ((TextView) order.findViewById(R.id.tv_order_commodity_color)).getText().toString());
		assertEquals("姓名：张三", ((TextView) order.findViewById(R.id.tv_order_commodity_name)).getText().toString());
		click(order.findViewById(R.id.tv_order_commodity_buy));
		// In this dialog the negative button is the one that goes on with the order.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		// Refused while no colour is chosen.
		assertEquals("no option picked", string(R.string.select_configs), toast());

		// Checks the chip layout: the second chip sits to the right of the first on the same line,
		// and the group has height.
		assertTrue("chips side by side", colors.getChildAt(1).getLeft() > colors.getChildAt(0).getRight()
				&& colors.getChildAt(1).getTop() == colors.getChildAt(0).getTop() && colors.getHeight() > 0);
		// The text's parent is the PropertyView chip; choosing one leaves the other unchosen.
		click((View) AppHost.find(colors, "白").getParent());
		assertTrue(((PropertyView) AppHost.find(colors, "白").getParent()).isSelect());
		assertTrue(!((PropertyView) AppHost.find(colors, "黑").getParent()).isSelect());

		// another address, added and picked in the select mode
		click(order.findViewById(R.id.tv_order_commodity_address));
		FragmentActivity select = (FragmentActivity) host.follow();
		AppHost.waitUntil(() -> AppHost.find(addresses(select), "张三") != null);
		// The select list ticks the current default address.
		assertTrue("the default is ticked", ((CheckBox) line(addresses(select), "张三").findViewById(R.id.select_address)).isChecked());
		click(fragment(select, UserActivity.ADDRESS_LIST_FRAGMENT).findViewById(R.id.action_view));
		fill(select, "王五", "13900000002", "朝阳路3号", "北京市", "北京市", "海淀区");
		AppHost.waitUntil(() -> AppHost.find(addresses(select), "王五") != null);
		click(line(addresses(select), "王五"));
		AppHost.waitUntil(() -> select.isFinishing());
		assertEquals("设置收货地址成功!", toast());
		AppHost.deliver(order, select);
		assertEquals("姓名：王五", ((TextView) order.findViewById(R.id.tv_order_commodity_name)).getText().toString());
		// Region names run together, then a full-width space, then the street.
		assertEquals("北京市北京市海淀区　朝阳路3号", ((TextView) order.findViewById(R.id.tv_order_address)).getText().toString());

		click(order.findViewById(R.id.tv_order_commodity_buy));
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.waitUntil(() -> message(dialog()).startsWith("提交订单成功"));
		// The new order's number is 1 on the seeded backend.
		assertTrue(message(dialog()), message(dialog()).contains("订单编号：1\n"));
		// Each broadcast arrived exactly once and in this order, so the user data is refreshed and
		// the task list is cleared.
		assertEquals(Arrays.asList(HomeActivity.UPDATE_USER_ACTION, ExchangeTaskFragment.ACTION_CLEAR_TASKS_DATA), broadcasts);
		assertEquals(string(R.string.order_deial), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The positive button leads to the order list and closes the order page.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(order.isFinishing());

		Activity list = host.follow();
		AppHost.waitUntil(() -> order(list, "蓝牙耳机") != null);
		row = order(list, "蓝牙耳机");
		assertEquals("颜色:白", ((TextView) row.findViewById(R.id.tv_order_sku)).getText().toString());
		// The placed order now shows the chosen colour and waits for review.
		assertEquals("待审核", button(row, R.id.tv_order_operation1));
	}

	/** Recreates a screen as Android does on a configuration change; returns the view of its restored fragment. */
	private View recreated(Activity activity) {
		FragmentActivity again = (FragmentActivity) host.recreate(activity);
		AppHost.idle();
		// Returns the view of the first fragment, the only one these pages hold.
		return again.getSupportFragmentManager().getFragments().get(0).getView();
	}

	@Test
	public void orderScreensKeepWhatTheyShowWhenRecreated() {
		FragmentActivity mine = openMine("13800000002", R.id.order);
		AppHost.waitUntil(() -> order(mine, "5元话费") != null);
		click(order(mine, "5元话费").findViewById(R.id.tv_order_operation1));
		View recharge = recreated(host.follow());
		assertEquals("5元话费 全国通用", ((TextView) recharge.findViewById(R.id.commodity_desc)).getText().toString());
		// The rebuilt recharge page must still have a working button, not just the same text.
		assertTrue(recharge.findViewById(R.id.sure_rechange_button).hasOnClickListeners());

		click(order(mine, "蓝牙耳机").findViewById(R.id.tv_order_operation1));
		View confirm = recreated(host.follow());
		AppHost.waitUntil(() -> "蓝牙耳机 无线运动款".equals(((TextView) confirm.findViewById(R.id.tv_commodity_name)).getText().toString()));

		click(home.findViewById(R.id.tab3));
		// shown() takes the action_view of the tab now on screen, since other tabs hold the same
		// id.
		click(shown(home.getWindow().getDecorView(), R.id.action_view));
		assertEquals("晒单列表", ((TextView) recreated(host.follow()).findViewById(R.id.title)).getText().toString());
	}

	// ------------------------------------------------------------ J21

	/** The phone's contacts: one contact, with one number. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// One contact, id 7, whose number ends in a space.
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, Phone.NUMBER});
			cursor.addRow(new Object[] {7, "13912345678 "});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Fills the number from the contacts, checks the empty number and submits; returns the success dialog. */
	private static AlertDialog recharge(FragmentActivity page) {
		// Registers the provider under the contacts authority, so the page's query reaches
		// Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		EditText phone = (EditText) page.findViewById(R.id.phone_num);
		// Cleared so the empty-number check is met first.
		phone.setText("");
		click(page.findViewById(R.id.sure_rechange_button));
		assertEquals(string(R.string.telnum_empty), toast());

		click(page.findViewById(R.id.contact_person));
		IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Answers the pick with the URI of contact 7, as the contacts app would.
		shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		// The trailing space from the contact is trimmed.
		assertEquals("13912345678", phone.getText().toString());

		click(page.findViewById(R.id.sure_rechange_button));
		assertEquals(string(R.string.submit_rechange_prompt), message(dialog()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the success dialog, whose negative button leads to the order list.
		AppHost.waitUntil(() -> dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString().equals(string(R.string.go_to_order)));
		return dialog();
	}

	/** The number a recharged order shows under its "详情" button. */
	private static String rechargedNumber(Activity orders) {
		AppHost.waitUntil(() -> order(orders, "5元话费") != null);
		View row = order(orders, "5元话费");
		// A recharged order shows as shipped, and its second button opens a dialog with the
		// number.
		assertEquals("已发货", button(row, R.id.tv_order_operation1));
		click(row.findViewById(R.id.tv_order_operation2));
		return message(dialog());
	}

	@Test
	public void phoneIsRechargedFromMyOrdersAndItsOrderShowsTheNumber() {
		FragmentActivity mine = openMine("13800000002", R.id.order);
		AppHost.waitUntil(() -> order(mine, "5元话费") != null);
		View row = order(mine, "5元话费");
		assertEquals("充值", button(row, R.id.tv_order_operation1));
		click(row.findViewById(R.id.tv_order_operation1));
		FragmentActivity page = (FragmentActivity) host.follow();
		assertEquals("5元话费 全国通用", ((TextView) page.findViewById(R.id.commodity_desc)).getText().toString());
		assertEquals("the user's number", "13800000002", ((TextView) page.findViewById(R.id.phone_num)).getText().toString());

		recharge(page).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertTrue(page.isFinishing());
		// Already logged in, so the row opens the order list straight away.
		click(home.findViewById(R.id.order));
		assertEquals(string(R.string.rechange_mobile) + "13912345678", rechargedNumber(host.follow()));
	}

	@Test
	public void phoneIsRechargedFromTheFinishedTaskPage() {
		openMine("13800000002", R.id.order);
		click(home.findViewById(R.id.tab1));
		// shown() picks the commodity list of the tab on screen.
		ListView goods = (ListView) shown(home.getWindow().getDecorView(), R.id.commodity_list);
		AppHost.waitUntil(() -> scroll(goods, "5元话费") != null);
		click(scroll(goods, "5元话费"));
		Activity detail = host.follow();
		AppHost.waitUntil(() -> detail.findViewById(R.id.free_purchase).isEnabled());
		click(detail.findViewById(R.id.free_purchase));
		// The detail page's result goes back to home, which then shows the dialog with the
		// recharge link.
		AppHost.deliver(home, detail);

		AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_to_get) != null);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_to_get));
		FragmentActivity page = (FragmentActivity) host.follow();
		assertEquals("5元话费 全国通用", ((TextView) page.findViewById(R.id.commodity_desc)).getText().toString());

		recharge(page).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertEquals(string(R.string.rechange_mobile) + "13912345678", rechargedNumber(host.follow()));
	}

	// ------------------------------------------------------------ J23

	@Test
	public void shippedOrderShowsLogisticsAndIsReceived() {
		FragmentActivity mine = openMine("13800000002", R.id.order);
		AppHost.waitUntil(() -> order(mine, "数据线") != null);
		View row = order(mine, "数据线");
		assertEquals(string(R.string.get_gift_ok), button(row, R.id.tv_order_operation1));
		assertEquals(string(R.string.show_logistics), button(row, R.id.tv_order_operation2));
		click(row.findViewById(R.id.tv_order_operation2));
		// The dialog joins the carrier and the tracking number with a newline.
		assertEquals(string(R.string.logistics_type) + "顺丰速运\n" + string(R.string.logistics_id) + "SF1000000003", message(dialog()));
		assertEquals("物流编号已复制到剪贴板", toast());
		// Showing the logistics also copies the tracking number to the clipboard.
		assertEquals("SF1000000003", ((ClipboardManager) mine.getSystemService(Context.CLIPBOARD_SERVICE))
				.getPrimaryClip().getItemAt(0).getText().toString());

		click(row.findViewById(R.id.tv_order_operation1));
		assertEquals("您收到这个宝贝了吗?", message(dialog()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row is found again after the toast because the list is rebuilt with the new status.
		AppHost.waitUntil(() -> string(R.string.get_gift_suc).equals(toast()));
		AppHost.idleFor(20);
		row = order(mine, "数据线");
		assertEquals(string(R.string.has_get_gift), button(row, R.id.tv_order_operation1));
		assertEquals(string(R.string.bask_order), button(row, R.id.tv_order_operation2));
		click(row.findViewById(R.id.tv_order_operation2));
		Intent publish = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PublishOrderActivity.class.getName(), publish.getComponent().getClassName());
		// The publish screen gets the order id as a string extra.
		assertEquals("3", publish.getStringExtra("order_id"));
	}

	@Test
	public void showOrderTabListsOrdersToBaskAndReceiptLeadsToPublishing() {
		openMine("13800000002", R.id.order);
		click(home.findViewById(R.id.tab3));
		click(shown(home.getWindow().getDecorView(), R.id.action_view));
		FragmentActivity bask = (FragmentActivity) host.follow();
		// Only the one received order waits to be basked.
		AppHost.waitUntil(() -> orders(bask).getCount() == 1);
		assertEquals("晒单列表", ((TextView) bask.findViewById(R.id.title)).getText().toString());
		View row = order(bask, "数据线");
		click(row.findViewById(R.id.tv_order_operation1));
		assertEquals("确认收货并晒单吗?", message(dialog()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming closes the bask list and opens the publish screen.
		AppHost.waitUntil(() -> bask.isFinishing());
		Intent publish = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PublishOrderActivity.class.getName(), publish.getComponent().getClassName());
		assertEquals("3", publish.getStringExtra("order_id"));
	}

	@Test
	public void baskShareOfAShowTheServerDoesNotFindOpensNothing() throws Exception {
		FragmentActivity mine = openMine("13800000002", R.id.order);
		OrderInfo info = new OrderInfo();
		// A received and basked order with shaiStatus 10, whose second button shares the show.
		info.fillThis(new JSONObject().put("id", 1).put("name", "蓝牙耳机").put("icon", "501").put("status", 180)
				.put("baskState", true).put("shaiStatus", 10));
		// Built straight from the adapter, with no list on screen; the activity serves only as its
		// context.
		View row = new OrderListAdapter(mine, new ArrayList<OrderInfo>(Arrays.asList(info))).getView(0, null, null);
		click(row.findViewById(R.id.tv_order_operation2));
		// The server answers that the show does not exist, and the app only logs it.
		AppHost.waitUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("晒单不存在")));
		AppHost.settle(200);
		// Nothing was started, so follow() returns null.
		assertEquals(null, host.follow());
	}

	@Test
	public void orderListAsksForOnePageAtATimeWhileTheUserScrolls() {
		FragmentActivity mine = openMine("13800000002", R.id.order);
		AppHost.waitUntil(() -> order(mine, "蓝牙耳机") != null);
		AppHost.settle(300);
		ShadowToast.reset();
		// the user comes back to the list, which is asked for again, and scrolls on at once
		host.controller(mine).pause().resume();
		// The list is fetched again on resume and the swipe comes at once; no toast and a row from
		// further down prove the pages were asked for one after the other without an error.
		AppHost.swipeUp(orders(mine));
		AppHost.settle(1000);
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(order(mine, "数据线") != null);
	}

	@Test
	public void orderButtonsFollowStatusKindAndShowState() throws Exception {
		// status, virtual, baskState, shaiStatus -> status button (clickable?), second button, option line
		String[][] cases = {
				{"100", "0", "false", "0", string(R.string.to_get_gift) + "*", "", string(R.string.please_make_order)},
				{"100", "1", "false", "0", "充值*", "", ""},
				{"150", "0", "false", "0", "待审核", "", "颜色:红"},
				{"190", "1", "false", "0", "待审核", "", ""},
				{"160", "0", "false", "0", string(R.string.to_off_gift), "", "颜色:红"},
				{"170", "0", "false", "0", string(R.string.get_gift_ok) + "*", string(R.string.show_logistics), "颜色:红"},
				{"170", "1", "false", "0", "已发货", "详情", ""},
				{"180", "0", "false", "0", string(R.string.has_get_gift), string(R.string.bask_order), "颜色:红"},
				{"180", "0", "true", "10", string(R.string.has_get_gift), string(R.string.bask_order_share), "颜色:红"},
				{"180", "0", "true", "0", string(R.string.has_get_gift), "", "颜色:红"},
				{"180", "1", "true", "0", "已发货", "详情", ""}};
		// Each row of cases becomes one order, with ids 1, 2, 3 in table order and the same option
		// line and price.
		ArrayList<OrderInfo> infos = new ArrayList<OrderInfo>();
		for (String[] c : cases) {
			OrderInfo info = new OrderInfo();
			info.fillThis(new JSONObject().put("id", infos.size() + 1).put("name", "商品").put("icon", "501")
					.put("status", Integer.parseInt(c[0])).put("virtual", Integer.parseInt(c[1]))
					.put("baskState", Boolean.parseBoolean(c[2])).put("shaiStatus", Integer.parseInt(c[3]))
					.put("propertyResult", "颜色:红").put("officialPrice", 5900));
			infos.add(info);
		}
		OrderListAdapter adapter = new OrderListAdapter(RuntimeEnvironment.getApplication(), infos);
		for (int i = 0; i < cases.length; i++) {
			// A null convertView builds a new row for each case, so no state is carried from one
			// case to the next.
			View row = adapter.getView(i, null, null);
			TextView status = (TextView) row.findViewById(R.id.tv_order_operation1);
			// The status text gets "*" when it is clickable, then the second button and the option
			// line, joined by "|"; hidden views read as "".
			String got = status.getText() + (status.hasOnClickListeners() ? "*" : "") + "|"
					+ button(row, R.id.tv_order_operation2) + "|" + button(row, R.id.tv_order_sku);
			// The failure message names the whole case row.
			assertEquals(Arrays.toString(cases[i]), cases[i][4] + "|" + cases[i][5] + "|" + cases[i][6], got);
		}
		assertEquals("订单编号：1", ((TextView) adapter.getView(0, null, null).findViewById(R.id.tv_order_id)).getText().toString());
		// officialPrice 5900 is shown as ￥59.00: the value divided by 100, with two decimals.
		assertEquals("￥59.00", ((TextView) adapter.getView(0, null, null).findViewById(R.id.tv_order_price)).getText().toString());
	}
}
