/*
 * Builds a product screen with two swipeable lists, recommended and hot, which share one header
 * holding a banner carousel that advances on a timer and a ticker that rotates through recent
 * purchase records. A popup grid of product classes sits on top. onResume posts the carousel and
 * ticker tasks on one Handler and fires the list, banner, ticker and class requests through
 * AQuery. Their callbacks refill the shared lists in place and notify the adapters, and
 * pull-to-refresh and scroll-to-bottom reuse those same requests. A radio group and the tab
 * ViewPager keep each other and the is_hot flag in step, and is_hot decides which list a pull
 * refresh reloads. A nested fragment lists delivery addresses and reports edits, deletions and
 * selections to its host activity.
 */
package com.solralix.moneytree.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.moneytree.ClassifyActivity;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.moneytree.StubActivity;
import com.solralix.moneytree.adapter.AddressAdapter;
import com.solralix.moneytree.adapter.ClassifyAdapter;
import com.solralix.moneytree.adapter.CommodityListAdapter;
import com.solralix.moneytree.adapter.CommodityThumbAdapter;
import com.solralix.moneytree.analytics.Analytic;
import com.solralix.moneytree.entity.Address;
import com.solralix.moneytree.entity.ClassifyInfo;
import com.solralix.moneytree.entity.Commodity;
import com.solralix.moneytree.entity.CommodityDetial;
import com.solralix.moneytree.entity.Placard;
import com.solralix.moneytree.entity.PurchaseInfo;
import com.solralix.moneytree.widget.AutoTextView;
import com.solralix.moneytree.widget.LoadMoreView;
import com.solralix.request.BaseJsonRequest;
import com.solralix.request.impl.AddressListRequest;
import com.solralix.request.impl.ClassifyRequest;
import com.solralix.request.impl.CommodityListRequest;
import com.solralix.request.impl.PlacardRequest;
import com.solralix.request.impl.PurchaseInfoRequest;
import com.solralix.util.DialogMag;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;
import android.support.v7.widget.DividerItemDecoration;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Both list adapters are built with this fragment as their purchase-click listener, so a click on
 * either list ends up in freePurchaseClick.
 */
public class CommodityFragment extends Fragment implements CommodityListAdapter.OnFreePurchaseListener {

    private ViewPager mViewPager;
    private CommodityThumbAdapter mViewPagerAdapter;
    private LinearLayout mSignLayout;

    private AQuery aQuery;

    private PtrFrameLayout ptrFrameLayout;
    private LoadMoreView mFootView;
    private LoadMoreView mHotFootView;
    private View mView, view, hotView, headView, mToTopView, hotTopView;
    private View popView;
    /**
     * Holds exactly two tab pages, the recommended view first and the hot view second. Their
     * indexes match the tab ViewPager positions used by the radio and page listeners.
     */
    private ArrayList<View> mViews = new ArrayList<>();

    /**
     * The banner adapter is given this same list object, so initViewPager clears and refills it in
     * place instead of replacing it.
     */
    private ArrayList<Placard> placards = new ArrayList<>();
    /**
     * Backing lists for the two list adapters. Callbacks append to or clear them in place and then
     * notify the adapter, so the references must never be reassigned.
     */
    private ArrayList<CommodityDetial> commodities = new ArrayList<>();
    private ArrayList<CommodityDetial> hotcommodities = new ArrayList<>();
    /**
     * Replaced as a whole on each purchase-record response. It is read in turn by
     * purhcaseInfoRollRun through currentPurchaseInfoIndex.
     */
    private ArrayList<PurchaseInfo> purchaseInfos = new ArrayList<>();//抢购成功记录
    private LinearLayout llRoot;
    private ViewPager tabViewPager;
    private TabVpAdapter tabVpAdapter;
    private RadioGroup radioGroup;
    private AQuery bQuery, hotQuery;

    /**
     * Next page to request for each list. Each starts at 1, advances only after a page with items
     * arrives, and returns to 1 when that list is pull-refreshed.
     */
    private int pagerNum = 1, pagerNumhot = 1;//商品最新和热门分页
    private GridView gridViewclassify;
    private LinearLayout cIcons;
    private RadioButton tvRecom, tvHot;
    /**
     * True while the hot tab is showing. Both the radio listener and the page listener set it, and
     * ptrHandler reads it to pick which list to reload.
     */
    private boolean is_hot = false;

    /**
     * 请求详情数据的code
     */
    public static final int REQUEST_COMMODITYDETIAL_CODE = 100;

    public CommodityFragment() {
        // Required empty public constructor
    }

    /**
     * Returns a fresh instance with no arguments, since nothing in the fragment reads any.
     */
    public static CommodityFragment newInstance() {
        return new CommodityFragment();
    }


    /**
     * Single Handler shared by the carousel, polling and ticker tasks, so removeCallbacks on it in
     * the lifecycle methods stops all of them. It is created with the fragment and bound to the
     * looper of the thread that constructs it.
     */
    private Handler handler = new Handler();

    /**
     * 广告位自动滚动代码
     */
    private Runnable run = new Runnable() {

        @Override
        public void run() {
            // Advances the banner one page with animation and reposts itself 4000 ms later, giving
            // a 4 s cycle. A manual swipe reaches changeListener.onPageSelected, which removes and
            // reposts this task so the next automatic move waits a full 4 s again.
            if (mViewPager != null) {
                if (mViewPager.getCurrentItem() >= (Integer.MAX_VALUE)) {
                    mViewPager.setCurrentItem(0, true);
                } else {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                }
                handler.postDelayed(run, 4000);
            }
        }
    };

    /**
     * 请求抢购信息runable
     */
    private Runnable requestPurchaseInfoRun = new Runnable() {

        @Override
        public void run() {

            // Polls the purchase records only when a network is available, but reposts itself
            // either way. Polling therefore continues every 300000 ms (5 minutes) until a
            // lifecycle method removes it.
            if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
                requestPurchaseInfo(-1);
            }
            handler.postDelayed(requestPurchaseInfoRun, 300000);
        }
    };

    /**
     * 抢购信息自动滚动Runnable
     */
    private Runnable purhcaseInfoRollRun = new Runnable() {

        @Override
        public void run() {
            // The index is incremented before it is read. requestPurchaseInfo sets it to size - 1,
            // so the first tick shows record 0: with 5 records it goes from 4 to 5, and 5 % 5 = 0.
            // Later ticks cycle through 1, 2, 3, 4, 0.
            currentPurchaseInfoIndex++;

            // With no records the ticker text stays as it was, and the task only reposts itself at
            // the end.
            if (purchaseInfos.size() > 0) {
                StringBuffer content = new StringBuffer();

                PurchaseInfo pinfo = purchaseInfos.get(currentPurchaseInfoIndex % purchaseInfos.size());

                // A record without a user is skipped for this tick. The early return still reposts
                // the task so the rotation keeps going.
                if (pinfo.getUser() == null) {
                    handler.postDelayed(purhcaseInfoRollRun, 4000);

                    return;
                }

                String userNick;

                // The nickname is used only when it is non-null, non-empty and not the literal
                // text "null". Otherwise the phone number is shown with its middle masked.
                if (pinfo.getUser().getNickName() != null && pinfo.getUser().getNickName().length() > 0 && !"null".equals(pinfo.getUser().getNickName())) {
                    userNick = pinfo.getUser().getNickName();
                } else {
                    String mobile = pinfo.getUser().getTelphoneNum();

                    StringBuilder mobileBuilder = new StringBuilder(mobile);

                    // Replaces characters 3 to 6 with four asterisks, so 13812345678 becomes
                    // 138****5678. The number must be at least 3 characters long;
                    // StringBuilder.replace throws when the start index is past the end.
                    mobileBuilder.replace(3, 7, "****");

                    userNick = mobileBuilder.toString();
                }

                // The trailing space here and the one added to timeStr below are counted in the
                // span offsets. In every branch except the award layout, coloring therefore starts
                // right after "nick time ".
                userNick = userNick + " ";

                // Minutes since the record's doneTime, which is compared against currentTimeMillis
                // and so is in milliseconds. A record done 150000 ms ago gives 2. Anything under a
                // minute gives 0, which the next check raises to 1 so the ticker never shows zero
                // minutes.
                int timeGap = (int) ((System.currentTimeMillis() - pinfo.getDoneTime()) / 60000);

                String timeStr = String.valueOf(timeGap);

                if (timeGap < 1) {
                    timeStr = "1";
                }

                timeStr = timeStr + MoneyTreeApplication.resources.getString(R.string.long_time_ago) + " ";

                // A new span is created on every tick, so each SpannableString gets its own span
                // object.
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(MoneyTreeApplication.resources.getColor(R.color.app_theme_red));

                // The purchase type is compared through its string form. Type "0" lays out nick,
                // time, goods phrase and short name, and colors everything after the time phrase.
                // For example, a 4-character nick and a 6-character time phrase give a span from
                // index 10 to the end.
                if (String.valueOf(pinfo.getPurchaseType()).equals("0")) {
                    content.append(userNick);
                    content.append(timeStr);
                    content.append(MoneyTreeApplication.resources.getString(R.string.purchase_info_goods));
                    content.append(pinfo.getShortName());

                    SpannableString spannStr = new SpannableString(content);
                    spannStr.setSpan(colorSpan, userNick.length() + timeStr.length(), content.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    purchaseInfoAutoText.setText(spannStr);
                } else if (String.valueOf(pinfo.getPurchaseType()).equals("1")) {
                    // getTaskTypeId() is dereferenced on every comparison, so type "1" records
                    // need a non-null task type id.
                    if (pinfo.getTaskTypeId().equals(String.valueOf(7))) {
                        content.append(userNick);
                        content.append(timeStr);
                        content.append(MoneyTreeApplication.resources.getString(R.string.purchase_info_sign));
                        content.append(MoneyTreeApplication.resources.getString(R.string.purchase_info_task_add) + pinfo.getPercent() + "%" + MoneyTreeApplication.resources.getString(R.string.purchase_info_task_percent));

                        SpannableString spannStr = new SpannableString(content);
                        spannStr.setSpan(colorSpan, userNick.length() + timeStr.length(), content.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        purchaseInfoAutoText.setText(spannStr);
                    } else if (pinfo.getTaskTypeId().equals(String.valueOf(8))) {
                        content.append(userNick);
                        content.append(timeStr);
                        content.append(MoneyTreeApplication.resources.getString(R.string.purchase_info_invite));
                        content.append(MoneyTreeApplication.resources.getString(R.string.purchase_info_task_add) + pinfo.getPercent() + "%" + MoneyTreeApplication.resources.getString(R.string.purchase_info_task_percent));

                        SpannableString spannStr = new SpannableString(content);
                        spannStr.setSpan(colorSpan, userNick.length() + timeStr.length(), content.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        purchaseInfoAutoText.setText(spannStr);
                    } else if (pinfo.getTaskTypeId().equals(String.valueOf(9))) {
                        content.append(MoneyTreeApplication.resources.getString(R.string.purchase_info_award));
                        content.append(userNick);
                        content.append(pinfo.getPercent() + "%" + MoneyTreeApplication.resources.getString(R.string.purchase_info_task_percent));

                        SpannableString spannStr = new SpannableString(content);

                        final int awardLenth = MoneyTreeApplication.resources.getString(R.string.purchase_info_award).length();

                        spannStr.setSpan(colorSpan, awardLenth, awardLenth + userNick.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        purchaseInfoAutoText.setText(spannStr);
                    } else if (pinfo.getTaskTypeId().equals(String.valueOf(12))) {
                        content.append(userNick);
                        content.append(timeStr);
                        content.append(MoneyTreeApplication.resources.getString(R.string.puserchase_info_avdi));
                        content.append(MoneyTreeApplication.resources.getString(R.string.purchase_info_task_add) + pinfo.getPercent() + "%" + MoneyTreeApplication.resources.getString(R.string.purchase_info_task_percent));

                        SpannableString spannStr = new SpannableString(content);
                        spannStr.setSpan(colorSpan, userNick.length() + timeStr.length(), content.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        purchaseInfoAutoText.setText(spannStr);
                    } else if (pinfo.getTaskTypeId().equals(String.valueOf(1))
                            || pinfo.getTaskTypeId().equals(String.valueOf(2))
                            || pinfo.getTaskTypeId().equals(String.valueOf(3))
                            || pinfo.getTaskTypeId().equals(String.valueOf(4))) {

                        // Ids 1 through 4 share one layout that also includes the task name.
                        content.append(userNick);
                        content.append(timeStr);
                        content.append(MoneyTreeApplication.resources.getString(R.string.purchase_info_install));
                        content.append(pinfo.getTaskName());
                        content.append(MoneyTreeApplication.resources.getString(R.string.purchase_info_task_add) + pinfo.getPercent() + "%" + MoneyTreeApplication.resources.getString(R.string.purchase_info_task_percent));

                        SpannableString spannStr = new SpannableString(content);
                        spannStr.setSpan(colorSpan, userNick.length() + timeStr.length(), content.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        purchaseInfoAutoText.setText(spannStr);
                    } else if (pinfo.getTaskTypeId().equals(String.valueOf(11))) {
                        content.append(userNick);
                        content.append(timeStr);
                        content.append(MoneyTreeApplication.resources.getString(R.string.purhcase_info_twice_start));
                        content.append(pinfo.getTaskName());

                        content.append(MoneyTreeApplication.resources.getString(R.string.purchase_info_task_add) + pinfo.getPercent() + "%" + MoneyTreeApplication.resources.getString(R.string.purchase_info_task_percent));

                        SpannableString spannStr = new SpannableString(content);
                        spannStr.setSpan(colorSpan, userNick.length() + timeStr.length(), content.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        purchaseInfoAutoText.setText(spannStr);
                    } else if (pinfo.getTaskTypeId().equals(String.valueOf(10))) {
                        content.append(userNick);
                        content.append(timeStr);
                        content.append(MoneyTreeApplication.resources.getString(R.string.purchase_info_start_app));
                        content.append(pinfo.getTaskName());
                        content.append(MoneyTreeApplication.resources.getString(R.string.purchase_info_task_add) + pinfo.getPercent() + "%" + MoneyTreeApplication.resources.getString(R.string.purchase_info_task_percent));

                        SpannableString spannStr = new SpannableString(content);
                        spannStr.setSpan(colorSpan, userNick.length() + timeStr.length(), content.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        purchaseInfoAutoText.setText(spannStr);
                    }
                }

            }

            // Every path, including the empty-list case, reposts after 4000 ms.
            // requestPurchaseInfo removes any pending copy before posting a new one, so only one
            // chain ever runs.
            handler.postDelayed(purhcaseInfoRollRun, 4000);
        }
    };

    /**
     * Inflates the outer layout with the tab pager, builds both tab pages and the shared header by
     * hand, and wires the adapters, scroll, touch and tab listeners. No data is loaded here; that
     * waits for onResume. aQuery is bound to the recommended page and carries every network
     * request in this fragment, including the hot list's.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_commodity, container, false);
        // Blocks focus for all descendants of the container this fragment is placed in. The
        // container is dereferenced here, so the fragment must be added into a view container.
        container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        bQuery = new AQuery(mView);
        tabViewPager = (ViewPager) bQuery.id(R.id.vp_commdity_list).getView();
        llRoot = (LinearLayout) bQuery.id(R.id.ll_root).getView();

        TextView addlist = bQuery.id(R.id.action_view).getTextView();
        addlist.setVisibility(View.VISIBLE);
        Drawable addIcon = MoneyTreeApplication.resources.getDrawable(R.drawable.icon_classify_list);
        addIcon.setBounds(0, 0, addIcon.getMinimumWidth(), addIcon.getMinimumHeight());
        addlist.setCompoundDrawables(addIcon, null, null, null);
        addlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup and grid are built on every click. The popup fills the window, and
                // tapping the shadow area or the close icon dismisses it.
                final PopupWindow mWindow = new PopupWindow(getActivity());
                mWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                mWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
                mWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_shadow));
                // Alpha 30 on the 0–255 scale makes the pop_shadow background mostly transparent.
                mWindow.getBackground().setAlpha(30);//设置透明度
                popView = View.inflate(getActivity(), R.layout.commodity_classify_pop, null);
                AQuery popViewQuery = new AQuery(popView);
                TextView tvShadow = popViewQuery.id(R.id.popshadow).getTextView();
                gridViewclassify = popViewQuery.id(R.id.gv_classify).getGridView();
                // Uses whatever adapter initClassify last built. Before the first class response
                // arrives it is null, and the grid stays empty.
                gridViewclassify.setAdapter(classifyAdapter);
                gridViewclassify.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent classifyIntent = new Intent(getActivity(), ClassifyActivity.class);
                        Bundle bundle = new Bundle();
                        // The class id comes from the clicked cell's view id, and the index is the
                        // grid position plus one. The whole class list is serialized in its own
                        // nested bundle.
                        bundle.putInt("classify_id", view.getId());
                        classifyIntent.putExtra("is_classify", true);
                        classifyIntent.putExtra("index", position + 1);
                        Bundle cBundle = new Bundle();
                        cBundle.putSerializable("classifies", infos);
                        classifyIntent.putExtra("classifies", cBundle);
                        classifyIntent.putExtra("bundle", bundle);
                        classifyIntent.putExtra("fragment", ClassifyFragment.class);
                        // The activity starts the screen, so the result goes to the activity's
                        // onActivityResult under this request code, not to this fragment.
                        getActivity().startActivityForResult(classifyIntent, REQUEST_COMMODITYDETIAL_CODE);
                        mWindow.dismiss();
                    }
                });
                tvShadow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWindow.dismiss();
                    }
                });
                mWindow.setContentView(popView);
                mWindow.setFocusable(true);
                mWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

                TextView poptitle = popViewQuery.id(R.id.title).getTextView();
                poptitle.setText("商品分类");
                poptitle.setVisibility(View.VISIBLE);

                TextView addclose = popViewQuery.id(R.id.action_view).getTextView();
                addclose.setVisibility(View.VISIBLE);
                Drawable addIcon = MoneyTreeApplication.resources.getDrawable(R.drawable.icon_close_h);
                addIcon.setBounds(0, 0, addIcon.getMinimumWidth(), addIcon.getMinimumHeight());
                addclose.setCompoundDrawables(addIcon, null, null, null);
                addclose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWindow.dismiss();
                    }
                });


                // Shown at the top-left of llRoot's window with zero offset. With MATCH_PARENT
                // width and height it covers the whole window.
                mWindow.showAtLocation(llRoot, Gravity.TOP | Gravity.LEFT, 0, 0);

            }
        });

        // Both tab pages are inflated without a parent; TabVpAdapter attaches them to the
        // ViewPager when it needs them.
        view = inflater.inflate(R.layout.commodity_fragment, null);
        hotView = inflater.inflate(R.layout.commodityhot_fragment, null);

        aQuery = new AQuery(view);
        hotQuery = new AQuery(hotView);
        headView = inflater.inflate(R.layout.commodity_fragment_headview, null);


        AQuery headViewAquery = new AQuery(headView);

        mToTopView = aQuery.id(R.id.title_img).getImageView();
        mToTopView.setVisibility(View.GONE);
        hotTopView = hotQuery.id(R.id.title_img).getImageView();
        hotTopView.setVisibility(View.GONE);
        mViewPager = (ViewPager) headViewAquery.id(R.id.commodity_icon_viewpager).getView();
        // The banner is as wide as the screen and 19/50 of that in height. A 1080 px screen gives
        // 1080 * 19 / 50 = 410 px after integer division.
        mViewPager.getLayoutParams().width = MoneyTreeApplication.screenwidth;
        mViewPager.getLayoutParams().height = MoneyTreeApplication.screenwidth * 19 / 50;
        mSignLayout = (LinearLayout) headViewAquery.id(R.id.viewpager_sign).getView();
        purchaseInfoAutoText = (AutoTextView) headViewAquery.id(R.id.purchase_info).getView();
        ptrFrameLayout = (PtrFrameLayout) aQuery.id(R.id.commodity_ptrlayout).getView();
        ptrHotFrameLayout = (PtrFrameLayout) hotQuery.id(R.id.commodity_ptrlayout).getView();
        // Both pull layouts share one handler, which chooses the list to reload from is_hot rather
        // than from the frame that was pulled.
        ptrFrameLayout.setPtrHandler(ptrHandler);
        ptrHotFrameLayout.setPtrHandler(ptrHandler);

        mCommodityList = aQuery.id(R.id.commodity_list).getListView();
        hotListView = hotQuery.id(R.id.commodity_list).getListView();
        hotListView.setBackgroundDrawable(new ColorDrawable(getActivity().getResources().getColor(R.color.app_theme_write_bg)));


        mCommodityList.setOnScrollListener(onScrollListener);
        hotListView.setOnScrollListener(onScrollhotListener);
        mCommodityList.setDivider(null);
        hotListView.setDivider(null);

        // The header is added only to the recommended list, so the banner and ticker scroll with
        // that list and do not appear on the hot tab.
        mCommodityList.addHeaderView(headView);

        // Footers start hidden and become visible once a page response arrives or a load-more
        // begins.
        mFootView = new LoadMoreView(MoneyTreeApplication.app);
        mFootView.setVisibility(View.GONE);
        mCommodityList.addFooterView(mFootView);
        mHotFootView = new LoadMoreView(MoneyTreeApplication.app);
        mHotFootView.setVisibility(View.GONE);
        hotListView.addFooterView(mHotFootView);

        // The adapters get the same list objects the callbacks fill, so each callback only needs
        // notifyDataSetChanged.
        listAdapter = new CommodityListAdapter(getActivity(), commodities, this);
        hotAdapter = new CommodityListAdapter(getActivity(), hotcommodities, this);
        mCommodityList.setAdapter(listAdapter);
        hotListView.setAdapter(hotAdapter);
        mToTopView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Scrolls smoothly toward the top, then after 150 ms jumps to item 0 so the list
                // ends exactly at the top, and hides the button.
                mCommodityList.smoothScrollToPosition(0);
                mCommodityList.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mCommodityList.setSelection(0);
                        mToTopView.setVisibility(View.GONE);
                    }
                }, 150);

            }
        });
        hotTopView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hotListView.smoothScrollToPosition(0);
                hotListView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        hotListView.setSelection(0);
                        hotTopView.setVisibility(View.GONE);
                    }
                }, 150);

            }
        });
        //radiobutton
        tvRecom = (RadioButton) bQuery.id(R.id.tv_recom_buy).getButton();
        tvHot = (RadioButton) bQuery.id(R.id.tv_hot_best).getButton();

        radioGroup = (RadioGroup) bQuery.id(R.id.rg_tittle).getView();
        // Checking a radio button moves the pager and sets is_hot. The page listener below checks
        // the matching button again, and checking an already checked button changes nothing, so
        // the two controls do not loop.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.tv_recom_buy:
                        is_hot = false;
                        tabViewPager.setCurrentItem(0);
                        break;
                    case R.id.tv_hot_best:
                        is_hot = true;
                        tabViewPager.setCurrentItem(1);
                        break;
                    default:
                        break;
                }
            }
        });
        mViews.clear();
        mViews.add(view);
        mViews.add(hotView);
        tabVpAdapter = new TabVpAdapter(mViews);
        tabViewPager.setAdapter(tabVpAdapter);
        // Runs after setAdapter and before the page listener is attached. The initial check
        // therefore goes only through the radio listener, which selects page 0 and sets is_hot to
        // false.
        radioGroup.check(R.id.tv_recom_buy);
        tabViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        is_hot = false;
                        radioGroup.check(R.id.tv_recom_buy);
                        break;
                    case 1:
                        is_hot = true;
                        radioGroup.check(R.id.tv_hot_best);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Must come last, because it attaches listeners to mCommodityList and hotListView, which
        // are assigned above.
        setOnTouchListener();
        return mView;
    }


    /**
     * Both animations are loaded once in setOnTouchListener. The fade-out's end listener hides
     * both to-top buttons, whichever one was animated.
     */
    Animation topAlphaIn;
    Animation topAlphaOut;

    /**
     * Shows a to-top button when the finger drags a list down more than 30 px from where the move
     * began. It hides the button with a fade when the list reaches its first item or the finger
     * drags up more than 30 px. The listeners return false, so the list still scrolls normally.
     */
    private void setOnTouchListener() {
        if (mToTopView != null | hotTopView != null) {
            if (topAlphaIn == null)
                topAlphaIn = AnimationUtils.loadAnimation(MoneyTreeApplication.app, R.anim.list_tipper_in);
            if (topAlphaOut == null) {
                topAlphaOut = AnimationUtils.loadAnimation(MoneyTreeApplication.app, R.anim.list_tipper_out);
                topAlphaOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mToTopView != null)
                            mToTopView.setVisibility(View.GONE);
                        if (hotTopView != null) {
                            hotTopView.setVisibility(View.GONE);
                        }

                    }
                });
            }

        }
        mCommodityList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN:
                        // 10000 marks "no start point yet". DOWN and UP reset it, so each gesture
                        // measures from its own first MOVE.
                        lasty = 10000;
                        break;
                    case MotionEvent.ACTION_UP:
                        lasty = 10000;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int currY = (int) event.getY();
                        // The first MOVE of a gesture records the start y. Later moves compare
                        // against it without updating it, so dis is the total drag since then: a
                        // start of 200 and a current 240 give dis 40, which is above 30 and shows
                        // the button.
                        if (lasty == 10000) {
                            lasty = (int) event.getY();
                            break;
                        }
                        int dis = currY - lasty;
                        if (dis > 30
                                && mCommodityList.getSelectedItemPosition() != 0) {
                            if (!mToTopView.isShown()) {
                                mToTopView.startAnimation(topAlphaIn);
                                mToTopView.setVisibility(View.VISIBLE);
                            }
                        } else if ((mCommodityList.getFirstVisiblePosition() == 0 || dis < -30)
                                && mToTopView.isShown()
                                ) {
                            // Only the fade-out starts here; the button becomes GONE in the
                            // animation's end listener.
                            mToTopView.startAnimation(topAlphaOut);
                        }
                        break;

                }
                return false;
            }
        });
        // Same show/hide logic for the hot list, using its own start marker lastyh and its own
        // button.
        hotListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN:
                        lastyh = 10000;
                        break;
                    case MotionEvent.ACTION_UP:
                        lastyh = 10000;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int currY = (int) event.getY();
                        if (lastyh == 10000) {
                            lastyh = (int) event.getY();
                            break;
                        }
                        int dis = currY - lastyh;
                        if (dis > 30
                                && hotListView.getSelectedItemPosition() != 0) {
                            if (!hotTopView.isShown()) {
                                hotTopView.startAnimation(topAlphaIn);
                                hotTopView.setVisibility(View.VISIBLE);
                            }
                        } else if ((hotListView.getFirstVisiblePosition() == 0 || dis < -30)
                                && hotTopView.isShown()
                                ) {
                            hotTopView.startAnimation(topAlphaOut);
                        }
                        break;

                }
                return false;
            }
        });

    }

    int lastPosition = 0;
    /**
     * Start y of the current drag on the recommended list, or 10000 while none has been recorded.
     * lastyh plays the same role for the hot list.
     */
    int lasty = 10000;//数值大的正数也不可能是这样初始状态的,所以用来做初始值进行控制了
    int lastyh = 10000;//数值大的正数也不可能是这样初始状态的,所以用来做初始值进行控制了

    /**
     * Stops only the carousel task; onPause, which runs first, has already removed all three
     * tasks.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (handler != null) {
            handler.removeCallbacks(run);
        }
    }


    /**
     * Reposts the carousel after 4 s and the first poll after 5 minutes, then loads everything at
     * once. With a network the requests pass -1 as AQuery's cache argument; without one they pass
     * 0 and a toast reports the missing network. The lists use the current page counters and
     * isrefresh false, so results are appended.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(run, 4000);
        handler.postDelayed(requestPurchaseInfoRun, 300000);
        if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
            // Sort "1" with isHot false fills the recommended list; sort "2" with isHot true fills
            // the hot list.
            requestHotData(-1, false, pagerNum,"1",false);
            requestHotData(-1, false, pagerNumhot,"2",true);
            initViewPager(-1);
            requestPurchaseInfo(-1);
            initClassify(-1);
        } else {
            initViewPager(0);
            requestHotData(0, false, pagerNum,"1",false);
            requestHotData(0, false, pagerNumhot,"2",true);
            requestPurchaseInfo(0);
            initClassify(0);
            Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Removes all three tasks. onResume reposts the carousel and poll tasks, and the ticker
     * restarts when the next purchase-record response arrives.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            handler.removeCallbacks(run);
            handler.removeCallbacks(requestPurchaseInfoRun);
            handler.removeCallbacks(purhcaseInfoRollRun);
        }
    }

    /**
     * Besides removing the tasks, clears the recommended page's views and drops the reference to
     * it; onCreateView inflates a new one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (handler != null) {
            handler.removeCallbacks(run);
            handler.removeCallbacks(requestPurchaseInfoRun);
            handler.removeCallbacks(purhcaseInfoRollRun);
        }
        if (view != null) {
            if (view instanceof ViewGroup) {
                Utils.clearViews((ViewGroup) view);
            }
            view = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(run);
            handler.removeCallbacks(requestPurchaseInfoRun);
            handler.removeCallbacks(purhcaseInfoRollRun);
        }
    }


    /**
     * Fetches the placards and refills the shared placards list in place. requestValue is passed
     * straight through as AQuery's cache argument.
     */
    public void initViewPager(int requestValue) {
        String url = "http://api.moneytree.example/placard/index.json";
        HashMap<String, String> urlParams = new HashMap<>();
        urlParams.put("pageno", "1");
        urlParams.put("pagesize", "0");
        url = Utils.buildURL(urlParams, url);
        aQuery.ajax(url, PlacardRequest.class, requestValue, new AjaxCallback<PlacardRequest>() {
            @Override
            public void callback(String url, PlacardRequest request, AjaxStatus status) {
                super.callback(url, request, status);
                // Ends the recommended list's pull-refresh indicator on every response, including
                // a null one.
                ptrFrameLayout.refreshComplete();
                if (request != null) {
                    if (placards.size() > 0) {
                        placards.clear();
                    }
                    placards.addAll(request.getPlacards());
                    if (placards.size() > 0) {
                        // The adapter is built once. Later loads only notify it, because it was
                        // given this same placards list.
                        if (mViewPagerAdapter == null) {

                            mViewPagerAdapter = new CommodityThumbAdapter(getActivity(),
                                    placards, new CommodityThumbAdapter.onClickPlacardListener() {

                                @Override
                                public void clickPlacard(int position) {
                                    Analytic.onAnalyticEvent("poster_on_click");
                                    // Type 0 opens the placard value as a web address in
                                    // WebFragment inside StubActivity. Type 1 opens the detail
                                    // screen using the value as the item id. Any other type does
                                    // nothing.
                                    if (placards.get(position).getType() == 0) {
                                        Intent intent = new Intent(getActivity(), StubActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString(WebFragment.GOTOURL, placards.get(position).getValue());
                                        bundle.putString(WebFragment.TITLE, MoneyTreeApplication.resources.getString(R.string.app_name));
                                        intent.putExtra("bundle", bundle);
                                        intent.putExtra("fragment", WebFragment.class);
                                        startActivity(intent);
                                    } else if (placards.get(position).getType() == 1) {
                                        Intent intent = new Intent(getActivity(), StubActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt(CommodityDetialFragment.COMMODITY_REQUEST_TYPE, CommodityDetialFragment.COMMODITY_TYPE_PLACARD);
                                        bundle.putString(CommodityDetialFragment.COMMODITY_DETIAL_ID, String.valueOf(placards.get(position).getValue()));
                                        intent.putExtra("bundle", bundle);
                                        intent.putExtra("fragment", CommodityDetialFragment.class);
                                        getActivity().startActivityForResult(intent, REQUEST_COMMODITYDETIAL_CODE);
                                    }
                                }
                            });
                            mViewPager.setAdapter(mViewPagerAdapter);
                            mViewPager.setOnPageChangeListener(changeListener);
                        } else {
                            mViewPagerAdapter.notifyDataSetChanged();
                        }
                        // Rebuilds the dot row after every non-empty load.
                        initViewPagerPlan();
                    }
                }

            }
        }, new PlacardRequest());
    }

    /**
     * Rebuilds one dot per placard when there is more than one; with a single placard the existing
     * dots are left alone. The current dot is the pager item modulo the count, so 3 placards at
     * item 7 highlight dot 1.
     */
    public void initViewPagerPlan() {

        if (placards.size() > 1) {
            mSignLayout.removeAllViews();
            for (int i = 0; i < placards.size(); i++) {
                ImageView imageView = new ImageView(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (i != placards.size() - 1) {
                    // Puts a 5 dp gap after every dot but the last. dp2px(5) at density 2.0 gives
                    // 10 px.
                    params.rightMargin = dp2px(5);
                }
                if (i == mViewPager.getCurrentItem() % placards.size()) {
                    imageView.setImageResource(R.drawable.current_carouse);
                } else {
                    imageView.setImageResource(R.drawable.uncurrent_carouse);
                }
                mSignLayout.addView(imageView, params);
            }
        }
    }

    /**
     * Expects an index already reduced modulo the placard count. An index at or past the child
     * count leaves every dot unselected.
     */
    public void changeViewPagerPlan(int currentPosition) {
        if (mSignLayout.getChildCount() > 0) {
            for (int i = 0; i < mSignLayout.getChildCount(); i++) {
                if (i == currentPosition) {
                    ((ImageView) mSignLayout.getChildAt(i)).setImageResource(R.drawable.current_carouse);
                } else {
                    ((ImageView) mSignLayout.getChildAt(i)).setImageResource(R.drawable.uncurrent_carouse);
                }
            }
        }
    }

    private ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener() {

        // Restarting the delay here means the carousel waits a full 4 s after any page change,
        // manual or automatic.
        @Override
        public void onPageSelected(int position) {
            handler.removeCallbacks(run);
            handler.postDelayed(run, 4000);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            // onPageScrolled fires continuously while the pager moves, with position as the
            // left-hand page, so the dots follow the swipe. The size check avoids a modulo by
            // zero.
            if (placards.size() != 0) {
                changeViewPagerPlan(position % placards.size());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };


    /**
     * Calls ajaxCancel on aQuery, then loads pagerNum of sort 1 into the recommended list. The
     * isrefresh flag clears that list only when the new page has items.
     */
    public void requestCommodityData(int requestValue, final boolean isrefresh) {
        aQuery.ajaxCancel();
        String url = "https://api.moneytree.example/goods/list.json";
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", MoneyTreeApplication.user.getUid());
        params.put("token", MoneyTreeApplication.user.getToken());
        params.put("pageno", String.valueOf(pagerNum));
        params.put("pagesize", "10");
        params.put("sort", "1");
        url = Utils.buildURL(params, url);
        aQuery.ajax(url, CommodityListRequest.class, requestValue, new AjaxCallback<CommodityListRequest>() {

            @Override
            public void callback(String url, CommodityListRequest request, AjaxStatus status) {
                super.callback(url, request, status);
                ptrFrameLayout.refreshComplete();
                if (request != null) {
                    if (request.getCommodities().size() > 0) {
                        // The counter advances only on a page with items, so an empty page is
                        // requested again next time.
                        pagerNum++;

                        if (isrefresh) {
                            commodities.clear();
                        }
                        commodities.addAll(getTargetCommoditys(request.getCommodities()));
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    mFootView.setVisibility(View.VISIBLE);
                    mFootView.setLoadText(MoneyTreeApplication.resources.getString(R.string.load_expect));
                    mFootView.hideProgressBar();
                    // An empty page slides the list and hides the footer through finishPermit.
                    if (request.getCommodities().size() == 0) {

                        finishPermit(false);
                    }
                }
            }
        }, new CommodityListRequest());

    }

    /**
     * Load-more guards, one per list. Each is set when a load-more starts and cleared in the
     * response callback or on the offline path, so a second request cannot start while one is
     * pending.
     */
    private boolean isLoadingMore = false, isLoadingMorehot = false;

    /**
     * 最新数据滚动刷新监听
     */
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            int lastVisiblePosition = absListView.getLastVisiblePosition();
            Adapter adapter = absListView.getAdapter();

            // getAdapter includes the header and footer, so count - 1 is the footer. A load starts
            // on any scroll-state change while the footer is the last visible row.
            if (lastVisiblePosition == adapter.getCount() - 1 && !isLoadingMore) {
                isLoadingMore = true;
                if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
                    mFootView.setVisibility(View.VISIBLE);
                    mFootView.setLoadText(MoneyTreeApplication.resources.getString(R.string.load_more));
                    mFootView.showProgressBar();
                    requestHotData(-1, false, pagerNum,"1",false);
                } else {
                    Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                    mFootView.setVisibility(View.VISIBLE);
                    mFootView.setLoadText(MoneyTreeApplication.resources.getString(R.string.load_expect));
                    mFootView.hideProgressBar();
                    // Offline, the footer shows the idle text and is slid away through
                    // finishPermit, and the guard is cleared so a later scroll can retry.
                    finishPermit(false);
                    isLoadingMore = false;
                }
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };
    private ListView mCommodityList;
    private CommodityListAdapter listAdapter;
    private CommodityListAdapter hotAdapter;
    private PtrFrameLayout ptrHotFrameLayout;
    private AutoTextView purchaseInfoAutoText;
    private int currentPurchaseInfoIndex;
    private ListView hotListView;

    /**
     * 热门数据滚动刷新监听
     */
    private AbsListView.OnScrollListener onScrollhotListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            int lastVisiblePosition = absListView.getLastVisiblePosition();
            Adapter adapter = absListView.getAdapter();

            if (lastVisiblePosition == adapter.getCount() - 1 && !isLoadingMorehot) {
                isLoadingMorehot = true;
                if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
                    mHotFootView.setVisibility(View.VISIBLE);
                    mHotFootView.setLoadText(MoneyTreeApplication.resources.getString(R.string.load_more));
                    mHotFootView.showProgressBar();
                    requestHotData(-1, false, pagerNumhot,"2",true);
                } else {
                    Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                    mHotFootView.setVisibility(View.VISIBLE);
                    mHotFootView.setLoadText(MoneyTreeApplication.resources.getString(R.string.load_expect));
                    mHotFootView.hideProgressBar();
                    finishPermit(true);
                    isLoadingMorehot = false;
                }
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * Single loader for both lists. Sort and pageno go into the query, and isHot routes the result
     * to the hot or recommended list, page counter, adapter, guard and footer. isrefresh clears
     * the target list only when the new page has items, so an empty refresh keeps the old rows.
     */
    public void requestHotData(int requestValue, final boolean isrefresh, int pageno,String sort, final boolean isHot) {
        String url = "https://api.moneytree.example/goods/list.json";
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", MoneyTreeApplication.user.getUid());
        params.put("token", MoneyTreeApplication.user.getToken());
        params.put("pageno", pageno + "");
        params.put("pagesize", "10");
        params.put("sort", sort);
        url = Utils.buildURL(params, url);
        aQuery.ajax(url, CommodityListRequest.class, requestValue, new AjaxCallback<CommodityListRequest>() {
            @Override
            public void callback(String url, CommodityListRequest request, AjaxStatus status) {
                super.callback(url, request, status);
                // Only the hot layout's indicator is ended here. The recommended layout's
                // indicator is ended by the banner and purchase-record callbacks, which also run
                // on a refresh.
                ptrHotFrameLayout.refreshComplete();
                ptrHotFrameLayout.refreshComplete();
                if (request != null) {
                    Log.i("request", request + "");
                    if (request.getCommodities().size() > 0) {
                        if (isHot) {
                            pagerNumhot++;
                            if (isrefresh) {
                                hotcommodities.clear();
                            }
                            hotcommodities.addAll(getTargetCommoditys(request.getCommodities()));
                            if (hotAdapter != null) {
                                hotAdapter.notifyDataSetChanged();
                            }
                            isLoadingMorehot = false;
                        } else {
                            pagerNum++;
                            if (isrefresh) {
                                commodities.clear();
                            }
                            // Items with status 20 are filtered out before appending, so a 10-item
                            // page can add fewer rows.
                            commodities.addAll(getTargetCommoditys(request.getCommodities()));
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                            isLoadingMore = false;
                        }
                    }
                    // Every non-null response returns the matching footer to the idle text with
                    // its spinner hidden.
                    LoadMoreView footView = isHot ? mHotFootView : mFootView;
                    footView.setVisibility(View.VISIBLE);
                    footView.setLoadText(MoneyTreeApplication.resources.getString(R.string.load_expect));
                    footView.hideProgressBar();
                    if (request.getCommodities().size() == 0) {

                        finishPermit(isHot);
                    }
                } else if (isHot) {
                    isLoadingMorehot = false;
                } else {
                    isLoadingMore = false;
                }
            }
        }, new CommodityListRequest());

    }

    /*
      * 商品列表下拉刷新监听
    */
    private PtrHandler ptrHandler = new PtrHandler() {
        // The default check lets a pull begin only when the content cannot scroll further up.
        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
        }

        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {
            // Reloads the banner, resets the current tab's page counter to 1, and requests that
            // first page with isrefresh true so the visible list is replaced. It also reloads the
            // product classes.
            if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
                initViewPager(-1);
                if (is_hot) {
                    pagerNumhot = 1;
                    requestHotData(-1, true, pagerNumhot,"2",true);
                } else {
                    pagerNum = 1;
                    requestHotData(-1, true, pagerNum,"1",false);
                }
                initClassify(-1);
            } else {
                Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                // Offline, both indicators are ended, because the shared handler cannot tell which
                // frame was pulled.
                ptrFrameLayout.refreshComplete();
                ptrHotFrameLayout.refreshComplete();
            }

        }
    };


    /**
     * Fetches the 5 latest purchase records. requestValue is passed through as AQuery's cache
     * argument.
     */
    private void requestPurchaseInfo(int requestValue) {
        String url = "http://api.moneytree.example/marquee/list.json";
        HashMap<String, String> params = new HashMap<>();
        params.put("size", "5");
        url = Utils.buildURL(params, url);

        aQuery.ajax(url, PurchaseInfoRequest.class, requestValue, new AjaxCallback<PurchaseInfoRequest>() {

            @Override
            public void callback(String url, PurchaseInfoRequest request, AjaxStatus status) {
                super.callback(url, request, status);
                ptrFrameLayout.refreshComplete();
                if (request != null) {
                    // The list is replaced as a whole, and the index is set to size - 1 so the
                    // next roll tick starts at record 0.
                    purchaseInfos.clear();
                    purchaseInfos.addAll(request.getPurchaseInfos());
                    currentPurchaseInfoIndex = purchaseInfos.size() - 1;
                }
                // Runs on every response, including a null one. Removing before posting keeps a
                // single ticker chain, and the 0 delay shows the first record at once.
                handler.removeCallbacks(purhcaseInfoRollRun);
                handler.postDelayed(purhcaseInfoRollRun, 0);
            }
        }, new PurchaseInfoRequest());

    }

    /**
     * 推荐/热门切换页Adapter
     */
    class TabVpAdapter extends PagerAdapter {
        /**
         * Holds the same list object as mViews. Pages are pre-inflated views: instantiateItem adds
         * one to the pager and returns the view itself, and destroyItem removes it. Views are
         * never re-inflated, so a page keeps its scroll and data when it is added again.
         */
        public List<View> mListViews;

        public TabVpAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(mListViews.get(arg1));
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(mListViews.get(arg1), 0);
            return mListViews.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The object returned by instantiateItem is the page view, so identity comparison is
            // enough.
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * No pager state is saved, and restoreState ignores what it is given.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }

    /**
     * 抢购按钮点击监听
     *
     * @param commodity
     */
    @Override
    public void freePurchaseClick(CommodityDetial commodity) {
        // Opens the detail screen in StubActivity with the whole item serialized and the list
        // request type. The banner path passes only an id. The result goes to the activity under
        // REQUEST_COMMODITYDETIAL_CODE.
        Intent intent = new Intent(getActivity(), StubActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(CommodityDetialFragment.COMMODITY_REQUEST_TYPE, CommodityDetialFragment.COMMODITY_TYPE_COMMODITYLIST);
        bundle.putSerializable(CommodityDetialFragment.COMMODITY_DETIAL, commodity);
        intent.putExtra("bundle", bundle);
        intent.putExtra("fragment", CommodityDetialFragment.class);
        getActivity().startActivityForResult(intent, REQUEST_COMMODITYDETIAL_CODE);
    }


    public int dp2px(int value) {
        // Multiplies by the display density and truncates, so 5 dp at density 1.5 gives 7.5 and
        // then 7 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, MoneyTreeApplication.app.getResources().getDisplayMetrics());
    }

    /**
     * Waits 500 ms, then slides the chosen list down by its top y plus the footer height over 700
     * ms. At the end it hides the footer, clears the animation so the list snaps back, and
     * reattaches the list's scroll listener.
     */
    public void finishPermit(final boolean isHot) {
        final ListView listView = isHot ? hotListView : mCommodityList;
        final LoadMoreView footView = isHot ? mHotFootView : mFootView;
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The timer task runs on the Timer's thread. View work is posted to the UI thread,
                // and nothing happens if the fragment has no activity by then.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            float footY = listView.getY() + footView.getHeight();
                            Animation transAnim = new TranslateAnimation(0, 0, 0, footY);
                            transAnim.setDuration(700);
                            // fillAfter holds the list at its slid position until clearAnimation
                            // in the end listener.
                            transAnim.setFillAfter(true);
                            transAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    footView.setVisibility(View.GONE);
                                    listView.clearAnimation();
                                    // Reattaches the listener that 1173 removed, so load-more can
                                    // fire again.
                                    listView.setOnScrollListener(isHot ? onScrollhotListener : onScrollListener);
                                    timer.cancel();
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            listView.startAnimation(transAnim);
                        }
                    });

                }
            }
        };
        timer.schedule(task, 500);
        // Detached immediately, so no load-more request starts during the 500 ms wait or the
        // animation.
        listView.setOnScrollListener(null);
    }

    /**
     * 过滤掉状态为20的商品
     */
    public ArrayList<CommodityDetial> getTargetCommoditys(ArrayList<CommodityDetial> requestCommoditys) {
        // Filters non-empty input in place and returns that same list object; empty input returns
        // a new empty list. Statuses [10, 20, 30] become [10, 30]. Removing through the iterator
        // avoids a ConcurrentModificationException.
        ArrayList<CommodityDetial> commodityArrayList = new ArrayList<>();
        if (requestCommoditys.size() > 0) {
            commodityArrayList = requestCommoditys;
        }
        Iterator<CommodityDetial> iterator = commodityArrayList.iterator();
        while (iterator.hasNext()) {
            Commodity commodity = iterator.next();
            if (commodity.getStatus() == 20) {
                iterator.remove();
            }
        }
        return commodityArrayList;
    }

    /**
     * Built by initClassify and read by the popup when it opens; infos is also serialized into the
     * class screen's intent.
     */
    private ClassifyAdapter classifyAdapter;
    private ArrayList<ClassifyInfo> infos;

    /**
     * Fetches up to 99 classes. infos and the adapter are replaced only when the result is
     * non-empty; otherwise the earlier ones stay. A popup that is already open keeps the adapter
     * it was given.
     */
    private void initClassify(int reqValue) {
        String url = "http://api.moneytree.example/goodsclass/list.json";
        HashMap<String, String> urlParams = new HashMap<>();
        urlParams.put("pageno", "1");
        urlParams.put("pagesize", "99");
        url = Utils.buildURL(urlParams, url);
        aQuery.ajax(url, ClassifyRequest.class, reqValue, new AjaxCallback<ClassifyRequest>() {
            @Override
            public void callback(String url, ClassifyRequest request, AjaxStatus status) {
                super.callback(url, request, status);
                if (request != null && request.getClassifes() != null && request.getClassifes().size() > 0) {
                    infos = request.getClassifes();
                    classifyAdapter = new ClassifyAdapter(getActivity(), infos);
                }
            }
        }, new ClassifyRequest());
    }

    /**
     * 收货地址列表
     */
    public static class AddressListFragment extends Fragment {
        /**
         * The mode decides what a row click does: edit and long-press delete in EDIT_MODE, choose
         * a default address otherwise.
         */
        public static final int EDIT_MODE = 0;
        public static final int SELECT_MODE = 1;
        private TextView actionView;
        private View emptyView;
        AddressAdapter mAdapter;
        private RecyclerView mAddressListView;
        private AQuery mAquery;
        private OnFragmentInteractionListener mListener;
        private int mode;
        /**
         * Shared with AddressAdapter and mutated in place by the load and delete callbacks.
         */
        ArrayList<Address> datas = new ArrayList<>();

        /**
         * Must be used to create the fragment, because onCreate reads mode from the arguments
         * bundle.
         */
        public static AddressListFragment newInstance(int mode) {
            AddressListFragment fragment = new AddressListFragment();
            Bundle args = new Bundle();
            args.putInt("mode", mode);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mode = getArguments().getInt("mode");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_address_list, null);
            mAquery = new AQuery(view);
            mAquery.id(R.id.title).text(R.string.address);
            actionView = mAquery.id(R.id.action_view).getTextView();
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(R.string.add);
            emptyView = mAquery.id(R.id.empty_view).getView();
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adding is capped at 5 addresses, counted from the currently loaded list. The
                    // add itself is left to the host through the "addAddress" event.
                    if (!NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
                        Toast.makeText(MoneyTreeApplication.app, R.string.no_network, Toast.LENGTH_SHORT).show();
                    } else if (datas.size() >= 5) {
                        Toast.makeText(MoneyTreeApplication.app, "最多添加5条收货地址!", Toast.LENGTH_SHORT).show();
                    } else {
                        mListener.onFragmentInteraction("addAddress", null);
                    }
                }
            });
            mAddressListView = (RecyclerView) mAquery.id(R.id.address_listview).getView();
            mAddressListView.setItemAnimator(new DefaultItemAnimator());
            mAddressListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            mAddressListView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
            // Click handlers are attached per mode when each holder is created. The row position
            // is read only at click time through getPosition, so it reflects removals made since.
            mAdapter = new AddressAdapter(datas, mode) {
                @Override
                public AddressAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                    final AddressAdapter.ViewHolder vh = super.onCreateViewHolder(viewGroup, i);
                    if (AddressListFragment.this.mode == EDIT_MODE) {
                        // 编辑模式：点击修改，长按删除
                        vh.mItemRoot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int position = vh.getPosition();
                                if (AddressListFragment.this.mode == EDIT_MODE) {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("address", AddressListFragment.this.datas.get(position));
                                    if (AddressListFragment.this.mListener != null) {
                                        AddressListFragment.this.mListener.onFragmentInteraction("updateAddress", bundle);
                                    }
                                }
                            }
                        });
                        vh.mItemRoot.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // The position is captured at long-press, and confirming the
                                // dialog deletes that index.
                                final int position = vh.getPosition();
                                DialogMag.buildEnsureDialog(getActivity(),
                                        MoneyTreeApplication.app.getString(R.string.prompt),
                                        "确定要删除吗？",
                                        new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteAddress(position);
                                    }
                                }).show();
                                return true;
                            }
                        });
                    } else {
                        // 选择模式：点击设为默认地址
                        vh.mItemRoot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int position = vh.getPosition();
                                Address address = AddressListFragment.this.datas.get(position);
                                setDefaultAddress(address.getId());
                            }
                        });
                    }
                    return vh;
                }
            };
            mAddressListView.setAdapter(mAdapter);
            getAddressList();
            return view;
        }

        /**
         * Sends the id of the address at index. On status 200 it removes that index locally with a
         * removal animation and shows the empty view once the last address is gone.
         */
        private void deleteAddress(final int index) {
            HashMap<String, String> params = new HashMap<>();
            params.put("uid", MoneyTreeApplication.user.getUid());
            params.put("token", MoneyTreeApplication.user.getToken());
            params.put("ids", String.valueOf(datas.get(index).getId()));
            mAquery.ajax(Utils.buildURL(params, "https://api.moneytree.example/v/address/delete.json"), BaseJsonRequest.class,
                    new AjaxCallback<BaseJsonRequest>() {
                @Override
                public void callback(String url, BaseJsonRequest object, AjaxStatus status) {
                    super.callback(url, object, status);
                    if (object != null && object.getStatus() == 200) {
                        Toast.makeText(MoneyTreeApplication.app, "删除地址成功!", Toast.LENGTH_SHORT).show();
                        datas.remove(index);
                        mAdapter.notifyItemRemoved(index);
                        if (datas.size() == 0) {
                            showEmptyView();
                        }
                    } else {
                        Toast.makeText(MoneyTreeApplication.app, "删除地址失败!", Toast.LENGTH_SHORT).show();
                    }
                }
            }, new BaseJsonRequest() {
                // Parsing is handed to parseBaseConstructure from BaseJsonRequest, and the status
                // checked in the callback is read from the result.
                @Override
                public void parse(JSONObject json) {
                    parseBaseConstructure(json);
                }
            });
        }

        /**
         * On success, finds the loaded address with this id and passes it to the host as
         * "select_address". If none matches, it falls back to the first loaded address.
         */
        private void setDefaultAddress(final int id) {
            HashMap<String, String> params = new HashMap<>();
            params.put("uid", MoneyTreeApplication.user.getUid());
            params.put("token", MoneyTreeApplication.user.getToken());
            params.put("id", String.valueOf(id));
            mAquery.ajax(Utils.buildURL(params, "https://api.moneytree.example//v/address/default.json"),
                    BaseJsonRequest.class, new AjaxCallback<BaseJsonRequest>() {
                @Override
                public void callback(String url, BaseJsonRequest object, AjaxStatus status) {
                    super.callback(url, object, status);
                    if (object != null && object.getStatus() == 200) {
                        Toast.makeText(MoneyTreeApplication.app, "设置收货地址成功!", Toast.LENGTH_SHORT).show();
                        Address selected = datas.get(0);
                        for (Address address : datas) {
                            if (address.getId() == id) {
                                selected = address;
                                break;
                            }
                        }
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("address", selected);
                        if (mListener != null) {
                            mListener.onFragmentInteraction("select_address", bundle);
                        }
                    } else {
                        Toast.makeText(MoneyTreeApplication.app, "设置失败!", Toast.LENGTH_SHORT).show();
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
         * On status 200, shows the empty view or the list depending on size, then replaces datas
         * in place and refreshes the adapter. Any other response leaves the data and visibility as
         * they were.
         */
        private void getAddressList() {
            HashMap<String, String> params = new HashMap<>();
            params.put("uid", MoneyTreeApplication.user.getUid());
            params.put("token", MoneyTreeApplication.user.getToken());
            mAquery.ajax(Utils.buildURL(params, "https://api.moneytree.example/v/address/list.json"),
                    AddressListRequest.class, new AjaxCallback<AddressListRequest>() {
                @Override
                public void callback(String url, AddressListRequest object, AjaxStatus status) {
                    super.callback(url, object, status);
                    if (object != null && object.getStatus() == 200) {
                        if (object.getList().size() == 0) {
                            showEmptyView();
                        } else {
                            showAddressView();
                        }
                        datas.clear();
                        datas.addAll(object.getList());
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }, new AddressListRequest());
        }

        private void showEmptyView() {
            emptyView.setVisibility(View.VISIBLE);
            mAddressListView.setVisibility(View.GONE);
        }

        private void showAddressView() {
            emptyView.setVisibility(View.GONE);
            mAddressListView.setVisibility(View.VISIBLE);
        }

        /**
         * The host activity must implement OnFragmentInteractionListener; otherwise the cast
         * failure is rethrown with a message naming the activity.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mListener = (OnFragmentInteractionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
            }
        }

        @Override
        public void onDetach() {
            // Cleared so callbacks that arrive after detach do not reach the old activity; the
            // edit-click and default-address paths check it for null.
            super.onDetach();
            mListener = null;
        }

        /**
         * Lets the host reload the list, for example after an address was added or edited
         * elsewhere.
         */
        public void update() {
            getAddressList();
        }
    }

}
