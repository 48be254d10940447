/*
 * Backs a list of members who can be added under the current user's management, and sends the add
 * request for a row. Callers fill the list with notifyDataChange or extend it with
 * notifyMoreDataChange, and both also set the order type that decides which date each row shows.
 * Tapping a row's add icon reads the row position from the icon's tag, asks for confirmation, then
 * posts to an endpoint chosen from the source user role and target member role pair. On a success
 * code the row is removed from the shared item list and the OnAddItemListener is told; failures
 * are reported by toast.
 */
package cn.privatra.app.crm.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.App;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.crm.model.ItemManageMember;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.model.ManageOrderType;
import cn.privatra.app.crm.view.MemberLabelView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class AdapterManageMemberToAddList extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    private List<ItemManageMember> mItems;
    /**
     * Order type code from ManageOrderType, compared in getView against each constant's orderType;
     * a code matching none of the listed constants falls through to showing the latest maintenance
     * time.
     */
    private int mOrderType;
    private RequestQueue mQueue;
    private OnAddItemListener mOnAddItemListener;
    /**
     * Shown when an add request starts and dismissed in both the success and the error callback,
     * so only one wait dialog is ever on screen for this adapter.
     */
    private Dialog mWaitDialog;

    /**
     * Together with mTargetMemberRole, this decides the add-type wording in the confirm and
     * failure texts and the endpoint and parameters that addMember sends.
     */
    private ItemUser.RoleType mSourceUserRole;
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;

    /**
     * The request queue is the app's shared one; the wait dialog is made once here. Both are reused
     * for every add request from this adapter.
     */
    public AdapterManageMemberToAddList(Context context, ItemUser.RoleType sourceRole, ItemMemberListRelatedType.MemberRole targetRole, OnAddItemListener listener) {
        mContext = context;
        mQueue = App.getInstance().getRequestQueue();
        mOnAddItemListener = listener;
        mItems = new ArrayList<ItemManageMember>();
        mWaitDialog = DialogUtils.createWaitProgressDialog(mContext, null);
        mSourceUserRole = sourceRole;
        mTargetMemberRole = targetRole;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ItemManageMember getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up once per inflated row and kept as the view's tag; recycled
        // rows reuse them, so every visibility and text below is set on each bind, in both
        // branches, to clear values left from an earlier row.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_manage_memeber_to_add, null);
            holder.ivAvatar = (ImageView)convertView.findViewById(R.id.iv_manage_member_to_add_item_avatar);
            holder.ivFocus = (ImageView)convertView.findViewById(R.id.iv_manage_member_to_add_item_focus);
            holder.tvName = (TextView)convertView.findViewById(R.id.tv_manage_member_to_add_item_name);
            holder.tvBirthdayFlag = (TextView)convertView.findViewById(R.id.tv_manage_member_to_add_item_birthday);
            holder.tvDueFlag = (TextView)convertView.findViewById(R.id.tv_manage_member_to_add_item_due);
            holder.tvAppUserFlag = (TextView)convertView.findViewById(R.id.tv_manage_member_to_add_item_app_user);
            holder.tvPhone = (TextView)convertView.findViewById(R.id.tv_manage_member_to_add_item_phone);
            holder.tvTimeType = (TextView)convertView.findViewById(R.id.tv_manage_member_to_add_time_type);
            holder.tvTime = (TextView)convertView.findViewById(R.id.tv_manage_member_to_add_item_time);
            holder.ivAddMember = (ImageView)convertView.findViewById(R.id.iv_manage_member_to_add_item_add_btn);
            holder.tvHasAdded = (TextView)convertView.findViewById(R.id.tv_manage_member_to_add_item_has_add);
            holder.flTags = (FlowLayout)convertView.findViewById(R.id.fl_manage_member_to_add_item_tags);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        ItemManageMember item = getItem(position);
        holder.tvName.setText(item.realName);
        ImageUtils.loadImage(mContext, item.avatar, holder.ivAvatar, R.drawable.default_avatar);
        // Low, Normal and High each pick their own icon; any other value, including null, falls
        // back to the low icon.
        if (item.personalFocusGrade == ItemMemberListRelatedType.FocusGrade.Low) {
            holder.ivFocus.setImageResource(R.drawable.ic_manage_member_focus_low);
        } else if (item.personalFocusGrade == ItemMemberListRelatedType.FocusGrade.Normal) {
            holder.ivFocus.setImageResource(R.drawable.ic_manage_member_focus_normal);
        } else if (item.personalFocusGrade == ItemMemberListRelatedType.FocusGrade.High) {
            holder.ivFocus.setImageResource(R.drawable.ic_manage_member_focus_high);
        } else {
            holder.ivFocus.setImageResource(R.drawable.ic_manage_member_focus_low);
        }
        // The birthday flag text is the birthday label followed by birthdayDate formatted as
        // MM-dd.
        if (item.isTodayBirthday) {
            holder.tvBirthdayFlag.setVisibility(View.VISIBLE);
            holder.tvBirthdayFlag.setText(String.format("%s%s", mContext.getString(R.string.txt_manage_list_time_type_birthday), DateUtils.formatDate(item.birthdayDate, "MM-dd")));
        } else {
            holder.tvBirthdayFlag.setVisibility(View.GONE);
        }
        holder.tvAppUserFlag.setVisibility(item.isAppUser ? View.VISIBLE : View.GONE);
        // isDue is numeric: 0 hides the due flag and any other value shows it.
        holder.tvDueFlag.setVisibility(item.isDue == 0 ? View.GONE : View.VISIBLE);
        setPhoneNumber(holder.tvPhone, item.userPhone);
        String timeType, timeText;
        // Sign-in orders show lastSignTime as a date, recent and this-month add orders show
        // addTime with its time, the recent-birthday order shows birthdayDate as month-day, the
        // this-month allot order shows allotTime with its time, and every other order shows
        // lastMaintainTime.
        if (mOrderType == ManageOrderType.RecentlySignIn.orderType || mOrderType == ManageOrderType.FarthestSignIn.orderType) {
            timeType = mContext.getString(R.string.txt_manage_list_time_type_sign_in);
            timeText = formatItemTime(item.lastSignTime, R.string.time_format_date);
        } else if (mOrderType == ManageOrderType.RecentlyAdd.orderType || mOrderType == ManageOrderType.AddThisMonth.orderType) {
            timeType = mContext.getString(R.string.txt_manage_list_time_type_add);
            timeText = formatItemTime(item.addTime, R.string.time_format_date_and_time);
        } else if (mOrderType == ManageOrderType.RecentlyBirthday.orderType) {
            timeType = mContext.getString(R.string.txt_manage_list_time_type_birthday);
            timeText = formatItemTime(item.birthdayDate, R.string.time_format_date_MM_dd);
        } else if (mOrderType == ManageOrderType.AllotThisMonth.orderType) {
            timeType = mContext.getString(R.string.txt_manage_list_time_type_allot);
            timeText = formatItemTime(item.allotTime, R.string.time_format_date_and_time);
        } else {
            timeType = mContext.getString(R.string.txt_manage_list_time_type_latest_maintenance);
            timeText = formatItemTime(item.lastMaintainTime, R.string.time_format_date_and_time);
        }
        holder.tvTimeType.setText(timeType);
        holder.tvTime.setText(timeText);

        // INVISIBLE rather than GONE keeps the icon's space in the row. The position tag is
        // rewritten on every bind, so a recycled icon reports its current row to onClick.
        holder.ivAddMember.setVisibility(item.isCanAdd ? View.VISIBLE : View.INVISIBLE);
        holder.ivAddMember.setTag(R.id.id_view_position_tag, position);
        holder.ivAddMember.setOnClickListener(this);

        // 添加成功标识始终隐藏
        holder.tvHasAdded.setVisibility(View.GONE);

        // 添加标签
        holder.flTags.removeAllViews();
        // userLabel is a comma-separated list: "A,,B" splits into A, an empty piece that is
        // skipped, and B, so two label views are added. Each view is added to the FlowLayout
        // before initTag sets its text.
        if (!TextUtils.isEmpty(item.userLabel)) {
            String[] labels = item.userLabel.split(",");
            for (String label : labels) {
                if (!TextUtils.isEmpty(label)) {
                    MemberLabelView labelView = new MemberLabelView(mContext);
                    holder.flTags.addView(labelView);
                    labelView.initTag(label);
                }
            }
        }
        return convertView;
    }

    /**
     * A raw time of 0 means no value and shows the empty-time placeholder; otherwise the string
     * resource formatId supplies the date pattern.
     */
    private String formatItemTime(long rawTime, int formatId) {
        return (rawTime == 0) ? mContext.getString(R.string.txt_manage_list_time_empty) : DateUtils.formatDate(rawTime, mContext.getString(formatId));
    }

    /**
     * Keeps only the last four characters after two stars: "13812345678" becomes "**5678  ", and a
     * value shorter than four, such as "12", is shown whole as "**12  ". A null or empty value
     * hides the view.
     */
    private void setPhoneNumber(TextView tvPhone, String originPhone) {
        if (TextUtils.isEmpty(originPhone)) {
            tvPhone.setVisibility(View.GONE);
            return;
        }

        tvPhone.setVisibility(View.VISIBLE);
        int startIndex = (originPhone.length() >= 4) ? originPhone.length() - 4 : 0;
        tvPhone.setText("**" + originPhone.substring(startIndex, originPhone.length()) + "  ");
    }

    @Override
    public void onClick(View v) {
        // The position comes from the tag set in getView, and the cast unboxes the stored Integer.
        final int position = (int)v.getTag(R.id.id_view_position_tag);
        String addTypeName;
        // The add-type word is chosen by role pair, and it fills the confirm message together with
        // the member name, which falls back to an empty string when missing.
        if (ItemMemberListRelatedType.isManageMember(mSourceUserRole, mTargetMemberRole)) {
            addTypeName = mContext.getString(R.string.txt_add_member_item_add_type_member);
        } else if (ItemMemberListRelatedType.isManagePotentialCustomer(mSourceUserRole, mTargetMemberRole) || ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)) {
            addTypeName = mContext.getString(R.string.txt_add_member_item_add_type_potential_customer);
        } else {
            addTypeName = mContext.getString(R.string.txt_add_member_item_add_type_student);
        }
        String memberName = TextUtils.isEmpty(mItems.get(position).realName) ? "" : mItems.get(position).realName;
        // Cancel only closes the dialog; confirm starts the add request for the position captured
        // above.
        DialogUtils.createConfirmDialogWithTitle(mContext, mContext.getString(R.string.txt_add_member_item_dialog_title), String.format(mContext.getString(R.string.txt_add_member_item_dialog_content), memberName, addTypeName), mContext.getString(R.string.txt_add_member_item_dialog_cancel), mContext.getString(R.string.txt_add_member_item_dialog_confirm_add), new DialogUtils.OnDialogButtonClickListener() {
            @Override
            public void onConfirm() {
                addMember(position);
            }

            @Override
            public void onCancel() {
                // do nothing
            }
        }).show();
    }

    /**
     * The endpoint, the id and its key follow the role pair. Managed members post vipUserId to
     * member-back. Potential customers post their potentialUserId as id to bind-worker, with type
     * 1, or type 2 when a coach is the source. Coach-to-member and coach-to-potential-member post
     * vipUserId to coach-bind-vip-user. All of these go on top of the base HTTP params from
     * VolleyUtils.
     */
    private void addMember(final int deleteItemPosition) {
        mWaitDialog.show();
        int targetId = 0;
        String url = null;
        String targetKey = null;
        HashMap<String, String> map = VolleyUtils.getBaseHttpParams();
        if (ItemMemberListRelatedType.isManageMember(mSourceUserRole, mTargetMemberRole)) {
            targetId = mItems.get(deleteItemPosition).vipUserId;
            url = "app/club/membership/maintain/member-back";
            targetKey = "vipUserId";
        } else if (ItemMemberListRelatedType.isManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)) {
            targetId = mItems.get(deleteItemPosition).potentialUserId;
            url = "app/club/membership/maintain/bind-worker";
            targetKey = "id";
            map.put("type", String.valueOf(1));
        } else if (ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)) {
            targetId = mItems.get(deleteItemPosition).potentialUserId;
            url = "app/club/membership/maintain/bind-worker";
            targetKey = "id";
            map.put("type", String.valueOf(2));
        } else if (ItemMemberListRelatedType.isCoachToManageMember(mSourceUserRole, mTargetMemberRole) || ItemMemberListRelatedType.isCoachToManagePotentialMember(mSourceUserRole, mTargetMemberRole)) {
            targetId = mItems.get(deleteItemPosition).vipUserId;
            url = "app/club/coache/coach-bind-vip-user";
            targetKey = "vipUserId";
        }
        map.put(targetKey, String.valueOf(targetId));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + url, map, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String rawResponse) {
                mWaitDialog.dismiss();
                try {
                    ItemResponseBase response = ItemResponseBase.parse(rawResponse);
                    // Only a cn of 0 counts as success: the row at the captured position is
                    // removed from mItems, and then the listener is called.
                    if (response.cn == 0) {
                        ToastUtils.show(mContext.getString(R.string.toast_add_member_success));
                        mItems.remove(deleteItemPosition);
                        mOnAddItemListener.onAddItemSuccess();
                    } else {
                        // 流程出错，使用后台传回提示信息
                        ToastUtils.show(response.message);
                    }
                } catch (JSONException e) {
                    // A response that cannot be parsed is only logged; the wait dialog was already
                    // dismissed at the top of this callback.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                // A network failure shows a toast built from the same role-pair add-type word that
                // onClick uses.
                mWaitDialog.dismiss();

                String addTypeName;
                if (ItemMemberListRelatedType.isManageMember(mSourceUserRole, mTargetMemberRole)) {
                    addTypeName = mContext.getString(R.string.txt_add_member_item_add_type_member);
                } else if (ItemMemberListRelatedType.isManagePotentialCustomer(mSourceUserRole, mTargetMemberRole) || ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)) {
                    addTypeName = mContext.getString(R.string.txt_add_member_item_add_type_potential_customer);
                } else {
                    addTypeName = mContext.getString(R.string.txt_add_member_item_add_type_student);
                }
                ToastUtils.show(String.format(mContext.getString(R.string.toast_add_member_fail), addTypeName));
            }
        });
    }

    /**
     * Replaces every row and the order type, then redraws; items must be non-null because it goes
     * straight to addAll.
     */
    public void notifyDataChange(List<ItemManageMember> items, int orderType) {
        mItems.clear();
        mItems.addAll(items);
        mOrderType = orderType;
        notifyDataSetChanged();
    }

    /**
     * Appends a further page of rows. A null or empty page adds nothing, but the order type is
     * still updated and the list redrawn.
     */
    public void notifyMoreDataChange(List<ItemManageMember> items, int orderType) {
        if (items != null && items.size() > 0) {
            mItems.addAll(items);
        }
        mOrderType = orderType;
        notifyDataSetChanged();
    }

    public interface OnAddItemListener {
        void onAddItemSuccess();
    }

    class ViewHolder {
        ImageView ivAvatar;
        ImageView ivFocus;
        TextView tvName;
        TextView tvBirthdayFlag;
        TextView tvDueFlag;
        TextView tvAppUserFlag;
        TextView tvPhone;
        TextView tvTime;
        TextView tvTimeType;
        ImageView ivAddMember;
        TextView tvHasAdded;
        FlowLayout flTags;
    }

}
