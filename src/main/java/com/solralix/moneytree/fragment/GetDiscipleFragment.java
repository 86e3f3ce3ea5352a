/*
 * Shows a screen for recruiting disciples. It inflates a header layout, wires the toolbar buttons
 * to a QR-code activity, and fetches one JSON summary from a detail endpoint when the view is
 * created, on every resume, and on pull-to-refresh. The inner request class parses each response
 * into an info object. Its values fill the text views and are saved in fields that the click
 * listeners read later. The chat rows get listeners only once a response arrives; tapping one logs
 * into the IM service and then opens that tribe's chat.
 */
package com.solralix.moneytree.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.mobileim.IYWLoginService;
import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.MoneyTreeShareActivity;
import com.solralix.moneytree.QRcodeActivity;
import com.solralix.moneytree.R;
import com.solralix.moneytree.StubActivity;
import com.solralix.moneytree.entity.DiscipledetailInfo;
import com.solralix.moneytree.wxapi.NoParasStubActivity;
import com.solralix.request.BaseJsonRequest;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.HashMap;

import org.json.JSONObject;

public class GetDiscipleFragment extends Fragment {

    /**
     * Bound to the inflated view in onCreateView, so loadData can only run after the view exists.
     */
    private AQuery mAquery;
    private View mView;

    private YWIMKit mIMKit;
    /**
     * Static, so every instance shares the last loaded ids. Zero means no group: the chat-row
     * listeners check for it, and loginAndStartActivity compares against these ids to pick a
     * title.
     */
    public static long memberGroupId;
    public static long adminGroupId;

    private PtrFrameLayout ptrFrameLayout;
    private RelativeLayout rlAcceptHistory, rlAdminChat, rlMemberChat;
    private TextView lastestAccept, tvDisciple, tvDiscipleList;
    private Button discipleStrategy, keyDisciple;

    private TextView acceptAcount;
    private TextView discipleConunt;
    private TextView rewardRules;
    /**
     * These three values stay null until the first successful response; the click handlers pass
     * along whatever value is current at click time.
     */
    private String discipleUrl;
    private String inviteUrl;
    private String inviteTaskId;
    /**
     * Sent as pageno; nothing in this class changes it, so every request asks for page 1 with a
     * page size of 10.
     */
    private int pagerNum = 1;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once per fragment instance and used later by loginAndStartActivity to reach the
        // login service and build chat intents.
        mIMKit = YWAPI.getIMKitInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so counts and URLs are refreshed after returning from the share,
        // QR or web screens. On first display this adds a second request to the one in
        // onCreateView.
        loadData(-1, true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mView = inflater.inflate(R.layout.fragment_getdisciple_head, container, false);
        mAquery = new AQuery(mView);
        mAquery.id(R.id.title).getTextView().setText("收徒");
        TextView myCode = mAquery.id(R.id.action_view).getTextView();
        myCode.setText("二维码");
        myCode.setTextColor(Color.parseColor("#414141"));
        myCode.setVisibility(View.VISIBLE);
        myCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GetDiscipleFragment.this.getActivity(), QRcodeActivity.class);
                // Type 2 is sent together with the invite URL, while the scan button below sends
                // type 1 with the invite task id.
                intent.putExtra("type", 2);
                intent.putExtra("url", inviteUrl);
                GetDiscipleFragment.this.getActivity().startActivity(intent);
            }
        });
        TextView scanCode = mAquery.id(R.id.back).getTextView();
        Drawable addIcon = MoneyTreeApplication.resources.getDrawable(R.drawable.icon_scan_code);
        // setCompoundDrawables does not size the drawable itself, so its bounds are set to its
        // minimum size first; without this the icon would not appear.
        addIcon.setBounds(0, 0, addIcon.getMinimumWidth(), addIcon.getMinimumHeight());
        scanCode.setCompoundDrawables(addIcon, null, null, null);
        scanCode.setVisibility(View.VISIBLE);
        scanCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GetDiscipleFragment.this.getActivity(), QRcodeActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("inviteTaskId", inviteTaskId);
                GetDiscipleFragment.this.getActivity().startActivity(intent);
            }
        });


        ptrFrameLayout = (PtrFrameLayout) mAquery.id(R.id.my_refresh_layout).getView();
        // Pull gestures go to ptrHandler, which decides whether a pull may start and what
        // reloading it triggers.
        ptrFrameLayout.setPtrHandler(ptrHandler);
        lastestAccept = mAquery.id(R.id.latest_accept).getTextView();
        tvDisciple = mAquery.id(R.id.tv_disciple).getTextView();
        rlAdminChat = (RelativeLayout) mAquery.id(R.id.rl_admin_chat).getView();
        rlMemberChat = (RelativeLayout) mAquery.id(R.id.rl_member_chat).getView();
        rlAcceptHistory = (RelativeLayout) mAquery.id(R.id.rl_accept_history).getView();
        rlAcceptHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The history list is hosted by a stub activity that receives the fragment class
                // and an empty bundle as extras.
                Intent intent = new Intent(GetDiscipleFragment.this.getActivity(), NoParasStubActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtra("bundle", bundle);
                intent.putExtra("fragment", GetDiscipleHistoryFrqagment.class);
                getActivity().startActivity(intent);
            }
        });

        acceptAcount = mAquery.id(R.id.latest_accept_count).getTextView();
        discipleConunt = mAquery.id(R.id.tv_disciple_count).getTextView();
        rewardRules = mAquery.id(R.id.tv_reward_rules_text).getTextView();
        keyDisciple = mAquery.id(R.id.bt_key_disciple).getButton();
        discipleStrategy = mAquery.id(R.id.bt_disciple_strategy).getButton();
        discipleStrategy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GetDiscipleFragment.this.getActivity(), StubActivity.class);
                Bundle bundle = new Bundle();
                // The web fragment reads the strategy URL from the bundle under the GOTOURL key;
                // before any response it is null.
                bundle.putString(WebFragment.GOTOURL, discipleUrl);
                intent.putExtra("bundle", bundle);
                intent.putExtra("fragment", WebFragment.class);
                GetDiscipleFragment.this.startActivity(intent);
            }
        });
        loadData(-1, true);
        return mView;
    }

    /**
     * Builds the query from the logged-in user's uid and token plus the paging values, then issues
     * an AQuery request parsed by DiscipledetailRequest. requestValue is passed straight to the
     * ajax call: -1 when online, 0 when offline. The callback runs later, so fields and listeners
     * change only when it fires.
     */
    public void loadData(int requestValue, boolean isRefresh) {
        String url = "https://api.moneytree.example/v/userextend/detail.json";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", MoneyTreeApplication.user.getUid());
        params.put("token", MoneyTreeApplication.user.getToken());
        params.put("pageno", pagerNum + "");
        params.put("pagesize", "10");
        url = Utils.buildURL(params, url);
        mAquery.ajax(url, DiscipledetailRequest.class, requestValue, new AjaxCallback<DiscipledetailRequest>() {
            @Override
            public void callback(String url, DiscipledetailRequest object, AjaxStatus status) {
                // A null result leaves the screen and all saved values as they were.
                if (object != null) {
                    DiscipledetailInfo discipledetailInfo = object.getDiscipledetailInfo();
                    // Amount is shown as a percentage, e.g. an amount of 15 becomes "15%"; the
                    // child count is concatenated with "" to turn it into text.
                    acceptAcount.setText(discipledetailInfo.getAmount() + "%");
                    discipleConunt.setText(discipledetailInfo.getChildNum() + "");
                    rewardRules.setText(discipledetailInfo.getDesc());
                    discipleUrl = discipledetailInfo.getUrl();
                    inviteTaskId = discipledetailInfo.getInviteTaskId();
                    memberGroupId = discipledetailInfo.getMemberGroupId();
                    adminGroupId = discipledetailInfo.getAdminGroupId();
                    inviteUrl = discipledetailInfo.getInviteUrl();
                    // Listeners are installed only inside the callback, so the chat rows and share
                    // button do nothing until a response has arrived; each reload replaces them.
                    rlMemberChat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A zero id shows a short toast instead of opening a chat.
                            if (memberGroupId==0){
                                Toast.makeText(getActivity(), "您还没有成为别人的徒弟", Toast.LENGTH_SHORT).show();
                            }else {
                                loginAndStartActivity(memberGroupId);
                            }
                        }
                    });
                    keyDisciple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String uid = MoneyTreeApplication.user.getUid();
                            // Appends the uid as a query string, e.g. an invite URL ending in
                            // /invite and uid 42 give /invite?uid=42.
                            String url = inviteUrl + "?uid=" + uid;
                            Intent intent = new Intent(getActivity(), MoneyTreeShareActivity.class);
                            intent.putExtra("title", "收徒攻略");
                            intent.putExtra("targetUrl", url);
                            intent.putExtra("imageUrl", "");
                            getActivity().startActivity(intent);
                        }
                    });
                    rlAdminChat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (adminGroupId==0){
                                Toast.makeText(getActivity(), "您还没有收取任何徒弟", Toast.LENGTH_SHORT).show();
                            }else {
                                loginAndStartActivity(adminGroupId);
                            }
                        }
                    });
                }
            }
        }, new DiscipledetailRequest());


    }

    /**
     * checkCanDoRefresh defers to the default check, which allows a pull only when the content can
     * be pulled down, i.e. it is scrolled to the top.
     */
    private PtrHandler ptrHandler = new PtrHandler() {
        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {

            return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
        }

        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {

            // Online, it reloads with -1. Offline, it reloads with 0 and shows the no-network
            // toast. In both cases refreshComplete runs right after the request starts, not when
            // the callback fires, so the header closes straight away.
            if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()){
                loadData(-1, true);
                ptrFrameLayout.refreshComplete();
            }
            else {
                loadData(0, true);
                Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                ptrFrameLayout.refreshComplete();
            }
        }
    };

    /**
     * Inner (non-static) class used as the AQuery result type. The info object is created eagerly,
     * so getDiscipledetailInfo never returns null even when parsing fills nothing.
     */
    public class DiscipledetailRequest extends BaseJsonRequest {


        private DiscipledetailInfo discipledetailInfo = new DiscipledetailInfo();

        public DiscipledetailInfo getDiscipledetailInfo() {
            return discipledetailInfo;
        }

        @Override
        public void parse(JSONObject json) {
            // Base parsing runs first; only when it leaves availableJsonObject non-null are its
            // fields copied into the info object.
            parseBaseConstructure(json);

            if (null != availableJsonObject) {
                discipledetailInfo.fillThis(availableJsonObject);
            }

        }


    }


    /**
     * Logs in with the user's uid as both login parameters. On success it builds the tribe chat
     * intent and picks the title by matching tribeId against the static group ids. Progress and
     * error callbacks are empty, so a failed login leaves the user on this screen with no message.
     */
    private void loginAndStartActivity(final long tribeId) {
        YWLoginParam loginParam = YWLoginParam.createLoginParam(MoneyTreeApplication.user.getUid(), MoneyTreeApplication.user.getUid());
        IYWLoginService loginService = mIMKit.getLoginService();
        loginService.login(loginParam, new IWxCallback() {
            @Override
            public void onSuccess(Object... arg0) {
                Intent intent = mIMKit.getTribeChattingActivityIntent(tribeId);
                if (tribeId == memberGroupId) {
                    intent.putExtra("title", "我的聊天群组");
                } else if (tribeId == adminGroupId) {
                    intent.putExtra("title", "我的聊天群组");
                }
                startActivity(intent);
            }

            @Override
            public void onProgress(int arg0) {
            }

            @Override
            public void onError(int errCode, String description) {
            }

        });

    }
}
