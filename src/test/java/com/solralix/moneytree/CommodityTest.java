/*
 * Walks the commodity journeys from a fresh install through the AppHost helpers against the
 * running backend. It then checks the status and claim rules by launching the detail screen
 * directly with prepared goods. setUp gives each test a new AppHost and a reset backend, and the
 * journey tests begin at start, which waits until both first-tab lists hold goods. Rows are read
 * by building each position's view fresh from the list's adapter, so the results do not depend on
 * what is scrolled into view. Waits on the backend use waitUntil or settle because its answers
 * arrive on other threads.
 */
package com.solralix.moneytree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.solralix.moneytree.adapter.CommodityListAdapter;
import com.solralix.moneytree.entity.CommodityDetial;
import com.solralix.moneytree.fragment.ClassifyFragment;
import com.solralix.moneytree.fragment.CommodityDetialFragment;
import com.solralix.moneytree.fragment.CommodityFragment;
import com.solralix.moneytree.fragment.WebFragment;
import com.solralix.request.impl.CommodityListRequest;
import com.solralix.request.impl.InitRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * The commodity jobs (J5 browse goods, banner and ticker; J6 browse by category; J7 detail
 * and sharing; J8 claim a commodity) from the app's start, against the backend of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class CommodityTest {

	private AppHost host;

	@Before
	public void setUp() {
		// The backend starts first and freshInstall runs last, so every test opens the launcher
		// with no user and no pending commodity.
		AppHost.startBackend();
		host = new AppHost();
		AppHost.freshInstall();
	}

	// ------------------------------------------------------------------ the user's moves

	/** Opens the launcher and returns home with tab 1's lists loaded. */
	private HomeActivity start() {
		// The first screen after the splash must be home for this cast to hold.
		final HomeActivity home = (HomeActivity) host.start();
		AppHost.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// getCount includes header and footer rows. With recommended's header and each
				// list's footer, these thresholds pass only once each list holds at least one
				// good.
				return lists(home).get(0).getCount() > 2 && lists(home).get(1).getCount() > 1;
			}
		});
		return home;
	}

	/** Tab 1's lists: [recommended, hot]. */
	private static List<ListView> lists(Activity home) {
		List<ListView> found = new ArrayList<ListView>();
		collect(home.getWindow().getDecorView(), R.id.commodity_list, found);
		List<ListView> out = new ArrayList<ListView>();
		for (ListView lv : found) {
			// The list with header views goes first, so the order is recommended then hot,
			// whatever order the view tree has. Any further match is appended after them.
			if (lv.getHeaderViewsCount() > 0) {
				out.add(0, lv);
			} else {
				out.add(lv);
			}
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> void collect(View v, int id, List<T> out) {
		// The walk is pre-order. The unchecked cast fails only where a caller uses an element as
		// the wrong type.
		if (v.getId() == id) {
			out.add((T) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), id, out);
			}
		}
	}

	/** The goods rows of a list as the user reads them: "name|button". */
	private static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			// Each position is built fresh with no convertView, so off-screen rows count too. The
			// wrapped adapter's positions include the header and footer; they have no
			// commodity_desc and are skipped.
			View row = lv.getAdapter().getView(i, null, lv);
			TextView name = (TextView) row.findViewById(R.id.commodity_desc);
			if (name != null) {
				out.add(name.getText() + "|" + ((TextView) row.findViewById(R.id.free_get)).getText());
			}
		}
		return out;
	}

	private static View row(ListView lv, String name) {
		for (int i = 0; i < lv.getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			TextView t = (TextView) row.findViewById(R.id.commodity_desc);
			// Prefix match on the shown name; the first matching row wins.
			if (t != null && t.getText().toString().startsWith(name)) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** A finger drag on a view from y0 to y1. */
	private static void drag(View v, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		// Ten MOVE steps 20 ms apart, in equal parts. From 10 to 300 they pass 39, 68 and so on up
		// to 300, and UP follows at 240 ms.
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x, y1, 0));
		// Then a second of real time in 16 ms frames, so any scroll or refresh animation started
		// by the release can run to its end.
		long end = System.currentTimeMillis() + 1000;
		AppHost.frames(() -> System.currentTimeMillis() >= end);
	}

	/** Scrolls a list to its end as a finger does. */
	private static void scrollToEnd(ListView lv) {
		// Selecting the last position brings the footer into view. After layout, the drag runs
		// from 80% to 20% of the height (640 to 160 on an 800 px list), so the end is reached by
		// touch scrolling.
		lv.setSelection(lv.getCount() - 1);
		AppHost.idle();
		drag(lv, lv.getHeight() * 0.8f, lv.getHeight() * 0.2f);
	}

	/** Logs a new user in on the login screen the app opened. */
	private void logIn(String phone) {
		// The claim click must already have started the login screen; otherwise this assert fails.
		Activity login = host.follow();
		assertEquals(LoginActivity.class, login.getClass());
		((EditText) login.findViewById(R.id.tel_num_input)).setText(phone);
		login.findViewById(R.id.tv_get_voice).performClick();
		// Half a second of real time lets the backend issue the code, which lastSmsCode then reads
		// for that phone.
		AppHost.settle(500);
		((EditText) login.findViewById(R.id.tel_code_input)).setText(BackendServer.lastSmsCode(phone));
		login.findViewById(R.id.login).performClick();
		AppHost.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Each check also moves the looper clock by a second, so delayed steps after login
				// run while the test waits for isLogin and a new top screen.
				AppHost.idleFor(1000);
				return MoneyTreeApplication.user.isLogin == 1 && host.top().getClass() != LoginActivity.class;
			}
		});
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private StubActivity openDetail(ListView lv, String name) {
		row(lv, name).performClick();
		final StubActivity detail = (StubActivity) host.follow();
		AppHost.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The detail is ready once its progress bar stops showing.
				return detail.findViewById(R.id.commodity_show_progressbar).getVisibility() != View.VISIBLE;
			}
		});
		return detail;
	}

	private static String footer(ListView lv) {
		// The footer sits at the last adapter position and is itself a TextView.
		return ((TextView) lv.getAdapter().getView(lv.getCount() - 1, null, lv)).getText().toString();
	}

	private static TextView current(ViewGroup switcher) {
		return (TextView) ((ViewSwitcher) switcher).getCurrentView();
	}

	private static View page(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The pager lays pages side by side, so the shown page starts at currentItem times the
			// width: item 1 in a 1080 px pager has left 1080.
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page");
	}

	// ------------------------------------------------------------------ jobs

	/** J5: the lists, paging, pull to refresh, the banner and the ticker on the first tab. */
	@Test
	public void browseGoodsOnFirstTab() {
		HomeActivity home = start();
		ListView recommended = lists(home).get(0);
		ListView hot = lists(home).get(1);
		List<String> page1 = rows(recommended);
		assertEquals(10, page1.size());
		assertEquals("蓝牙耳机 无线运动款|0元购", page1.get(0));
		assertEquals("蓝牙自拍杆|补货中", page1.get(4));
		assertEquals("5元话费 全国通用|0元购", rows(hot).get(0));
		assertEquals("蓝牙自拍杆|补货中", rows(hot).get(3));
		ViewGroup ticker = (ViewGroup) home.findViewById(R.id.purchase_info);
		assertEquals("种树人 5分钟前 免费领到了充电宝", current(ticker).getText().toString());
		// Four seconds of looper time move the ticker on to its next message.
		AppHost.idleFor(4000);
		assertTrue(current(ticker).getText().toString().startsWith("138****0002 15分钟前 签到"));

		ViewPager banner = (ViewPager) home.findViewById(R.id.commodity_icon_viewpager);
		// One indicator child for each banner page.
		assertEquals(2, ((ViewGroup) home.findViewById(R.id.viewpager_sign)).getChildCount());
		page(banner).performClick();
		Activity detail = host.follow();
		AppHost.settle(300);
		assertEquals("蓝牙耳机 无线运动款", text(detail, R.id.commodity_desc));
		detail.finish();
		// After the detail closes, four more seconds of looper time move the banner on, so the
		// same page() call now clicks the second page, which opens a web page.
		AppHost.idleFor(4000);
		page(banner).performClick();
		Activity web = host.follow();
		assertEquals(WebFragment.class, web.getIntent().getSerializableExtra("fragment"));
		assertEquals("http://www.shop.example/activity/1.html", web.getIntent().getBundleExtra("bundle").getString(WebFragment.GOTOURL));
		web.finish();
		AppHost.idle();

		// The first end reached loads page two, for 12 rows. The second end reached adds nothing,
		// so the count stays at 12.
		scrollToEnd(recommended);
		assertEquals(12, rows(recommended).size());
		assertEquals("30元话费 全国通用|0元购", rows(recommended).get(11));
		scrollToEnd(recommended);
		assertEquals(12, rows(recommended).size());

		recommended.setSelection(0);
		AppHost.idle();
		// Dragging the list's parent down from the top pulls to refresh, which must bring back
		// exactly the first page read earlier.
		drag((View) recommended.getParent(), 10, 300);
		assertEquals(page1, rows(recommended));
	}

	/** Each list of the first tab shows its own footer at its end. */
	@Test
	public void eachListShowsItsOwnFooter() {
		HomeActivity home = start();
		for (ListView lv : lists(home)) {
			lv.setSelection(lv.getCount() - 1);
			AppHost.idle();
		}
		for (ListView lv : lists(home)) {
			// The view at the last position has this list as its parent, so each list owns its
			// footer rather than sharing one.
			assertEquals(lv, lv.getAdapter().getView(lv.getCount() - 1, null, lv).getParent());
		}
	}

	/** The first tab's view made again (as when coming back to it) still pages between its two lists. */
	@Test
	public void firstTabMadeAgainKeepsItsTwoLists() {
		HomeActivity home = start();
		// Found by tag, so this is the same instance whose view recreateView rebuilds.
		Fragment tab = home.getSupportFragmentManager().findFragmentByTag(HomeActivity.COMMODITY_FRAGMENT);
		AppHost.recreateView(tab);
		assertEquals(2, ((ViewPager) tab.getView().findViewById(R.id.vp_commdity_list)).getAdapter().getCount());
	}

	/** The end of the list reached offline loads nothing; reached again online, it loads the next page. */
	@Test
	public void listEndReachedOfflineLoadsOnceOnline() {
		HomeActivity home = start();
		final ListView recommended = lists(home).get(0);
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network is what the app sees when offline. The earlier info is kept so it
		// can be restored.
		shadowOf(cm).setActiveNetworkInfo(null);
		scrollToEnd(recommended);
		assertEquals(home.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);
		// Waits in frames until the list has a scroll listener, so that the next scroll is
		// reported to the app.
		AppHost.frames(() -> shadowOf(recommended).getOnScrollListener() != null);
		scrollToEnd(recommended);
		AppHost.waitUntil(() -> rows(recommended).size() == 12);
	}

	/** J6: the category popup, then a category's goods and the other categories' tabs. */
	@Test
	public void browseByCategory() {
		HomeActivity home = start();
		// Gives the backend time to answer with the categories the popup lists.
		AppHost.settle(300);
		home.findViewById(R.id.action_view).performClick();
		AppHost.idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		GridView grid = (GridView) popup.getContentView().findViewById(R.id.gv_classify);
		assertEquals("商品分类\n精选好物\n话费充值\n", AppHost.texts(popup.getContentView()));
		// Grid position 1 is the second category. The category screen's tabs lead with an extra
		// first tab, so it shows as tab index 2.
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		final Activity classify = host.follow();
		assertFalse(popup.isShowing());
		ViewGroup tabs = (ViewGroup) classify.findViewById(R.id.classify_tabs);
		assertEquals("全部\n精选好物\n话费充值\n", AppHost.texts(tabs));
		assertTrue(tabs.getChildAt(2).isSelected());
		AppHost.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows((ListView) classify.findViewById(R.id.lv_classifies)).size() > 0;
			}
		});
		ListView lv = (ListView) classify.findViewById(R.id.lv_classifies);
		assertEquals("[5元话费 全国通用|0元购, 10元话费 全国通用|0元购, 20元话费 全国通用|0元购, 30元话费 全国通用|0元购]",
				rows(lv).toString());
		// Four goods fit on one page, so the footer already reports the end.
		assertEquals("没有更多了哦", footer(lv));

		tabs.getChildAt(1).performClick();
		AppHost.settle(300);
		assertFalse(tabs.getChildAt(2).isSelected());
		lv = (ListView) classify.findViewById(R.id.lv_classifies);
		assertEquals(8, rows(lv).size());
		assertEquals("蓝牙自拍杆|补货中", rows(lv).get(4));

		StubActivity detail = openDetail(lv, "保温杯");
		// The category screen started the detail for a result with request code 100.
		assertEquals(100, shadowOf(classify).getNextStartedActivityForResult().requestCode);
		// Claiming while logged out opens login. After login, the results travel back from detail
		// to category to home, which then shows the exchange tab.
		detail.findViewById(R.id.free_purchase).performClick();
		logIn("13900000056");
		AppHost.deliver(classify, detail);
		AppHost.deliver(home, classify);
		assertTrue(home.getSupportFragmentManager().findFragmentByTag(HomeActivity.EXCHANGE_FRAGMENT).isVisible());
	}

	/** J7: a commodity's detail from the list, its pictures, the show-order preview and sharing it. */
	@Test
	public void commodityDetailAndShare() {
		HomeActivity home = start();
		StubActivity detail = openDetail(lists(home).get(0), "充电宝");
		assertEquals("充电宝", text(detail, R.id.title));
		assertEquals("充电宝 10000毫安", text(detail, R.id.commodity_desc));
		assertEquals("双口输出，轻薄便携。", text(detail, R.id.commodity_desc_info));
		assertEquals("¥79.0", text(detail, R.id.office_price));
		assertEquals("已送出：540", text(detail, R.id.commodity_sceal_count));
		assertEquals("0元购", text(detail, R.id.free_purchase));
		ListView pictures = (ListView) detail.findViewById(R.id.commodity_img_list);
		// Header views are not pictures, so they are subtracted from the count.
		assertEquals(1, pictures.getCount() - pictures.getHeaderViewsCount());
		GridView shows = (GridView) detail.findViewById(R.id.commodity_show_grid);
		assertEquals(View.VISIBLE, shows.getVisibility());
		assertEquals(2, shows.getAdapter().getCount());
		assertEquals("查看全部晒单", text(detail, R.id.commodity_show_empty));
		detail.findViewById(R.id.commodity_show_empty).performClick();
		Intent showList = shadowOf(detail).getNextStartedActivity();
		assertEquals("2", showList.getBundleExtra("bundle").getString("goodsId"));

		detail.findViewById(R.id.action_view).performClick();
		Activity share = host.follow();
		assertEquals(MoneyTreeShareActivity.class, share.getClass());
		assertEquals("充电宝_0元包邮! 另有百余种免费商品任你选！", text(share, R.id.share_title));
		assertEquals("最快10分钟即可0元获取，马上下载开始你的0元购物之旅。", text(share, R.id.share_content));
		share.findViewById(R.id.share_button).performClick();
		// The chooser has no component, so it is read here; follow would drop it.
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://api.freegoods.example/share/goods/0/2/show.html"));
		// The share screen closes itself once the chooser has started.
		assertTrue(share.isFinishing());

		detail.finish();
		detail = openDetail(lists(home).get(0), "蓝牙耳机");
		pictures = (ListView) detail.findViewById(R.id.commodity_img_list);
		assertEquals(2, pictures.getCount() - pictures.getHeaderViewsCount());
		// With no show orders for this good, the same view offers the rules instead, which open as
		// a web page.
		assertEquals("还没有用户晒单。晒单有礼，每天都有精美礼品!", text(detail, R.id.commodity_show_empty));
		detail.findViewById(R.id.commodity_show_empty).performClick();
		Intent rule = shadowOf(detail).getNextStartedActivity();
		assertEquals(WebFragment.class, rule.getSerializableExtra("fragment"));
		assertEquals("http://www.shop.example/shai/rule.html", rule.getBundleExtra("bundle").getString(WebFragment.GOTOURL));
	}

	/**
	 * J8: a sold-out good cannot be claimed; a new user claims one after logging in and lands on the
	 * task tab; a second good is then refused.
	 */
	@Test
	public void claimCommodity() {
		HomeActivity home = start();
		StubActivity soldOut = openDetail(lists(home).get(0), "蓝牙自拍杆");
		TextView button = (TextView) soldOut.findViewById(R.id.free_purchase);
		assertEquals("补货中", button.getText().toString());
		// A sold-out button is drawn at quarter opacity, and its click starts nothing.
		assertEquals(0.25f, button.getAlpha(), 0.01);
		button.performClick();
		assertNull(shadowOf(soldOut).getNextStartedActivity());
		soldOut.finish();

		StubActivity detail = openDetail(lists(home).get(0), "蓝牙耳机");
		detail.findViewById(R.id.free_purchase).performClick();
		logIn("13900000055");
		// The detail's result goes straight to home, which switches to the exchange tab.
		AppHost.deliver(home, detail);
		assertTrue(home.getSupportFragmentManager().findFragmentByTag(HomeActivity.EXCHANGE_FRAGMENT).isVisible());
		assertFalse(home.getSupportFragmentManager().findFragmentByTag(HomeActivity.COMMODITY_FRAGMENT).isVisible());
		// The claim's task id arrives from the backend after the switch, so the test waits for it.
		AppHost.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return InitRequest.goodTaskId != 0;
			}
		});
		assertEquals(1, InitRequest.goodId);

		home.findViewById(R.id.tab1).performClick();
		AppHost.idle();
		StubActivity other = openDetail(lists(home).get(0), "充电宝");
		other.findViewById(R.id.free_purchase).performClick();
		// With a claim running, another good is refused with the reminder dialog, and its detail
		// stays open.
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refused.isShowing());
		assertEquals(home.getString(R.string.reminder), shadowOf(refused).getMessage().toString());
		assertFalse(other.isFinishing());
	}

	/** A commodity left pending on the task tab opens on back; home stays for the next press. */
	@Test
	public void backWithAPendingCommodityOpensItAndKeepsHome() {
		HomeActivity home = start();
		HomeActivity.setRuturnCommodity("2");
		// Both halves of the key press are sent, down then up.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.idle();
		// With a pending commodity, back opens that commodity's detail instead of closing home.
		assertFalse(home.isFinishing());
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(StubActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2", detail.getBundleExtra("bundle").getSerializable(CommodityDetialFragment.COMMODITY_DETIAL_ID));
	}

	/** After a rotation the tabs switch the restored fragments: one of each, the others hidden. */
	@Test
	public void rotatedHomeKeepsOneFragmentPerTab() {
		HomeActivity home = start();
		home.findViewById(R.id.tab4).performClick();
		AppHost.idle();
		// The rotation happens on another tab, so tab1 must reuse the restored commodity fragment
		// rather than add a second one.
		home = host.recreate(home);
		home.findViewById(R.id.tab1).performClick();
		AppHost.idle();
		int commodities = 0;
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			commodities += f instanceof CommodityFragment ? 1 : 0;
		}
		assertEquals(1, commodities);
		assertTrue(home.getSupportFragmentManager().findFragmentByTag(HomeActivity.COMMODITY_FRAGMENT).isVisible());
		assertFalse(home.getSupportFragmentManager().findFragmentByTag(HomeActivity.USERINFO_FRAGMENT).isVisible());
	}

	// ------------------------------------------------------------------ rules

	private static CommodityDetial good(int id, int stock, int status) throws Exception {
		CommodityDetial c = new CommodityDetial();
		// Builds a good through FillThis from a minimal JSON object with a fixed price of 1000.
		c.FillThis(new JSONObject().put("id", id).put("name", "G" + id).put("shortName", "G" + id)
				.put("officialPrice", 1000).put("stock", stock).put("status", status));
		return c;
	}

	private StubActivity detail(Bundle bundle) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StubActivity.class);
		intent.putExtra("bundle", bundle);
		// The same two extras the app's own detail and web intents carry: the fragment class and
		// the bundle.
		intent.putExtra("fragment", CommodityDetialFragment.class);
		StubActivity detail = host.launch(intent);
		// Real time for any request the fragment sends to be answered.
		AppHost.settle(200);
		return detail;
	}

	private StubActivity detail(CommodityDetial c) {
		Bundle bundle = new Bundle();
		// Uses the list request type with the whole good in the bundle.
		bundle.putInt(CommodityDetialFragment.COMMODITY_REQUEST_TYPE, CommodityDetialFragment.COMMODITY_TYPE_COMMODITYLIST);
		bundle.putSerializable(CommodityDetialFragment.COMMODITY_DETIAL, c);
		return detail(bundle);
	}

	/**
	 * The status filters: lists drop status 20 (home and category); rows offer "0元购" only with
	 * stock and a status other than 15 and 20; the detail's button says 补货中 (stock 0 or status 15)
	 * or 已下架 (status 20) and then does nothing.
	 */
	@Test
	public void statusFilters() throws Exception {
		CommodityListRequest page = new CommodityListRequest();
		JSONArray list = new JSONArray();
		// Each row is {id, stock, status}: good 1 is claimable, good 2 has no stock, good 3 has
		// status 15 and good 4 has status 20.
		int[][] goods = {{1, 5, 10}, {2, 0, 10}, {3, 5, 15}, {4, 5, 20}};
		for (int[] g : goods) {
			list.put(new JSONObject().put("id", g[0]).put("name", "G" + g[0]).put("officialPrice", 1000)
					.put("stock", g[1]).put("status", g[2]));
		}
		// parse reads the goods from attachment.list of an answer with status 200.
		page.parse(new JSONObject().put("status", 200).put("attachment", new JSONObject().put("list", list)));
		ArrayList<CommodityDetial> kept = new CommodityFragment().getTargetCommoditys(page.getCommodities());
		assertEquals(3, kept.size());
		// Both filters drop only good 4. ClassifyFragment gets its own copy of the list.
		assertEquals(3, new ClassifyFragment().getTargetCommodities(new ArrayList<CommodityDetial>(page.getCommodities())).size());
		ListView lv = new ListView(RuntimeEnvironment.getApplication());
		lv.setAdapter(new CommodityListAdapter(RuntimeEnvironment.getApplication(), kept, null));
		// The adapter gets the kept goods directly; only good 1 offers the claim label.
		assertEquals("[G1|0元购, G2|补货中, G3|补货中]", rows(lv).toString());

		assertEquals("0元购", text(detail(good(1, 5, 10)), R.id.free_purchase));
		assertEquals("补货中", text(detail(good(2, 0, 10)), R.id.free_purchase));
		assertEquals("补货中", text(detail(good(3, 5, 15)), R.id.free_purchase));
		StubActivity down = detail(good(4, 5, 20));
		assertEquals("已下架", text(down, R.id.free_purchase));
		// The user is logged in, so a refusal here cannot come from the login check; the click
		// must start nothing and show no dialog.
		MoneyTreeApplication.user.isLogin = 1;
		down.findViewById(R.id.free_purchase).performClick();
		assertFalse(down.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * The claim rule (one good at a time): with a claim running, the same good goes back to its
	 * tasks and another good is refused; without one, a good opened by id (banner) is claimed.
	 */
	@Test
	public void claimRule() throws Exception {
		// A claim in progress on good 1, set directly in InitRequest's static fields.
		MoneyTreeApplication.user.isLogin = 1;
		InitRequest.goodId = 1;
		InitRequest.goodTaskId = 7;
		StubActivity same = detail(good(1, 5, 10));
		same.findViewById(R.id.free_purchase).performClick();
		// The same good finishes the detail with a result that asks home to show the exchange tab
		// for id 1.
		assertEquals(same.getString(R.string.continue_complete), ShadowToast.getTextOfLatestToast());
		assertTrue(same.isFinishing());
		Intent result = shadowOf(same).getResultIntent();
		assertEquals(HomeActivity.METHOD_SHOW_EXCHANGE, result.getStringExtra(CommodityDetialFragment.COMMODITY_METHOD));
		assertEquals("1", result.getBundleExtra(CommodityDetialFragment.COMMODITY_BUNDLE).getString(CommodityDetialFragment.COMMODITY_DETIAL_ID));

		StubActivity other = detail(good(2, 5, 10));
		other.findViewById(R.id.free_purchase).performClick();
		assertEquals(same.getString(R.string.reminder), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(other.isFinishing());

		// With the claim cleared, a good opened by id loads its data from the backend, is claimed,
		// and returns its id.
		InitRequest.clearInitData();
		Bundle byId = new Bundle();
		byId.putInt(CommodityDetialFragment.COMMODITY_REQUEST_TYPE, CommodityDetialFragment.COMMODITY_TYPE_PLACARD);
		byId.putString(CommodityDetialFragment.COMMODITY_DETIAL_ID, "3");
		StubActivity banner = detail(byId);
		assertEquals("数据线 1米 快充", text(banner, R.id.commodity_desc));
		banner.findViewById(R.id.free_purchase).performClick();
		assertTrue(banner.isFinishing());
		assertEquals("3", shadowOf(banner).getResultIntent().getBundleExtra(CommodityDetialFragment.COMMODITY_BUNDLE)
				.getString(CommodityDetialFragment.COMMODITY_DETIAL_ID));
	}
}
