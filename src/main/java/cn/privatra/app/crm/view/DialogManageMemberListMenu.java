/*
 * Builds the drop-down menu dialog that opens from the top right of a member list screen and turns
 * a tap on one of its rows into navigation. Callers build it with create(), store the viewing
 * user's role and the listed member role with setCurrentRole, fill the rows with setSourceItems,
 * then display it with showWindow. Each row keeps its index as a view tag. A tap goes either to
 * the caller's listener or to dealItemClickByManagerRole, which matches the item's menuType string
 * against the MENU_NAME keys and opens the screen for the current role pair. The dialog dismisses
 * itself after every tap.
 */
package cn.privatra.app.crm.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.crm.activity.ActivityAddOrEditPotentialCustomer;
import cn.privatra.app.crm.activity.ActivityImportPotentialMember;
import cn.privatra.app.crm.activity.ActivityManageMemberList;
import cn.privatra.app.crm.activity.ActivityManageMemberToAdd;
import cn.privatra.app.crm.activity.ActivityManageMemberToSmsRecord;
import cn.privatra.app.crm.activity.ActivityManageSendGroupSms;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.model.ItemPopWindowMenu;

import java.util.List;

/**
 * 功能描述：成员列表右上角的菜单弹窗
 */

public class DialogManageMemberListMenu extends Dialog {
    /**
     * Used to inflate the rows and to start activities; importPotentialCustomer casts it to
     * ActivityManageMemberList, so the import entries need that activity as the context.
     */
    private Context mContext;

    private LinearLayout layMenuContent;        //选择菜单内容
    /**
     * showWindow sets the right margin of this container.
     */
    private LinearLayout layMenuContentParent;  //menu的布局

    private ItemUser.RoleType mSourceUserRole;  //来源用户角色
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;   //操作的用户类型

    /**
     * Holds the same list object passed to setSourceItems; a click indexes into it by row
     * position, so the caller should not reorder it while the menu is open.
     */
    private List<ItemPopWindowMenu> itemMenus;

    //#region ||=====================menu列表相关的key值标识========================||
    //发送群组短信
    private final static String MENU_NAME_SEND_GROUP_SMS = "smsgroup";
    private final static String MENU_NAME_SEND_GROUP_SMS_RECORD = "grouprecord";

    //潜在会员
    private final static String MENU_NAME_POTENTIAL_CUSTOMER_IMPORT = "divein";
    private final static String MENU_NAME_POTENTIAL_CUSTOMER_POOL = "divingpool";
    private final static String MENU_NAME_POTENTIAL_CUSTOMER_ADD = "addpotential";

    //会员
    private final static String MENU_NAME_MEMBER_ADD = "addvipuser";

    //教练添加学员
    private final static String MENU_NAME_COACHES_POTENTIAL_CUSTOMER_POOL = "potentialpool";
    private final static String MENU_NAME_COACHES_POTENTIAL_CUSTOMER_IMPORT = "importpotential";
    /**
     * Has the same value as MENU_NAME_POTENTIAL_CUSTOMER_ADD, so an "addpotential" item opens the
     * membership or the coach add screen depending on which role check in
     * dealItemClickByManagerRole passes first.
     */
    private final static String MENU_NAME_COACHES_POTENTIAL_CUSTOMER_ADD = "addpotential";

    private final static String MENU_NAME_COACHES_STUDENT_POOL = "autoAddUser";
    //#endregion

    private DialogManageMemberListMenu(Context context, int theme) {
        super(context, theme);
        mContext = context;
        // Runs in the constructor so the row containers exist before setSourceItems or showWindow
        // touch them.
        initDialog();
    }

    private void initDialog() {
        View contentView = View.inflate(mContext, R.layout.dialog_manage_member_list_title_right_menu, null);
        layMenuContent = (LinearLayout) contentView.findViewById(R.id.ly_menu_content_root);
        layMenuContentParent = (LinearLayout) contentView.findViewById(R.id.lay_menu_content_parent);
        setContentView(contentView);
    }

    /**
     * The constructor is private, so this is the only way to build the dialog, always with the
     * CustomDialog style.
     */
    public static DialogManageMemberListMenu create(Context context) {
        return new DialogManageMemberListMenu(context, R.style.CustomDialog);
    }

    /**
     * The roles are only read when a row is clicked and the dialog handles the click itself, so
     * they must be set before the user taps.
     */
    public DialogManageMemberListMenu setCurrentRole(ItemUser.RoleType sourceRole, ItemMemberListRelatedType.MemberRole targetRole) {
        mSourceUserRole = sourceRole;
        mTargetMemberRole = targetRole;
        return this;
    }

    /**
     * 设置列表数据
     * @param source 菜单内容
     * @param onMenuItemListener 点击事件的监听器,如果为null,就由当前dialog处理点击事件
     */
    public DialogManageMemberListMenu setSourceItems(List<ItemPopWindowMenu> source,
                                                     final OnMenuItemListener onMenuItemListener) {
        itemMenus = source;
        // Clears old rows so that calling setSourceItems again replaces the menu instead of
        // appending to it.
        layMenuContent.removeAllViews();
        //遍历逐层添加
        for (int i = 0; i < source.size(); i++) {
            ItemPopWindowMenu item = source.get(i);
            View itemView = View.inflate(mContext, R.layout.item_member_page_top_right_menu, null);
            LinearLayout lyMenuItemRoot = (LinearLayout) itemView.findViewById(R.id.ly_menu_item_root);
            ImageView ivIcon = (ImageView) itemView.findViewById(R.id.iv_menu_icon);
            TextView tvName = (TextView) itemView.findViewById(R.id.tv_menu_name);
            View view = itemView.findViewById(R.id.view_menu_item_bottom_line);

            ImageUtils.loadImage(mContext,item.menuIconUrl,ivIcon,item.menuIconResource);
            tvName.setText(item.menuName);

            // The divider is hidden only under the last row: with 3 items, rows 0 and 1 show it
            // and row 2 does not.
            view.setVisibility(i == source.size() - 1 ? View.GONE : View.VISIBLE);

            // With 3 items, row 0 gets the top background, row 1 the normal one and row 2 the
            // bottom one.
            if (i == 0) {//第一个背景
                lyMenuItemRoot.setBackgroundResource(R.drawable.selector_up_triangle_on_top_menu_top_item_bg);
            } else if (i == source.size() - 1) {
                lyMenuItemRoot.setBackgroundResource(R.drawable.selector_up_triangle_on_top_menu_bottom_item_bg);
            } else {
                lyMenuItemRoot.setBackgroundResource(R.drawable.selector_up_triangle_on_top_menu_normal_item_bg);
            }

            // With one item, the branch above has already given it the top background; this check
            // comes afterwards so that the one-item shape replaces it.
            if (source.size() == 1) {
                //只有1个子项
                lyMenuItemRoot.setBackgroundResource(R.drawable.shape_up_triangle_on_top_menu_one_item_bg);
            }

            // The index is kept in the tag because every row gets its own listener instance, and
            // onClick reads the position back from the clicked view.
            lyMenuItemRoot.setTag(i);
            lyMenuItemRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    // A non-null listener replaces the built-in role handling completely, so
                    // dealItemClickByManagerRole never runs for that menu.
                    if (onMenuItemListener != null) {
                        onMenuItemListener.onSelectedItem(position);
                    } else {
                        dealItemClickByManagerRole(position);
                    }

                    // Dismisses the menu in both paths, after the listener or the navigation call
                    // has returned.
                    dismiss();
                }
            });

            layMenuContent.addView(itemView);
        }

        // Returns this for chaining, e.g. create(ctx).setCurrentRole(a, b).setSourceItems(items,
        // null).showWindow().
        return this;
    }

    /**
     * 按照当前的身份关系，处理隶属于当前窗口的点击事件
     *
     * @param position 点击的位置
     */
    private void dealItemClickByManagerRole(int position) {
        // Returns without action if no item list has been stored.
        if (itemMenus == null) return;
        ItemPopWindowMenu itemMenu = itemMenus.get(position);
        // The keys are compared against menuType's string form, so a group SMS item must give
        // "smsgroup" here.
        String menuTag = itemMenu.menuType.toString();

        //发送群组短信
        if (MENU_NAME_SEND_GROUP_SMS.equals(menuTag)) {
            // The two group SMS keys are checked before any role branch, so they work for every
            // role pair.
            ActivityManageSendGroupSms.redirectToActivity(mContext, mSourceUserRole, mTargetMemberRole);
            return;

        } else if (MENU_NAME_SEND_GROUP_SMS_RECORD.equals(menuTag)) {
            ActivityManageMemberToSmsRecord.redirectToActivity(mContext, mSourceUserRole, mTargetMemberRole);
            return;
        }

        //1.潜在会员的谈单中心(潜在会员)
        if (ItemMemberListRelatedType.isManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)) {
            switch (menuTag) {
                case MENU_NAME_POTENTIAL_CUSTOMER_IMPORT:
                    //导入潜在会员资料
                    importPotentialCustomer(mSourceUserRole);
                    break;
                case MENU_NAME_POTENTIAL_CUSTOMER_POOL:
                    //潜在会员资料库
                    ActivityManageMemberToAdd.redirectToActivity(mContext,mSourceUserRole,mTargetMemberRole);
                    break;
                case MENU_NAME_POTENTIAL_CUSTOMER_ADD:
                    //添加潜在会员资料
                    ActivityAddOrEditPotentialCustomer.redirectToActivityByMemberShip(mContext);
                    break;
            }
            return;
        }


        //2.其他移动管理
        //会员的添加会员
        if (ItemMemberListRelatedType.isManageMember(mSourceUserRole, mTargetMemberRole)) {
            // Only the add-member key opens a screen for this role pair.
            if (MENU_NAME_MEMBER_ADD.equals(menuTag)) {
                ActivityManageMemberToAdd.redirectToActivity(mContext,mSourceUserRole,mTargetMemberRole);
            }
            return;
        }

        //教练移动管理
        //教练自己的谈单中心
        if (ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)) {
            switch (menuTag) {
                case MENU_NAME_COACHES_POTENTIAL_CUSTOMER_POOL:
                    //准会员资料库
                    ActivityManageMemberToAdd.redirectToActivity(mContext,mSourceUserRole,mTargetMemberRole);
                    break;
                case MENU_NAME_COACHES_POTENTIAL_CUSTOMER_ADD:
                    //添加准会员资料
                    ActivityAddOrEditPotentialCustomer.redirectToActivityByCoach(mContext);
                    break;
                case MENU_NAME_COACHES_POTENTIAL_CUSTOMER_IMPORT:
                    //导入准会员资料
                    importPotentialCustomer(mSourceUserRole);
                    break;
            }
            return;
        }

        //3.教练管理学员
        //(1)教练管理会员   (2)教练管理潜在会员
        if (ItemMemberListRelatedType.isCoachToManageMember(mSourceUserRole, mTargetMemberRole) ||
                ItemMemberListRelatedType.isCoachToManagePotentialMember(mSourceUserRole, mTargetMemberRole)) {
            switch (menuTag) {
                case MENU_NAME_COACHES_STUDENT_POOL:
                    //学员资料库
                    ActivityManageMemberToAdd.redirectToActivity(mContext,mSourceUserRole,mTargetMemberRole);
                    break;
            }
            return;
        }
    }

    /**
     * 导入通讯录会员
     * @param role 来源用户角色
     */
    private void importPotentialCustomer(final ItemUser.RoleType role) {
        // Asks for confirmation first; the permission request and the import screen only follow
        // from onConfirm.
        Dialog dialog = DialogUtils.createConfirmDialogWithTitle(mContext,
                mContext.getString(R.string.txt_membership_maintenance_member_list_import_potential_dialog_title),
                mContext.getString(R.string.txt_membership_maintenance_member_list_import_potential_dialog_content),
                mContext.getString(R.string.txt_membership_maintenance_member_list_import_potential_dialog_cancel),
                mContext.getString(R.string.txt_membership_maintenance_member_list_import_potential_dialog_confirm),
                new DialogUtils.OnDialogButtonClickListener() {
                    // On confirm, asks the hosting activity for READ_CONTACTS and passes callbacks
                    // for the granted and denied cases.
                    @Override
                    public void onConfirm() {
                        ((ActivityManageMemberList) mContext).performCodeWithPermission(
                                new BaseActivity.PermissionCallback() {
                                    @Override
                                    public void hasPermission() {
                                        //请求读取权限成功之后的回调，跳转到导入通讯录界面
                                        if (role == ItemUser.RoleType.Coach) {
                                            // Only the Coach and Membership roles lead to an
                                            // import screen; for any other role, granting the
                                            // permission does nothing.
                                            ActivityImportPotentialMember.redirectToActivityByCoach(mContext);
                                        } else if (role == ItemUser.RoleType.Membership) {
                                            ActivityImportPotentialMember.redirectToActivity(mContext);
                                        }
                                    }

                                    @Override
                                    public void noPermission() {
                                        // When the permission is denied, a toast is shown and the
                                        // menu flow ends.
                                        ToastUtils.show(mContext.getString(R.string.toast_membership_maintenance_member_list_fail_get_address_book));
                                    }
                                },
                                "android.permission.READ_CONTACTS");
                    }

                    @Override
                    public void onCancel() {
                        //do nothing
                    }
                });
        DialogUtils.setConfirmDialogButtonBold(dialog, false, true);
        dialog.show();
    }


    /**
     * Pins the window to the top right and sets its vertical offset to title_height minus
     * v21_title_top_padding plus 5dp, so the menu sits just under the title bar. The inner
     * container gets a 12.5dp right margin, converted to pixels by ScreenUtils.dip2px.
     */
    public void showWindow() {
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.RIGHT | Gravity.TOP;//设置右顶部靠右
        lp.y = mContext.getResources().getDimensionPixelSize(R.dimen.title_height)
                - mContext.getResources().getDimensionPixelSize(R.dimen.v21_title_top_padding) + ScreenUtils.dip2px(mContext, 5);//距离顶部的偏移
        dialogWindow.setAttributes(lp);

        //调整右边的边距
        LinearLayout.LayoutParams paramsContent = (LinearLayout.LayoutParams)
                layMenuContentParent.getLayoutParams();
        paramsContent.rightMargin = ScreenUtils.dip2px(mContext, 12.5f);
        layMenuContentParent.setLayoutParams(paramsContent);

        //显示dialog
        this.show();
    }

    /**
     * Receives the index of the tapped row within the list passed to setSourceItems.
     */
    public interface OnMenuItemListener {
        void onSelectedItem(int position);
    }
}
