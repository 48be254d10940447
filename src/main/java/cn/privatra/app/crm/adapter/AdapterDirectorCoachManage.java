/*
 * Shows one list row per coach: avatar, nickname, latest course-elimination date, and a table of
 * statistics rows with today, month and total counts. The table sits under the filter day (MM-dd)
 * and the filter month. notifyData sets the filter date and replaces the coaches in one step,
 * while notifyMoreData appends more. The table rows inside a recycled row view are reused when
 * their count matches the new coach's entries and rebuilt otherwise. The top margin of the first
 * line and the bottom margin of the last table row both come from one measured label height.
 */
package cn.privatra.app.crm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.crm.model.ItemDirectorCoachManage;
import cn.privatra.app.crm.model.ItemDirectorStoreStatisticsSingleData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AdapterDirectorCoachManage extends BaseAdapter {
    private Context mContext;
    private List<ItemDirectorCoachManage> mItems;
    /**
     * Shown in every row's header and changed only by notifyData, with mCalender kept in step to
     * supply the month.
     */
    private long mFilterDate;
    private Calendar mCalender;

    public AdapterDirectorCoachManage(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
        mFilterDate = System.currentTimeMillis();
        mCalender = Calendar.getInstance();
        mCalender.setTimeInMillis(mFilterDate);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemDirectorCoachManage getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vH;
        if (convertView == null) {
            vH = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_director_manage_describe, null);
            vH.ivCoachHead = (ImageView) convertView.findViewById(R.id.rv_member_avatar);
            vH.tvCoachName = (TextView) convertView.findViewById(R.id.tv_member_name);
            vH.tvTimeEliminateCourse = (TextView) convertView.findViewById(R.id.tv_time);
            vH.lyFirstLine = (LinearLayout) convertView.findViewById(R.id.ly_first_part);
            vH.layCoachDescribeDetail = (LinearLayout) convertView.findViewById(R.id.ly_second_part);
            vH.tvTargetHeight = (TextView) convertView.findViewById(R.id.tv_height);
            vH.topBlankView = convertView.findViewById(R.id.view_top_blank);
            vH.tvToday = (TextView) convertView.findViewById(R.id.tv_today);
            vH.tvCurrentMonth = (TextView) convertView.findViewById(R.id.tv_current_month);
            convertView.setTag(vH);
        } else {
            vH = (ViewHolder) convertView.getTag();
        }
        // refresh
        vH.topBlankView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        vH.tvToday.setText(String.format("%s"
                , DateUtils.formatDate(mFilterDate, "MM-dd")));// today date
        // Calendar.MONTH is zero-based, so a filter date in March passes 3.
        vH.tvCurrentMonth.setText(DateUtils.getMonthStringRes(mCalender.get(Calendar.MONTH) + 1));// current month

        // Measured once and used for both the first line's top margin and the last table row's
        // bottom margin, so the two stay symmetric.
        int targetTextViewHeight = getViewMeasureHeight(vH.tvTargetHeight);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vH.lyFirstLine.getLayoutParams();
        // With 11dp as 33px, 24dp as 72px and a measured height of 42px, the margin is 33 - (36 -
        // 21) = 18px.
        params.setMargins(0, ScreenUtils.dip2px(mContext, 11) - (ScreenUtils.dip2px(mContext, 24) / 2
                - targetTextViewHeight / 2)
                , 0, 0);
        vH.lyFirstLine.setLayoutParams(params);

        ItemDirectorCoachManage directorCoachManage = getItem(position);
        // refresh basic data
        {
            vH.tvCoachName.setText(directorCoachManage.itemCoach.nickname);
            // A lastCancelCourseTime of 0 shows the empty-state text. Any other value is formatted
            // with the time_format_date pattern and inserted into the date string.
            vH.tvTimeEliminateCourse.setText(directorCoachManage.lastCancelCourseTime == 0
                    ? mContext.getString(R.string.txt_director_manage_coach_latest_eliminate_course_empty)
                    : String.format(mContext.getString(R.string.txt_director_manage_coach_latest_eliminate_course_date)
                    , DateUtils.formatDate(directorCoachManage.lastCancelCourseTime
                            , mContext.getString(R.string.time_format_date))));
            ImageUtils.loadImage(mContext, directorCoachManage.itemCoach.avatar, vH.ivCoachHead
                    , R.drawable.default_avatar);
        }
        // refresh extra data
        List<ItemDirectorStoreStatisticsSingleData> itemList = directorCoachManage.singleList;
        // Child rows are reused only when the recycled view has exactly as many as needed;
        // otherwise existing children are removed and new rows are appended.
        boolean isSameSize = vH.layCoachDescribeDetail.getChildCount() == itemList.size();
        if (!isSameSize) {
            vH.layCoachDescribeDetail.removeAllViews();
        }
        View convertView1;
        ItemDirectorStoreStatisticsSingleData target;
        LinearLayout ly_all_item;
        TextView tv_column_first_data, tv_column_second_data, tv_column_third_data, tv_column_last_data;
        // With an empty singleList no rows are bound, and the block ends up empty, because a
        // recycled block that still has rows fails the size check and is cleared.
        for (int j = 0; j < itemList.size(); j++) {
            target = itemList.get(j);
            if (isSameSize && vH.layCoachDescribeDetail.getChildAt(j) != null) {
                convertView1 = vH.layCoachDescribeDetail.getChildAt(j);
            } else {
                // Rows are appended in list order, so after a clear the block holds exactly one
                // row per entry.
                convertView1 = View.inflate(mContext, R.layout.item_director_manage_describe_one, null);
                vH.layCoachDescribeDetail.addView(convertView1);
            }
            ly_all_item = (LinearLayout) convertView1.findViewById(R.id.ly_all_item);
            tv_column_first_data = (TextView) convertView1.findViewById(R.id.tv_column_first_data);
            tv_column_second_data = (TextView) convertView1.findViewById(R.id.tv_column_second_data);
            tv_column_third_data = (TextView) convertView1.findViewById(R.id.tv_column_third_data);
            tv_column_last_data = (TextView) convertView1.findViewById(R.id.tv_column_last_data);
            tv_column_first_data.setText(target.statisticsName);
            tv_column_second_data.setText(target.todayCount);
            // Each count column takes the entry's own textColor, while the name column keeps the
            // layout's color.
            tv_column_second_data.setTextColor(target.textColor);
            tv_column_third_data.setText(target.currentMonthCount);
            tv_column_third_data.setTextColor(target.textColor);
            tv_column_last_data.setText(target.totalCount);
            tv_column_last_data.setTextColor(target.textColor);
            // Only the last table row gets the bottom margin, using the same formula and measured
            // height as the top margin.
            if (j == itemList.size() - 1) {
                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) ly_all_item.getLayoutParams();
                params1.setMargins(0, 0, 0, ScreenUtils.dip2px(mContext, 11)
                        - (ScreenUtils.dip2px(mContext, 24) / 2 - targetTextViewHeight / 2));
                ly_all_item.setLayoutParams(params1);
            }
        }
        return convertView;
    }

    /**
     * UNSPECIFIED specs let the view report its natural height before it has been laid out; the 0
     * size is ignored in that mode.
     */
    private int getViewMeasureHeight(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                , View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    public void notifyData(List<ItemDirectorCoachManage> datas, long filterDate) {
        // The date is updated before the items so that the getView calls triggered by
        // notifyDataSetChanged already use the new filter day and month.
        mFilterDate = filterDate;
        mCalender.setTimeInMillis(mFilterDate);
        mItems.clear();
        // datas must not be null: addAll would throw NullPointerException after the list had
        // already been cleared.
        mItems.addAll(datas);
        notifyDataSetChanged();
    }

    public void notifyMoreData(List<ItemDirectorCoachManage> datas) {
        // A null or empty page is skipped without a refresh.
        if (datas != null && datas.size() > 0) {
            mItems.addAll(datas);
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the views found on first inflation; it is kept in the row's tag and read back when the
     * row is recycled.
     */
    class ViewHolder {
        ImageView ivCoachHead;
        TextView tvCoachName, tvTimeEliminateCourse, tvTargetHeight, tvToday, tvCurrentMonth;
        LinearLayout lyFirstLine;
        LinearLayout layCoachDescribeDetail;
        View topBlankView;
    }
}
