/*
 * Lists saved addresses, marks the one whose id matches mChosenId, and opens the edit page from
 * each row's edit icon. Rows are recycled through Holders; every Holder ever created is also kept
 * in mHolders with the position it was last bound to. getHolder searches that list so a caller can
 * reach the on-screen row for a position. A single click listener serves all edit icons and reads
 * the row position from the icon's tag.
 */
package cn.privatra.app.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.mall.activity.ActivityMallAddressDetail;
import cn.privatra.app.mall.model.ItemAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * 地址管理列表。mChosenId 为结算页当前选中的地址 id（编辑模式下为 -1，不标记任何行），
 * 每行的编辑按钮打开地址编辑页。
 */
public class AdapterMallAddressList extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    private List<ItemAddress> mItems;
    /**
     * Compared with each item's id on bind; a value that matches no id, such as -1, marks no row.
     */
    private int mChosenId;
    /**
     * 所有已创建的 Holder，getHolder 按它们当前绑定的位置查找
     */
    private List<Holder> mHolders;

    public AdapterMallAddressList(Context context, int chosenId) {
        mContext = context;
        mChosenId = chosenId;
        mItems = new ArrayList<>();
        // Holders are only ever added, so this list grows to the number of row views created and
        // is never cleared, not even on data replace.
        mHolders = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemAddress getItem(int position) {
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
            convertView = View.inflate(mContext, R.layout.item_mall_address, null);
            holder = new Holder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_mall_address_item_name);
            holder.tvPhone = (TextView) convertView.findViewById(R.id.tv_mall_address_item_phone);
            holder.tvDefault = (TextView) convertView.findViewById(R.id.tv_mall_address_item_default);
            holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_mall_address_item_address);
            holder.ivChosen = (ImageView) convertView.findViewById(R.id.iv_mall_address_item_chosen);
            holder.ivEdit = (ImageView) convertView.findViewById(R.id.iv_mall_address_item_edit);
            // The label is static, so it is set once when the row is created; only its visibility
            // changes per bind.
            holder.tvDefault.setText(R.string.txt_mall_address_item_default);
            // One listener instance is shared by all rows; the row is identified through the
            // icon's tag, which is reset on every bind.
            holder.ivEdit.setOnClickListener(this);
            convertView.setTag(holder);
            // Only new Holders are registered; recycled ones are already in the list.
            mHolders.add(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Updated on every bind so getHolder reflects the row's current position, not the one it
        // was created for.
        holder.position = position;

        ItemAddress item = getItem(position);
        holder.tvName.setText(item.name);
        holder.tvPhone.setText(item.phone);
        holder.tvAddress.setText(item.getFullAddress());
        holder.tvDefault.setVisibility(item.isDefault ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the mark's space so row layout does not shift, unlike the GONE used for
        // the default label.
        holder.ivChosen.setVisibility(item.id == mChosenId ? View.VISIBLE : View.INVISIBLE);
        // 侧滑菜单会改变编辑按钮的透明度，复用的行要先恢复
        holder.ivEdit.setAlpha(1f);
        // The position is boxed into an Integer tag, which onClick unboxes.
        holder.ivEdit.setTag(position);
        return convertView;
    }

    /**
     * 替换整个列表，null 视为空列表
     */
    public void notifyDataSetChanged(List<ItemAddress> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * 返回当前绑定在 position 上的行的 Holder，该行不在屏幕上时返回 null
     */
    public Holder getHolder(int position) {
        // This is a linear scan over all created Holders; a Holder whose row has scrolled off can
        // still match its last bound position.
        for (Holder holder : mHolders) {
            if (holder.position == position) {
                return holder;
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        // Guards against a tag left from before the list shrank, which would otherwise index past
        // the end.
        if (position < mItems.size()) {
            ActivityMallAddressDetail.redirectToActivityEdit(mContext, mItems.get(position));
        }
    }

    public static class Holder {
        public TextView tvName;
        public TextView tvPhone;
        public TextView tvDefault;
        public TextView tvAddress;
        public ImageView ivChosen;
        public ImageView ivEdit;
        /**
         * Starts at -1 so an unbound Holder matches no valid position in getHolder.
         */
        int position = -1;
    }
}
