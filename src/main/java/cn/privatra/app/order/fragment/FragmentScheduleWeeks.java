package cn.privatra.app.order.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
 * 每页一周（FragmentScheduleWeek）。各页的上下滚动与时间轴同步，营业时间段由加载到的数据决定。
 */
public class FragmentScheduleWeeks extends Fragment {

    private View mView;
    private ScheduleTimeWeekScrollView svTime;
    private ScheduleLeftMinuteScrollView svMinute;
    private ScrollableViewPager vpWeeks;
    private AdapterScheduleWeeks mAdapter;

    /**
     * 营业时间段，为距每天 0 点的毫秒数；都为 0 表示还没有加载到
     */
    private long mStartOpenTime;
    private long mEndOpenTime;
    private int mCurrentScrollY;
    private boolean mIsFirstResume = true;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_schedule_weeks, null);
        svTime = (ScheduleTimeWeekScrollView) mView.findViewById(R.id.sv_schedule_weeks_time);
        svMinute = (ScheduleLeftMinuteScrollView) mView.findViewById(R.id.sv_schedule_weeks_minute);
        vpWeeks = (ScrollableViewPager) mView.findViewById(R.id.vp_schedule_weeks);
        // The time axis only follows the week pages; it is not scrolled by the user itself.
        svTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mAdapter = new AdapterScheduleWeeks(getChildFragmentManager(), vpWeeks);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from adding or editing a course reloads the week shown.
        if (!mIsFirstResume && mAdapter != null) {
            mAdapter.refreshCurrentPage();
        }
        mIsFirstResume = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }

    /* ---------- ActivitySchedule 调用 ---------- */

    public void refreshCurrentPage() {
        if (mAdapter != null) {
            mAdapter.refreshCurrentPage();
        }
    }

    /**
     * @param position 0 前一周，2 后一周
     */
    public void setViewPageItem(int position) {
        if (vpWeeks != null) {
            vpWeeks.setCurrentItem(position, true);
        }
    }

    public long getCurrentWeekStartTime() {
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

    /* ---------- FragmentScheduleWeek 调用 ---------- */

    public ScheduleLeftMinuteScrollView getMinuteScrollView() {
        return svMinute;
    }

    public long getStartOpenTime() {
        return mStartOpenTime;
    }

    public long getEndOpenTime() {
        return mEndOpenTime;
    }

    public int getCurrentScrollY() {
        return mCurrentScrollY;
    }

    /**
     * 某一页加载到了营业时间段；有变化时更新时间轴和各页
     */
    public void changeTimeRange(long startOpenTime, long endOpenTime) {
        if (mStartOpenTime == startOpenTime && mEndOpenTime == endOpenTime) {
            return;
        }
        mStartOpenTime = startOpenTime;
        mEndOpenTime = endOpenTime;
        if (mView == null) return;
        svTime.changeTimeRange(mStartOpenTime, mEndOpenTime);
        mAdapter.refreshTimeRange();
    }

    /**
     * 某一页滚动了：时间轴、分钟轴和其余各页跟着滚动到同一位置
     */
    public void onPageScrolled(ObservableScrollView who, int y) {
        mCurrentScrollY = y;
        if (mView == null) return;
        svTime.scrollTo(0, y);
        svMinute.scrollTo(0, y);
        mAdapter.scrollTo(who, y);
    }

    /**
     * 拖动课程时禁止左右翻页
     */
    public void setPagerScrollable(boolean scrollable) {
        if (vpWeeks != null) {
            vpWeeks.setScrollable(scrollable);
        }
    }
}
