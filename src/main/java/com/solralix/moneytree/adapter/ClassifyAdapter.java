/*
 * Shows one grid cell per category, with its name and an icon loaded by Picasso. Each cell's view
 * id and item id are the category's id, so the grid's click can tell which category was tapped.
 */
package com.solralix.moneytree.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.moneytree.entity.ClassifyInfo;
import com.solralix.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The category grid. Each cell's view id is its category's id, which the grid's click reads.
 */
public class ClassifyAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<ClassifyInfo> infos;

	public ClassifyAdapter(Context context, ArrayList<ClassifyInfo> infos) {
		this.mContext = context;
		this.infos = infos;
	}

	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public Object getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Using the category id rather than the position means the grid's click callbacks receive
		// that id directly.
		return infos.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.classify_item, parent, false);
		}
		ClassifyInfo info = infos.get(position);
		// Set on every bind, so a recycled cell always carries the id of the category it now
		// shows.
		convertView.setId(info.getId());
		((TextView) convertView.findViewById(R.id.classify_name)).setText(info.getName());
		// The icon url is built from the category's indexIcon, with a width given by
		// Utils.dip2px(mContext, 40).
		String url = Utils.getRectWidthPicture(String.valueOf(info.getIndexIcon()), Utils.dip2px(mContext, 40), ".png");
		Picasso.with(MoneyTreeApplication.app).load(url).into((ImageView) convertView.findViewById(R.id.classify_icon));
		return convertView;
	}
}
