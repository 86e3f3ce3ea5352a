/*
 * Draws a horizontal two-level progress bar. A FrameLayout on the left stacks a pink lower bar
 * under a red upper bar, and a gray view fills the rest of the row. setProgress turns two
 * percentages into pixel widths of the bar's width and swaps drawables depending on which segments
 * reach the end, so the rounded corners land on the right pieces. The width comes from onLayout
 * once measured; before that, setProgress falls back to screen width minus 85dp.
 */
package com.solralix.moneytree.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.util.Utils;

public class Layer2ProgressBar extends RoundAngleLinerLayout {

	/**
	 * Only height starts at -1; width starts at 0. Both methods treat a value of zero or less as
	 * unknown.
	 */
	private int width, height = -1;
	private Context mContext;

	private View leftUpView;
	private View leftDownView;
	private FrameLayout leftView;
	private View rightView;

	public Layer2ProgressBar(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public Layer2ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// The view is not yet measured during construction, so these reads give 0 and init falls
		// back to its defaults.
		width = getMeasuredWidth();
		height = getMeasuredHeight();
		init();
	}

	public Layer2ProgressBar(Context context, AttributeSet attrs, int defStyle) {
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
			// -1 is still at most 0, so setProgress later replaces it with its own fallback width.
			width = -1;
		}

		setOrientation(HORIZONTAL);
		leftView = new FrameLayout(getContext());
		FrameLayout.LayoutParams flpParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, height);
		FrameLayout.LayoutParams flrParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, height);
		leftDownView = new View(getContext());
		leftDownView.setBackgroundResource(R.drawable.rounded_rectangle_left_pink);
		leftUpView = View.inflate(mContext, R.layout.layer2leftup, null);
		leftUpView.setBackgroundResource(R.drawable.rounded_rect_left_red);
		leftView.addView(leftDownView, flpParams);
		leftView.addView(leftUpView, flrParams);

		rightView = new View(getContext());
		rightView.setBackgroundResource(R.drawable.rounded_rectangle_right_gray2);

		// The left group starts with zero width and only gets a real width from setProgress.
		LinearLayout.LayoutParams flParams = new LinearLayout.LayoutParams(0, height);
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, height);

		addView(leftView, flParams);
		addView(rightView, llParams);

	}

	private int leftUp;
	private int leftDown;

	/**
	 * left is the red upper percent and leftD is the pink lower one. leftD is raised to at least
	 * left, then both are clamped to 0..100. For example, (120, 30) makes leftD 120, and after
	 * clamping both are 100.
	 */
	public void setProgress(int left, int leftD) {
		if (left > leftD) {
			leftD = left;
		}

		if (left >= 100) {
			left = 100;
		}
		if (left <= 0) {
			left = 0;
		}

		if (leftD >= 100) {
			leftD = 100;
		}

		if (leftD <= 0) {
			leftD = 0;
		}

		if (width <= 0) {
			width = MoneyTreeApplication.screenwidth
					- Utils.dip2px(mContext, 85);
		}
		// Integer math truncates. With width 600, left 25 and leftD 40, the upper bar gets 150,
		// the lower 240 and the gray part 360.
		leftUp = width * left / 100;
		leftDown = width * leftD / 100;
		leftDownView.getLayoutParams().width = leftDown;
		leftUpView.getLayoutParams().width = leftUp;
		leftView.getLayoutParams().width = leftDown;
		rightView.getLayoutParams().width = width - leftDown;

		System.out.println("leftUp:" + leftUp + " ,leftDown:" + leftDown
				+ " ,right:" + (width - leftDown) + " ,width:" + width);
		
		// Equal bars short of the end keep the standard red. When both are short, pink with red3
		// is used. When the lower bar is full, pink2 is used, with red2 if the upper bar is also
		// full or red3 if not.
		if (leftDown == leftUp && leftDown < width) {
			leftUpView.setBackgroundResource(R.drawable.rounded_rect_left_red);
		} else if ((leftDown < width && leftUp < width)) {
			leftDownView.setBackgroundResource(R.drawable.rounded_rectangle_left_pink);
			leftUpView.setBackgroundResource(R.drawable.rounded_rect_left_red3);
		} else {
			leftDownView.setBackgroundResource(R.drawable.rounded_rectangle_left_pink2);
			if (leftUp >= width) {
				leftUpView.setBackgroundResource(R.drawable.rounded_rect_left_red2);
			} else {
				leftUpView.setBackgroundResource(R.drawable.rounded_rect_left_red3);
			}
		}

		if (leftDown == 0) {
			rightView.setBackgroundResource(R.drawable.rounded_rectangle_right_gray2);
		} else {
			rightView.setBackgroundResource(R.drawable.rounded_rectangle_right_gray);
		}

		// The widths were changed in place on the existing LayoutParams, so a new layout pass is
		// needed before they show.
		leftView.requestLayout();
		requestLayout();
	}

	/**
	 * Adding 0.5 rounds to nearest. For example, 20dp at density 1.5 gives 30.5, which becomes 30.
	 */
	public int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

}
