package cn.privatra.app.crm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.crm.activity.ActivityManageMemberDetail;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.model.ItemMemberTodo;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class AdapterManageMemberTodo extends BaseAdapter {
    private Context mContext;
    private RequestQueue mQueue;
    private List<ItemMemberTodo> mItems;
    private ItemUser.RoleType mSourceUserRole;
    /**
     * Not used for rendering; it is passed unchanged to ActivityManageMemberDetail when a row in
     * the to-do list is tapped.
     */
    private int mMemberShipId;
    /**
     * Chooses the styling branch in getView. InMemberDetail shows insert time and the maintainer
     * name. InTodoList shows the recent flag, the member name and a tap-through to member detail.
     */
    private ItemMemberListRelatedType.MemberTodoItemType mMemberTodoItemType;
    /**
     * Paired with mSourceUserRole in the ItemMemberListRelatedType role checks. These decide
     * whether member names are shown, which user id a tap opens, and whether the status request
     * carries personVip.
     */
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;
    /**
     * Fired only after the server accepts a status change. The adapter never flips isDealTodo
     * itself, so the icon changes only once the host reloads the list.
     */
    private TodoStatusListener mTodoStatusListener;

    public AdapterManageMemberTodo(Context context, RequestQueue queue, ItemUser.RoleType sourceUserRole, ItemMemberListRelatedType.MemberRole targetMemberRole, int memberShipId, ItemMemberListRelatedType.MemberTodoItemType memberTodoItemType, TodoStatusListener todoStatusListener) {
        mContext = context;
        mQueue = queue;
        mItems = new ArrayList<>();
        mSourceUserRole = sourceUserRole;
        mTargetMemberRole = targetMemberRole;
        mMemberTodoItemType = memberTodoItemType;
        mMemberShipId = memberShipId;
        mTodoStatusListener = todoStatusListener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemMemberTodo getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across reloads or appended pages.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Rows are recycled, so a holder is built only for a freshly inflated row and is kept in
        // its tag. This is why both the to-do and non-to-do branches reset the click listener,
        // background, icon and text colour.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_manage_member_to_do, null);
            viewHolder.layCheckBox = (LinearLayout) convertView.findViewById(R.id.lay_manage_member_todo_item_check_box);
            viewHolder.ivCheckBox = (ImageView) convertView.findViewById(R.id.iv_manage_member_todo_item_check_box);
            viewHolder.layContent = (RelativeLayout) convertView.findViewById(R.id.lay_manage_member_todo_item_content);
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_manage_member_todo_item_content);
            viewHolder.layTodoTime = convertView.findViewById(R.id.lay_manage_member_todo_item_todo_time);
            viewHolder.tvRecentFlag = (TextView) convertView.findViewById(R.id.tv_manage_member_todo_item_recent_flag);
            viewHolder.tvTodoTime = (TextView) convertView.findViewById(R.id.tv_manage_member_todo_item_todo_time);
            viewHolder.layInsertTime = convertView.findViewById(R.id.lay_manage_member_todo_item_insert_time);
            viewHolder.tvInsertTime = (TextView) convertView.findViewById(R.id.tv_manage_member_todo_item_insert_time);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_manage_member_todo_item_person_name);
            viewHolder.ivMemberFlag = (ImageView) convertView.findViewById(R.id.iv_manage_member_todo_item_member_tag);
            convertView.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) convertView.getTag();
        final ItemMemberTodo item = getItem(position);
        // 设置内容
        viewHolder.tvContent.setText(item.content);
        // 是否为待办事项
        boolean isTodo = item.isTodo;
        if (isTodo) {
            // 是否能够修改待办状态
            final boolean isDisableEditTodo = mMemberTodoItemType == ItemMemberListRelatedType.MemberTodoItemType.InMemberDetail && !item.isEnableEditTodo;
            viewHolder.layCheckBox.setBackgroundResource(isDisableEditTodo ? 0 : R.drawable.selector_list_view_item_bg);
            // 点击todo前方状态切换icon，修改todo的完成状态
            viewHolder.layCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 如果此待办记录不可修改，则不处理
                    if (isDisableEditTodo) {
                        return;
                    }
                    // 修改todo的完成状态
                    setTodoStatus(position);
                }
            });
            // 设置待办事项状态
            // 判断待办事项是否已完成
            if (!item.isDealTodo) {
                viewHolder.ivCheckBox.setImageResource(R.drawable.ic_crm_to_do_not_finished);
            } else {
                // Finished to-dos get the finished icon tinted at runtime with base_orange rather
                // than a pre-coloured drawable.
                viewHolder.ivCheckBox.setImageDrawable(
                        ImageUtils.changeImageColor(mContext, R.drawable.ic_crm_to_do_finished
                                , ContextCompat.getColor(mContext, R.color.base_orange)));
            }
            // 设置文本内容fontColor
            viewHolder.tvContent.setTextColor(Color.parseColor(item.isDealTodo ? "#808080" : "#000000"));
            // 设置待办时间相关信息
            viewHolder.layTodoTime.setVisibility(View.VISIBLE);
            // The to-do time block is made visible here because the non-to-do branch hides it on
            // rows that may later be reused for to-dos.
            viewHolder.tvTodoTime.setText(item.todoTimeStr);
            // 设置添加时间
            viewHolder.tvInsertTime.setText(item.insertTimeStr);
        } else {
            // 不是待办事项 不可点击
            viewHolder.layCheckBox.setOnClickListener(null);
            viewHolder.layCheckBox.setBackgroundResource(0);
            // 设置待办事项状态
            viewHolder.ivCheckBox.setImageResource(R.drawable.ic_crm_not_to_do);
            // 设置文本内容fontColor
            viewHolder.tvContent.setTextColor(Color.parseColor("#808080"));
            // 隐藏待办信息
            viewHolder.layTodoTime.setVisibility(View.GONE);
            // 设置添加时间
            viewHolder.tvInsertTime.setText(item.insertTimeStr);
        }

        // 隐藏相关信息 首页进行设置
        viewHolder.tvName.setVisibility(View.GONE);
        // The name and recent flag start hidden for every row, and only the switch below turns
        // them back on where needed.
        viewHolder.tvRecentFlag.setVisibility(View.GONE);

        // 根据待办事项在哪一页会对样式进行改变 首页待办事项列表与其他页面
        switch (mMemberTodoItemType) {
            // 进入会员详情
            case InMemberDetail:
                // 显示录入时间
                viewHolder.layInsertTime.setVisibility(View.VISIBLE);
                // A non-empty maintainer name marks a maintenance record and is shown; null or
                // empty leaves the name hidden.
                String maintenancePerson = item.maintenancePerson;
                // 判断是否为维护记录
                if (!TextUtils.isEmpty(maintenancePerson)) {
                    // 显示维护人信息
                    viewHolder.tvName.setVisibility(View.VISIBLE);
                    viewHolder.tvName.setText(maintenancePerson);
                }
                // 隐藏 member tag
                viewHolder.ivMemberFlag.setVisibility(View.INVISIBLE);
                // 判断是否为待办事项
                if (isTodo) {
                    // 判断能否修改待办信息
                    if (!item.isEnableEditTodo) {
                        // 设置待办事项状态
                        viewHolder.ivCheckBox.setImageResource(item.isDealTodo ? R.drawable.ic_maintenance_record_others_to_do_finish : R.drawable.ic_maintenance_record_others_to_do_un_finish);
                    }
                }
                break;
            // 进入待办事项
            case InTodoList:
                // 隐藏录入时间
                viewHolder.layInsertTime.setVisibility(View.GONE);
                // 是否为临近待办事项
                if (item.isRemindTodo) {
                    // 显示title部分的临近active图标
                    viewHolder.tvRecentFlag.setVisibility(View.VISIBLE);
                }
                // 设置待办时间颜色
                viewHolder.tvTodoTime.setTextColor(Color.parseColor(item.isRemindTodo ? "#e92e2e" : "#999999"));
                // 教练维护会员或潜在会员时不显示会员姓名
                if (!ItemMemberListRelatedType.isCoachToManagePotentialMember(mSourceUserRole, mTargetMemberRole) && !ItemMemberListRelatedType.isCoachToManageMember(mSourceUserRole, mTargetMemberRole)) {
                    // 设置会员姓名
                    String name = null;
                    // 判断是否为vip用户
                    int vipUserType = item.user.vipUserType;
                    // vipUserType is an int compared with MemberRole ordinals, so reordering that
                    // enum changes which branch runs. A value matching neither branch leaves name
                    // null, and tvName is shown with no text.
                    if (vipUserType == ItemMemberListRelatedType.MemberRole.Member.ordinal()) {
                        viewHolder.ivMemberFlag.setVisibility(View.VISIBLE);
                        // Once the to-do is done, the member tag switches to the not-selected
                        // variant.
                        viewHolder.ivMemberFlag.setImageResource(item.isDealTodo ? R.drawable.ic_crm_member_not_select_tag : R.drawable.ic_crm_member_detail_role_member);
                        name = String.format("%s %s", mContext.getString(R.string.txt_membership_maintenance_member_to_do_member), item.user.name);
                    } else if (vipUserType == ItemMemberListRelatedType.MemberRole.PotentialCustomer.ordinal()) {
                        viewHolder.ivMemberFlag.setVisibility(View.INVISIBLE);
                        name = String.format("%s %s", mContext.getString(R.string.txt_membership_maintenance_member_to_do_potential_customer), item.user.name);
                    }
                    viewHolder.tvName.setVisibility(View.VISIBLE);
                    viewHolder.tvName.setText(name);
                }
                viewHolder.layContent.setBackgroundResource(R.drawable.selector_list_view_item_bg);
                // 点击文本信息跳转
                viewHolder.layContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 点击会员item跳转到相应的会员详情
                        int vipUserId = item.user.vipUserId;
                        // 如果当前角色查看的是 潜在用户 则传递 potentialUserId 字段的数值
                        int accessUserId = ItemMemberListRelatedType.isManagePotentialCustomer(mSourceUserRole, mTargetMemberRole) || ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole, mTargetMemberRole) ? item.user.potentialUserId : vipUserId;
                        ActivityManageMemberDetail.redirectToActivityByRole(mContext, mSourceUserRole, mTargetMemberRole, accessUserId, mMemberShipId);
                    }
                });
                break;
            // No extra styling beyond the common part above.
            default:
                break;
        }
        return convertView;
    }

    class ViewHolder {
        LinearLayout layCheckBox;
        ImageView ivCheckBox;
        RelativeLayout layContent;
        TextView tvContent;
        View layTodoTime;
        TextView tvRecentFlag;
        TextView tvTodoTime;
        View layInsertTime;
        TextView tvInsertTime;
        TextView tvName;
        ImageView ivMemberFlag;
    }

    /**
     * 设置待办的状态（完成或者未完成）
     *
     * @param position 选中的位置
     */
    private void setTodoStatus(int position) {
        ItemMemberTodo item = getItem(position);
        // Requests the opposite of the current state: a done item (isDealTodo true) sends 0 and an
        // open one sends 1.
        int status = item.isDealTodo ? 0 : 1;
        // Starts from the shared base parameters, then adds the record id and the target status.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("todoRecordId", String.valueOf(item.recordId));
        params.put("status", String.valueOf(status));
        // 判断是否为潜在会员的教练身份
        if (ItemMemberListRelatedType.isCoachToManagePotentialMember(mSourceUserRole, mTargetMemberRole)) {
            // The flag is added only when a coach handles a potential member.
            params.put("personVip", "1");
        }
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/membership/maintain/set-todo-record", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    // 判断设置成功
                    if (responseBase.cn == 0) {
                        mTodoStatusListener.updateTodoStatusListener();
                    } else {
                        ToastUtils.show(responseBase.message);
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged: no toast is shown and the listener is not
                    // called.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Network or Volley errors show a generic failure toast; the row keeps its old
                // state.
                ToastUtils.show(mContext.getString(R.string.toast_membership_maintenance_member_to_do_fail_setting));
            }
        });
    }

    /**
     * Replaces every row with the given page; items must not be null, because addAll would throw.
     */
    public void notifyDataChange(List<ItemMemberTodo> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void notifyMoreDataChange(List<ItemMemberTodo> items) {
        // A null or empty page appends nothing but still refreshes the list.
        if (items != null && items.size() > 0) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * 待办状态更新监听
     */
    public interface TodoStatusListener {
        void updateTodoStatusListener();
    }
}
