/*
 * Draws page dots from two drawable resources, scaling each to a fixed pixel height while keeping
 * its aspect ratio. The focus drawable is remembered so the size callbacks can tell which of the
 * two they were given.
 */
package cn.privatra.app.common.widget.hintview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Desc:图片页码提示, 当前页和其它页各用一张图
 * 图片按给定高度缩放, 宽度保持图片原比例(没有固有尺寸的图按正方形画)
 */
public class IconHintView extends ShapeHintView {
    private int mFocusResId;
    private int mNormalResId;
    private int mFocusSize;     // 当前页图片高度(px)
    private int mNormalSize;    // 其它页图片高度(px)

    private Drawable mFocusIcon;

    /**
     * @param focusSize  当前页图片的高度(px)
     * @param normalSize 其它页图片的高度(px)
     */
    public IconHintView(Context context, int focusResId, int normalResId, int focusSize, int normalSize) {
        super(context);
        mFocusResId = focusResId;
        mNormalResId = normalResId;
        mFocusSize = focusSize;
        mNormalSize = normalSize;
    }

    @Override
    protected Drawable makeFocusDrawable() {
        // Kept so getDrawableHeight can pick the focus height by reference comparison; any other
        // drawable gets the normal height.
        mFocusIcon = ContextCompat.getDrawable(getContext(), mFocusResId);
        return mFocusIcon;
    }

    @Override
    protected Drawable makeNormalDrawable() {
        return ContextCompat.getDrawable(getContext(), mNormalResId);
    }

    @Override
    protected int getDrawableWidth(Drawable drawable) {
        int size = getDrawableHeight(drawable);
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            return size;
        }
        // Width follows the aspect ratio: a 20px height with a 40x20 intrinsic image gives
        // round(20*40/20f) = 40. An image without intrinsic size is drawn as a square of the
        // height.
        return Math.round(size * w / (float) h);
    }

    @Override
    protected int getDrawableHeight(Drawable drawable) {
        return drawable == mFocusIcon ? mFocusSize : mNormalSize;
    }
}
