/*
 * Backs a list of area names (province, city or district) with its own internal list.
 * notifyDataSetChanged(List) copies the new items in and refreshes. getView recycles rows through
 * a tag-held Holder and shows only each item's name.
 */
package cn.privatra.app.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.mall.model.ItemAddressArea;

import java.util.ArrayList;
import java.util.List;

/**
 * 地址选择（省/市/区县）列表，每行只显示一个名称
 */
public class AdapterMallAddressChoose extends BaseAdapter {

    private Context mContext;
    private List<ItemAddressArea> mItems;

    public AdapterMallAddressChoose(Context context) {
        mContext = context;
        // The adapter owns this list; callers replace its contents only through
        // notifyDataSetChanged(List).
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemAddressArea getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            // Inflating with a null parent means the root's layout params from the item layout are
            // not applied.
            convertView = View.inflate(mContext, R.layout.item_mall_address_choose, null);
            holder = new Holder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_mall_address_choose_item_name);
            // The Holder is stored on the view so recycled rows skip findViewById.
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ItemAddressArea item = getItem(position);
        holder.tvName.setText(item.name);
        return convertView;
    }

    /**
     * 替换整个列表，null 视为空列表
     */
    public void notifyDataSetChanged(List<ItemAddressArea> items) {
        // Clearing and copying means later changes to the caller's list do not reach the adapter
        // until this is called again.
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        // Calls the inherited no-argument refresh; the overload only swaps the data first.
        notifyDataSetChanged();
    }

    private static class Holder {
        TextView tvName;
    }
}
