/*
 * Supplies the vertical time axis beside the court grid, one label per time string. Each row's
 * height follows the same cell-height and margin rules as the court rows, so the labels line up
 * with them. The first label is blank. The last row also shows the venue end time, positioned
 * around its bottom edge.
 */
package cn.privatra.app.gym.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.gym.view.ViewGymSiteOrderDate;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:球场竖轴的时间适配器
 */

public class AdapterGymCourtOrderTime extends BaseAdapter {
    private Context mContext;
    /**
     * Start-time labels, one per grid row.
     */
    private List<String> mItems = new ArrayList<>();//时间列表
    /**
     * Chooses half-site or whole-site heights. notifyDataSetChanged(List, String) resets it, so
     * updateCourtType has to be called after a data update.
     */
    private boolean isHalfCourt;//当前是否是半场模式

    class ViewHolder {
        TextView tvCourtOrderTime;
        TextView tvCourtOrderEndTime;
    }

    public AdapterGymCourtOrderTime(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public String getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the holder cached in the row's tag when the row is recycled.
        AdapterGymCourtOrderTime.ViewHolder holder = null;
        if (convertView == null) {
            holder = new AdapterGymCourtOrderTime.ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_gym_court_order_time, null);
            holder.tvCourtOrderTime = (TextView) convertView.findViewById(R.id.tv_court_order_time);
            holder.tvCourtOrderEndTime = (TextView) convertView.findViewById(R.id.tv_court_order_end_time);
            convertView.setTag(holder);
        } else {
            holder = (AdapterGymCourtOrderTime.ViewHolder) convertView.getTag();
        }

        holder.tvCourtOrderTime.setText(getItem(position));

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.tvCourtOrderTime.getLayoutParams();


        // Row 0 uses the bare cell height because the court grid gives row 0 no top margin; every
        // other row adds the margin. For example, a cell height of 60 and a margin of 4 give 60
        // and 64.
        if (position == 0) {//第一个不显示时间
            holder.tvCourtOrderTime.setText("");
            lp.height = isHalfCourt ?
                    mContext.getResources().getDimensionPixelSize(R.dimen.site_order_site_item_half_site_height) :
                    mContext.getResources().getDimensionPixelSize(R.dimen.site_order_site_item_whole_site_height);
        } else {//除去第一个其他值，给予默认的高度设置和对应的间隔设置
            lp.height = isHalfCourt ?
                    mContext.getResources().getDimensionPixelSize(R.dimen.site_order_site_item_half_site_height) +
                            mContext.getResources().getDimensionPixelSize(R.dimen.site_order_item_margin) :
                    mContext.getResources().getDimensionPixelSize(R.dimen.site_order_site_item_whole_site_height) +
                            mContext.getResources().getDimensionPixelSize(R.dimen.site_order_item_margin);
        }

        // The top margin is the row height minus half the end label's measured height, which
        // centers the label on the row's bottom edge. For example, a height of 64 and a label
        // height of 20 give a margin of 54.
        if (position == getCount() - 1) {//最后一个使用结束时间
            holder.tvCourtOrderEndTime.setVisibility(View.VISIBLE);
            holder.tvCourtOrderEndTime.setText(mCourtOfGymEndTime);
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) holder.tvCourtOrderEndTime.getLayoutParams();
            lParams.topMargin = lp.height - ViewGymSiteOrderDate.getViewMeasureHeight(holder.tvCourtOrderEndTime) / 2;
            holder.tvCourtOrderEndTime.setLayoutParams(lParams);
        } else {
            // Hidden explicitly because a recycled row may have been the last row before.
            holder.tvCourtOrderEndTime.setVisibility(View.GONE);
        }

        holder.tvCourtOrderTime.setLayoutParams(lp);
        return convertView;
    }

    /**
     * 场馆的结束时间
     */
    private String mCourtOfGymEndTime;

    /**
     * 更新数据
     */
    public void notifyDataSetChanged(List<String> itemTime, String courtOfGymEndTime) {
        // Whole mode is forced here. A null list keeps the old items, but the end time is still
        // replaced.
        isHalfCourt = false;
        this.mCourtOfGymEndTime = courtOfGymEndTime;
        if (itemTime != null) {
            mItems.clear();
            mItems.addAll(itemTime);
        }
        notifyDataSetChanged();
    }

    /**
     * 更新预订数据类型
     */
    public void updateCourtType(boolean isHalfCourt) {
        // Changes only the row heights; the labels stay the same.
        this.isHalfCourt = isHalfCourt;
        notifyDataSetChanged();
    }
}
