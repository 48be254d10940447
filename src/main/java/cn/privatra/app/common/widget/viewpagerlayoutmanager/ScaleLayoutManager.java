/*
 * Horizontal pager layout manager driven by a single scroll value, mOffset, from which all
 * children are rebuilt on every layout and scroll. Page i is centered when mOffset equals i *
 * mInterval. fill places each visible page around the view center and scales it by its distance
 * from that center. When scrolling goes idle, onScrollStateChanged snaps to the nearest page. The
 * fling listener replaces a fling with a smooth scroll to the next or previous page.
 * getCurrentPosition and getOffsetToPosition convert between offset and adapter position, which
 * AutoPlayRecyclerView relies on.
 */
package cn.privatra.app.common.widget.viewpagerlayoutmanager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Desc:横向翻页的LayoutManager, 像ViewPager一样一次停在一页上
 * 每个item居中摆放, 相邻item中心相距 item宽度 + itemSpace; 离中心越远缩得越小, 最小到 minScale
 * setInfinite(true) 时首尾相接, 可以一直往一个方向翻
 * 松手后会滑到最近的一页, 快速滑动(fling)则翻到前/后一页
 */
public class ScaleLayoutManager extends RecyclerView.LayoutManager {
    private int mItemSpace;         // item之间的间距(px)
    /**
     * Scale applied once a page's center is a full interval or more from the view center.
     */
    private float mMinScale = 0.8f; // 离中心一页及以上的item的缩放
    private boolean mInfinite;      // 是否无限循环

    /**
     * 滚动距离: 第i页居中时为 i * mInterval (无限循环时i可以是任意整数, 对item个数取模得到adapter位置)
     */
    private int mOffset;
    private int mInterval;          // 相邻两页的距离 = item宽度 + mItemSpace
    /**
     * Measured from position 0 only. The visibility test in fill assumes every page has this
     * width, while each child is still centered by its own width.
     */
    private int mItemWidth;         // 第一个item的宽度, 用来判断某一页是否可见

    private RecyclerView mRecyclerView;
    /**
     * Returning true consumes the fling, so RecyclerView's own fling never runs while this
     * listener is installed.
     */
    private final RecyclerView.OnFlingListener mOnFlingListener = new RecyclerView.OnFlingListener() {
        @Override
        public boolean onFling(int velocityX, int velocityY) {
            return flingToPage(velocityX);
        }
    };

    /**
     * @param itemSpace item之间的间距(px)
     */
    public ScaleLayoutManager(Context context, int itemSpace) {
        mItemSpace = itemSpace;
    }

    public void setItemSpace(int itemSpace) {
        if (mItemSpace == itemSpace) return;
        mItemSpace = itemSpace;
        requestLayout();
    }

    public void setMinScale(float minScale) {
        if (mMinScale == minScale) return;
        mMinScale = minScale;
        requestLayout();
    }

    public void setInfinite(boolean infinite) {
        if (mInfinite == infinite) return;
        mInfinite = infinite;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        mRecyclerView = view;
        // Installed only when no fling listener exists, so one the caller set wins. Detach removes
        // it only if it is still this one.
        if (view.getOnFlingListener() == null) {
            view.setOnFlingListener(mOnFlingListener);
        }
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        if (view.getOnFlingListener() == mOnFlingListener) {
            view.setOnFlingListener(null);
        }
        mRecyclerView = null;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // 换了数据就从第一页开始
        mOffset = 0;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // An empty adapter clears all views and resets to the first page.
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            mOffset = 0;
            return;
        }
        // Pre-layout passes are ignored; positions come only from mOffset.
        if (state.isPreLayout()) {
            return;
        }
        detachAndScrapAttachedViews(recycler);
        // 用第一个item的尺寸算出页间距
        View sample = recycler.getViewForPosition(0);
        addView(sample);
        measureChildWithMargins(sample, 0, 0);
        mItemWidth = getDecoratedMeasuredWidth(sample);
        detachAndScrapView(sample, recycler);
        int interval = mItemWidth + mItemSpace;
        // Kept at least 1 so the divisions by mInterval never divide by zero.
        if (interval <= 0) {
            interval = 1;
        }
        if (mInterval > 0 && mInterval != interval) {
            // 尺寸变了: 保持当前页不变
            mOffset = Math.round(mOffset / (float) mInterval) * interval;
        }
        mInterval = interval;
        // Re-clamps in case the item count shrank past the current page.
        mOffset = clampOffset(mOffset);
        fill(recycler);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || dx == 0 || mInterval <= 0) {
            return 0;
        }
        // Returns only the distance actually moved. Example: 3 items, interval 300, offset 550, dx
        // 100 give target 600 and consumed 50, which ends the scroll at the edge.
        int target = clampOffset(mOffset + dx);
        int consumed = target - mOffset;
        mOffset = target;
        // Every scroll step detaches all children and lays them out again from the new offset.
        detachAndScrapAttachedViews(recycler);
        fill(recycler);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        if (mInterval <= 0 || getItemCount() == 0) {
            return;
        }
        // Moves by the same delta smoothScrollToPosition uses, but jumps at once; requestLayout
        // triggers the refill.
        mOffset = clampOffset(mOffset + getOffsetToPosition(position));
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (mInterval <= 0 || getItemCount() == 0) {
            return;
        }
        int dx = getOffsetToPosition(position);
        if (dx != 0) {
            recyclerView.smoothScrollBy(dx, 0);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // 停下来时如果没有对齐到某一页, 就滑到最近的一页
        if (state == RecyclerView.SCROLL_STATE_IDLE && mRecyclerView != null && mInterval > 0 && getItemCount() > 0) {
            int dx = Math.round(mOffset / (float) mInterval) * mInterval - mOffset;
            if (dx != 0) {
                mRecyclerView.smoothScrollBy(dx, 0);
            }
        }
    }

    /**
     * @return 当前居中(最接近中心)的item的adapter位置, 没有item时为0
     */
    public int getCurrentPosition() {
        int count = getItemCount();
        if (count == 0 || mInterval <= 0) {
            return 0;
        }
        int page = Math.round(mOffset / (float) mInterval);
        // Finite lists clamp the page to the valid range; infinite ones wrap it to an adapter
        // position.
        return mInfinite ? mod(page, count) : Math.max(0, Math.min(page, count - 1));
    }

    /**
     * 从当前位置滑到 position 这一页居中需要滚动的距离;
     * 无限循环时走较近的方向, 两个方向一样近时往后翻(例如两页时从第1页翻到第0页是往后翻)
     */
    public int getOffsetToPosition(int position) {
        int count = getItemCount();
        if (count == 0 || mInterval <= 0) {
            return 0;
        }
        int page = Math.round(mOffset / (float) mInterval);
        int targetPage;
        if (mInfinite) {
            // Example: count 5, page 7 (position 2), target 0 give delta = mod(-2, 5) = 3. That is
            // more than 2, so it becomes -2 and targetPage is 5.
            int delta = mod(position - mod(page, count), count);
            if (delta > count / 2) {
                delta -= count;
            }
            targetPage = page + delta;
        } else {
            targetPage = Math.max(0, Math.min(position, count - 1));
        }
        return targetPage * mInterval - mOffset;
    }

    private boolean flingToPage(int velocityX) {
        if (mRecyclerView == null || mInterval <= 0 || getItemCount() == 0 || velocityX == 0) {
            return false;
        }
        float page = mOffset / (float) mInterval;
        // Leaves the current fractional page in the fling's direction. Example: page 2.3 goes to 3
        // for positive velocity and 2 for negative; an exact 2.0 goes to 3 or 1.
        int targetPage = velocityX > 0 ? (int) Math.floor(page) + 1 : (int) Math.ceil(page) - 1;
        if (!mInfinite) {
            targetPage = Math.max(0, Math.min(targetPage, getItemCount() - 1));
        }
        int dx = targetPage * mInterval - mOffset;
        if (dx != 0) {
            mRecyclerView.smoothScrollBy(dx, 0);
        }
        return true;
    }

    private int clampOffset(int offset) {
        if (mInfinite) {
            return offset;
        }
        // Finite offsets run from 0 up to the last page's center, (count - 1) * mInterval.
        int max = Math.max(0, (getItemCount() - 1) * mInterval);
        return Math.max(0, Math.min(offset, max));
    }

    /**
     * 摆放当前能看到的item
     */
    private void fill(RecyclerView.Recycler recycler) {
        int count = getItemCount();
        if (count == 0 || mInterval <= 0) {
            return;
        }
        int space = getWidth() - getPaddingLeft() - getPaddingRight();
        int centerX = getPaddingLeft() + space / 2;
        int centerPage = Math.round(mOffset / (float) mInterval);
        // 中心页左右各需要多少页才能铺满可见区域
        int side = space / 2 / mInterval + 2;
        List<Integer> pages = new ArrayList<>();
        pages.add(centerPage);
        for (int i = 1; i <= side; i++) {
            pages.add(centerPage - i);
            pages.add(centerPage + i);
        }
        int laid = 0;
        for (int page : pages) {
            // 无限循环时同一个adapter位置只摆一次
            if (mInfinite && laid >= count) break;
            if (!mInfinite && (page < 0 || page >= count)) continue;
            int position = mInfinite ? mod(page, count) : page;
            int pageCenter = centerX + page * mInterval - mOffset;
            // Skips pages that lie entirely outside the padded area, judged with mItemWidth.
            if (pageCenter - mItemWidth / 2 >= getWidth() - getPaddingRight()
                    || pageCenter - mItemWidth / 2 + mItemWidth <= getPaddingLeft()) {
                continue;
            }
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int w = getDecoratedMeasuredWidth(child);
            int h = getDecoratedMeasuredHeight(child);
            int left = pageCenter - w / 2;
            // Centers the child vertically inside the padding.
            int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;
            layoutDecoratedWithMargins(child, left, top, left + w, top + h);
            // Example: minScale 0.8 and a page center 150px off-center with interval 300 give
            // fraction 0.5 and scale 0.9.
            float fraction = Math.min(1f, Math.abs(pageCenter - centerX) / (float) mInterval);
            float scale = 1f - (1f - mMinScale) * fraction;
            child.setScaleX(scale);
            child.setScaleY(scale);
            laid++;
        }
    }

    /**
     * Always returns a value in [0, b); for example, mod(-1, 5) = 4, where % alone would give -1.
     */
    private static int mod(int a, int b) {
        int m = a % b;
        return m < 0 ? m + b : m;
    }
}
