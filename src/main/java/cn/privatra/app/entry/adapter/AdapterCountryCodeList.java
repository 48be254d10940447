/*
 * Backs the country-code picker list. Each row shows a dialing code, a flag and a country name,
 * and rows whose code matches the current selection are drawn in orange. The list starts with only
 * the current item and is replaced in full by notifyDataSetChanged(List) when loaded data arrives.
 * setCurrentCode changes which code is highlighted.
 */
package cn.privatra.app.entry.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.entry.model.ItemCountryCode;

import java.util.ArrayList;
import java.util.List;

public class AdapterCountryCodeList extends BaseAdapter {
    private Context mContext;

    private List<ItemCountryCode> mItems;

    private ItemCountryCode mCurrentCodeItem;

    /**
     * The list is seeded with the current code, so one row is visible before any loaded list
     * arrives.
     */
    public AdapterCountryCodeList(Context context, ItemCountryCode currentCode) {
        mContext = context;
        mItems = new ArrayList<>();
        mCurrentCodeItem = currentCode;
        mItems.add(mCurrentCodeItem);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemCountryCode getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("all")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are recycled: a new row is inflated and its views are cached in a ViewHolder tag,
        // and a reused row gets its holder back from that tag.
        ViewHolder viewHolder = null;
        if (view == null) {
            view = View.inflate(mContext, R.layout.item_dialog_country_code, null);
            viewHolder = new ViewHolder();
            viewHolder.tvCode = (TextView) view.findViewById(R.id.tv_country_code_code);
            viewHolder.ivFlag = (ImageView) view.findViewById(R.id.iv_country_code_flag);
            viewHolder.tvCountry = (TextView) view.findViewById(R.id.tv_country_code_country);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        ItemCountryCode item = getItem(position);
        viewHolder.tvCode.setText(item.code);
        // "+86" uses a bundled flag drawable and a fixed name instead of the item's flagImg and
        // country fields.
        if ("+86".equals(item.code)) {
            viewHolder.ivFlag.setImageResource(R.drawable.ic_country_code_flag_china);
            viewHolder.tvCountry.setText("中国");
        } else {
            ImageUtils.loadImage(mContext, item.flagImg, viewHolder.ivFlag, R.drawable.shape_transparent);
            viewHolder.tvCountry.setText(item.country);
        }
        // Rows are matched by code string, not by object identity. The else branch resets the
        // colour to black, which is needed because a recycled row keeps whatever colour it was
        // last given.
        if (mCurrentCodeItem != null && mCurrentCodeItem.code.equals(item.code)) {
            viewHolder.tvCode.setTextColor(mContext.getResources().getColor(R.color.base_orange));
            viewHolder.tvCountry.setTextColor(mContext.getResources().getColor(R.color.base_orange));
        } else {
            viewHolder.tvCode.setTextColor(Color.BLACK);
            viewHolder.tvCountry.setTextColor(Color.BLACK);
        }
        return view;
    }

    public void setCurrentCode(ItemCountryCode code) {
        mCurrentCodeItem = code;
        notifyDataSetChanged();
    }

    /**
     * Clears the list before copying, which also drops the seeded current item. An empty list
     * leaves zero rows.
     */
    public void notifyDataSetChanged(List<ItemCountryCode> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView tvCode;
        ImageView ivFlag;
        TextView tvCountry;
    }
}
