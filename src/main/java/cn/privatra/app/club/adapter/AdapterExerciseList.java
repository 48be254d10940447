/*
 * Lists exercise records in a ListView, grouped by date. A date header appears only when a row's
 * date differs from the row above; otherwise a divider line is shown. Each row shows a device
 * name, a time and three value/name pairs, with the values in a font loaded from assets. Views
 * inside the data block are found by child index rather than by id, so the adapter depends on the
 * layout's child order. notifyDataSetChanged(List) replaces the records and
 * notifyDataSetChangedLoadMore appends them.
 */
package cn.privatra.app.club.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemExerciseData;

import java.util.ArrayList;
import java.util.List;

/**
 * 运动数据
 */
public class AdapterExerciseList extends BaseAdapter {

    private Context mContext;
    private List<ItemExerciseData> mItems;

    public AdapterExerciseList(Context context) {
        mContext = context;
        mItems = new ArrayList<ItemExerciseData>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemExerciseData getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_exercise, null);
            vh = new ViewHolder();
            vh.tvDate = (TextView) convertView.findViewById(R.id.tv_exercise_item_date);
            vh.layDivide = convertView.findViewById(R.id.lay_exercise_item_divide);

            // The data block's children must be in order: index 0 is a LinearLayout holding the
            // device name then the time, and indexes 1 to 3 are LinearLayouts each holding a value
            // then its name.
            LinearLayout layData = (LinearLayout) convertView.findViewById(R.id.lay_exercise_item_data);

            // child(0)用户设备信息
            LinearLayout layUserDevice = (LinearLayout) layData.getChildAt(0);
            vh.tvDeviceType = (TextView) layUserDevice.getChildAt(0);
            vh.tvTime = (TextView) layUserDevice.getChildAt(1);

            // The font is loaded from assets once per inflated row, not on every bind, and is
            // applied only to the three value views.
            Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/DinEngSchrift.otf");
            // from child(1) to child(3) 用户3个数据源
            for (int i = 0; i < 3; i++) {
                LinearLayout layDataSource = (LinearLayout) layData.getChildAt(i + 1);
                vh.tvDatas[i] = (TextView) layDataSource.getChildAt(0);
                vh.tvDataNames[i] = (TextView) layDataSource.getChildAt(1);
                vh.tvDatas[i].setTypeface(typeface);
            }

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        ItemExerciseData item = getItem(position);
        // 显示日期，若和上一时间是同一天，则不显示日期
        if (position == 0) {
            vh.tvDate.setVisibility(View.VISIBLE);
            vh.layDivide.setVisibility(View.GONE);
            vh.tvDate.setText(item.date);
        } else {
            ItemExerciseData lastItem = getItem(position - 1);
            if (!item.date.equals(lastItem.date)) {
                vh.tvDate.setVisibility(View.VISIBLE);
                vh.layDivide.setVisibility(View.GONE);
                vh.tvDate.setText(item.date);
            } else {
                vh.tvDate.setVisibility(View.GONE);
                vh.layDivide.setVisibility(View.VISIBLE);
            }
        }

        vh.tvDeviceType.setText(item.deviceName);
        vh.tvTime.setText(item.time);
        // itemDatas and itemDataNames need at least three entries each, or indexing throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 3; i++) {
            vh.tvDatas[i].setText(item.itemDatas[i]);
            vh.tvDataNames[i].setText(item.itemDataNames[i]);
        }

        return convertView;
    }

    public void notifyDataSetChanged(List<ItemExerciseData> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * The first appended record is compared with the last record already shown, so a date group
     * that spans a page boundary stays one group.
     */
    public void notifyDataSetChangedLoadMore(List<ItemExerciseData> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView tvDate;
        View layDivide;

        TextView tvDeviceType;
        TextView tvTime;

        /**
         * Fixed at three to match the three data-source children and both loops that fill and bind
         * them.
         */
        TextView tvDatas[] = new TextView[3];
        TextView tvDataNames[] = new TextView[3];
    }

}
