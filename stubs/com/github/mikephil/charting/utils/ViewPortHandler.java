// Stand-in for MPAndroidChart's ViewPortHandler (com.github.mikephil.charting.utils), written from
// this project's caller HeaderPhysicalTest.refreshAxis: the chart's content area and how far it is
// zoomed in and scrolled along x. The scroll is kept as the share of the whole x range that lies
// left of the visible part, so it holds before the chart has a size.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF mContentRect = new RectF();
    private float mMinScaleX = 1f;
    private float mMaxScaleX = Float.MAX_VALUE;
    private float mScaleX = 1f;
    private float mScrollRatio;

    /** Limits how far x can be zoomed out (min) and in (max); 1 shows the whole range. */
    public void setMinMaxScaleX(float minScaleX, float maxScaleX) {
        mMinScaleX = Math.max(1f, minScaleX);
        // A max of 0 becomes the min here; MPAndroidChart reads 0 as having no upper limit.
        mMaxScaleX = Math.max(mMinScaleX, maxScaleX);
        setScaleX(mScaleX);
    }

    /** The area the data is drawn in, in pixels of the chart view. */
    public RectF getContentRect() {
        return mContentRect;
    }

    public void setContentRect(float left, float top, float right, float bottom) {
        mContentRect.set(left, top, right, bottom);
    }

    public float getScaleX() {
        return mScaleX;
    }

    /** Sets the x zoom within the limits and keeps the scroll inside the range. */
    public void setScaleX(float scaleX) {
        mScaleX = Math.max(mMinScaleX, Math.min(mMaxScaleX, scaleX));
        setScrollRatio(mScrollRatio);
    }

    /** Share (0 to 1 - 1/scale) of the whole x range left of the visible part. */
    public float getScrollRatio() {
        return mScrollRatio;
    }

    public void setScrollRatio(float ratio) {
        float max = 1f - 1f / mScaleX;
        mScrollRatio = Math.max(0f, Math.min(max, ratio));
    }
}
