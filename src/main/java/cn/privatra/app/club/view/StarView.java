/*
 * Draws a row of five star shapes centered in the view, and lets a tap or drag set how many are
 * lit. One star path is built at construction and reused: onDraw translates the canvas to each
 * slot and fills that same path in the lit or unlit color. Measuring, drawing and the touch hit
 * test all use the same content width and left edge, so what is touched lines up with what is
 * drawn.
 */
package cn.privatra.app.club.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.privatra.app.common.util.ScreenUtils;

/**
 * 评分星星: 一排5颗星, 点击或在上面滑动选择点亮几颗, 初始为0颗
 */
public class StarView extends View {
    private static final int STAR_COUNT = 5;
    private static final int COLOR_STAR_ON = Color.parseColor("#ffb42b");
    private static final int COLOR_STAR_OFF = Color.parseColor("#e5e5e5");

    private int mStarSize;      // 每颗星的边长(px)
    private int mStarSpace;     // 星星之间的间距(px)
    /**
     * Starts at 0 and never returns to 0 after a touch, since touches clamp to at least 1.
     */
    private int mCurrentStarNum;

    private Paint mPaint;
    private Path mStarPath;     // 边长为 mStarSize 的五角星, 左上角在原点

    public StarView(Context context) {
        this(context, null);
    }

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStarSize = ScreenUtils.dip2px(context, 32);
        mStarSpace = ScreenUtils.dip2px(context, 12);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mStarPath = createStarPath(mStarSize);
    }

    /**
     * @return 点亮的星星数, 0-5
     */
    public int getCurrentStarNum() {
        return mCurrentStarNum;
    }

    /**
     * Alternates ten points between the outer radius and 0.382 of it, 36 degrees apart, starting
     * straight up and centered at (r, r). The outer tips fall at -90, -18, 54, 126 and 198
     * degrees, so the star sits inside a size-by-size box and its bottom tips stop short of the
     * box's lower edge.
     */
    private static Path createStarPath(float size) {
        Path path = new Path();
        float r = size / 2f;              // 外接圆半径
        float innerR = r * 0.382f;        // 内凹点半径
        for (int i = 0; i < 10; i++) {
            float radius = i % 2 == 0 ? r : innerR;
            // 从正上方开始, 每36度一个点
            double angle = Math.toRadians(-90 + 36 * i);
            float x = r + (float) (radius * Math.cos(angle));
            float y = r + (float) (radius * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }

    private int getContentWidth() {
        return STAR_COUNT * mStarSize + (STAR_COUNT - 1) * mStarSpace;
    }

    private float getContentLeft() {
        // Centers the content inside the padded width. With a 700 px view, no padding and 624 px
        // of content, the first star starts at (700 - 624) / 2 = 38 px.
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - getContentWidth()) / 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getContentWidth() + getPaddingLeft() + getPaddingRight();
        int height = mStarSize + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the natural size unless the parent's spec forces or caps it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getContentLeft();
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - mStarSize) / 2f;
        for (int i = 0; i < STAR_COUNT; i++) {
            mPaint.setColor(i < mCurrentStarNum ? COLOR_STAR_ON : COLOR_STAR_OFF);
            canvas.save();
            canvas.translate(left + i * (mStarSize + mStarSpace), top);
            canvas.drawPath(mStarPath, mPaint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the gesture while the finger
                    // slides across the stars.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // 手指落在第几颗星(含它右边的间距)上就点亮到第几颗, 至少1颗
                int num = (int) ((event.getX() - getContentLeft()) / (mStarSize + mStarSpace)) + 1;
                num = Math.max(1, Math.min(num, STAR_COUNT));
                if (num != mCurrentStarNum) {
                    mCurrentStarNum = num;
                    invalidate();
                }
                break;
        }
        return true;
    }
}
