/*
 * Drives a three-page ViewPager of week date strips so it can be swiped without end: page 1 shows
 * the current week, pages 0 and 2 the weeks before and after, and after each swipe
 * mCurrentWeekStartDate moves one week, the pages are reloaded and the pager jumps back to page 1
 * without animation. The constructor attaches itself as adapter and page listener and selects page
 * 1 after 100 ms, which makes onPageSelected do the first load around either the passed
 * notification day or the current week. Fragments are created once and cached in mFragments so the
 * other methods reach them directly; updateDateView, setGroupCourseHasCourseRemind and
 * getCourseDateRange do nothing or return null until the middle fragment exists.
 */
package cn.privatra.app.order.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.crm.fragment.FragmentGroupCourseDateOneWeek;
import cn.privatra.app.order.view.ViewGroupCourseDateOneWeek;

import java.util.List;

/**
 * 内容 : 团体课页面中部一周内的Date的ViewPager的适配器
 */

public class AdapterGroupCourseTopDatePager extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private ViewPager vpDate;
    // 上一次所在页 --- -1表示第一次加载
    private int lastPageIndex = -1;
    // 本周第一天的时间戳
    private long mCurrentWeekStartDate;
    // 3个Fragment
    private FragmentGroupCourseDateOneWeek[] mFragments = new FragmentGroupCourseDateOneWeek[3];
    // 从其他页面跳转的时间戳
    private long mDayTimeFromNotification;

    public AdapterGroupCourseTopDatePager(FragmentManager fm, ViewPager vpDate, long dayTimeFromNotification) {
        super(fm);
        mDayTimeFromNotification = dayTimeFromNotification;
        this.vpDate = vpDate;
        this.vpDate.setAdapter(this);
        this.vpDate.addOnPageChangeListener(this);
        // A limit of 3 keeps all three page fragments alive, so updates sent to pages 0 and 2
        // reach created fragments.
        this.vpDate.setOffscreenPageLimit(3);
        // Deferred until after setup; selecting page 1 fires onPageSelected(1) while lastPageIndex
        // is still -1, which performs the first data load.
        this.vpDate.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdapterGroupCourseTopDatePager.this.vpDate.setCurrentItem(1, false);
            }
        }, 100);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public FragmentGroupCourseDateOneWeek getItem(int position) {
        // Caching hands back the same fragment on later calls, which the week-update methods rely
        // on when they call getItem themselves.
        if (mFragments[position] == null) {
            mFragments[position] = FragmentGroupCourseDateOneWeek.getFragment(position);
        }
        return mFragments[position];
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        // Only arrival on page 1 is handled here; landing on page 0 or 2 is handled once scrolling
        // becomes idle.
        if (position == 1) {
            if (lastPageIndex == -1) { // 如果是第一次加载,那么就来进行数据的刷新
                // 将mDayTimeFromNotification转换为本周的第一天的时间 --- 这里比较好办,如果mDayTimeFromNotification=0,就是 --- 当前的本周第一天!!!如果不是就是返回的那天所在这周的第一天!!!
                mCurrentWeekStartDate = mDayTimeFromNotification == 0 ? DateUtils.getCurrentWeekStartTime() : DateUtils.getWeekStartTime(mDayTimeFromNotification);
                // Neighbouring pages are one week apart: 1000 * 24 * 60 * 60 * 7 = 604,800,000 ms.
                getItem(0).setCourseTopDateData(mCurrentWeekStartDate - 1000L * 24 * 60 * 60 * 7, true, mDayTimeFromNotification);
                getItem(1).setCourseTopDateData(mCurrentWeekStartDate, true, mDayTimeFromNotification);
                getItem(2).setCourseTopDateData(mCurrentWeekStartDate + 1000L * 24 * 60 * 60 * 7, true, mDayTimeFromNotification);
            } else if (lastPageIndex == 0) { // 左滑过来
                // Reached through the jump back from page 0 in onPageScrollStateChanged, which
                // already reloaded pages 1 and 2; only page 0 is left to load with the week
                // before.
                getItem(0).setCourseTopDateAndContent(mCurrentWeekStartDate - 1000L * 24 * 60 * 60 * 7);
            } else if (lastPageIndex == 2) { // 右滑过来
                getItem(2).setCourseTopDateAndContent(mCurrentWeekStartDate + 1000L * 24 * 60 * 60 * 7);
            }
            // 更新最后一个页
            lastPageIndex = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // 设置当前页
            lastPageIndex = vpDate.getCurrentItem();
            if (lastPageIndex == 0) { // 左滑过来 --> 表示上一周
                // Swipe to page 0 moves one week back and reloads pages 1 and 2; page 0 is
                // refilled in onPageSelected after the jump.
                mCurrentWeekStartDate = mCurrentWeekStartDate - 1000L * 24 * 60 * 60 * 7;
                getItem(1).setCourseTopDateAndContent(mCurrentWeekStartDate);
                getItem(2).setCourseTopDateAndContent(mCurrentWeekStartDate + 1000L * 24 * 60 * 60 * 7);
                vpDate.setCurrentItem(1, false);
            } else if (lastPageIndex == 2) { // 右滑过来 --->表示下一周
                // Swipe to page 2 mirrors the left case: one week forward, pages 0 and 1 reloaded,
                // page 2 refilled in onPageSelected.
                mCurrentWeekStartDate = mCurrentWeekStartDate + 1000L * 24 * 60 * 60 * 7;
                getItem(0).setCourseTopDateAndContent(mCurrentWeekStartDate - 1000L * 24 * 60 * 60 * 7);
                getItem(1).setCourseTopDateAndContent(mCurrentWeekStartDate);
                vpDate.setCurrentItem(1, false);
            }
        }
    }

    /**
     * 根据返回的课程数据更新Date数据,此时会出现3个功能:
     * 1.如果day大于最大值,那么就将View加后
     * 2.如果day小于最小值,那么就将View减前
     * 3.如果day大于最小值但小于最大值,那么就改变Date
     *
     * @param dayTime day
     */
    public void updateDateView(long dayTime) {
        // A day after the shown week moves all three pages forward one week, a day before moves
        // them back one week, and a day inside the week changes nothing here.
        if(mFragments[1] != null) {
            ViewGroupCourseDateOneWeek.WeekDateCompareResult result = mFragments[1].getSelectedCourseDateCompareResult(dayTime);
            if (result == ViewGroupCourseDateOneWeek.WeekDateCompareResult.BiggerThanWeekMaxDay) { // result > pagerTwoDate -- 周向后加
                // 1.数据更新
                mCurrentWeekStartDate = mCurrentWeekStartDate + 1000L * 24 * 60 * 60 * 7;
                getItem(0).setCourseTopDateAndContent(mCurrentWeekStartDate - 1000L * 24 * 60 * 60 * 7);
                getItem(1).setCourseTopDateAndContent(mCurrentWeekStartDate);
                getItem(2).setCourseTopDateAndContent(mCurrentWeekStartDate + 1000L * 24 * 60 * 60 * 7);
            } else if (result == ViewGroupCourseDateOneWeek.WeekDateCompareResult.LessThanWeekMinDay) { // result < pagerOneDate --- 周向前减
                // 1.数据更新
                mCurrentWeekStartDate = mCurrentWeekStartDate - 1000L * 24 * 60 * 60 * 7;
                getItem(0).setCourseTopDateAndContent(mCurrentWeekStartDate - 1000L * 24 * 60 * 60 * 7);
                getItem(1).setCourseTopDateAndContent(mCurrentWeekStartDate);
                getItem(2).setCourseTopDateAndContent(mCurrentWeekStartDate + 1000L * 24 * 60 * 60 * 7);
            } else if (result == ViewGroupCourseDateOneWeek.WeekDateCompareResult.BetweenWeek) { // 在周时间中间

            }
        }
    }

    /**
     * 更新团体课之间是否有提醒 -- 当前pager是2
     *
     * @param hasRemindList 是否有提醒
     */
    public void setGroupCourseHasCourseRemind(List<Boolean> hasRemindList) {
        if(mFragments[1] != null) {
            mFragments[1].setGroupCourseHasCourseRemind(hasRemindList);
        }
    }

    /**
     * 直接通过选择Date跳转后,将当前的三个View的Date重新设置好
     *
     * @param courseTopDate 当前选择的Date
     */
    public void updateCourseTopDateByCalender(long courseTopDate) {
        // 2.计算周一的 --- 周一是第一天
        mCurrentWeekStartDate = DateUtils.getWeekStartTime(courseTopDate);
        // 3.设置日期
        getItem(0).setCourseTopDateOnly(mCurrentWeekStartDate - 1000L * 24 * 60 * 60 * 7);
        // Uses setCourseTopDateOnly, whereas the swipe paths use setCourseTopDateAndContent.
        getItem(1).setCourseTopDateOnly(mCurrentWeekStartDate);
        getItem(2).setCourseTopDateOnly(mCurrentWeekStartDate + 1000L * 24 * 60 * 60 * 7);
        // 4.设置选中数据
        getItem(1).getSelectedCourseDateCompareResult(courseTopDate);
    }

    /**
     * 得到本周界限的时间戳 --- 第一天和最后一天
     */
    public long[] getCourseDateRange() {
        long[] range;
        // Returns null until the middle fragment exists; otherwise the first and last entries of
        // its week dates, a list that must not be empty.
        if(mFragments[1] != null ) {
            List<Long> oneWeekDates = mFragments[1].getOneWeekDates();
            range = new long[]{oneWeekDates.get(0), oneWeekDates.get(oneWeekDates.size() - 1)};
        } else {
            range = null;
        }
        return range;
    }
}
