// Stand-in for PullRefreshLayout (com.baoyz.widget.PullRefreshLayout), written from this project's
// caller ViewIMMessagesList. A FrameLayout around a scrolling child: pulling down while the child is
// at its top moves the child down, and letting go after pulling far enough starts refreshing (a
// ring turns in the space above the child) and calls the OnRefreshListener once. setRefreshing
// shows or ends the refreshing state without calling the listener. setColor sets the ring's colour;
// setRefreshStyle is kept only (one look for every style). A disabled layout does not react to pulls.
package com.baoyz.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /** How much of the finger's travel moves the child. */
    private static final float DRAG_RATE = 0.5f;

    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private int mRefreshStyle;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRingRect = new RectF();
    private final int mTouchSlop;
    /** Pull (child offset) needed to refresh; also where the child rests while refreshing. */
    private final int mRefreshOffset;
    private final int mMaxOffset;
    private float mOffset;
    private float mInitialY;
    private boolean mBeingDragged;
    private ValueAnimator mAnimator;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshOffset = (int) (64 * density);
        mMaxOffset = (int) (120 * density);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3 * density);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.GRAY);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setRefreshStyle(int style) {
        // Any style value is simply kept, unlike the library, which throws for a style it does not
        // define.
        mRefreshStyle = style;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void setRefreshing(boolean refreshing) {
        if (mRefreshing == refreshing) {
            return;
        }
        mRefreshing = refreshing;
        animateOffsetTo(refreshing ? mRefreshOffset : 0);
    }

    private View getTarget() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean canChildScrollUp() {
        View target = getTarget();
        return target != null && target.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled() || mRefreshing || canChildScrollUp()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getY() - mInitialY > mTouchSlop) {
                    mBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
            default:
                break;
        }
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mRefreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mBeingDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = event.getY() - mInitialY;
                if (!mBeingDragged && dy > mTouchSlop) {
                    mBeingDragged = true;
                }
                if (mBeingDragged) {
                    setOffset(Math.max(0, Math.min(mMaxOffset, (dy - mTouchSlop) * DRAG_RATE)));
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    mBeingDragged = false;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && mOffset >= mRefreshOffset) {
                        mRefreshing = true;
                        animateOffsetTo(mRefreshOffset);
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    } else {
                        animateOffsetTo(0);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void setOffset(float offset) {
        mOffset = offset;
        View target = getTarget();
        if (target != null) {
            target.setTranslationY(offset);
        }
        invalidate();
    }

    private void animateOffsetTo(float offset) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, offset);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mOffset <= 0) {
            return;
        }
        // A ring in the space the child has left at the top; it fills as the pull grows and turns
        // while refreshing.
        float radius = Math.min(mRefreshOffset, mOffset) * 0.25f;
        float cx = getWidth() / 2f;
        float cy = mOffset / 2f;
        mRingRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        if (mRefreshing) {
            float start = (SystemClock.uptimeMillis() % 1000) * 0.36f;
            canvas.drawArc(mRingRect, start, 270, false, mPaint);
            postInvalidateOnAnimation();
        } else {
            canvas.drawArc(mRingRect, -90, 300 * Math.min(1f, mOffset / mRefreshOffset), false, mPaint);
        }
    }
}
