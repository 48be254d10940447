/*
 * Shows the members booked into a group course in a ListView. notifyDateSetChange copies a new
 * member list into the adapter's own list and refreshes the view. getView inflates a row only when
 * no recycled view is given, and caches its text views in a ViewHolder. It then fills in name,
 * phone and booking time, the status with seat number, and a role badge. The badge's background,
 * text color and label depend on the member role.
 */
package cn.privatra.app.order.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.order.model.ItemGroupCourseOrderedMember;

import java.util.ArrayList;
import java.util.List;

/**
 * 团体课详情 -> 已预约会员 ListView适配器
 */
public class AdapterGroupCourseDetailOrderedList extends BaseAdapter {

    private Context mContext;
    private List<ItemGroupCourseOrderedMember> mItems;

    public AdapterGroupCourseDetailOrderedList(Context mContext) {
        this.mContext = mContext;
        // The list starts empty, so nothing shows until notifyDateSetChange is called.
        this.mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemGroupCourseOrderedMember getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the ID, so IDs are not stable when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A holder is built only for a new row; recycled rows already carry theirs as the tag.
        if (convertView == null) {
            ViewHolder holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_group_course_detail_ordered_member, null);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_group_course_detail_ordered_item_name);
            holder.tvPhone = (TextView) convertView.findViewById(R.id.tv_group_course_detail_ordered_item_phone);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_group_course_detail_ordered_item_status);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_group_course_detail_ordered_item_date);
            holder.tvType = (TextView) convertView.findViewById(R.id.tv_group_course_detail_ordered_item_type);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        ItemGroupCourseOrderedMember member = getItem(position);
        holder.tvName.setText(member.name);
        holder.tvPhone.setText(member.phone);
        // The booking time is shown to the minute in the "yyyy-MM-dd HH:mm" pattern.
        holder.tvDate.setText(DateUtils.formatDate(member.orderDate, "yyyy-MM-dd HH:mm"));

        // When status is null, the status view's text and color are not written.
        if (member.status != null) {
            holder.tvStatus.setText(String.format(
                    mContext.getString(R.string.txt_group_course_detail_ordered_status_and_seat_number),
                    mContext.getString(member.status.orderStatusValue),
                    member.seatNumber == 0 ? "无" : member.seatNumber
            ));
            // Cancelled bookings are shown in grey and every other status in green.
            if (member.status == ItemGroupCourseOrderedMember.OrderStatus.HasCancel) {
                holder.tvStatus.setTextColor(Color.parseColor("#5d5d5d"));

            } else {
                holder.tvStatus.setTextColor(Color.parseColor("#7ed321"));
            }
        }

        if (member.memberRole == ItemMemberListRelatedType.MemberRole.Member) {
            holder.tvType.setBackgroundResource(R.drawable.shape_group_course_detail_ordered_item_type_member);
            holder.tvType.setTextColor(Color.parseColor("#3d9cfb"));
            holder.tvType.setText(R.string.txt_group_course_detail_ordered_type_member);

        } else if (member.memberRole == ItemMemberListRelatedType.MemberRole.PotentialMember) {
            holder.tvType.setBackgroundResource(R.drawable.shape_group_course_detail_ordered_item_type_potential_member);
            holder.tvType.setTextColor(ContextCompat.getColor(mContext, R.color.base_orange));
            holder.tvType.setText(R.string.txt_group_course_detail_ordered_type_potential_member);

        } else if (member.memberRole == ItemMemberListRelatedType.MemberRole.PotentialCustomer &&
                member.id != 0) {

            holder.tvType.setBackgroundResource(R.drawable.shape_group_course_detail_ordered_item_type_potential_customer);
            holder.tvType.setTextColor(Color.parseColor("#999999"));
            holder.tvType.setText(R.string.txt_group_course_detail_ordered_type_potential_customer);

        } else {
            // Rows are recycled, so the badge is cleared explicitly; otherwise a previous member's
            // badge would remain.
            holder.tvType.setBackgroundResource(0);
            holder.tvType.setText("");
        }

        return convertView;
    }

    public void notifyDateSetChange(List<ItemGroupCourseOrderedMember> members) {
        // A null list leaves the current rows unchanged, while an empty list clears them. Items
        // are copied into the adapter's own list, so later changes to the caller's list only show
        // after the next call.
        if (members != null) {
            mItems.clear();
            mItems.addAll(members);
            notifyDataSetChanged();
        }
    }

    /**
     * Holds one row's text views so a recycled row needs no findViewById calls.
     */
    class ViewHolder {
        public TextView tvName;
        public TextView tvPhone;
        public TextView tvStatus;
        public TextView tvDate;
        public TextView tvType;
    }
}
