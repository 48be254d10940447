/*
 * Shows one list row per membership-manager entry: avatar, user name, latest maintenance date, and
 * a statistics table with today, month and total columns under the filter day and month headers.
 * notifyData sets the filter date and replaces the entries, while notifyMoreData appends a
 * non-empty page. Each row reuses its table rows when the recycled view already holds the same
 * number of them, and otherwise clears and inflates them. One measured label height sets both the
 * top margin of the first line and the bottom margin of the last table row.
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
import cn.privatra.app.crm.model.ItemDirectorMemberShipManage;
import cn.privatra.app.crm.model.ItemDirectorStoreStatisticsSingleData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AdapterDirectorMemberShipManage extends BaseAdapter {
    private Context mContext;
    private List<ItemDirectorMemberShipManage> mItems;
    /**
     * The filter date is shown in each header as MM-dd, and mCalender mirrors it to supply the
     * month.
     */
    private long mFilterDate;
    private Calendar mCalender;

    public AdapterDirectorMemberShipManage(Context context) {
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
    public ItemDirectorMemberShipManage getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder vH;
        if (convertView == null) {
            vH = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_director_manage_describe, null);
            vH.ivMembershipAvatar = (ImageView) convertView.findViewById(R.id.rv_member_avatar);
            vH.tvMembershipName = (TextView) convertView.findViewById(R.id.tv_member_name);
            vH.tvTimeLatestMaintenance = (TextView) convertView.findViewById(R.id.tv_time);
            vH.layMembershipTop = (LinearLayout) convertView.findViewById(R.id.ly_first_part);
            vH.layMembershipDescribeDetail = (LinearLayout) convertView.findViewById(R.id.ly_second_part);
            vH.tvMembershipDetailDescribe = (TextView) convertView.findViewById(R.id.tv_height);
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
        // Adds 1 because Calendar.MONTH counts from 0.
        vH.tvCurrentMonth.setText(DateUtils.getMonthStringRes(mCalender.get(Calendar.MONTH) + 1));// current month
        // Measured on the tv_height label and reused for both margins below.
        int targetTextViewHeight = getViewMeasureHeight(vH.tvMembershipDetailDescribe);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vH.layMembershipTop.getLayoutParams();
        // With 11dp as 22px, 24dp as 48px and a measured height of 30px, the margin is 22 - (24 -
        // 15) = 13px.
        params.setMargins(0, ScreenUtils.dip2px(mContext, 11) - (ScreenUtils.dip2px(mContext, 24) / 2
                - targetTextViewHeight / 2)
                , 0, 0);
        vH.layMembershipTop.setLayoutParams(params);

        ItemDirectorMemberShipManage manageBean = getItem(position);
        vH.tvMembershipName.setText(manageBean.memberShipManageUserName);
        // The date slot gets the never-maintained text when lastCancelCourseTime is 0, or else
        // that time formatted by time_format_date; both go through the same maintenance format
        // string.
        vH.tvTimeLatestMaintenance.setText(String.format(mContext
                .getString(R.string.txt_director_manage_membership_latest_maintenance_date)
                , manageBean.lastCancelCourseTime == 0 ? mContext
                        .getString(R.string.txt_director_manage_membership_latest_maintenance_never)
                : DateUtils.formatDate(manageBean.lastCancelCourseTime
                        , mContext.getString(R.string.time_format_date))));
        ImageUtils.loadImage(mContext, manageBean.memberShipManageUserAvatar, vH.ivMembershipAvatar
                , R.drawable.default_avatar);
        List<ItemDirectorStoreStatisticsSingleData> itemList = manageBean.singleList;
        View convertView1;
        // On a size mismatch, the old rows are removed and new ones are inflated for the list.
        boolean isSameSize = vH.layMembershipDescribeDetail.getChildCount() == itemList.size();
        if (!isSameSize) {
            vH.layMembershipDescribeDetail.removeAllViews();
        }
        ItemDirectorStoreStatisticsSingleData target;
        LinearLayout ly_all_item;
        TextView tv_column_first_data, tv_column_second_data, tv_column_third_data, tv_column_last_data;
        // For an entry with 3 statistics and a recycled view holding 3 rows, all three rows are
        // rebound in place. If the view held 4 rows, all are removed and 3 new ones are inflated.
        for (int j = 0; j < itemList.size(); j++) {
            target = itemList.get(j);
            if (isSameSize && vH.layMembershipDescribeDetail.getChildAt(j) != null) {
                convertView1 = vH.layMembershipDescribeDetail.getChildAt(j);
            } else {
                convertView1 = View.inflate(mContext, R.layout.item_director_manage_describe_one, null);
                vH.layMembershipDescribeDetail.addView(convertView1);
            }
            ly_all_item = (LinearLayout) convertView1.findViewById(R.id.ly_all_item);
            tv_column_first_data = (TextView) convertView1.findViewById(R.id.tv_column_first_data);
            tv_column_second_data = (TextView) convertView1.findViewById(R.id.tv_column_second_data);
            tv_column_third_data = (TextView) convertView1.findViewById(R.id.tv_column_third_data);
            tv_column_last_data = (TextView) convertView1.findViewById(R.id.tv_column_last_data);
            tv_column_first_data.setText(target.statisticsName);
            tv_column_second_data.setText(target.todayCount);
            // Only the count columns take the entry's textColor; the name column keeps the
            // layout's color.
            tv_column_second_data.setTextColor(target.textColor);
            tv_column_third_data.setText(target.currentMonthCount);
            tv_column_third_data.setTextColor(target.textColor);
            tv_column_last_data.setText(target.totalCount);
            tv_column_last_data.setTextColor(target.textColor);
            // The bottom margin goes on the last row only, using the height measured above, so the
            // table's spacing mirrors the first line's top margin.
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
     * Sets the date before the items so the refresh renders the new headers. datas must not be
     * null, because addAll would throw after the list was cleared.
     */
    public void notifyData(List<ItemDirectorMemberShipManage> datas, long filterDate) {
        mFilterDate = filterDate;
        mCalender.setTimeInMillis(mFilterDate);
        mItems.clear();
        mItems.addAll(datas);
        notifyDataSetChanged();
    }

    public void notifyMoreData(List<ItemDirectorMemberShipManage> datas) {
        // A null or empty page changes nothing and triggers no refresh.
        if (datas != null && datas.size() > 0) {
            mItems.addAll(datas);
            notifyDataSetChanged();
        }
    }

    /**
     * UNSPECIFIED specs give the view's natural height even before layout; the 0 size is ignored
     * in that mode.
     */
    private int getViewMeasureHeight(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                , View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /**
     * Caches the views of one row; it is stored in the row's tag on first inflation and read back
     * on reuse.
     */
    class ViewHolder {
        ImageView ivMembershipAvatar;
        TextView tvMembershipName, tvTimeLatestMaintenance, tvMembershipDetailDescribe, tvToday, tvCurrentMonth;
        LinearLayout layMembershipTop;
        LinearLayout layMembershipDescribeDetail;
        View topBlankView;
    }
}
