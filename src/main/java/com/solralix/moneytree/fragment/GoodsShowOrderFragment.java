/*
 * Shows a paged, pull-to-refresh list of user posts for one goods item, each row with avatar,
 * name, time, address and a grid of photo thumbnails. onCreateView wires up the list, footer,
 * adapter and pull handler, then requests the first page. loadData fetches the page numbered by
 * pagerNum, parses it through ShowOrderListRequest, and appends it to the shared sunInfos list
 * that the adapter reads directly; a refresh replaces the list instead. Pulling down resets
 * pagerNum to 1, and scrolling to the footer asks for the next page, guarded by isLoadingMore. An
 * empty page or a missing network runs finishPermit, which slides the list down, hides the footer
 * and reattaches the scroll listener.
 */
package com.solralix.moneytree.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.moneytree.entity.SunInfo;
import com.solralix.moneytree.widget.LoadMoreView;
import com.solralix.request.BaseJsonRequest;
import com.solralix.util.Imagepager.ImagePagerActivity;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lint's fragment-constructor check is silenced because a Bundle-taking constructor exists beside
 * the no-argument one the system uses to rebuild the fragment; goodsId still comes from the kept
 * arguments either way.
 */
@SuppressLint("ValidFragment")
public class GoodsShowOrderFragment extends Fragment {

    private AQuery mAquery;

    // 分享晒单列表
    private ListView showOrderListView;
    private LoadMoreView mFootView;
    private PtrFrameLayout ptrFrameLayout;
    private ShowOrderListAdapter showOrderListAdapter;
    /**
     * The adapter is given this same list instance, so rows added here appear after
     * notifyDataSetChanged; reassigning the field would detach it from the adapter.
     */
    private ArrayList<SunInfo> sunInfos = new ArrayList<>();

    private ArrayList<SunInfo> list = new ArrayList<>();
    /**
     * Next page to request: starts at 1, advances only when a page returns rows, and is reset to 1
     * by pull-to-refresh.
     */
    private int pagerNum = 1;
    /**
     * Sent as the goodsId query parameter; null when no arguments were given.
     */
    private String goodsId;

    public GoodsShowOrderFragment() {
    }

    /**
     * Keeps the bundle as its arguments, so the system can make the fragment again; with a null
     * bundle goodsId stays null.
     */
    public GoodsShowOrderFragment(Bundle bundle) {
        setArguments(bundle);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the no-argument constructor was used without setArguments.
        if (getArguments() != null) {
            goodsId = getArguments().getString("goodsId");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable
    ViewGroup container, @Nullable
    Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.base_list,
                container, false);

        // Keeps the container's descendants, this list and its rows' grids among them, from taking
        // focus.
        container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        mAquery = new AQuery(rootView);
        showOrderListView = mAquery.id(R.id.common_list).getListView();

        showOrderListView.setOnScrollListener(onScrollListener);
        showOrderListView.setDivider(null);

        mAquery.id(R.id.title).getTextView().setText("用户晒单");

        // The footer starts hidden and is added before setAdapter, so the list wraps the adapter
        // with it and the footer counts as the last position.
        mFootView = new LoadMoreView(MoneyTreeApplication.app);
        mFootView.setVisibility(View.GONE);
        showOrderListView.addFooterView(mFootView);


        showOrderListAdapter = new ShowOrderListAdapter(getActivity(),
                sunInfos);
        showOrderListView.setAdapter(showOrderListAdapter);

        ptrFrameLayout = (PtrFrameLayout) mAquery.id(R.id.base_ptrlayout)
                .getView();
        ptrFrameLayout.setPtrHandler(ptrHandler);

        // The first page is requested when the view is created with no rows yet.
        if (sunInfos.isEmpty()) {
            loadData(-1, true);
        }

        return rootView;
    }

    /**
     * requestValue is handed unchanged to the ajax call, and every caller passes -1; isRefresh
     * decides in the callback whether the returned rows replace or extend sunInfos.
     */
    public void loadData(int requestValue, final boolean isRefresh) {
        String URL = "http://api.service.example/shai/goodsShowList.json";
        HashMap<String, String> params = new HashMap<>();
        params.put("goodsId", goodsId);
        params.put("pageno", pagerNum + "");
        // Appends goodsId and pageno as query parameters to the base URL.
        URL = Utils.buildURL(params, URL);
        Log.i("WHW", URL);
        mAquery.ajax(URL, ShowOrderListRequest.class, requestValue,
                new AjaxCallback<ShowOrderListRequest>() {

                    @Override
                    public void callback(String url,
                                         ShowOrderListRequest object, AjaxStatus status) {
                        super.callback(url, object, status);

                        // Runs on every response, failed ones included, so the pull header always
                        // closes.
                        ptrFrameLayout.refreshComplete();
                        // A null object leaves the rows and footer as they were.
                        if (object != null) {
                            if (object.getSunInfos().size() > 0) {
                                // Example: page 1 returns 10 rows, pagerNum becomes 2, and the
                                // next scroll to the footer asks for pageno=2.
                                pagerNum++;
                                if (isRefresh) {
                                    // Clearing only after new rows arrive keeps the old rows on
                                    // screen until their replacement is ready.
                                    sunInfos.clear();
                                }
                                sunInfos.addAll(object.getSunInfos());
                                if (showOrderListAdapter != null) {
                                    showOrderListAdapter.notifyDataSetChanged();
                                }
                                // The load-more guard reopens here, and only after a non-empty
                                // page.
                                isLoadingMore = false;
                            }
                            mFootView.setVisibility(View.VISIBLE);
                            mFootView.setLoadText(MoneyTreeApplication.resources.getString(R.string.load_expect));
                            mFootView.hideProgressBar();
                            // An empty page is read as the end of the list and starts the footer
                            // slide-out.
                            if (object.getSunInfos().size() == 0) {
                                finishPermit();
                            }
                        }
                    }

                }, new ShowOrderListRequest());
    }

    /**
     * Fills its own list from the "list" array of the object that parseBaseConstructure leaves in
     * availableJsonObject; loadData reads the result through getSunInfos.
     */
    public class ShowOrderListRequest extends BaseJsonRequest {

        private ArrayList<SunInfo> sunInfos = new ArrayList<>();

        public ArrayList<SunInfo> getSunInfos() {
            return sunInfos;
        }

        @Override
        public void parse(JSONObject json) {
            parseBaseConstructure(json);
            // With no usable body the list stays empty, which the callback treats as an empty
            // page.
            if (availableJsonObject != null) {
                JSONArray jsonArray = availableJsonObject.optJSONArray("list");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        SunInfo sunInfo = new SunInfo();
                        sunInfo.fillThis(jsonArray.optJSONObject(i));
                        sunInfos.add(sunInfo);
                    }
                }
            }
        }
    }

    private PtrHandler ptrHandler = new PtrHandler() {
        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout,
                                         View content, View header) {
            // Pull-to-refresh may start only when the list content is scrolled to its top.
            return PtrDefaultHandler.checkContentCanBePulledDown(
                    ptrFrameLayout, content, header);
        }

        @Override
        public void onRefreshBegin(final PtrFrameLayout frame) {

            if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
                // The page resets to 1 and isRefresh is true, so the callback replaces the rows
                // with page 1.
                pagerNum = 1;
                loadData(-1, true);
            } else {
                Toast.makeText(
                        MoneyTreeApplication.app,
                        MoneyTreeApplication.app.getResources().getString(
                                R.string.no_network), Toast.LENGTH_SHORT)
                        .show();
                // Without network the header is closed at once, since no callback will close it.
                ptrFrameLayout.refreshComplete();
            }

        }
    };

    /**
     * Set when a scroll-triggered load starts and cleared in the callback, so repeated
     * scroll-state changes at the bottom start one load at a time.
     */
    private boolean isLoadingMore = false;
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Checked on each scroll-state change, not on every scroll movement, because onScroll
            // is left empty.
            int position = absListView.getLastVisiblePosition();
            Adapter adapter = absListView.getAdapter();
            // The adapter seen here includes the footer. With 10 rows the count is 11, so a load
            // starts when position 10, the footer, is the last one visible.
            if (position == adapter.getCount() - 1 && !isLoadingMore) {
                isLoadingMore = true;
                if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
                    mFootView.setVisibility(View.VISIBLE);
                    mFootView.setLoadText(MoneyTreeApplication.resources
                            .getString(R.string.load_more));
                    mFootView.showProgressBar();
                    loadData(-1, false);
                } else {
                    Toast.makeText(
                            MoneyTreeApplication.app,
                            MoneyTreeApplication.app.getResources().getString(
                                    R.string.no_network), Toast.LENGTH_SHORT)
                            .show();
                    mFootView.setVisibility(View.VISIBLE);
                    mFootView.setLoadText("");
                    mFootView.hideProgressBar();
                    // Offline, the footer gets empty text and the slide-out runs instead of a
                    // load.
                    finishPermit();

                }
            }
        }
    };

    /**
     * Waits 500 ms on a Timer, then on the UI thread slides the whole list down over 700 ms and
     * holds it there (fillAfter) until the end. At the end it hides the footer, clears the
     * animation, restores the scroll listener and cancels the timer. The listener is removed
     * straight after scheduling, so no load can start during the delay or the slide.
     */
    public void finishPermit() {
        Timer timer = new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The timer thread may fire after the fragment has left its activity; then nothing
                // is animated.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a list at y 0 with a 120 px footer slides 120 px.
                        float distance = showOrderListView.getY()
                                + mFootView.getHeight();
                        Animation animation = new TranslateAnimation(0, 0, 0,
                                distance);
                        animation.setDuration(700);
                        animation.setFillAfter(true);
                        animation
                                .setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(
                                            Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(
                                            Animation animation) {
                                        mFootView.setVisibility(View.GONE);
                                        showOrderListView.clearAnimation();
                                        showOrderListView
                                                .setOnScrollListener(onScrollListener);
                                        // Cancelling ends the timer's background thread once the
                                        // one task is done.
                                        timer.cancel();
                                    }

                                    @Override
                                    public void onAnimationRepeat(
                                            Animation animation) {

                                    }
                                });
                        showOrderListView.startAnimation(animation);

                    }
                });
            }
        };
        timer.schedule(task, 500);
        showOrderListView.setOnScrollListener(null);
    }


    /**
     * Binds one post per row from the list shared with the fragment, giving each row its own
     * thumbnail grid adapter.
     */
    public class ShowOrderListAdapter extends BaseAdapter {
        private Context mContext;

        private ArrayList<SunInfo> sunInfos = new ArrayList<>();

        public ShowOrderListAdapter(Context mContext, ArrayList<SunInfo> mSunInfos) {
            this.mContext = mContext;
            sunInfos = mSunInfos;
        }

        @Override
        public int getCount() {
            return sunInfos.size();
        }

        @Override
        public Object getItem(int i) {
            // getItem and getItemId both return the position, not the SunInfo.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            SunInfo tmpSunInfo = sunInfos.get(i);

            ViewHolder holder;
            // Recycled rows reuse the cached ViewHolder, so findViewById runs only when a row is
            // first inflated.
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(MoneyTreeApplication.app,
                        R.layout.goods_show_item, null);
                holder.sunUserIcon = (ImageView) view
                        .findViewById(R.id.sun_user_icon);
                holder.sunUserName = (TextView) view
                        .findViewById(R.id.sun_user_name);
                holder.sunUsertime = (TextView) view
                        .findViewById(R.id.sun_user_time);
                holder.sunUserIconpositon = (TextView) view
                        .findViewById(R.id.sun_user_position);
                holder.sunUserGridView = (GridView) view
                        .findViewById(R.id.sun_user_gridview);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();

            }
            // The avatar URL asks for a picture 50 dp tall, converted to pixels for this screen.
            String tmpUrl = Utils.getRectHeightPicture(
                    String.valueOf(tmpSunInfo.getUserHead()),
                    Utils.dip2px(MoneyTreeApplication.app, 50), ".png");
            Picasso.with(MoneyTreeApplication.app).load(tmpUrl)
                    .transform(new Transformation() {

                        @Override
                        public Bitmap transform(Bitmap source) {
                            // The rounded copy is returned and the source recycled, as Picasso
                            // expects of a transformation that returns a new bitmap.
                            Bitmap bmp = Utils.getRoundedCornerBitmap(source);
                            if (source != null && !source.isRecycled()) {
                                source.recycle();
                            }
                            return bmp;
                        }

                        @Override
                        public String key() {
                            return "";
                        }

                    }).placeholder(R.drawable.default_icon)
                    .into(holder.sunUserIcon);
            // Falls back to the mobile number when the name is null, empty or the literal text
            // "null".
            if (tmpSunInfo.getUserName() == null
                    || "".equals(tmpSunInfo.getUserName())
                    || "null".equals(tmpSunInfo.getUserName())) {
                holder.sunUserName.setText(tmpSunInfo.getMobile());
            } else {
                holder.sunUserName.setText(tmpSunInfo.getUserName());
            }
            holder.sunUsertime.setText(Utils.getBeforeTimeChinese(tmpSunInfo
                    .getCreateTime()));
            holder.sunUserIconpositon.setText(tmpSunInfo.getAddress());
            // Photo ids are comma separated; for example "a,b" gives two thumbnails.
            String[] pids = tmpSunInfo.getPids().split(",");
            // A fresh grid adapter is built on every bind, so a recycled row never shows the
            // previous post's photos.
            holder.sunUserGridView.setAdapter(new sunGridAdapter(pids));
            return view;
        }

        /**
         * Shows one post's photo ids as square thumbnails, and opens the image pager at the tapped
         * one.
         */
        private class sunGridAdapter extends BaseAdapter {
            private String[] pids;

            private ArrayList<String> imagesUrl = new ArrayList<>();

            public sunGridAdapter(String[] pids) {
                this.pids = pids;
            }

            @Override
            public int getCount() {
                return pids.length;
            }

            @Override
            public Object getItem(int i) {
                return i;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A new cell is inflated every time; the recycled view passed in is not used.
                ViewPidHolder holder = new ViewPidHolder();
                view = View.inflate(MoneyTreeApplication.app,
                        R.layout.sun_user_layout, null);
                holder.sunUserItem = (ImageView) view
                        .findViewById(R.id.sun_user_image);
                // square thumbnail: a third of the screen width minus spacing
                int width = (MoneyTreeApplication.screenwidth * 2 - 84) / 6;
                // Example: a 1080 px screen gives (2160 − 84) / 6 = 346 px for both width and
                // height.
                holder.sunUserItem.getLayoutParams().width = width;
                holder.sunUserItem.getLayoutParams().height = width;
                // The thumbnail loads the picture sized to the full screen width, the same URL the
                // pager receives.
                String tmpUrlStr = Utils.getRectWidthPicture(pids[i],
                        MoneyTreeApplication.screenwidth, ".jpg");
                Picasso.with(MoneyTreeApplication.app).load(tmpUrlStr)
                        .into(holder.sunUserItem);
                // The list of all this post's URLs is rebuilt in pid order on each cell, so index
                // i in it is this cell's picture.
                imagesUrl.clear();
                for (int j = 0; j < pids.length; j++) {
                    tmpUrlStr = Utils.getRectWidthPicture(pids[j],
                            MoneyTreeApplication.screenwidth, ".jpg");
                    imagesUrl.add(tmpUrlStr);
                }
                holder.sunUserItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),
                                ImagePagerActivity.class);
                        intent.putExtra("image_urls", imagesUrl);
                        // The pager opens at the tapped cell's position in the URL list.
                        intent.putExtra("image_index", i);

                        startActivity(intent);
                    }
                });

                return view;
            }

            class ViewPidHolder {
                ImageView sunUserItem;
            }

        }

        /**
         * Caches the row's child views in the row's tag so rebinding skips the lookups.
         */
        class ViewHolder {
            ImageView sunUserIcon;

            TextView sunUserName;

            TextView sunUsertime;

            TextView sunUserIconpositon;

            GridView sunUserGridView;
        }
    }

}
