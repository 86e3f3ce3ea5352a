/*
 * Serves as a pull-to-refresh header that drives a ProgressView: as the user drags, the pull
 * percentage is turned into an angle and redrawn, and during refresh a spinning animation and the
 * view's loading state run until completion. It registers itself with its PtrFrameLayout parent on
 * attach, and that layout's callbacks then arrive as position changes, refresh begin and refresh
 * complete. The mRotateDrawableWhilePulling flag, set on each position change, picks the formula
 * onPullImpl uses.
 */
package in.srain.cube.views.ptr.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.util.dLog;
import com.solralix.view.ProgressView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * This layout view for "Rotate" Style.
 *
 */

public class RotateLoadingLayout extends FrameLayout implements PtrUIHandler {
    static final int ROTATION_ANIMATION_DURATION = 1500;
    static final LinearInterpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();
    private ProgressView progressView;
    private boolean mRotateDrawableWhilePulling;
    private Animation mRotateAnimation = null;
    private Matrix mHeaderImageMatrix = null;

    public RotateLoadingLayout(Context context) {
        super(context);
        initHeaderView();
        // FrameLayout skips onDraw by default; clearing this flag makes onDraw run.
        setWillNotDraw(false);
    }

    public RotateLoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeaderView();
        setWillNotDraw(false);
    }

    public RotateLoadingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        initHeaderView();
    }

    private void initHeaderView() {
        View view = LayoutInflater.from(MoneyTreeApplication.app).inflate(R.layout.loading_layout, null);
        progressView = (ProgressView) view.findViewById(R.id.progress_view);
        mRotateDrawableWhilePulling = true;

        // Turns two full circles per 1500 ms cycle around the view's center at constant speed,
        // restarting forever until cleared in onUIRefreshComplete.
        mRotateAnimation = new RotateAnimation(0, 360 * 2, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
        mRotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
        mRotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        mRotateAnimation.setRepeatMode(RotateAnimation.RESTART);
        addView(view);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ((PtrFrameLayout) getParent()).addPtrUIHandler(this);
    }

    protected void onPullImpl(float scaleOfLayout) {
        float angle;
        if (mRotateDrawableWhilePulling) {
            angle = scaleOfLayout * 180f;
        } else {
            // Reached only for scale above 1, where scale*360-180 exceeds 180, so the clamp always
            // yields 180; for example 1.2 gives 252, clamped to 180.
            angle = Math.max(0f, Math.min(180f, scaleOfLayout * 360f - 180f));
        }
        // The angle is doubled, so a pull of 0.5 gives 90 and redraws at 180, and a pull of 1.0
        // gives 180 and redraws at 360.
        progressView.reDraw(((int) angle) * 2);
    }

    public void onUIReset(PtrFrameLayout frame) {

    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawLine(10,500,10,200,paint);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        progressView.startAnimation(mRotateAnimation);

        progressView.beginLoading();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        mRotateDrawableWhilePulling = true;
        progressView.endLoading();
        // Clearing the animation stops the endless rotation started in onUIRefreshBegin; the flag
        // is reset so the next pull starts in pulling mode.
        progressView.clearAnimation();
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        float currentPercent = ptrIndicator.getCurrentPercent();
        if (currentPercent > 1.0f) {
            mRotateDrawableWhilePulling = false;
        } else {
            mRotateDrawableWhilePulling = true;
        }
        dLog.i("TAG", "percent:" + currentPercent);
        onPullImpl(currentPercent);
    }


    private void resetImageRotation() {
        if (null != mHeaderImageMatrix) {
        }
    }

}
