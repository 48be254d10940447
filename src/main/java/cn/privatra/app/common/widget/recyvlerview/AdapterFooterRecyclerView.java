/*
 * Adds a single load-more footer item after a subclass's data rows and drives it through the
 * states GONE, HAS_MORE, LOADING, NO_MORE and ERROR. Callers report results with setHasMore and
 * setFooterError, and start loading with setFooterLoading. Each change compares footer visibility
 * before and after, then sends the matching insert, remove or change notification at the footer
 * position. The most recently created or bound footer holder is kept so its text and progress bar
 * can be updated in place. Footer clicks only report the current state to the listener.
 */
package cn.privatra.app.common.widget.recyvlerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.privatra.app.R;

/**
 * Desc:末尾带"加载更多"footer的RecyclerView.Adapter
 * 子类提供 getRealItemCount/getRealItemViewType, 在 onCreateViewHolder/onBindViewHolder 里处理自己的类型,
 * 其它类型(footer)交给父类; footer 固定在 getRealItemCount() 这个位置
 * 列表滚到末尾附近时调用 setFooterLoading(false), 点击footer后调用 setFooterLoading(true)
 */
public abstract class AdapterFooterRecyclerView extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * footer 的 viewType, 子类自己的 viewType 不能和它相同
     */
    public static final int TYPE_FOOTER = -1001;

    public enum FooterStatus {
        GONE,       // 不显示(还没有数据)
        HAS_MORE,   // 还有更多, 滑到底部或点击时加载
        LOADING,    // 加载中
        NO_MORE,    // 没有更多了
        ERROR       // 加载失败, 点击重试
    }

    protected Context mContext;
    private OnLoadMoreListener mOnLoadMoreListener;
    private FooterStatus mFooterStatus = FooterStatus.GONE;
    private boolean mShowNoMore;    // 没有更多时是否显示"没有更多了"
    private FooterHolder mFooterHolder;

    public AdapterFooterRecyclerView(Context context, OnLoadMoreListener onLoadMoreListener) {
        mContext = context;
        mOnLoadMoreListener = onLoadMoreListener;
    }

    /**
     * @return 数据条数(不含footer)
     */
    public abstract int getRealItemCount();

    /**
     * @return 数据项的 viewType, 不能是 TYPE_FOOTER
     */
    public abstract int getRealItemViewType(int position);

    @Override
    public int getItemCount() {
        // The footer row exists only while visible: one extra item in HAS_MORE, LOADING and ERROR,
        // and in NO_MORE only when showNoMore is set.
        return getRealItemCount() + (isFooterVisible() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The footer always sits right after the last data row; while it is hidden, getItemCount
        // stops before this position, so it is never asked for.
        if (position == getRealItemCount()) {
            return TYPE_FOOTER;
        }
        return getRealItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the footer layout for whatever type it is given, so subclasses must create
        // holders for their own types before delegating here.
        View v = LayoutInflater.from(mContext).inflate(R.layout.view_load_more_footer, parent, false);
        mFooterHolder = new FooterHolder(v);
        return mFooterHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterHolder) {
            // Remembering the bound holder lets later state changes refresh the footer directly
            // through bindFooter.
            mFooterHolder = (FooterHolder) holder;
            bindFooter();
        }
    }

    /**
     * 数据刷新后调用
     *
     * @param hasMore    是否还有下一页
     * @param showNoMore 没有下一页时是否显示"没有更多了"(为false时隐藏footer)
     */
    public void setHasMore(boolean hasMore, boolean showNoMore) {
        boolean wasVisible = isFooterVisible();
        // Example: moving from HAS_MORE to NO_MORE with showNoMore false turns a visible footer
        // invisible, so notifyFooterChanged sends notifyItemRemoved at getRealItemCount().
        mFooterStatus = hasMore ? FooterStatus.HAS_MORE : FooterStatus.NO_MORE;
        mShowNoMore = showNoMore;
        notifyFooterChanged(wasVisible);
    }

    /**
     * 加载更多失败
     */
    public void setFooterError() {
        // Before any setHasMore there is no footer, so a failure cannot show the retry row.
        if (mFooterStatus == FooterStatus.GONE) return;
        boolean wasVisible = isFooterVisible();
        mFooterStatus = FooterStatus.ERROR;
        notifyFooterChanged(wasVisible);
    }

    /**
     * 开始加载更多: footer 为"还有更多"时(点击时"加载失败"也可以)切到加载中并回调 onLoadMore
     *
     * @param isClick 是否由点击footer触发; 滑动触发时失败状态不自动重试
     */
    public void setFooterLoading(boolean isClick) {
        // Calls made while already LOADING, or from scrolling while in ERROR, fall through, so
        // repeated scroll events call onLoadMore only once until the status returns to HAS_MORE.
        if (mFooterStatus == FooterStatus.HAS_MORE || (isClick && mFooterStatus == FooterStatus.ERROR)) {
            mFooterStatus = FooterStatus.LOADING;
            // 显示状态不变(一直可见), 直接刷新footer的View即可
            bindFooter();
            if (mOnLoadMoreListener != null) {
                mOnLoadMoreListener.onLoadMore();
            }
        }
    }

    private boolean isFooterVisible() {
        switch (mFooterStatus) {
            case GONE:
                return false;
            case NO_MORE:
                return mShowNoMore;
            default:
                return true;
        }
    }

    /**
     * Must be given the visibility from before the status change; when the footer was hidden and
     * stays hidden, nothing is sent.
     */
    private void notifyFooterChanged(boolean wasVisible) {
        boolean visible = isFooterVisible();
        int footerPosition = getRealItemCount();
        if (wasVisible && !visible) {
            notifyItemRemoved(footerPosition);
        } else if (!wasVisible && visible) {
            notifyItemInserted(footerPosition);
        } else if (visible) {
            notifyItemChanged(footerPosition);
        }
    }

    private void bindFooter() {
        // Does nothing until a footer holder has been created; the next bind then shows the
        // current state.
        if (mFooterHolder == null) return;
        switch (mFooterStatus) {
            case LOADING:
                mFooterHolder.pb.setVisibility(View.VISIBLE);
                mFooterHolder.tv.setText(R.string.txt_data_loading);
                break;
            case ERROR:
                mFooterHolder.pb.setVisibility(View.GONE);
                mFooterHolder.tv.setText(R.string.txt_data_loaded_fail_please_click_again);
                break;
            case NO_MORE:
                mFooterHolder.pb.setVisibility(View.GONE);
                mFooterHolder.tv.setText(R.string.txt_data_loaded_no_more);
                break;
            default:
                mFooterHolder.pb.setVisibility(View.GONE);
                mFooterHolder.tv.setText(R.string.txt_data_load_more);
                break;
        }
    }

    private class FooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ProgressBar pb;
        TextView tv;

        FooterHolder(View itemView) {
            super(itemView);
            pb = (ProgressBar) itemView.findViewById(R.id.pb_load_more_footer);
            tv = (TextView) itemView.findViewById(R.id.tv_load_more_footer);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mOnLoadMoreListener != null) {
                // The listener decides what a click means, for example calling
                // setFooterLoading(true) to retry from ERROR.
                mOnLoadMoreListener.onClickFooter(mFooterStatus);
            }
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
