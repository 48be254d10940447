/*
 * Binds director statistics records to list rows for one of three views fixed at construction:
 * people who entered today, newly added members, or monthly private-coach lesson use. Callers pass
 * pages of records to notifySetDataChange to start a fresh list or to notifyMoreData to append,
 * and both trigger a redraw. getView then inflates or reuses a row and caches its child views in a
 * ViewHolder tag. It fills the portrait, name and detail text from whichever record fields belong
 * to the chosen view.
 */
package cn.privatra.app.crm.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.crm.model.ItemDirectorQueryStatisticsRecord;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;

import java.util.ArrayList;
import java.util.List;

/**
 * CRM店长，查看会籍或私教，或私教月统计记录适配器
 */

public class AdapterDirectorQueryStatisticsRecord extends BaseAdapter {
    private Context mContext;
    private List<ItemDirectorQueryStatisticsRecord> mItems;
    /**
     * Fixed for the adapter's life, and getView switches on it to pick which record fields fill
     * each row, so one adapter never mixes row kinds.
     */
    private ItemMemberListRelatedType.DirectorLookMemberType mDirectorLookMemberType;

    public AdapterDirectorQueryStatisticsRecord(Context context, ItemMemberListRelatedType.DirectorLookMemberType lookRecordType) {
        mContext = context;
        mDirectorLookMemberType = lookRecordType;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemDirectorQueryStatisticsRecord getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Only a fresh row is inflated and has its child views looked up; recycled rows already
        // carry the holder in their tag, which is why setTag must run before the getTag below.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = View.inflate(mContext, R.layout.item_director_query_statistics_record, null);

            viewHolder.lyAllRecordItem = (LinearLayout) convertView.findViewById(R.id.ly_all_record_item);
            viewHolder.tvRecordUseTimes = (TextView) convertView.findViewById(R.id.tv_record_times);
            viewHolder.ivRecordUserPortrait = (RoundedImageView) convertView.findViewById(R.id.rv_record_user_head);
            viewHolder.tvRecordUserName = (TextView) convertView.findViewById(R.id.tv_record_user_name);
            viewHolder.tvRecordTime = (TextView) convertView.findViewById(R.id.tv_record_time);

            convertView.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) convertView.getTag();

        ItemDirectorQueryStatisticsRecord item = getItem(position);
        // Only the three listed view types write into the row; for any other value the row keeps
        // whatever the layout or its previous binding left in it.
        switch (mDirectorLookMemberType) {
            case MemberComeToday:
                // 查看今日到店人员
                ImageUtils.loadImage(mContext, item.recordCurrentDayEntrancePersonPortrait, viewHolder.ivRecordUserPortrait, R.drawable.default_avatar);
                viewHolder.tvRecordUserName.setText(TextUtils.isEmpty(item.recordCurrentDayEntrancePersonName) ? "" : item.recordCurrentDayEntrancePersonName);
                // An entrance time of 0 means no entry was recorded, so the no-entry text goes
                // into the entry-time template instead of a date built from the localized
                // month-day pattern plus hours and minutes.
                viewHolder.tvRecordTime.setText(String.format(mContext.getString(R.string.txt_director_query_statistics_record_entry_time), item.recordCurrentDayEntranceTime == 0 ? mContext.getString(R.string.txt_director_query_statistics_record_no_entry_time) : DateUtils.formatDate(item.recordCurrentDayEntranceTime, mContext.getString(R.string.time_format_date_MM_dd) + " HH:mm")));
                break;
            case NewIncreaseMember:
                // 查看新增会员
                ImageUtils.loadImage(mContext, item.recordNewIncreaseMemberPortrait, viewHolder.ivRecordUserPortrait, R.drawable.default_avatar);
                viewHolder.tvRecordUserName.setText(TextUtils.isEmpty(item.recordNewIncreaseMemberName)? "" : item.recordNewIncreaseMemberName);
                // Members without a bound membership get the fixed empty-membership text; bound
                // members get the template filled with the membership name, or with an empty name
                // when it is missing.
                String recordMembershipName = item.recordNewIncreaseMemberIsBindMembership ? String.format(mContext.getString(R.string.txt_director_query_statistics_record_membership_name), TextUtils.isEmpty(item.recordNewIncreaseMembershipName) ? "" : item.recordNewIncreaseMembershipName) : mContext.getString(R.string.txt_director_query_statistics_record_membership_name_empty);
                viewHolder.tvRecordTime.setText(recordMembershipName);
                break;
            case PersonalTrainingEliminateLesson:
                // 查看私教月消课统计
                viewHolder.lyAllRecordItem.setBackgroundResource(R.color.white);
                ImageUtils.loadImage(mContext, item.recordPersonalCoachEliminateCourseCoachPortrait, viewHolder.ivRecordUserPortrait, R.drawable.default_avatar);
                viewHolder.tvRecordUserName.setText(
                        TextUtils.isEmpty(item.recordPersonalCoachEliminateCourseCoachName)
                                ? mContext.getString(R.string.txt_director_query_statistics_record_coach_name_empty)
                                : item.recordPersonalCoachEliminateCourseCoachName);

                viewHolder.tvRecordUseTimes.setVisibility(View.VISIBLE);
                viewHolder.tvRecordUseTimes.setText(mContext.getString(R.string.txt_director_query_statistics_record_use_times, item.recordPersonalCoachEliminateCourseTimes));
                // The member name and lesson time go into one template; a time of 0 leaves the
                // time part blank rather than showing a placeholder, unlike the entry-time case
                // above.
                viewHolder.tvRecordTime.setText(String.format(mContext.getString(R.string.txt_director_query_statistics_record_eliminate_course_member_and_time)
                        , TextUtils.isEmpty(item.recordPersonalCoachEliminateCourseMemberName) ? "" : item.recordPersonalCoachEliminateCourseMemberName
                        , item.recordPersonalCoachEliminateCourseTime == 0 ? "" : DateUtils.formatDate(item.recordPersonalCoachEliminateCourseTime, mContext.getString(R.string.time_format_date) + " HH:mm")));
                break;
        }
        return convertView;
    }

    /**
     * Replaces the whole list; items must not be null since it goes straight to addAll, while an
     * empty list clears every row.
     */
    public void notifySetDataChange(List<ItemDirectorQueryStatisticsRecord> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends a further page; a null or empty page is ignored and triggers no redraw.
     */
    public void notifyMoreData(List<ItemDirectorQueryStatisticsRecord> items) {
        if (items != null && items.size() > 0) {
            mItems.addAll(items);
            notifyDataSetChanged();
        }
    }

    class ViewHolder {
        TextView tvRecordUseTimes;//用课次数
        LinearLayout lyAllRecordItem;
        RoundedImageView ivRecordUserPortrait;//头像
        TextView tvRecordUserName;//相关人名字
        TextView tvRecordTime;//时间
    }
}
