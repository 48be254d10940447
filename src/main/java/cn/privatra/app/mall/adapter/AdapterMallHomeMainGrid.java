/*
 * Lays out mall home items as two-column grid cells sized from the screen width. Items of type 1
 * use the goods layout and show a price; any other type uses the category layout. One Holder class
 * is filled from either layout. Each cell's container is tagged with its position, and the
 * adapter's own onClick passes the item to ItemMallHomeSub.handleClickItem.
 */
package cn.privatra.app.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.mall.model.ItemMallHomeSub;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AdapterMallHomeMainGrid extends BaseAdapter implements View.OnClickListener {

    private static final int TYPE_GOODS = 0;
    private static final int TYPE_CATEGORY = 1;

    private Context mContext;
    private List<ItemMallHomeSub> mItems;

    public AdapterMallHomeMainGrid(Context context, List<ItemMallHomeSub> items) {
        this.mContext = context;
        // Copies the given list, so later changes to the caller's list do not reach the adapter.
        this.mItems = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemMallHomeSub getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types make the list recycle goods and category cells separately, so a
        // convertView always comes from the matching layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        ItemMallHomeSub item = getItem(position);
        // Only type 1 counts as goods; every other value, including unknown ones, falls to the
        // category layout.
        return item.type == 1 ? TYPE_GOODS : TYPE_CATEGORY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            if (getItemViewType(position) == TYPE_GOODS) {
                convertView = View.inflate(mContext, R.layout.item_mall_home_main_grid_goods, null);
            } else {
                convertView = View.inflate(mContext, R.layout.item_mall_home_main_grid_category, null);
            }
            holder = new Holder();
            holder.layItem = convertView.findViewById(R.id.lay_mall_home_main_grid_item);
            holder.iv = (ImageView) convertView.findViewById(R.id.iv_mall_home_main_grid_item);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_mall_home_main_grid_item_title);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_mall_home_main_grid_item_price);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ItemMallHomeSub item = getItem(position);
        ImageUtils.loadImage(mContext, item.image, holder.iv, R.drawable.default_img);
        holder.tvTitle.setText(item.name);
        if (getItemViewType(position) == TYPE_GOODS) {
            // "#.##" keeps at most two decimals and drops trailing zeros: 12.5 prints ¥12.5, 12.0
            // prints ¥12 and 3.456 prints ¥3.46.
            holder.tvPrice.setText(String.format("¥%s", new DecimalFormat("#.##").format(item.price)));
        }
        RelativeLayout.LayoutParams itemLayoutParams = (RelativeLayout.LayoutParams) holder.layItem.getLayoutParams();
        // Two cells share the screen width minus 9: on a 1080 px screen each is (1080 - 9) / 2 =
        // 535 wide and (int)(535 * 1.22) = 652 tall.
        itemLayoutParams.width = (ScreenUtils.getScreenWidth(mContext) - 9) / 2;
        itemLayoutParams.height = (int) (itemLayoutParams.width * 1.22);
        int padding = ScreenUtils.dip2px(mContext, 3);
        // Even positions, the left column, get margins on both sides; odd positions get only a
        // right margin. This leaves three equal gaps across a row.
        if (position % 2 == 0) {
            itemLayoutParams.setMargins(padding, 0, padding, 0);
        } else {
            itemLayoutParams.setMargins(0, 0, padding, 0);
        }
        holder.layItem.setLayoutParams(itemLayoutParams);

        LinearLayout.LayoutParams ivLayoutParams = (LinearLayout.LayoutParams) holder.iv.getLayoutParams();
        if (getItemViewType(position) == TYPE_GOODS) {
            // Goods images are square at 0.82 of the cell width (535 gives 438); category icons
            // are square at 0.56 (535 gives 299).
            ivLayoutParams.width = (int) (itemLayoutParams.width * 0.82);
            ivLayoutParams.height = (int) (itemLayoutParams.width * 0.82);
        } else {
            ivLayoutParams.width = (int) (itemLayoutParams.width * 0.56);
            ivLayoutParams.height = (int) (itemLayoutParams.width * 0.56);
        }
        holder.iv.setLayoutParams(ivLayoutParams);

        // Retagged on every bind so a recycled cell reports its current position to onClick.
        holder.layItem.setTag(position);
        holder.layItem.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        ItemMallHomeSub item = getItem(position);
        ItemMallHomeSub.handleClickItem(mContext, item);
    }

    private class Holder {
        View layItem;
        ImageView iv;
        TextView tvTitle;
        TextView tvPrice;
    }

}
