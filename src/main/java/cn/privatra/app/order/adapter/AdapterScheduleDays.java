/*
 * Runs a three-page ViewPager as an endless day pager: page 0 shows the day before the current
 * day, page 1 the current day and page 2 the day after. When a swipe settles on an edge page,
 * onPageScrollStateChanged moves mCurrentDayStartTime by one day, reassigns the days of the other
 * pages and jumps back to page 1 without animation; onPageSelected then fills the page that was
 * left. The constructor binds itself to the pager and posts the first jump to page 1, and that
 * selection sets the days from today.
 */
package cn.privatra.app.order.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.order.fragment.FragmentScheduleDay;

public class AdapterScheduleDays extends FragmentPagerAdapter
        implements ViewPager.OnPageChangeListener {

    /**
     * One fragment per page, filled lazily by getItem and replaced by whatever instance
     * instantiateItem returns.
     */
    private FragmentScheduleDay[] mFragments;
    private ViewPager mViewPager;
    private long mCurrentDayStartTime;
    /**
     * Stays -1 until page 1 is first selected, which is how onPageSelected tells the first setup
     * apart. After that, it holds the page the pager last settled on.
     */
    private int mCurrentPosition = -1;

    public AdapterScheduleDays(FragmentManager fm, ViewPager viewPager) {
        super(fm);
        this.mViewPager = viewPager;
        this.mFragments = new FragmentScheduleDay[3];
        this.mViewPager.setAdapter(this);
        this.mViewPager.addOnPageChangeListener(this);
        // A limit far above three keeps every page attached, so the fragments whose days are
        // shifted stay alive.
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
    public FragmentScheduleDay getItem(int pos) {
        // Position -1 means no page has been selected yet, and refreshCurrentPage relies on this
        // null.
        if (pos == -1)
            return null;
        if (mFragments[pos] == null)
            mFragments[pos] = FragmentScheduleDay.getFragment(pos);
        return mFragments[pos];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Keeps the instance the pager shows, including a fragment restored by the manager
        // without a call to getItem.
        Object item = super.instantiateItem(container, position);
        mFragments[position] = (FragmentScheduleDay) item;
        return item;
    }

    @Override
    public void onPageSelected(int position) {
        // Example: the current day is D and a swipe goes to page 2, which shows D+1. On idle the
        // day becomes D+1, pages 0 and 1 get D and D+1, and page 2 keeps D+1, so the visible page
        // does not change. The jump back then lands here with mCurrentPosition 2, and page 2 gets
        // D+2.
        if (position == 1) {
            if (mCurrentPosition == -1) {
                mCurrentDayStartTime = DateUtils.getTodayStartTimeMillis();
                getItem(0).setTime(mCurrentDayStartTime - 86400000L);
                getItem(1).setTime(mCurrentDayStartTime);
                getItem(2).setTime(mCurrentDayStartTime + 86400000L);
            } else if (mCurrentPosition == 0) {
                getItem(0).setTime(mCurrentDayStartTime - 86400000L);
            } else if (mCurrentPosition == 2) {
                getItem(2).setTime(mCurrentDayStartTime + 86400000L);
            }
            mCurrentPosition = position;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    // After settling on an edge page, shift the days and jump back to the middle page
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
                        mCurrentDayStartTime -= 86400000L;
                        getItem(1).setTime(mCurrentDayStartTime);
                        getItem(2).setTime(mCurrentDayStartTime + 86400000L);
                        break;
                    case 2:
                        mCurrentDayStartTime += 86400000L;
                        getItem(0).setTime(mCurrentDayStartTime - 86400000L);
                        getItem(1).setTime(mCurrentDayStartTime);
                        break;
                    default:
                        // Settled on the middle page, so nothing shifts and no jump is posted.
                        return;
                }
                mViewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mViewPager.setCurrentItem(1, false);
                    }
                }, 150L);
                break;
        }
    }

    public long getCurrentDayStartTime() {
        return mCurrentDayStartTime;
    }

    public void backToToday() {
        goToTime(DateUtils.getTodayStartTimeMillis());
    }

    /**
     * An equal start time returns early, so calling this again for the same day does not reload
     * the pages.
     */
    public void goToTime(long newDayStartTime) {
        if (mCurrentDayStartTime == newDayStartTime)
            return;
        mCurrentDayStartTime = newDayStartTime;
        getItem(0).setTime(mCurrentDayStartTime - 86400000L);
        getItem(1).setTime(mCurrentDayStartTime);
        getItem(2).setTime(mCurrentDayStartTime + 86400000L);
    }

    public void refreshCurrentPage() {
        FragmentScheduleDay currentFragment = getItem(mCurrentPosition);
        if (currentFragment != null) {
            currentFragment.setTime(mCurrentDayStartTime);
        }
    }

    public void scrollTo(ScrollView parentScrollView, int y) {
        for (FragmentScheduleDay fragment : mFragments) {
            fragment.scrollTo(parentScrollView, y);
        }
    }

    public void refreshTimeRange() {
        for (FragmentScheduleDay fragment : mFragments) {
            fragment.refreshTimeRange();
        }
    }

}
