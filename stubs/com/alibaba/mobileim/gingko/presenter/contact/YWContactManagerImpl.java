package com.alibaba.mobileim.gingko.presenter.contact;

import java.util.List;

/**
 * Stand-in for the OpenIM chat SDK (not served): the contact service. There is no profile
 * server, so no profile is ever loaded and listeners are never told of one.
 */
public class YWContactManagerImpl {

    public void addProfileUpdateListener(IContactProfileUpdateListener listener) {
    }

    public void removeProfileUpdateListener(IContactProfileUpdateListener listener) {
    }

    public void getContactProfileInfos(List<String> userIds, String appKey) {
    }
}
