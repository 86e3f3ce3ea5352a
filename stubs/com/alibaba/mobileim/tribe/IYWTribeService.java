package com.alibaba.mobileim.tribe;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.gingko.presenter.tribe.IYWTribeChangeListener;

/**
 * Stand-in for the OpenIM chat SDK (not served): the tribe service.
 */
public interface IYWTribeService {

    /**
     * callback.onSuccess gets the tribe's members as a List of YWTribeMember.
     */
    void getMembers(IWxCallback callback, long tribeId);

    /**
     * As getMembers, asking the chat server.
     */
    void getMembersFromServer(IWxCallback callback, long tribeId);

    void addTribeListener(IYWTribeChangeListener listener);

    void removeTribeListener(IYWTribeChangeListener listener);

    void clearTribeSystemMessages(long tribeId);
}
