/*
 * Pages through picture ids for the ViewPager. Each page is a new ImageView loaded at screen
 * width, and a tap on any page calls the single listener. Pages are added to and removed from the
 * container by the pager's own calls.
 */
package com.solralix.moneytree.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * One page per picture mid, each a screen-wide picture; tapping a picture calls the listener.
 * Used by SunOrderFragment's photo dialog.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private ArrayList<String> mids;
	private Context mContext;
	private ViewPagerOnClickLinstener mListener;

	public ViewPagerAdapter(ArrayList<String> mids, Context context, ViewPagerOnClickLinstener listener) {
		this.mids = mids;
		this.mContext = context;
		this.mListener = listener;
	}

	@Override
	public int getCount() {
		return mids.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is the ImageView itself, returned from instantiateItem.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(mContext);
		// The url is built from the picture id and the screen width stored in
		// MoneyTreeApplication.
		String url = Utils.getRectWidthPicture(mids.get(position), MoneyTreeApplication.screenwidth, ".jpg");
		Picasso.with(mContext).load(url).into(imageView);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is called without a null check, so one must be passed in the
				// constructor.
				mListener.onItemClick();
			}
		});
		// The page is added to the container before it is returned, as the pager expects.
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the same ImageView that instantiateItem added for this page.
		container.removeView((View) object);
	}

	public interface ViewPagerOnClickLinstener {
		void onItemClick();
	}
}
