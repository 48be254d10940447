/*
 * ListView with a "load more" footer state machine and optional sticky section headers. If the
 * adapter implements StickyListHeadersAdapter, setAdapter wraps it in WrapperAdapter, which puts
 * each row in an ItemWrapper and shows the section header above the first row of each section.
 * drawStickyHeader then paints a separately measured header view over the top after the children
 * are drawn. The internal scroll listener forwards events to the caller's listener and switches to
 * LOADING near the end of the list. setHasMore and setLoadError report the outcome back. Load-more
 * callbacks and footer clicks need initVariable to have supplied a listener.
 */
package cn.privatra.app.common.widget.stickylistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.privatra.app.R;

/**
 * Desc:带吸顶组头和"加载更多"footer的ListView
 * Adapter 实现 StickyListHeadersAdapter 时, 每组第一条数据上方显示组头, 当前组的组头停在列表顶部,
 * 下一组的组头上来时把它顶出去; item 的 position 与 Adapter 中的一致(不含组头)
 * 滚到离末尾还剩 startLoadMoreCount 条时自动加载(下拉刷新进行中时不加载), 点击footer回调 onClickFooter
 */
public class FooterStickyHeaderListView extends ListView {

    /**
     * Controls both the footer text and auto-loading: only HAS_MORE lets scrolling start a load.
     */
    public enum FooterStatus {
        GONE,       // 不显示(还没有数据)
        HAS_MORE,   // 还有更多, 滑到底部或点击时加载
        LOADING,    // 加载中
        NO_MORE,    // 没有更多了
        ERROR       // 加载失败, 点击重试
    }

    /**
     * Left at 0, the NO_MORE footer shows whenever there is at least one item.
     */
    private int mDefaultLoadCount;      // 每页条数, 数据不满一页时不显示"没有更多了"
    private int mStartLoadMoreCount;    // 离末尾还剩几条时开始加载
    private OnLoadMoreListener mOnLoadMoreListener;
    private SwipeRefreshLayout mSwipeLayout;    // 可为null

    /**
     * Starts at GONE, so the footer content stays hidden until a status is set.
     */
    private FooterStatus mFooterStatus = FooterStatus.GONE;
    private FrameLayout mFooterView;
    /**
     * Visibility is toggled on this inflated child, not on mFooterView, so the footer view stays
     * in the list while showing nothing.
     */
    private View mFooterContent;
    private ProgressBar pbFooter;
    private TextView tvFooter;

    private StickyListHeadersAdapter mStickyAdapter;
    private WrapperAdapter mWrapperAdapter;
    private OnScrollListener mOuterScrollListener;

    /**
     * Laid out at (0,0) in its own coordinates and moved into place by a canvas translation when
     * drawn.
     */
    private View mStickyHeader;             // 吸顶的组头(不加入View树, 手动测量和绘制)
    /**
     * Header id of the section currently bound into mStickyHeader; a different id for the first
     * visible row forces a rebind.
     */
    private long mStickyHeaderId;
    /**
     * Set when the data or adapter changes so the next draw rebinds the header even if the id is
     * unchanged.
     */
    private boolean mStickyHeaderDirty = true;

    /**
     * Registered only on a sticky adapter. NO_MORE visibility depends on the data count, so the
     * footer is refreshed on every change.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mStickyHeaderDirty = true;
            refreshFooter();
        }

        @Override
        public void onInvalidated() {
            mStickyHeaderDirty = true;
            refreshFooter();
        }
    };

    public FooterStickyHeaderListView(Context context) {
        this(context, null);
    }

    public FooterStickyHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFooter();
        // Installs the internal listener through super, because the override below only stores the
        // caller's listener; callers therefore cannot displace the load-more logic.
        super.setOnScrollListener(new InnerScrollListener());
    }

    private void initFooter() {
        mFooterView = new FrameLayout(getContext());
        mFooterView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(getContext()).inflate(R.layout.view_load_more_footer, mFooterView, true);
        // Assumes the footer layout inflates a single root; that root is what refreshFooter shows
        // or hides.
        mFooterContent = mFooterView.getChildAt(0);
        pbFooter = (ProgressBar) mFooterView.findViewById(R.id.pb_load_more_footer);
        tvFooter = (TextView) mFooterView.findViewById(R.id.tv_load_more_footer);
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing while GONE. The current status is passed so the caller decides
                // whether a click means load or retry.
                if (mOnLoadMoreListener != null && mFooterStatus != FooterStatus.GONE) {
                    mOnLoadMoreListener.onClickFooter(mFooterStatus);
                }
            }
        });
        // footer 不可选中, 点击不会走 OnItemClickListener
        addFooterView(mFooterView, null, false);
        // Applies the initial GONE status so an empty list shows no footer content.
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
    public void setAdapter(ListAdapter adapter) {
        // Detaches from the previous sticky adapter so its changes no longer dirty the header or
        // refresh the footer.
        if (mStickyAdapter != null) {
            mStickyAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mStickyAdapter = null;
        mWrapperAdapter = null;
        // The cached header came from the old adapter, so it is dropped and rebuilt on the next
        // draw.
        mStickyHeader = null;
        mStickyHeaderDirty = true;
        if (adapter instanceof StickyListHeadersAdapter) {
            mStickyAdapter = (StickyListHeadersAdapter) adapter;
            mStickyAdapter.registerDataSetObserver(mDataSetObserver);
            mWrapperAdapter = new WrapperAdapter(mStickyAdapter);
            super.setAdapter(mWrapperAdapter);
        } else {
            // Plain adapters pass through unchanged; with mStickyAdapter null, no sticky header is
            // drawn.
            super.setAdapter(adapter);
        }
        refreshFooter();
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Only stored; the internal listener forwards every scroll event to it before its own
        // checks.
        mOuterScrollListener = l;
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
        mFooterStatus = FooterStatus.LOADING;
        refreshFooter();
        if (mOnLoadMoreListener != null) {
            mOnLoadMoreListener.onLoadMore();
        }
    }

    private int getDataCount() {
        if (mStickyAdapter != null) {
            return mStickyAdapter.getCount();
        }
        // Without a wrapped adapter, the ListView's adapter count includes header and footer
        // views. The load-more footer is always added, so both counts are subtracted.
        return getAdapter() == null ? 0 : getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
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
        // With FooterStatus.GONE (the default branch), the content is hidden.
        mFooterContent.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Position is a data position; a row starts a section when it is first or its header id
     * differs from the row above. Callable only while mStickyAdapter is set.
     */
    private boolean isSectionStart(int position) {
        return position == 0 || mStickyAdapter.getHeaderId(position) != mStickyAdapter.getHeaderId(position - 1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children keeps the sticky header on top of the rows.
        super.dispatchDraw(canvas);
        drawStickyHeader(canvas);
    }

    private void drawStickyHeader(Canvas canvas) {
        if (mStickyAdapter == null || getChildCount() == 0) {
            return;
        }
        int count = mStickyAdapter.getCount();
        // Converts to a data position. It is negative while a list header view is on top and at or
        // past count when only the footer is visible; both skip drawing.
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (first < 0 || first >= count) {
            return;
        }
        View firstChild = getChildAt(0);
        // 第一条就是组的开头且完整可见时, 它自带的组头就在顶部, 不用再画
        if (isSectionStart(first) && firstChild.getTop() >= getPaddingTop()) {
            return;
        }
        long headerId = mStickyAdapter.getHeaderId(first);
        // Rebinds only when nothing is cached, the data changed, or the top row belongs to another
        // section; otherwise the measured view is reused.
        if (mStickyHeader == null || mStickyHeaderDirty || headerId != mStickyHeaderId) {
            // The previous header view is offered as convertView so the adapter can rebind it
            // instead of inflating.
            mStickyHeader = mStickyAdapter.getHeaderView(first, mStickyHeader, this);
            if (mStickyHeader.getLayoutParams() == null) {
                // 组头不在View树里, 给它布局参数以便之后复用时可以正常更新内容
                mStickyHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            mStickyHeaderId = headerId;
            mStickyHeaderDirty = false;
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            ViewGroup.LayoutParams lp = mStickyHeader.getLayoutParams();
            // A positive height in the layout params is applied exactly; otherwise the height is
            // UNSPECIFIED, so the header takes its natural height.
            int heightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mStickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            mStickyHeader.layout(0, 0, mStickyHeader.getMeasuredWidth(), mStickyHeader.getMeasuredHeight());
        }
        int headerHeight = mStickyHeader.getHeight();
        int top = getPaddingTop();
        // 下一组的开头快到顶部时, 把当前组头往上顶
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Rows starting below the header's bottom edge cannot touch it, so the search stops.
            if (child.getTop() >= top + headerHeight) {
                break;
            }
            int position = first + i;
            if (position < count && isSectionStart(position)) {
                // Example: header 40 tall and the next section's row top at 25 give top = -15, so
                // the header is drawn 15px above the padding and partly clipped.
                top = child.getTop() - headerHeight;
                break;
            }
        }
        int saveCount = canvas.save();
        // Clipping to the padded area keeps a pushed-up header out of the top padding.
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), top);
        mStickyHeader.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    private class InnerScrollListener implements OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mOuterScrollListener != null) {
                mOuterScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mOuterScrollListener != null) {
                mOuterScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            // HAS_MORE is required, so nothing fires while LOADING, after NO_MORE or ERROR, or
            // before the first status is set.
            if (mFooterStatus != FooterStatus.HAS_MORE || mOnLoadMoreListener == null || visibleItemCount == 0) {
                return;
            }
            if (mSwipeLayout != null && mSwipeLayout.isRefreshing()) {
                return;
            }
            // totalItemCount 包含footer
            if (firstVisibleItem + visibleItemCount >= totalItemCount - mStartLoadMoreCount) {
                // Example: 20 rows plus the footer make 21; with startLoadMoreCount 3, first 12
                // and 6 visible give 18 >= 18, which triggers loading.
                setFooterLoading();
            }
        }
    }

    /**
     * 把每条数据包进 ItemWrapper, 组的第一条在数据上方带上组头
     */
    private class WrapperAdapter extends BaseAdapter {
        private final StickyListHeadersAdapter mInner;

        WrapperAdapter(StickyListHeadersAdapter inner) {
            mInner = inner;
            // The ListView observes this wrapper, not the inner adapter, so inner changes are
            // relayed to it here.
            mInner.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return mInner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mInner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mInner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mInner.hasStableIds();
        }

        /**
         * Inner view types are passed through; recycled convertViews are always ItemWrappers made
         * below, kept apart by the inner item type.
         */
        @Override
        public int getViewTypeCount() {
            return mInner.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return mInner.getItemViewType(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mInner.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mInner.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inner adapter gets the wrapper's previous item as convertView and the wrapper as
            // parent, so item and header views are recycled along with the row.
            ItemWrapper wrapper = convertView instanceof ItemWrapper
                    ? (ItemWrapper) convertView : new ItemWrapper(parent.getContext());
            wrapper.setItem(mInner.getView(position, wrapper.mItem, wrapper));
            if (isSectionStart(position)) {
                wrapper.setHeader(mInner.getHeaderView(position, wrapper.mHeader, wrapper));
            } else {
                // Hidden rather than removed, so the same header view can be shown again when the
                // row is rebound to a section start.
                wrapper.hideHeader();
            }
            return wrapper;
        }
    }

    /**
     * 一行: 上面是组头(可隐藏), 下面是数据View
     */
    private static class ItemWrapper extends LinearLayout {
        View mHeader;
        View mItem;

        ItemWrapper(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        void setItem(View item) {
            // If the adapter returns the same view it already holds, nothing is re-added.
            if (item == mItem) return;
            if (mItem != null) {
                removeView(mItem);
            }
            mItem = item;
            // Width always matches the row. The height keeps the item's own fixed height if it has
            // one, else wraps content.
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, getChildHeight(item)));
        }

        void setHeader(View header) {
            if (header != mHeader) {
                if (mHeader != null) {
                    removeView(mHeader);
                }
                mHeader = header;
                // Index 0 puts the header above the item view.
                addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, getChildHeight(header)));
            }
            // Visibility is reset on every call because hideHeader may have hidden this view in an
            // earlier binding.
            mHeader.setVisibility(VISIBLE);
        }

        void hideHeader() {
            if (mHeader != null) {
                mHeader.setVisibility(GONE);
            }
        }

        private static int getChildHeight(View child) {
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Only a positive fixed height survives; MATCH_PARENT and WRAP_CONTENT both become
            // WRAP_CONTENT.
            return lp != null && lp.height > 0 ? lp.height : LayoutParams.WRAP_CONTENT;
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
         * @param status 点击时footer的状态
         */
        void onClickFooter(FooterStatus status);
    }
}
