/*
 * Scroll view that hosts one DraggableRelativeLayout and forwards item add, move, remove and clear
 * calls to it. initContainer must run first, and until then those calls are silently ignored. Each
 * later initContainer puts in a fresh empty container, so the old items go with the old one.
 */
package cn.privatra.app.order.view.schedulescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.privatra.app.common.widget.ObservableScrollView;

import java.util.ArrayList;
import java.util.List;

public class DraggableSingleScrollView extends ObservableScrollView {
    protected int mMainHeight;
    protected DraggableRelativeLayout mContainerView;
    protected List<View> mItemViews;

    public DraggableSingleScrollView(Context context) {
        super(context);
    }

    public DraggableSingleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableSingleScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The old container is removed first because a ScrollView accepts only one direct child. The
     * item list is created only on the first call and is kept afterwards.
     */
    protected void initContainer(int topPadding, int bottomPadding, int mainHeight) {
        mMainHeight = mainHeight;
        if (mContainerView == null) {
            mItemViews = new ArrayList<View>();
        } else {
            removeView(mContainerView);
        }
        mContainerView = new DraggableRelativeLayout(getContext());
        addView(mContainerView);
        // The padding is on the scroll view itself, so the container scrolls between these top and
        // bottom insets.
        setPadding(0, topPadding, 0, bottomPadding);
    }

    public void addOrMoveItem(final View view, int topMargin, int height) {
        if (mContainerView != null) {
            mContainerView.addOrMoveItem(view, topMargin, height);
        }
    }

    public void removeItem(final View view) {
        if (mContainerView != null) {
            mContainerView.removeItem(view);
        }
    }

    public void clearItems() {
        if (mContainerView != null) {
            mContainerView.clearItems();
        }
    }
}
