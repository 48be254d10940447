/*
 * Shows one list row per ItemDirectorStoreStatistics group. Each row has a header with the group
 * name, the query day as MM-dd and the query month, followed by one child row per statistics entry
 * with its today, week, month and total counts. notifyData replaces the groups, notifyMoreData
 * appends to them, and setCurrentQueryDate changes the date the headers show. When a group has
 * more than six entries, the extra rows sit in a collapsible block under an arrow row. The group's
 * isExpand flag, kept in the model, decides whether that block is open each time the row is
 * rebuilt.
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
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.crm.model.ItemDirectorStoreStatistics;
import cn.privatra.app.crm.model.ItemDirectorStoreStatisticsSingleData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AdapterDirectorAllStoreStatistics extends BaseAdapter {
    private Context mContext;
    private List<ItemDirectorStoreStatistics> mItems;
    /**
     * Defaults to the current time; mCalender is kept in step with it so the month header matches
     * the day header.
     */
    private long mQueryDate = System.currentTimeMillis();
    private Calendar mCalender;
    /**
     * Entries at index 6 and above go into the collapsible block, so a group with 7 entries has
     * one hidden row when collapsed.
     */
    private static final int ENABLE_EXPAND_UP_LIMIT_COUNT = 6;

    public AdapterDirectorAllStoreStatistics(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
        mCalender = Calendar.getInstance();
        mCalender.setTimeInMillis(mQueryDate);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemDirectorStoreStatistics getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vH;
        if (convertView == null) {
            vH = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_director_all_store_statistics, null);
            vH.tvProjectName = (TextView) convertView.findViewById(R.id.tv_target_text);
            vH.tvTodayCount = (TextView) convertView.findViewById(R.id.tv_today_count);
            vH.tvCurrentMonthCount = (TextView) convertView.findViewById(R.id.tv_current_month_count);
            vH.tvTitle = (TextView) convertView.findViewById(R.id.tv_header_name);
            vH.lyEachChild = (LinearLayout) convertView.findViewById(R.id.ly_each_record);
            vH.lyEachChildTitle = (LinearLayout) convertView.findViewById(R.id.ly_each_horizon_view);
            vH.topDivider = convertView.findViewById(R.id.view_top_divider);
            vH.bottomDivider = convertView.findViewById(R.id.view_bottom_divider);
            convertView.setTag(vH);
        } else {
            vH = (ViewHolder) convertView.getTag();
        }
        // refresh
        ItemDirectorStoreStatistics statistics = mItems.get(position);
        vH.tvTitle.setText(statistics.statisticsName);// title
        vH.tvTodayCount.setText(DateUtils.formatDate(mQueryDate, "MM-dd"));// today date
        // Calendar.MONTH is zero-based, so March gives 2 and 3 is passed on.
        vH.tvCurrentMonthCount.setText(DateUtils.getMonthStringRes(mCalender.get(Calendar.MONTH) + 1));// current month

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vH.lyEachChildTitle.getLayoutParams();
        // The top margin is 11dp minus the gap between half of 24dp and half the measured label
        // height. With 11dp as 33px, 24dp as 72px and a label 42px tall, it is 33 - (36 - 21) =
        // 18px. A label taller than 24dp makes the margin larger than 11dp.
        params.setMargins(0, ScreenUtils.dip2px(mContext, 11) - (ScreenUtils.dip2px(mContext, 24) / 2
                        - getViewMeasureHeight(vH.tvProjectName) / 2)
                , 0, 0);
        vH.lyEachChildTitle.setLayoutParams(params);
        // data statistics
        addChildView(vH.lyEachChild, mItems.get(position).statisticsData, position);
        // Both dividers are set on every call because a recycled view may still carry the state of
        // another position.
        vH.topDivider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        vH.bottomDivider.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * desc: add child views inside the group view; rows beyond the limit go into an expandable part.
     */
    private void addChildView(LinearLayout ly, List<ItemDirectorStoreStatisticsSingleData> list
            , final int groupPos) {
        // Clearing first keeps rows from a recycled view, which belonged to another group, from
        // piling up.
        ly.removeAllViews();
        // Read once into a final local so the click listener sees the state at bind time; the
        // rebind after a click builds a fresh listener with the new value.
        final boolean isExpand = mItems.get(groupPos).isExpand;
        final LinearLayout lyExpandRoot;
        // The collapsible block exists only for more than six entries. With six or fewer,
        // lyExpandRoot stays null and is never touched, because i never reaches 6 and the last-row
        // check below takes the else branch.
        if (list.size() > ENABLE_EXPAND_UP_LIMIT_COUNT) {
            lyExpandRoot = new LinearLayout(mContext);
            lyExpandRoot.setOrientation(LinearLayout.VERTICAL);
            lyExpandRoot.setVisibility(isExpand ? View.VISIBLE : View.GONE);
        } else {
            lyExpandRoot = null;
        }
        ItemDirectorStoreStatisticsSingleData singleData;
        for (int i = 0; i < list.size(); i++) {
            singleData = list.get(i);
            View convertView = View.inflate(mContext, R.layout.item_director_all_store_statistics_child, null);
            LinearLayout ly_eachChildTitle = (LinearLayout) convertView.findViewById(R.id.ly_each_horizon_view);
            TextView tvTargetText = (TextView) convertView.findViewById(R.id.tv_target_text);
            TextView tvTodayCount = (TextView) convertView.findViewById(R.id.tv_today_count);
            TextView tvCurrentWeekCount = (TextView) convertView.findViewById(R.id.tv_current_week_count);
            TextView tvCurrentMonthCount = (TextView) convertView.findViewById(R.id.tv_current_month_count);
            TextView tvTotalCount = (TextView) convertView.findViewById(R.id.tv_total_count);
            // style
            tvTodayCount.setTextColor(singleData.textColor);
            tvTodayCount.getPaint().setFakeBoldText(true);
            tvTodayCount.setTextSize(14.0f);
            tvCurrentWeekCount.setTextColor(singleData.textColor);
            tvCurrentWeekCount.getPaint().setFakeBoldText(true);
            tvCurrentWeekCount.setTextSize(14.0f);
            tvCurrentMonthCount.setTextColor(singleData.textColor);
            tvCurrentMonthCount.getPaint().setFakeBoldText(true);
            tvCurrentMonthCount.setTextSize(14.0f);
            tvTotalCount.setTextColor(singleData.textColor);
            tvTotalCount.getPaint().setFakeBoldText(true);
            tvTotalCount.setTextSize(14.0f);
            // refresh data
            tvTargetText.setText(singleData.statisticsName);
            tvTodayCount.setText(singleData.todayCount);
            tvCurrentWeekCount.setText(singleData.currentWeekCount);
            tvCurrentMonthCount.setText(singleData.currentMonthCount);
            tvTotalCount.setText(singleData.totalCount);

            // For 8 entries, indexes 0 to 5 go straight into ly and indexes 6 and 7 go into
            // lyExpandRoot.
            if (i >= ENABLE_EXPAND_UP_LIMIT_COUNT) {
                lyExpandRoot.addView(convertView);
            } else {
                ly.addView(convertView);
            }
            // Only the last entry finishes the group: either the collapsible block and its arrow
            // row are appended, or the last visible row gets a bottom margin.
            if (i == list.size() - 1) {
                // This is the same test as list.size() > 6, so lyExpandRoot is non-null here.
                if (list.size() - 1 >= ENABLE_EXPAND_UP_LIMIT_COUNT) {
                    ly.addView(lyExpandRoot);
                    // ly.addView has just given the block default LinearLayout params, which is
                    // why they can be read and sized only after it is added.
                    lyExpandRoot.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lyExpandRoot.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    // bottom of all, like expanded button
                    View bottom = View.inflate(mContext, R.layout.item_director_all_store_statistics_child, null);
                    LinearLayout ly_eachChildTitle_bottom = (LinearLayout) bottom
                            .findViewById(R.id.ly_each_horizon_view);
                    final ImageView ivExpandBottom = (ImageView) bottom.findViewById(R.id.iv_expand);
                    ivExpandBottom.setImageResource(isExpand ? R.drawable.arrow_up : R.drawable.arrow_down);
                    ly_eachChildTitle_bottom.setVisibility(View.GONE);
                    ivExpandBottom.setVisibility(View.VISIBLE);
                    ivExpandBottom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Flips the block at once, then stores the inverse flag in the model.
                            // notifyDataSetChanged makes getView rebuild the group, so the block
                            // and the arrow are drawn again from the stored flag.
                            lyExpandRoot.setVisibility(isExpand ? View.GONE : View.VISIBLE);
                            ivExpandBottom.setImageResource(isExpand ? R.drawable.arrow_up : R.drawable.arrow_down);
                            mItems.get(groupPos).isExpand = !isExpand;
                            AdapterDirectorAllStoreStatistics.this.notifyDataSetChanged();
                        }
                    });
                    ly.addView(bottom);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ly_eachChildTitle.getLayoutParams();
                    // Same margin formula as the header, applied at the bottom and measured on
                    // this row's own label.
                    params.setMargins(0, 0, 0, ScreenUtils.dip2px(mContext, 11)
                            - (ScreenUtils.dip2px(mContext, 24) / 2 - getViewMeasureHeight(tvTargetText) / 2));
                    ly_eachChildTitle.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Measures with UNSPECIFIED width and height so the view reports its natural height even
     * before layout; the size argument 0 is ignored in that mode.
     */
    private int getViewMeasureHeight(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                , View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    public void notifyData(List<ItemDirectorStoreStatistics> datas) {
        // Replaces all groups. datas must not be null, because addAll would throw
        // NullPointerException after the old items were already cleared.
        mItems.clear();
        mItems.addAll(datas);
        notifyDataSetChanged();
    }

    public void notifyMoreData(List<ItemDirectorStoreStatistics> datas) {
        // A null or empty page is ignored and causes no refresh.
        if (datas != null && datas.size() > 0) {
            mItems.addAll(datas);
            notifyDataSetChanged();
        }
    }

    public void setCurrentQueryDate(long queryDate) {
        // Does not call notifyDataSetChanged, so the new date appears only on the next getView,
        // for example after notifyData.
        mQueryDate = queryDate;
        mCalender.setTimeInMillis(mQueryDate);
    }

    /**
     * Caches the header views found on first inflation; it is stored in the row's tag and read
     * back for recycled views.
     */
    class ViewHolder {
        TextView tvProjectName, tvTodayCount, tvCurrentMonthCount, tvTitle;
        LinearLayout lyEachChild, lyEachChildTitle;
        View topDivider, bottomDivider;
    }
}
