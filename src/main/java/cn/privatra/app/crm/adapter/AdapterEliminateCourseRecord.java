/*
 * Shows lesson consumption records in one of two row styles, picked once by the type passed to the
 * constructor. The month-sorted style adds a card name and a lesson count on a white background,
 * while the normal style shows a total count on a selector background. Records arrive through
 * notifyData, which replaces the list, and notifyMoreData, which appends a page. getView inflates
 * the layout for the style and caches child views in a ViewHolder tag. It binds the avatar, name
 * and time common to both styles, then the style-specific fields.
 */
package cn.privatra.app.crm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.crm.model.ItemEliminateCourseRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * CRM 消课记录适配器
 */

public class AdapterEliminateCourseRecord extends BaseAdapter{

    public static final int TYPE_ITEM_SORT_MONTH = 1;//按月份排序

    public static final int TYPE_ITEM_NORMAL = 2;//普通列表项

    private List<ItemEliminateCourseRecord> mItems;

    private Context mContext;

    /**
     * Holds TYPE_ITEM_SORT_MONTH or TYPE_ITEM_NORMAL; both the inflation branch and the binding
     * branch read it, so it must equal one of the two constants for rows to be built.
     */
    private int mItemType;


    public AdapterEliminateCourseRecord(Context context,int type) {
        mContext = context;
        mItems = new ArrayList<>();

        mItemType = type;
    }


    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemEliminateCourseRecord getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            if(mItemType == TYPE_ITEM_SORT_MONTH){
                convertView = View.inflate(mContext, R.layout.item_eliminate_cource_record_sort_month, null);

                viewHolder.layItem = (RelativeLayout) convertView.findViewById(R.id.ry_all_item);
                viewHolder.ivUserHead = (ImageView) convertView.findViewById(R.id.rv_member_avatar);
                viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_member_name);
                viewHolder.tvCardName = (TextView) convertView.findViewById(R.id.tv_card_name);
                viewHolder.tvUserTime = (TextView) convertView.findViewById(R.id.tv_together_time);

                viewHolder.tvCancelCourseTimes = (TextView) convertView.findViewById(R.id.tv_cancel_course_times);
            }else if(mItemType == TYPE_ITEM_NORMAL){
                // The normal layout never looks up tvCardName, so that holder field stays null for
                // this style; the card name is only bound in the month-sorted branch.
                convertView = View.inflate(mContext, R.layout.item_eliminate_cource_record_normal, null);

                viewHolder.layItem = (RelativeLayout) convertView.findViewById(R.id.ry_all_item);
                viewHolder.ivUserHead = (ImageView) convertView.findViewById(R.id.rv_member_avatar);
                viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_member_name);
                viewHolder.tvUserTime = (TextView) convertView.findViewById(R.id.tv_together_time);
                viewHolder.tvCancelCourseTimes = (TextView) convertView.findViewById(R.id.tv_cancel_course_times);
            }
            convertView.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) convertView.getTag();

        ItemEliminateCourseRecord item = getItem(position);

        ImageUtils.loadImage(mContext, item.userHeadUrl, viewHolder.ivUserHead, R.drawable.default_avatar);
        viewHolder.tvUserName.setText(item.userName);
        // A time of 0 marks a record with no lesson consumed yet and shows that text instead;
        // otherwise the time uses the localized date pattern followed by two spaces and
        // hours:minutes.
        viewHolder.tvUserTime.setText(item.time==0 ? mContext.getString(R.string.txt_coach_eliminate_course_record_not_eliminate_course):DateUtils.formatDate(item.time, mContext.getString(R.string.time_format_date)+"  HH:mm"));

        if(mItemType == TYPE_ITEM_SORT_MONTH){
            // Limits the card name to half the screen width, recomputed from ScreenUtils on every
            // bind.
            viewHolder.tvCardName.setMaxWidth(ScreenUtils.getScreenWidth(mContext)/2);
            viewHolder.layItem.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            viewHolder.tvCardName.setText(item.cardName);
            // The count is formatted into the per-month template here, while the normal style
            // below puts the same field into the total-count template.
            viewHolder.tvCancelCourseTimes.setText(String.format(mContext.getString(R.string.txt_coach_eliminate_course_record_eliminate_count), item.cancelCourseTimes));
        }else if(mItemType == TYPE_ITEM_NORMAL){
            viewHolder.layItem.setBackgroundResource(R.drawable.selector_list_view_item_bg);
            viewHolder.tvCancelCourseTimes.setText(String.format(mContext.getString(R.string.txt_coach_eliminate_course_record_total_count), item.cancelCourseTimes));
        }


        return convertView;
    }

    /**
     * Replaces all records; items must not be null because it is passed straight to addAll.
     */
    public void notifyData(List<ItemEliminateCourseRecord> items){
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends a page only when it holds at least one record, so a null or empty page causes no
     * redraw.
     */
    public void notifyMoreData(List<ItemEliminateCourseRecord> moreItems){
        if(moreItems != null && moreItems.size() > 0){
            mItems.addAll(moreItems);
            notifyDataSetChanged();
        }
    }

    class ViewHolder {
        RelativeLayout layItem;
        ImageView ivUserHead;
        TextView tvUserName;
        TextView tvCardName;
        TextView tvUserTime;
        TextView tvCancelCourseTimes;


    }
}
