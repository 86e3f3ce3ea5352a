package com.alibaba.mobileim;

import android.app.Application;
import android.content.Intent;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.presenter.contact.YWContactManagerImpl;
import com.alibaba.mobileim.tribe.IYWTribeService;
import com.alibaba.mobileim.tribe.MemoryTribeService;
import com.alibaba.mobileim.ui.ChattingActivity;

/**
 * Stand-in for the OpenIM chat SDK (not served): the chat kit. There is no chat server: signing
 * in always succeeds and remembers the user, tribes and their members live in memory, and the
 * tribe chatting page is the stand-in's plain ChattingActivity.
 */
public class YWIMKit {

    private final MemoryTribeService tribeService = new MemoryTribeService();
    private final YWContactManagerImpl contactService = new YWContactManagerImpl();
    private String loginUserId;

    private final IYWLoginService loginService = new IYWLoginService() {
        @Override
        public void login(YWLoginParam param, IWxCallback callback) {
            loginUserId = param.getUserId();
            callback.onSuccess();
        }
    };

    YWIMKit() {
    }

    public IYWTribeService getTribeService() {
        return tribeService;
    }

    public YWContactManagerImpl getContactService() {
        return contactService;
    }

    public IYWLoginService getLoginService() {
        return loginService;
    }

    /**
     * The chatting page belongs to the app's own package, which is the name of its main process
     * (chatting pages are opened from there only).
     */
    public Intent getTribeChattingActivityIntent(long tribeId) {
        Intent intent = new Intent();
        intent.setClassName(Application.getProcessName(), ChattingActivity.class.getName());
        intent.putExtra(ChattingActivity.EXTRA_TRIBE_ID, tribeId);
        return intent;
    }

    /**
     * Called by the chatting page when it opens: the signed-in user, if any, joins the tribe.
     */
    public YWTribe enterTribe(long tribeId) {
        return tribeService.join(tribeId, loginUserId);
    }
}
