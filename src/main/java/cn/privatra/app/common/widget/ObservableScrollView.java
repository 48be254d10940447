/*
 * Records the latest vertical scroll offset and passes each scroll change on to up to two optional
 * listeners. One listener gets the view with the new and old vertical offsets, and the other gets
 * only the new vertical offset. Every constructor turns off padding clipping, so content can draw
 * into the padding area while it scrolls.
 */
package cn.privatra.app.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A {@link ScrollView} that allows other classes to listen for {@link ScrollView} changes.
 */
public class ObservableScrollView extends ScrollView {
    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setClipToPadding(false);
    }

    /**
     * Updated on every scroll change before any listener runs, so a subclass that reads it from a
     * callback sees the new offset.
     */
    protected int mCurrentScrolledY;

    protected ScrollListener mScrollListener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setClipToPadding(false);
    }

    public ObservableScrollView(Context context) {
        super(context);
        this.setClipToPadding(false);
    }

    /**
     * Only one listener of each kind is kept: a second call replaces the first, and null removes
     * it.
     */
    public void setOnScrollChangedListener(ScrollListener listener) {
        this.mScrollListener = listener;
    }

    protected OnScrollListener mOnScrollListener;

    /**
     * 只关心当前纵向滚动距离时使用
     */
    public void setOnScrollListener(OnScrollListener listener) {
        this.mOnScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        this.mCurrentScrolledY = t;

        if (this.mScrollListener != null) {
            // The parameters named x and y actually receive the new and old vertical offsets (t
            // and oldt); the horizontal values are never forwarded.
            this.mScrollListener.onScrollChanged(this, t, oldt);
        }
        if (this.mOnScrollListener != null) {
            this.mOnScrollListener.onScroll(t);
        }
    }

    public interface ScrollListener {
        void onScrollChanged(ObservableScrollView who, int x, int y);
    }

    public interface OnScrollListener {
        /**
         * @param scrollY 当前纵向滚动距离
         */
        void onScroll(int scrollY);
    }
}
