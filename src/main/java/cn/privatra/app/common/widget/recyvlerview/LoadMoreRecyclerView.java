/*
 * Builds one load-more footer View in the constructor and hands it to a
 * HeaderAndFooterRecyclerViewAdapter in setAdapter. After that it controls the footer only by
 * toggling the footer content's visibility and text, so the footer row itself stays in the
 * adapter. setHasMore, setLoadError and setFooterLoading move the status between GONE, HAS_MORE,
 * LOADING, NO_MORE and ERROR, and an adapter observer re-runs refreshFooter when the data count
 * changes. Scrolling near the end while in HAS_MORE calls setFooterLoading, which switches to
 * LOADING before calling onLoadMore, so later scroll events stop triggering until the caller
 * reports a result. Until initVariable sets a listener, scrolling never loads and clicks are not
 * reported.
 */
package cn.privatra.app.common.widget.recyvlerview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.privatra.app.R;

/**
 * Desc:可以上拉加载更多的RecyclerView
 * Adapter 需用 HeaderAndFooterRecyclerViewAdapter 包一层, setAdapter 时会把"加载更多"footer加到末尾;
 * 滚到离末尾还剩 startLoadMoreCount 条时自动加载(下拉刷新进行中时不加载), 点击footer回调 onClickFooter
 * (LayoutManager 需为 LinearLayoutManager 或其子类)
 */
public class LoadMoreRecyclerView extends RecyclerView {

    public enum FooterStatus {
        GONE,       // 不显示(还没有数据)
        HAS_MORE,   // 还有更多, 滑到底部或点击时加载
        LOADING,    // 加载中
        NO_MORE,    // 没有更多了
        ERROR       // 加载失败, 点击重试
    }

    private int mDefaultLoadCount;      // 每页条数, 数据不满一页时不显示"没有更多了"
    private int mStartLoadMoreCount;    // 离末尾还剩几条时开始加载
    private OnLoadMoreListener mOnLoadMoreListener;
    private SwipeRefreshLayout mSwipeLayout;    // 可为null

    private FooterStatus mFooterStatus = FooterStatus.GONE;
    private FrameLayout mFooterView;
    private View mFooterContent;
    private ProgressBar pbFooter;
    private TextView tvFooter;

    /**
     * The adapter currently observed, kept so setAdapter can unregister from it before switching.
     */
    private Adapter mObservedAdapter;
    /**
     * Only count-changing events are handled, because footer visibility in NO_MORE depends on how
     * many data rows exist.
     */
    private final AdapterDataObserver mDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            refreshFooter();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            refreshFooter();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            refreshFooter();
        }
    };

    public LoadMoreRecyclerView(Context context) {
        this(context, null);
    }

    public LoadMoreRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initFooter();
    }

    private void initFooter() {
        mFooterView = new FrameLayout(getContext());
        mFooterView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(getContext()).inflate(R.layout.view_load_more_footer, mFooterView, true);
        // The inflated root is what gets hidden, leaving the container in place as the adapter's
        // footer item.
        mFooterContent = mFooterView.getChildAt(0);
        pbFooter = (ProgressBar) mFooterView.findViewById(R.id.pb_load_more_footer);
        tvFooter = (TextView) mFooterView.findViewById(R.id.tv_load_more_footer);
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks while GONE are ignored; other states are passed to the listener without
                // changing the status.
                if (mOnLoadMoreListener != null && mFooterStatus != FooterStatus.GONE) {
                    mOnLoadMoreListener.onClickFooter(mFooterStatus);
                }
            }
        });
        // Applies the initial GONE state so the footer content starts hidden.
        refreshFooter();
    }

    /**
     * @param defaultLoadCount   每页条数
     * @param startLoadMoreCount 离末尾还剩几条时开始加载
     * @param listener           加载更多/点击footer的回调
     * @param swipeLayout        外层的下拉刷新控件, 刷新时不触发加载更多; 可为null
     */
    public void initVariable(int defaultLoadCount, int startLoadMoreCount, OnLoadMoreListener listener,
                             SwipeRefreshLayout swipeLayout) {
        mDefaultLoadCount = defaultLoadCount;
        mStartLoadMoreCount = startLoadMoreCount;
        mOnLoadMoreListener = listener;
        mSwipeLayout = swipeLayout;
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        if (mObservedAdapter != null) {
            // Dropped before switching so an old adapter no longer refreshes this footer.
            mObservedAdapter.unregisterAdapterDataObserver(mDataObserver);
            mObservedAdapter = null;
        }
        // addFooterView ignores a footer already added, so setting the same wrapper again does not
        // duplicate it; other adapter types get no footer.
        if (adapter instanceof HeaderAndFooterRecyclerViewAdapter) {
            ((HeaderAndFooterRecyclerViewAdapter) adapter).addFooterView(mFooterView);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mDataObserver);
            mObservedAdapter = adapter;
        }
        // Re-evaluated against the new adapter's data count.
        refreshFooter();
    }

    /**
     * 数据加载成功后调用
     */
    public void setHasMore(boolean hasMore) {
        mFooterStatus = hasMore ? FooterStatus.HAS_MORE : FooterStatus.NO_MORE;
        refreshFooter();
    }

    /**
     * 加载更多失败
     */
    public void setLoadError() {
        mFooterStatus = FooterStatus.ERROR;
        refreshFooter();
    }

    /**
     * footer 显示加载中, 并回调 onLoadMore
     */
    public void setFooterLoading() {
        // Sets LOADING from any state, so a caller can start a load directly, for example a retry
        // from ERROR.
        mFooterStatus = FooterStatus.LOADING;
        refreshFooter();
        if (mOnLoadMoreListener != null) {
            mOnLoadMoreListener.onLoadMore();
        }
    }

    /**
     * @return 数据条数(不含footer)
     */
    private int getDataCount() {
        Adapter adapter = getAdapter();
        if (adapter instanceof HeaderAndFooterRecyclerViewAdapter) {
            // The wrapper's count includes its footers, so the inner adapter is asked for the data
            // rows alone.
            return ((HeaderAndFooterRecyclerViewAdapter) adapter).getInnerAdapter().getItemCount();
        }
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private void refreshFooter() {
        boolean visible;
        switch (mFooterStatus) {
            case LOADING:
                visible = true;
                pbFooter.setVisibility(VISIBLE);
                tvFooter.setText(R.string.txt_data_loading);
                break;
            case ERROR:
                visible = true;
                pbFooter.setVisibility(GONE);
                tvFooter.setText(R.string.txt_data_loaded_fail_please_click_again);
                break;
            case NO_MORE:
                // 一页都不满时不提示"没有更多了"
                visible = getDataCount() >= mDefaultLoadCount && getDataCount() > 0;
                pbFooter.setVisibility(GONE);
                tvFooter.setText(R.string.txt_data_loaded_no_more);
                break;
            case HAS_MORE:
                visible = true;
                pbFooter.setVisibility(GONE);
                tvFooter.setText(R.string.txt_data_load_more);
                break;
            default:
                visible = false;
                break;
        }
        mFooterContent.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Loading only starts from HAS_MORE, so scrolling never triggers it in LOADING, ERROR or
        // NO_MORE.
        if (mFooterStatus != FooterStatus.HAS_MORE || mOnLoadMoreListener == null) {
            return;
        }
        if (mSwipeLayout != null && mSwipeLayout.isRefreshing()) {
            return;
        }
        if (!(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int lastVisible = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        // Example: 20 data rows and a start count of 3 trigger a load once item 16 or later is
        // visible, since 20 - 1 - 3 = 16.
        if (lastVisible != NO_POSITION && lastVisible >= getDataCount() - 1 - mStartLoadMoreCount) {
            setFooterLoading();
        }
    }

    public interface OnLoadMoreListener {
        /**
         * 需要加载下一页
         */
        void onLoadMore();

        /**
         * 点击了footer
         *
         * @param footerStatus 点击时footer的状态
         */
        void onClickFooter(FooterStatus footerStatus);
    }
}
