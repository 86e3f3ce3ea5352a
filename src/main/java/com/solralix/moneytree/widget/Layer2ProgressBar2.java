/*
 * Draws a three-layer progress bar in a FrameLayout. A full-width gray view sits at the bottom, a
 * pink middle view above it, and a red left view on top. setProgress converts two percentages into
 * widths of the measured width, or of screen width minus 20dp before measurement, and swaps the
 * gray drawable when nothing is filled.
 */
package com.solralix.moneytree.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.util.Utils;

public class Layer2ProgressBar2 extends RoundAngleFramout {

	private Context mContext;

	private int width, height = -1;
	private View leftView;
	private View middleView;
	private View rightView;

	public Layer2ProgressBar2(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public Layer2ProgressBar2(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		width = getMeasuredWidth();
		height = getMeasuredHeight();
		init();
	}

	public Layer2ProgressBar2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		width = getMeasuredWidth();
		height = getMeasuredHeight();
	}

	private void init() {
		if (height <= 0) {
			height = dip2px(mContext, 20);
		}

		if (width <= 0) {
			width = -1;
		}

		// This gray fill shows wherever no child covers the frame.
		setBackgroundColor(Color.parseColor("#FFDEE1E5"));
		leftView = View.inflate(mContext, R.layout.layer2leftup, null);
		middleView = new View(mContext);
		rightView = new View(mContext);
		leftView.setBackgroundResource(R.drawable.rounded2_left_red);
		middleView.setBackgroundResource(R.drawable.rounded2_middle_pink);
		rightView.setBackgroundResource(R.drawable.rounded2_right_gray);

		FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(0, height);
		FrameLayout.LayoutParams fmParams = new FrameLayout.LayoutParams(0, height);
		FrameLayout.LayoutParams llParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, height);

		// Add order sets drawing order: gray first, pink next and red last, on top.
		addView(rightView, flParams);
		addView(middleView, fmParams);
		addView(leftView, llParams);
	}

	/**
	 * The percentages are used as given, with no clamping or ordering. For example, width 500,
	 * left 30 and right 60 give red 150 and pink 300 over gray 500, and a left above right hides
	 * the pink entirely.
	 */
	public void setProgress(int left, int right) {

		if (width <= 0) {
			width = MoneyTreeApplication.screenwidth - Utils.dip2px(mContext, 20);
		}
		this.left = width * left / 100;
		this.middle = width * right / 100;

		leftView.getLayoutParams().width = this.left;
		middleView.getLayoutParams().width = this.middle;
		rightView.getLayoutParams().width = width;

		// With no pink segment the gray view uses its variant drawable.
		if (middle > 0) {
			rightView.setBackgroundResource(R.drawable.rounded2_right_gray);
		} else {
			rightView.setBackgroundResource(R.drawable.rounded2_right_gray2);
		}

		requestLayout();
	}

	/**
	 * These hold the last computed pixel widths for the red and pink views.
	 */
	private int left, middle;

	public int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

}
