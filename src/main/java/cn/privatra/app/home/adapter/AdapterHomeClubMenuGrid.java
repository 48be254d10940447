/*
 * Binds club menu entries into a three-column grid, each cell showing an icon, a name and an
 * unread badge count. Every cell is sized to a third of the screen width after 20 dp is removed.
 * Rows are recycled through a Holder kept in the view tag. notifyDataSetChanged(List) replaces the
 * entry list before refreshing.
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
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.view.BadgeView;
import cn.privatra.app.home.model.ItemClubMenu;

import java.util.ArrayList;
import java.util.List;

public class AdapterHomeClubMenuGrid extends BaseAdapter {

    private Context mContext;
    private List<ItemClubMenu> mItems;
    /**
     * Computed once in the constructor: with a 1080 px screen and 20 dp as 60 px, (1080 - 60) / 3
     * = 340 px.
     */
    private int mItemWidth;

    public AdapterHomeClubMenuGrid(Context context) {
        mContext = context;
        mItems = new ArrayList<ItemClubMenu>();
        // 前20是间距,只会有3列
        mItemWidth = (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 20)) / 3;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public ItemClubMenu getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        View itemView = null;
        Holder holder = null;
        // A null converView inflates the cell and caches its views in a Holder; recycled cells
        // reuse that Holder from the tag.
        if (converView == null) {
            itemView = View.inflate(mContext, R.layout.item_home_club_menu, null);
            holder = new Holder();
            holder.ivMenu = (ImageView) itemView.findViewById(R.id.iv_club_menu);
            holder.tvMenu = (TextView) itemView.findViewById(R.id.tv_club_menu_name);
            holder.tvUnread = (BadgeView) itemView.findViewById(R.id.tv_club_menu_unread);
            itemView.setTag(holder);
        } else {
            holder = (Holder) converView.getTag();
            itemView = converView;
        }

        ItemClubMenu item = getItem(position);

        // item width height
        if (itemView.getLayoutParams() != null) {
            // A view inflated with a null parent has no layout params yet, so the fixed width is
            // only forced on views that already carry params, such as recycled ones; height is set
            // to wrap content.
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = mItemWidth;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setLayoutParams(params);
        }

        // data load
        ImageUtils.loadImage(mContext, item.image, holder.ivMenu, R.drawable.shape_transparent);
        holder.tvMenu.setText(item.name);
        holder.tvUnread.setCount(item.count);

        return itemView;
    }

    static class Holder {
        ImageView ivMenu;
        TextView tvMenu;
        BadgeView tvUnread;
    }

    /**
     * Copies the items into the adapter's own list, so later adds or removals on the caller's list
     * only show after another call.
     */
    public void notifyDataSetChanged(List<ItemClubMenu> items) {
        mItems.clear();
        mItems.addAll(items);
        super.notifyDataSetChanged();
    }

}
