/*
 * Supplies a ViewPager with a banner of placard images that repeats without end. For each page it
 * builds a new ImageView for the placard at position modulo the list size, loads a screen-width
 * image through Picasso, and reports taps to the listener using that wrapped index. Pages are
 * removed from the container when the pager destroys them.
 */
package com.solralix.moneytree.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.moneytree.entity.Placard;
import com.solralix.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CommodityThumbAdapter extends PagerAdapter {
	
	private ArrayList<Placard> mGiftImgs = new ArrayList<>();
	private Context mContext;

	private onClickPlacardListener clickPlacardListener;
	
	public CommodityThumbAdapter(Context context,ArrayList<Placard> giftImgs,onClickPlacardListener clickPlacardListener){
		this.mGiftImgs = giftImgs;
		this.mContext = context;
		this.clickPlacardListener = clickPlacardListener;
	}
	
	// endless paging: positions wrap around the placard list
	@Override
	public int getCount() {
		// Example: at position 7 with three placards, instantiateItem shows placard 7 % 3 = 1.
		return Integer.MAX_VALUE;
	}


	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page object is its ImageView, so a reference comparison matches a page to its view.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// With no placards, nothing is added and the container itself is returned as the page
		// object.
		if (mGiftImgs.size() == 0) {
			return container;
		}
		final Placard imgPlacard = mGiftImgs.get(position%mGiftImgs.size());

		ImageView mImageView = new ImageView(MoneyTreeApplication.app);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		// The height is 19/50 of the screen width: 1080 gives 20520 / 50 = 410 pixels after
		// integer division.
		params.height = MoneyTreeApplication.screenwidth*19/50;
		mImageView.setLayoutParams(params);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		// The placard's pid, turned into a string, is what the image URL is built from, at full
		// screen width.
		String placardUrl = Utils.getRectWidthPicture(String.valueOf(imgPlacard.getPid()),MoneyTreeApplication.screenwidth,".jpg");
		
		Picasso.with(MoneyTreeApplication.app).load(placardUrl).placeholder(R.drawable.viewpager_img_shape).into(mImageView);
		
		mImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reports the wrapped index into the placard list, not the raw pager position.
				clickPlacardListener.clickPlacard(position%mGiftImgs.size());
			}
		});
		
		container.addView(mImageView);
		return mImageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public interface onClickPlacardListener{
		void clickPlacard(int position);
	}

}
