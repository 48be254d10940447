/*
 * Builds, in code, a one-week date strip: seven equal columns, each with a weekday name, a day
 * number and a small reminder dot, then a grey divider and a sliding cursor bar along the bottom.
 * setSevenDaysDateText fills the columns from the timestamps that
 * ItemGroupCourseDay.parseCourseDates returns and selects a column. setSelectedDayViewBg recolours
 * the columns through their selected state and moves the cursor, and setGroupCourseRemindDay reads
 * that selection to decide which dots show. A tapped column only reports its index to
 * OnDateViewListener, so the listener decides whether the selection moves.
 * updateSelectedGroupCourseDateView tells callers whether a date falls before, inside or after the
 * shown week.
 */
package cn.privatra.app.order.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.crm.model.ItemGroupCourseDay;

import java.util.ArrayList;
import java.util.List;

/**
 * description：团队课一周日期布局
 */

public class ViewGroupCourseDateOneWeek extends RelativeLayout implements View.OnClickListener{

    private Context mContext;
    /**
     * Per-column views indexed 0 to 6 from left to right; the same index addresses mDates and the
     * hasReminds list.
     */
    private TextView[] tvWeeks;
    private TextView[] tvDays;
    private ViewGroupCourseDateCircle[] layRemindCircles;
    /**
     * Timestamps of the shown week; it starts empty and is replaced as a whole by
     * setSevenDaysDateText.
     */
    private List<Long> mDates;
    private OnDateViewListener mOnDateViewListener;

    public ViewGroupCourseDateOneWeek(Context context) {
        this(context, null);
    }

    public ViewGroupCourseDateOneWeek(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here. initVariable must run before initView, because initView
     * stores each column's views into the arrays that initVariable allocates.
     */
    public ViewGroupCourseDateOneWeek(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVariable();
        initView();
    }

    private void initVariable(){
        mContext = getContext();

        tvWeeks = new TextView[7];
        tvDays = new TextView[7];
        layRemindCircles = new ViewGroupCourseDateCircle[7];
        mDates = new ArrayList<>();
    }

    /**
     * 初始化view
     */
    private void initView(){

        // 包裹日期的外视图对象
        LinearLayout linearLayoutOutterGroupCourseDateView = new LinearLayout(mContext);
        // The view is added before its layout params are touched, because addView supplies default
        // params and getLayoutParams is non-null only after that; the whole strip is then fixed at
        // 53dp tall.
        addView(linearLayoutOutterGroupCourseDateView);
        linearLayoutOutterGroupCourseDateView.setOrientation(LinearLayout.VERTICAL);
        linearLayoutOutterGroupCourseDateView.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        linearLayoutOutterGroupCourseDateView.getLayoutParams().height = ScreenUtils.dip2px(mContext, 53);

        // 特指出七天日期的内嵌线性布局对象
        LinearLayout linearLayoutInnerGroupCourseDateView = new LinearLayout(mContext);
        linearLayoutOutterGroupCourseDateView.addView(linearLayoutInnerGroupCourseDateView);
        linearLayoutInnerGroupCourseDateView.setOrientation(LinearLayout.HORIZONTAL);
        ((LinearLayout.LayoutParams)linearLayoutInnerGroupCourseDateView.getLayoutParams()).width = LinearLayout.LayoutParams.WRAP_CONTENT;
        ((LinearLayout.LayoutParams)linearLayoutInnerGroupCourseDateView.getLayoutParams()).height = 0;
        ((LinearLayout.LayoutParams)linearLayoutInnerGroupCourseDateView.getLayoutParams()).weight = 1;
        // Zero height with weight 1 lets the row of columns take all of the 53dp except the 1px
        // divider added below it.
        linearLayoutInnerGroupCourseDateView.setLayoutParams(linearLayoutInnerGroupCourseDateView.getLayoutParams());

        // 添加填充线性布局对象的7个团队课日期布局
        for(int i=0; i<7; i++){
            // Each column is one seventh of the screen width, the same step that
            // setSelectedDayViewBg uses to move the cursor.
            addOneGroupCourseDateView(linearLayoutInnerGroupCourseDateView, i);
        }

        // 分割线
        View vBottom = new View(mContext);
        linearLayoutOutterGroupCourseDateView.addView(vBottom);
        vBottom.getLayoutParams().height = 1;
        vBottom.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        vBottom.setBackgroundColor(Color.parseColor("#e7e7e7"));



        // Second child of this RelativeLayout, pinned to the bottom edge. getCursorView finds the
        // cursor as child 0 of child 1, so inserting other views ahead of either one would break
        // that lookup.
        LinearLayout linearLayout = new LinearLayout(mContext);
        addView(linearLayout);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        // RelativeLayout supplies RelativeLayout.LayoutParams as defaults, which is what makes
        // this cast and addRule valid.
        LayoutParams linearLayoutParams = (LayoutParams) linearLayout.getLayoutParams();
        linearLayoutParams.height = LayoutParams.WRAP_CONTENT;
        linearLayoutParams.width = LayoutParams.MATCH_PARENT;
        linearLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        linearLayout.setLayoutParams(linearLayoutParams);

        View v = new View(mContext);
        linearLayout.addView(v);
        // The cursor is one column wide; afterwards only its left margin changes, which slides it
        // under the selected column.
        v.getLayoutParams().width = ScreenUtils.getScreenWidth(mContext)/7;
        v.getLayoutParams().height = ScreenUtils.dip2px(mContext, 2.5f);
        v.setBackgroundResource(R.color.group_course_cursor);

    }

    /**
     * 添加团队课日期布局
     * @param linearLayout
     * @param position
     */
    private void addOneGroupCourseDateView(LinearLayout linearLayout, int position){

        LinearLayout linearLayoutGroupCourseDate = new LinearLayout(mContext);
        linearLayoutGroupCourseDate.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(linearLayoutGroupCourseDate);
        linearLayoutGroupCourseDate.setGravity(Gravity.CENTER_HORIZONTAL);
        // Integer division: on a 1080px-wide screen each column is 154px, leaving 2px unused at
        // the right edge.
        linearLayoutGroupCourseDate.getLayoutParams().width = ScreenUtils.getScreenWidth(mContext)/7;
        linearLayoutGroupCourseDate.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;

        // This spacer and the one below each have weight 1, so the height left after the two texts
        // and the 9dp dot holder is split evenly above and between the texts.
        View viewPaddingTop = new View(mContext);
        linearLayoutGroupCourseDate.addView(viewPaddingTop);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)viewPaddingTop.getLayoutParams();
        layoutParams.width = ScreenUtils.dip2px(mContext, 10);
        layoutParams.height = 0;
        layoutParams.weight = 1;
        viewPaddingTop.setLayoutParams(layoutParams);

        TextView tvWeek = new TextView(mContext);
        linearLayoutGroupCourseDate.addView(tvWeek);
        tvWeek.setGravity(Gravity.CENTER_HORIZONTAL);
        tvWeek.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tvWeek.setTextColor(createColorStateList());
        tvWeek.setTextSize(12);
        tvWeeks[position] = tvWeek;
        // Column 0 starts selected, matching the cursor's starting left margin of 0.
        tvWeeks[position].setSelected(position == 0);

        // 中间填充view
        View viewPfill = new View(mContext);
        linearLayoutGroupCourseDate.addView(viewPfill);
        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams)viewPfill.getLayoutParams();
        layoutParams1.width = ScreenUtils.dip2px(mContext, 10);
        layoutParams1.height = 0;
        layoutParams1.weight = 1;
        viewPfill.setLayoutParams(layoutParams1);


        TextView tvDay = new TextView(mContext);
        linearLayoutGroupCourseDate.addView(tvDay);
        tvDay.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams)tvDay.getLayoutParams();
        layoutParams2.width = LayoutParams.WRAP_CONTENT;
        layoutParams2.height = LayoutParams.WRAP_CONTENT;
        tvDay.setLayoutParams(layoutParams2);
        tvDay.setTextColor(createColorStateList());
        tvDay.setTextSize(16);

        tvDays[position] = tvDay;
        tvDays[position].setSelected(position == 0);


        LinearLayout linearLayoutOutterCircle = new LinearLayout(mContext);
        linearLayoutGroupCourseDate.addView(linearLayoutOutterCircle);
        linearLayoutOutterCircle.setGravity(Gravity.CENTER);
        linearLayoutOutterCircle.setOrientation(LinearLayout.VERTICAL);
        ((LinearLayout.LayoutParams)linearLayoutOutterCircle.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
        ((LinearLayout.LayoutParams)linearLayoutOutterCircle.getLayoutParams()).height = ScreenUtils.dip2px(mContext, 9);

        // Reminder dot, hidden until setGroupCourseRemindDay shows it; its fixed 9dp holder
        // reserves the same space whether the dot is visible or not.
        ViewGroupCourseDateCircle groupCourseDateCircle = new ViewGroupCourseDateCircle(mContext);
        linearLayoutOutterCircle.addView(groupCourseDateCircle);
        groupCourseDateCircle.setVisibility(View.GONE);
        groupCourseDateCircle.setRadius(2);
        LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) groupCourseDateCircle.getLayoutParams();
        layoutParams3.width = ScreenUtils.dip2px(mContext, 4);
        layoutParams3.height = ScreenUtils.dip2px(mContext, 4);
        // Integer division halves the converted pixel value and drops any odd remainder.
        layoutParams3.bottomMargin = ScreenUtils.dip2px(mContext, 5.5f)/2;
        groupCourseDateCircle.setLayoutParams(layoutParams3);
        layRemindCircles[position] = groupCourseDateCircle;

        // The tag carries the column index that onClick reads back and forwards.
        linearLayoutGroupCourseDate.setTag(position);
        linearLayoutGroupCourseDate.setOnClickListener(this);

    }

    /**
     * 生成一个颜色选择器
     * @return
     */
    private ColorStateList createColorStateList(){

        // ColorStateList uses the first state set that matches, so the selected entry must come
        // first. The empty set matches every state and supplies the normal colour.
        int[]   colors = new int[]{ContextCompat.getColor(mContext, R.color.group_course_tab_text_selected),
                ContextCompat.getColor(mContext, R.color.group_course_tab_text_normal)};
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_selected};
        states[1] = new int[]{};

        return new ColorStateList(states, colors);
    }

    private View getCursorView(){
        // Depends on the child order built in initView: child 1 is the bottom row, and its child 0
        // is the cursor.
        return ((LinearLayout)this.getChildAt(1)).getChildAt(0);
    }

    @Override
    public void onClick(View v) {

        // The tag is the boxed Integer set in addOneGroupCourseDateView. Nothing is reselected
        // here, so the listener, which must be set before the first tap, has to call
        // setSelectedDayViewBg or updateSelectedGroupCourseDateView to move the highlight.
        int position = (int)v.getTag();
        mOnDateViewListener.onClickDateView(position);
    }

    /**
     * 设置显示七天的日期文本值
     * @param timeStamp 时间戳日期
     * @param currentSelectedDate 用来标记的日期（如果找到它包含在所显示的七天里面，那么默认选择它为选择的日期）
     */
    public void setSevenDaysDateText(long timeStamp, long currentSelectedDate){

        // The parsed list may hold at most seven entries, because each index addresses the fixed
        // seven-element view arrays.
        mDates = ItemGroupCourseDay.parseCourseDates(timeStamp);

        int index = -1;
        for(int i=0; i<mDates.size(); i++){

            tvWeeks[i].setText(DateUtils.getWeek2(mContext, mDates.get(i)));

            // 设置日期的天数
            String dayString = DateUtils.formatDate(mDates.get(i), "dd");
            tvDays[i].setText(dayString);

            // All dots are hidden whenever the week changes; setGroupCourseRemindDay must be
            // called again to show them for the new dates.
            layRemindCircles[i].setVisibility(View.GONE);

            // The Long from the list is unboxed, so values are compared rather than references; if
            // several entries match, the last one wins.
            if(currentSelectedDate == mDates.get(i)){
                index = i;
            }
        }

        // 默认展示的是当前周的第一天的日期
        if(index == -1){
            // When the marked date is not in this week, column 0 is selected.
            index = 0;
        }

        setSelectedDayViewBg(index);
    }

    /**
     * 设置选中日期的view的背景
     * @param index
     */
    public void setSelectedDayViewBg(int index){

        // Selection drives the text colour through the state list from createColorStateList; an
        // index outside 0 to 6 leaves every column unselected.
        for(int i=0; i<tvDays.length; i++){
            tvDays[i].setSelected(i == index);
            tvWeeks[i].setSelected(i == index);
        }

        // 游标宽度
        int cursorWidth = ScreenUtils.getScreenWidth(mContext)/7;
        View v = getCursorView();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
        // Example: on a 1080px screen, index 3 gives 154 × 3 = 462px, which puts the cursor under
        // the fourth column.
        layoutParams.leftMargin = (cursorWidth)*index;
        v.setLayoutParams(layoutParams);
    }

    /**
     * 设置已经设置提醒的团课日期
     * @param hasReminds
     */
    public void setGroupCourseRemindDay(List<Boolean> hasReminds){

        // day是不是被选择上了
        int selecetdDay = -1;
        // The selection is read back from the view state, so call this only after the selection
        // for the current week has been set.
        for(int j=0; j<tvDays.length; j++){
            if(tvDays[j].isSelected()){
                selecetdDay = j;
                break;
            }
        }

        // hasReminds needs at least seven entries, matched to columns by index. The selected
        // column never shows a dot, even when its day has a reminder.
        for(int i=0; i<layRemindCircles.length; i++){
            if(hasReminds.get(i) == true){
                if(selecetdDay != -1 && selecetdDay == i){
                    layRemindCircles[i].setVisibility(View.GONE);
                }else{
                    layRemindCircles[i].setVisibility(View.VISIBLE);
                }
            }else{
                layRemindCircles[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * 更新选择的日期布局：并返回当前的日期是否在周内
     * @param currSelectedDate 当前选择的日期
     */
    public WeekDateCompareResult updateSelectedGroupCourseDateView(long currSelectedDate){
        // Needs a non-empty mDates, i.e. setSevenDaysDateText has already run; contains and
        // indexOf compare Long values.
        if(mDates.contains(currSelectedDate)){

            int index = mDates.indexOf(currSelectedDate);
            if(index != -1){
                setSelectedDayViewBg(index);
            }
            return WeekDateCompareResult.BetweenWeek;
        }else {
            // The first and last entries act as the week's lower and upper bounds. A value
            // strictly between them that equals no entry still counts as BetweenWeek, and the
            // selection is then left unchanged.
            if (currSelectedDate > mDates.get(mDates.size() - 1)) {
                return WeekDateCompareResult.BiggerThanWeekMaxDay;
            } else if (currSelectedDate < mDates.get(0)) {
                return WeekDateCompareResult.LessThanWeekMinDay;
            } else {
                return WeekDateCompareResult.BetweenWeek;
            }
        }
    }

    /**
     * 获取七天日期列表
     * @return
     */
    public List<Long> getDates(){
        // Returns the field itself, not a copy, so callers share the same list instance with this
        // view.
        return mDates;
    }

    /**
     * 日期文本视图被点击的监听事件
     * @param onDateViewListener
     */
    public void setDateViewClickListener(OnDateViewListener onDateViewListener){
        mOnDateViewListener = onDateViewListener;
    }


    /**
     * Receives the tapped column index, 0 to 6, from onClick.
     */
    public interface OnDateViewListener{

        void onClickDateView(int clickPosition);

    }

    /*-----相关枚举-----*/
    public enum WeekDateCompareResult{
        BetweenWeek,                // 再一周内的日期
        LessThanWeekMinDay,         // 比一周内最小的日期还小
        BiggerThanWeekMaxDay,       // 比一周内最大的日期还大
    }
}
