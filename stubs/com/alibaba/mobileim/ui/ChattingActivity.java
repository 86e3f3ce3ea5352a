/*
 * The activity adds a ChattingFragment only on a fresh start, passing the intent's tribe id (0
 * when absent) as an argument; the fragment joins that tribe through the shared kit in onCreate,
 * then builds a vertical page topped by the title view of the bound advice, which it constructs
 * reflectively with the pointcut.
 */
package com.alibaba.mobileim.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.aop.AdviceBinder;
import com.alibaba.mobileim.aop.PointCutEnum;
import com.alibaba.mobileim.aop.Pointcut;
import com.alibaba.mobileim.aop.custom.IMChattingPageUI;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWTribeConversationBody;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;

/**
 * Part of the stand-in for the OpenIM chat SDK (not served): the tribe chatting page, plain and
 * built in code. Opening it makes the signed-in user a member of the tribe; its top shows the
 * title view of the advice bound to CHATTING_FRAGMENT_UI_POINTCUT. No message is sent or shown:
 * there is no chat server.
 */
public class ChattingActivity extends FragmentActivity {

    public static final String EXTRA_TRIBE_ID = "tribeId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ChattingFragment fragment = new ChattingFragment();
            Bundle args = new Bundle();
            args.putLong(EXTRA_TRIBE_ID, getIntent().getLongExtra(EXTRA_TRIBE_ID, 0));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    public static class ChattingFragment extends Fragment {

        private YWTribe tribe;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            tribe = YWAPI.getIMKitInstance().enterTribe(getArguments().getLong(EXTRA_TRIBE_ID));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout page = new LinearLayout(getActivity());
            page.setOrientation(LinearLayout.VERTICAL);
            Class<?> advice = AdviceBinder.getAdvice(PointCutEnum.CHATTING_FRAGMENT_UI_POINTCUT);
            if (advice != null) {
                IMChattingPageUI pageUI;
                try {
                    pageUI = (IMChattingPageUI) advice.getConstructor(Pointcut.class).newInstance(PointCutEnum.CHATTING_FRAGMENT_UI_POINTCUT);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                YWConversation conversation = new YWConversation(new YWTribeConversationBody(tribe));
                View title = pageUI.getCustomTitleView(this, getActivity(), inflater, conversation);
                if (title != null) {
                    page.addView(title);
                }
            }
            return page;
        }
    }
}
