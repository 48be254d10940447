/*
 * Keeps the state of one seven-day strip in fields and mirrors it into a
 * ViewGroupCourseDateOneWeek whenever that view exists. The state is the Monday of the week, the
 * selected day and the per-day course dots. Weeks arrive through setCourseTopDateData,
 * setCourseTopDateAndContent or setCourseTopDateOnly; each goes through changeWeek and then
 * showWeek, and if the view is gone, onCreateView applies the fields again. Day taps and week
 * changes call ActivityGroupCourseList.updateContent, and getSelectedCourseDateCompareResult
 * reports where the content list's day lies relative to this week.
 */
package cn.privatra.app.crm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.crm.model.ItemGroupCourseDay;
import cn.privatra.app.order.activity.ActivityGroupCourseList;
import cn.privatra.app.order.view.ViewGroupCourseDateOneWeek;

import java.util.List;

/**
 * 团体课页面顶部日期栏的一页，显示一周七天。
 * 三页轮换（AdapterGroupCourseTopDatePager），只有中间一页（位置 1）的点击和换周会带动中部课程列表。
 */
public class FragmentGroupCourseDateOneWeek extends Fragment implements ViewGroupCourseDateOneWeek.OnDateViewListener {

    private static final String ARGS_POSITION = "args_position";
    /**
     * One day is 86,400,000 ms and ONE_WEEK is 604,800,000 ms. Weeks are measured as fixed
     * millisecond spans from the stored Monday.
     */
    private static final long ONE_DAY = 1000L * 24 * 60 * 60;
    private static final long ONE_WEEK = ONE_DAY * 7;

    private ViewGroupCourseDateOneWeek viewOneWeek;

    /**
     * Pager position. Position 1 is the middle page, the only one whose week change moves the
     * content list.
     */
    private int mPosition;
    /**
     * 本页显示的那一周的周一（毫秒），0 表示还没有设置
     */
    private long mWeekStartDate;
    /**
     * 当前选中的日期（当天 0 点的毫秒）
     */
    private long mSelectedDate;
    /**
     * One flag per day; refreshRemindView ignores lists shorter than seven, and null means no dots
     * for this week yet.
     */
    private List<Boolean> mHasRemindList;

    public static FragmentGroupCourseDateOneWeek getFragment(int position) {
        FragmentGroupCourseDateOneWeek fragment = new FragmentGroupCourseDateOneWeek();
        Bundle args = new Bundle();
        args.putInt(ARGS_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPosition = getArguments().getInt(ARGS_POSITION);
        viewOneWeek = new ViewGroupCourseDateOneWeek(getActivity());
        viewOneWeek.setDateViewClickListener(this);
        // The adapter may hand over the week before the view exists; it is applied here then.
        if (mWeekStartDate != 0) {
            viewOneWeek.setSevenDaysDateText(mWeekStartDate, mSelectedDate);
            refreshRemindView();
        }
        return viewOneWeek;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the view dropped, every setter below only updates the fields until the next
        // onCreateView.
        viewOneWeek = null;
    }

    /**
     * 首次加载：设置本页的一周，并选中指定日期
     *
     * @param weekStartDate        本周周一
     * @param isSelectIndexDay     是否选中 indexDayTime 所在的那一天（不在本周时选中周一）
     * @param indexDayTime         从提醒等其他页面进入时的日期，0 表示今天
     */
    public void setCourseTopDateData(long weekStartDate, boolean isSelectIndexDay, long indexDayTime) {
        changeWeek(weekStartDate);
        if (isSelectIndexDay) {
            // Example: indexDayTime 0 selects today's 0:00. A given day outside this week is
            // replaced by the Monday just below.
            mSelectedDate = indexDayTime == 0 ? DateUtils.getTodayStartTimeMillis() : indexDayTime;
        }
        // When isSelectIndexDay is false, the previous selection is kept if it still lies in this
        // week.
        if (!isInWeek(mSelectedDate)) {
            mSelectedDate = mWeekStartDate;
        }
        showWeek();
    }

    /**
     * 翻周：设置本页的一周。中间页换到一周之外时选中周一，并让中部课程列表跟着换到这一天
     */
    public void setCourseTopDateAndContent(long weekStartDate) {
        changeWeek(weekStartDate);
        if (!isInWeek(mSelectedDate)) {
            mSelectedDate = mWeekStartDate;
            // Only the middle page moves the content list, so the neighbouring pages can change
            // weeks without changing the shown day.
            if (mPosition == 1 && getActivity() instanceof ActivityGroupCourseList) {
                ((ActivityGroupCourseList) getActivity()).updateContent(mSelectedDate);
            }
        }
        showWeek();
    }

    /**
     * 只设置日期，不改变选中项以外的内容（日历跳转时使用，选中项随后由 getSelectedCourseDateCompareResult 设置）
     */
    public void setCourseTopDateOnly(long weekStartDate) {
        // Unlike the two setters above, this one does not check mSelectedDate against the new
        // week.
        changeWeek(weekStartDate);
        showWeek();
    }

    /**
     * 记下中部课程列表当前的日期；在本周之内时同时选中它
     *
     * @return 该日期与本周的关系
     */
    public ViewGroupCourseDateOneWeek.WeekDateCompareResult getSelectedCourseDateCompareResult(long dayTime) {
        // Stored even when it is outside this week, so a later week change can fall back to Monday
        // through isInWeek.
        mSelectedDate = dayTime;
        if (viewOneWeek == null || viewOneWeek.getDates().size() == 0) {
            // No view yet: compare against the stored week instead.
            if (dayTime >= mWeekStartDate + ONE_WEEK) {
                // Example: for a week starting Monday 0:00, the next Monday 0:00 (start +
                // ONE_WEEK) is already BiggerThanWeekMaxDay, while any time on the Sunday is
                // BetweenWeek.
                return ViewGroupCourseDateOneWeek.WeekDateCompareResult.BiggerThanWeekMaxDay;
            } else if (dayTime < mWeekStartDate) {
                return ViewGroupCourseDateOneWeek.WeekDateCompareResult.LessThanWeekMinDay;
            }
            return ViewGroupCourseDateOneWeek.WeekDateCompareResult.BetweenWeek;
        }
        ViewGroupCourseDateOneWeek.WeekDateCompareResult result = viewOneWeek.updateSelectedGroupCourseDateView(dayTime);
        // The dots are applied again after the view changes its selection.
        refreshRemindView();
        return result;
    }

    /**
     * 设置本周哪几天有团课（显示小圆点）
     */
    public void setGroupCourseHasCourseRemind(List<Boolean> hasRemindList) {
        mHasRemindList = hasRemindList;
        refreshRemindView();
    }

    /**
     * 本页一周七天的日期
     */
    public List<Long> getOneWeekDates() {
        if (viewOneWeek != null && viewOneWeek.getDates().size() > 0) {
            return viewOneWeek.getDates();
        }
        // Without a view, the seven dates are derived from the stored Monday, so callers get dates
        // even for a page whose view does not exist yet.
        return ItemGroupCourseDay.parseCourseDates(mWeekStartDate);
    }

    @Override
    public void onClickDateView(int clickPosition) {
        if (viewOneWeek == null) return;
        List<Long> dates = viewOneWeek.getDates();
        if (clickPosition >= dates.size()) return;
        viewOneWeek.setSelectedDayViewBg(clickPosition);
        mSelectedDate = dates.get(clickPosition);
        refreshRemindView();
        // A tap on any page moves the content list, unlike the week change in
        // setCourseTopDateAndContent, which only the middle page forwards.
        if (getActivity() instanceof ActivityGroupCourseList) {
            ((ActivityGroupCourseList) getActivity()).updateContent(mSelectedDate);
        }
    }

    private void changeWeek(long weekStartDate) {
        // Course dots belong to one week, so a different week drops them until they are loaded
        // again. Before the first week is set, dots that arrived early are kept.
        if (mWeekStartDate != 0 && mWeekStartDate != weekStartDate) {
            mHasRemindList = null;
        }
        mWeekStartDate = weekStartDate;
    }

    private boolean isInWeek(long dayTime) {
        // Half-open range: the Monday is inside the week and the next Monday is not.
        return dayTime >= mWeekStartDate && dayTime < mWeekStartDate + ONE_WEEK;
    }

    private void showWeek() {
        if (viewOneWeek == null) return;
        viewOneWeek.setSevenDaysDateText(mWeekStartDate, mSelectedDate);
        refreshRemindView();
    }

    private void refreshRemindView() {
        // The dots belong to the week they were loaded for; they are cleared by
        // setSevenDaysDateText and shown again only while this page still shows that week.
        if (viewOneWeek != null && mHasRemindList != null && mHasRemindList.size() >= 7) {
            viewOneWeek.setGroupCourseRemindDay(mHasRemindList);
        }
    }
}
