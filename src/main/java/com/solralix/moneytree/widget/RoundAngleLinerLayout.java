/*
 * Overrides draw so that the background and all children are clipped to a rounded rectangle
 * matching the view's current size, with 10 dp corners.
 */
package com.solralix.moneytree.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that clips its background and children
 * to rounded corners (superclass of Layer2ProgressBar).
 */
public class RoundAngleLinerLayout extends LinearLayout {

	private Path mPath = new Path();
	private float mRadius;

	public RoundAngleLinerLayout(Context context) {
		super(context);
		init(context);
	}

	public RoundAngleLinerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RoundAngleLinerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mRadius = 10 * context.getResources().getDisplayMetrics().density;
		// Without this, a ViewGroup with no background would skip draw and only dispatch to its
		// children, so no clip would apply.
		setWillNotDraw(false);
	}

	@Override
	public void draw(Canvas canvas) {
		mPath.reset();
		// Rebuilt on every draw so the clip follows resizes; a 300x100 px view at density 2 gets
		// 20 px corner radii.
		mPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), mRadius, mRadius, Path.Direction.CW);
		// Restoring to the saved count removes the clip before anything else draws on this canvas.
		int save = canvas.save();
		canvas.clipPath(mPath);
		super.draw(canvas);
		canvas.restoreToCount(save);
	}
}
