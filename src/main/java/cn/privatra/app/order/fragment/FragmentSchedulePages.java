/*
 * Base for the day and week containers. A subclass inflates its layout and calls initPages, and
 * its pages then report back in two ways: changeTimeRange stores the opening hours and, when they
 * differ, has the subclass redraw the axis and pages; onPageScrolled records the y and moves both
 * axes and the other pages. Stored values outlive the view, so pages created later read them
 * through the getters.
 */
package cn.privatra.app.order.fragment;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import cn.privatra.app.common.widget.ObservableScrollView;
import cn.privatra.app.order.view.schedulescrollview.ScheduleLeftMinuteScrollView;
import cn.privatra.app.order.view.schedulescrollview.ScrollableViewPager;

/**
 * 教练日程的日视图（FragmentScheduleDays）和周视图（FragmentScheduleWeeks）共用的部分：
 * 左边是时间轴（和拖动时显示的分钟），右边是三页轮换的 ViewPager（每页一个 FragmentSchedulePage）。
 * 各页的上下滚动与时间轴同步，营业时间段由加载到的数据决定。
 */
public abstract class FragmentSchedulePages extends Fragment {

    protected View mView;
    private ObservableScrollView svTime;
    private ScheduleLeftMinuteScrollView svMinute;
    private ScrollableViewPager vpPages;

    /**
     * 营业时间段，为距每天 0 点的毫秒数；都为 0 表示还没有加载到
     */
    private long mStartOpenTime;
    private long mEndOpenTime;
    /**
     * Last y reported by any page; a page that finishes loading scrolls itself to it.
     */
    private int mCurrentScrollY;
    /**
     * Skips the reload on the first onResume, when the pages are still being created.
     */
    private boolean mIsFirstResume = true;

    /**
     * 子类在 onCreateView 中找到各控件、建好 adapter 之后调用
     */
    protected void initPages(ObservableScrollView timeScrollView, ScheduleLeftMinuteScrollView minuteScrollView,
                             ScrollableViewPager viewPager) {
        svTime = timeScrollView;
        svMinute = minuteScrollView;
        vpPages = viewPager;
        // The time axis only follows the pages; it is not scrolled by the user itself.
        svTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * 时间轴显示新的营业时间段，并让各页也使用它
     */
    protected abstract void refreshTimeRange(long startOpenTime, long endOpenTime);

    /**
     * 其余各页跟着滚动到 y；who 是滚动来源的那一页
     */
    protected abstract void scrollPagesTo(ObservableScrollView who, int y);

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from adding or editing a course reloads the page shown.
        if (!mIsFirstResume) {
            refreshCurrentPage();
        }
        mIsFirstResume = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }

    /* ---------- ActivitySchedule 调用 ---------- */

    public abstract void refreshCurrentPage();

    /**
     * @param position 0 前一页，2 后一页
     */
    public void setViewPageItem(int position) {
        if (vpPages != null) {
            // Does nothing before initPages has set the pager.
            vpPages.setCurrentItem(position, true);
        }
    }

    /* ---------- FragmentSchedulePage 调用 ---------- */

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
        // Returning early on equal values keeps repeated loads of the same hours from redrawing
        // everything.
        if (mStartOpenTime == startOpenTime && mEndOpenTime == endOpenTime) {
            return;
        }
        mStartOpenTime = startOpenTime;
        mEndOpenTime = endOpenTime;
        // The values are stored even without a view, so a view created later picks them up through
        // the getters.
        if (mView == null) return;
        refreshTimeRange(mStartOpenTime, mEndOpenTime);
    }

    /**
     * 某一页滚动了：时间轴、分钟轴和其余各页跟着滚动到同一位置
     */
    public void onPageScrolled(ObservableScrollView who, int y) {
        // Stored before the view check, for the same reason as the opening hours.
        mCurrentScrollY = y;
        if (mView == null) return;
        svTime.scrollTo(0, y);
        svMinute.scrollTo(0, y);
        // who is passed along; FragmentSchedulePage.scrollTo ignores the page equal to it, which
        // ends the sync.
        scrollPagesTo(who, y);
    }

    /**
     * 拖动课程时禁止左右翻页
     */
    public void setPagerScrollable(boolean scrollable) {
        if (vpPages != null) {
            vpPages.setScrollable(scrollable);
        }
    }
}
