/*
 * Wraps another RecyclerView.Adapter and appends a list of footer views after its rows. Positions
 * below the inner count go straight to the inner adapter. Every inner change notification is
 * re-sent with the same positions, which stays correct because footers only ever follow the inner
 * rows. Each footer gets its own view type and a FrameLayout container holder. A footer View is a
 * single instance, so creation and binding move it into whichever container is in use.
 */
package cn.privatra.app.common.widget.recyvlerview;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Desc:包装一个普通的RecyclerView.Adapter, 在它的数据后面追加footer View(LoadMoreRecyclerView 用来放"加载更多")
 * 内部Adapter的数据变化会原样转发出去, 内部Adapter的 viewType 不能和 footer 的类型(从 TYPE_FOOTER_VIEW 开始)重复
 */
public class HeaderAndFooterRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A footer's type is this base plus the footer's index, kept far below ordinary non-negative
     * view types.
     */
    private static final int TYPE_FOOTER_VIEW = Integer.MIN_VALUE + 1000;

    private RecyclerView.Adapter<RecyclerView.ViewHolder> mInnerAdapter;
    private List<View> mFooterViews = new ArrayList<>();

    private RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // 只支持单个item移动, 多个时当作整体刷新
            if (itemCount == 1) {
                notifyItemMoved(fromPosition, toPosition);
            } else {
                notifyDataSetChanged();
            }
        }
    };

    @SuppressWarnings("unchecked")
    public HeaderAndFooterRecyclerViewAdapter(RecyclerView.Adapter innerAdapter) {
        mInnerAdapter = innerAdapter;
        // Registered once in the constructor, so the wrapper relays inner changes from the moment
        // it exists.
        mInnerAdapter.registerAdapterDataObserver(mDataObserver);
    }

    public RecyclerView.Adapter getInnerAdapter() {
        return mInnerAdapter;
    }

    /**
     * 在末尾追加一个footer, 同一个View只加一次
     */
    public void addFooterView(View footer) {
        if (footer == null || mFooterViews.contains(footer)) return;
        mFooterViews.add(footer);
        // The new footer is the last item, so its position is the new count minus one.
        notifyItemInserted(getItemCount() - 1);
    }

    private boolean isFooter(int position) {
        // Any position at or after the inner count is a footer; its footer index is the position
        // minus that count.
        return position >= mInnerAdapter.getItemCount();
    }

    @Override
    public int getItemCount() {
        return mInnerAdapter.getItemCount() + mFooterViews.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isFooter(position)) {
            // Example: with 5 inner rows, position 6 is footer index 1 and gets type
            // TYPE_FOOTER_VIEW + 1.
            return TYPE_FOOTER_VIEW + position - mInnerAdapter.getItemCount();
        }
        return mInnerAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        if (isFooter(position)) {
            // Footers report no stable id, whatever the inner adapter uses.
            return RecyclerView.NO_ID;
        }
        return mInnerAdapter.getItemId(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only types inside the current footer range are treated as footers; every other type is
        // created by the inner adapter.
        if (viewType >= TYPE_FOOTER_VIEW && viewType < TYPE_FOOTER_VIEW + mFooterViews.size()) {
            // footer View 只有一个实例: 放进新建的容器, 从之前的容器里挪过来
            View footer = mFooterViews.get(viewType - TYPE_FOOTER_VIEW);
            // A View can have only one parent, so it is detached from an earlier container before
            // being added to the new one.
            if (footer.getParent() instanceof ViewGroup) {
                ((ViewGroup) footer.getParent()).removeView(footer);
            }
            FrameLayout container = new FrameLayout(parent.getContext());
            container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            container.addView(footer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FooterHolder(container);
        }
        return mInnerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterHolder) {
            // 之前的容器可能又占用了footer View, 绑定时确保它在当前容器里
            View footer = mFooterViews.get(position - mInnerAdapter.getItemCount());
            ViewGroup container = (ViewGroup) holder.itemView;
            // Several containers can exist for one footer, so binding checks and re-parents it
            // rather than relying on where creation put it.
            if (footer.getParent() != container) {
                if (footer.getParent() instanceof ViewGroup) {
                    ((ViewGroup) footer.getParent()).removeView(footer);
                }
                container.addView(footer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return;
        }
        mInnerAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Footer holders belong to the wrapper and are not passed on to the inner adapter.
        if (!(holder instanceof FooterHolder)) {
            mInnerAdapter.onViewRecycled(holder);
        }
    }

    private static class FooterHolder extends RecyclerView.ViewHolder {
        FooterHolder(View itemView) {
            super(itemView);
        }
    }
}
