/*
 * Builds the time labels for a day column, one item per half-hour slot from the range start to the
 * range end, both included. Start and end are read as milliseconds from midnight: each is divided
 * into half-hour slot indexes, and a slot index halved gives the hour. changeTimeRange removes all
 * items, sets up the container for the new height and adds each slot's view at its offset. Whole
 * hours always show a zero-padded "HH:00". A half hour shows "HH:30" only when it is the first or
 * last slot.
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

import java.text.DecimalFormat;

/*
日程左侧时间列表滚动控件，随便dragevent主体mainContainer滚动，左侧时间跟着一起滚动
 */
public class ScheduleTimeDayScrollView extends DraggableSingleScrollView {

    //开始时间和结束时间，展示用时间段
    private long mDayStartTime;
    private long mDayEndTime;

    public ScheduleTimeDayScrollView(Context context) {
        super(context);
    }

    public ScheduleTimeDayScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduleTimeDayScrollView(Context context, AttributeSet attrs, int defStyle) {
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

        // Whole half-hour slot index, rounded down: 8:00 is 28,800,000 ms, which gives slot 16.
        int startTimeNum = (int) (startTime / (30 * DateUtils.MINUTE_IN_MILLIS));
        int endTimeNum = (int) (endTime / (30 * DateUtils.MINUTE_IN_MILLIS));
        // An end of 0 is taken as midnight at the end of the day, slot 48 (24:00).
        if (endTimeNum == 0) endTimeNum = 48;

        //删除原来的所有数据
        clearItems();
        int halfHourHeight = ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 2;
        //初始化容器
        initContainer(0, ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 4, (endTimeNum - startTimeNum) * halfHourHeight);
        //开始展示时间坐标
        for (int i = startTimeNum; i <= endTimeNum; i++) {
            // Even slot indexes fall on whole hours and odd ones on half hours; each item goes at
            // its offset from the first slot.
            if (i % 2 == 0) {
                addOrMoveItem(getShapeHourView(i), (i - startTimeNum) * halfHourHeight, ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 2);
            } else {
                boolean edge;
                edge = (i == startTimeNum || i == endTimeNum);
                addOrMoveItem(getHalfHourView(i, edge), (i - startTimeNum) * halfHourHeight, ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 2);
            }
        }
    }

    /**
     * 获取一个整点时间的View
     */
    @SuppressLint("InflateParams")
    private View getShapeHourView(int index) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_day_time_sharp, null);
        // Slot 24 (12:00) gets red text and a red divider; every other hour is gray.
        if (index == 24) {
            ((TextView) view.findViewById(R.id.tv_main_schedule_day_time_item_clock)).setTextColor(Color.parseColor("#ff3e3e"));
            view.findViewById(R.id.lay_main_schedule_day_time_item_divider).setBackgroundColor(Color.parseColor("#ff3e3e"));
        } else {
            ((TextView) view.findViewById(R.id.tv_main_schedule_day_time_item_clock)).setTextColor(Color.parseColor("#b3b3b3"));
            view.findViewById(R.id.lay_main_schedule_day_time_item_divider).setBackgroundColor(Color.parseColor("#d9d9d9"));
        }
        ((TextView) view.findViewById(R.id.tv_main_schedule_day_time_item_clock)).setText(String.format("%s:00", new DecimalFormat("00").format(index / 2)));
        return view;
    }

    /**
     * 获取半点时间的View
     */
    @SuppressLint("InflateParams")
    private View getHalfHourView(int index, boolean edge) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_day_time_half, null);
        if (edge)
            ((TextView) view.findViewById(R.id.tv_main_schedule_day_time_item_clock)).setText(String.format("%s:30", new DecimalFormat("00").format(index / 2)));
        else
            ((TextView) view.findViewById(R.id.tv_main_schedule_day_time_item_clock)).setText("");
        return view;
    }
}
