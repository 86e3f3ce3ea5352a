/*
 * Renders commodity rows with a square thumbnail, a name, a struck-through original price, a
 * sent-out count and a free-get button. Taps on the row, on the thumbnail and on the button all go
 * to the single OnFreePurchaseListener given at construction, and only the row tap also logs an
 * analytics event. Rows are recycled through a ViewHolder kept in the view's tag, and getView
 * rebinds the texts, the button state and the listeners on each call.
 */
package com.solralix.moneytree.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.moneytree.analytics.Analytic;
import com.solralix.moneytree.entity.CommodityDetial;
import com.solralix.util.Utils;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;

public class CommodityListAdapter extends BaseAdapter {

	private ArrayList<CommodityDetial> commodities = new ArrayList<>();
	private LayoutInflater mInflater;
	private Context mContext;
	private OnFreePurchaseListener freePurchaseListener;

	public CommodityListAdapter(Context context,
			ArrayList<CommodityDetial> commodities,
			OnFreePurchaseListener freePurchaseListener) {
		mContext = context;
		this.commodities = commodities;
		mInflater=LayoutInflater.from(mContext);
		this.freePurchaseListener = freePurchaseListener;
	}

	@Override
	public int getCount() {
		return commodities.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the commodity; use the list passed to the constructor for the
		// data.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CommodityDetial commodity = commodities.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.commodity_list_item, null);
			viewHolder.commodityIcon = (ImageView) convertView
					.findViewById(R.id.commodity_icon);
			viewHolder.commodityDesc = (TextView) convertView
					.findViewById(R.id.commodity_desc);
			viewHolder.commodityPrice = (TextView) convertView
					.findViewById(R.id.commodity_price);
			viewHolder.commoditySendOutCount = (TextView) convertView
					.findViewById(R.id.send_count);
			viewHolder.commodityFreeGet = (TextView) convertView
					.findViewById(R.id.free_get);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The icon is a square of two fifths of the screen width: 1080 gives 432 by 432 pixels,
		// while the URL below asks for a 1080 / 3 = 360 pixel wide picture.
		int width = MoneyTreeApplication.screenwidth * 2 / 5;
		viewHolder.commodityIcon.getLayoutParams().width = width;
		viewHolder.commodityIcon.getLayoutParams().height = width;

		// A null or empty thumb starts no load, so a recycled row keeps the image from the row it
		// was recycled from.
		if (commodity.getThumb() != null && !commodity.getThumb().equals("")) {
			String url = Utils
					.getRectWidthPicture(commodity.getThumb(),
							MoneyTreeApplication.screenwidth / 3, ".jpg");
			Picasso.with(MoneyTreeApplication.app).load(url)
					.into(viewHolder.commodityIcon);
		}

		viewHolder.commodityDesc.setText(commodity.getName());

		// original price, shown struck through
		NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
		// Formats in the device locale's currency; parseFloat throws NumberFormatException for a
		// non-numeric price string and NullPointerException for null.
		String priceStr = numberFormat.format(Float.parseFloat(commodity
				.getOfficePrice()));
		SpannableString priceSpanStr = new SpannableString(priceStr);
		StrikethroughSpan stikeSpan = new StrikethroughSpan();
		// With dip set to true, 17 means 17 density-independent pixels; each of the three spans
		// covers the whole string, from 0 to its length.
		AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(17, true);
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
				MoneyTreeApplication.resources
						.getColor(R.color.app_theme_red));
		priceSpanStr.setSpan(absoluteSizeSpan, 0, priceStr.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		priceSpanStr.setSpan(stikeSpan, 0, priceStr.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		priceSpanStr.setSpan(foregroundColorSpan, 0, priceStr.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (priceSpanStr != null && priceSpanStr.length() > 0) {
			viewHolder.commodityPrice.setText(priceSpanStr);
		}

		// Concatenates the label and the count directly, with no separator added.
		viewHolder.commoditySendOutCount.setText(MoneyTreeApplication.app
				.getResources().getString(R.string.send_out)
				+ commodity.getScalesCount());

		// statuses 15 and 20, like an empty stock, mark the item as restocking
		 if (commodity.getStock() > 0&&commodity.getStatus()!=15&&commodity.getStatus()!=20) {
		 // Example: stock 5 with status 10 takes this branch, while stock 5 with status 15, or
		 // stock 0 with any status, takes the grey branch at 0.25 alpha.
		 viewHolder.commodityFreeGet.setBackgroundResource(R.drawable.button_shape_tab1);
		 viewHolder.commodityFreeGet.setText("0元购");
		 viewHolder.commodityFreeGet.setAlpha(1.0f);
		 
		 } else {
		 viewHolder.commodityFreeGet.setBackgroundResource(R.drawable.button_shape_tab1_grey);
		 viewHolder.commodityFreeGet.setText("补货中");
		 viewHolder.commodityFreeGet.setAlpha(0.25f);
		 }

		// Calls the listener whatever the stock state; the branch above only changes how the
		// button looks.
		viewHolder.commodityFreeGet
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						freePurchaseListener.freePurchaseClick(commodity);
					}
				});

		// Only this row-level tap logs the commodity_item event before it notifies the listener.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytic.onAnalyticEvent("commodity_item");
				freePurchaseListener.freePurchaseClick(commodity);
			}
		});
		viewHolder.commodityIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				freePurchaseListener.freePurchaseClick(commodity);
			}
		});
		return convertView;
	}

	/**
	 * Receives the tapped commodity from the row, icon and button taps alike.
	 */
	public interface OnFreePurchaseListener {
		public void freePurchaseClick(CommodityDetial commodityDetial);
	}

	class ViewHolder {
		ImageView commodityIcon;
		TextView commodityDesc;
		TextView commodityPrice;
		TextView commoditySendOutCount;
		TextView commodityFreeGet;
	}

}
