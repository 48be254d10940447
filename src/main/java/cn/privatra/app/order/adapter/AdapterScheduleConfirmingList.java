/*
 * Shows one row per pending-booking day in a ListView, with the day's start formatted as month and
 * day from a string-resource pattern and a count in a BadgeView. Callers replace all items through
 * notifyDataSetChanged(List), and getView reuses rows through a Holder kept in the view tag.
 */
package cn.privatra.app.order.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.view.BadgeView;
import cn.privatra.app.order.model.ItemScheduleConfirming;

import java.util.ArrayList;
import java.util.List;

/**
 * 内容 : 待约课ListView的适配器
 */
public class AdapterScheduleConfirmingList extends BaseAdapter {

    private Context mContext;
    private List<ItemScheduleConfirming> mItems;

    public AdapterScheduleConfirmingList(Context context) {
        mContext = context;
        mItems = new ArrayList<ItemScheduleConfirming>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemScheduleConfirming getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        View view;
        if (convertView == null) {
            // Inflated without a parent, so the row's own root layout params from the layout file
            // are not applied here.
            view = LayoutInflater.from(mContext).inflate(R.layout.item_schedule_confirming_list, null);
            holder = new Holder();
            // 1.初始化View
            holder.tvDate = (TextView) view.findViewById(R.id.tv_schedule_confirming_item_date);
            holder.bvCount = (BadgeView) view.findViewById(R.id.bv_schedule_confirming_item_count);
            // 2.Set
            view.setTag(holder);
        } else {
            view = convertView;
            // Recycled rows bring their Holder, so only the data binding below runs for them.
            holder = (Holder) view.getTag();
        }

        // 3.获取数据
        ItemScheduleConfirming itemData = getItem(position);
        // 4.绑定数据
        String date = DateUtils.formatDate(itemData.dayStartTime, mContext.getString(R.string.time_format_date_MM_dd));
        holder.tvDate.setText(date);
        holder.bvCount.setCount(itemData.count);
        return view;
    }

    /**
     * 刷新列表数据
     *
     * @param itemScheduleConfirmingList 待约课数据
     */
    public void notifyDataSetChanged(List<ItemScheduleConfirming> itemScheduleConfirmingList) {
        // Copies the given items into the owned list, replacing the previous ones, then refreshes;
        // a null list throws from addAll.
        mItems.clear();
        mItems.addAll(itemScheduleConfirmingList);
        super.notifyDataSetChanged();
    }


    public class Holder {
        TextView tvDate;
        BadgeView bvCount;
    }
}
