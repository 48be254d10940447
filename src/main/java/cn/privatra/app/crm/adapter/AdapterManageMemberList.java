/*
 * Backs a member list view: it keeps its own list of member records, which is either replaced or
 * extended page by page, and binds each record into a recycled row. Each row shows an avatar, a
 * name, a focus-grade icon, gender, birthday, app-user and due flags, a masked phone number, one
 * timestamp and label chips. The role pair given at construction picks which focus grade is shown,
 * and the order type passed with the latest data picks which timestamp is shown. Tapping a row's
 * call icon reports that row's position to the listener supplied at construction.
 * updateSingleItemStatus edits or removes one record in place after an outside change and redraws.
 */
package cn.privatra.app.crm.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.crm.model.ItemManageMember;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.model.ManageOrderType;
import cn.privatra.app.crm.view.MemberLabelView;

import java.util.ArrayList;
import java.util.List;

public class AdapterManageMemberList extends BaseAdapter {

    private Context mContext;
    private List<ItemManageMember> mItems;
    /**
     * Set by notifyDataChange and by a non-empty notifyMoreDataChange; getView compares it with
     * ManageOrderType values to choose the time field, and it stays 0 until one of those calls.
     */
    private int mOrderType;//根据Item类型设置时间
    private OnItemCallListener mOnItemCallListener;
    /**
     * A single instance is created in the constructor and attached to every row's call icon; it
     * learns which row was tapped from the icon's position tag.
     */
    private OnItemCallClickListener mItemCallClickListener;
    private ItemUser.RoleType mSourceUserRole;
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;

    public interface OnItemCallListener {
        void onCallListener(int position);
    }

    /**
     * The two roles are fixed for the adapter's lifetime and decide which focus grade getView
     * displays; the list starts empty until notifyDataChange fills it.
     */
    public AdapterManageMemberList(Context context, ItemUser.RoleType role, ItemMemberListRelatedType.MemberRole memberRole, OnItemCallListener onItemCallListener) {
        mContext = context;
        mItems = new ArrayList<>();
        mOnItemCallListener = onItemCallListener;
        mItemCallClickListener = new OnItemCallClickListener();
        this.mSourceUserRole = role;
        this.mTargetMemberRole = memberRole;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemManageMember getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change when a row is removed or the list is
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Views are looked up only when a new row is inflated and are cached in the holder via
        // setTag; recycled rows reuse that holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_manage_member, null);
            holder.ivCall = (ImageView) convertView.findViewById(R.id.iv_member_ship_maintenance_call);
            holder.ivAvatar = (RoundedImageView) convertView.findViewById(R.id.iv_manage_member_item_avatar);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_manage_member_item_name);
            holder.ivFocus = (ImageView) convertView.findViewById(R.id.iv_manage_member_item_focus);
            holder.tvBirthdayFlag = (TextView) convertView.findViewById(R.id.tv_manage_member_item_birthday_tag);
            holder.tvAppUserFlag = (TextView) convertView.findViewById(R.id.tv_manage_member_item_app_user_tag);
            holder.ivGender = (ImageView) convertView.findViewById(R.id.iv_manage_member_item_member_gender_tag);
            holder.tvDueFlag = (TextView) convertView.findViewById(R.id.tv_manage_member_item_due_tag);
            holder.tvPhone = (TextView) convertView.findViewById(R.id.tv_manage_member_item_phone);
            holder.tvTimeType = (TextView) convertView.findViewById(R.id.tv_manage_member_item_time_type);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_manage_member_item_time);
            holder.flTag = (FlowLayout) convertView.findViewById(R.id.fl_manage_member_item_tags);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rows are recycled, so each bind must set or hide every view below, or values from the
        // member previously shown in this row would remain.
        ItemManageMember item = getItem(position);


        ImageUtils.loadImage(mContext, item.avatar, holder.ivAvatar, R.drawable.default_avatar);
        holder.tvName.setText(item.realName);

        //关注等级
        ItemMemberListRelatedType.FocusGrade level;
        // When this check passes, the shared focusGrade is shown; otherwise the member's
        // personalFocusGrade is shown.
        if (ItemMemberListRelatedType.isDirectorToManageAllMember(mSourceUserRole
                , mTargetMemberRole)) {
            level = item.focusGrade;
        } else {
            level = item.personalFocusGrade;
        }

        if (level == ItemMemberListRelatedType.FocusGrade.Low) {
            holder.ivFocus.setImageResource(R.drawable.ic_manage_member_focus_low);
        } else if (level == ItemMemberListRelatedType.FocusGrade.Normal) {
            holder.ivFocus.setImageResource(R.drawable.ic_manage_member_focus_normal);
        } else if (level == ItemMemberListRelatedType.FocusGrade.High) {
            holder.ivFocus.setImageResource(R.drawable.ic_manage_member_focus_high);
        } else {
            holder.ivFocus.setImageResource(R.drawable.ic_manage_member_focus_low);
        }

        //会员性别
        if (item.gender == ItemManageMember.UserGender.Male) {//0,未填写；1,男；2,女
            holder.ivGender.setVisibility(View.VISIBLE);
            holder.ivGender.setImageResource(R.drawable.ic_member_gender_male);

        } else if (item.gender == ItemManageMember.UserGender.Female) {
            holder.ivGender.setVisibility(View.VISIBLE);
            holder.ivGender.setImageResource(R.drawable.ic_member_female);
        } else if (item.gender == ItemManageMember.UserGender.UnKnown) {
            holder.ivGender.setVisibility(View.GONE);
        }


        if (item.isTodayBirthday) {
            holder.tvBirthdayFlag.setVisibility(View.VISIBLE);
            // Label text followed by the birthday as month-day, for example the birthday label
            // then "05-17".
            holder.tvBirthdayFlag.setText(String.format("%s%s"
                    , mContext.getString(R.string.txt_manage_list_time_type_birthday)//生日
                    , DateUtils.formatDate(item.birthdayDate, "MM-dd")));
        } else {
            holder.tvBirthdayFlag.setVisibility(View.GONE);

        }
        holder.tvAppUserFlag.setVisibility(item.isAppUser ? View.VISIBLE : View.GONE);


        //0，普通状态，1即将到期，2，已过期
        if (item.isDue == 1) {
            holder.tvDueFlag.setVisibility(View.VISIBLE);

            holder.tvDueFlag.setText(mContext.getString(R.string.txt_membership_maintenance_member_list_time_tag_due_soon));

        } else if (item.isDue == 2) {
            holder.tvDueFlag.setVisibility(View.VISIBLE);

            holder.tvDueFlag.setText(mContext.getString(R.string.txt_membership_maintenance_member_list_time_tag_has_due));
        } else {
            holder.tvDueFlag.setVisibility(View.GONE);

        }

        setPhoneNumber(holder.tvPhone, item.userPhone);
        String timeType = "";
        String time = "";

        // Sign-in orders show lastSignTime as a date; recently added and added-this-month show
        // addTime with date and time; recent birthday shows birthdayDate as month-day;
        // allotted-this-month shows allotTime; any other order type falls through to
        // lastMaintainTime.
        if (mOrderType == ManageOrderType.RecentlySignIn.orderType
                || mOrderType == ManageOrderType.FarthestSignIn.orderType) {
            timeType = mContext.getString(R.string.txt_manage_list_time_type_sign_in);//签到
            time = formatItemTime(item.lastSignTime, R.string.time_format_date);
        } else if (mOrderType == ManageOrderType.RecentlyAdd.orderType
                || mOrderType == ManageOrderType.AddThisMonth.orderType) {
            //addTime
            timeType = mContext.getString(R.string.txt_manage_list_time_type_add);//添加
            time = formatItemTime(item.addTime, R.string.time_format_date_and_time);

        } else if (mOrderType == ManageOrderType.RecentlyBirthday.orderType) {
            //birthdayDate
            timeType = mContext.getString(R.string.txt_manage_list_time_type_birthday);//生日
            time = formatItemTime(item.birthdayDate, R.string.time_format_date_MM_dd);

        } else if (mOrderType == ManageOrderType.AllotThisMonth.orderType) {//分配
            timeType = mContext.getString(R.string.txt_manage_list_time_type_allot);
            time = formatItemTime(item.allotTime, R.string.time_format_date_and_time);

        } else {//lastMaintainTime//最近维护
            timeType = mContext.getString(R.string.txt_manage_list_time_type_latest_maintenance);
            time = formatItemTime(item.lastMaintainTime, R.string.time_format_date_and_time);
        }
        holder.tvTimeType.setText(timeType);
        holder.tvTime.setText(time);

        // The position is re-tagged on every bind because a recycled icon moves between positions;
        // OnItemCallClickListener reads this tag back.
        holder.ivCall.setTag(R.id.id_view_position_tag, position);
        holder.ivCall.setOnClickListener(mItemCallClickListener);


        // Old chips are cleared first, otherwise a recycled row would keep the previous member's
        // labels as well.
        holder.flTag.removeAllViews();

        if (!TextUtils.isEmpty(item.userLabel)) {
            // Splits on either the full-width or the ASCII comma. For "VIP,，new" this gives "VIP",
            // "" and "new", and the empty piece is skipped, so two chips are added.
            String[] labelStrs = item.userLabel.split("[，,]");

            for (String labelStr : labelStrs) {
                if (!TextUtils.isEmpty(labelStr)) {
                    MemberLabelView memberLabelView = new MemberLabelView(mContext);
                    holder.flTag.addView(memberLabelView);
                    memberLabelView.initTag(labelStr);
                }

            }
        }

        return convertView;
    }

    /**
     * A time of 0 means "not set" and shows the empty placeholder string; any other value is
     * formatted with the pattern read from the given string resource.
     */
    private String formatItemTime(long time, int formatTimeResId) {
        return time == 0 ? mContext.getString(R.string.txt_manage_list_time_empty) : DateUtils.formatDate(time, mContext.getString(formatTimeResId));
    }

    private void setPhoneNumber(TextView tvPhone, String phoneNumber) {
        // A null or empty number hides the phone view entirely.
        if (TextUtils.isEmpty(phoneNumber)) {
            tvPhone.setVisibility(View.GONE);
        } else {
            tvPhone.setVisibility(View.VISIBLE);
            // Keeps only the last four characters, or the whole number if it is shorter. For
            // example "13812345678" gives l = 7 and is shown as "**5678  ", and "123" is shown as
            // "**123  ".
            int l = phoneNumber.length() >= 4 ? phoneNumber.length() - 4 : 0;
            String strPhone = phoneNumber.substring(l, phoneNumber.length());
            tvPhone.setText("**" + strPhone + "  ");
        }
    }

    private class OnItemCallClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Unboxes the Integer that getView stored under this key.
            int position = (int) v.getTag(R.id.id_view_position_tag);
            mOnItemCallListener.onCallListener(position);
        }
    }

    public void notifyDataChange(List<ItemManageMember> items, int orderType) {
        // Replaces the whole list. A null list leaves the adapter empty, and the order type is
        // always updated.
        mOrderType = orderType;
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void notifyMoreDataChange(List<ItemManageMember> items, int orderType) {
        // Appends a further page. The order type changes only when the page is non-empty, and the
        // view is redrawn either way.
        if (items != null && items.size() > 0) {
            mItems.addAll(items);
            mOrderType = orderType;
        }
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    class ViewHolder {
        public ImageView ivCall;
        public RoundedImageView ivAvatar;
        public TextView tvName;
        public ImageView ivFocus;
        public TextView tvBirthdayFlag;
        public TextView tvAppUserFlag;
        public ImageView ivGender;
        public TextView tvDueFlag;
        public TextView tvPhone;
        public TextView tvTimeType;
        public TextView tvTime;
        FlowLayout flTag;

    }

    /**
     * 更新单条数据紧急状态
     *
     * @param position    列表位置
     * @param type        紧急等级
     * @param remarkLabel 标签
     */
    public void updateSingleItemStatus(int position, String type, String remarkLabel, String operation, String userName, String gender) {
        // Returns with no change when there is no data or the position is past the end of the
        // list.
        if (mItems == null || mItems.size() == 0) return;
        if (position > mItems.size() - 1) return;
        if ("unbind".equals(operation)) {
            // Removing a row shifts every later position down by one.
            mItems.remove(position);
            notifyDataSetChanged();
        } else {
            ItemManageMember itemInfo = getItem(position);
            // An empty userName keeps the current name.
            if (!TextUtils.isEmpty(userName)) itemInfo.realName = userName;
            if (!TextUtils.isEmpty(remarkLabel)) {
                // An empty remarkLabel means "leave unchanged", so the sentinel "empty_label" is
                // how labels are cleared to "".
                itemInfo.userLabel = "empty_label".equals(remarkLabel) ? "" : remarkLabel;
            }
            int typeInt = -1;
            if (!TextUtils.isEmpty(type)) {
                // Throws NumberFormatException on non-numeric text. A null or empty type leaves
                // typeInt at -1, so neither grade changes.
                typeInt = Integer.parseInt(type);
            }
            // Codes 0, 1 and 2 set both focusGrade and personalFocusGrade to Low, Normal and High,
            // so the row shows the same grade whichever role is viewing.
            if (typeInt == 0) {
                itemInfo.focusGrade = ItemMemberListRelatedType.FocusGrade.Low;
                itemInfo.personalFocusGrade = ItemMemberListRelatedType.FocusGrade.Low;
            } else if (typeInt == 1) {
                itemInfo.focusGrade = ItemMemberListRelatedType.FocusGrade.Normal;
                itemInfo.personalFocusGrade = ItemMemberListRelatedType.FocusGrade.Normal;
            } else if (typeInt == 2) {
                itemInfo.focusGrade = ItemMemberListRelatedType.FocusGrade.High;
                itemInfo.personalFocusGrade = ItemMemberListRelatedType.FocusGrade.High;
            }
            // "1" means male and "2" female; any other non-null string becomes unknown, which
            // hides the gender icon, and null leaves gender unchanged.
            if ("1".equals(gender)) {
                itemInfo.gender = ItemManageMember.UserGender.Male;
            } else if ("2".equals(gender)) {
                itemInfo.gender = ItemManageMember.UserGender.Female;
            } else if (gender != null) {
                itemInfo.gender = ItemManageMember.UserGender.UnKnown;
            }
            notifyDataSetChanged();
        }
    }
}
