/*
 * Supplies ShapeHintView with two solid rectangles of one fixed size, differing only in colour,
 * for the current page and the other pages.
 */
package cn.privatra.app.common.widget.hintview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import cn.privatra.app.common.util.ScreenUtils;

/**
 * Desc:矩形条页码提示, 当前页用 focusColor, 其它页用 normalColor
 */
public class RectangleHintView extends ShapeHintView {
    private int mFocusColor;
    private int mNormalColor;
    private int mWidth;     // 矩形宽(px)
    private int mHeight;    // 矩形高(px)

    /**
     * @param widthDp  每个矩形的宽(dp)
     * @param heightDp 每个矩形的高(dp)
     */
    public RectangleHintView(Context context, int focusColor, int normalColor, int widthDp, int heightDp) {
        super(context);
        mFocusColor = focusColor;
        mNormalColor = normalColor;
        mWidth = ScreenUtils.dip2px(context, widthDp);
        // Height is kept at least 1px so a bar from a small dp height still shows; the width is
        // used as converted.
        mHeight = Math.max(ScreenUtils.dip2px(context, heightDp), 1);
    }

    @Override
    protected Drawable makeFocusDrawable() {
        return makeRectangle(mFocusColor);
    }

    @Override
    protected Drawable makeNormalDrawable() {
        return makeRectangle(mNormalColor);
    }

    private Drawable makeRectangle(int color) {
        GradientDrawable rectangle = new GradientDrawable();
        rectangle.setShape(GradientDrawable.RECTANGLE);
        rectangle.setColor(color);
        // The size set here becomes the intrinsic size that ShapeHintView measures and lays out
        // with.
        rectangle.setSize(mWidth, mHeight);
        return rectangle;
    }
}
