/*
 * Lists point history entries, each showing a description, an optional remark, a formatted time
 * and a signed amount. Rows are replaced as a whole or appended page by page.
 */
package cn.privatra.app.club.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemPointRecord;
import cn.privatra.app.common.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterPointRecordList extends BaseAdapter {
    private Context mContext;
    private List<ItemPointRecord> mItems;

    public AdapterPointRecordList(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemPointRecord getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every field, including the remark's visibility, is set on each bind so recycled rows carry
     * nothing over.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_point_record, null);
            holder = new ViewHolder();
            holder.tvDescription = (TextView) convertView.findViewById(R.id.tv_point_record_item_des);
            holder.tvRemark = (TextView) convertView.findViewById(R.id.tv_point_record_item_remark);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_point_record_item_time);
            holder.tvAmount = (TextView) convertView.findViewById(R.id.tv_point_record_item_amount);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();
        ItemPointRecord item = getItem(position);
        holder.tvDescription.setText(item.description);
        // A null or empty remark hides the remark line entirely; otherwise it is shown again,
        // because a recycled row may have hidden it.
        if (TextUtils.isEmpty(item.remark)) {
            holder.tvRemark.setVisibility(View.GONE);
        } else {
            holder.tvRemark.setVisibility(View.VISIBLE);
            // The remark is inserted into a localized template string.
            holder.tvRemark.setText(mContext.getString(R.string.txt_point_record_remark, item.remark));
        }
        // The time is multiplied by 1000L, treating it as seconds converted to milliseconds; the
        // long multiplier keeps large values from overflowing int.
        holder.tvTime.setText(DateUtils.formatDate(item.time * 1000L, "yyyy.MM.dd   HH:mm"));
        // Zero and positive amounts get an explicit plus sign: 20 shows "+20" and 0 shows "+0",
        // while -5 keeps its own minus sign.
        if (item.amount >= 0)
            holder.tvAmount.setText(String.format("+%s", String.valueOf(item.amount)));
        else
            holder.tvAmount.setText(String.valueOf(item.amount));
        return convertView;
    }

    /**
     * Replaces every row with the given items.
     */
    public void notifyDataSetChanged(List<ItemPointRecord> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends a further page after the existing rows.
     */
    public void notifyDataSetChangedLoadMore(List<ItemPointRecord> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView tvDescription;
        TextView tvRemark;
        TextView tvTime;
        TextView tvAmount;
    }
}
