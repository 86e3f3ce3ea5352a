/*
 * Shows a paged, pull-to-refresh list of goods for the class id given in the arguments, fetched
 * with AQuery as CommodityListRequest pages of 20. Pull-to-refresh reloads from page 1, and
 * scrolling to the last row requests the next page. The isLoading and listHasNodata flags stop
 * overlapping and extra requests. The scroll observer also reports scroll distance and scroll
 * state to the host activity, which must implement OnFragmentInteractionListener. Tapping free
 * purchase opens CommodityDetialFragment in StubActivity.
 */
package com.solralix.moneytree.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.moneytree.StubActivity;
import com.solralix.moneytree.adapter.CommodityListAdapter;
import com.solralix.moneytree.entity.Commodity;
import com.solralix.moneytree.entity.CommodityDetial;
import com.solralix.request.impl.CommodityListRequest;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;
import com.solralix.util.dLog;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class ClassifyFragment extends Fragment {
    /**
     * The fragment argument holding the classify id.
     */
    public static final String ARG_CLASSIFY_ID = "classify_id";
    private ListView mCommodityList;
    private AQuery mQeury;
    /**
     * Read in onCreateView; the URL filter is added only when this is above -1.
     */
    private int mClassifyId;
    private CommodityListAdapter listAdapter;
    private OnFragmentInteractionListener mListener;
    private View headView;
    private PtrFrameLayout ptrFrameLayout;
    private TextView mFootView;
    private String Tag = "ClassifyFragment";
    private ArrayList<CommodityDetial> commodities = new ArrayList<CommodityDetial>();
    /**
     * The page number sent next. A refresh sets it to 1, and each non-empty response adds 1.
     */
    private int pagerNum = 0;
    /**
     * Set when a page is empty or the total list has fewer than 10 items. Further non-refresh
     * loads then only show the footer text, and a pull-to-refresh clears the flag.
     */
    private boolean listHasNodata = false;  //List 没有数据的标志
    /**
     * Blocks new requests until the current callback has run, which stops repeated onScroll calls
     * at the bottom from sending duplicate requests.
     */
    private boolean isLoading = false;

    public ClassifyFragment(Bundle bundle) {
        setArguments(bundle);
    }

    public ClassifyFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_classify, null);
        // getArguments must be set, so the no-argument constructor is only usable if arguments are
        // added before the view is created.
        mClassifyId = getArguments().getInt(ARG_CLASSIFY_ID);
        mQeury = new AQuery(v);
        mCommodityList = mQeury.id(R.id.lv_classifies).getListView();
        ptrFrameLayout = (PtrFrameLayout) mQeury.id(R.id.commodity_ptrlayout).getView();
        ptrFrameLayout.setPtrHandler(ptrHandler);

        headView = new View(getActivity());
        // The same 50 dp, full-width params are used by both the blank header and the footer text.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dip2px(getActivity(), 50));
        headView.setLayoutParams(layoutParams);
        mCommodityList.addHeaderView(headView);

        mFootView = new TextView(MoneyTreeApplication.app);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(layoutParams);
        mCommodityList.addFooterView(mFootView);
        listAdapter = new CommodityListAdapter(getActivity(),
                commodities, new CommodityListAdapter.OnFreePurchaseListener() {
            @Override
            public void freePurchaseClick(CommodityDetial commodity) {
                Intent intent = new Intent(getActivity(), StubActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt(CommodityDetialFragment.COMMODITY_REQUEST_TYPE,
                        CommodityDetialFragment.COMMODITY_TYPE_COMMODITYLIST);
                bundle.putSerializable(CommodityDetialFragment.COMMODITY_DETIAL, commodity);
                intent.putExtra("bundle", bundle);
                intent.putExtra("fragment", CommodityDetialFragment.class);
                // Started through the activity, so the result goes to the activity's
                // onActivityResult with CommodityFragment's request code.
                getActivity().startActivityForResult(intent, CommodityFragment.REQUEST_COMMODITYDETIAL_CODE);
            }
        });
        mCommodityList.setAdapter(listAdapter);
        mCommodityList.setOnScrollListener(new ListViewScrollObserver());
        loadData(true);

        return v;
    }

    private void loadData(boolean isRefesh) {
        // Passes cacheTime -1 when a network is available and 0 when it is not, and the footer
        // text changes to match.
        if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
            mFootView.setText(MoneyTreeApplication.resources.getString(R.string.load_more));
            requestDate(-1, isRefesh);
        } else {
            Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            requestDate(0, isRefesh);
            mFootView.setText(MoneyTreeApplication.resources.getString(R.string.load_expect));
        }

    }

    private void requestDate(int cacheTime, final boolean isRefresh) {
        if (!isLoading) {
            // A refresh always goes ahead; paging stops once the end of the list has been seen.
            if (listHasNodata && !isRefresh) {
                mFootView.setText("没有更多了哦");
                return;
            }
            if (isRefresh) {
                pagerNum = 1;
            }
            isLoading = true;
           String netURL = "http://api.shop.example/goods/list.json";
            HashMap<String, String> params = new HashMap<String, String>();
            // Only a negative id omits the class filter. Arguments without an id give 0, which is
            // still sent as goodsclassid=0.
            if (mClassifyId > -1) {
                params.put("goodsclassid", mClassifyId + "");
            }

            // pagesize is fixed at 20, and pageno is the counter from pagerNum.
            params.put("pageno", String.valueOf(pagerNum));
            params.put("pagesize", 20 + "");
            netURL = Utils.buildURL(params, netURL);
            dLog.d(Tag, netURL);
            mQeury.ajax(netURL, CommodityListRequest.class, cacheTime, new AjaxCallback<CommodityListRequest>() {
                @Override
                public void callback(String url, CommodityListRequest object, AjaxStatus status) {
                    super.callback(url, object, status);
                    // The pull header is closed for every response, including a null result;
                    // isLoading is cleared at the end in all cases.
                    ptrFrameLayout.refreshComplete();
                    if (object != null) {
                        if (object.getCommodities().size() > 0) {
                            // Old items are cleared only when the new page has data, so a refresh
                            // that returns nothing keeps the current list.
                            if (isRefresh) {
                                commodities.clear();
                            }
                            commodities.addAll(getTargetCommodities(object.getCommodities()));
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                            pagerNum++;
                            // Counts the whole accumulated list, not this page. For example, a
                            // first page of 8 usable items ends paging, but a second page of 3
                            // added to 20 does not.
                            if (commodities.size() < 10) {
                                mFootView.setText("没有更多了哦");
                                listHasNodata = true;
                            }
                        } else {
                            mFootView.setText("没有更多了哦");
                            listHasNodata = true;
                        }

                    }
                    isLoading = false;

                }
            }, new CommodityListRequest());
        }

    }

    /**
     * Allows a pull only when the list content is scrolled to the top. Without a network the pull
     * is closed at once and nothing is reloaded.
     */
    private PtrHandler ptrHandler = new PtrHandler() {
        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
        }

        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {
            if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
                listHasNodata = false;
                loadData(true);
            } else {
                Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                ptrFrameLayout.refreshComplete();
            }
        }
    };

    /**
     * Estimates how far the list moved since the last callback, using the top offset and height of
     * the first visible row, and sends the negated value as "dy".
     */
    class ListViewScrollObserver implements AbsListView.OnScrollListener {
        private int lastFirstVisibleItem = 0;
        private int lastTop = 0;
        private int lastHeight = 0;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            View firstView = view.getChildAt(0);
            int dy = 0;
            if (firstView != null) {
                int top = firstView.getTop();
                int height = firstView.getHeight();
                // Same first row: dy is how far its top moved. For example, lastTop -10 and top
                // -30 give dy 20, sent as -20.
                if (lastFirstVisibleItem == firstVisibleItem) {
                    dy = lastTop - top;
                } else if (firstVisibleItem > lastFirstVisibleItem) {
                    // Moving forward adds what was left of the old first row, rows assumed to have
                    // the current row's height, and the new offset. For example, last row 2 at top
                    // -40 with height 100, now row 4 at top -10 with height 100: 100 - 40 + 100 -
                    // (-10) = 170.
                    dy = lastHeight + lastTop + height * (firstVisibleItem - lastFirstVisibleItem - 1) - top;

                } else {
                    // Moving backward mirrors the forward case. For example, from row 4 at -10
                    // back to row 2 at -40 with height 100: -10 + 40 - 100 - 100 = -170.
                    dy = lastTop - top - height * (lastFirstVisibleItem - firstVisibleItem - 1) - height;
                }
                if (mListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("dy", -dy);
                    mListener.onFragmentInteraction("scrollTitle", bundle);
                }
                lastFirstVisibleItem = firstVisibleItem;
                lastTop = top;
                lastHeight = firstView.getHeight();
                int lastItem = view.getLastVisiblePosition();
                // getCount includes the header and footer, so this is true once the footer is
                // visible; isLoading and listHasNodata in requestDate filter out repeated calls.
                if (lastItem == (view.getCount() - 1)) {
                    loadData(false);
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mListener != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("state", scrollState);
                mListener.onFragmentInteraction("handleIdle", bundle);
            }
        }
    }

    /**
     * When the input list is not empty, it is filtered in place and returned, so items are removed
     * from the caller's list. Items with status 20 are dropped.
     */
    public ArrayList<CommodityDetial> getTargetCommodities(
            ArrayList<CommodityDetial> comms) {
        ArrayList<CommodityDetial> tempComms = new ArrayList<CommodityDetial>();
        if (comms.size() > 0) {
            tempComms = comms;
        }

        Iterator<CommodityDetial> iterator = tempComms.iterator();
        while (iterator.hasNext()) {
            Commodity c = iterator.next();
            if (c.getStatus() == 20) {
                iterator.remove();
            }
        }
        return tempComms;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails attachment when the host activity does not implement the listener, since the
            // scroll reports depend on it.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops scroll callbacks from reaching an activity that is no longer
        // attached.
        if (mListener != null) {
            mListener = null;
        }
    }

}
