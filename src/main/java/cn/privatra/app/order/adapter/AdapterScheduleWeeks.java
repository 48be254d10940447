/*
 * Runs a three-page ViewPager as an endless week pager keyed by mCurrentWeekStartTime: page 1
 * shows the current week, and pages 0 and 2 show the weeks 604800000 ms (seven days) before and
 * after it. A swipe that settles on an edge page makes onPageScrollStateChanged shift the week by
 * seven days, update the two pages not yet showing the right week, and post a jump back to page 1;
 * onPageSelected then updates the page just left. The pager first lands on page 1 through a jump
 * the constructor posts after 500 ms, and that first selection loads the current week.
 */
package cn.privatra.app.order.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.order.fragment.FragmentScheduleWeek;

public class AdapterScheduleWeeks extends FragmentPagerAdapter
        implements ViewPager.OnPageChangeListener {

    /**
     * Page-indexed fragment cache. instantiateItem overwrites an entry with the instance the pager
     * actually shows, so updates reach the visible fragments.
     */
    private FragmentScheduleWeek[] mFragments;
    private ViewPager mViewPager;
    private long mCurrentWeekStartTime;
    /**
     * Stays -1 until the first selection of page 1, and getItem(-1) then yields null for
     * refreshCurrentPage.
     */
    private int mCurrentPosition = -1;

    public AdapterScheduleWeeks(FragmentManager fm, ViewPager viewPager) {
        super(fm);
        this.mViewPager = viewPager;
        this.mFragments = new FragmentScheduleWeek[3];
        this.mViewPager.setAdapter(this);
        this.mViewPager.addOnPageChangeListener(this);
        this.mViewPager.setOffscreenPageLimit(1000);
        this.mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                mViewPager.setCurrentItem(1, false);
            }
        }, 500L);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public FragmentScheduleWeek getItem(int pos) {
        if (pos == -1)
            return null;
        if (mFragments[pos] == null)
            mFragments[pos] = FragmentScheduleWeek.getFragment(pos);
        return mFragments[pos];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Keeps the instance the pager shows, including a fragment restored by the manager
        // without a call to getItem.
        Object item = super.instantiateItem(container, position);
        mFragments[position] = (FragmentScheduleWeek) item;
        return item;
    }

    @Override
    public void onPageSelected(int position) {
        if (position == 1) {
            // On the first selection, the three pages are centred on the week that DateUtils
            // reports as current.
            if (mCurrentPosition == -1) {
                mCurrentWeekStartTime = DateUtils.getCurrentWeekStartTime();
                getItem(0).setTime(mCurrentWeekStartTime - 604800000L);
                getItem(1).setTime(mCurrentWeekStartTime);
                getItem(2).setTime(mCurrentWeekStartTime + 604800000L);
            } else if (mCurrentPosition == 0) {
                // Example: the current week is W and a swipe goes to page 0, which shows W-1. On
                // idle the week becomes W-1, page 1 gets W-1 and page 2 gets W, while page 0 keeps
                // W-1. The jump back then lands here with mCurrentPosition 0 and sets page 0 to
                // W-2.
                getItem(0).setTime(mCurrentWeekStartTime - 604800000L);
            } else if (mCurrentPosition == 2) {
                getItem(2).setTime(mCurrentWeekStartTime + 604800000L);
            }
            mCurrentPosition = position;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    // After settling on an edge page, shift the weeks and jump back to the middle page
    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_DRAGGING:
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                break;
            case ViewPager.SCROLL_STATE_IDLE:
                mCurrentPosition = mViewPager.getCurrentItem();
                switch (mCurrentPosition) {
                    case 0:
                        mCurrentWeekStartTime -= 604800000L;
                        getItem(1).setTime(mCurrentWeekStartTime);
                        getItem(2).setTime(mCurrentWeekStartTime + 604800000L);
                        break;
                    case 2:
                        mCurrentWeekStartTime += 604800000L;
                        getItem(0).setTime(mCurrentWeekStartTime - 604800000L);
                        getItem(1).setTime(mCurrentWeekStartTime);
                        break;
                    default:
                        return;
                }
                // The short delay lets the settle finish before the non-animated jump to page 1,
                // whose content already matches the edge page.
                mViewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mViewPager.setCurrentItem(1, false);
                    }
                }, 150L);
                break;
        }
    }

    public long getCurrentWeekStartTime() {
        return mCurrentWeekStartTime;
    }

    public void backToToday() {
        goToTime(DateUtils.getCurrentWeekStartTime());
    }

    public void goToTime(long newWeekStartTime) {
        // Returns early when the week is unchanged. Otherwise all three pages get new weeks, but
        // the pager position is left as it is.
        if (mCurrentWeekStartTime == newWeekStartTime)
            return;
        mCurrentWeekStartTime = newWeekStartTime;
        getItem(0).setTime(mCurrentWeekStartTime - 604800000L);
        getItem(1).setTime(mCurrentWeekStartTime);
        getItem(2).setTime(mCurrentWeekStartTime + 604800000L);
    }

    public void refreshCurrentPage() {
        FragmentScheduleWeek currentFragment = getItem(mCurrentPosition);
        if (currentFragment != null) {
            currentFragment.setTime(mCurrentWeekStartTime);
        }
    }

    /**
     * Forwards the same parent ScrollView and y to each cached week fragment.
     */
    public void scrollTo(ScrollView parentScrollView, int y) {
        for (FragmentScheduleWeek fragment : mFragments) {
            fragment.scrollTo(parentScrollView, y);
        }
    }

    public void refreshTimeRange() {
        for (FragmentScheduleWeek fragment : mFragments) {
            fragment.refreshTimeRange();
        }
    }
}
