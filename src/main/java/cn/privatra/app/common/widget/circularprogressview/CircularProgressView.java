/*
 * Draws a ring-shaped progress indicator as a stroked arc inside a square fitted to the padded
 * view. In indeterminate mode, a ValueAnimator rotates a fixed-length arc once per second. It only
 * runs while the view is attached and shown, and updateAnimation rechecks this on attach, detach
 * and visibility changes. The first setProgress call stops the animation and switches to an arc
 * from the top whose length follows the progress; nothing in this class switches back.
 */
package cn.privatra.app.common.widget.circularprogressview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;

/**
 * 圆形进度条
 * <p>
 * 未设置进度时(indeterminate)为一段不停旋转的圆弧, 用作加载中;
 * 调用 setProgress 后显示确定进度(0~100)的圆弧。
 */
public class CircularProgressView extends View {
    private static final long ROTATE_DURATION = 1000;
    // 不确定进度时圆弧的角度
    private static final float INDETERMINATE_SWEEP = 90f;
    private static final float MAX_PROGRESS = 100f;

    private Paint mPaint;
    private Paint mBgPaint;
    private RectF mBounds = new RectF();

    private int mColor;
    private int mBgColor;
    private float mThickness;
    private boolean mIsIndeterminate;
    private float mProgress;

    /**
     * Start angle of the indeterminate arc in degrees; -90 is the top because Canvas angles start
     * at 3 o'clock and grow clockwise.
     */
    private float mStartAngle = -90f;
    private ValueAnimator mRotateAnimator;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressView, defStyleAttr, 0);
        mColor = typedArray.getColor(R.styleable.CircularProgressView_cpv_color, Color.WHITE);
        mBgColor = typedArray.getColor(R.styleable.CircularProgressView_cpv_bgColor, Color.TRANSPARENT);
        // Stroke width defaults to 3dp; both paints use it, and onSizeChanged insets the ring by
        // half of it.
        mThickness = typedArray.getDimension(R.styleable.CircularProgressView_cpv_thickness, ScreenUtils.dip2px(context, 3));
        mIsIndeterminate = typedArray.getBoolean(R.styleable.CircularProgressView_cpv_indeterminate, true);
        typedArray.recycle();

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mThickness);
        mPaint.setColor(mColor);

        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBgPaint.setStyle(Paint.Style.STROKE);
        mBgPaint.setStrokeWidth(mThickness);
        mBgPaint.setColor(mBgColor);
    }

    /**
     * 设置进度(0~100), 同时切换为确定进度
     */
    public void setProgress(float progress) {
        // Clamped to 0..100, so 150 draws a full ring and -5 a zero-length arc.
        mProgress = Math.max(0f, Math.min(progress, MAX_PROGRESS));
        if (mIsIndeterminate) {
            mIsIndeterminate = false;
            stopAnimation();
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The ring fits the smaller padded side and is centred in the other. Example: 120 x 80
        // with no padding and a 6px stroke gives size 80, left 20, top 0 and bounds (23, 3, 97,
        // 77), so the stroke's outer edge touches the square.
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2f;
        float inset = mThickness / 2f;
        mBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = ScreenUtils.dip2px(getContext(), 40);
        // Uses 40dp unless the parent's spec forces another size; padding is not added to this
        // default.
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until onSizeChanged has produced bounds of positive width.
        if (mBounds.width() <= 0) return;
        // A fully transparent track colour, the default, skips the background circle.
        if (Color.alpha(mBgColor) != 0) {
            canvas.drawArc(mBounds, 0, 360, false, mBgPaint);
        }
        if (mIsIndeterminate) {
            canvas.drawArc(mBounds, mStartAngle, INDETERMINATE_SWEEP, false, mPaint);
        } else {
            // Progress 25 sweeps 90 degrees clockwise from the top.
            canvas.drawArc(mBounds, -90f, 360f * mProgress / MAX_PROGRESS, false, mPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Runs when this view or any ancestor changes visibility, which is why updateAnimation
        // checks isShown rather than this view's own visibility.
        updateAnimation();
    }

    // 只在不确定进度且可见时转动
    private void updateAnimation() {
        if (mIsIndeterminate && isAttachedToWindow() && isShown()) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    private void startAnimation() {
        // Returns early while an animator is running, so repeated attach or visibility callbacks
        // don't stack animators.
        if (mRotateAnimator != null && mRotateAnimator.isRunning()) return;
        mRotateAnimator = ValueAnimator.ofFloat(0f, 360f);
        mRotateAnimator.setDuration(ROTATE_DURATION);
        mRotateAnimator.setInterpolator(new LinearInterpolator());
        mRotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mRotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value 0..360 is shifted by -90 so each turn begins at the top.
                mStartAngle = (float) animation.getAnimatedValue() - 90f;
                invalidate();
            }
        });
        mRotateAnimator.start();
    }

    private void stopAnimation() {
        if (mRotateAnimator != null) {
            // The field is cleared so the next start builds a fresh animator.
            mRotateAnimator.cancel();
            mRotateAnimator = null;
        }
    }
}
