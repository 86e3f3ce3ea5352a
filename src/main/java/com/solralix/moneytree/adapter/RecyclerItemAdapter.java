/*
 * Shows a grid of SunInfo entries between one fixed header view and one fixed footer view, and
 * reports taps on an entry through ClickCallBack. Adapter position 0 is the header, the last
 * position is the footer, and each position between them maps to list index position - 1. Binding
 * sizes each cell to half the screen width minus margins, sets its margins from the position,
 * loads the two images with Picasso and fills in the text fields. The size field, in dp, drives
 * both the margins and the cell width.
 */
package com.solralix.moneytree.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.moneytree.entity.SunInfo;
import com.solralix.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RecyclerItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * View-type codes returned by getItemViewType; onCreateViewHolder picks the holder kind from
	 * them.
	 */
	public final int TYPE_HEADER = 0;
	public final int TYPE_ITEM = 1;
	public final int TYPE_FOOTER = 2;

	private View mHeader;
	
	private View mFooter;

	private Context mContext;
	/**
	 * The constructor replaces this empty list with the caller's list without copying it, so the
	 * caller and the adapter share one list.
	 */
	private ArrayList<SunInfo> items = new ArrayList<SunInfo>();

	/**
	 * Only the header is checked for null here; the footer and the callback are stored as given.
	 */
	public RecyclerItemAdapter(View header, View footer, Context context, ArrayList<SunInfo> data, ClickCallBack clickcallBack) {
		if (header == null) {
			throw new IllegalArgumentException("header may not be null");
		}
		mHeader = header;
		mFooter = footer;
		mContext = context;
		items = data;
		mClickCallBack = clickcallBack;
	}

	public boolean isHeader(int position) {
		return position == 0;
	}
	
	/**
	 * With 3 items, position 0 is the header, positions 1 to 3 are items and position 4 = size + 1
	 * is the footer.
	 */
	public boolean isFooter(int position) {
		return position == items.size()+1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		RecyclerView.ViewHolder holder = null;
		// Header and footer holders wrap the single views passed to the constructor, so each of
		// those views appears at one position only.
		if (viewType == TYPE_HEADER) {
			holder = new TextViewHolder(mHeader);
		} else if (viewType == TYPE_FOOTER) {
			holder = new TextViewHolder(mFooter);
		} else {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_sun_order_item, viewGroup, false);
			holder = new ItemViewHolder(view);
		}
		return holder;
	}
	
	@Override
	public int getItemViewType(int position) {
		if (isHeader(position))
			return TYPE_HEADER;
		if (isFooter(position))
			return TYPE_FOOTER;
		return TYPE_ITEM;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		if (!(isHeader(position) || isFooter(position))) {
			// Shift by one to skip the header: position 1 binds items[0].
			final SunInfo info = items.get(position - 1);
			ItemViewHolder itemHolder = (ItemViewHolder) viewHolder;
			// Two cells share the screen width after 6 * size dp of gaps, e.g. if dip2px turns 24
			// dp into 72 px on a 1080 px screen, width = (1080 - 72) / 2 = 504.
			int width = (MoneyTreeApplication.screenwidth - Utils.dip2px(mContext, size*6))/2;
			int left = Utils.dip2px(mContext, size);
			int right = Utils.dip2px(mContext, size);
			int bottom = Utils.dip2px(mContext, size);
			int top = Utils.dip2px(mContext, size);
			// Only positions 1 and 2, the first two entries, get a doubled top margin.
			if (position<3) {
				top = Utils.dip2px(mContext, size*2);
			}
			// Odd positions get a doubled left margin and no right margin, and even positions get
			// a doubled right margin, so the outer edges are wider than the gap between the two
			// cells.
			if (position%2 ==1) {
				left = Utils.dip2px(mContext, size*2);
				right = 0;
			}else {
				right = Utils.dip2px(mContext, size*2);
			}

			// The cast requires this adapter to be used with a GridLayoutManager; any other layout
			// manager fails here.
			GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
			lp.setMargins(left, top, right, bottom);
			
			View v = viewHolder.itemView.findViewById(R.id.fl_up);
			
			v.getLayoutParams().width = width;

			String url = Utils.getRectHeightPicture(String.valueOf(info.getShaiIcon()), width, ".jpg");
			Picasso.with(mContext).load(url).into(itemHolder.imageView);
			Drawable drawable = MoneyTreeApplication.resources.getDrawable(R.drawable.address_icon);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			itemHolder.city.setCompoundDrawables(drawable, null, null, null);
			itemHolder.city.setText(info.getAddress());
			if (info.getNum()>1) {
				itemHolder.num.setText(info.getNum() +"张");
				itemHolder.num.setVisibility(View.VISIBLE);
			}else {
				itemHolder.num.setVisibility(View.GONE);
			}
			String iconUrl = Utils.getCirclePicture(String.valueOf(info.getUserHead()), MoneyTreeApplication.screenwidth, 0, ".jpg");
			
			Picasso.with(MoneyTreeApplication.app).load(iconUrl).placeholder(R.drawable.default_icon)
			.resize(Utils.dip2px(MoneyTreeApplication.app,20), Utils.dip2px(MoneyTreeApplication.app,20)).into(itemHolder.icon);
			// An empty name, a null name or the literal text "null" all fall back to the mobile
			// number.
			if (info.getUserName()!=null&&!"".equals(info.getUserName())&&!"null".equals(info.getUserName())) {
				itemHolder.name.setText(info.getUserName());
			}else {
				itemHolder.name.setText(info.getMobile());
			}
			itemHolder.time.setText(Utils.getBeforeTimeChinese(info.getCreateTime()));
			itemHolder.commodityName.setText(info.getShortName());
			// A new listener is set on every bind, so a tap always reports the entry last bound to
			// this holder.
			itemHolder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mClickCallBack.onClickItem(info);
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		// 加 2，因为 header 和 footer 各占一个 item
		return items.size() +2;
	}
	
	/**
	 * textView is null when the wrapped view has no child with id text.
	 */
	public class TextViewHolder extends RecyclerView.ViewHolder {
		public TextView textView;

		public TextViewHolder(View itemView) {
			super(itemView);
			 textView = (TextView) itemView.findViewById(R.id.text);
		}
	}
	
	/**
	 * Fixed sizes are applied once, when the holder is created, and are not recalculated on
	 * rebind.
	 */
	class ItemViewHolder extends RecyclerView.ViewHolder {
		private ImageView imageView;
		private View preImage;
		private TextView city;
		private TextView num;
		/**
		 * Same width formula as in onBindViewHolder, so the image, its overlay and both rows match
		 * the cell width.
		 */
		int width = (MoneyTreeApplication.screenwidth - Utils.dip2px(mContext, size*6))/2;
		private TextView name;
		private TextView time;
		private TextView commodityName;
		private ImageView icon;

		public ItemViewHolder(View view) {
			super(view);
			imageView = (ImageView) view.findViewById(R.id.info_image);
			imageView.getLayoutParams().width = width;
			imageView.getLayoutParams().height = width;
			preImage = view.findViewById(R.id.info_image_pre);
			preImage.getLayoutParams().width = width;
			city = (TextView) view.findViewById(R.id.info_city);
			num = (TextView) view.findViewById(R.id.info_num);
			view.findViewById(R.id.ll_frist).getLayoutParams().width = width;
			view.findViewById(R.id.ll_two).getLayoutParams().width = width;
			
			icon = (ImageView) view.findViewById(R.id.tv_icon);
			// The avatar view is 16 dp square, while the bitmap loaded into it during binding is
			// resized to 20 dp.
			icon.getLayoutParams().width = Utils.dip2px(mContext, 16);
			icon.getLayoutParams().height = Utils.dip2px(mContext, 16);
			
			name = (TextView) view.findViewById(R.id.info_text1);
			time = (TextView) view.findViewById(R.id.info_text2);
			commodityName = (TextView) view.findViewById(R.id.info_text4);
			
		}
	}
	
	public interface ClickCallBack{
		public void onClickItem(SunInfo item);
	}
	private ClickCallBack mClickCallBack;
	
	private String Tag = "RecyclerItemAdapter";
	/**
	 * Margin unit in dp: one unit between most edges, two on outer edges and on the top row, and
	 * six in total across a row.
	 */
	int size = 4;
}
