package com.alibaba.mobileim.aop.custom;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.alibaba.mobileim.aop.Pointcut;
import com.alibaba.mobileim.conversation.YWConversation;

/**
 * Stand-in for the OpenIM chat SDK (not served): the base of the chatting-page advice. A
 * subclass is bound through AdviceBinder and built by the chatting page through its (Pointcut)
 * constructor.
 */
public class IMChattingPageUI {

    public IMChattingPageUI(Pointcut pointcut) {
    }

    /**
     * The view shown at the top of the chatting page; null shows none.
     */
    public View getCustomTitleView(Fragment fragment, Context context, LayoutInflater inflater, YWConversation conversation) {
        return null;
    }
}
