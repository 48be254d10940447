/*
 * Lists the courts of one order vertically, one inflated row per court, giving the date, the court
 * name with an optional half label and time range, and the price. Each call to setItems removes
 * the existing rows and rebuilds them from the given list.
 */
package cn.privatra.app.gym.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.gym.model.ItemGymOrderCourt;

import java.text.DecimalFormat;
import java.util.List;

public class ViewGymOrderDetailCourts extends LinearLayout {

    private Context mContext;

    /**
     * Indexed by weekIndex, so 0 is Sunday and 6 is Saturday; any value outside 0 to 6 throws an
     * index exception.
     */
    private int[] WEEK_RES = {R.string.time_week_sunday, R.string.time_week_monday, R.string.time_week_tuesday,
            R.string.time_week_wednesday, R.string.time_week_thursday, R.string.time_week_friday,
            R.string.time_week_saturday};

    public ViewGymOrderDetailCourts(Context context) {
        super(context);
        init();
    }

    public ViewGymOrderDetailCourts(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewGymOrderDetailCourts(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        mContext = getContext();
        setOrientation(LinearLayout.VERTICAL);
    }

    @SuppressLint("InflateParams")
    public void setItems(List<ItemGymOrderCourt> items) {
        removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_gym_order_detail_court, null);
            TextView tvDate = (TextView) view.findViewById(R.id.tv_gym_order_detail_court_date);
            TextView tvNameTime = (TextView) view.findViewById(R.id.tv_gym_order_detail_court_name_time);
            TextView tvPrice = (TextView) view.findViewById(R.id.tv_gym_order_detail_court_price);

            ItemGymOrderCourt item = items.get(i);
            // A row whose date string equals the previous row's hides its date, so consecutive
            // courts on one day appear under one heading; only neighbouring entries are grouped,
            // so the same date split by another day is shown twice.
            if (i != 0 && item.dateStr.equals(items.get(i - 1).dateStr)) {
                tvDate.setVisibility(View.GONE);
            } else {
                tvDate.setVisibility(VISIBLE);
                tvDate.setText(String.format("%s(%s)",
                        item.dateStr, mContext.getString(WEEK_RES[item.weekIndex])));
            }

            StringBuilder builderName = new StringBuilder(item.name);
            // A half value of 1 adds the left-half label, 2 adds the right-half label, and any
            // other value adds nothing.
            if (item.half == 1) {
                builderName.append(mContext.getString(R.string.txt_gym_order_project_half_left));
            } else if (item.half == 2) {
                builderName.append(mContext.getString(R.string.txt_gym_order_project_half_right));
            }
            tvNameTime.setText(String.format("%s %s-%s", builderName.toString(), item.startTime, item.endTime));

            // The price always has two decimals, e.g. 35.5 becomes "¥ 35.50" and 120 becomes "¥
            // 120.00".
            DecimalFormat formatter = new DecimalFormat("0.00");
            tvPrice.setText(String.format("¥ %s", formatter.format(item.price)));

            addView(view, LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }
}
