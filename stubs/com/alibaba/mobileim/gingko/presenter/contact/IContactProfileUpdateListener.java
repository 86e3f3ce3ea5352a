package com.alibaba.mobileim.gingko.presenter.contact;

/**
 * Stand-in for the OpenIM chat SDK (not served): told when contact profiles change.
 */
public interface IContactProfileUpdateListener {

    void onProfileUpdate();

    void onProfileUpdate(String userId, String appKey);
}
