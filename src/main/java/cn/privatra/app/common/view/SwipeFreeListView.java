/*
 * A ListView that answers a SwipeRefreshLayout's "can the child still scroll up" question itself,
 * so the pull to refresh is only accepted once this list is at its top, even when other views sit
 * between the two. The layout is handed in through setSwipeRefreshLayout. The constructors install
 * one internal scroll listener. It forwards every event to the listener set from outside and then
 * to onListScroll, so callers and subclasses both see scrolls.
 */
package cn.privatra.app.common.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 可以放在 SwipeRefreshLayout 中任意层级的 ListView:
 * 下拉刷新只在列表滚到顶部时才会触发(不再要求 ListView 是 SwipeRefreshLayout 的直接子View)。
 * 只改变 SwipeRefreshLayout 判断"子View能否上滑"的方式, 不改动它的 enabled 状态。
 */
public class SwipeFreeListView extends ListView {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    // 外部设置的滚动监听, 内部监听会转发给它
    private OnScrollListener mOnScrollListener;

    public SwipeFreeListView(Context context) {
        super(context);
        init();
    }

    public SwipeFreeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeFreeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Registered through super because the overridden setOnScrollListener below only swaps the
        // forwarded target, which keeps this listener installed.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                // Runs after the outside listener on every scroll callback, including when no
                // outside listener is set.
                onListScroll(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    /**
     * 设置外层的下拉刷新控件
     */
    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        mSwipeRefreshLayout = swipeRefreshLayout;
        if (mSwipeRefreshLayout != null) {
            // Replaces any scroll-up callback already on the layout; passing null leaves the
            // layout's current callback in place.
            mSwipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
                @Override
                public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
                    // 列表不可见时按原来的方式判断
                    if (!isShown()) {
                        return child != null && child.canScrollVertically(-1);
                    }
                    // While shown, only this list decides: canScrollList(-1) stays true while
                    // content remains above, and returning false is what lets the pull start.
                    return canScrollList(-1);
                }
            });
        }
    }

    protected SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Only stores the listener; the one installed in init keeps receiving events and hands
        // them on.
        mOnScrollListener = l;
    }

    /**
     * 子类用的滚动回调
     */
    protected void onListScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
