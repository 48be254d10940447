/*
 * Hosts the week view: it inflates the layout, passes the axes and pager to initPages, then
 * creates AdapterScheduleWeeks on the child fragment manager, so each week page is a nested
 * fragment whose parent is this one. Range and scroll callbacks from the base class go to the week
 * time axis and the adapter. The public methods are entry points for the activity and check for a
 * null adapter, because the adapter exists only after onCreateView.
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
import cn.privatra.app.order.adapter.AdapterScheduleWeeks;
import cn.privatra.app.order.view.schedulescrollview.ScheduleLeftMinuteScrollView;
import cn.privatra.app.order.view.schedulescrollview.ScheduleTimeWeekScrollView;
import cn.privatra.app.order.view.schedulescrollview.ScrollableViewPager;

/**
 * 教练日程的周视图：左边是时间轴（和拖动时显示的分钟），右边是三页轮换的 ViewPager（AdapterScheduleWeeks），
 * 每页一周（FragmentScheduleWeek）。共用的部分在 FragmentSchedulePages。
 */
public class FragmentScheduleWeeks extends FragmentSchedulePages {

    private ScheduleTimeWeekScrollView svTime;
    private ScrollableViewPager vpWeeks;
    private AdapterScheduleWeeks mAdapter;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_schedule_weeks, null);
        svTime = (ScheduleTimeWeekScrollView) mView.findViewById(R.id.sv_schedule_weeks_time);
        ScheduleLeftMinuteScrollView svMinute = (ScheduleLeftMinuteScrollView) mView.findViewById(R.id.sv_schedule_weeks_minute);
        vpWeeks = (ScrollableViewPager) mView.findViewById(R.id.vp_schedule_weeks);
        initPages(svTime, svMinute, vpWeeks);
        mAdapter = new AdapterScheduleWeeks(getChildFragmentManager(), vpWeeks);
        return mView;
    }

    @Override
    protected void refreshTimeRange(long startOpenTime, long endOpenTime) {
        // The axis takes the new hours first, then the adapter hands them to its pages.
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

    public long getCurrentWeekStartTime() {
        // A zero from the adapter means the current page has no week yet, so the value falls back
        // to DateUtils.getCurrentWeekStartTime().
        if (mAdapter == null || mAdapter.getCurrentWeekStartTime() == 0) {
            return DateUtils.getCurrentWeekStartTime();
        }
        return mAdapter.getCurrentWeekStartTime();
    }

    public void goToTime(long weekStartTime) {
        if (mAdapter != null) {
            mAdapter.goToTime(weekStartTime);
        }
    }

    public void backToToday() {
        if (mAdapter != null) {
            mAdapter.backToToday();
        }
    }
}
