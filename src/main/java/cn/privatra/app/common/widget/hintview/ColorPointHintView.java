/*
 * Supplies ShapeHintView with two filled oval GradientDrawables that differ only in fill colour:
 * one for the current page and one for the rest. The base class sizes and lays out the row of dots
 * from their intrinsic size. All sizes are converted from dp to pixels once, in the constructor.
 */
package cn.privatra.app.common.widget.hintview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import cn.privatra.app.common.util.ScreenUtils;

/**
 * Desc:圆点页码提示, 当前页用 focusColor, 其它页用 normalColor
 */
public class ColorPointHintView extends ShapeHintView {
    private static final int DEFAULT_SIZE_DP = 6;

    private int mFocusColor;
    private int mNormalColor;
    private int mSize;          // 圆点直径(px)
    private int mStrokeWidth;   // 描边宽度(px), 0为不描边
    private int mStrokeColor;

    public ColorPointHintView(Context context, int focusColor, int normalColor) {
        // Defaults to 6dp dots with no outline; a zero stroke width means makePoint never calls
        // setStroke.
        this(context, focusColor, normalColor, DEFAULT_SIZE_DP, 0, 0);
    }

    /**
     * @param sizeDp        圆点直径(dp)
     * @param strokeWidthDp 描边宽度(dp), 选中和未选中的点都描边
     * @param strokeColor   描边颜色
     */
    public ColorPointHintView(Context context, int focusColor, int normalColor, int sizeDp, int strokeWidthDp, int strokeColor) {
        super(context);
        mFocusColor = focusColor;
        mNormalColor = normalColor;
        mSize = ScreenUtils.dip2px(context, sizeDp);
        // A positive dp width is kept at least 1px after conversion, so a requested outline never
        // vanishes; zero or a negative value leaves no stroke.
        mStrokeWidth = strokeWidthDp > 0 ? Math.max(ScreenUtils.dip2px(context, strokeWidthDp), 1) : 0;
        mStrokeColor = strokeColor;
    }

    @Override
    protected Drawable makeFocusDrawable() {
        return makePoint(mFocusColor);
    }

    @Override
    protected Drawable makeNormalDrawable() {
        return makePoint(mNormalColor);
    }

    private Drawable makePoint(int color) {
        GradientDrawable point = new GradientDrawable();
        point.setShape(GradientDrawable.OVAL);
        point.setColor(color);
        // setSize gives the drawable its intrinsic width and height, which ShapeHintView's default
        // getDrawableWidth/Height read to size each cell.
        point.setSize(mSize, mSize);
        if (mStrokeWidth > 0) {
            point.setStroke(mStrokeWidth, mStrokeColor);
        }
        return point;
    }
}
