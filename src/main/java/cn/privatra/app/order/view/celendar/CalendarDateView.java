/*
 * Month pager built on ViewPager. Pages map to months by their offset from the month that was
 * current at construction, and MonthPagerAdapter fills each page with a CalendarView holding the
 * 42 cells from buildMonth, reusing destroyed views. The selection lives in three fields; select
 * updates them and rebinds every live page. Every path that changes the selection (a cell click, a
 * page swipe or setSelectedDayPageData) ends in the one listener. mSilentPageChange lets
 * setAdapter and resetSelectedPageIndex move pages without touching the selection.
 */
package cn.privatra.app.order.view.celendar;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 左右翻页的月历, 每页是一个 CalendarView; 以创建时的当月为中心, 前后各可翻50年
 * 始终有一个选中日期: 点击格子选中该日; 翻到别的月份时选中那个月的1号(选中日期本来就在那个月时不变)
 * 选中变化都通过 CalendarView.OnItemClickListener 回调: 点击格子时 view 为该格子, 翻页或 setSelectedDayPageData 时 view 为null
 * 高度为 wrap_content 时取月历内容的高度
 */
public class CalendarDateView extends ViewPager {
    private static final int PAGE_COUNT = 1200;
    /**
     * Page 600 shows the construction month.
     */
    private static final int CENTER_PAGE = PAGE_COUNT / 2;

    private int mCenterMonthIndex;  // 中间一页的月份序号: 年 * 12 + (月 - 1)

    private CalendarAdapter mCalendarAdapter;
    private CalendarView.OnItemClickListener mOnItemClickListener;

    private int mSelectedYear;
    private int mSelectedMonth;     // 1-12
    private int mSelectedDay;
    private List<Boolean> mCourseRemind;
    private boolean mSilentPageChange;   // 为true时翻页不改选中、不回调

    /**
     * Pages currently attached, keyed by pager position, so a selection change can be redrawn on
     * every live month.
     */
    private final SparseArray<CalendarView> mPageViews = new SparseArray<>();
    /**
     * Views removed by destroyItem and reused by instantiateItem before any new one is made.
     */
    private final List<CalendarView> mRecycledViews = new ArrayList<>();

    public CalendarDateView(Context context) {
        this(context, null);
    }

    public CalendarDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar today = Calendar.getInstance();
        mSelectedYear = today.get(Calendar.YEAR);
        mSelectedMonth = today.get(Calendar.MONTH) + 1;
        mSelectedDay = today.get(Calendar.DAY_OF_MONTH);
        // The month index is year × 12 + month − 1, so the fourth month of any year leaves
        // remainder 3; today's month becomes page 600.
        mCenterMonthIndex = mSelectedYear * 12 + mSelectedMonth - 1;
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (!mSilentPageChange) {
                    onMonthPageSelected(position);
                }
            }
        });
    }

    public void setAdapter(CalendarAdapter adapter) {
        mCalendarAdapter = adapter;
        super.setAdapter(new MonthPagerAdapter());
        // Without the flag, moving to the selected month would run onMonthPageSelected and call
        // the listener during setup.
        mSilentPageChange = true;
        setCurrentItem(getPageOfMonth(mSelectedYear, mSelectedMonth), false);
        mSilentPageChange = false;
    }

    public void setOnItemClickListener(CalendarView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * 显示选中日期所在那一周的团课提醒
     *
     * @param courseRemind 周一到周日每天是否有团课
     */
    public void setCourseRemind(List<Boolean> courseRemind) {
        mCourseRemind = courseRemind;
        // Only the page on screen is rebound; a page created later gets the reminders from the
        // bindSelection call in instantiateItem.
        CalendarView view = mPageViews.get(getCurrentItem());
        if (view != null) {
            bindSelection(getCurrentItem(), view);
        }
    }

    /**
     * 选中 timeMillis 这一天并翻到它所在的月份, 然后回调(view 为null)
     */
    public void setSelectedDayPageData(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        select(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        // A date outside the 1200 months is clamped to the first or last page, and
        // onMonthPageSelected then selects the 1st of that month.
        int page = getPageOfMonth(mSelectedYear, mSelectedMonth);
        if (getCurrentItem() != page) {
            // 翻页时 onPageSelected 回调
            setCurrentItem(page, false);
        } else {
            // Staying on the same page fires no page-change event, so the callback is made
            // directly.
            onMonthPageSelected(page);
        }
    }

    /**
     * 回到今天所在的月份并选中今天
     */
    public void toBackTodayPageItem() {
        setSelectedDayPageData(System.currentTimeMillis());
    }

    /**
     * 不改变选中日期、不回调, 只把页面翻回 month 月(离当前页最近的那个)
     *
     * @param month 1-12
     */
    public void resetSelectedPageIndex(int month) {
        int current = getCurrentItem();
        // Months repeat every 12 pages, so a match always lies within six pages; example: on a
        // page showing month 11, month 2 is found at delta 3, the next page forward. A month
        // outside 1 to 12 matches nothing and leaves the page where it is.
        for (int delta = 0; delta <= 6; delta++) {
            int[] candidates = {current - delta, current + delta};
            for (int page : candidates) {
                if (page >= 0 && page < PAGE_COUNT && getMonthOfPage(page) == month) {
                    if (page != current) {
                        mSilentPageChange = true;
                        setCurrentItem(page, false);
                        mSilentPageChange = false;
                    }
                    return;
                }
            }
        }
    }

    // ================================================================ 选中与回调

    private void select(int year, int month, int day) {
        mSelectedYear = year;
        mSelectedMonth = month;
        mSelectedDay = day;
        // 提醒数据属于原来选中的那一周
        mCourseRemind = null;
        // Every live page is rebound, so the old highlight also disappears from the neighbouring
        // pages.
        for (int i = 0; i < mPageViews.size(); i++) {
            bindSelection(mPageViews.keyAt(i), mPageViews.valueAt(i));
        }
    }

    private void onMonthPageSelected(int page) {
        int year = getYearOfPage(page);
        int month = getMonthOfPage(page);
        // Example: swiping from a page where the 15th is selected to the next month selects that
        // month's 1st; swiping back then selects the 1st again, since the earlier selection was
        // replaced.
        if (!isSelectedInPage(page)) {
            select(year, month, 1);
        }
        // Index of the selected day among the 42 cells; the listener gets the matching bean from a
        // newly built month.
        int position = getPositionInMonth(year, month, mSelectedDay);
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(null, position, buildMonth(year, month).get(position));
        }
    }

    private void onCellClick(View view, int position, CalendarBean bean) {
        select(bean.year, bean.moth, bean.day);
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(view, position, bean);
        }
    }

    private boolean isSelectedInPage(int page) {
        return getYearOfPage(page) == mSelectedYear && getMonthOfPage(page) == mSelectedMonth;
    }

    /**
     * 更新一页的选中格子: 选中日期是这个月的就选中它, 否则不选(灰色的上/下月日期也按点击的格子选中)
     */
    private void bindSelection(int page, CalendarView view) {
        int year = getYearOfPage(page);
        int month = getMonthOfPage(page);
        int selectedPosition = -1;
        List<CalendarBean> data = view.getData();
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                CalendarBean bean = data.get(i);
                if (bean.year == mSelectedYear && bean.moth == mSelectedMonth && bean.day == mSelectedDay
                        && (bean.mothFlag == 0 || !(year == mSelectedYear && month == mSelectedMonth))) {
                    selectedPosition = i;
                    break;
                }
            }
        }
        view.setSelectedPosition(selectedPosition);
        // Reminders are drawn only on a page that shows the selected date.
        view.setCourseRemind(selectedPosition >= 0 ? mCourseRemind : null);
    }

    // ================================================================ 月份计算

    private int getPageOfMonth(int year, int month) {
        // Example: the month after the centre month gives page 601; anything further out is
        // clamped to 0..1199.
        int page = CENTER_PAGE + (year * 12 + month - 1) - mCenterMonthIndex;
        return Math.max(0, Math.min(page, PAGE_COUNT - 1));
    }

    private int getYearOfPage(int page) {
        // Inverse of getPageOfMonth: page 600 gives back mCenterMonthIndex, whose quotient by 12
        // is the year and whose remainder plus one is the month.
        return (mCenterMonthIndex + page - CENTER_PAGE) / 12;
    }

    private int getMonthOfPage(int page) {
        return (mCenterMonthIndex + page - CENTER_PAGE) % 12 + 1;
    }

    /**
     * 1号之前要补几个上个月的日期(每周从周一开始)
     */
    private static int getLeadingDays(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time of day, so only year, month and day are set.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; adding 5 mod 7 maps Monday to 0
        // through Sunday to 6, so a month starting on Sunday needs six leading days.
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    private static int getDaysOfMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private static int getPositionInMonth(int year, int month, int day) {
        // Example: a month starting on Wednesday has two leading days, so its 10th is cell 11.
        return getLeadingDays(year, month) + day - 1;
    }

    /**
     * 一个月的42个格子
     */
    static List<CalendarBean> buildMonth(int year, int month) {
        List<CalendarBean> data = new ArrayList<>();
        int leading = getLeadingDays(year, month);
        int prevYear = month == 1 ? year - 1 : year;
        int prevMonth = month == 1 ? 12 : month - 1;
        int prevDays = getDaysOfMonth(prevYear, prevMonth);
        // Leading cells count up to the previous month's last day; example: two leading cells
        // after a 30-day month are the 29th and 30th.
        for (int i = leading; i > 0; i--) {
            CalendarBean bean = new CalendarBean(prevYear, prevMonth, prevDays - i + 1);
            bean.mothFlag = -1;
            data.add(bean);
        }
        int days = getDaysOfMonth(year, month);
        for (int day = 1; day <= days; day++) {
            data.add(new CalendarBean(year, month, day));
        }
        int nextYear = month == 12 ? year + 1 : year;
        int nextMonth = month == 12 ? 1 : month + 1;
        int nextDay = 1;
        // Example: six leading days plus 31 days leave five trailing cells, the 1st to the 5th of
        // the next month.
        while (data.size() < CalendarView.ROW_COUNT * CalendarView.COLUMN_COUNT) {
            CalendarBean bean = new CalendarBean(nextYear, nextMonth, nextDay++);
            bean.mothFlag = 1;
            data.add(bean);
        }
        return data;
    }

    // ================================================================ 测量

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an exact height, the normal ViewPager measurement is used unchanged.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // 先让ViewPager生成页面, 再按页面内容的高度确定自己的高度
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int childWidthSpec = MeasureSpec.makeMeasureSpec(
                    getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Each page is measured at the pager's inner width with no height limit, and the
                // tallest page sets the height.
                child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(),
                    MeasureSpec.EXACTLY);
        }
        // This second pass lays the children out with the now exact height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // ================================================================ 页面

    private class MonthPagerAdapter extends PagerAdapter {
        /**
         * One listener shared by every page; it routes cell clicks through onCellClick, so the
         * selection is updated before the outer listener runs.
         */
        private final CalendarView.OnItemClickListener mOnCellClickListener = new CalendarView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int postion, CalendarBean bean) {
                onCellClick(view, postion, bean);
            }
        };

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            CalendarView view = mRecycledViews.isEmpty()
                    ? new CalendarView(container.getContext()) : mRecycledViews.remove(mRecycledViews.size() - 1);
            view.setAdapter(mCalendarAdapter);
            view.setOnItemClickListener(mOnCellClickListener);
            // A reused view gets fresh data and selection, so nothing from its previous month
            // remains.
            view.setData(buildMonth(getYearOfPage(position), getMonthOfPage(position)));
            bindSelection(position, view);
            container.addView(view);
            mPageViews.put(position, view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            CalendarView view = (CalendarView) object;
            container.removeView(view);
            mPageViews.remove(position);
            // Kept for reuse; the list grows only by views the pager has already created.
            mRecycledViews.add(view);
        }
    }
}
