/*
 * Hosts the day view: it inflates the layout, hands the time axis, minute axis and pager to
 * initPages, then builds an AdapterScheduleDays that owns the day pages. Time-range and scroll
 * changes reported by a page reach the base class, which calls refreshTimeRange and scrollPagesTo
 * here; both forward to the axis and the adapter. The remaining public methods are entry points
 * for the activity and check for a null adapter, because the adapter exists only after
 * onCreateView.
 */
package cn.privatra.app.order.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.widget.ObservableScrollView;
import cn.privatra.app.order.adapter.AdapterScheduleDays;
import cn.privatra.app.order.view.schedulescrollview.ScheduleLeftMinuteScrollView;
import cn.privatra.app.order.view.schedulescrollview.ScheduleTimeDayScrollView;
import cn.privatra.app.order.view.schedulescrollview.ScrollableViewPager;

/**
 * 教练日程的日视图：左边是时间轴（和拖动时显示的分钟），右边是三页轮换的 ViewPager（AdapterScheduleDays），
 * 每页一天（FragmentScheduleDay）。共用的部分在 FragmentSchedulePages。
 */
public class FragmentScheduleDays extends FragmentSchedulePages {

    private ScheduleTimeDayScrollView svTime;
    private ScrollableViewPager vpDays;
    private AdapterScheduleDays mAdapter;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_schedule_days, null);
        svTime = (ScheduleTimeDayScrollView) mView.findViewById(R.id.sv_schedule_days_time);
        ScheduleLeftMinuteScrollView svMinute = (ScheduleLeftMinuteScrollView) mView.findViewById(R.id.sv_schedule_days_minute);
        vpDays = (ScrollableViewPager) mView.findViewById(R.id.vp_schedule_days);
        initPages(svTime, svMinute, vpDays);
        // Built on the child fragment manager, so the day pages are nested fragments whose
        // getParentFragment is this fragment.
        mAdapter = new AdapterScheduleDays(getChildFragmentManager(), vpDays);
        return mView;
    }

    @Override
    protected void refreshTimeRange(long startOpenTime, long endOpenTime) {
        // The axis takes the new hours first, then the adapter passes them on to its pages.
        svTime.changeTimeRange(startOpenTime, endOpenTime);
        mAdapter.refreshTimeRange();
    }

    @Override
    protected void scrollPagesTo(ObservableScrollView who, int y) {
        mAdapter.scrollTo(who, y);
    }

    /* ---------- ActivitySchedule 调用 ---------- */

    @Override
    public void refreshCurrentPage() {
        if (mAdapter != null) {
            mAdapter.refreshCurrentPage();
        }
    }

    public long getCurrentDayStartTime() {
        // A zero start time means no page has been given a day yet, so the current day falls back
        // to today's midnight.
        if (mAdapter == null || mAdapter.getCurrentDayStartTime() == 0) {
            return DateUtils.getTodayStartTimeMillis();
        }
        return mAdapter.getCurrentDayStartTime();
    }

    public void goToTime(long dayStartTime) {
        if (mAdapter != null) {
            mAdapter.goToTime(dayStartTime);
        }
    }

    public void backToToday() {
        if (mAdapter != null) {
            mAdapter.backToToday();
        }
    }
}
