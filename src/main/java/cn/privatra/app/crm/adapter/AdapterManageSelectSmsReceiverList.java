/*
 * Backs the SMS receiver picker. getView renders each ItemManageMember with avatar, focus grade,
 * gender, birthday, app-user and due flags, a masked phone, a time column chosen by the current
 * sort order, and comma-separated labels. Selection lives on each item's isSelected field, which
 * selectAll and onItemClick change. Every refresh goes through the overridden
 * notifyDataSetChanged, which recomputes the select-all state and fires both
 * SelectSmsReceiverCallback methods. Data arrives with its sort order through
 * notifyDataSetChanged(List, int) for a new list or notifyDataSetChangedMore for later pages, and
 * getSelectedItems collects the result.
 */
package cn.privatra.app.crm.adapter;

import android.app.Activity;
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
import cn.privatra.app.crm.activity.ActivityManageSelectSmsReceiver;
import cn.privatra.app.crm.model.ItemManageMember;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.model.ManageOrderType;
import cn.privatra.app.crm.view.MemberLabelView;

import java.util.ArrayList;
import java.util.List;

public class AdapterManageSelectSmsReceiverList extends BaseAdapter {
    private ActivityManageSelectSmsReceiver mActivity;
    private ItemUser.RoleType mSourceUserRole;
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;
    private List<ItemManageMember> mItems;
    /**
     * Holds the sort order code that getView compares with ManageOrderType values to choose which
     * timestamp to show. Both data-loading methods set it.
     */
    private int mOrderType;
    /**
     * Called on every refresh, including the first, so it must be non-null from construction.
     */
    private SelectSmsReceiverCallback mCallback;

    public AdapterManageSelectSmsReceiverList(Activity activity, ItemUser.RoleType sourceUserRole, ItemMemberListRelatedType.MemberRole targetMemberRole, SelectSmsReceiverCallback callback) {
        // The cast requires the caller to pass an ActivityManageSelectSmsReceiver; any other
        // Activity throws ClassCastException.
        mActivity = (ActivityManageSelectSmsReceiver) activity;
        mSourceUserRole = sourceUserRole;
        mTargetMemberRole = targetMemberRole;
        mCallback = callback;
        mItems = new ArrayList<>();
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A holder is built only when a row is first inflated and is later read back from the
        // view's tag. Every field below is therefore rebound on each call.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = View.inflate(mActivity, R.layout.item_manage_select_sms_receiver, null);
            viewHolder.ivSelect = (ImageView) convertView.findViewById(R.id.iv_manage_select_sms_receiver_item_select);
            viewHolder.ivAvatar = (RoundedImageView) convertView.findViewById(R.id.iv_manage_select_sms_receiver_item_avatar);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_manage_select_sms_receiver_item_name);
            viewHolder.ivFocus = (ImageView) convertView.findViewById(R.id.iv_manage_select_sms_receiver_item_focus);
            viewHolder.ivGender = (ImageView) convertView.findViewById(R.id.iv_manage_select_sms_receiver_item_gender);
            viewHolder.tvBirthdayFlag = (TextView) convertView.findViewById(R.id.tv_manage_select_sms_receiver_item_birthday);
            viewHolder.tvAppUserFlag = (TextView) convertView.findViewById(R.id.tv_manage_select_sms_receiver_item_app_user_flag);
            viewHolder.tvDueFlag = (TextView) convertView.findViewById(R.id.tv_manage_select_sms_receiver_item_due_flag);
            viewHolder.tvPhone = (TextView) convertView.findViewById(R.id.tv_manage_select_sms_receiver_item_phone);
            viewHolder.tvTimeType = (TextView) convertView.findViewById(R.id.tv_manage_select_sms_receiver_item_time_type);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_manage_select_sms_receiver_item_time);
            viewHolder.flTag = (FlowLayout) convertView.findViewById(R.id.fl_manage_select_sms_receiver_item_tags);

            convertView.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) convertView.getTag();
        ItemManageMember item = getItem(position);
        // 设置头像
        ImageUtils.loadImage(mActivity, item.avatar, viewHolder.ivAvatar, R.drawable.default_avatar);
        // 设置姓名
        viewHolder.tvName.setText(item.realName);
        // 设置关注图标
        ItemMemberListRelatedType.FocusGrade focusGrade = null;
        // 分店总监角色时比较特殊
        if (ItemMemberListRelatedType.isDirectorToManageAllMember(mSourceUserRole, mTargetMemberRole)) {
            focusGrade = item.focusGrade;
        } else {
            focusGrade = item.personalFocusGrade;
        }
        if (focusGrade == ItemMemberListRelatedType.FocusGrade.Low) {
            viewHolder.ivFocus.setImageResource(R.drawable.ic_manage_member_focus_low);
        } else if (focusGrade == ItemMemberListRelatedType.FocusGrade.Normal) {
            viewHolder.ivFocus.setImageResource(R.drawable.ic_manage_member_focus_normal);
        } else if (focusGrade == ItemMemberListRelatedType.FocusGrade.High) {
            viewHolder.ivFocus.setImageResource(R.drawable.ic_manage_member_focus_high);
        } else {
            viewHolder.ivFocus.setImageResource(R.drawable.ic_manage_member_focus_low);
        }
        // 设置性别
        if (item.gender == ItemManageMember.UserGender.Male) {
            viewHolder.ivGender.setVisibility(View.VISIBLE);
            viewHolder.ivGender.setImageResource(R.drawable.ic_member_gender_male);
        } else if (item.gender == ItemManageMember.UserGender.Female) {
            viewHolder.ivGender.setVisibility(View.VISIBLE);
            viewHolder.ivGender.setImageResource(R.drawable.ic_member_female);
        } else if (item.gender == ItemManageMember.UserGender.UnKnown) {
            viewHolder.ivGender.setVisibility(View.GONE);
        }
        // 设置生日信息
        if (item.isTodayBirthday) {
            viewHolder.tvBirthdayFlag.setVisibility(View.VISIBLE);
            // Shows the birthday label followed by the date formatted as month and day.
            viewHolder.tvBirthdayFlag.setText(String.format("%s%s", mActivity.getString(R.string.txt_manage_list_time_type_birthday), DateUtils.formatDate(item.birthdayDate, "MM-dd")));
        } else {
            viewHolder.tvBirthdayFlag.setVisibility(View.GONE);
        }
        // 设置app用户信息
        viewHolder.tvAppUserFlag.setVisibility(item.isAppUser ? View.VISIBLE : View.GONE);
        // 设置到期时间
        if (item.isDue == 1) {
            viewHolder.tvDueFlag.setVisibility(View.VISIBLE);
            viewHolder.tvDueFlag.setText(mActivity.getString(R.string.txt_membership_maintenance_member_list_time_tag_due_soon));
        } else if (item.isDue == 2) {
            viewHolder.tvDueFlag.setVisibility(View.VISIBLE);
            viewHolder.tvDueFlag.setText(mActivity.getString(R.string.txt_membership_maintenance_member_list_time_tag_has_due));
        } else {
            viewHolder.tvDueFlag.setVisibility(View.GONE);
        }
        //设置电话号码 后4位
        setPhoneNumber(viewHolder.tvPhone, item.userPhone);
        // 设置时间type
        String timeTypeStr = "";
        String timeStr = "";
        // 根据当前选择的排序方式设置信息
        // 签到时间类型
        if (mOrderType == ManageOrderType.RecentlySignIn.orderType || mOrderType == ManageOrderType.FarthestSignIn.orderType) {
            timeTypeStr = mActivity.getString(R.string.txt_manage_list_time_type_sign_in);
            timeStr = formatItemTime(item.lastSignTime, R.string.time_format_date);
        } else if (mOrderType == ManageOrderType.RecentlyAdd.orderType || mOrderType == ManageOrderType.AddThisMonth.orderType) { // 录入时间类型
            timeTypeStr = mActivity.getString(R.string.txt_manage_list_time_type_add);
            timeStr = formatItemTime(item.addTime, R.string.time_format_date_and_time);
        } else if (mOrderType == ManageOrderType.RecentlyBirthday.orderType) {// 会员生日类型
            timeTypeStr = mActivity.getString(R.string.txt_manage_list_time_type_birthday);
            timeStr = formatItemTime(item.birthdayDate, R.string.time_format_date_MM_dd);
        } else if (mOrderType == ManageOrderType.AllotThisMonth.orderType) { // 分配时间类型
            timeTypeStr = mActivity.getString(R.string.txt_manage_list_time_type_allot);
            timeStr = formatItemTime(item.allotTime, R.string.time_format_date_and_time);
        } else {// 默认显示最近维护类型
            timeTypeStr = mActivity.getString(R.string.txt_manage_list_time_type_latest_maintenance);
            timeStr = formatItemTime(item.lastMaintainTime, R.string.time_format_date_and_time);
        }
        // 显示选中时间和时间类型
        viewHolder.tvTimeType.setText(timeTypeStr);
        viewHolder.tvTime.setText(timeStr);

        // 设置选中状态
        viewHolder.ivSelect.setImageResource(item.isSelected ? R.drawable.ic_send_sms_to_person_selected : R.drawable.ic_send_sms_to_person_not_selected);

        // 设置标签
        viewHolder.flTag.removeAllViews();
        String tips = item.userLabel;
        if (!TextUtils.isEmpty(tips)) {
            // Splits on either a full-width or an ASCII comma. Example: "a,b，,c" yields a, b, an
            // empty piece and c, and the empty piece is skipped below.
            String[] tipArrays = tips.split("[，,]");
            for (String tipInfo : tipArrays) {
                if (!TextUtils.isEmpty(tipInfo)) {
                    // The tag view is added to the FlowLayout before initTag fills in its text.
                    MemberLabelView tagView = new MemberLabelView(mActivity);
                    viewHolder.flTag.addView(tagView);
                    tagView.initTag(tipInfo);
                }
            }
        }

        return convertView;
    }

    private String formatItemTime(long time, int timeFormatRsId) {
        // A time of 0 counts as absent and shows txt_manage_list_time_empty. Otherwise the time is
        // formatted with the pattern read from the given string resource.
        return time == 0 ? mActivity.getString(R.string.txt_manage_list_time_empty) : DateUtils.formatDate(time, mActivity.getString(timeFormatRsId));
    }

    private void setPhoneNumber(TextView tvPhone, String phone) {
        // 隐藏电话号码 截取后4位
        if (TextUtils.isEmpty(phone)) {
            tvPhone.setVisibility(View.GONE);
        } else {
            tvPhone.setVisibility(View.VISIBLE);
            // Keeps at most the last four characters. Example: "13812345678" becomes "**5678  ",
            // while a number shorter than four characters, such as "12", is kept whole as "**12
            // ".
            tvPhone.setText("**" + phone.substring(phone.length() >= 4 ? phone.length() - 4 : 0, phone.length()) + "  ");
        }
    }

    class ViewHolder {
        ImageView ivSelect;
        RoundedImageView ivAvatar;
        TextView tvName;
        ImageView ivFocus;
        ImageView ivGender;
        TextView tvBirthdayFlag;
        TextView tvAppUserFlag;
        TextView tvDueFlag;
        TextView tvPhone;
        TextView tvTimeType;
        TextView tvTime;
        FlowLayout flTag;
    }

    /**
     * Sets every item to the requested state, then does a single refresh. That refresh reports
     * select-all true only if the list is non-empty and isSelectAll was true.
     */
    public void selectAll(boolean isSelectAll) {
        for (int i = 0; i < mItems.size(); i++) {
            ItemManageMember item = mItems.get(i);
            if (item.isSelected != isSelectAll) {
                item.isSelected = isSelectAll;
            }
        }
        notifyDataSetChanged();
    }

    public void onItemClick(final int position) {
        ItemManageMember item = getItem(position);
        // Toggles the item in place; position must be within the current list.
        item.isSelected = !item.isSelected;
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole list and its sort order; items must not be null.
     */
    public void notifyDataSetChanged(List<ItemManageMember> items, int orderType) {
        mOrderType = orderType;
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void notifyDataSetChangedMore(List<ItemManageMember> items, int orderType) {
        // Appends a page and adopts its sort order, which getView then applies to all rows, old
        // and new; items must not be null.
        mItems.addAll(items);
        // 设置滚动加载时的排序方式
        mOrderType = orderType;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // The base refresh runs first so the rows rebind. Then the select-all state and the
        // selection-changed callback are reported, so every data change, select-all and tap
        // notifies the host.
        super.notifyDataSetChanged();
        checkSelectedAllStatus();
        mCallback.onSelectedItemsChanged();
    }

    private void checkSelectedAllStatus() {
        // An empty list always reports not all selected, so select-all never shows as checked with
        // nothing to send.
        if (getCount() == 0) {
            mCallback.onSelectedAllStatusChanged(false);
            return;
        }
        for (int i = 0; i < mItems.size(); i++) {
            // The first unselected item reports false and stops the scan; true is reported only
            // when every item is selected.
            if (!mItems.get(i).isSelected) {
                mCallback.onSelectedAllStatusChanged(false);
                return;
            }
        }
        mCallback.onSelectedAllStatusChanged(true);
    }

    public List<ItemManageMember> getSelectedItems() {
        // Returns a new list, in display order, holding the same item objects that are currently
        // selected.
        List<ItemManageMember> items = new ArrayList<>();
        for (ItemManageMember item : mItems) {
            if (item.isSelected) {
                items.add(item);
            }
        }
        return items;
    }

    public interface SelectSmsReceiverCallback {
        void onSelectedAllStatusChanged(boolean selectedAll);

        void onSelectedItemsChanged();
    }
}
