/*
 * Builds the title bar for tribe chat pages, choosing its text by the tribe id and opening a
 * member list when the contacts icon is tapped. getCustomTitleView stores the tribe id in a field,
 * and the click listener reads that field later.
 */
package com.prilavio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.mobileim.aop.Pointcut;
import com.alibaba.mobileim.aop.custom.IMChattingPageUI;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWTribeConversationBody;
import com.solralix.moneytree.R;
import com.solralix.moneytree.StubActivity;
import com.solralix.moneytree.fragment.ChatMemberFragment;
import com.solralix.moneytree.fragment.GetDiscipleFragment;

public class ChatWindowTittle extends IMChattingPageUI {

	/**
	 * Set on each getCustomTitleView call and read only when the icon is clicked, so a later call
	 * for another tribe changes the id an earlier bar sends.
	 */
	private long tribeId;
	public ChatWindowTittle(Pointcut pointcut) {
		super(pointcut);
	}

	@Override
	public View getCustomTitleView(Fragment fragment, final Context context, LayoutInflater inflater, YWConversation conversation) {
		View titleview = inflater.inflate(R.layout.chat_window_tittle, new RelativeLayout(context), false);
		TextView txt=(TextView) titleview.findViewById(R.id.title_txt);
		String title=null;
		// The cast assumes a tribe conversation; any other body type throws ClassCastException.
		tribeId = ((YWTribeConversationBody)(conversation.getConversationBody())).getTribe().getTribeId();
		// An id matching neither group leaves title null, which is then passed to setText.
		if(tribeId == GetDiscipleFragment.adminGroupId)
			title="我的聊天群组";
		else if(tribeId == GetDiscipleFragment.memberGroupId)
			title="师傅的聊天群组";
		txt.setText(title);
		ImageView iv = (ImageView) titleview.findViewById(R.id.chat_contacts);
		
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// StubActivity gets the fragment class to show and a bundle with the id under
				// "tribeId".
				Intent intent = new Intent(context,StubActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("tribeId", tribeId);
				intent.putExtra("bundle", bundle);
				intent.putExtra("fragment", ChatMemberFragment.class);
				context.startActivity(intent);
				
			}
		});
		return titleview;
	}
	

}
