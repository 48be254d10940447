/*
 * Fills a seven-cell week header from a start timestamp, with each cell showing its day of month.
 * The cell whose 24-hour span contains the current time is highlighted. The other cells are grey
 * on Saturday or Sunday and dark otherwise. The highlighted index is kept for getTodayPosition,
 * which returns -1 when no cell matched or after clearData.
 */
package cn.privatra.app.order.view.schedulescrollview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;

import java.util.Calendar;
import java.util.Date;

public class ScheduleDayOfWeekView extends LinearLayout {
    private LinearLayout mView;
    private LinearLayout[] layDays;
    private TextView[] tvDates;
    private TextView[] tvDays;

    public ScheduleDayOfWeekView(Context context) {
        super(context);
        init();
    }

    public ScheduleDayOfWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScheduleDayOfWeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Relies on the inflated layout having seven day cells as its first children. Each cell holds
     * the date text at child 0 and the day label at child 1, and any other structure breaks these
     * lookups or casts.
     */
    private void init() {
        layDays = new LinearLayout[7];
        tvDates = new TextView[7];
        tvDays = new TextView[7];
        mView = (LinearLayout) inflate(getContext(), R.layout.view_schedule_day_of_week, null);
        addView(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        for (int i = 0; i < 7; i++) {
            layDays[i] = (LinearLayout) mView.getChildAt(i);
            tvDates[i] = (TextView) layDays[i].getChildAt(0);
            tvDays[i] = (TextView) layDays[i].getChildAt(1);
        }
    }

    private int mTodayPosition = -1;

    public void initDate(long startDate) {
        // Reset first, so a week that does not contain the current time leaves the index at -1.
        mTodayPosition = -1;
        long time = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < 7; i++) {
            cal.setTime(new Date(startDate));
            tvDates[i].setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
            // startDate is in milliseconds and moves on by 86,400,000 per cell, a product that
            // still fits in int. With startDate at the start of a Monday and now on Wednesday at
            // 10:00, only i = 2 passes this check, so mTodayPosition becomes 2.
            if (startDate <= time && time < startDate + 1000 * 60 * 60 * 24) {
                layDays[i].setBackgroundColor(Constant.BASE_COLOR_1);
                tvDates[i].setTextColor(Color.parseColor("#ffffff"));
                tvDays[i].setTextColor(Color.parseColor("#ffffff"));
                mTodayPosition = i;
            } else {
                if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    layDays[i].setBackgroundColor(Color.parseColor("#00000000"));
                    tvDates[i].setTextColor(Color.parseColor("#808080"));
                    tvDays[i].setTextColor(Color.parseColor("#808080"));
                } else {
                    layDays[i].setBackgroundColor(Color.parseColor("#00000000"));
                    tvDates[i].setTextColor(Color.parseColor("#2c2c2c"));
                    tvDays[i].setTextColor(Color.parseColor("#2c2c2c"));
                }
            }
            startDate += 1000 * 60 * 60 * 24;
        }
    }

    public void clearData() {
        for (int i = 0; i < 7; i++) {
            layDays[i].setBackgroundColor(Color.parseColor("#00000000"));
            // Treats cells five and six as the weekend, which matches initDate's colors only for a
            // week starting on Monday.
            tvDates[i].setTextColor(Color.parseColor(i < 5 ? "#2c2c2c" : "#808080"));
            tvDays[i].setTextColor(Color.parseColor(i < 5 ? "#2c2c2c" : "#808080"));
            tvDates[i].setText("");
        }
        mTodayPosition = -1;

    }

    public int getTodayPosition() {
        return mTodayPosition;
    }

}
