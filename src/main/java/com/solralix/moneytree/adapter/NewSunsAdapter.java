/*
 * Reuses RecyclerItemAdapter's item cells inside a ListView, with two items per row. Each row is a
 * LinearLayout holding two view holders, which are created once and stored as the row's tag. Row p
 * binds items 2p and 2p+1, passed to the inner adapter one position later to skip its header slot.
 * An odd item count leaves the last row's second cell invisible.
 */
package com.solralix.moneytree.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.solralix.moneytree.entity.SunInfo;

import java.util.ArrayList;

/**
 * The show-orders two to a row, each cell made and bound by RecyclerItemAdapter's own two-column
 * grid binding. Used by SunOrderFragment's "最新" list.
 */
public class NewSunsAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * The same list is given to the inner adapter, so both read the same items.
	 */
	private ArrayList<SunInfo> items;
	private RecyclerItemAdapter mItemAdapter;

	public NewSunsAdapter(Context context, ArrayList<SunInfo> items, RecyclerItemAdapter.ClickCallBack callBack) {
		this.mContext = context;
		this.items = items;
		// the grid adapter insists on a header; only its item cells are used here
		mItemAdapter = new RecyclerItemAdapter(new View(context), null, context, items, callBack);
	}

	@Override
	public int getCount() {
		// Rounds up: 5 items give 3 rows, 4 give 2, and 0 gives none.
		return (items.size() + 1) / 2;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecyclerView.ViewHolder[] holders;
		// A recycled convertView is taken to be a row this adapter built, with its holders in the
		// tag.
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(mContext);
			holders = new RecyclerView.ViewHolder[2];
			for (int i = 0; i < 2; i++) {
				holders[i] = mItemAdapter.onCreateViewHolder(row, mItemAdapter.TYPE_ITEM);
				row.addView(holders[i].itemView);
			}
			// Storing the holders as the tag lets a recycled row skip creating cells again.
			row.setTag(holders);
		} else {
			holders = (RecyclerView.ViewHolder[]) row.getTag();
		}
		for (int i = 0; i < 2; i++) {
			View cell = holders[i].itemView;
			// Row 2 binds items 4 and 5.
			int index = position * 2 + i;
			if (index < items.size()) {
				// the grid binding sets its margins on grid layout params; the row keeps them
				cell.setLayoutParams(new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				mItemAdapter.onBindViewHolder(holders[i], index + 1);
				// The margins the grid binding set are copied into LinearLayout params the row can
				// use.
				cell.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) cell.getLayoutParams()));
				cell.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE, so the empty cell keeps its space in the row.
				cell.setVisibility(View.INVISIBLE);
			}
		}
		return row;
	}
}
