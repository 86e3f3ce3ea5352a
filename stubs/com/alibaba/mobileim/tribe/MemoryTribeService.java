package com.alibaba.mobileim.tribe;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.alibaba.mobileim.gingko.presenter.tribe.IYWTribeChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the OpenIM chat SDK (not served): the tribe service, kept in memory
 * in place of the chat server. A tribe exists from the first time it is asked for, with no
 * members; a user becomes a member by opening its chatting page. Callbacks are called at once,
 * on the calling thread.
 */
public class MemoryTribeService implements IYWTribeService {

    /** App key of every member: all users belong to this one app. */
    private static final String APP_KEY = "moneytree";

    private final Map<Long, YWTribe> tribes = new HashMap<Long, YWTribe>();
    private final Map<Long, List<YWTribeMember>> members = new HashMap<Long, List<YWTribeMember>>();
    private final List<IYWTribeChangeListener> listeners = new ArrayList<IYWTribeChangeListener>();

    private YWTribe getTribe(long tribeId) {
        YWTribe tribe = tribes.get(tribeId);
        if (tribe == null) {
            tribe = new YWTribe(tribeId);
            tribes.put(tribeId, tribe);
            members.put(tribeId, new ArrayList<YWTribeMember>());
        }
        return tribe;
    }

    @Override
    public void getMembers(IWxCallback callback, long tribeId) {
        getTribe(tribeId);
        callback.onSuccess(new ArrayList<YWTribeMember>(members.get(tribeId)));
    }

    /**
     * There is no chat server: the members are those kept here.
     */
    @Override
    public void getMembersFromServer(IWxCallback callback, long tribeId) {
        getMembers(callback, tribeId);
    }

    @Override
    public void addTribeListener(IYWTribeChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeTribeListener(IYWTribeChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * No system message is kept, so there is nothing to clear.
     */
    @Override
    public void clearTribeSystemMessages(long tribeId) {
    }

    /**
     * Adds the user to the tribe unless already a member, and tells the listeners. A null user
     * (no one signed in) joins nothing.
     */
    public YWTribe join(long tribeId, String userId) {
        YWTribe tribe = getTribe(tribeId);
        if (userId != null) {
            YWTribeMember member = new YWTribeMember(userId, APP_KEY);
            List<YWTribeMember> list = members.get(tribeId);
            if (!list.contains(member)) {
                list.add(member);
                for (IYWTribeChangeListener listener : new ArrayList<IYWTribeChangeListener>(listeners)) {
                    listener.onUserJoin(tribe, member);
                }
            }
        }
        return tribe;
    }
}
