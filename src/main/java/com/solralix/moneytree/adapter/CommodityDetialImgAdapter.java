/*
 * Feeds commodity detail images into an AdapterView, one row for each URL in the list passed in.
 * Rows reuse their inflated view through a ViewHolder stored as the view's tag. Each bind sizes
 * the image to the screen width and asks Picasso for a width-matched URL.
 */
package com.solralix.moneytree.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.util.Utils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CommodityDetialImgAdapter extends BaseAdapter {

	private ArrayList<String> mPictureList = new ArrayList<>();
	private Context mContext;
	private LayoutInflater inflater;

	public CommodityDetialImgAdapter(Context context,
			ArrayList<String> mPictureList) {
		this.mContext = context;
		this.mPictureList = mPictureList;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mPictureList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the URL, so callers must index the list to get
		// the URL.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.commodity_viewpager_item,
					null);
			viewHolder.mImg = (ImageView) convertView
					.findViewById(R.id.commodity_viewpager_image);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Sets the width to the screen width on every bind, matching the width requested in the
		// URL below.
		viewHolder.mImg.getLayoutParams().width = MoneyTreeApplication.screenwidth;
		String commodityExplanUrl = Utils.getRectWidthPicture(
				mPictureList.get(position),
				MoneyTreeApplication.screenwidth, ".jpg");
		// Tagging with the context lets Picasso pause or cancel all of this context's requests
		// together; NO_CACHE skips the memory-cache lookup, so each bind loads the image again.
		Picasso.with(mContext).load(commodityExplanUrl)
				.placeholder(R.drawable.default_bg)
				.memoryPolicy(MemoryPolicy.NO_CACHE).tag(mContext)
				.into(viewHolder.mImg);
		return convertView;
	}

	class ViewHolder {
		ImageView mImg;
	}

}
