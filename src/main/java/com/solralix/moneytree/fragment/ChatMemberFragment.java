/*
 * Shows the members of one chat tribe, whose id comes from the "tribeId" argument, in a
 * pull-to-refresh list. onCreateView builds the list and adapter, then loads members: first
 * through getMembers, then, from that callback, through getMembersFromServer, and each result
 * replaces mList. Tribe events add, remove or replace entries in mList, and contact profile
 * updates for known members cause a delayed adapter refresh. All adapter refreshes are posted to
 * the main looper. The two listeners are registered in onCreateView and removed in onDestroyView,
 * so they are active only while the view exists.
 */
package com.solralix.moneytree.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.channel.WxThreadHandler;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.alibaba.mobileim.gingko.presenter.contact.IContactProfileUpdateListener;
import com.alibaba.mobileim.gingko.presenter.contact.YWContactManagerImpl;
import com.alibaba.mobileim.gingko.presenter.tribe.IYWTribeChangeListener;
import com.alibaba.mobileim.tribe.IYWTribeService;
import com.androidquery.AQuery;
import com.solralix.moneytree.R;
import com.solralix.moneytree.adapter.ChatMembersAdapter;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 群成员页面
 */
@SuppressLint("ValidFragment")
public class ChatMemberFragment extends Fragment {
    /**
     * mList is the list the adapter was built with, so changes to its contents reach the adapter
     * without building a new one.
     */
    private AQuery mAquery;
    private View mView;
    private YWIMKit mIMKit;
    private IYWTribeService mTribeService;
    private ListView memberListview;
    private ChatMembersAdapter memberAdapter;
    private List<YWTribeMember> mList=new ArrayList<>();
    /**
     * Made with no looper argument, so it handles messages on the thread that creates the
     * fragment; it only tells the adapter that mList changed.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            memberAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Bound to the main looper, so refreshAdapter can be called from any thread.
     */
    private Handler mHandler;
    /**
     * User ids of the current members, rebuilt on each full load; profile updates for ids outside
     * it are ignored.
     */
    private Set<String> mContactUserIdSet;
    private IYWTribeChangeListener mTribeChangedListener;
    /**
     * Stays 0 when no arguments were given.
     */
    private long tribeId;
    private IContactProfileUpdateListener mContactProfileUpdateListener;

    /**
     * The no-argument constructor passes null here, which leaves the fragment with no arguments.
     */
    public ChatMemberFragment(Bundle args){
        mHandler = new Handler(Looper.getMainLooper());
        mContactUserIdSet = new HashSet<>();
        if(args!=null){

                setArguments(args);
        }


    }

    public ChatMemberFragment(){
        this(null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null){
            // getLong returns 0 if the bundle has no "tribeId" entry.
            tribeId=getArguments().getLong("tribeId");
        }

        mIMKit = YWAPI.getIMKitInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView=inflater.inflate(R.layout.fragment_chat_member, container, false);
        mAquery=new AQuery(mView);
        // Uses mIMKit from onCreate, so onCreate must run before this method.
        mTribeService=mIMKit.getTribeService();
        memberListview=mAquery.id(R.id.lv_chat_members).getListView();
        memberListview.setDivider(null);
        mAquery.id(R.id.title).getTextView().setText("群组成员");
        // The adapter must be created before getTribeMembers, because the member callbacks and
        // refreshAdapter use memberAdapter.
        mList=new ArrayList<>();
        memberAdapter=new ChatMembersAdapter(getActivity(),mList);
        memberListview.setAdapter(memberAdapter);
        getTribeMembers();
        // The two init calls must come before addListeners, which registers the listener fields
        // they create; in the other order it would register null.
        initTribeChangedListener();
        initContactProfileUpdateListener();
        addListeners();
        ptrFrameLayout=(PtrFrameLayout)mAquery.id(R.id.refresh_member).getView();
        ptrFrameLayout.setPtrHandler(ptrHandler);

        return mView;
    }

    private PtrFrameLayout ptrFrameLayout;

    private PtrHandler ptrHandler=new PtrHandler() {
        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
        }

        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {
            // getTribeMembers only starts an asynchronous request, so refreshComplete runs at once
            // and the list changes later, when the callbacks arrive.
            getTribeMembers();
            ptrFrameLayout.refreshComplete();
        }
    };

    /**
     * Loads members through getMembers, then asks the server for them again, so the list can be
     * updated twice. Errors are ignored and leave the list as it is.
     */
    private void getTribeMembers(){
        mTribeService.getMembers(new IWxCallback() {
            @Override
            public void onSuccess(Object... objects) {
                List<YWTribeMember> members = (List<YWTribeMember>) objects[0];
                onSuccessGetMembers(members);
                doPreloadContactProfiles(members);
                // Runs only after the first load succeeds; the server result replaces the list
                // again through onSuccessGetMembers.
                getMembersFromServer();

            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onProgress(int i) {

            }
        },tribeId);
    }

    /**
     * 预加载100个群成员的资料
     *
     * @param members
     */
    private void doPreloadContactProfiles(List<YWTribeMember> members) {
        // Only the first 100 members are requested, and the app key is taken from the first
        // member. For an empty list, an empty id list and a null key are passed on.
        int size = Math.min(members.size(), 100);
        List<String> unknownIds = new ArrayList<String>();
        String appKey = null;
        for (int i = 0; i < size; i++) {
            YWTribeMember tribeMember = members.get(i);
            if (appKey == null) {
                appKey = tribeMember.getAppKey();
            }
            unknownIds.add(tribeMember.getUserId());
        }
        if(mIMKit != null && mIMKit.getContactService() != null){
            mIMKit.getContactService().getContactProfileInfos(unknownIds, appKey);
        }
    }

    /**
     * Registers the fields set by the init methods; onDestroyView removes the same objects.
     */
    public void addListeners() {
        if(mIMKit != null && mIMKit.getContactService() != null) {
            ((YWContactManagerImpl) mIMKit.getContactService()).addProfileUpdateListener(mContactProfileUpdateListener);
        }
        mTribeService.addTribeListener(mTribeChangedListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mIMKit != null && mIMKit.getContactService() != null) {
            ((YWContactManagerImpl) mIMKit.getContactService()).removeProfileUpdateListener(mContactProfileUpdateListener);
        }
        mTribeService.removeTribeListener(mTribeChangedListener);
    }

    private void getMembersFromServer(){
        mTribeService.getMembersFromServer(new IWxCallback() {
            @Override
            public void onSuccess(Object... objects) {
                List<YWTribeMember> members = (List<YWTribeMember>) objects[0];
                onSuccessGetMembers(members);
            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onProgress(int i) {

            }
        }, tribeId);
    }

    /**
     * Replaces the list contents and rebuilds the id set used to filter profile updates. It
     * notifies the adapter through handler and also calls refreshData through refreshAdapter.
     */
    private void onSuccessGetMembers(List<YWTribeMember> members) {
        mList.clear();
        mList.addAll(members);
        handler.sendEmptyMessage(0);
        mContactUserIdSet.clear();
        for (YWTribeMember tribeMember : members) {
            mContactUserIdSet.add(tribeMember.getUserId());
        }
        refreshAdapter();
    }

    private void initContactProfileUpdateListener() {
        mContactProfileUpdateListener = new IContactProfileUpdateListener() {
            @Override
            public void onProfileUpdate() {
                //不处理
            }

            @Override
            public void onProfileUpdate(String userid, String appkey) {
                // Debounces updates: each one cancels the pending refresh and schedules a new one
                // 500 ms later. For example, three updates 100 ms apart give a single refresh 500
                // ms after the last one.
                if (mContactUserIdSet.contains(userid)) {
                    if (memberAdapter != null) {
                        WxThreadHandler.getInstance().getHandler().removeCallbacks(reindexRunnable);
                        WxThreadHandler.getInstance().getHandler().postDelayed(reindexRunnable, 500);
                    }
                }
            }
        };
    }

    /**
     * Runs on the WxThreadHandler thread; refreshAdapter moves the actual adapter work to the main
     * thread.
     */
    private Runnable reindexRunnable=new Runnable() {
        @Override
        public void run() {
            refreshAdapter();
        }
    };

    private void refreshAdapter(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // memberAdapter is null until onCreateView has run.
                if(memberAdapter!=null){
                    memberAdapter.refreshData(mList);
                }

            }
        });
    }

    private void initTribeChangedListener() {
        mTribeChangedListener = new IYWTribeChangeListener() {
            @Override
            public void onInvite(YWTribe ywTribe, YWTribeMember ywTribeMember) {
                //do nothing
            }

            @Override
            public void onUserJoin(YWTribe ywTribe, YWTribeMember ywTribeMember) {
                // Join and quit events are delivered for every tribe, so events from other tribes
                // are ignored here.
                if (ywTribe.getTribeId() != tribeId) {
                    return;
                }
                mList.add(ywTribeMember);
                refreshAdapter();
            }

            @Override
            public void onUserQuit(YWTribe ywTribe, YWTribeMember ywTribeMember) {
                if (ywTribe.getTribeId() != tribeId) {
                    return;
                }
                // Removal uses YWTribeMember's equality, so an object that is not equal to the
                // stored one leaves the list unchanged.
                mList.remove(ywTribeMember);
                refreshAdapter();
            }

            @Override
            public void onUserRemoved(YWTribe ywTribe, YWTribeMember ywTribeMember) {
                // Unlike join and quit, this clears system messages for whichever tribe the event
                // names, without checking tribeId.
                mTribeService.clearTribeSystemMessages(ywTribe.getTribeId());
            }

            @Override
            public void onTribeDestroyed(YWTribe ywTribe) {
                mTribeService.clearTribeSystemMessages(ywTribe.getTribeId());
            }

            @Override
            public void onTribeInfoUpdated(YWTribe ywTribe) {

            }

            @Override
            public void onTribeManagerChanged(YWTribe ywTribe, YWTribeMember ywTribeMember) {
                // Finds the entry with the same user id and app key and swaps in the new object,
                // which moves it to the end of the list.
                for(YWTribeMember tribeMember : mList){
                    if(tribeMember.getUserId().equals(ywTribeMember.getUserId()) && tribeMember.getAppKey().equals(ywTribeMember.getAppKey())){
                        mList.remove(tribeMember);
                        mList.add(ywTribeMember);
                        refreshAdapter();
                        // The break is needed: the list was just changed, so the for-each loop
                        // must not go on.
                        break;
                    }
                }
            }

            @Override
            public void onTribeRoleChanged(YWTribe ywTribe, YWTribeMember ywTribeMember) {
                // Same swap as for manager changes: the matching entry is replaced and moved to
                // the end, then the loop stops because the list changed.
                for(YWTribeMember tribeMember : mList){
                    if(tribeMember.getUserId().equals(ywTribeMember.getUserId()) && tribeMember.getAppKey().equals(ywTribeMember.getAppKey())){
                        mList.remove(tribeMember);
                        mList.add(ywTribeMember);
                        refreshAdapter();
                        break;
                    }
                }
            }
        };
    }
}
