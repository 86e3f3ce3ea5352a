/*
 * Shows one row per chat group member, with the member's user id as the text. refreshData swaps in
 * a new list and redraws.
 */
package com.solralix.moneytree.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.solralix.moneytree.R;

import java.util.List;

/**
 * The members of a chat group, one row each.
 */
public class ChatMembersAdapter extends BaseAdapter {

	private Context mContext;
	private List<YWTribeMember> mList;

	public ChatMembersAdapter(Context context, List<YWTribeMember> list) {
		this.mContext = context;
		this.mList = list;
	}

	public void refreshData(List<YWTribeMember> list) {
		// The list reference is replaced, not copied. It must not be null, since getCount calls
		// size on it.
		mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_member_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.member_name)).setText(mList.get(position).getUserId());
		return convertView;
	}
}
