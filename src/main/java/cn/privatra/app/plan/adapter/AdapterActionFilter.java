/*
 * Shows action filters in a RecyclerView whose footer handling comes from
 * AdapterFooterRecyclerView. The filter type fixed in the constructor decides the layout of every
 * row: Muscle gives full-width list rows, and every other type gives square grid cells. The items
 * are replaced or extended through the two notify methods. Each row stores its position as its
 * tag, and one shared click listener uses that tag to open ActivityActionList with the clicked
 * item's name and header fields.
 */
package cn.privatra.app.plan.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.recyvlerview.AdapterFooterRecyclerView;
import cn.privatra.app.plan.activity.ActivityActionList;
import cn.privatra.app.plan.model.ItemActionFilter;

import java.util.ArrayList;
import java.util.List;

public class AdapterActionFilter extends AdapterFooterRecyclerView {
    private Activity mActivity;
    /**
     * Values returned by getRealItemViewType; they are constant variables, so they can serve as
     * switch case labels.
     */
    public final int TYPE_LIST = 0;
    public final int TYPE_GRID = 1;

    private List<ItemActionFilter> mItems;
    private ItemActionFilter.FilterType mType;
    private View.OnClickListener mOnItemClickListener;

    public AdapterActionFilter(Activity activity, ItemActionFilter.FilterType type, OnLoadMoreListener loadMoreListener) {
        super(activity, loadMoreListener);
        this.mActivity = activity;
        // One listener instance serves every row, so the row is identified from the view's tag
        // instead of from a captured item.
        mOnItemClickListener = new OnItemClickListener();
        mItems = new ArrayList<>();
        mType = type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_LIST: {
                View v = View.inflate(mActivity, R.layout.item_action_filter_list, null);
                HolderList holder = new HolderList(v);
                return holder;
            }
            case TYPE_GRID: {
                View v = View.inflate(mActivity, R.layout.item_action_filter_grid, null);
                HolderGrid holder = new HolderGrid(v);
                return holder;
            }
        }

        // Any view type other than the two above goes to the base class.
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_LIST) {
            // Positions index mItems directly with no offset.
            ItemActionFilter items = mItems.get(position);

            HolderList cellHolder = (HolderList) holder;
            ImageUtils.loadImage(mActivity, items.image, cellHolder.iv, R.drawable.default_img_fit);
            cellHolder.tvTitle.setText(items.name);
            cellHolder.tvContent.setText(items.desc);

            cellHolder.lay.setTag(position);
            cellHolder.lay.setOnClickListener(mOnItemClickListener);
        } else if (getItemViewType(position) == TYPE_GRID) {
            ItemActionFilter items = mItems.get(position);

            HolderGrid cellHolder = (HolderGrid) holder;
            ImageUtils.loadImage(mActivity, items.image, cellHolder.iv, R.drawable.shape_transparent);
            cellHolder.tv.setText(items.name);
            // The cell is half the screen width minus 20dp and square, since the height copies the
            // width: at 1080px and density 3 that is 540 - 60 = 480px each way.
            cellHolder.iv.getLayoutParams().width = ScreenUtils.getScreenWidth(mActivity) / 2 - ScreenUtils.dip2px(mActivity, 20);
            cellHolder.iv.getLayoutParams().height = (int) ((double)cellHolder.iv.getLayoutParams().width * 1.0);

            RelativeLayout.LayoutParams layParams = (RelativeLayout.LayoutParams) cellHolder.lay.getLayoutParams();
            int marginPx = ScreenUtils.dip2px(mActivity, 0.5f);
            // With two cells per row, odd positions get only a 0.5dp bottom margin and even
            // positions also get a right margin, which draws thin lines between cells.
            if (position % 2 == 1) {
                layParams.setMargins(0, 0, 0, marginPx);
            } else {
                layParams.setMargins(0, 0, marginPx, marginPx);
            }
            cellHolder.lay.setTag(position);
            cellHolder.lay.setOnClickListener(mOnItemClickListener);
        }

        // The base implementation still runs for every position after the row-specific binding.
        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public int getRealItemCount() {
        return mItems.size();
    }

    @Override
    public int getRealItemViewType(int position) {
        return mType == ItemActionFilter.FilterType.Muscle ? TYPE_LIST : TYPE_GRID;
    }

    /**
     * Replaces the whole list; the copy is made into mItems, so later changes to newItems are not
     * seen.
     */
    public void notifyDataSetChanged(List<ItemActionFilter> newItems) {
        mItems.clear();
        mItems.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Appends for paging and redraws all rows rather than only the new range.
     */
    public void notifyDataSetChangedMore(List<ItemActionFilter> moreItems) {
        mItems.addAll(moreItems);
        notifyDataSetChanged();
    }

    class HolderList extends RecyclerView.ViewHolder {
        public View lay;
        public ImageView iv;
        public TextView tvTitle;
        public TextView tvContent;

        public HolderList(View itemView) {
            super(itemView);
            lay = itemView.findViewById(R.id.lay_action_filter_list);
            iv = (ImageView) itemView.findViewById(R.id.iv_action_filter_list);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_action_filter_list_title);
            tvContent = (TextView) itemView.findViewById(R.id.tv_action_filter_list_content);

            // List rows are forced to the full screen width.
            lay.getLayoutParams().width = ScreenUtils.getScreenWidth(mActivity);
        }
    }

    class HolderGrid extends RecyclerView.ViewHolder {
        public View lay;
        public ImageView iv;
        public TextView tv;

        public HolderGrid(View itemView) {
            super(itemView);
            lay = itemView.findViewById(R.id.lay_action_filter_grid);
            iv = (ImageView) itemView.findViewById(R.id.iv_action_filter_grid);
            tv = (TextView) itemView.findViewById(R.id.tv_action_filter_grid);
        }
    }

    class OnItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag holds the position boxed when the row was bound, so it indexes mItems as it
            // was at that time.
            int index = (int) v.getTag();
            ItemActionFilter filter = mItems.get(index);
            ActivityActionList.redirectToActivity(mActivity, mType, filter.name, filter.headerImage, filter.headerLink);
        }
    }
}
