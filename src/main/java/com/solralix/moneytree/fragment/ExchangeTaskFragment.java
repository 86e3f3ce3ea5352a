/*
 * Shows the task list and completion progress for the commodity the user is working toward, and
 * lets the user start tasks, give up the commodity, or claim it once it is finished.
 * getDataFromServer is the hub: onResume, both pull-to-refresh handlers, setCommodityId and
 * successful task starts all call it. Its callback fills mTasks, which the TaskListAdapter shares,
 * and it updates the header views and the static InitRequest fields. The header then takes one of
 * three forms, and the two started forms run setProgressBarDegree, which places the percentage
 * label, may show the finished dialog and writes SharedPreferences. A local broadcast can wipe
 * this state from elsewhere, and the adapter calls back into the four task callback methods.
 */
package com.solralix.moneytree.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.chuannuo.tangguo.TGData;
import com.chuannuo.tangguo.TangGuoWall;
import com.chuannuo.tangguo.listener.TangGuoWallListener;
import com.solralix.moneytree.AdvertiseActivity;
import com.solralix.moneytree.HomeActivity;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.moneytree.StubActivity;
import com.solralix.moneytree.adapter.TaskListAdapter;
import com.solralix.moneytree.analytics.Analytic;
import com.solralix.moneytree.entity.CommodityDetial;
import com.solralix.moneytree.entity.MyCommodityTask;
import com.solralix.moneytree.entity.TaskInfo;
import com.solralix.moneytree.widget.Layer2ProgressBar2;
import com.solralix.request.BaseJsonRequest;
import com.solralix.request.impl.InitRequest;
import com.solralix.request.impl.MyCommodityTaskRequest;
import com.solralix.util.Configs;
import com.solralix.util.DialogMag;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;
import com.solralix.util.dLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 领商品页：显示所选商品的任务列表与完成进度。
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
@SuppressLint("ValidFragment")
public class ExchangeTaskFragment extends Fragment implements TaskListAdapter.TaskCallBackListener {

    ////////////////////////////////////////////////////////////////////////
    ///////                     variable declare                     ///////
    ////////////////////////////////////////////////////////////////////////

    private View mView;
    private View mHeaderView;
    private View mFootView;
    private View mCommodityView;
    private ListView mListView;
    private ImageView mCommodityIcon;
    private TextView mCommodityName;
    private TextView mCommodityPrice;
    private TextView mPriceView; //中间价格符
    private View mNoStartTaskView;
    private View mStartingTaskView;
    private AQuery mAquery;
    private TextView mGiveUpView;
    private PopupWindow mPopup;
    private PopupWindow mPopdown;
    private CommodityDetial commodityDetial;
    private CommodityDetial selectedCommodity;
    /**
     * Task count from the response's predict value, turned into display text by getTaskNum when
     * the in-progress header is built.
     */
    private int mPredict;
    /**
     * Integer completion percent from the response. Only this value decides, in
     * setProgressBarDegree, whether the alarm is cancelled and the "notification" preference is
     * set. The double fields decide the dialog and the label.
     */
    private int mCompleteProgress;
    private Double newtasks;
    private Double newtasksign;
    private String Tag = "ExchangeTaskFragment";
    private Dialog mFinishedDialog;
    private OnFragmentInteractionListener mListener;
    /**
     * Commodity id sent as goodsid. When it is null, getDataFromServer falls back to
     * InitRequest.goodId. The value "0" means there is no commodity: the empty view is shown and
     * getDataFromServer sends no request.
     */
    private String mCommodityID;
    /**
     * Static handoff shared by every instance: SetSetCommodityId stores an id here and the next
     * onResume moves it into mCommodityID and nulls it, so a pending id is applied only once.
     */
    public static String setCommodityId = null;
    private View emptyView;
    private SharedPreferences sp;
    private TaskListAdapter mAdapter;
    private String iconMid;
    private LinearLayout newTaskItem;
    /**
     * Version code of this package, sent as the "v" parameter. If the package lookup fails, the
     * previous value stays, which is 0 on the first call.
     */
    private int vc;
    /**
     * Official commodity price in hundredths, computed in onAddPoint and reused by onSign; for
     * example an official price of "12.50" gives 1250.
     */
    private int denominator;
    private PtrFrameLayout mRefreshLayout;
    private PtrFrameLayout mEmptyRefreshLayout;
    private RelativeLayout mNameDiscLayout;
    private Layer2ProgressBar2 mProgressBar;
    private TextView mProgressText;
    private TextView mTaskDisc1;
    private TextView mTaskDisc2;
    private TextView mTaskDisc3;
    private TextView mTaskDisc4;
    private TextView mTaskDisc5;
    private TextView mJ1p10;

    private ArrayList<TaskInfo> mTasks1;
    private ArrayList<TaskInfo> mTasks2;
    private ArrayList<TaskInfo> mTasks3;
    private ArrayList<TaskInfo> mTasks4;
    private ArrayList<TaskInfo> mTasks5;

    private TextView mTaskTitle;
    /**
     * The same list instance is handed to TaskListAdapter in initView, so the fetch callback
     * changes it in place and then calls notifyDataSetChanged. Assigning a new list here would
     * leave the adapter showing the old one.
     */
    private ArrayList<TaskInfo> mTasks = new ArrayList<>();
    private String mGoodTaskid;
    /**
     * Stays true until setProgressBarDegree sees the commodity completed. After that, later
     * responses no longer copy the selected commodity id into InitRequest.goodTaskId in the second
     * assignment of the fetch callback.
     */
    private boolean isInitgoodTaskId = true;
    public static String ACTION_CLEAR_TASKS_DATA = "clear_tasks_data";
    /**
     * Commodity ids whose finished dialog this fragment instance has already shown, so a refresh
     * of a completed commodity does not show the dialog a second time.
     */
    private ArrayList<String> fids = new ArrayList<>();
    /**
     * Confirmed completion percent. Comparing it with mPreCompleteProgressDouble picks the header
     * form, and setProgressBarDegree clamps it to 100 for the label.
     */
    private Double mCompleteProgressDouble;
    private Double mPreCompleteProgressDouble;
    private int mPreCompleteProgress;
    /**
     * Sum of getTaskTime over every task in the latest response, displayed as minutes in
     * mTaskDisc5; timecount is the accumulator used while summing.
     */
    private int time;
    private int timecount;

    /**
     * Queues an id for the next onResume of any instance and also passes the same id to
     * HomeActivity.
     */
    public static void SetSetCommodityId(String commodityId) {
        setCommodityId = commodityId;
        HomeActivity.setRuturnCommodity(setCommodityId);
    }

    /**
     * Fires on a local broadcast with ACTION_CLEAR_TASKS_DATA. It drops the task list, both
     * pending and current commodity ids, and InitRequest's percent and init data, then shows the
     * empty view. It uses mRefreshLayout and emptyView, which exist only after onCreateView has
     * run.
     */
    public BroadcastReceiver mClearTasksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mTasks.clear();
            setCommodityId = null;
            mCommodityID = null;
            InitRequest.setPercent(0.0);
            InitRequest.clearInitData();
            mRefreshLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener, because
            // onButtonPressed reports through it after a successful give-up. A host that doesn't
            // implement it fails here with a message naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered on the application context in onCreate and unregistered in
        // onDestroy, so it stays registered across view destruction and re-creation, not just
        // while the view is shown.
        LocalBroadcastManager.getInstance(MoneyTreeApplication.app).registerReceiver(mClearTasksReceiver, new IntentFilter(ACTION_CLEAR_TASKS_DATA));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_exchange_task, container, false);
        // Stops descendants of the container from taking focus. initView also makes the list
        // itself non-focusable.
        container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mAquery = new AQuery(mView);
        initView(inflater);
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        //显示对应商品进度
        if (!"0".equals(mCommodityID) && (setCommodityId != null || InitRequest.goodId != 0)) {
            emptyView.setVisibility(View.GONE);
            mRefreshLayout.setVisibility(View.VISIBLE);

        } else {
            emptyView.setVisibility(View.VISIBLE);
            mRefreshLayout.setVisibility(View.GONE);
        }

        //领取不同商品
        if (setCommodityId != null) {
            // Nulling the static field makes the handoff one-shot, so returning to this screen
            // later doesn't re-apply an id that was already handled.
            mCommodityID = setCommodityId;
            setCommodityId = null;
        }

        // With no task record the give-up action is hidden. The fetch callback shows it again when
        // the response carries a selected commodity id greater than 0.
        if (InitRequest.goodTaskId == 0) {
            mGiveUpView.setVisibility(View.GONE);
        }

        //初始化头部数据
        if (emptyView.getVisibility() == View.GONE) {
            getDataFromServer(-1, true);
        }

        //检查网络
        if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
            getDataFromServer(-1, true);
        } else {
            getDataFromServer(0, true);
            Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both popups belong to this fragment's screen, so they are dismissed before the fragment
        // goes away rather than left open on a dead host.
        if (mPopup != null) {
            mPopup.dismiss();
        }
        if (mPopdown != null) {
            mPopdown.dismiss();
        }
        LocalBroadcastManager.getInstance(MoneyTreeApplication.app).unregisterReceiver(mClearTasksReceiver);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null) {
            mListener = null;
        }
    }

    @Override
    public void setInitialSavedState(SavedState state) {
        super.setInitialSavedState(state);
    }

    /**
     * Used when the framework re-creates the fragment. mCommodityID then starts null, so
     * getDataFromServer uses InitRequest.goodId.
     */
    public ExchangeTaskFragment() {
    }

    @SuppressLint("ValidFragment")
    public ExchangeTaskFragment(Bundle bundle) {
        // Takes the commodity id straight from the bundle in the constructor. The bundle is not
        // stored as fragment arguments, which is why the class carries the ValidFragment lint
        // suppression.
        mCommodityID = bundle.getString(CommodityDetialFragment.COMMODITY_DETIAL_ID);
    }

    /**
     * Does nothing until onCreateView has created mAquery, because the views it toggles exist only
     * from then on. "0" just shows the empty view. Any other id fetches with cacheType 0, which
     * returns the cached result and then refetches from the network. sid must not be null, since
     * equals is called on it.
     */
    public void setCommodityId(String sid) {
        if (mAquery != null) {
            if (sid.equals("0")) {
                mCommodityID = sid;
                emptyView.setVisibility(View.VISIBLE);
                mRefreshLayout.setVisibility(View.GONE);
            } else {
                mCommodityID = sid;
                getDataFromServer(0, true);
                emptyView.setVisibility(View.GONE);
                mRefreshLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 提取请求网络用到的方法
     */
    private void getDataFromServer(int cacheType, final boolean isTop) {
        // cacheType is passed through as the expire argument of AQuery's ajax call, and a 0
        // request always triggers a -1 request from its callback. isTop true clears mTasks before
        // adding the new rows; false would append them. Every caller in this class passes true.
        HashMap<String, String> parmas = new HashMap<>();
        String url = "https://api.rewardapp.example/usergoods/index.json";
        parmas.put("uid", MoneyTreeApplication.user.getUid());
        parmas.put("token", MoneyTreeApplication.user.getToken());
        // Prefers the fragment's own id and otherwise uses the global InitRequest.goodId, so a
        // fragment built with the default constructor still loads the commodity chosen elsewhere.
        if (mCommodityID != null) {
            parmas.put("goodsid", mCommodityID);

        } else {
            parmas.put("goodsid", String.valueOf(InitRequest.goodId));
        }

        // For goodsid "0" no request is sent. The callback never runs, so nothing is updated and
        // the refresh layout is not completed from here.
        if (!parmas.get("goodsid").equals("0")) {
            // Final local copy so the anonymous callback can reach the footer row.
            final LinearLayout newTaskItem_week = newTaskItem;
            parmas.put("device", MoneyTreeApplication.imsi);
            parmas.put("platform", "1");
            // Reads this app's version code on every fetch so the server receives it as "v".
            PackageManager pm = getActivity().getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
                vc = pi.versionCode;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            parmas.put("v", String.valueOf(vc));
            String taskListUrl = Utils.buildURL(parmas, url);

            dLog.d(Tag, url);
            // MyCommodityTaskRequest both names the result type and, as the last argument, is the
            // object that parses the response into a MyCommodityTask.
            mAquery.ajax(taskListUrl, MyCommodityTaskRequest.class, cacheType, new AjaxCallback<MyCommodityTaskRequest>() {

                @Override
                public void callback(String url, MyCommodityTaskRequest object, AjaxStatus status) {
                    // A null result skips all view updates, but the cacheType 0 follow-up and
                    // refreshComplete at the end still run.
                    if (object != null) {
                        MyCommodityTask myCommodityTask = object.getMyCommodityTask();
                        if (myCommodityTask != null) {

                            // Switches from the empty view to the list only when the response
                            // actually has tasks; an empty response leaves the empty view as it
                            // is.
                            if (emptyView != null && emptyView.getVisibility() == View.VISIBLE && myCommodityTask.getmTasks().size() > 0) {
                                emptyView.setVisibility(View.GONE);
                                mRefreshLayout.setVisibility(View.VISIBLE);
                            }

                            mPredict = myCommodityTask.getPredict();
                            mPreCompleteProgress = myCommodityTask.getPreCompleteProgress();
                            mCompleteProgress = myCommodityTask.getCompleteProgress();
                            mCompleteProgressDouble = myCommodityTask.getCompleteProgressDouble();
                            mPreCompleteProgressDouble = myCommodityTask.getPredictCompleteProgressDouble();

                            // Publishes the confirmed percent globally. The give-up dialogs and
                            // startOrderCommodity read it back through InitRequest.getPercent.
                            InitRequest.setPercent(mCompleteProgressDouble);

                            MoneyTreeApplication.user.setTelphoneNum(myCommodityTask.getReceiverMobile());

                            // The selected commodity's id becomes InitRequest.goodTaskId only when
                            // it parses to a positive number, and only then is give-up offered. A
                            // missing selection or an id of 0 or less resets it to 0 and hides the
                            // action.
                            if (myCommodityTask.getmSelectCommodity() != null) {
                                mGoodTaskid = myCommodityTask.getmSelectCommodity().getId();
                                if (Integer.valueOf(mGoodTaskid) > 0) {
                                    InitRequest.goodTaskId = Integer.valueOf(mGoodTaskid);
                                    mGiveUpView.setVisibility(View.VISIBLE);
                                } else {
                                    InitRequest.goodTaskId = 0;
                                    mGiveUpView.setVisibility(View.GONE);
                                }
                            } else {
                                InitRequest.goodTaskId = 0;
                                mGiveUpView.setVisibility(View.GONE);
                            }

                            // Runs only when the response has at least one task, so an empty
                            // response leaves the previous rows and the time text untouched.
                            if (myCommodityTask.getmTasks() != null && myCommodityTask.getmTasks().size() > 0) {
                                if (isTop) {
                                    mTasks.clear();
                                }

                                ArrayList<TaskInfo> tasks = myCommodityTask.getmTasks();

                                mTasks1 = new ArrayList<TaskInfo>();
                                mTasks2 = new ArrayList<TaskInfo>();
                                mTasks3 = new ArrayList<TaskInfo>();
                                mTasks4 = new ArrayList<TaskInfo>();
                                mTasks5 = new ArrayList<TaskInfo>();

                                // Buckets each task by typeId, first match wins. A weight of 1
                                // sends any type to bucket 1. Bucket 1: 7–9 or 21. Bucket 2: 1–4,
                                // 10, 11, 16 or 18–20. Bucket 3: 12 or 17. Bucket 4: 13 or 15.
                                // Anything else, such as 5, 6 or 14, goes to bucket 5. For
                                // example, typeId 3 with weight 1 lands in bucket 1, not 2.
                                for (int i = 0; i < tasks.size(); i++) {
                                    TaskInfo taskInfo = tasks.get(i);
                                    int tabId = taskInfo.getTypeId();
                                    if ((tabId <= 9 && tabId >= 7) || tabId == 21 || taskInfo.getWeight() == 1) {
                                        mTasks1.add(taskInfo);
                                    } else if ((tabId >= 1 && tabId <= 4) || tabId == 10 || tabId == 11 || tabId == 16 || (tabId >= 18 && tabId <= 20)) {
                                        mTasks2.add(taskInfo);
                                    } else if (tabId == 12 || tabId == 17) {
                                        mTasks3.add(taskInfo);
                                    } else if (tabId == 13 || tabId == 15) {
                                        mTasks4.add(taskInfo);
                                    } else {
                                        mTasks5.add(taskInfo);
                                    }

                                }

                                timecount =0;

                                // Each bucket gets a synthetic isTab header row. Its count is
                                // taken before the header is inserted, so only real tasks are
                                // counted, and its percent is the sum of their shares; for example
                                // shares 1.5, 2.0 and 0.5 give percent 4.0 and count 3. The header
                                // is inserted at index 0 only when that sum is nonzero, so a
                                // bucket worth 0 percent, or an empty one, shows no header row.
                                TaskInfo tab1 = new TaskInfo();
                                tab1.isTab = true;
                                tab1.count = mTasks1.size();
                                for (TaskInfo taskInfo : mTasks1) {
                                    tab1.percent += taskInfo.getPercentageDouble();
                                    timecount += taskInfo.getTaskTime();
                                }

                                if (tab1.percent != 0) {
                                    tab1.tabName = "推荐任务";
                                    mTasks1.add(0, tab1);
                                }

                                TaskInfo tab2 = new TaskInfo();
                                tab2.isTab = true;
                                tab2.count = mTasks2.size();
                                for (TaskInfo taskInfo : mTasks2) {
                                    tab2.percent += taskInfo.getPercentageDouble();
                                    timecount += taskInfo.getTaskTime();
                                }
                                if (tab2.percent != 0) {
                                    tab2.tabName = "安装试用";
                                    mTasks2.add(0, tab2);
                                }

                                TaskInfo tab3 = new TaskInfo();
                                tab3.isTab = true;
                                tab3.count = mTasks3.size();
                                for (TaskInfo taskInfo : mTasks3) {
                                    tab3.percent += taskInfo.getPercentageDouble();
                                    timecount += taskInfo.getTaskTime();
                                }
                                if (tab3.percent != 0) {
                                    tab3.tabName = "广告任务";
                                    mTasks3.add(0, tab3);
                                }

                                TaskInfo tab4 = new TaskInfo();
                                tab4.isTab = true;
                                tab4.count = mTasks4.size();
                                for (TaskInfo taskInfo : mTasks4) {
                                    tab4.percent += taskInfo.getPercentageDouble();
                                    timecount += taskInfo.getTaskTime();
                                }
                                if (tab4.percent != 0) {
                                    tab4.tabName = "账号注册";
                                    mTasks4.add(0, tab4);
                                }

                                TaskInfo tab5 = new TaskInfo();
                                tab5.isTab = true;
                                tab5.count = mTasks5.size();
                                for (TaskInfo taskInfo : mTasks5) {
                                    tab5.percent += taskInfo.getPercentageDouble();
                                    timecount += taskInfo.getTaskTime();
                                }
                                if (tab5.percent != 0) {
                                    tab5.tabName = "其他任务";
                                    mTasks5.add(0, tab5);
                                }

                                // The time loops run before each header is inserted, so headers
                                // add nothing: task times 5, 10 and 15 across the buckets give 30
                                // minutes.
                                time = timecount;

                                // Rebuilds the response list in bucket order 1 to 5, each bucket
                                // led by its header, and appends the result to the list the
                                // adapter shows.
                                tasks.clear();
                                tasks.addAll(mTasks1);
                                tasks.addAll(mTasks2);
                                tasks.addAll(mTasks3);
                                tasks.addAll(mTasks4);
                                tasks.addAll(mTasks5);
                                mTasks.addAll(tasks);

                                mTaskDisc5.setText("最快只需要花费");
                                // Html.fromHtml renders only the minute count and its unit in red
                                // between the two plain text parts.
                                mTaskDisc5.append(Html.fromHtml("<font color=#ff0000>"+ time +"分钟</font>"));
                                mTaskDisc5.append("就可得到奖励商品");

                                mAdapter.notifyDataSetChanged();

                                // This check runs before the response's commodity detail updates
                                // InitRequest.goodId a few steps below, so it sees the id from
                                // before this response. The first response after goodId was 0
                                // therefore leaves the footer hidden.
                                if (InitRequest.goodId > 0 && InitRequest.TANGGUO_SDK) {
                                    newTaskItem_week.setVisibility(View.VISIBLE);
                                }
                            }

                            if (myCommodityTask.getmCommodityDetial() != null) {
                                commodityDetial = myCommodityTask.getmCommodityDetial();
                                // Stores the response's commodity id globally. Later fetches
                                // without an mCommodityID fall back to it, and initSDK and the
                                // footer check read it.
                                InitRequest.goodId = Integer.valueOf(commodityDetial.getId());
                                iconMid = commodityDetial.getThumb();
                                // Loads the thumbnail scaled to a height of 200 into the header
                                // icon. Both transformations return their input bitmap unchanged.
                                Picasso.with(MoneyTreeApplication.app).load(Utils.getRectHeightPicture(iconMid, 200, ".png"))
                                        .transform(new Transformation() {
                                            @Override
                                            public Bitmap transform(Bitmap bitmap) {
                                                return bitmap;
                                            }

                                            @Override
                                            public String key() {
                                                return "";
                                            }
                                        })
                                        .placeholder(Utils.getPlaceDrawable(R.drawable.default_head_icon, MoneyTreeApplication.app))
                                        .transform(new Transformation() {
                                            @Override
                                            public Bitmap transform(Bitmap arg0) {
                                                return arg0;
                                            }

                                            @Override
                                            public String key() {
                                                return "";
                                            }
                                        })
                                        .fit().into(mCommodityIcon);
                                mCommodityName.setText(commodityDetial.getName());

                                // The official price is shown with a strike-through and the office
                                // price colour across its whole length, currency sign included.
                                String officePrice = "¥" + commodityDetial.getOfficePrice();
                                SpannableString officeSpanStr = new SpannableString(officePrice);
                                StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
                                ForegroundColorSpan forColorSpan = new ForegroundColorSpan(MoneyTreeApplication.resources.getColor(R.color.office_price_color));
                                officeSpanStr.setSpan(strikethroughSpan, 0, officePrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                officeSpanStr.setSpan(forColorSpan, 0, officePrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                mCommodityPrice.setText(officeSpanStr);

                                // The listener is set again on every response and reads the
                                // commodityDetial field when clicked, so it always opens the
                                // latest detail. COMMODITY_CANNOT_SHOP is set to true for the
                                // detail page.
                                mCommodityView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getActivity(), StubActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt(CommodityDetialFragment.COMMODITY_REQUEST_TYPE, CommodityDetialFragment.COMMODITY_TYPE_COMMODITYLIST);
                                        bundle.putSerializable(CommodityDetialFragment.COMMODITY_DETIAL, commodityDetial);
                                        bundle.putBoolean(CommodityDetialFragment.COMMODITY_CANNOT_SHOP, true);
                                        intent.putExtra("bundle", bundle);
                                        intent.putExtra("fragment", CommodityDetialFragment.class);
                                        getActivity().startActivity(intent);
                                    }
                                });
                            }
                            // The commodity header is made visible even when the response had no
                            // commodity detail.
                            mCommodityView.setVisibility(View.VISIBLE);

                            if (myCommodityTask.getmSelectCommodity() != null) {
                                // Kept for startOrderCommodity, which uses its virtual flag to
                                // pick the order page or the recharge page.
                                selectedCommodity = myCommodityTask.getmSelectCommodity();
                                if (isInitgoodTaskId) {
                                    InitRequest.goodTaskId = Integer.valueOf(selectedCommodity.getId());
                                }
                            }

                            // No prediction skips the header update entirely. A prediction of 0
                            // shows the not-started form. Otherwise a confirmed percent of 100 or
                            // more shows the finished form, and anything less shows the started
                            // form, flagged when the prediction is ahead: for example predicted 60
                            // with confirmed 40 passes true, while 40 and 40 passes false.
                            if (mPreCompleteProgressDouble != null) {
                                if (mPreCompleteProgressDouble == 0) {
                                    showHeaderViewNoStart();
                                } else {
                                    if (mCompleteProgressDouble >= 100) {
                                        showHeaderViewStarted();
                                    } else {
                                        showHeaderViewStarting(mPreCompleteProgressDouble > mCompleteProgressDouble);
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
                        }


                    }
                    // A cached (0) request is always followed by a network (-1) request, so the
                    // screen shows cached data first and is then refreshed.
                    if (cacheType == 0) {
                        getDataFromServer(-1, true);
                    }
                    // Ends a pull-to-refresh animation. This also runs when the fetch was started
                    // by onResume or a task start.
                    mRefreshLayout.refreshComplete();
                }
            }, new MyCommodityTaskRequest());
        }
    }

    /**
     * At 100 percent or more, the finished dialog appears once per commodity id, tracked in fids.
     * Every completed pass also zeroes InitRequest.goodTaskId and stops the fetch callback from
     * restoring it.
     */
    private void setProgressBarDegree() {
        if (mCompleteProgressDouble >= 100) {
            if (!fids.contains(mCommodityID)) {
                fids.add(mCommodityID);
                showFinishedDialog();
            }
            InitRequest.goodTaskId = 0;
            isInitgoodTaskId = false;
        }

        // The bar receives the unclamped values (105.0 passes 105) before the label value is
        // capped below.
        mProgressBar.setProgress(mCompleteProgressDouble.intValue(), mPreCompleteProgressDouble.intValue());

        //最终显示进度不应该超过100
        if (mCompleteProgressDouble > 100) {
            mCompleteProgressDouble = 100.00;
        }

        //获取进度条宽度
        int width = mProgressBar.getWidth();
        if (width <= 0) {
            width = MoneyTreeApplication.screenwidth - Utils.dip2px(getActivity(), 20);
        }
        // The label's left edge follows the progress point, pulled back 10dp at 20 percent or less
        // and 44dp above that. With width 1000 and density 2: 50 percent gives 500 − 88 = 412, and
        // 10 percent gives 100 − 20 = 80.
        Double left;
        // 设置进度文字边界值
        if (mCompleteProgressDouble <= 20) {
            // 如果文字不足以完成完美显示的界限，则显示到距离边界10dp的位置
            left = (mCompleteProgressDouble * (double) width) / 100 - Utils.dip2px(getActivity(), 10);
        } else {
            // 如果文字可以完美显示，则文字距离结束位置44dp(考虑到进度条弧度)
            left = (mCompleteProgressDouble * (double) width) / 100 - Utils.dip2px(getActivity(), 44);
        }

        // Lower bound of 8dp, so a small percentage like 1 percent doesn't push the label past the
        // bar's left edge.
        if (left < Utils.dip2px(getActivity(), 8)) {
            left = (double) Utils.dip2px(getActivity(), 8);
        }

        // 设置进度文字的具体位置
        if (left > (width - mProgressText.getWidth() / 2 - Utils.dip2px(getActivity(), 20))) {
            // Upper bound: the bar width minus half the label's current width minus 20dp. A label
            // that hasn't been measured yet has width 0, so only the 20dp applies.
            left = Double.valueOf(width - mProgressText.getWidth() / 2 - Utils.dip2px(getActivity(), 20));
        }

        // The left margin carries the computed position, and a 5dp bottom margin is kept.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mProgressText
                .getLayoutParams();
        lp.setMargins(left.intValue(), 0, 0, dip2px(5));

        if (sp == null) {
            sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        // The integer percent decides this step: the alarm is cancelled and the "notification"
        // preference is stored as true in the "config" preferences.
        if (mCompleteProgress >= 100) {
            notificationCancel();
            sp.edit().putBoolean("notification", true).commit();

        }
        // The text uses Double's default formatting, so 37.5 shows "37.5%" and a capped value
        // shows "100.0%". The same string is then stored under "CompleteProgress".
        mProgressText.setText(mCompleteProgressDouble + "%");

        sp.edit().putString("CompleteProgress", mCompleteProgressDouble + "%").commit();
    }

    private void initView(LayoutInflater inflater) {
        // Looks up every view from the fragment layout through AQuery before any listener that
        // uses them is attached.
        emptyView = mAquery.id(R.id.empty_view).getView();
        //删除无用视图
        mAquery.id(R.id.back).getView().setVisibility(View.GONE);
        mAquery.id(R.id.title).getTextView().setText("领商品");
        // The title bar's action view serves as the give-up button. Whether it is visible is
        // decided in onResume and in the fetch and cancel callbacks.
        mGiveUpView = mAquery.id(R.id.action_view).getTextView();
        mGiveUpView.setText("放弃");
        mGiveUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                // Pattern {0, 1000} with repeat index −1: start at once, vibrate for one second,
                // and don't repeat.
                vibrator.vibrate(new long[]{0, 1000}, -1);
                if (mPopdown != null) {
                    mPopdown.dismiss();
                }

                // Giving up takes two confirmations: this dialog, then a second one opened from
                // its yes button, both anchored to the top of the window 130dp down.
                final View giveUp = android.view.View.inflate(
                        getActivity(), R.layout.dialog_giveup, null);
                final Dialog dialog1 = new AlertDialog.Builder(getActivity())
                        .setTitle(null)
                        .setView(giveUp).show();
                Window w1 = dialog1.getWindow();
                WindowManager.LayoutParams lp1 = w1.getAttributes();
                w1.setGravity(Gravity.TOP);
                lp1.y = Utils.dip2px(MoneyTreeApplication.app, 130);
                w1.setAttributes(lp1);
                giveUp.findViewById(R.id.tv_yes1)
                        .setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                dialog1.dismiss();
                                if (mPopup != null) {
                                    mPopup.dismiss();
                                }
                                final View layout = android.view.View.inflate(
                                        getActivity(), R.layout.dialog, null);

                                final Dialog dialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(null)
                                        .setView(layout).show();
                                Window w = dialog.getWindow();
                                WindowManager.LayoutParams lp = w.getAttributes();
                                w.setGravity(Gravity.TOP);
                                lp.y = Utils.dip2px(MoneyTreeApplication.app, 130);
                                w.setAttributes(lp);
                                layout.findViewById(R.id.tv_yes)
                                        .setOnClickListener(new View.OnClickListener() {

                                            public void onClick(View v) {
                                                Analytic.onAnalyticEvent("give_up_commodity");
                                                // A completed commodity (percent 100) only shows a
                                                // toast, and so does the case with no progress and
                                                // no task record. Any other state sends the cancel
                                                // request, cancels the reminder alarm and stores the
                                                // "notification" preference. The dialog is dismissed
                                                // only in this last case, so after either toast it
                                                // stays open.
                                                if (InitRequest.getPercent() == 100) {
                                                    Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.has_task_commodity_suc), Toast.LENGTH_SHORT).show();
                                                } else if (InitRequest.getPercent() == 0 && InitRequest.goodTaskId == 0) {
                                                    Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.has_not_task_commodity), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    deleteSelectedCommodity();
                                                    notificationCancel();
                                                    if (sp == null)
                                                        sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
                                                    sp.edit().putBoolean("notification", true).commit();
                                                    dialog.dismiss();
                                                }
                                            }
                                        });
                                layout.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        });
                giveUp.findViewById(R.id.tv_cancel1).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        dialog1.dismiss();
                    }
                });
            }
        });

        // Pull-to-refresh for the list: with a network it fetches with -1, otherwise with 0 plus a
        // toast. refreshComplete is called immediately after starting the fetch and again in its
        // callback.
        mRefreshLayout = (PtrFrameLayout) mAquery.id(R.id.my_refresh_layout).getView();
        mRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
                    getDataFromServer(-1, true);
                    mRefreshLayout.refreshComplete();
                } else {
                    getDataFromServer(0, true);
                    Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                    mRefreshLayout.refreshComplete();
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull gesture is allowed only when the content is scrolled to the top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        mEmptyRefreshLayout = (PtrFrameLayout) mAquery.id(R.id.my_refresh_layout_empty).getView();
        mEmptyRefreshLayout.setPtrHandler(new PtrHandler() {


            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
                    // Pull-to-refresh on the empty view first reruns the app's init request, then
                    // takes InitRequest.goodId as the commodity id and fetches. Without a network
                    // it only shows a toast and ends the refresh.
                    MoneyTreeApplication.initRequest(new MoneyTreeApplication.InitCallback() {
                        @Override
                        public void callback() {
                            MoneyTreeApplication.getUpdateInfo(Configs.PACKAGE_NAME);
                            mCommodityID = String.valueOf(InitRequest.goodId);
                            getDataFromServer(-1, true);
                            mEmptyRefreshLayout.refreshComplete();
                        }
                    });
                } else {
                    Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                    mEmptyRefreshLayout.refreshComplete();
                }

            }
        });

        mListView = mAquery.id(R.id.lv_tasks).getListView();
        mListView.setFocusable(false);

        mHeaderView = inflater.inflate(R.layout.exchange_task_header, null);

        // Setting any click listener, even null, marks the header as clickable, so taps on it are
        // handled by the header view itself.
        mHeaderView.setOnClickListener(null);

        mCommodityView = mHeaderView.findViewById(R.id.rl_header_commodity);
        mCommodityIcon = (ImageView) mHeaderView.findViewById(R.id.iv_commodity_icon);
        // The icon is a square two-ninths of the screen width: 240 px on a 1080 px wide screen.
        mCommodityIcon.getLayoutParams().width = MoneyTreeApplication.screenwidth * 2 / 9;
        mCommodityIcon.getLayoutParams().height = MoneyTreeApplication.screenwidth * 2 / 9;
        mNameDiscLayout = (RelativeLayout) mHeaderView.findViewById(R.id.ll_name_disc);
        mCommodityName = (TextView) mHeaderView.findViewById(R.id.tv_commodity_name);
        mCommodityPrice = (TextView) mHeaderView.findViewById(R.id.tv_commodity_original_price);
        mPriceView = (TextView) mHeaderView.findViewById(R.id.tv_commodity_price);
        TextView quesHelp = (TextView) mHeaderView.findViewById(R.id.tv_ques_help);
        quesHelp.setText("常见问题");
        // Opens the help page in WebFragment through StubActivity, passing the page address and
        // title in the bundle.
        quesHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), StubActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString(WebFragment.GOTOURL, "http://www.rewardhelp.example/user/faq.html");
                bundle.putString(WebFragment.TITLE, "常见问题");
                intent.putExtra("bundle", bundle);
                intent.putExtra("fragment", WebFragment.class);
                ExchangeTaskFragment.this.startActivity(intent);
            }
        });
        // Placeholder price text in italics across the whole string. No response handler in this
        // class changes it.
        String priceText = "¥ 0 ";
        SpannableString priceSpannable = new SpannableString(priceText);
        priceSpannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, priceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPriceView.setText(priceSpannable);

        mNoStartTaskView = mHeaderView.findViewById(R.id.ll_task_disc1);
        mStartingTaskView = mHeaderView.findViewById(R.id.ll_task_disc2);
        mProgressText = (TextView) mHeaderView.findViewById(R.id.tv_task_disc2_bar_size);
        mProgressBar = (Layer2ProgressBar2) mHeaderView.findViewById(R.id.pb_task_disc2_bar);

        mTaskDisc1 = (TextView) mHeaderView.findViewById(R.id.tv_task_ing);
        mTaskDisc2 = (TextView) mHeaderView.findViewById(R.id.tv_task_disc2_up);
        mTaskDisc3 = (TextView) mHeaderView.findViewById(R.id.tv_task_disc2_down);
        mTaskDisc4 = (TextView) mHeaderView.findViewById(R.id.tv_task_disc2_dd);
        mTaskDisc5 = (TextView) mHeaderView.findViewById(R.id.tv_task_disc2_time);

        // Both header forms stay hidden until a response with a prediction picks one.
        mNoStartTaskView.setVisibility(View.GONE);
        mStartingTaskView.setVisibility(View.GONE);
        mListView.addHeaderView(mHeaderView);

        //添加底部view
        mFootView = inflater.inflate(R.layout.more_task_item, null);

        // The footer row opens the TangGuoWall offer wall with the official price in hundredths:
        // "12.50" becomes 1250. It needs commodityDetial, which is set only by a response that
        // carries commodity detail.
        newTaskItem = (LinearLayout) mFootView.findViewById(R.id.ll_new_task);
        newTaskItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTangguo((int) Math.round(Double.parseDouble(commodityDetial.getOfficePrice()) * 100));
            }
        });

        mListView.addFooterView(mFootView);

        //添加底部view完成


        mAdapter = new TaskListAdapter(getActivity(), mTasks, this);
        // The adapter renders mTasks, including the isTab header rows, and reports task taps back
        // through this fragment's TaskCallBackListener methods.
        mListView.setAdapter(mAdapter);
        // Any touch on the root dismisses the popup. Returning false lets the touch continue to
        // the views below.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mPopup != null) {
                    mPopup.dismiss();
                }
                return false;
            }
        });
        // The offer wall SDK is initialised only for a logged-in user, using the goodId known at
        // the time the view is built.
        if (MoneyTreeApplication.user.isLogin == 1) {
            initSDK();
        }

    }

    public void initSDK() {
        // The SDK receives the user id and commodity id joined by a comma, for example "123,45".
        TangGuoWall.init(getActivity(), MoneyTreeApplication.user.getUid() + "," + String.valueOf(InitRequest.goodId));
        TangGuoWall.setTangGuoWallListener(new TangGuoWallListener() {
            @Override
            public void onUploadImgs(List<TGData> list) {

            }

            @Override
            public void onSign(int status, String appName, int score) {
                if (status == 1) {
                    // Converts the score into a share of the price using the denominator last set
                    // by onAddPoint, rounded down to two decimals.
                    newtasksign = Math.floor(score * 100.0 / denominator) / 100.0;
                }
            }

            @Override
            public void onAddPoint(int status, String appName, int score) {
                if (status == 1) {
                    // Worked example: price "12.50" gives denominator 1250, and a score of 300
                    // gives floor(300 × 100 / 1250) / 100 = 0.24.
                    denominator = (int) Math.round(Double.parseDouble(commodityDetial.getOfficePrice()) * 100);
                    newtasks = Math.floor(score * 100.0 / denominator) / 100.0;
                }
            }
        });
    }

    public void showTangguo(int price) {
        TangGuoWall.show(price);
    }


    /**
     * Toggles a small "give up" popup under the anchor view: a second call while it is showing
     * just dismisses it. Its confirmation runs the same checks as the title-bar flow but doesn't
     * cancel the alarm or write the preference.
     */
    private void showGiveUpPoPup(View v) {
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        } else {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setGravity(Gravity.CENTER);
            TextView tv = new TextView(getActivity());
            layout.setBackgroundResource(R.drawable.task_give_up_pop_bg);
            tv.setText(getResources().getString(R.string.give_up_commodity));
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(16.0f);
            tv.setTextColor(getActivity().getResources().getColor(R.color.app_black_font));
            layout.addView(tv);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPopup != null) {
                        mPopup.dismiss();
                    }
                    final View layout = android.view.View.inflate(
                            getActivity(), R.layout.dialog, null);

                    final Dialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(null)
                            .setView(layout).show();
                    Window w = dialog.getWindow();
                    WindowManager.LayoutParams lp = w.getAttributes();
                    w.setGravity(Gravity.TOP);
                    lp.y = Utils.dip2px(MoneyTreeApplication.app, 130);
                    w.setAttributes(lp);
                    layout.findViewById(R.id.tv_yes)
                            .setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    Analytic.onAnalyticEvent("give_up_commodity");
                                    if (InitRequest.getPercent() == 100) {
                                        Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.has_task_commodity_suc), Toast.LENGTH_SHORT).show();
                                    } else if (InitRequest.getPercent() == 0 && InitRequest.goodTaskId == 0) {
                                        Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.has_not_task_commodity), Toast.LENGTH_SHORT).show();
                                    } else {
                                        deleteSelectedCommodity();
                                        dialog.dismiss();
                                    }
                                }
                            });
                    layout.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            });
            // The popup is 100dp × 40dp. It is centred horizontally on the anchor's left edge and
            // sits one popup height below the anchor's top: an anchor at (300, 200) with density 2
            // gives x 200 and y 280.
            mPopup = new PopupWindow(layout, dip2px(100), dip2px(40));
            mPopup.setOutsideTouchable(true);
            mPopup.setAnimationStyle(R.style.popup_anim_style);
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            mPopup.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - mPopup.getWidth() / 2,
                    location[1] + mPopup.getHeight());

            mPopup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Outside touches close the popup and are consumed. All other touches go on to
                    // the popup's content.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        mPopup.dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private void notificationCancel() {
        // AlarmManager.cancel matches pending intents by action and request code, so building the
        // same "CONTINUE_TASK" broadcast with code 0 cancels the reminder set elsewhere with that
        // intent.
        Intent intent = new Intent("CONTINUE_TASK");
        PendingIntent pi = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    private void deleteSelectedCommodity() {
        String deleteCommodityUrl = "https://api.rewardapp.example/v/usergoods/cancel.json";
        HashMap<String, String> params = new HashMap<String, String>();
        // Cancels the task record InitRequest.goodTaskId. When that id is 0, 0 is sent.
        params.put("ugid", String.valueOf(InitRequest.goodTaskId));
        params.put("uid", MoneyTreeApplication.user.getUid());
        params.put("token", MoneyTreeApplication.user.getToken());
        deleteCommodityUrl = Utils.buildURL(params, deleteCommodityUrl);
        dLog.d(Tag, "cancel ugid=" + params.get("ugid"));
        mAquery.ajax(deleteCommodityUrl, BaseJsonRequest.class, new AjaxCallback<BaseJsonRequest>() {
            @Override
            public void callback(String url, BaseJsonRequest object, AjaxStatus status) {
                if (object != null) {
                    // Only status 200 counts as success. It then clears the global init data and
                    // percent, hides give-up, asks the host to show the commodity list, and shows
                    // a confirmation. Any other outcome changes nothing.
                    if (object.getStatus() == 200) {
                        InitRequest.clearInitData();
                        InitRequest.setPercent(0.0);
                        mGiveUpView.setVisibility(View.GONE);
                        onButtonPressed();
                        Utils.showPromoteDialog(getActivity(), MoneyTreeApplication.resources.getString(R.string.give_up_suc), false, null);
                    }
                }
            }
        }, new BaseJsonRequest() {
            @Override
            public void parse(JSONObject json) {
                // Logs the raw response, then lets the base request read the common fields,
                // including the status checked in the callback.
                dLog.d("deleteSelectedCommodity return data", json.toString());
                parseBaseConstructure(json);
            }
        });
    }

    private void showFinishedDialog() {
        // The dialog is built once and reused. Each call reloads its icon and name and sets its
        // button listeners again, replacing the earlier ones.
        if (mFinishedDialog == null) {
            View view = View.inflate(getActivity(), R.layout.finished_dialog, null);
            mFinishedDialog = new Dialog(getActivity(), R.style.dialog);
            mFinishedDialog.setContentView(view);
        }

        ImageView icon = (ImageView) mFinishedDialog.findViewById(R.id.iv_icon);

        Picasso.with(MoneyTreeApplication.app).load(Utils.getRectHeightPicture(iconMid, Utils.dip2px(MoneyTreeApplication.app, 90), ".png"))
                .transform(new Transformation() {
                    @Override
                    public Bitmap transform(Bitmap arg0) {
                        // Each loaded bitmap is replaced by the result of
                        // Utils.getRoundedCornerBitmap, and the source is recycled unless it is
                        // already recycled.
                        Bitmap bmp = Utils.getRoundedCornerBitmap(arg0);
                        if (arg0 != null && !arg0.isRecycled()) {
                            arg0.recycle();
                        }
                        return bmp;
                    }

                    @Override
                    public String key() {
                        return "";
                    }
                })
                .into(icon);
        // Icon forced to 90dp square, the same height used for the image request above.
        icon.getLayoutParams().width = Utils.dip2px(MoneyTreeApplication.app, 90);
        icon.getLayoutParams().height = Utils.dip2px(MoneyTreeApplication.app, 90);
        LinearLayout others = (LinearLayout) mFinishedDialog.findViewById(R.id.ll_dialogs);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) others.getLayoutParams();
        params.topMargin = Utils.dip2px(MoneyTreeApplication.app, 25);
        TextView name = (TextView) mFinishedDialog.findViewById(R.id.tv_name);
        // Uses the commodity detail from the last response, so it needs a response that carried
        // commodity detail.
        name.setText(commodityDetial.getShortName());
        mFinishedDialog.show();
        mFinishedDialog.findViewById(R.id.tv_to_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The claim button opens the order or recharge page first and then closes the
                // dialog.
                startOrderCommodity();

                mFinishedDialog.dismiss();
            }
        });
        mFinishedDialog.findViewById(R.id.iv_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFinishedDialog.dismiss();
            }
        });
    }

    /**
     * Not-started header: only the first section is visible. The progress bar is left untouched.
     */
    private void showHeaderViewNoStart() {
        mNoStartTaskView.setVisibility(View.VISIBLE);
        mStartingTaskView.setVisibility(View.GONE);
    }

    /**
     * isTasking is true when the predicted percent is ahead of the confirmed one. In that case
     * only the first line is shown. Otherwise only the time line is shown, and a black span is
     * prepared for the remaining-task text.
     */
    private void showHeaderViewStarting(boolean isTasking) {
        mNoStartTaskView.setVisibility(View.GONE);
        mStartingTaskView.setVisibility(View.VISIBLE);
        if (isTasking) {
            mTaskDisc1.setVisibility(View.VISIBLE);
            mTaskDisc2.setVisibility(View.GONE);
            mTaskDisc3.setVisibility(View.GONE);
            mTaskDisc4.setVisibility(View.GONE);
            mTaskDisc5.setVisibility(View.GONE);
            mTaskDisc2.setText(String.format(MoneyTreeApplication.app.getString(R.string.task_will_residue), getTaskNum(mPredict)));
        } else {
            // 任务进度头部样式调整
            mTaskDisc1.setVisibility(View.GONE);
            mTaskDisc2.setVisibility(View.GONE);
            mTaskDisc3.setVisibility(View.GONE);
            mTaskDisc4.setVisibility(View.GONE);
            mTaskDisc5.setVisibility(View.VISIBLE);
            ((RelativeLayout.LayoutParams) mTaskDisc2.getLayoutParams()).topMargin = Utils.dip2px(getActivity(), 15);
            SpannableString spannableString = new SpannableString(String.format(MoneyTreeApplication.app.getString(R.string.task_will_residue), getTaskNum(mPredict)));
            // The black span runs from index 4 to just after the first "务" in the formatted text.
            // The string resource must therefore contain that character at index 4 or later for
            // the span range to be valid.
            int last = spannableString.toString().indexOf("务") + 1;
            spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 4, last,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTaskDisc2.setText(spannableString);
        }

        // Both started forms end by redrawing the progress bar and label from the latest values.
        setProgressBarDegree();

    }

    /**
     * Appends the count suffix from resources to the number; for example, predict 3 gives "3"
     * followed by that suffix.
     */
    public String getTaskNum(int mPredict) {
        return mPredict + MoneyTreeApplication.resources.getString(R.string.task_num);
    }

    /**
     * Finished header: only the prompt line is visible, and tapping it goes to claiming the
     * commodity.
     */
    private void showHeaderViewStarted() {
        mNoStartTaskView.setVisibility(View.GONE);
        mStartingTaskView.setVisibility(View.VISIBLE);
        mTaskDisc1.setVisibility(View.GONE);
        mTaskDisc2.setVisibility(View.GONE);
        mTaskDisc3.setVisibility(View.GONE);
        mTaskDisc4.setVisibility(View.VISIBLE);
        mTaskDisc5.setVisibility(View.GONE);


        String text4 = MoneyTreeApplication.resources.getString(R.string.task_finished_prompt);
        SpannableString spannableString = new SpannableString(text4);
        // Red and underline cover the four characters just before the last one: for a 20-character
        // prompt, indexes 15 to 18.
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), text4.length() - 5, text4.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), text4.length() - 5, text4.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTaskDisc4.setText(spannableString);
        mTaskDisc4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOrderCommodity();
            }
        });

        setProgressBarDegree();
    }

    private void startOrderCommodity() {
        //If the commodity is virtual, jump to the recharge page,     0 means no virtual, 1 means virtual
        if (selectedCommodity.getVirtual() == 0) {
            Intent order = new Intent(getActivity(), StubActivity.class);
            Bundle bundle = new Bundle();
            order.putExtra("bundle", bundle);
            bundle.putString(CommodityDetialFragment.COMMODITY_DETIAL_ID, mGoodTaskid);
            order.putExtra("fragment", OrderCommodityFragment.class);
            getActivity().startActivity(order);
        } else {
            Intent cash = new Intent(getActivity(), StubActivity.class);
            Bundle bundle = new Bundle();
            cash.putExtra("bundle", bundle);
            bundle.putSerializable("commodity_detial", selectedCommodity);
            bundle.putInt("rechage_type", 1);
            cash.putExtra("fragment", RechargeFragment.class);
            getActivity().startActivity(cash);
        }

        // Once progress is complete, the task record is cleared globally after the page has been
        // opened.
        if (InitRequest.getPercent() >= 100) {
            InitRequest.goodTaskId = 0;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    ///////////////////              some other method               //////////////////
    ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mPopup != null) {
            mPopup.dismiss();
        }
    }

    /**
     * Tells the host to show the commodity list. It is a no-op after onDetach has cleared the
     * listener.
     */
    public void onButtonPressed() {
        if (mListener != null) {
            mListener.onFragmentInteraction("show_commodity", null);
        }
    }

    public int dip2px(float dipValue) {
        float scale = (getActivity().getResources().getDisplayMetrics().density);
        // Adds 0.5 before truncating to round to the nearest pixel: 10dp at density 2.0 gives
        // 20.5, which becomes 20.
        return (int) (dipValue * scale + 0.5f);
    }

    @Override
    public void signTaskCallBack(TaskInfo info) {
        // A sign-in task starts on the server without an invite code, which selects the sign-in
        // result handling in startTaskFromServer.
        Analytic.onAnalyticEvent("task_sign_in");
        startTaskFromServer(info, null);
    }

    @Override
    public void startAppTaskCallBack(final TaskInfo info) {

        Analytic.onAnalyticEvent("start_app_task");
        // Any exception while resolving or starting the app's launch intent falls into the catch
        // below.
        try {
            Intent myIntent = getActivity().getPackageManager().
                    getLaunchIntentForPackage(info.getAppSignature());
            getActivity().startActivity(myIntent);
        } catch (Exception e) {
            // If the app isn't installed, a choice dialog offers to open info.getAppUrl() in a
            // viewer. If it is installed, the catch does nothing more.
            if (!MoneyTreeApplication.checkAPP(info.getAppSignature())) {
                DialogMag.buildChioceDialog(getActivity(), MoneyTreeApplication.resources
                        .getString(R.string.prompt), MoneyTreeApplication.resources
                        .getString(R.string.app_fail_please_down_or_not),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Intent.ACTION_VIEW);
                                Uri content_url = Uri.parse(info.getAppUrl());
                                intent.setData(content_url);
                                startActivity(intent);
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, MoneyTreeApplication.resources.getString(R.string.cancel), MoneyTreeApplication.resources
                        .getString(R.string.ok)).show();
            }
            // The start request below is sent only when the app launched without an exception.
            return;
        }

        // Registers the started task for the current commodity. A status of 200 shows the
        // task-finished prompt, and nothing else is refreshed here.
        String url = "https://api.rewardapp.example/v/task/start.json";
        HashMap<String, String> parmas = new HashMap<String, String>();
        parmas.put("uid", MoneyTreeApplication.user.getUid());
        parmas.put("token", MoneyTreeApplication.user.getToken());
        parmas.put("taskid", String.valueOf(info.getId()));
        parmas.put("goodsid", mCommodityID);
        String taskUrl = Utils.buildURL(parmas, url);
        dLog.d(Tag, url);
        mAquery.ajax(taskUrl, BaseJsonRequest.class, new AjaxCallback<BaseJsonRequest>() {
            @Override
            public void callback(String url, BaseJsonRequest object,
                                 AjaxStatus status) {
                if (object != null) {
                    if (object.getStatus() == 200) {
                        Utils.showPromoteDialog(getActivity(), MoneyTreeApplication.resources.getString(R.string.task_finished), false, null);
                    }
                }

            }
        }, new BaseJsonRequest() {

            @Override
            public void parse(JSONObject json) {
                parseBaseConstructure(json);
            }
        });

    }

    @Override
    public void newUserTaskCallBack(final TaskInfo info) {
        // Asks for an invite code in a dialog. Any exception while building the dialog is only
        // printed.
        try {
            final View layout = android.view.View.inflate(getActivity(),
                    R.layout.dialog2, null);
            final AlertDialog builder = new AlertDialog.Builder(getActivity())
                    .create();
            builder.setView(layout);
            final EditText inputCode = (EditText) layout
                    .findViewById(R.id.et_input_code);
            layout.findViewById(R.id.tv_dialog2_ok).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // An empty code shows a toast and keeps the dialog open. A non-empty
                            // code is sent as otheruid and the dialog closes.
                            if (inputCode.getText() == null
                                    || "".equals(inputCode.getText().toString())) {
                                Toast.makeText(MoneyTreeApplication.app, "邀请码不能为空", Toast.LENGTH_SHORT).show();
                            } else {
                                startTaskFromServer(info, inputCode.getText().toString());
                                builder.dismiss();
                            }
                        }
                    });
            layout.findViewById(R.id.tv_dialog2_cancel).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            builder.dismiss();
                        }
                    });
            builder.show();
            // The keyboard is requested 150 ms later through showInput, after the dialog has been
            // shown.
            inputCode.requestFocus();
            showInput(inputCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //common task need to show detial of the task
    @Override
    public void commonTaskCallBack(TaskInfo info) {


        // Type 12 tasks in state 20 or 40 open AdvertiseActivity with the task and commodity id.
        // Every other task opens TaskDetailFragment with the task, the commodity detail and the
        // commodity id.
        if ((info.getTaskState() == 20 || info.getTaskState() == 40) && info.getTypeId() == 12) {
            Intent picIntent = new Intent(getActivity(), AdvertiseActivity.class);
            picIntent.putExtra("task_info", info);
            picIntent.putExtra("goods_id", mCommodityID);
            getActivity().startActivity(picIntent);

        } else {
            Intent detial = new Intent(getActivity(), StubActivity.class);
            Bundle bundle = new Bundle();
            detial.putExtra("bundle", bundle);
            bundle.putSerializable("task", info);
            bundle.putSerializable("commodity", commodityDetial);
            bundle.putString(CommodityDetialFragment.COMMODITY_DETIAL_ID, mCommodityID);
            detial.putExtra("fragment", TaskDetailFragment.class);
            getActivity().startActivity(detial);

        }


    }


    /**
     * A null code means a sign-in, and a non-null code is an invite code sent as otheruid. The
     * callback picks its message from that and from the status.
     */
    private void startTaskFromServer(final TaskInfo info,
                                     final String code) {
        String url = "https://api.rewardapp.example/v/task/start.json";
        HashMap<String, String> parmas = new HashMap<String, String>();
        if (code != null) {
            parmas.put("otheruid", code);
        }
        parmas.put("uid", MoneyTreeApplication.user.getUid());
        parmas.put("token", MoneyTreeApplication.user.getToken());
        parmas.put("taskid", String.valueOf(info.getId()));
        parmas.put("goodsid", mCommodityID);
        String taskUrl = Utils.buildURL(parmas, url);
        dLog.d(Tag, url);
        mAquery.ajax(taskUrl, BaseJsonRequest.class,
                new AjaxCallback<BaseJsonRequest>() {
                    @Override
                    public void callback(String url,
                                         BaseJsonRequest object, AjaxStatus status) {
                        if (object != null) {
                            // Sign-in with status 200: success dialog with the formatted share,
                            // then a refresh. Invite with status 200: a different prompt, then a
                            // refresh. Invite with any other status: a wrong-code toast. A failed
                            // sign-in shows nothing.
                            if (code == null
                                    && object.getStatus() == 200) {
                                Utils.showPromoteDialog(
                                        getActivity(),
                                        MoneyTreeApplication.resources.getString(R.string.sign_sucessed) + formatDecimal(info.getPercentageDouble()) + MoneyTreeApplication.resources.getString(R.string.sign_sucessed_last)
                                        , true, MoneyTreeApplication.resources.getString(R.string.sign_sucessed_title));
                                getDataFromServer(-1, true);
                            }
                            if (code != null
                                    && object.getStatus() == 200) {
                                Utils.showPromoteDialog(getActivity(), MoneyTreeApplication.resources.getString(R.string.new_user_sucessed) + formatDecimal(info.getPercentageDouble()), false, null);
                                getDataFromServer(-1, true);
                            }
                            if (code != null
                                    && object.getStatus() != 200) {
                                Toast.makeText(getActivity(), MoneyTreeApplication.resources.getString(R.string.invite_code_wrong),
                                        Toast.LENGTH_SHORT).show();
                            }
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
     * Shares below 10 keep Double's default text, so 5.25 becomes "5.25%!". Shares of 10 or more
     * use one decimal, so 12.34 becomes "12.3%!" and 100 becomes "100.0%!".
     */
    private String formatDecimal(double d) {
        DecimalFormat format = new DecimalFormat("#.0");
        String percent = "";
        if (d < 10) {
            percent = d + "%!";
        } else {
            percent = format.format(d) + "%!";
        }
        return percent;
    }

    /**
     * 让输入框获取焦点，并延迟弹出键盘
     **/
    private void showInput(final View contentView) {
        // The 150 ms delay gives the newly shown dialog time to attach its window before focus is
        // requested and the soft keyboard is shown.
        contentView.postDelayed(new Runnable() {

            @Override
            public void run() {
                contentView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(contentView, 0);
            }
        }, 150);

    }
}
