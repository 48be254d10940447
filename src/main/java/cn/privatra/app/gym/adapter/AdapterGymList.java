/*
 * Binds gym list entries to rows that show an image, name, bracketed address, lowercased distance
 * and price. Depending on a constructor flag, each row also shows either a booking button or a
 * rest marker. notifyDataSetChanged(List) replaces the data, while notifyDataSetChangedMore
 * appends a further page to it.
 */
package cn.privatra.app.gym.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.gym.model.ItemGym;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: 体育馆列表适配器
 */
public class AdapterGymList extends BaseAdapter{
    private Context mContext;
    private List<ItemGym> mItems;
    /**
     * When false, both the booking button and the rest marker stay hidden on every row.
     */
    private boolean mShowOrderBtn;

    public AdapterGymList(Context mContext, boolean showOrderBtn) {
        this.mContext = mContext;
        mItems = new ArrayList<ItemGym>();
        this.mShowOrderBtn = showOrderBtn;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemGym getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated and its views are cached in a ViewHolder tag; a recycled row
        // reuses that holder.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_gym, null);
            holder = new ViewHolder();
            holder.ivGym = (ImageView) convertView.findViewById(R.id.iv_gym_item);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_gym_item_name);
            holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_gym_item_address);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_gym_item_distance);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_gym_item_price);
            holder.btnOrder = convertView.findViewById(R.id.tv_gym_item_order);
            holder.btnRest = convertView.findViewById(R.id.tv_gym_item_rest);
            holder.divide = convertView.findViewById(R.id.lay_gym_item_divide);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ItemGym item = getItem(position);
        ImageUtils.loadImage(mContext, item.img, holder.ivGym, R.drawable.default_img);
        holder.tvName.setText(item.name);
        // An address is wrapped in square brackets; an empty address shows nothing.
        holder.tvAddress.setText(TextUtils.isEmpty(item.address) ? "" : String.format("[%s]",item.address));
        holder.tvDistance.setText(TextUtils.isEmpty(item.distance) ? "" : item.distance.toLowerCase());
        // The pattern "#.##" keeps at most two decimals and drops trailing zeros, so 35.50 shows
        // as "35.5" and 40.0 as "40".
        holder.tvPrice.setText(new DecimalFormat("#.##").format(item.price));
        if (mShowOrderBtn) {//是否显示预定等按钮
            // canBook shows the booking button; otherwise the rest marker is shown in its place.
            if (item.canBook) {
                holder.btnOrder.setVisibility(View.VISIBLE);
                holder.btnRest.setVisibility(View.GONE);
            } else {
                holder.btnOrder.setVisibility(View.GONE);
                holder.btnRest.setVisibility(View.VISIBLE);
            }
        } else {
            holder.btnOrder.setVisibility(View.GONE);
            holder.btnRest.setVisibility(View.GONE);
        }

        // The divider under the last row is made INVISIBLE rather than GONE, so the row keeps its
        // height.
        holder.divide.setVisibility(position == getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }

    private class ViewHolder {
        ImageView ivGym;
        TextView tvName;
        TextView tvAddress;
        TextView tvDistance;
        TextView tvPrice;
        View btnOrder;
        View btnRest;
        View divide;
    }

    /**
     * 从头开始刷新数据
     */
    public void notifyDataSetChanged(List<ItemGym> items) {
        // Clears the old data before adding, unlike notifyDataSetChangedMore.
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * 自动加载更多时候刷新加载的更多数据
     */
    public void notifyDataSetChangedMore(List<ItemGym> items) {
        // Appends to the rows already loaded.
        mItems.addAll(items);
        notifyDataSetChanged();
    }
}
