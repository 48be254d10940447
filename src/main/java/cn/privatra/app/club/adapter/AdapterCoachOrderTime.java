/*
 * Renders a row of coach booking time labels in a RecyclerView, choosing one of four layouts per
 * position. A first or last slot whose timeType is 0 uses a two-label layout that shows both time
 * and timeExtra. Other slots show a single time, with "12:00" drawn in red. getItemViewType,
 * onCreateViewHolder, the holder constructor and onBindViewHolder must agree on these cases. The
 * holder only looks up the views of its own layout, so binding a field that belongs to another
 * type finds null. The list is the caller's object, and notifyData mutates it in place.
 */
package cn.privatra.app.club.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.order.model.ItemOrderCoachTime;

import java.util.List;

public class AdapterCoachOrderTime extends RecyclerView.Adapter<AdapterCoachOrderTime.CoachOrderViewTimeHolder>{

    /**
     * View-type codes; TYPE_TIME_ITEM_NORMAL is 1, which is also the timeType value for a whole
     * slot, so a middle row returns its timeType directly as the view type.
     */
    private static final int TYPE_TIME_ITEM_FIRST_ALL_TIME = 0;
    private static final int TYPE_TIME_ITEM_NORMAL = 1;
    private static final int TYPE_TIME_ITEM_FIRST_HALF = 2;
    private static final int TYPE_TIME_ITEM_LAST_HALF = 3;
    private List<ItemOrderCoachTime> mItems;
    private Context mContext;

    public AdapterCoachOrderTime(Context context, List<ItemOrderCoachTime> mItemList) {
        this.mContext = context;
        // Kept by reference, not copied: notifyData clears and refills this same list, so the
        // caller's list changes too.
        this.mItems = mItemList;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Trace: position 0 with timeType 1 gives 0, position 0 with timeType 0 gives 2, and the last
     * position with timeType 0 gives 3. Otherwise timeType itself is returned, so a middle row
     * with timeType 1 gives 1. A middle row with timeType 0 gives 0, the first-position layout.
     * For a one-item list, position 0 is also the last, and the first-position checks win.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0 && mItems.get(position).timeType == TYPE_TIME_ITEM_NORMAL) {
            return TYPE_TIME_ITEM_FIRST_ALL_TIME;
        } else if (position == 0 && mItems.get(position).timeType == 0) {
            return TYPE_TIME_ITEM_FIRST_HALF;
        } else if (position == getItemCount() - 1 && mItems.get(position).timeType == 0) {
            return TYPE_TIME_ITEM_LAST_HALF;
        } else {
            return mItems.get(position).timeType;
        }
    }

    /**
     * Inflating with a null root ignores the layout root's own layout params; the annotation
     * silences lint's warning about that.
     */
    @SuppressLint("InflateParams")
    @Override
    public CoachOrderViewTimeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == TYPE_TIME_ITEM_FIRST_ALL_TIME) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_order_coach_time_first_position, null);
        } else if (viewType == TYPE_TIME_ITEM_NORMAL) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_order_coach_time, null);
        } else if (viewType == TYPE_TIME_ITEM_FIRST_HALF) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_order_coach_time_first_position_with_half, null);
        } else if (viewType == TYPE_TIME_ITEM_LAST_HALF){
            view = LayoutInflater.from(mContext).inflate(R.layout.item_order_coach_time_last_position_with_half, null);
        }
        return new CoachOrderViewTimeHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull CoachOrderViewTimeHolder holder, int position) {
        ItemOrderCoachTime itemTime = mItems.get(position);
        // This mirrors getItemViewType. For items [timeType 0, 1, 0], row 0 puts timeExtra then
        // time in its first-half labels. Row 2 puts timeExtra in tvLastTime and time in
        // tvBeforeLastTime. Row 1 uses tvTime.
        if (position == 0 && itemTime.timeType == 0) {
            holder.tvFistTime.setText(itemTime.timeExtra);
            holder.tvSecondTime.setText(itemTime.time);
        } else if (position == getItemCount() - 1 && itemTime.timeType == 0) {
            holder.tvLastTime.setText(itemTime.timeExtra);
            holder.tvBeforeLastTime.setText(itemTime.time);
        } else {
            holder.tvTime.setText(itemTime.time);
            // Both branches set a colour because recycled holders would otherwise keep red from an
            // earlier "12:00" row.
            if(itemTime.time.equals("12:00")){
                holder.tvTime.setTextColor(Color.parseColor("#ff3e3e"));
            }else {
                holder.tvTime.setTextColor(Color.parseColor("#b3b3b3"));
            }

        }
    }

    /**
     * A null or empty list leaves the current items in place, but the refresh still runs.
     */
    public void notifyData(List<ItemOrderCoachTime> list){
        if(list != null && list.size() > 0){
            mItems.clear();
            mItems.addAll(list);
        }
        super.notifyDataSetChanged();
    }

    public static class CoachOrderViewTimeHolder extends RecyclerView.ViewHolder {
        public TextView tvTime;
        public TextView tvFistTime;
        public TextView tvSecondTime;
        public TextView tvLastTime;
        public TextView tvBeforeLastTime;
        public View allView;

        public CoachOrderViewTimeHolder(View view, int viewType) {
            super(view);
            switch (viewType) {
                case TYPE_TIME_ITEM_NORMAL:
                    tvTime = (TextView) view.findViewById(R.id.tv_together_time);
                    allView = view.findViewById(R.id.all_item);
                    break;
                case TYPE_TIME_ITEM_FIRST_ALL_TIME:
                    tvTime = (TextView) view.findViewById(R.id.tv_time_first_position);
                    allView = view.findViewById(R.id.all_item_first_position);
                    break;
                case TYPE_TIME_ITEM_FIRST_HALF:
                    tvFistTime = (TextView) view.findViewById(R.id.tv_time_first);
                    tvSecondTime = (TextView) view.findViewById(R.id.tv_time_second);
                    allView = view.findViewById(R.id.all_item_first_position_with_half);
                    break;
                case TYPE_TIME_ITEM_LAST_HALF:
                    // The last-half layout reuses the first-half ids, but swapped: timeExtra goes
                    // to tv_time_second here and to tv_time_first in the first-half layout.
                    tvLastTime = (TextView) view.findViewById(R.id.tv_time_second);
                    tvBeforeLastTime = (TextView) view.findViewById(R.id.tv_time_first);
                    allView = view.findViewById(R.id.all_item_last_position_with_half);
                    break;
                default:
                    break;
            }

        }
    }

}
