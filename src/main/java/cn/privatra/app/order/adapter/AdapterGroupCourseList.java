/*
 * Binds a list of group-course items to rows of the item_group_course layout for a ListView, in
 * one of two page modes fixed at construction: Manage shows booked and limit counts, while Order
 * shows a reminder toggle. Callers replace the whole list through notifyDataSetChanged(List) or
 * empty it with clearAdapterData. getView reuses recycled rows through a ViewHolder kept in the
 * view tag and resets each per-row setting it changes, because a recycled row still carries the
 * previous item's state. In Order mode the reminder state of each course is kept through SPUtils
 * under an "id&&courseTypeValue" key, and the shared OnRemindListener toggles that key together
 * with the matching record in DBGroupCourseRemindUtils.
 */
package cn.privatra.app.order.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.crm.model.ItemGroupCourseDay;
import cn.privatra.app.order.model.ItemGroupCourse;
import cn.privatra.app.order.model.ItemGroupCourseLabel;
import cn.privatra.app.order.util.DBGroupCourseRemindUtils;
import cn.privatra.app.order.view.ViewGroupCourseDateCircle;
import cn.privatra.app.order.view.ViewGroupCourseLabel;

import java.util.ArrayList;
import java.util.List;

/**
 * 内容 : 团体课页面中部团体课上课列表ListView的适配器
 */

public class AdapterGroupCourseList extends BaseAdapter {

    /**
     * Context used to inflate rows, read string resources and convert dp to pixels.
     */
    private Context mContext;
    /**
     * Backing list owned by the adapter; it is created once and afterwards only cleared and
     * refilled, so callers' items are copied in rather than their list kept.
     */
    private List<ItemGroupCourse> mItems;
    /**
     * Chooses Manage or Order binding in getView; any other value gets neither the booking counts
     * nor the reminder setup.
     */
    private ItemGroupCourseDay.GroupCoursePageType mPageType;
    /**
     * One listener shared by every row's reminder icon; it finds its row through the position tag
     * set in getView.
     */
    private OnRemindListener mOnRemindListener;

    /**
     * Starts with an empty list, so the ListView shows nothing until notifyDataSetChanged(List) is
     * called.
     */
    public AdapterGroupCourseList(Context context, ItemGroupCourseDay.GroupCoursePageType pageType) {
        mContext = context;
        mItems = new ArrayList<ItemGroupCourse>();
        mPageType = pageType;
        mOnRemindListener = new OnRemindListener();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemGroupCourse getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds or reuses a row, then binds in order: mode-specific views, text fields, course type
     * icon, labels, status colours, and last the top and bottom spacing that depends on the row's
     * place in the list.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        // 1-1.初始化View
        if (convertView == null) {
            holder = new ViewHolder();
            // Lookups below run once per newly inflated row; the ViewHolder keeps the results so
            // recycled rows skip findViewById.
            view = View.inflate(mContext, R.layout.item_group_course, null);
            holder.layRoot = (LinearLayout) view.findViewById(R.id.lay_group_course_item_root);
            // 1-2.查找top blank id
            holder.topBlankView = view.findViewById(R.id.lay_group_course_item_top_blank);
            // 1-3.查找时间圆圈 id
            holder.circleView = (ViewGroupCourseDateCircle) view.findViewById(R.id.lay_group_course_item_circle);
            // 1-4.查找ID
            holder.flLabel = (FlowLayout) view.findViewById(R.id.fl_group_course_item_label);
            holder.tvName = (TextView) view.findViewById(R.id.iv_group_course_item_name);
            holder.tvStartTime = (TextView) view.findViewById(R.id.tv_group_course_item_start_time);
            holder.tvDuration = (TextView) view.findViewById(R.id.tv_group_course_item_duration);
            holder.tvCoachName = (TextView) view.findViewById(R.id.tv_group_course_item_coach_name);
            holder.ivStatus = (ImageView) view.findViewById(R.id.iv_group_course_item_status);
            holder.ivType = (ImageView) view.findViewById(R.id.iv_group_course_item_type);
            holder.ivRemind = (ImageView) view.findViewById(R.id.iv_group_course_item_remind_setting);
            holder.layOrderStatusView = view.findViewById(R.id.lay_group_course_item_ordered);
            holder.tvOrderedPersonCount = (TextView) view.findViewById(R.id.tv_group_course_item_ordered_count);
            holder.tvOrderStatus = (TextView) view.findViewById(R.id.tv_group_course_item_ordered_status);
            holder.tvOrderLimit = (TextView) view.findViewById(R.id.tv_group_course_item_ordered_limit);
            // 1-5.Set
            view.setTag(holder);
        } else {
            // A recycled row already carries its ViewHolder in the tag, which is read back below
            // for both branches.
            view = convertView;
        }

        // 2.绑定数据
        holder = (ViewHolder) view.getTag();
        ItemGroupCourse itemData = getItem(position);
        // 2-1.时间和Data相关
        if (mPageType == ItemGroupCourseDay.GroupCoursePageType.Manage) { // 团体课管理页面
            // Manage mode shows the booked count and a limit text built from a string-resource
            // format with enableOrderLimitPersonCount.
            holder.layOrderStatusView.setVisibility(View.VISIBLE); // 预约显示
            holder.ivRemind.setVisibility(View.GONE); // 提醒隐藏
            holder.tvOrderedPersonCount.setText(String.valueOf(getItem(position).hasOrderedPersonCount)); // 已约人数
            holder.tvOrderLimit.setText(String.format(mContext.getString(R.string.txt_group_course_list_item_limit_person), getItem(position).enableOrderLimitPersonCount));
        } else if (mPageType == ItemGroupCourseDay.GroupCoursePageType.Order) { // 团体课预约页面
            holder.ivRemind.setVisibility(View.VISIBLE); // 提醒显示
            holder.layOrderStatusView.setVisibility(View.GONE); // 预约隐藏
            // Reminder key joins course id and course type value, e.g. id 15 and type value 2 give
            // "15&&2"; OnRemindListener builds the same format, so both must change together.
            String key = String.format("%s&&%s", itemData.id, itemData.courseType.courseTypeValue);
            String spValue = SPUtils.getInstance().getString(key, "");
            // An empty or missing value means no reminder; any non-empty value (the listener
            // writes "open") marks the icon selected.
            if (TextUtils.isEmpty(spValue)) { // 没有设置课程提醒
                holder.ivRemind.setSelected(false);
            } else { // 已经设置课程提醒
                // When a reminder is set, each bind also re-saves the reminder record from the
                // current item data, so name, coach and times in the database follow what the list
                // shows.
                holder.ivRemind.setSelected(true);
                // 如果已经选中,则将数据更新进去
                String cName = itemData.name;
                String cCoachName = itemData.coachName;
                // Times are built as "<dayTime> HH:mm:00", e.g. startHourTime "09:30" becomes
                // "<dayTime> 09:30:00"; the day value uses midnight of the same day.
                String cStartTimeString = String.format("%s %s:00", itemData.dayTime, itemData.startHourTime);
                String cEndTimeString = String.format("%s %s:00", itemData.dayTime, itemData.endHourTime);
                String cDayString = String.format("%s 00:00:00", itemData.dayTime);
                // DateUtils returns milliseconds; dividing by 1000 gives seconds, stored as int
                // for the database call.
                int cStartTimeInt = (int) (DateUtils.stingIntoTimestamp(cStartTimeString) / 1000);
                int cEndTimeInt = (int) (DateUtils.stingIntoTimestamp(cEndTimeString) / 1000);
                int cDayInt = (int) (DateUtils.stingIntoTimestamp(cDayString) / 1000);

                DBGroupCourseRemindUtils.getInstance().saveScheduleTableOrderedCourse(cName, cCoachName, cStartTimeInt, cEndTimeInt, cDayInt, itemData.id, itemData.courseType.courseTypeValue);
            }
            // The position is stored on the icon so the shared listener can find this row's item;
            // it is rewritten on every bind because recycled icons move between positions.
            holder.ivRemind.setTag(R.id.id_view_position_tag, position);
            holder.ivRemind.setOnClickListener(mOnRemindListener);
        }
        // These text fields are set in every mode on every bind, overwriting whatever a recycled
        // row showed.
        holder.tvStartTime.setText(itemData.startHourTime);
        holder.tvName.setText(itemData.name);
        holder.tvDuration.setText(itemData.duration);
        holder.tvCoachName.setText(itemData.coachName);
        // 2-2.课程类型
        ItemGroupCourse.CourseType courseType = getItem(position).courseType;
        if (courseType == ItemGroupCourse.CourseType.GroupCourse) { // 团体课
            holder.ivType.setImageResource(R.drawable.ic_group_course_type_group);
        } else if (courseType == ItemGroupCourse.CourseType.NormalCourse) { // 非团体课
            holder.ivType.setImageResource(R.drawable.ic_group_course_type_normal);
        }
        // 2-3.标签
        List<ItemGroupCourseLabel> itemGroupCourseLabels = getItem(position).itemGroupCourseLabels;
        // Cleared first because a recycled FlowLayout still holds the previous item's label views.
        holder.flLabel.removeAllViews();
        // Null and empty label lists both hide the FlowLayout so it takes no space.
        if (itemGroupCourseLabels == null || itemGroupCourseLabels.size() == 0) { // 无标签
            holder.flLabel.setVisibility(View.GONE);
        } else { // 有标签
            holder.flLabel.setVisibility(View.VISIBLE);
            // A new label view is created per label on each bind; HasOrder gets white text on its
            // own background, Normal light grey, and any other type, including null, the
            // in-between style.
            for (int i = 0; i < itemGroupCourseLabels.size(); i++) {
                ViewGroupCourseLabel labelView = new ViewGroupCourseLabel(mContext);
                holder.flLabel.addView(labelView);
                labelView.setLabelContent(itemGroupCourseLabels.get(i).name);
                ItemGroupCourseLabel.LabelType type = itemGroupCourseLabels.get(i).type;
                if (type == ItemGroupCourseLabel.LabelType.HasOrder) { // 已经预约
                    labelView.setBackgroundResource(R.drawable.shape_group_course_item_label_bg_has_order);
                    labelView.setTextColor(Color.WHITE);
                } else if (type == ItemGroupCourseLabel.LabelType.Normal) {
                    labelView.setBackgroundResource(R.drawable.shape_group_course_item_label_bg_normal);
                    labelView.setTextColor(Color.parseColor("#b2b2b2"));
                } else { // 预约Between普通
                    labelView.setBackgroundResource(R.drawable.shape_group_course_item_label_bg_between_has_order_and_normal);
                    labelView.setTextColor(Color.parseColor("#656565"));
                }

            }
        }
        // 2-4.状态
        ItemGroupCourse.CourseStatus status = itemData.courseStatus;
        {
            // 默认显示状态图标
            holder.ivStatus.setVisibility(View.VISIBLE);
            // Each status picks an icon and one colour shared by the date circle and start time;
            // UnShow hides the icon, which is why visibility is reset to VISIBLE just above for
            // recycled rows.
            if (status == ItemGroupCourse.CourseStatus.UnShow) {
                holder.ivStatus.setVisibility(View.GONE);
                holder.circleView.setCircleColor(Color.parseColor("#b2b2b2"));
                holder.tvStartTime.setTextColor(Color.parseColor("#b2b2b2"));
            } else if (status == ItemGroupCourse.CourseStatus.HasCancel) {
                holder.ivStatus.setImageResource(R.drawable.ic_group_course_status_has_cancel);
                holder.circleView.setCircleColor(Color.parseColor("#979797"));
                holder.tvStartTime.setTextColor(Color.parseColor("#979797"));
            } else if (status == ItemGroupCourse.CourseStatus.CourseIng) {
                holder.ivStatus.setImageResource(R.drawable.ic_group_course_status_ing);
                holder.circleView.setCircleColor(Color.parseColor("#1984e8"));
                holder.tvStartTime.setTextColor(Color.parseColor("#1984e8"));
            } else if (status == ItemGroupCourse.CourseStatus.HasFull) {
                holder.ivStatus.setImageResource(R.drawable.ic_group_course_status_has_full);
                holder.circleView.setCircleColor(Constant.BASE_COLOR_1);
                holder.tvStartTime.setTextColor(Constant.BASE_COLOR_1);
            } else if (status == ItemGroupCourse.CourseStatus.OrderEnd) {
                holder.ivStatus.setImageResource(R.drawable.ic_group_course_status_order_end);
                holder.circleView.setCircleColor(Constant.BASE_COLOR_1);
                holder.tvStartTime.setTextColor(Constant.BASE_COLOR_1);
            } else if (status == ItemGroupCourse.CourseStatus.EnableOrder) {
                holder.ivStatus.setImageResource(R.drawable.ic_group_course_status_ordering);
                holder.circleView.setCircleColor(Color.parseColor("#7ed321"));
                holder.tvStartTime.setTextColor(Color.parseColor("#7ed321"));
            } else if (status == ItemGroupCourse.CourseStatus.UnStartOrder) {
                holder.ivStatus.setImageResource(R.drawable.ic_group_course_status_disable_order);
                holder.circleView.setCircleColor(Color.parseColor("#898989"));
                holder.tvStartTime.setTextColor(Color.parseColor("#898989"));
            } else if (status == ItemGroupCourse.CourseStatus.HasEnd) {
                holder.ivStatus.setImageResource(R.drawable.ic_group_course_status_has_end);
                holder.circleView.setCircleColor(Color.parseColor("#979797"));
                holder.tvStartTime.setTextColor(Color.parseColor("#979797"));
            } else if (status == ItemGroupCourse.CourseStatus.UnNeedOrder) {
                holder.ivStatus.setImageResource(R.drawable.ic_group_course_status_un_need_order);
                holder.circleView.setCircleColor(Color.parseColor("#7ed321"));
                holder.tvStartTime.setTextColor(Color.parseColor("#7ed321"));
            }
        }
        // 设置最后一个的view底部间距
        // RelativeLayout的布局参数
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.layRoot.getLayoutParams();
        // Only the last row gets a 7dp bottom margin and every other row is reset to 0, so a
        // recycled former last row loses it; with 5 items only position 4 gets 7dp.
        layoutParams.bottomMargin = position == getCount() - 1 ? ScreenUtils.dip2px(mContext, 7) : 0;
        // top blank和时间圆圈,设置topMargin的动态距离 --- 第一个的距离间隔是12dp,其余7dp
        if (position == 0) { // 第一个
            // 1.top blank view --- 顶部blankView
            ViewGroup.LayoutParams topBlankParams = holder.topBlankView.getLayoutParams();
            // The first row gets 12dp of top blank and circle margin, all others 7dp; both
            // branches set the values because the row may come recycled from another position.
            topBlankParams.height = ScreenUtils.dip2px(mContext, 12);

            // 2.time circle view --- 顶部时间圆圈
            LinearLayout.LayoutParams timeCircleParams = (LinearLayout.LayoutParams) holder.circleView.getLayoutParams();
            timeCircleParams.topMargin = ScreenUtils.dip2px(mContext, 12);
        } else { // 其余几个
            // 1.top blank view
            ViewGroup.LayoutParams topBlankParams = holder.topBlankView.getLayoutParams();
            topBlankParams.height = ScreenUtils.dip2px(mContext, 7);

            // 2.time circle view --- 时间圆圈
            LinearLayout.LayoutParams timeCircleParams = (LinearLayout.LayoutParams) holder.circleView.getLayoutParams();
            timeCircleParams.topMargin = ScreenUtils.dip2px(mContext, 7);
        }

        return view;
    }

    /**
     * 通知适配器刷新
     *
     * @param group 课程数据
     */
    public void notifyDataSetChanged(List<ItemGroupCourse> group) {
        // Copies the given items into the adapter's own list, replacing the previous ones, then
        // refreshes through BaseAdapter; a null list throws from addAll.
        mItems.clear();
        mItems.addAll(group);
        super.notifyDataSetChanged();
    }

    /**
     * 清空空间和数据
     */
    public void clearAdapterData() {
        // Empties the list and refreshes, leaving the ListView with no rows.
        mItems.clear();
        super.notifyDataSetChanged();
    }

    /**
     * 提醒设置监听器内部类
     */
    private class OnRemindListener implements View.OnClickListener {

        /**
         * Toggles the clicked row's reminder: checks the global reminder switch, rebuilds the same
         * key and times as getView, then either saves or cancels the record and flips the stored
         * key.
         */
        @Override
        public void onClick(View v) {
            // The global switch counts as on when never set; when it is off, a toast explains and
            // nothing is changed.
            boolean scheduleTableCloseCourseRemind = SPUtils.getInstance().getBoolean("schedule_table_remind_switch", true);
            if (!scheduleTableCloseCourseRemind) { // 如果没有开启课程提醒
                ToastUtils.show(R.string.toast_group_course_list_not_open_course_remind);
                return;
            }
            // Position comes from the tag written in getView and indexes the current mItems.
            int position = (int) v.getTag(R.id.id_view_position_tag);
            ItemGroupCourse itemData = mItems.get(position);
            String name = itemData.name;
            String coachName = itemData.coachName;
            // Must match the key format in getView, or the icon state and this toggle would read
            // different entries.
            String key = String.format("%s&&%s", itemData.id, itemData.courseType.courseTypeValue);
            // 提前确定好内容
            String cStartTimeString = String.format("%s %s:00", itemData.dayTime, itemData.startHourTime);
            String cEndTimeString = String.format("%s %s:00", itemData.dayTime, itemData.endHourTime);
            String cDayString = String.format("%s 00:00:00", itemData.dayTime);
            int cStartTimeInt = (int) (DateUtils.stingIntoTimestamp(cStartTimeString) / 1000);
            int cEndTimeInt = (int) (DateUtils.stingIntoTimestamp(cEndTimeString) / 1000);
            int cDayInt = (int) (DateUtils.stingIntoTimestamp(cDayString) / 1000);

            // 确定值
            String spRemindValue = SPUtils.getInstance().getString(key, "");
            // No stored value: save the database record, then write "open" so the next bind shows
            // the icon selected.
            if (TextUtils.isEmpty(spRemindValue)) { // 没有设置课程提醒
                DBGroupCourseRemindUtils.getInstance().saveScheduleTableOrderedCourse(name, coachName, cStartTimeInt, cEndTimeInt, cDayInt, itemData.id, itemData.courseType.courseTypeValue);
                ToastUtils.show(String.format(mContext.getString(R.string.toast_group_course_list_set_course_remind), coachName, "<" + name + ">"));
                SPUtils.getInstance().putString(key, "open");
                // The no-argument BaseAdapter refresh re-binds rows so the icon's selected state
                // follows the new stored value.
                notifyDataSetChanged();
            } else { // 已经设置课程提醒
                // Cancel removes the record by course id and then deletes the key, so the next
                // bind shows the icon unselected.
                DBGroupCourseRemindUtils.getInstance().cancelScheduleTableOrderedCourse(itemData.id);
                SPUtils.getInstance().removeString(key);
                ToastUtils.show(String.format(mContext.getString(R.string.toast_group_course_list_cancel_course_remind), coachName, "<" + name + ">"));
                notifyDataSetChanged();
            }
        }
    }

    /**
     * 团体课列表View的ViewHolder
     */
    class ViewHolder {

        /**
         * Child views found once at inflation and reused on each bind of the same row view.
         */
        LinearLayout layRoot; // 根布局
        View topBlankView; // 顶部间距
        ViewGroupCourseDateCircle circleView; // 圆圈
        TextView tvName; // 课程名
        FlowLayout flLabel; // 标签
        TextView tvStartTime; // 开始时间
        TextView tvDuration; // 时间间隔
        TextView tvCoachName; // 教练姓名
        ImageView ivStatus; // 课程状态
        ImageView ivType; // 课程类型
        ImageView ivRemind; // 课程提醒
        View layOrderStatusView; // 预约包View -- 管理页面独有
        TextView tvOrderedPersonCount; // 预约人数
        TextView tvOrderStatus; // 预约状态
        TextView tvOrderLimit; // 名额限制 --- 管理员管理页面独有
    }
}
