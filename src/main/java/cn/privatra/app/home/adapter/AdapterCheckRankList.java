/*
 * List adapter for a ranking. Rows are recycled through a ViewHolder stored in the row's tag. Rows
 * at positions 0 to 2 get one of three rank images, and every later row shows its number as
 * position + 1. The view last bound at position 0 is remembered and exposed through getSecondView.
 * notifyDataSetChanged(List) replaces the whole list.
 */
package cn.privatra.app.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.home.model.ItemCheckRank;

import java.util.ArrayList;
import java.util.List;

public class AdapterCheckRankList extends BaseAdapter {

    private Context mContext;
    private List<ItemCheckRank> mItems;
    private View mSecondView;

    public AdapterCheckRankList(Context context) {
        mContext = context;
        mItems = new ArrayList<ItemCheckRank>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemCheckRank getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_check_rank, null);
            holder = new ViewHolder();
            holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_check_rank_item_avatar);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_check_rank_item_user_name);
            holder.tvCount = (TextView) convertView.findViewById(R.id.tv_check_rank_item_user_count);
            holder.layRank = convertView.findViewById(R.id.lay_check_rank_item_rank);
            holder.tvRank = (TextView) convertView.findViewById(R.id.tv_check_rank_item_rank);
            holder.ivRank = (ImageView) convertView.findViewById(R.id.iv_check_rank_item_rank);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ItemCheckRank item = getItem(position);

        ImageUtils.loadImage(mContext, item.avatar, holder.ivAvatar, R.drawable.default_avatar);
        holder.tvName.setText(item.name);
        holder.tvCount.setText(mContext.getString(R.string.txt_check_rank_count, String.valueOf(item.count)));
        // Both views' visibility is set on every bind, because a recycled row may come from the
        // other branch.
        if (position < 3) {
            holder.ivRank.setVisibility(View.VISIBLE);
            holder.layRank.setVisibility(View.GONE);
            if (position == 0) {
                holder.ivRank.setImageResource(R.drawable.ic_check_rank_1);
            } else if (position == 1) {
                holder.ivRank.setImageResource(R.drawable.ic_check_rank_2);
            } else if (position == 2) {
                holder.ivRank.setImageResource(R.drawable.ic_check_rank_3);
            }
        } else {
            holder.ivRank.setVisibility(View.GONE);
            holder.layRank.setVisibility(View.VISIBLE);
            // For example, position 3 shows "4".
            holder.tvRank.setText(String.valueOf(position + 1));
        }

        // Overwritten each time position 0 is bound. Because rows are recycled, the stored view
        // may later be rebound to another position.
        if (position == 0) {
            mSecondView = convertView;
        }

        return convertView;
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list do
     * not show until this is called again.
     */
    public void notifyDataSetChanged(List<ItemCheckRank> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Null until position 0 has been bound at least once.
     */
    public View getSecondView() {
        return mSecondView;
    }

    private class ViewHolder {
        ImageView ivAvatar, ivRank;
        TextView tvName, tvCount, tvRank;
        View layRank;
    }
}
