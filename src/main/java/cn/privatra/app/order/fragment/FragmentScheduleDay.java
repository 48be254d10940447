/*
 * One day page of the day schedule, built on FragmentSchedulePage. It supplies the day's start
 * time, the schedule URL, the row parsing and the row view, and forwards taps, moves and long
 * presses to ScheduleDayRowScrollView. setTime can set the day before or after the view exists,
 * and the page loads only once a non-zero day is known. Two kinds of drag share the base class's
 * dragging state: moving an existing course, started by a long press on the rows, and creating a
 * new one, started by a long press on a student. mIsDraggingNewCourse tells onDropped which kind
 * ended.
 */
package cn.privatra.app.order.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.privatra.app.R;
import cn.privatra.app.order.activity.ActivitySchedule;
import cn.privatra.app.order.activity.ActivityScheduleAdd;
import cn.privatra.app.order.model.ItemScheduleRow;
import cn.privatra.app.order.model.ItemScheduleVipUser;
import cn.privatra.app.order.view.schedulescrollview.ScheduleDayRowScrollView;
import cn.privatra.app.order.view.schedulescrollview.ViewScheduleDayStudentSearch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日视图中的一天（AdapterScheduleDays 的一页，位置 1 是正在显示的一天）。
 * 教练可以：点空白处添加课程，点课程进入编辑，长按课程拖到别的时间，或从右侧学员列表长按拖入添加课程。
 * 与周视图共用的部分在 FragmentSchedulePage。
 */
public class FragmentScheduleDay extends FragmentSchedulePage implements ScheduleDayRowScrollView.DragCallBack,
        ViewScheduleDayStudentSearch.CallBack {

    private ScheduleDayRowScrollView svRows;
    private ViewScheduleDayStudentSearch layStudents;

    /**
     * 本页这一天 0 点的毫秒，0 表示还没有设置
     */
    private long mDayStartTime;
    /**
     * Replaced whole by parseItems on each load, and cleared when the day changes.
     */
    private List<ItemScheduleRow> mItems;

    /**
     * true 为从学员列表拖入的新课程，false 为移动已有的课程
     */
    private boolean mIsDraggingNewCourse;
    /**
     * Set by the row view through setCreatingCourse; while it is true, a long press on a student
     * is refused.
     */
    private boolean mIsCreatingCourse;

    public static FragmentScheduleDay getFragment(int position) {
        FragmentScheduleDay fragment = new FragmentScheduleDay();
        fragment.setArguments(getArgs(position));
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_schedule_day, null);
        mItems = new ArrayList<>();

        svRows = (ScheduleDayRowScrollView) mView.findViewById(R.id.sv_schedule_day_rows);
        layStudents = (ViewScheduleDayStudentSearch) mView.findViewById(R.id.view_schedule_day_student_search);

        // Uses whatever day setTime stored before the view was created, which may still be 0.
        svRows.initContainer(mDayStartTime, getParent().getMinuteScrollView(), this);
        initPage(svRows);

        // Only a coach edits the schedule; a director only looks at it.
        if (mActivity.isPageTypeCoach()) {
            layStudents.setVisibility(View.VISIBLE);
            layStudents.init(mQueue, this, new OnStudentListTouchListener(), mPosition);
        } else {
            layStudents.setVisibility(View.GONE);
        }

        refreshTimeRange();
        // A page whose day is still 0 waits for setTime to load.
        if (mDayStartTime != 0) {
            loadDataFromServer();
        }
        return mView;
    }

    /* ---------- AdapterScheduleDays 调用 ---------- */

    /**
     * 设置本页的日期并重新加载
     */
    public void setTime(long dayStartTime) {
        mDayStartTime = dayStartTime;
        // Position 1 reports its day to ActivitySchedule even before its view exists; the other
        // positions do not report.
        if (mPosition == 1 && getActivity() instanceof ActivitySchedule) {
            ((ActivitySchedule) getActivity()).changedPageDay(dayStartTime);
        }
        // Without a view only the day is kept, and onCreateView loads it later.
        if (mView == null) return;
        // Old rows are cleared before the reload, so the previous day's courses are not shown
        // under the new date.
        mItems.clear();
        svRows.clearItems();
        svRows.changeDayStartTimeMillis(dayStartTime);
        loadDataFromServer();
    }

    /* ---------- 日程区 ---------- */

    @Override
    protected long getPageStartTime() {
        return mDayStartTime;
    }

    @Override
    protected long getPeriodsDayStartTime() {
        return mDayStartTime;
    }

    @Override
    protected String getScheduleUrl() {
        return "app/club/coache/get-day-schedule";
    }

    @Override
    protected void parseItems(JSONObject data) throws JSONException {
        mItems = ItemScheduleRow.parseDayRows(data);
    }

    @Override
    protected void notifyDataSetChanged() {
        svRows.notifyDataSetChanged(mItems);
    }

    @Override
    protected void changeScheduleTimeRange(long startOpenTime, long endOpenTime) {
        svRows.changeTimeRange(startOpenTime, endOpenTime);
    }

    @Override
    protected ItemScheduleRow getInsertItem() {
        return svRows.getInsertItem();
    }

    @Override
    protected void onScheduleTouchUp() {
        svRows.onTouchUp();
    }

    @Override
    protected void onScheduleMove(int rawX, int rawY) {
        svRows.onMove(rawX, rawY);
    }

    @Override
    protected void onScheduleClick(int rawX, int rawY) {
        svRows.onItemClick(rawX, rawY);
    }

    @Override
    protected void onScheduleLongClick(int rawX, int rawY) {
        svRows.onLongClick(rawX, rawY);
    }

    /* ---------- 拖动 ---------- */

    private void startDragging(ItemScheduleRow item, boolean isNewCourse) {
        // Recorded before the shared drag starts, so isDraggingNewCourse and onDropped see which
        // kind of drag is running.
        mIsDraggingNewCourse = isNewCourse;
        startDragging(item);
    }

    @Override
    protected boolean isDraggingNewCourse() {
        return mIsDraggingNewCourse;
    }

    @Override
    protected void onDropped(ItemScheduleRow insertItem) {
        if (mIsDraggingNewCourse) {
            // The student list ends its own drag state whether or not the drop produced an insert
            // item.
            layStudents.finishDragging();
            if (insertItem != null) {
                // Only a drop that produced an insert item opens ActivityScheduleAdd, with its
                // start time, the parent's open hours and the dragged student.
                ActivityScheduleAdd.redirectToActivity(mActivity, insertItem.startTime,
                        getParent().getStartOpenTime(), getParent().getEndOpenTime(), insertItem.student);
            }
        } else {
            // Moves of existing courses are handled by the shared page logic.
            super.onDropped(insertItem);
        }
    }

    /* ---------- ScheduleDayRowScrollView.DragCallBack ---------- */

    @Override
    public void onItemLongClick(ItemScheduleRow item) {
        startDragging(item, false);
        disallowParentsIntercept(svRows);
    }

    @Override
    public void setCreatingCourse(boolean isCreatingCourse) {
        mIsCreatingCourse = isCreatingCourse;
    }

    @Override
    public boolean getIsCreatingCourse() {
        return mIsCreatingCourse;
    }

    /* ---------- ViewScheduleDayStudentSearch.CallBack ---------- */

    @Override
    public boolean onStudentLongClick(ItemScheduleVipUser student, View view) {
        // Refuses the long press while another drag runs, while a course is being created, or
        // before the rows view exists; returning false reports it as not handled.
        if (mIsDragging || mIsCreatingCourse || svRows == null) {
            return false;
        }
        // A new course has no height yet; while dragging only its start time marker is shown.
        ItemScheduleRow item = new ItemScheduleRow();
        item.type = ItemScheduleRow.Type.Insert;
        item.student = student;
        item.rowHeight = 0;
        startDragging(item, true);
        disallowParentsIntercept(view);
        return true;
    }

    /* ---------- 触摸 ---------- */

    /**
     * 学员列表：长按学员开始拖动后，手指的移动和抬起交给日程区
     */
    private class OnStudentListTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches reach the schedule only during a drag started from the student list.
            // Otherwise, returning false leaves them to the list's normal handling.
            if (!mIsDragging || !mIsDraggingNewCourse) {
                return false;
            }
            return onDraggingTouch(event);
        }
    }
}
