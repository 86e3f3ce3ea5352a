/*
 * A custom View that draws five rows of adapter text around currentItem and turns vertical drags
 * into item steps. dragOffset is shared by onTouchEvent and onDraw: it shifts every row with the
 * finger, loses one row height per step taken, and is reset on release so the wheel snaps to the
 * current row. setCurrentItem notifies the listeners on every real change, including steps made
 * during a drag and clamps made by setAdapter.
 */
package com.solralix.util.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * A plain wheel of the adapter's items. The middle row
 * is the current item; dragging up or down moves it one item per row height.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private String label;
	private int itemHeight;
	private float lastY;
	private float dragOffset;
	private Paint itemPaint;
	private Paint valuePaint;
	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Rows are 40 dp high, and the measured height is always five rows.
		itemHeight = DensityUtil.dip2px(context, 40);
		itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setColor(Color.GRAY);
		itemPaint.setTextSize(DensityUtil.dip2px(context, 16));
		itemPaint.setTextAlign(Paint.Align.CENTER);
		valuePaint = new Paint(itemPaint);
		valuePaint.setColor(Color.BLACK);
		valuePaint.setTextSize(DensityUtil.dip2px(context, 20));
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// A shorter adapter pulls currentItem down to its last index and notifies listeners; an
		// empty adapter leaves currentItem as it was.
		if (currentItem >= adapter.getItemsCount()) {
			setCurrentItem(adapter.getItemsCount() - 1);
		}
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		// Out-of-range or unchanged indices are ignored without notifying listeners.
		if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, currentItem);
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				itemHeight * VISIBLE_ITEMS);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null) {
			return;
		}
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f + dragOffset;
		// Draws one extra row above and below the five visible ones (i from -3 to 3), so rows
		// sliding in during a drag already show.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			String text = adapter.getItem(currentItem + i);
			if (text == null) {
				continue;
			}
			Paint paint = i == 0 ? valuePaint : itemPaint;
			if (i == 0 && label != null) {
				text = text + label;
			}
			// Subtracting half of ascent plus descent puts the text's vertical middle on the row
			// center, since ascent is negative.
			canvas.drawText(text, centerX, centerY + i * itemHeight - (paint.ascent() + paint.descent()) / 2, paint);
		}
		float top = (getHeight() - itemHeight) / 2f;
		canvas.drawLine(0, top, getWidth(), top, itemPaint);
		canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, itemPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			// Keeps a scrolling parent from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			dragOffset += event.getY() - lastY;
			lastY = event.getY();
			// More than half a row down steps back one item: with a 120 px row, a 70 px drag makes
			// dragOffset 70, so currentItem drops by one and dragOffset becomes -50. At the first
			// or last item the offset is not consumed, so the rows follow the finger until
			// release.
			while (dragOffset > itemHeight / 2 && currentItem > 0) {
				dragOffset -= itemHeight;
				setCurrentItem(currentItem - 1);
			}
			while (dragOffset < -itemHeight / 2 && currentItem < adapter.getItemsCount() - 1) {
				dragOffset += itemHeight;
				setCurrentItem(currentItem + 1);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragOffset = 0;
			invalidate();
			break;
		}
		return true;
	}
}
