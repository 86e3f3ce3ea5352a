/*
 * Drives the disciple screens under Robolectric against the local backend: each test opens the
 * app, logs in with the SMS code the backend recorded for the phone, then taps views and takes
 * each activity a tap opened from host.follow(). The helpers build on one another: openHub logs in
 * and returns the hub fragment's view, openMyQrCode and scan go from the hub to the QR page, and
 * bindDiscipleByScan chains them so the master's code is shown and then scanned by the disciple.
 * The home field is set by openHub and read by hub() and scan, so openHub must run before either.
 */
package com.solralix.moneytree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.tribe.MemoryTribeService;
import com.solralix.moneytree.fragment.ChatMemberFragment;
import com.solralix.moneytree.service.UMengPushIntentService;
import com.solralix.moneytree.widget.LoadMoreView;
import com.solralix.util.twodimensioncode.EncodingHandler;
import com.zxing.qrcode.MipcaCapture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * The disciple hub, the invite QR code (show, save, scan), the income history, the
 * group chat with its members and push messages, each from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscipleTest {

    /** Seed users 10001 and 10003; 10003 has a commodity claimed. */
    private static final String MASTER = "13800000001";
    private static final String DISCIPLE = "13800000003";

    /**
     * Starts the launcher activity and hands back, through follow(), each activity a tap opened;
     * created once per test in setUp.
     */
    private AppHost host;
    /**
     * Replaced on every openHub call, so hub() always reads the fragment manager of the latest
     * login.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        // The backend is started before the first install and login, since login at once asks it
        // for an SMS code.
        AppHost.startBackend();
        host = new AppHost();
        AppHost.freshInstall();
    }

    /** Opens the app from the launcher, taps the disciple tab and logs in with the phone. */
    private View openHub(String phone) {
        // Cleared again on each call, so a second openHub in the same test (master, then disciple)
        // logs in the new phone instead of keeping the previous user.
        AppHost.freshInstall();
        home = (HomeActivity) host.start();
        AppHost.settle(200);
        home.findViewById(R.id.tab5).performClick();
        // The user is not logged in yet, so the tab tap opens the login screen rather than the
        // hub.
        final Activity login = host.follow();
        ((EditText) login.findViewById(R.id.tel_num_input)).setText(phone);
        login.findViewById(R.id.tv_get_voice).performClick();
        AppHost.settle(300);
        ((EditText) login.findViewById(R.id.tel_code_input)).setText(BackendServer.lastSmsCode(phone));
        login.findViewById(R.id.login).performClick();
        // Polls, idling a second each time, until login finishes, so the hub fragment exists
        // before hub() looks it up.
        AppHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                AppHost.idleFor(1000);
                return login.isFinishing();
            }
        });
        AppHost.settle(300);
        return hub();
    }

    private View hub() {
        // Looked up by tag; throws a NullPointerException if the hub fragment has not been added.
        return home.getSupportFragmentManager().findFragmentByTag(HomeActivity.GETDISICIPLE_FRAGMENT).getView();
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        AppHost.idle();
    }

    /**
     * Null when no toast has been shown since the last reset.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void waitFinished(final Activity activity) {
        AppHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The invite QR code page the user opens from the hub's "二维码" button. */
    private QRcodeActivity openMyQrCode() {
        // On the hub this id opens the QR page; on that page the same id saves the picture (see
        // the save test).
        click(hub(), R.id.action_view);
        QRcodeActivity page = (QRcodeActivity) host.follow();
        AppHost.settle(300);
        return page;
    }

    private static Bitmap qrImage(Activity page) {
        // Throws ClassCastException if iv_qcode does not hold a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) page.findViewById(R.id.iv_qcode)).getDrawable()).getBitmap();
    }

    /** Taps the hub's scan icon and holds the QR image before the camera: one NV21 preview frame. */
    private QRcodeActivity scan(Bitmap qr) throws Exception {
        // The hub's scan icon carries the id back.
        click(hub(), R.id.back);
        QRcodeActivity scanner = (QRcodeActivity) host.follow();
        // Reads MipcaCapture's private camera field by reflection from the fragment tagged
        // "MipcaCapture"; renaming the field or the tag breaks every scan test.
        Field field = MipcaCapture.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner.getSupportFragmentManager().findFragmentByTag("MipcaCapture"));
        Camera.Size size = camera.getParameters().getPreviewSize();
        // side is the square the code fills, centred and 40 px short of the preview's shorter
        // side; for a 640x480 preview, side is 440, with margins of 100 px left and right and 20
        // px top and bottom.
        int w = size.width, h = size.height, side = Math.min(w, h) - 40;
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // An NV21 frame is w*h luma bytes followed by w*h/2 interleaved chroma bytes; 128 makes
        // the chroma neutral, and the loop overwrites only the luma.
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Nearest-neighbour scaling from frame to code pixels: with side 440 and a 300-px
                // code on a 640-wide frame, x=100 gives qx=0 and x=539 gives 439*300/440 = 299.
                int qx = (x - (w - side) / 2) * qr.getWidth() / side, qy = (y - (h - side) / 2) * qr.getHeight() / side;
                // Pixels outside the square count as light, so the code sits on a white quiet
                // zone.
                boolean dark = qx >= 0 && qy >= 0 && qx < qr.getWidth() && qy < qr.getHeight()
                        && (pixels[qy * qr.getWidth() + qx] & 0xff) < 128;
                // Dark code pixels become black luma and everything else white, so the decoder
                // sees a plain black-on-white code.
                frame[y * w + x] = (byte) (dark ? 0 : 255);
            }
        }
        // Hands the frame to the preview callback as if the camera had just produced it.
        shadowOf(camera).invokePreviewCallback(frame);
        return scanner;
    }

    /** The master shows the invite QR code; the disciple (commodity claimed) scans it. */
    private String bindDiscipleByScan() throws Exception {
        openHub(MASTER);
        // Read before the disciple logs in, because the next openHub replaces
        // MoneyTreeApplication.user.
        String masterUid = MoneyTreeApplication.user.getUid();
        QRcodeActivity page = openMyQrCode();
        Bitmap qr = qrImage(page);
        // The QR page is closed so the next login starts from the hub again.
        page.finish();
        openHub(DISCIPLE);
        // The scanner finishes once the bind request completes, so waiting for that means the bind
        // is done.
        waitFinished(scan(qr));
        return masterUid;
    }

    @Test
    public void hubShowsStatsGuideAndOneTapShare() {
        // An unseeded phone: a user with no master and no disciples.
        View hub = openHub("13900000001");
        String uid = MoneyTreeApplication.user.getUid();
        assertEquals("0", ((TextView) hub.findViewById(R.id.tv_disciple_count)).getText().toString());
        assertTrue(AppHost.texts(hub).contains("徒弟每完成一个任务"));

        click(hub, R.id.bt_disciple_strategy);
        Activity guide = host.follow();
        AppHost.idle();
        WebView web = find(guide.getWindow().getDecorView(), WebView.class);
        assertEquals("http://www.shop.example/disciple/guide.html", shadowOf(web).getLastLoadedUrl());

        click(hub, R.id.bt_key_disciple);
        Activity share = host.follow();
        assertEquals(MoneyTreeShareActivity.class, share.getClass());
        assertEquals("http://www.shop.example/share/invite?uid=" + uid, share.getIntent().getStringExtra("targetUrl"));
        // The hub stays underneath the share screen, so its text is still on the screen.
        assertTrue(host.screen().contains("收徒攻略"));

        // no master and no disciple yet: neither group chat opens
        click(hub, R.id.rl_member_chat);
        assertEquals("您还没有成为别人的徒弟", toast());
        click(hub, R.id.rl_admin_chat);
        assertEquals("您还没有收取任何徒弟", toast());

        click(hub, R.id.rl_accept_history);
        host.follow();
        AppHost.settle(300);
        // The history of a user with no disciples shows only its empty message.
        assertTrue(host.screen().contains("还没有收益记录"));
    }

    @Test
    public void incomeHistoryKeepsOneListAfterRotation() {
        click(openHub("13900000001"), R.id.rl_accept_history);
        FragmentActivity history = (FragmentActivity) host.follow();
        AppHost.settle(300);
        // Rebuilt as on rotation; exactly one fragment afterwards means the page did not add a
        // second copy on restore.
        history = host.recreate(history);
        AppHost.settle(300);
        assertEquals(1, history.getSupportFragmentManager().getFragments().size());
        assertTrue(host.screen().contains("还没有收益记录"));
    }

    @Test
    public void myQrCodeShowsInviteAndIsSavedAgainOverTheOldFile() throws Exception {
        openHub(MASTER);
        String uid = MoneyTreeApplication.user.getUid();
        QRcodeActivity page = openMyQrCode();
        assertTrue(host.screen().contains("邀请码:" + uid));

        // The saved picture is named after the user's uid, in external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), uid + ".png");
        saved.delete();
        click(page.getWindow().getDecorView(), R.id.action_view);
        assertEquals("图片已经保存到本地", toast());
        assertTrue(saved.length() > 0);
        long length = saved.length();
        // A zero timestamp makes the next save provable: the same bitmap keeps the length, so only
        // a newer timestamp shows the file was written again rather than skipped because it
        // existed.
        saved.setLastModified(0);
        // Without the reset, the earlier identical toast would pass the next check even if the
        // second save showed nothing.
        ShadowToast.reset();
        click(page.getWindow().getDecorView(), R.id.action_view);
        assertEquals("图片已经保存到本地", toast());
        assertEquals(length, saved.length());
        assertTrue(saved.lastModified() > 0);

        click(page.getWindow().getDecorView(), R.id.one_get_disciple);
        Activity share = host.follow();
        assertEquals("http://www.shop.example/share/invite?uid=" + uid, share.getIntent().getStringExtra("targetUrl"));
    }

    @Test
    public void qrCodeThatCannotBeWrittenIsReportedAsNotSaved() throws Exception {
        openHub(MASTER);
        QRcodeActivity page = openMyQrCode();
        // a folder of the picture's name is in the way
        File blocked = new File(Environment.getExternalStorageDirectory(), MoneyTreeApplication.user.getUid() + ".png");
        blocked.delete();
        // A non-empty folder at the picture's path cannot be replaced by a file, so the save has
        // to fail.
        assertTrue(new File(blocked, "kept").mkdirs());
        click(page.getWindow().getDecorView(), R.id.action_view);
        assertEquals("图片保存失败", toast());
        // The child goes first, since a non-empty folder cannot be deleted; the folder would
        // otherwise break later tests.
        assertTrue(new File(blocked, "kept").delete() && blocked.delete());
    }

    @Test
    public void scannedInviteBindsDiscipleAndShowsInMastersCountAndHistory() throws Exception {
        bindDiscipleByScan();
        // Shown on the disciple's side after the scan binds.
        assertEquals("任务完成，进度+10.0%", toast());

        View hub = openHub(MASTER);
        assertEquals("1", ((TextView) hub.findViewById(R.id.tv_disciple_count)).getText().toString());
        // The master's hub now counts the disciple and shows the latest income from it.
        assertEquals("1.0%", ((TextView) hub.findViewById(R.id.latest_accept_count)).getText().toString());

        click(hub, R.id.rl_accept_history);
        host.follow();
        AppHost.settle(500);
        String history = host.screen();
        assertTrue(history, history.contains("收益历史") && history.contains(DISCIPLE) && history.contains("+1.0%"));
    }

    @Test
    public void scanRules() throws Exception {
        // a QR code without "uid" is refused
        openHub(DISCIPLE);
        // A 300-px code whose text has no uid parameter.
        QRcodeActivity scanner = scan(EncodingHandler.createCode(home, "http://www.shop.example/", 300, null, 0));
        assertEquals("无效的二维码", toast());
        assertTrue(scanner.isFinishing());

        // a new user with no commodity claimed cannot bind yet
        openHub("13900000002");
        // Seed user 10001's invite, scanned by a fresh user who has not claimed a commodity.
        scanner = scan(EncodingHandler.createCode(home, "http://www.shop.example/share/invite?uid=10001", 300, null, 0));
        assertEquals("请先选择一件商品开始任务", toast());
        assertTrue(scanner.isFinishing());

        // the server refuses a user's own code
        openHub(DISCIPLE);
        // The disciple's own uid (10003), so the check that refuses it is made on the server,
        // after the request.
        waitFinished(scan(EncodingHandler.createCode(home, "http://www.shop.example/share/invite?uid=10003", 300, null, 0)));
        assertEquals("邀请码不存在", toast());
    }

    @Test
    public void groupChatShowsTitleAndMembers() throws Exception {
        String masterUid = bindDiscipleByScan();
        // bindDiscipleByScan ends logged in as the disciple.
        String discipleUid = MoneyTreeApplication.user.getUid();
        View hub = openHub(DISCIPLE);
        click(hub, R.id.rl_member_chat);
        Activity chat = host.follow();
        assertTrue(host.screen(), host.screen().contains("师傅的聊天群组"));
        chat.finish();

        hub = openHub(MASTER);
        click(hub, R.id.rl_admin_chat);
        chat = host.follow();
        assertTrue(host.screen().contains("我的聊天群组"));
        click(chat.getWindow().getDecorView(), R.id.chat_contacts);
        host.follow();
        AppHost.idle();
        String members = host.screen();
        assertTrue(members, members.contains("群组成员") && members.contains(masterUid) && members.contains(discipleUid));
    }

    @Test
    public void memberListKeepsItsGroupWhenRecreatedAndListsOnlyItsOwnJoins() {
        // The in-memory tribe service lets the test add members directly, with no IM server.
        MemoryTribeService tribes = (MemoryTribeService) YWAPI.getIMKitInstance().getTribeService();
        tribes.join(7, "10001");
        Bundle bundle = new Bundle();
        bundle.putLong("tribeId", 7);
        Activity page = host.launch(new Intent(RuntimeEnvironment.getApplication(), StubActivity.class)
                .putExtra("bundle", bundle).putExtra("fragment", ChatMemberFragment.class));
        // Rebuilt before anything is checked, so the member list must take its tribe id back from
        // the saved bundle.
        page = host.recreate(page);
        AppHost.idle();
        View members = ((FragmentActivity) page).getSupportFragmentManager().getFragments().get(0).getView();
        assertTrue(AppHost.texts(members).contains("10001"));

        // A join to another tribe must not show, while a later join to tribe 7 must, so the list
        // reacts to changes but only those of its own tribe.
        tribes.join(8, "10002");
        tribes.join(7, "10003");
        AppHost.idle();
        String shown = AppHost.texts(members);
        assertTrue(shown, shown.contains("10003") && !shown.contains("10002"));
    }

    @Test
    public void historyAsksForMoreAgainAfterAFailedPage() throws Exception {
        bindDiscipleByScan();
        click(openHub(MASTER), R.id.rl_accept_history);
        Activity history = host.follow();
        AppHost.settle(500);
        ListView list = (ListView) history.findViewById(R.id.lv_tasks);
        LoadMoreView foot = find(list, LoadMoreView.class);
        // Switched back in finally so a failing swipe cannot leave later requests failing.
        AppHost.failRequests(true);
        try {
            AppHost.swipeUp(list);
            AppHost.settle(300);
        } finally {
            AppHost.failRequests(false);
        }
        // After the failed page, the footer is hidden.
        assertEquals(View.GONE, foot.getVisibility());

        AppHost.swipeUp(list);
        AppHost.settle(300);
        // The next swipe shows the loading text again, proving the list asks for more after the
        // failure.
        assertTrue(AppHost.texts(foot).contains(history.getString(R.string.load_content)));
    }

    @Test
    public void pushMessagePostsNotificationThatOpensTheApp() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent push = new Intent(app, UMengPushIntentService.class)
                .putExtra("body", "{\"type\":1,\"title\":\"新品上架\",\"content\":\"快来领取\"}");

        // the app on top: no notification
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A running task with HomeActivity on top makes the app count as in the foreground, where
        // the push posts no notification.
        task.topActivity = new ComponentName(app, HomeActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        Robolectric.buildIntentService(UMengPushIntentService.class, push).create().handleIntent();
        assertEquals(0, shadowOf(manager).size());

        // An empty task list means the app is not on top, so the same push now posts a
        // notification.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        Robolectric.buildIntentService(UMengPushIntentService.class, push).create().handleIntent();
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification uses a custom content view; inflating it is the way to read its texts.
        String shown = AppHost.texts(notification.contentView.apply(app, new FrameLayout(app)));
        assertTrue(shown, shown.contains("新品上架") && shown.contains("快来领取"));

        // Fires the notification's saved intent, which must start at the splash screen.
        host.launch(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(SplashActivity.class, host.follow().getClass());
    }
}
