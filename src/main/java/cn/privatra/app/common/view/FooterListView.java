/*
 * Adds a self-managing "load more" footer to a SwipeFreeListView, driven by a four-state
 * FooterStatus. Scroll callbacks and a change to has-more post mCheckLoadMore. When the status is
 * HAS_MORE and no pull-to-refresh is running, it calls setFooterLoading once the last visible row
 * is within mPreloadCount of the last data row, which moves to LOADING and calls onLoadMore. The
 * caller then ends the load with setHasMore or setLoadError. If setHasMore is never called, a
 * DataSetObserver on the adapter decides from how many rows arrived. Nothing loads until
 * initVariable supplies a listener.
 */
package cn.privatra.app.common.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;

/**
 * 带"加载更多"footer的ListView:
 * 滚动到距离底部不足 preloadCount 条时自动加载下一页(回调 OnLoadMoreListener.onLoadMore),
 * 加载失败时footer显示"点击重试", 点击footer回调 onClickFooter, 没有更多数据时footer隐藏。
 * 调用方还没有用 setHasMore 设置过时, 由数据条数判断: 满一页(loadCount条)就认为还有更多。
 */
public class FooterListView extends SwipeFreeListView {

    public enum FooterStatus {
        /** 还有更多数据, 等待加载 */
        HAS_MORE,
        /** 正在加载 */
        LOADING,
        /** 加载失败 */
        ERROR,
        /** 没有更多数据(footer隐藏) */
        NO_MORE
    }

    public interface OnLoadMoreListener {
        /**
         * 需要加载下一页
         */
        void onLoadMore();

        /**
         * 点击了footer
         *
         * @param status 点击时footer的状态
         */
        void onClickFooter(FooterStatus status);
    }

    /**
     * Starts as NO_MORE, so the footer stays hidden until has-more is known.
     */
    private FooterStatus mFooterStatus = FooterStatus.NO_MORE;
    // 距离底部还剩多少条时开始加载下一页
    private int mPreloadCount;
    private OnLoadMoreListener mOnLoadMoreListener;
    // 每页条数
    private int mLoadCount;
    // 调用方是否设置过 setHasMore, 设置过之后不再由数据条数判断
    private boolean mHasMoreSet;
    // 开始加载下一页时的数据条数, 加载中由新到的条数判断是否满一页
    private int mCountBeforeLoad;
    private ListAdapter mObservedAdapter;
    /**
     * Registered on whichever adapter setAdapter last received, and unregistered from the previous
     * one.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // ERROR is skipped so that a data change cannot replace the retry footer with HAS_MORE
            // or NO_MORE. A page size of 0 turns this counting off.
            if (!mHasMoreSet && mLoadCount > 0 && mObservedAdapter != null
                    && mFooterStatus != FooterStatus.ERROR) {
                int count = mObservedAdapter.getCount();
                // Counts only the rows added by this load. For example, with 20 rows before
                // loading and a page of 20, a count of 35 gives 15 and NO_MORE, while 40 gives 20
                // and HAS_MORE. If the list shrank below the recorded count, the whole count is
                // used.
                if (mFooterStatus == FooterStatus.LOADING && count >= mCountBeforeLoad) {
                    count -= mCountBeforeLoad;
                }
                applyHasMore(count >= mLoadCount);
            }
        }
    };

    private View layFooter;
    private View layFooterContent;
    private ProgressBar pbFooter;
    private TextView tvFooter;

    /**
     * One shared instance, so removeCallbacks can cancel a queued check before a new post and at
     * most one check is pending.
     */
    private final Runnable mCheckLoadMore = new Runnable() {
        @Override
        public void run() {
            checkLoadMore();
        }
    };

    public FooterListView(Context context) {
        super(context);
        initFooter();
    }

    public FooterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFooter();
    }

    public FooterListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFooter();
    }

    private void initFooter() {
        Context context = getContext();
        // 外层包一层, 内容GONE时footer高度为0
        LinearLayout layFooter = new LinearLayout(context);
        // Kept as a field so setAdapter can move this footer to the end of the list.
        this.layFooter = layFooter;
        layFooter.setOrientation(LinearLayout.VERTICAL);
        layFooter.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout layContent = new LinearLayout(context);
        layContent.setOrientation(LinearLayout.HORIZONTAL);
        layContent.setGravity(Gravity.CENTER);
        layFooter.addView(layContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtils.dip2px(context, 48)));

        pbFooter = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        int pbSize = ScreenUtils.dip2px(context, 18);
        layContent.addView(pbFooter, new LinearLayout.LayoutParams(pbSize, pbSize));

        tvFooter = new TextView(context);
        tvFooter.setTextColor(Color.parseColor("#999999"));
        tvFooter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.leftMargin = ScreenUtils.dip2px(context, 8);
        layContent.addView(tvFooter, tvParams);

        layContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnLoadMoreListener != null) {
                    mOnLoadMoreListener.onClickFooter(mFooterStatus);
                }
            }
        });
        layFooterContent = layContent;

        // Added as not selectable with no data object; it also counts in getFooterViewsCount for
        // checkLoadMore.
        addFooterView(layFooter, null, false);
        // Applies the initial NO_MORE state, so the footer content starts out hidden.
        refreshFooter();
    }

    /**
     * 初始化
     *
     * @param loadCount    每页条数(与请求的条数一致)
     * @param preloadCount 距离底部还剩多少条时开始加载下一页
     * @param listener     加载更多监听
     * @param swipe        外层的下拉刷新控件, 可为null; 下拉刷新进行中时不会加载更多
     */
    public void initVariable(int loadCount, int preloadCount, OnLoadMoreListener listener, SwipeRefreshLayout swipe) {
        mLoadCount = loadCount;
        // 提前量不超过一页, 否则刚加载完的一页还没看就会接着加载下一页
        mPreloadCount = Math.max(Math.min(preloadCount, loadCount - 1), 0);
        mOnLoadMoreListener = listener;
        setSwipeRefreshLayout(swipe);
    }

    /**
     * 设置是否还有更多数据
     */
    public void setHasMore(boolean hasMore) {
        // Nothing resets this flag, so from now on only setHasMore decides has-more for this view.
        mHasMoreSet = true;
        applyHasMore(hasMore);
    }

    private void applyHasMore(boolean hasMore) {
        mFooterStatus = hasMore ? FooterStatus.HAS_MORE : FooterStatus.NO_MORE;
        refreshFooter();
        if (hasMore) {
            // 数据可能不满一屏, 不会再有滚动事件, 布局后再检查一次
            removeCallbacks(mCheckLoadMore);
            post(mCheckLoadMore);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering keeps an old adapter's changes from driving this footer.
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mDataObserver);
        }
        // footer 由调用方在 setAdapter 之前加的(如计划动作列表的"制作动作"一行)紧跟在数据之后,
        // 位置等于数据条数; "加载更多" footer 始终排在最后
        removeFooterView(layFooter);
        addFooterView(layFooter, null, false);
        super.setAdapter(adapter);
        mObservedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataObserver);
        }
    }

    /**
     * footer 显示加载中, 并开始加载下一页
     */
    public void setFooterLoading() {
        // Recorded before the status becomes LOADING, so the observer can subtract it when the new
        // page arrives.
        mCountBeforeLoad = mObservedAdapter == null ? 0 : mObservedAdapter.getCount();
        mFooterStatus = FooterStatus.LOADING;
        refreshFooter();
        if (mOnLoadMoreListener != null) {
            // The footer already shows loading when the listener runs; the listener is called
            // synchronously here.
            mOnLoadMoreListener.onLoadMore();
        }
    }

    /**
     * 加载下一页失败, footer 显示点击重试
     */
    public void setLoadError() {
        // The observer and checkLoadMore both ignore ERROR, so only setHasMore or setFooterLoading
        // move the footer out of it.
        mFooterStatus = FooterStatus.ERROR;
        refreshFooter();
    }

    private void refreshFooter() {
        switch (mFooterStatus) {
            case HAS_MORE:
                layFooterContent.setVisibility(VISIBLE);
                pbFooter.setVisibility(GONE);
                tvFooter.setText(R.string.txt_footer_list_view_more);
                break;
            case LOADING:
                layFooterContent.setVisibility(VISIBLE);
                pbFooter.setVisibility(VISIBLE);
                tvFooter.setText(R.string.txt_footer_list_view_loading);
                break;
            case ERROR:
                layFooterContent.setVisibility(VISIBLE);
                pbFooter.setVisibility(GONE);
                tvFooter.setText(R.string.txt_footer_list_view_error);
                break;
            case NO_MORE:
            default:
                // Only the inner content is hidden; the wrapper stays in the list with zero
                // height.
                layFooterContent.setVisibility(GONE);
                break;
        }
    }

    @Override
    protected void onListScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // onScroll 也会在布局过程中回调, 放到布局之后再检查
        if (mFooterStatus == FooterStatus.HAS_MORE) {
            // Only HAS_MORE can start a load, so other states skip the post.
            removeCallbacks(mCheckLoadMore);
            post(mCheckLoadMore);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a queued check so it does not run after the view leaves the window.
        removeCallbacks(mCheckLoadMore);
        super.onDetachedFromWindow();
    }

    /**
     * 滚动到接近底部时自动加载下一页
     */
    private void checkLoadMore() {
        if (mFooterStatus != FooterStatus.HAS_MORE || mOnLoadMoreListener == null) {
            return;
        }
        SwipeRefreshLayout swipe = getSwipeRefreshLayout();
        if (swipe != null && swipe.isRefreshing()) {
            return;
        }
        // No children means the list has not been laid out yet, so visible positions would mean
        // nothing.
        if (getAdapter() == null || getChildCount() == 0) {
            return;
        }
        // 最后一条数据的位置(不含footer)
        int lastDataPosition = getCount() - 1 - getFooterViewsCount();
        // True when there are no data rows, so there is nothing to preload from.
        if (lastDataPosition < getHeaderViewsCount()) {
            return;
        }
        // For example, with the last data row at 25 and mPreloadCount 5, loading starts once
        // position 20 is visible.
        if (getLastVisiblePosition() >= lastDataPosition - mPreloadCount) {
            setFooterLoading();
        }
    }
}
