/*
 * Feeds a ListView with two sections: filter rows come first, then action rows.
 * mFilterItems.size() is the boundary, so getItemViewType, getItem and getView all split positions
 * at that size. The two-list notify methods replace or append both sections. The one-list versions
 * pass an empty filter list, which clears the filters on a replace and keeps them on an append.
 */
package cn.privatra.app.plan.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.widget.flowlayout.ActionTagLayout;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.plan.model.ItemAction;
import cn.privatra.app.plan.model.ItemActionFilter;

import java.util.ArrayList;
import java.util.List;

public class AdapterActionList extends BaseAdapter{
    private Activity mActivity;
    public final int TYPE_FILTER = 0;
    public final int TYPE_ACTION = 1;

    private List<ItemActionFilter> mFilterItems;
    private List<ItemAction> mItems;

    public AdapterActionList(Activity activity) {
        this.mActivity = activity;
        mFilterItems = new ArrayList<>();
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // filter rows come first, followed by the action rows
        return mFilterItems.size() + mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Example: with 2 filters and 3 actions, position 1 is filter 1, and position 3 maps to
        // action 3 - 2 = 1.
        if (getItemViewType(position) == TYPE_FILTER) {
            return mFilterItems.get(position);
        } else if (getItemViewType(position) == TYPE_ACTION) {
            return mItems.get(position - mFilterItems.size());
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, so the ListView only hands back a
        // convertView built for the same type and the holder cast in getView holds.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < mFilterItems.size() ? TYPE_FILTER : TYPE_ACTION;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_FILTER) {
            // The child views are looked up once per inflated row and kept in the view's tag for
            // later reuse.
            HolderFilter holder = null;
            if (convertView == null) {
                holder = new HolderFilter();
                convertView = View.inflate(mActivity, R.layout.item_action_search_filter, null);

                holder.ivFilter = (RoundedImageView) convertView.findViewById(R.id.iv_action_search_filter);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_action_search_filter_title);
                holder.tvType = (TextView) convertView.findViewById(R.id.tv_action_search_filter_type);
                holder.divide = convertView.findViewById(R.id.lay_action_search_filter_divide);
                holder.divideLast = convertView.findViewById(R.id.lay_action_search_filter_divide_last);

                convertView.setTag(holder);
            } else {
                holder = (HolderFilter) convertView.getTag();
            }

            ItemActionFilter mFilterItem = (ItemActionFilter) getItem(position);

            holder.tvTitle.setText(mFilterItem.name);
            holder.tvType.setText(mFilterItem.filterType == ItemActionFilter.FilterType.Muscle ?
                    R.string.txt_action_search_item_type_muscle : R.string.txt_action_search_item_type_apparatus);

            ImageUtils.loadImage(mActivity, mFilterItem.image, holder.ivFilter, R.drawable.default_img_fit);

            // The last filter row shows a different divider, which marks where the filter section
            // ends and the actions begin.
            if (position == mFilterItems.size() - 1) {
                holder.divide.setVisibility(View.GONE);
                holder.divideLast.setVisibility(View.VISIBLE);
            } else {
                holder.divide.setVisibility(View.VISIBLE);
                holder.divideLast.setVisibility(View.GONE);
            }
        } else if (getItemViewType(position) == TYPE_ACTION){
            HolderAction holder = null;
            if (convertView == null) {
                holder = new HolderAction();
                convertView = View.inflate(mActivity, R.layout.item_action, null);

                holder.ivAction = (RoundedImageView) convertView.findViewById(R.id.iv_action_list_item);
                holder.tvAction = (TextView) convertView.findViewById(R.id.tv_action_list_item_title);
                holder.layTags = (FlowLayout) convertView.findViewById(R.id.lay_action_list_item_tags);

                convertView.setTag(holder);
            } else {
                holder = (HolderAction) convertView.getTag();
            }

            ItemAction action = (ItemAction) getItem(position);
            holder.tvAction.setText(action.name);
            // A recycled row may still hold the previous action's tags, so they are cleared before
            // the current ones are added.
            holder.layTags.removeAllViews();
            for (int i=0; i<action.tags.size(); i++) {
                ActionTagLayout tagLayout = new ActionTagLayout(mActivity);
                // Each tag view is added to the flow layout before initTag fills it in.
                holder.layTags.addView(tagLayout);
                tagLayout.initTag(action.tags.get(i));
            }

            ImageUtils.loadImage(mActivity, action.icon, holder.ivAction, R.drawable.default_action);
        }


        return convertView;
    }

    public void notifyDataSetChanged(List<ItemAction> newItems) {
        // Replacing with actions only also empties the filter section.
        notifyDataSetChanged(new ArrayList<ItemActionFilter>(), newItems);
    }

    public void notifyDataSetChangedMore(List<ItemAction> moreItems) {
        // The filter list passed is empty, so the existing filter rows stay as they are.
        notifyDataSetChangedMore(new ArrayList<ItemActionFilter>(), moreItems);
    }

    public void notifyDataSetChanged(List<ItemActionFilter> newFItem, List<ItemAction> newItems) {
        mFilterItems.clear();
        mFilterItems.addAll(newFItem);

        mItems.clear();
        mItems.addAll(newItems);
        notifyDataSetChanged();
    }

    public void notifyDataSetChangedMore(List<ItemActionFilter> moreFItem, List<ItemAction> moreItems) {
        // Appending filters while actions exist puts them before every action, which shifts the
        // positions of all action rows.
        mFilterItems.addAll(moreFItem);
        mItems.addAll(moreItems);
        notifyDataSetChanged();
    }

    static class HolderFilter {
        RoundedImageView ivFilter;
        TextView tvTitle;
        TextView tvType;
        View divide;
        View divideLast;
    }

    static class HolderAction {
        RoundedImageView ivAction;
        TextView tvAction;
        FlowLayout layTags;
    }
}
