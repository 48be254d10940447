/*
 * Shows a single floating "HH:mm" label in a scrolling column and converts a vertical offset into
 * the time of day at that point. changeTimeRange stores the range and sizes the container from it.
 * showMinute turns a y offset into a time, sets the label text, places the label at y and makes it
 * visible; hiddenMinute only hides it. changeTimeRange should run before showMinute, since both
 * start fields begin at 0 and every time is measured from mDayStartTime.
 */
package cn.privatra.app.order.view.schedulescrollview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.order.activity.ActivitySchedule;
import cn.privatra.app.order.model.ItemScheduleRow;

import java.text.DecimalFormat;

public class ScheduleLeftMinuteScrollView extends DraggableSingleScrollView {

    private long mDayStartTime;
    private long mDayEndTime;

    private TextView tvMinute;
    private View layMinute;

    private int mItemHeight;

    public ScheduleLeftMinuteScrollView(Context context) {
        super(context);
        init();
    }

    public ScheduleLeftMinuteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScheduleLeftMinuteScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("InflateParams")
    public void init() {
        layMinute = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_left_minute, null);
        tvMinute = (TextView) layMinute.findViewById(R.id.tv_schedule_left_minute);
        // The label takes half an hour row of height; the same view is reused for every showMinute
        // call.
        mItemHeight = ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 2;
        initContainer(0, ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 4, 0);
    }

    public void changeTimeRange(long startTime, long endTime) {
        // Skips the resize when the range is unchanged.
        if (mDayStartTime == startTime && mDayEndTime == endTime)
            return;
        mDayStartTime = startTime;
        mDayEndTime = endTime;
        // Height scales linearly with the range length: 8:00 to 20:00 is 12 hours, so 12 *
        // HEIGHT_ROW_ONE_HOUR, truncated to int.
        mMainHeight = (int) ((mDayEndTime - mDayStartTime) * ActivitySchedule.HEIGHT_ROW_ONE_HOUR / DateUtils.HOUR_IN_MILLIS);
        // The container gets half an hour row more than the range itself.
        mContainerView.changeContainerHeight(mMainHeight + ActivitySchedule.HEIGHT_ROW_ONE_HOUR / 2);
    }

    /**
     * 显示分钟坐标
     *
     * @param y 列表的滚动y
     */
    public void showMinute(int y) {
        //计算一天中的时间
        long timeOfDay = mDayStartTime + ItemScheduleRow.getDurationByHeight(y);
        // Splits the time into hour and minute: 35,100,000 ms gives hour 9 and minute 45, shown as
        // "09:45". The hour is not wrapped, so times past a day show 24 or more.
        int hour = (int) (timeOfDay / DateUtils.HOUR_IN_MILLIS);
        int minute = (int) ((timeOfDay % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);
        tvMinute.setText(String.format("%s:%s", new DecimalFormat("00").format(hour), new DecimalFormat("00").format(minute)));
        addOrMoveItem(layMinute, y, mItemHeight);
        layMinute.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏分钟坐标
     */
    public void hiddenMinute() {
        layMinute.setVisibility(View.GONE);
    }

}
