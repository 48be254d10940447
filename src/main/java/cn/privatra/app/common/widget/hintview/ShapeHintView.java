/*
 * Draws a horizontal row of page indicators on the View's Canvas, using one drawable for the
 * current index and one for every other index. Subclasses supply the two drawables and may
 * override how wide and high each is drawn. initView creates the drawables once and sets the
 * count, and setCurrent moves the highlight. onMeasure and onDraw both derive the cell size from
 * the larger of the two drawables.
 */
package cn.privatra.app.common.widget.hintview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import cn.privatra.app.common.util.ScreenUtils;

/**
 * Desc:用两个Drawable(选中/未选中)画出一排页码提示点
 * 子类只需提供这两个Drawable; 每个点占 max(选中宽,未选中宽) x max(选中高,未选中高) 的格子, Drawable 居中画在格子里,
 * 相邻两格之间隔 paddingMiddle 像素, 四周再加上View自己的padding
 */
public abstract class ShapeHintView extends View implements HintView {
    private static final int DEFAULT_PADDING_MIDDLE_DP = 6;

    private Drawable mFocusDrawable;
    private Drawable mNormalDrawable;
    private int mLength;
    private int mCurrent;
    private int mPaddingMiddle;

    public ShapeHintView(Context context) {
        this(context, null);
    }

    public ShapeHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gap between cells defaults to 6dp; setPaddingMiddle replaces it with a pixel value.
        mPaddingMiddle = ScreenUtils.dip2px(context, DEFAULT_PADDING_MIDDLE_DP);
    }

    /**
     * @return 当前页的Drawable, 需有固有宽高(或由 getDrawableWidth/Height 给出)
     */
    protected abstract Drawable makeFocusDrawable();

    /**
     * @return 其它页的Drawable
     */
    protected abstract Drawable makeNormalDrawable();

    /**
     * 画出来的宽度, 默认用Drawable的固有宽度
     */
    protected int getDrawableWidth(Drawable drawable) {
        return Math.max(drawable.getIntrinsicWidth(), 0);
    }

    /**
     * 画出来的高度, 默认用Drawable的固有高度
     */
    protected int getDrawableHeight(Drawable drawable) {
        return Math.max(drawable.getIntrinsicHeight(), 0);
    }

    /**
     * 设置相邻两个点之间的间距(px)
     */
    public void setPaddingMiddle(int paddingMiddle) {
        mPaddingMiddle = paddingMiddle;
        requestLayout();
        invalidate();
    }

    @Override
    public void initView(int length) {
        // A negative count becomes zero, which measures to the padding only and draws nothing.
        mLength = Math.max(length, 0);
        mCurrent = 0;
        // The drawables are built on the first call only, not in the constructor, so subclass
        // fields assigned after super(context) are already set when the factory methods run; later
        // calls reuse them.
        if (mFocusDrawable == null) {
            mFocusDrawable = makeFocusDrawable();
            mNormalDrawable = makeNormalDrawable();
        }
        requestLayout();
        invalidate();
    }

    @Override
    public void setCurrent(int current) {
        // Returning early on an unchanged index avoids a needless redraw.
        if (current < 0 || current >= mLength || current == mCurrent) {
            return;
        }
        mCurrent = current;
        invalidate();
    }

    @Override
    public int getLength() {
        return mLength;
    }

    private int getCellWidth() {
        // Zero before the first initView, when no drawables exist yet.
        if (mFocusDrawable == null) return 0;
        return Math.max(getDrawableWidth(mFocusDrawable), getDrawableWidth(mNormalDrawable));
    }

    private int getCellHeight() {
        if (mFocusDrawable == null) return 0;
        return Math.max(getDrawableHeight(mFocusDrawable), getDrawableHeight(mNormalDrawable));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        if (mLength > 0) {
            // Example: 3 pages, 12px cells and a 6px gap give 3*12 + 2*6 = 48px, plus left and
            // right padding.
            width += mLength * getCellWidth() + (mLength - 1) * mPaddingMiddle;
            height += getCellHeight();
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLength <= 0 || mFocusDrawable == null) {
            return;
        }
        int cellWidth = getCellWidth();
        int cellHeight = getCellHeight();
        int contentWidth = mLength * cellWidth + (mLength - 1) * mPaddingMiddle;
        // 内容在padding以内的区域居中(View被拉宽时点仍在中间)
        int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2;
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - cellHeight) / 2;
        for (int i = 0; i < mLength; i++) {
            Drawable d = i == mCurrent ? mFocusDrawable : mNormalDrawable;
            int w = getDrawableWidth(d);
            int h = getDrawableHeight(d);
            int cellLeft = left + i * (cellWidth + mPaddingMiddle);
            // A drawable narrower or shorter than the cell is centred inside it, so focus and
            // normal dots of different sizes stay aligned on one line.
            int l = cellLeft + (cellWidth - w) / 2;
            int t = top + (cellHeight - h) / 2;
            d.setBounds(l, t, l + w, t + h);
            d.draw(canvas);
        }
    }
}
