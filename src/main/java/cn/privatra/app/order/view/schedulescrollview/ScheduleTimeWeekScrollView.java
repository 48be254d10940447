/*
 * Builds the time labels for a week column. Like the day column, it lays out one item per
 * half-hour slot from start to end, both included, and reads times as milliseconds from midnight.
 * Here the first and last items use their own top and bottom layouts. Every item is labelled,
 * whole hours as "H:00" and half hours as "H:30". changeTimeRange clears and rebuilds all items
 * whenever the range changes and does nothing when it is the same.
 */
package cn.privatra.app.order.view.schedulescrollview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.order.activity.ActivitySchedule;

import java.text.MessageFormat;

/*
日程左侧时间列表滚动控件，随便dragevent主体mainContainer滚动，左侧时间跟着一起滚动
 */
public class ScheduleTimeWeekScrollView extends DraggableSingleScrollView {

    //开始时间和结束时间，展示用时间段
    private long mDayStartTime;
    private long mDayEndTime;

    public ScheduleTimeWeekScrollView(Context context) {
        super(context);
    }

    public ScheduleTimeWeekScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduleTimeWeekScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置需要展示的时间范围
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    public void changeTimeRange(long startTime, long endTime) {
        if (mDayStartTime == startTime && mDayEndTime == endTime)
            return;
        mDayStartTime = startTime;
        mDayEndTime = endTime;

        // Slot index is the time divided by 30 minutes, rounded down: 9:30 is 34,200,000 ms, which
        // gives slot 19.
        int startTimeNum = (int) (mDayStartTime / (30 * DateUtils.MINUTE_IN_MILLIS));
        int endTimeNum = (int) (mDayEndTime / (30 * DateUtils.MINUTE_IN_MILLIS));
        // An end of 0 stands for 24:00, slot 48.
        if (endTimeNum == 0) endTimeNum = 48;

        //删除原来的所有数据
        clearItems();
        int halfHourHeight = ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 2;
        //初始化容器
        initContainer(0, ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 4, (endTimeNum - startTimeNum) * halfHourHeight);
        //开始展示时间坐标
        for (int i = startTimeNum; i <= endTimeNum; i++) {
            if (i % 2 == 0) {
                boolean first, last;
                // Flags the first and last items so the view builders pick their top or bottom
                // layout.
                first = (i == startTimeNum);
                last = (i == endTimeNum);
                addOrMoveItem(getShapeHourView(i, first, last), (i - startTimeNum) * halfHourHeight, ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 2);
            } else {
                boolean first, last;
                first = (i == startTimeNum);
                last = (i == endTimeNum);
                addOrMoveItem(getHalfHourView(i, first, last), (i - startTimeNum) * halfHourHeight, ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 2);
            }
        }
    }

    /**
     * Builds a whole-hour item. The layout is chosen by position: first, then last, then an
     * ordinary hour layout. When start and end are the same slot, the single item counts as first
     * and gets the top layout.
     */
    @SuppressLint("InflateParams")
    private View getShapeHourView(int index, boolean isFirst, boolean isLast) {
        View view;
        if (isFirst) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_week_time_top, null);
        } else if (isLast) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_week_time_bottom, null);
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_week_time_sharp, null);
        }
        ((TextView) view.findViewById(R.id.tv_main_schedule_day_time_item_clock)).setText(MessageFormat.format("{0}:00", index / 2));
        // The 12:00 slot (index 24) is drawn in red whatever layout was chosen.
        if (index == 24) {
            ((TextView) view.findViewById(R.id.tv_main_schedule_day_time_item_clock)).setTextColor(Color.parseColor("#ff3e3e"));
            view.findViewById(R.id.lay_main_schedule_day_time_item_divider).setBackgroundColor(Color.parseColor("#ff3e3e"));
        } else {
            ((TextView) view.findViewById(R.id.tv_main_schedule_day_time_item_clock)).setTextColor(Color.parseColor("#b3b3b3"));
            view.findViewById(R.id.lay_main_schedule_day_time_item_divider).setBackgroundColor(Color.parseColor("#d9d9d9"));
        }
        return view;
    }

    /**
     * 获取半点时间的View
     */
    @SuppressLint("InflateParams")
    private View getHalfHourView(int index, boolean isFirst, boolean isLast) {
        View view;
        // The same first/last/ordinary layout choice as for whole hours, with a half-hour layout
        // as the default.
        if (isFirst) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_week_time_top, null);
        } else if (isLast) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_week_time_bottom, null);
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_week_time_half, null);
        }
        ((TextView) view.findViewById(R.id.tv_main_schedule_day_time_item_clock)).setText(MessageFormat.format("{0}:30", index / 2));
        return view;
    }

}
