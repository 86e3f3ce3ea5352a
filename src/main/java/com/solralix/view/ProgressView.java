/*
 * Draws a red 4-pixel stroked arc starting at twelve o'clock. reDraw sets the sweep angle from the
 * pull distance, beginLoading switches to a fixed 300-degree arc, and endLoading resets both so
 * the next pull starts from an empty arc; each call invalidates so onDraw picks up the change.
 */
package com.solralix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pull-to-refresh header's ring: an arc that grows with the pull, a full ring while loading.
 */
public class ProgressView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int angle;
	private boolean loading;

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
	}

	public void reDraw(int angle) {
		this.angle = angle;
		invalidate();
	}

	public void beginLoading() {
		loading = true;
		invalidate();
	}

	public void endLoading() {
		loading = false;
		angle = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Insets the oval by 4 pixels so the stroke, which is centred on the oval's edge, stays
		// inside the view.
		oval.set(4, 4, getWidth() - 4, getHeight() - 4);
		// Starts at -90 degrees, the top of the circle; the pull angle is capped at 360 so an
		// overlong pull still draws one full ring.
		canvas.drawArc(oval, -90, loading ? 300 : Math.min(angle, 360), false, paint);
	}
}
