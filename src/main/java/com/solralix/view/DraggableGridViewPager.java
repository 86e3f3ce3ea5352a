/*
 * Lays the adapter's views out as square cells, three to a row, and turns a long press into a
 * drag. addCells builds every cell from the adapter, both on setAdapter and whenever the adapter
 * reports a change, and wires each cell's click and long click to the item listeners. A long press
 * on one of the first mValidateViewCount cells stores its index in mDragIndex and stops the parent
 * from intercepting. From then on onInterceptTouchEvent routes all events to onTouchEvent, which
 * moves the cell with the finger and, on release, snaps it back and reports the cell under the
 * finger to the OnRearrangeListener.
 */
package com.solralix.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * The adapter's cells in a grid of square
 * cells, three to a row (the nine cells the caller holds at most fill one page). A tap is an item
 * click. A long press is an item long click and picks up the cell if it is one of the first
 * mValidateViewCount (the pictures); dropping it on another of those cells reports the move to
 * the OnRearrangeListener. Used by PublishOrderActivity.
 */
public class DraggableGridViewPager extends ViewGroup {

	private static final int COL_COUNT = 3;

	/** number of cells that hold a picture, kept by the caller */
	public int mValidateViewCount = 0;

	private Adapter mAdapter;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener;
	private OnRearrangeListener mOnRearrangeListener;
	/**
	 * Index of the cell being dragged, or -1 when no drag is in progress; onTouchEvent ignores
	 * every event while it is -1.
	 */
	private int mDragIndex = -1;
	/**
	 * Finger position at the last ACTION_DOWN; drag translations are measured from this point.
	 */
	private float mDownX, mDownY;

	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Every data change rebuilds all cells from scratch, so cell views are never reused
			// and their listeners always hold current positions.
			addCells();
		}
	};

	public DraggableGridViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		// The observer is registered on every call and never unregistered here, so setAdapter is
		// meant to be called once per adapter.
		mAdapter.registerDataSetObserver(mDataSetObserver);
		addCells();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}

	public void setOnRearrangeListener(OnRearrangeListener listener) {
		mOnRearrangeListener = listener;
	}

	private void addCells() {
		removeAllViews();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			final int position = i;
			// A null convertView makes the adapter create a fresh view each time.
			View child = mAdapter.getView(i, null, this);
			child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnItemClickListener != null) {
						// The parent argument is null because this class is not an AdapterView;
						// listeners must not rely on it, and the position doubles as the id.
						mOnItemClickListener.onItemClick(null, v, position, position);
					}
				}
			});
			child.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mOnItemLongClickListener != null) {
						mOnItemLongClickListener.onItemLongClick(null, v, position, position);
					}
					// Only picture cells can be dragged; any later cell, such as an add button,
					// still reports the long click but is not picked up.
					if (position < mValidateViewCount) {
						mDragIndex = position;
						// Keeps a scrolling parent from taking the following move events away from
						// the drag.
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			});
			addView(child);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Each cell is a third of the given width and square: a width of 900 gives 300 by 300
		// cells.
		int cell = width / COL_COUNT;
		int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(cellSpec, cellSpec);
		}
		// Rounds the row count up: 7 children give (7 + 2) / 3 = 3 rows, so the wanted height is
		// 900 for 300-pixel cells.
		int rows = (getChildCount() + COL_COUNT - 1) / COL_COUNT;
		setMeasuredDimension(width, resolveSize(rows * cell, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cell = (r - l) / COL_COUNT;
		for (int i = 0; i < getChildCount(); i++) {
			// Child i sits at column i % 3 and row i / 3; child 4 with 300-pixel cells is laid out
			// at (300, 300).
			int left = i % COL_COUNT * cell;
			int top = i / COL_COUNT * cell;
			getChildAt(i).layout(left, top, left + cell, top + cell);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// The down position is recorded here as well as in onTouchEvent because the down
			// usually goes to a child cell and never reaches onTouchEvent.
			mDownX = ev.getX();
			mDownY = ev.getY();
		}
		// once a cell is picked up, the drag takes the events from the cells
		return onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragIndex == -1) {
			return false;
		}
		// The index is valid because cells are only rebuilt by a data change, and the drag index
		// points into the current children.
		View child = getChildAt(mDragIndex);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// The cell follows the finger by translation only; its layout position stays put until
			// the listener reorders the data.
			child.setTranslationX(ev.getX() - mDownX);
			child.setTranslationY(ev.getY() - mDownY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			child.setTranslationX(0);
			child.setTranslationY(0);
			int from = mDragIndex;
			// Cleared before the listener runs, so a rebuild triggered by the listener starts with
			// no drag in progress.
			mDragIndex = -1;
			int cell = getWidth() / COL_COUNT;
			// Maps the release point to a cell index, clamping the column to 2 so a release past
			// the right edge counts as the last column; with 300-pixel cells, a release at (950,
			// 320) gives row 1, column 2, index 5.
			int to = (int) (ev.getY() / cell) * COL_COUNT + Math.min((int) (ev.getX() / cell), COL_COUNT - 1);
			// Negative coordinates are checked apart because the int cast truncates toward zero,
			// so y = -50 would otherwise map to row 0; a cancel, a release on a non-picture cell
			// or on the same cell only snaps the cell back.
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getX() >= 0 && ev.getY() >= 0
					&& to < mValidateViewCount && to != from && mOnRearrangeListener != null) {
				mOnRearrangeListener.onRearrange(from, to);
			}
			break;
		}
		return true;
	}

	public interface OnRearrangeListener {
		void onRearrange(int oldIndex, int newIndex);
	}
}
