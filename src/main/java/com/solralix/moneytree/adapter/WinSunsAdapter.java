/*
 * Shows one row per awarded show-order: the award name, the user's head picture and name, a
 * relative time, the first picture and the short name. A ViewHolder kept in the row's tag saves
 * repeated lookups. Every bind resets all fields and the click listener, so recycled rows never
 * show stale data. A tap hands the row's SunWinInfo to the callback.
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
import com.solralix.moneytree.entity.SunWinInfo;
import com.solralix.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * One awarded show-order a row, with the award, the user, the first picture and the commodity;
 * a tap hands it to the callback. Used by SunOrderFragment's "中奖" list.
 */
public class WinSunsAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<SunWinInfo> items;
	private RecyclerItemAdapter.ClickCallBack mClickCallBack;

	public WinSunsAdapter(Context context, ArrayList<SunWinInfo> items, RecyclerItemAdapter.ClickCallBack callBack) {
		this.mContext = context;
		this.items = items;
		this.mClickCallBack = callBack;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// final so the click listener made below can pass this exact item.
		final SunWinInfo info = items.get(position);
		ViewHolder holder;
		// Views are looked up only when a row is first inflated; recycled rows reuse the holder
		// from their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_sun_wins_item, parent, false);
			holder = new ViewHolder();
			holder.award = (TextView) convertView.findViewById(R.id.win_award);
			holder.head = (ImageView) convertView.findViewById(R.id.win_head);
			holder.name = (TextView) convertView.findViewById(R.id.win_name);
			holder.time = (TextView) convertView.findViewById(R.id.win_time);
			holder.picture = (ImageView) convertView.findViewById(R.id.win_picture);
			holder.goods = (TextView) convertView.findViewById(R.id.win_goods);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.award.setText(info.getAwardName());
		String headUrl = Utils.getCirclePicture(String.valueOf(info.getUserHead()), MoneyTreeApplication.screenwidth, 0, ".jpg");
		// The placeholder shows until the head picture loads, and stays if it never does.
		Picasso.with(MoneyTreeApplication.app).load(headUrl).placeholder(R.drawable.default_icon).into(holder.head);
		// The mobile number is shown when the name is null, empty or the literal text "null".
		if (info.getUserName() != null && !"".equals(info.getUserName()) && !"null".equals(info.getUserName())) {
			holder.name.setText(info.getUserName());
		} else {
			holder.name.setText(info.getMobile());
		}
		// The award time is shown as a relative time text.
		holder.time.setText(Utils.getBeforeTimeChinese(info.getAwardTime()));
		int width = MoneyTreeApplication.screenwidth;
		// The picture's height is half the screen width and is set on every bind, since recycled
		// rows may come from any position.
		holder.picture.getLayoutParams().height = width / 2;
		Picasso.with(mContext).load(Utils.getRectWidthPicture(String.valueOf(info.getShaiIcon()), width, ".jpg")).into(holder.picture);
		holder.goods.setText(info.getShortName());
		// The listener is replaced on each bind, so a recycled row reports its current item, not
		// the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mClickCallBack.onClickItem(info);
			}
		});
		return convertView;
	}

	/**
	 * Holds the row's views, found once at inflation.
	 */
	class ViewHolder {
		TextView award, name, time, goods;
		ImageView head, picture;
	}
}
