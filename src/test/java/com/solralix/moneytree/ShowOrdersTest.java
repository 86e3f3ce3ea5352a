/*
 * Robolectric tests that drive the app through its own screens against a local BackendServer:
 * publishing a show-order with photos, the show-order tab's two paged lists, and a commodity's
 * list of show-orders. Each test starts the backend, makes a new AppHost and resets toasts and the
 * stored suns time, then acts as a user would. Every helper that acts (click, answer, addPhoto,
 * touch) runs the main looper afterwards, so the next assertion sees what the action posted.
 * Screens started by the app are reached with host.follow(), and results between screens are
 * delivered by hand with receiveResult.
 */
package com.solralix.moneytree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solralix.moneytree.adapter.GvAdapter;
import com.androidquery.callback.AjaxCallback;
import com.solralix.moneytree.fragment.GoodsShowOrderFragment;
import com.solralix.moneytree.fragment.SunOrderFragment;
import com.solralix.util.Imagepager.ImagePagerActivity;
import com.solralix.view.DraggableGridViewPager;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpParams;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** Publishing a show-order (J24), the show-order tab (J25), a commodity's show-orders (J26). */
@RunWith(RobolectricTestRunner.class)
public class ShowOrdersTest {

	/**
	 * Starts, launches, recreates and follows activities for one test; a new one is made in setUp,
	 * so no activity state carries over between tests.
	 */
	private AppHost host;

	@Before
	public void setUp() {
		// The backend is started before the host is made and the install is reset, so the screens
		// opened later find a server to load from.
		AppHost.startBackend();
		host = new AppHost();
		AppHost.freshInstall();
		// Cleared so toast() reports only toasts raised by this test.
		ShadowToast.reset();
		// Zeroed so every test starts from the same stored value rather than one left by an
		// earlier test.
		SharePreferenceUtils.setSunsLastTime(0);
	}

	// ------------------------------------------------------------ the user's part

	/** Opens the app from the launcher and returns the home screen. */
	private FragmentActivity home() {
		// The launcher's activity is a FragmentActivity, whose fragment manager sunTab searches.
		return (FragmentActivity) host.start();
	}

	/** Opens the show-order tab and returns its view. */
	private static View sunTab(FragmentActivity home) {
		// Clicking tab3 adds the show-order fragment; its view is then taken from the first
		// SunOrderFragment the manager holds.
		click(home.findViewById(R.id.tab3));
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof SunOrderFragment) {
				return f.getView();
			}
		}
		// Reached only when no SunOrderFragment was found, so the test fails here rather than on a
		// null view later.
		throw new AssertionError("no show-order tab");
	}

	/** Logs in with the phone on the login screen the app opened; returns the screen after it. */
	private Activity login(String phone) {
		// The login screen is whatever activity the app started last, taken with follow().
		Activity login = host.follow();
		((TextView) login.findViewById(R.id.tel_num_input)).setText(phone);
		// Asking for the voice code makes the backend record a code for this phone, which is
		// polled for and then typed into the code field.
		click(login.findViewById(R.id.tv_get_voice));
		AppHost.waitUntil(() -> BackendServer.lastSmsCode(phone) != null);
		((TextView) login.findViewById(R.id.tel_code_input)).setText(BackendServer.lastSmsCode(phone));
		click(login.findViewById(R.id.login));
		// Login finishing is what hands control on; the next started activity is then returned.
		until(() -> login.isFinishing());
		return host.follow();
	}

	/** Runs the main looper, its clock going on with real time, until the condition holds. */
	private static void until(Callable<Boolean> condition) {
		// Each poll first runs the looper for 20 ms so posted and delayed work can make progress;
		// waitUntil only decides when the condition holds.
		AppHost.waitUntil(() -> {
			AppHost.idleFor(20);
			return condition.call();
		});
	}

	private static void click(View view) {
		// performClick returns false when the view has no click listener, so a view that does
		// nothing on click fails the test with its description.
		assertTrue("clickable " + view, view.performClick());
		AppHost.idle();
	}

	/** Taps the button of the dialog on top. */
	private static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Runs what the button's listener posted, such as the dialog's dismissal.
		AppHost.idle();
	}

	private static View waitFor(View root, String text) {
		// AppHost.find returns null until a view with the text is shown, so this blocks until the
		// data has loaded; the view is then looked up again to return it.
		until(() -> AppHost.find(root, text) != null);
		return AppHost.find(root, text);
	}

	/** A jpg on the device, as the camera or the album leaves it. */
	private static File picture(File file) throws Exception {
		// Creates the album or camera folder first, or the FileOutputStream below could not make
		// the file.
		file.getParentFile().mkdirs();
		// A 400 by 300 bitmap of one colour is enough to give the app a real, decodable JPEG.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/**
	 * The device's media store as an app of target SDK 22 has it: it takes the file path (_data) of
	 * a picture; Robolectric's fake one refuses it as for apps of target SDK 29 and later.
	 */
	private static void mediaStore() {
		// Replaces the resolver's provider for the media authority: insert always succeeds with a
		// "1" row appended to the given uri, and query returns no cursor.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, "1"); }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
	}

	/** Picks a photo for the publish screen: the camera or the album, then the clip screen. */
	private void addPhoto(PublishOrderActivity publish, boolean camera, File album) throws Exception {
		DraggableGridViewPager grid = (DraggableGridViewPager) publish.findViewById(R.id.draggable_grid_view_pager);
		// With fewer than nine photos the add cell is the grid's last child; clicking it shows the
		// camera or album choice.
		click(grid.getChildAt(grid.getChildCount() - 1));
		click(publish.findViewById(camera ? R.id.take_photo : R.id.select_album_photo));
		// The picker the app started is taken from the application's queue of started intents.
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent data = null;
		if (camera) {
			// Registered only on the camera path, before the result is delivered, since only that
			// path is backed by this provider.
			mediaStore();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
			// The camera writes its picture to the EXTRA_OUTPUT file the app chose, so the result
			// carries no data intent; the album path instead returns the file's uri as data.
			picture(new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		} else {
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			data = new Intent().setData(Uri.fromFile(picture(album)));
		}
		shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, data);
		AppHost.idle();
		// Delivering the picture's result opens the clip screen, which is checked before its OK
		// button is pressed.
		Activity clip = host.follow();
		assertEquals(ClipPictureActivity.class, clip.getClass());
		click(clip.findViewById(R.id.clip_ok));
		// The clip screen's result code and intent are handed back to the publish screen by hand,
		// as the request it answers.
		shadowOf(publish).receiveResult(clip.getIntent(), shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
		AppHost.idle();
	}

	/** The publish screen for an order, as the order list opens it. */
	private PublishOrderActivity publishScreen(String orderId) {
		// The order id goes in the "order_id" extra, the same way the order list passes it.
		return host.launch(new Intent(RuntimeEnvironment.getApplication(), PublishOrderActivity.class).putExtra("order_id", orderId));
	}

	private static DraggableGridViewPager grid(Activity publish) {
		return (DraggableGridViewPager) publish.findViewById(R.id.draggable_grid_view_pager);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Sends a touch at the centre of a cell of the grid. */
	private static void touch(DraggableGridViewPager grid, int action, int cell) {
		// Cells are taken as squares a third of the grid's width, three to a row; for a 900 px
		// wide grid cell 8 is column 2, row 2, touched at (750, 750).
		int size = grid.getWidth() / 3;
		float x = cell % 3 * size + size / 2f, y = cell / 3 * size + size / 2f;
		// Down time 0 and meta state 0; the event time is now, so the long-press timing in the
		// tests measures from this touch.
		grid.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
		AppHost.idle();
	}

	// ------------------------------------------------------------ J24

	@Test
	public void receivedOrderIsBaskedWithTwoPhotosAndShowsFirst() throws Exception {
		FragmentActivity home = home();
		View sun = sunTab(home);
		click(sun.findViewById(R.id.tv_sun_tab_new));
		ListView news = (ListView) sun.findViewById(R.id.lv_news);
		// The latest list has loaded once the seeded author "种树人" is shown.
		waitFor(news, "种树人");
		// Without a session this action ends on the login screen that login() fills in.
		click(sun.findViewById(R.id.action_view));
		// user 10002's order 3 has been shipped: the bask list offers to confirm it and bask
		Activity orders = login("13800000002");
		assertNotNull(AppHost.find(orders.getWindow().getDecorView(), "晒单列表"));
		// The confirm-receipt button of order 3, then its confirmation dialog; the list then
		// closes and opens the publish screen.
		click(waitFor(orders.getWindow().getDecorView(), MoneyTreeApplication.resources.getString(R.string.get_gift_ok)));
		answer(DialogInterface.BUTTON_POSITIVE);
		until(() -> orders.isFinishing());
		PublishOrderActivity publish = (PublishOrderActivity) host.follow();
		// One photo from the camera and one from the album, to cover both ways in.
		addPhoto(publish, true, null);
		addPhoto(publish, false, new File(RuntimeEnvironment.getApplication().getCacheDir(), "album/a.jpg"));
		// mValidateViewCount counts photos only, while the child count also includes the trailing
		// add cell.
		assertEquals(2, grid(publish).mValidateViewCount);
		assertEquals("two photos and the add cell", 3, grid(publish).getChildCount());

		click(publish.findViewById(R.id.publish));
		until(() -> publish.isFinishing());
		Activity share = host.follow();
		assertEquals(MoneyTreeShareActivity.class, share.getClass());
		assertEquals("发布成功，分享后完成晒单", share.getIntent().getStringExtra("bask_title"));
		assertTrue(share.getIntent().getStringExtra("targetUrl").endsWith("shai/share/3"));

		// pulled, the latest page shows it first: the user has no nick, so the phone stands for the name
		PtrFrameLayout frame = (PtrFrameLayout) sun.findViewById(R.id.my_refresh_layout);
		// The content's top before the pull is kept so the wait below also covers the refresh
		// header going away again.
		int top = frame.getContentView().getTop();
		frame.autoRefresh();
		// Runs frames until the new show-order is listed and the content is back at its old top.
		AppHost.frames(() -> AppHost.find(news, "13800000002") != null && frame.getContentView().getTop() == top);
		assertEquals("有1条新晒单", ((TextView) sun.findViewById(R.id.hide_tip_view)).getText().toString());
		View first = ((ViewGroup) news.getChildAt(1)).getChildAt(0);
		// texts() joins the visible texts of the row, each followed by a newline.
		assertEquals("2张\n深圳市\n13800000002\n刚刚\n数据线\n", AppHost.texts(first));

		// and so do the show-orders of its commodity, reached from the photo dialog's commodity box
		click(first);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.rl_to_commodity_detail));
		Activity detail = host.follow();
		click(waitFor(detail.getWindow().getDecorView(), "查看全部晒单"));
		Activity shows = host.follow();
		ListView list = (ListView) shows.findViewById(R.id.common_list);
		waitFor(list, "深圳市");
		// The commodity list shows the same user and city, with both photos in the row's grid.
		assertEquals("13800000002\n深圳市\n刚刚\n", AppHost.texts(list.getChildAt(0)));
		assertEquals(2, ((GridView) list.getChildAt(0).findViewById(R.id.sun_user_gridview)).getCount());
	}

	@Test
	public void publishingNeedsAPhotoAndReportsFailures() throws Exception {
		PublishOrderActivity publish = publishScreen("3");
		click(publish.findViewById(R.id.publish));
		// Publishing with no photo is refused before any request is sent.
		assertEquals("请至少添加一张图片晒单!", toast());

		// a photo can be deleted after a confirm; then publishing is refused again
		addPhoto(publish, false, new File(publish.getCacheDir(), "album/b.jpg"));
		// Deleting asks first; only the positive answer removes the photo, leaving just the add
		// cell.
		click(grid(publish).getChildAt(0).findViewById(R.id.delete_image));
		assertEquals("确定要删除图片吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, grid(publish).mValidateViewCount);
		assertEquals(1, grid(publish).getChildCount());
		// Reset because the expected toast is the same text as before, so without it the check
		// would pass on the old toast.
		ShadowToast.reset();
		click(publish.findViewById(R.id.publish));
		assertEquals("请至少添加一张图片晒单!", toast());

		// a picture that is gone by the time it is sent fails the upload
		addPhoto(publish, false, new File(publish.getCacheDir(), "album/c.jpg"));
		// The file behind the first picture is removed after it was added, so the upload has
		// nothing to read and reports a failure.
		assertTrue(new File(publish.pictures.get(0)).delete());
		click(publish.findViewById(R.id.publish));
		until(() -> "上传失败".equals(toast()));

		// the server refuses a publish without login: its status is shown
		click(grid(publish).getChildAt(0).findViewById(R.id.delete_image));
		answer(DialogInterface.BUTTON_POSITIVE);
		addPhoto(publish, false, new File(publish.getCacheDir(), "album/d.jpg"));
		click(publish.findViewById(R.id.publish));
		until(() -> "发布失败：错误码：401".equals(toast()));
		// A failed publish keeps the screen open so the user can try again.
		assertTrue(!publish.isFinishing());

		// leaving asks first
		publish.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定要放弃晒单吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(publish.isFinishing());
	}

	@Test
	public void publishThatCannotReachTheServerIsReportedAndCanBeSentAgain() throws Exception {
		PublishOrderActivity publish = publishScreen("3");
		addPhoto(publish, false, new File(publish.getCacheDir(), "album/e.jpg"));
		// the network fails for https, which the publish request takes (the upload takes http)
		AjaxCallback.setSSF(new SocketFactory() {
			public Socket createSocket() {
				return new Socket();
			}
			public Socket connectSocket(Socket s, String host, int port, InetAddress local, int localPort, HttpParams params) throws IOException {
				throw new ConnectException("network unreachable");
			}
			public boolean isSecure(Socket s) {
				return true;
			}
		});
		try {
			click(publish.findViewById(R.id.publish));
			until(() -> "发布失败：错误码：-101".equals(toast()));
		} finally {
			// Cleared in finally so the retry below, and later tests, connect normally even if the
			// wait above fails.
			AjaxCallback.setSSF(null);
		}
		// After the failure the latest dialog is no longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Sending again reaches the server and gets its 401, so a failed publish can be retried
		// from the same screen.
		click(publish.findViewById(R.id.publish));
		until(() -> "发布失败：错误码：401".equals(toast()));
	}

	@Test
	public void gridHoldsNinePhotosAndReordersByDrag() throws Exception {
		PublishOrderActivity publish = publishScreen("3");
		DraggableGridViewPager grid = grid(publish);
		for (int i = 1; i <= 9; i++) {
			addPhoto(publish, false, new File(publish.getCacheDir(), "album/" + i + ".jpg"));
		}
		assertEquals(9, grid.mValidateViewCount);
		// With nine photos the add cell is gone, and no slot of pictures holds the "" that stands
		// for it.
		assertEquals("no add cell past nine", 9, grid.getChildCount());
		assertTrue(!publish.pictures.contains(""));
		click(grid.getChildAt(8).findViewById(R.id.delete_image));
		answer(DialogInterface.BUTTON_POSITIVE);
		// Removing one photo puts the add cell back as "" in the last slot.
		assertEquals("the add cell is back", "", publish.pictures.get(8));

		// a long press picks up a photo; dropped on another photo they change places
		String a = publish.pictures.get(0), b = publish.pictures.get(1);
		touch(grid, MotionEvent.ACTION_DOWN, 0);
		// Waits past the long-press timeout while holding, which is what picks the photo up before
		// the move.
		AppHost.idleFor(ViewConfiguration.getLongPressTimeout() + 100);
		touch(grid, MotionEvent.ACTION_MOVE, 1);
		touch(grid, MotionEvent.ACTION_UP, 1);
		// Dropping photo 0 on photo 1 swaps their paths in pictures.
		assertEquals(b, publish.pictures.get(0));
		assertEquals(a, publish.pictures.get(1));
		// the add cell cannot be picked up, nor can a photo be dropped on it
		touch(grid, MotionEvent.ACTION_DOWN, 8);
		AppHost.idleFor(ViewConfiguration.getLongPressTimeout() + 100);
		touch(grid, MotionEvent.ACTION_MOVE, 0);
		touch(grid, MotionEvent.ACTION_UP, 0);
		touch(grid, MotionEvent.ACTION_DOWN, 0);
		AppHost.idleFor(ViewConfiguration.getLongPressTimeout() + 100);
		touch(grid, MotionEvent.ACTION_MOVE, 8);
		touch(grid, MotionEvent.ACTION_UP, 8);
		// Neither dragging the add cell nor dropping on it moved anything: photo b stays first and
		// the add cell stays last.
		assertEquals(b, publish.pictures.get(0));
		assertEquals("", publish.pictures.get(8));
		// a tap on a photo opens nothing, on the add cell the photo choice
		click(grid.getChildAt(0));
		// The photo choice panel stays hidden after a tap on a photo and is shown after a tap on
		// the add cell.
		assertEquals(View.GONE, publish.findViewById(R.id.picture_select_layout).getVisibility());
		click(grid.getChildAt(8));
		assertEquals(View.VISIBLE, publish.findViewById(R.id.picture_select_layout).getVisibility());
	}

	// ------------------------------------------------------------ J25

	/** Scrolls a list to its end, as a user's fling that comes to rest there. */
	private static void scrollToEnd(ListView list) {
		// setSelection alone reports no scroll state, so the list's scroll listener is told by
		// hand that scrolling came to rest at the end.
		list.setSelection(list.getCount() - 1);
		AppHost.idle();
		// The list loads its next page on this call, as the end messages waited for in the test
		// show.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void showOrderTabPagesWinnersAndLatestAndShowsPhotos() {
		View sun = sunTab(home());
		ListView wins = (ListView) sun.findViewById(R.id.lv_wins);
		waitFor(wins, "晒单一等奖");
		// The winners list is checked as a whole: its header, then the one winning show-order.
		assertEquals("中奖晒单\n晒单一等奖\n种树人\n1小时前\nT恤\n", AppHost.texts(wins));
		// a winner opens its photos
		click(wins.getChildAt(1));
		// A winner's dialog pages through its single photo.
		assertEquals(1, ((ViewPager) ShadowDialog.getLatestDialog().findViewById(R.id.vp_images)).getAdapter().getCount());
		ShadowDialog.getLatestDialog().dismiss();
		scrollToEnd(wins);
		waitFor(wins, "下一个幸运的就是你！");

		click(sun.findViewById(R.id.tv_sun_tab_new));
		ListView news = (ListView) sun.findViewById(R.id.lv_news);
		waitFor(news, "种树人");
		// The tip reports two new show-orders, since the stored last time was zeroed in setUp.
		assertEquals("有2条新晒单", ((TextView) sun.findViewById(R.id.hide_tip_view)).getText().toString());
		scrollToEnd(news);
		waitFor(news, "晒单都让你看光了！");

		// a show-order opens its photos in a dialog, with its commodity
		click(((ViewGroup) news.getChildAt(1)).getChildAt(0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewPager photos = (ViewPager) dialog.findViewById(R.id.vp_images);
		assertEquals(2, photos.getAdapter().getCount());
		// The indicator starts at the first of two photos and moves to "2/2" when the pager does.
		assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).startsWith("1/2\n"));
		assertNotNull(AppHost.find(dialog.getWindow().getDecorView(), "充电宝"));
		photos.setCurrentItem(1);
		AppHost.idle();
		assertEquals("2/2", ((TextView) dialog.findViewById(R.id.indicator)).getText().toString());
		// Tapping a photo closes the dialog.
		click(photos.getChildAt(0));
		assertTrue(!dialog.isShowing());
	}

	/** The tab's view made again (as when coming back to it) still pages between its two lists. */
	@Test
	public void showOrderTabMadeAgainKeepsItsTwoLists() {
		FragmentActivity home = home();
		sunTab(home);
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof SunOrderFragment) {
				// The fragment's view is built again, after which its pager must still hold both
				// lists.
				AppHost.recreateView(f);
				assertEquals(2, ((ViewPager) f.getView().findViewById(R.id.vp_sun_views)).getAdapter().getCount());
			}
		}
	}

	// ------------------------------------------------------------ J26

	@Test
	public void commodityShowOrdersOpenTheirPhotosInThePager() {
		Bundle bundle = new Bundle();
		bundle.putString("goodsId", "2");
		// StubActivity shows the fragment class in the "fragment" extra with the "bundle" extra as
		// its arguments, here commodity "2".
		Activity shows = host.launch(new Intent(RuntimeEnvironment.getApplication(), StubActivity.class)
				.putExtra("bundle", bundle).putExtra("fragment", GoodsShowOrderFragment.class));
		ListView list = (ListView) shows.findViewById(R.id.common_list);
		waitFor(list, "种树人");
		assertEquals("种树人\n深圳市\n2小时前\n", AppHost.texts(list.getChildAt(0)));
		GridView photos = (GridView) list.getChildAt(0).findViewById(R.id.sun_user_gridview);
		assertEquals(2, photos.getCount());
		// Tapping the second photo opens the pager screen on that photo, index 1 of 2.
		click(photos.getChildAt(1).findViewById(R.id.sun_user_image));
		Activity pager = host.follow();
		assertEquals(ImagePagerActivity.class, pager.getClass());
		ViewPager pages = (ViewPager) ((ViewGroup) pager.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals(1, pages.getCurrentItem());
	}

	/** The screen made again by the system (as after a configuration change) shows the commodity's show-orders. */
	@Test
	public void commodityShowOrdersComeBackWhenTheScreenIsMadeAgain() {
		Bundle bundle = new Bundle();
		bundle.putString("goodsId", "2");
		// The launched screen is made again as the system would, then checked for a single
		// fragment, so it is not added twice, and for loaded show-orders.
		Activity shows = host.recreate(host.launch(new Intent(RuntimeEnvironment.getApplication(), StubActivity.class)
				.putExtra("bundle", bundle).putExtra("fragment", GoodsShowOrderFragment.class)));
		assertEquals(1, ((FragmentActivity) shows).getSupportFragmentManager().getFragments().size());
		waitFor(shows.findViewById(R.id.common_list), "种树人");
	}

	@Test
	public void pictureGridOpensThePagerAtTheTappedPicture() {
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		// The adapter is given three image strings; tapping the third cell starts the pager with
		// all three and index 2.
		GvAdapter grid = new GvAdapter(page, new String[] {"611", "612", "613"});
		click(grid.getView(2, null, null).findViewById(R.id.sun_user_image));
		Intent pager = shadowOf(page).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		assertEquals(3, pager.getStringArrayListExtra("image_urls").size());
		assertEquals(2, pager.getIntExtra("image_index", -1));
	}
}
