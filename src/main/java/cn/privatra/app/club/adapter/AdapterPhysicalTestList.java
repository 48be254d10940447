/*
 * Lists physical test records, each showing a type label, a date with a type-specific background,
 * and height, weight, BMI and fat rate. Data arrives as a full replacement or as appended pages,
 * and single records can be removed by id.
 */
package cn.privatra.app.club.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemPhysicalTestData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AdapterPhysicalTestList extends BaseAdapter {
    private Activity mActivity;
    private List<ItemPhysicalTestData> mItems;

    public AdapterPhysicalTestList(Activity activity) {
        mActivity = activity;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemPhysicalTestData getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Views are inflated once per recycled row; the text fields and date background are then reset
     * for each position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.item_physical_test_list, null);
            holder = new Holder();
            holder.tvType = (TextView) convertView.findViewById(R.id.tv_physical_test_item_type);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_physical_test_item_date);
            holder.tvHeight = (TextView) convertView.findViewById(R.id.tv_physical_test_item_height);
            holder.tvWeight = (TextView) convertView.findViewById(R.id.tv_physical_test_item_weight);
            holder.tvBMI = (TextView) convertView.findViewById(R.id.tv_physical_test_item_bmi);
            holder.tvFatRate = (TextView) convertView.findViewById(R.id.tv_physical_test_item_fat_rate);
            ImageView ivArrow = (ImageView) convertView.findViewById(R.id.iv_physical_test_item_arrow);
            // The arrow tint is set only at inflate time, because it is the same for every row.
            ivArrow.setColorFilter(Color.parseColor("#9f9f9f"));
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ItemPhysicalTestData item = getItem(position);
        holder.tvDate.setText(item.date);
        // Type 4 gets the 3D label and date style; every other type value falls back to the normal
        // style.
        if (item.type == 4) {
            holder.tvType.setText(R.string.txt_physical_test_item_type_3d);
            holder.tvDate.setBackgroundResource(R.drawable.shape_physical_test_item_date_type_3d);
        } else {
            holder.tvType.setText(R.string.txt_physical_test_item_type_normal);
            holder.tvDate.setBackgroundResource(R.drawable.shape_physical_test_item_date_type_normal);
        }
        // "#.##" prints at most two decimals and drops trailing zeros: 172.50 becomes "172.5" and
        // 65.0 becomes "65".
        holder.tvHeight.setText(new DecimalFormat("#.##").format(item.height));
        holder.tvWeight.setText(new DecimalFormat("#.##").format(item.weight));
        holder.tvBMI.setText(new DecimalFormat("#.##").format(item.bmi));
        holder.tvFatRate.setText(new DecimalFormat("#.##").format(item.fatRate));
        return convertView;
    }

    /**
     * Replaces all rows, as for a first page or a refresh.
     */
    public void notifyDataSetChanged(List<ItemPhysicalTestData> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends rows after the existing ones for paging.
     */
    public void notifyDataSetChangedMore(List<ItemPhysicalTestData> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first record with a matching id. Breaking straight after the removal keeps
     * the for-each loop from advancing over the modified list, which would throw
     * ConcurrentModificationException. With no match, nothing changes and no refresh is sent.
     */
    public void deleteItemById(int id) {
        for (ItemPhysicalTestData item : mItems) {
            if (item.id == id) {
                mItems.remove(item);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Static holder for the six text fields; the arrow is not kept because it is tinted only once.
     */
    static class Holder {
        TextView tvType, tvDate;
        TextView tvHeight, tvWeight;
        TextView tvBMI, tvFatRate;
    }
}
