/*
 * One week page. The week start arrives through setTime, possibly before the view exists;
 * onCreateView then shows the dates and loads, and otherwise clears the weekday header. The base
 * class drives loading and dragging, the abstract hooks here forward to ScheduleWeekScrollView,
 * and that view's long-press callback starts a drag.
 */
package cn.privatra.app.order.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.privatra.app.R;
import cn.privatra.app.order.activity.ActivitySchedule;
import cn.privatra.app.order.model.ItemScheduleRow;
import cn.privatra.app.order.view.schedulescrollview.ScheduleDayOfWeekView;
import cn.privatra.app.order.view.schedulescrollview.ScheduleWeekScrollView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 周视图中的一周（AdapterScheduleWeeks 的一页，位置 1 是正在显示的一周）。
 * 教练可以点空白处添加课程，点课程进入编辑，长按课程拖到同一周的别的时间。
 * 与日视图共用的部分在 FragmentSchedulePage。
 */
public class FragmentScheduleWeek extends FragmentSchedulePage implements ScheduleWeekScrollView.DragCallBack {

    private ScheduleDayOfWeekView layDayOfWeek;
    private ScheduleWeekScrollView svWeek;

    /**
     * 本页这一周周一 0 点的毫秒，0 表示还没有设置
     */
    private long mWeekStartTime;
    /**
     * Seven lists, one per weekday, filled by parseItems.
     */
    private List<List<ItemScheduleRow>> mItems;

    public static FragmentScheduleWeek getFragment(int position) {
        FragmentScheduleWeek fragment = new FragmentScheduleWeek();
        fragment.setArguments(getArgs(position));
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_schedule_week, null);
        mItems = new ArrayList<>();

        layDayOfWeek = (ScheduleDayOfWeekView) mView.findViewById(R.id.view_schedule_week_day_of_week);
        svWeek = (ScheduleWeekScrollView) mView.findViewById(R.id.sv_schedule_week);
        // The parent's minute axis is needed here, so this page must be created inside a
        // FragmentSchedulePages.
        svWeek.init(getParent().getMinuteScrollView(), this);
        initPage(svWeek);

        // Applies any opening hours the parent loaded before this page existed.
        refreshTimeRange();
        if (mWeekStartTime != 0) {
            showWeekDates();
            loadDataFromServer();
        } else {
            layDayOfWeek.clearData();
        }
        return mView;
    }

    /* ---------- AdapterScheduleWeeks 调用 ---------- */

    /**
     * 设置本页的一周并重新加载
     */
    public void setTime(long weekStartTime) {
        mWeekStartTime = weekStartTime;
        // Only the page on screen reports its week to the activity, and only when it is attached
        // to an ActivitySchedule.
        if (mPosition == 1 && getActivity() instanceof ActivitySchedule) {
            ((ActivitySchedule) getActivity()).changedPageWeek(weekStartTime);
        }
        // Before onCreateView the week is only stored, and onCreateView loads it.
        if (mView == null) return;
        // Old courses are cleared at once, so the previous week is not shown while the new one
        // loads.
        mItems.clear();
        svWeek.clearItems();
        showWeekDates();
        loadDataFromServer();
    }

    private void showWeekDates() {
        layDayOfWeek.initDate(mWeekStartTime);
        svWeek.setWeekStartTime(mWeekStartTime);
    }

    /* ---------- 日程区 ---------- */

    @Override
    protected long getPageStartTime() {
        return mWeekStartTime;
    }

    /**
     * The periods belong to the last day of the week (ItemScheduleRow.parseWeekRow steps them back
     * six days).
     */
    @Override
    protected long getPeriodsDayStartTime() {
        // Example: a Monday start plus 6 × 86,400,000 ms gives the Sunday midnight that the
        // opening hours are measured from.
        return mWeekStartTime + 6 * ONE_DAY;
    }

    @Override
    protected String getScheduleUrl() {
        return "app/club/coache/get-week-schedule";
    }

    @Override
    protected void parseItems(JSONObject data) throws JSONException {
        List<List<ItemScheduleRow>> items = ItemScheduleRow.parseWeekRow(data);
        // The week view always has seven columns.
        while (items.size() < 7) {
            items.add(new ArrayList<ItemScheduleRow>());
        }
        // Replaced, not merged, so each load shows exactly the reply's courses.
        mItems = items;
    }

    @Override
    protected void notifyDataSetChanged() {
        svWeek.notifyDataSetChanged(mItems);
    }

    @Override
    protected void changeScheduleTimeRange(long startOpenTime, long endOpenTime) {
        svWeek.changeTimeRange(startOpenTime, endOpenTime);
    }

    @Override
    protected ItemScheduleRow getInsertItem() {
        return svWeek.getInsertItem();
    }

    @Override
    protected void onScheduleTouchUp() {
        svWeek.onTouchUp();
    }

    @Override
    protected void onScheduleMove(int rawX, int rawY) {
        svWeek.onMove(rawX, rawY);
    }

    @Override
    protected void onScheduleClick(int rawX, int rawY) {
        svWeek.onItemClick(rawX, rawY);
    }

    @Override
    protected void onScheduleLongClick(int rawX, int rawY) {
        svWeek.onLongClick(rawX, rawY);
    }

    /* ---------- ScheduleWeekScrollView.DragCallBack ---------- */

    @Override
    public void onItemLongClick(ItemScheduleRow item, int dayIndex) {
        startDragging(item);
        // Ancestors stop intercepting, so the remaining moves of this press reach the schedule
        // view's touch listener and become drag moves.
        disallowParentsIntercept(svWeek);
    }
}
