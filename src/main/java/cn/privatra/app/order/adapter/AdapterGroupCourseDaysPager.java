/*
 * Gives a swipeable day bar endless scrolling with only three fragments, holding the previous,
 * current and next day. The pager is always brought back to the middle page. After a swipe settles
 * on page 0 or 2, mCurrentDayDate moves one day and the fragments are refilled so page 1 will show
 * it. Once the pager is idle, it snaps back to page 1 without animation. lastPageIndex records the
 * last page reached, so each swipe shifts the date once. updateCourseContent jumps straight to a
 * given day.
 */
package cn.privatra.app.order.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.crm.fragment.FragmentGroupCourseDayList;
import cn.privatra.app.crm.model.ItemGroupCourseDay;

/**
 * 团体课详情 -> 日期切换栏左右滑动
 */
public class AdapterGroupCourseDaysPager extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * -1 means the pager has not yet reached the middle page; onPageSelected uses it to do the
     * first full fill exactly once.
     */
    private int lastPageIndex = -1;//标记前一次的页面位置
    private ViewPager vpDays;

    private long mCurrentDayDate;   // 当前页面的日期
    /**
     * 0 means no start day was given, and today's start is used instead.
     */
    private long mIndexDayTime;     // 进入界面后的日期
    private ItemGroupCourseDay.GroupCoursePageType mPageType;

    /**
     * 3个Fragment用来填充ViewPager
     */
    private FragmentGroupCourseDayList[] mFragments = new FragmentGroupCourseDayList[3];

    public AdapterGroupCourseDaysPager(FragmentManager fm, ViewPager pager,
                                       ItemGroupCourseDay.GroupCoursePageType pageType, long indexDayTime) {
        super(fm);
        mIndexDayTime = indexDayTime;
        mPageType = pageType;
        vpDays = pager;
        // The adapter attaches itself to the pager here, so the caller only constructs it.
        vpDays.setAdapter(this);
        vpDays.addOnPageChangeListener(this);
        // 将ViewPager的每页缓存值设为3
        vpDays.setOffscreenPageLimit(3);
        // The delay lets the pager lay out first; moving from the initial page 0 to page 1 fires
        // onPageSelected(1), which does the first fill.
        vpDays.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 初始化ViewPager停在中间页面
                vpDays.setCurrentItem(1, false);
            }
        }, 100);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only arrival at the middle page is handled here; landing on pages 0 and 2 is handled in
        // onPageScrollStateChanged.
        if (position == 1) {
            if (lastPageIndex == -1) {
                // 86400000 ms is one day, so the three pages get the day before, the day itself
                // and the day after.
                mCurrentDayDate = mIndexDayTime == 0 ? DateUtils.getTodayStartTimeMillis() : mIndexDayTime;
                // 第一次初始化所有Fragment
                getItem(0).setCourseContent(mCurrentDayDate - 86400000L, false);
                getItem(1).setCourseContent(mCurrentDayDate, false);
                getItem(2).setCourseContent(mCurrentDayDate + 86400000L, false);

            } else if (lastPageIndex == 0) {
                // Coming back from page 0, pages 1 and 2 were already refilled, so only the left
                // page needs the new previous day. Example: the date moved from D to D-1, pages 1
                // and 2 got D-1 and D, and now page 0 gets D-2.
                getItem(0).setCourseContent(mCurrentDayDate - 86400000L, true);

            } else if (lastPageIndex == 2) {
                getItem(2).setCourseContent(mCurrentDayDate + 86400000L, true);
            }

            lastPageIndex = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int currentIndex = vpDays.getCurrentItem();
        // The check against lastPageIndex keeps the date from shifting twice for the same landing
        // page.
        if (state == ViewPager.SCROLL_STATE_SETTLING && lastPageIndex != currentIndex) {
            lastPageIndex = currentIndex;
            if (lastPageIndex == 0) {
                mCurrentDayDate -= 86400000L;
                // Page 0 already shows the new day, so the middle and right pages are refilled to
                // match, and the jump back to page 1 shows the same day.
                getItem(1).setCourseContent(mCurrentDayDate, true);
                getItem(2).setCourseContent(mCurrentDayDate + 86400000L, true);

            } else if (lastPageIndex == 2) {
                mCurrentDayDate += 86400000L;
                getItem(0).setCourseContent(mCurrentDayDate - 86400000L, true);
                getItem(1).setCourseContent(mCurrentDayDate, true);
            }
        }

        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (currentIndex == 0 || currentIndex == 2) {
                // The jump back is not animated and fires onPageSelected(1), which fills the page
                // on the far side.
                vpDays.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vpDays.setCurrentItem(1, false);
                    }
                }, 50);
            }
        }
    }

    public void updateCourseContent(long currentDayDate) {
        mCurrentDayDate = currentDayDate;
        // Refills all three pages around the given day, the same way as the first fill.
        getItem(0).setCourseContent(mCurrentDayDate - 86400000L, false);
        getItem(1).setCourseContent(mCurrentDayDate, false);
        getItem(2).setCourseContent(mCurrentDayDate + 86400000L, false);
    }

    @Override
    public FragmentGroupCourseDayList getItem(int position) {
        // Fragments are created lazily and kept in the array, so each position always returns the
        // same instance; this is why the adapter can call getItem itself to reach them.
        if (mFragments[position] == null) {
            mFragments[position] = FragmentGroupCourseDayList.getFragment(position, mPageType);
        }

        return mFragments[position];
    }

    public FragmentGroupCourseDayList getCurrentFragment(int position) {
        // Unlike getItem, this never creates a fragment and returns null for a position not yet
        // created.
        return mFragments[position];
    }

    public long getCurrentPageDate() {
        return mCurrentDayDate;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
