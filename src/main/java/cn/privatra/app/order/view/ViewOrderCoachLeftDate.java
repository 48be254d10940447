/*
 * Builds a vertical column of seven day cells, from today through six days ahead, with one-pixel
 * dividers between them. Each cell has a day label, a weekday label, a small remind bar and a
 * right border. A tap on a cell only reports its index to the listener, which must be set before
 * any tap. The host then calls refreshSelectedDay to apply the selection, setCoachRestDayBg for
 * each index starting at 0 to mark rest days, and refreshCourseRemind to show or hide the bar.
 * mCacheCoachRestDays links two of these calls: a rest day that is selected when it is marked
 * keeps its enabled look, and it is disabled once refreshSelectedDay deselects it.
 */
package cn.privatra.app.order.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 教练预约日期选择(左侧)
 */
public class ViewOrderCoachLeftDate extends LinearLayout {
    private Context mContext;

    private OnCoachOrderDateListener mOnCoachOrderDateListener;

    //-----教练休息日期-------
    private int mSelectedDay;
    /**
     * All five arrays are indexed 0..6 by day offset from today and are filled by addOneDateView.
     */
    private TextView[] tvCourseDays, tvCourseWeeks;
    private RelativeLayout[] layOneDates;
    private ImageView[] ivCourseReminds;
    private View[] dateRightBorderViews;
    /**
     * Holds indexes of rest days that were selected when marked, so that refreshSelectedDay can
     * disable them later.
     */
    private List<Integer> mCacheCoachRestDays;

    public ViewOrderCoachLeftDate(Context context) {
        this(context, null);
    }

    public ViewOrderCoachLeftDate(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewOrderCoachLeftDate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    /**
     * 初始化基本UI
     */
    private void init() {
        mCacheCoachRestDays = new ArrayList<>();
        ivCourseReminds = new ImageView[7];
        tvCourseDays = new TextView[7];
        tvCourseWeeks = new TextView[7];
        dateRightBorderViews = new View[7];
        layOneDates = new RelativeLayout[7];

        for (int i = 0; i < 7; i++) {
            addOneDateView(i);
            // Dividers go only between cells, so seven cells get six one-pixel lines.
            if (i != 6) {
                View view = new View(mContext);
                addView(view);
                view.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                view.getLayoutParams().height = 1;
                view.setBackgroundColor(Color.parseColor("#dedede"));
            }
        }
        initCoachOrderTime();
    }

    private void addOneDateView(final int index) {
        LinearLayout layDate = new LinearLayout(mContext);
        addView(layDate);
        layDate.setOrientation(HORIZONTAL);
        LayoutParams layoutParams = (LayoutParams) layDate.getLayoutParams();
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        // A zero height with weight 1 gives the seven cells equal shares of the column height.
        layoutParams.height = 0;
        layoutParams.weight = 1;
        layDate.setLayoutParams(layoutParams);

        RelativeLayout layDay = new RelativeLayout(mContext);
        layDate.addView(layDay);
        layOneDates[index] = layDay;
        layDay.setBackgroundColor(Color.parseColor("#f2f2f2"));
        // Today starts in the selected state until the first refreshSelectedDay call.
        layDay.setSelected(index == 0);
        // Each cell is 21% of the screen width, e.g. 1080 px gives 226 px after truncation.
        int width = (int) (ScreenUtils.getScreenWidth(mContext) * 0.21f);
        layDay.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
        layDay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks only report the index. The visual selection changes only when the host
                // calls refreshSelectedDay.
                mOnCoachOrderDateListener.onClickDay(index);
            }
        });

        LinearLayout layDayText = new LinearLayout(mContext);
        layDay.addView(layDayText);
        layDayText.setId(index + 1);
        layDayText.setOrientation(VERTICAL);
        layDayText.setGravity(Gravity.CENTER);
        layDayText.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        layDayText.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layDayText.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        TextView tvDay = new TextView(mContext);
        layDayText.addView(tvDay);
        tvCourseDays[index] = tvDay;
        tvDay.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        tvDay.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        tvDay.setTextSize(15);
        // These color state lists react to the enabled and selected states that refreshSelectedDay
        // and setCoachRestDayBg set.
        tvDay.setTextColor(mContext.getResources().getColorStateList(R.color.selector_order_coach_date_day_bg));

        TextView tvWeek = new TextView(mContext);
        layDayText.addView(tvWeek);
        tvCourseWeeks[index] = tvWeek;
        tvWeek.setTextSize(12);
        LayoutParams layoutParams1 = (LayoutParams) tvWeek.getLayoutParams();
        layoutParams1.width = LayoutParams.WRAP_CONTENT;
        layoutParams1.height = LayoutParams.WRAP_CONTENT;
        layoutParams1.topMargin = ScreenUtils.dip2px(mContext, 4);
        tvWeek.setLayoutParams(layoutParams1);
        tvWeek.setTextColor(mContext.getResources().getColorStateList(R.color.selector_order_coach_date_week_bg));

        ImageView ivRemind = new ImageView(mContext);
        layDay.addView(ivRemind);
        ivCourseReminds[index] = ivRemind;
        ivRemind.setBackgroundResource(R.drawable.shape_order_coach_choose_date);
        params = (RelativeLayout.LayoutParams) ivRemind.getLayoutParams();
        params.width = ScreenUtils.dip2px(mContext, 22);
        params.height = ScreenUtils.dip2px(mContext, 3);
        params.topMargin = ScreenUtils.dip2px(mContext, 3);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, layDayText.getId());
        ivRemind.setLayoutParams(params);
        // INVISIBLE, unlike GONE, keeps the bar's space, so showing it later does not move the
        // labels.
        ivRemind.setVisibility(INVISIBLE);

        View rightBorder = new View(mContext);
        layDate.addView(rightBorder);
        dateRightBorderViews[index] = rightBorder;
        rightBorder.getLayoutParams().width = 1;
        rightBorder.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        rightBorder.setBackgroundColor(Color.parseColor("#dedede"));
    }

    /**
     * 初始化预约日期
     */
    private void initCoachOrderTime() {
        Calendar calendar = Calendar.getInstance();
        // Calendar weekdays run 1..7, with Sunday = 1.
        int c = calendar.get(Calendar.DAY_OF_WEEK);//周几
        int day = calendar.get(Calendar.DAY_OF_MONTH);//几号
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);//今年

        calendar.set(Calendar.YEAR, year);
        //设置月份
        calendar.set(Calendar.MONTH, month);
        // Gives the number of days in the current month, e.g. 30 for April.
        int maxDay = calendar.getActualMaximum(Calendar.DATE);

        for (int i = 0; i < tvCourseWeeks.length; i++) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            // Maps the weekday to a 0..6 index that wraps around. For a Saturday (c = 7): i = 0
            // gives 6, i = 1 gives 8 % 8 = 0, and i = 2 gives 9 % 8 = 1.
            int weekIndex = c + i;
            if (weekIndex <= 7)
                weekIndex--;
            else
                weekIndex = weekIndex % 8;
            tvCourseWeeks[i].setText(DateUtils.week[weekIndex]);
            // The first two cells show fixed words; only offsets 2..6 show a number from
            // getFormatDay.
            if (i == 0)
                tvCourseDays[i].setText(R.string.time_today);
            else if (i == 1)
                tvCourseDays[i].setText(R.string.time_tomorrow);
            else {
                String show = getFormatDay(day + i, maxDay, month, year);
                tvCourseDays[i].setText(show);
            }
        }
    }

    /**
     * Wraps past the month end and shows a month or year label on the 1st. Calendar months are
     * 0-based, so month + 2 is next month's 1-based number. Example: day 30 in a 31-day May (month
     * 4) at offset 2 gives 32, then 1, then "6" plus the month suffix. In December (month 11) the
     * 1st shows year + 1 plus the year suffix.
     */
    private String getFormatDay(int indexDay, int maxDay, int month, int year) {
        if (indexDay > maxDay) {
            indexDay = indexDay - maxDay;
        }
        if (indexDay == 1 && month == 11) {
            return year + 1 + getResources().getString(R.string.time_year);
        } else if (indexDay == 1) {
            return month + 2 + getResources().getString(R.string.time_month);
        }
        return indexDay + getResources().getString(R.string.time_day);
    }

    /**
     * 刷新当前选中的哪一天
     *
     * @param selectedDay 选中的哪一天
     */
    public void refreshSelectedDay(int selectedDay) {
        for (int i = 0; i < tvCourseDays.length; i++) {
            if (i == selectedDay) {
                layOneDates[i].setSelected(true);

                tvCourseDays[i].setEnabled(true);
                tvCourseWeeks[i].setEnabled(true);
                tvCourseDays[i].setSelected(true);
                tvCourseWeeks[i].setSelected(true);
                // The selected cell hides its right border.
                dateRightBorderViews[i].setVisibility(INVISIBLE);
            } else {
                layOneDates[i].setSelected(false);

                // A cached rest day that is not selected has its labels disabled. Other days only
                // lose the selected state.
                if (mCacheCoachRestDays.contains(i)) {
                    tvCourseDays[i].setEnabled(false);
                    tvCourseWeeks[i].setEnabled(false);
                } else {
                    tvCourseDays[i].setSelected(false);
                    tvCourseWeeks[i].setSelected(false);
                }
                dateRightBorderViews[i].setVisibility(VISIBLE);
            }
        }

        // Stored so that setCoachRestDayBg can tell whether a marked day is the selected one.
        mSelectedDay = selectedDay;
    }

    /**
     * 设置当天的背景
     *
     * @param allDayIndex 周期重复的某一天
     * @param isAllRest   是否周期整体休息
     */
    public void setCoachRestDayBg(int allDayIndex, boolean isAllRest) {
        // Calling with index 0 starts a new marking pass and drops rest days cached by the last
        // pass, so callers must go from index 0 upward.
        if (allDayIndex == 0)
            mCacheCoachRestDays.clear();
        // A rest day that is not selected is disabled at once. The selected one is only cached, so
        // its selected look stays until it is deselected.
        if (mSelectedDay != allDayIndex) {
            if (isAllRest) {
                tvCourseDays[allDayIndex].setEnabled(false);
                tvCourseWeeks[allDayIndex].setEnabled(false);
            }
        } else {
            if (isAllRest)
                mCacheCoachRestDays.add(allDayIndex);
        }
    }

    /**
     * day is the 0..6 cell index; the bar is hidden with INVISIBLE so the layout does not shift.
     */
    public void refreshCourseRemind(int day, boolean isHasCourse) {
        if (isHasCourse) {
            ivCourseReminds[day].setVisibility(VISIBLE);
        } else {
            ivCourseReminds[day].setVisibility(INVISIBLE);
        }
    }

    public void setDateClickListener(OnCoachOrderDateListener onCoachOrderDateListener) {
        mOnCoachOrderDateListener = onCoachOrderDateListener;
    }

    /**
     * 左侧选择日期的监听
     */
    public interface OnCoachOrderDateListener {

        /**
         * 点击哪天
         *
         * @param day 点击哪天
         */
        void onClickDay(int day);
    }
}
