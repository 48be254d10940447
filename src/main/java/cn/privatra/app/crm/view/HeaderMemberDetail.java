/*
 * Builds the top part of a CRM member detail screen as a vertical LinearLayout and keeps it in
 * step with one ItemMemberDetail. bindDataByRole must run first: it stores the viewer and target
 * roles, creates the info rows for the target role, and picks the server endpoints and visible
 * sections. refreshMemberDetailHeaderInfo then fills the header, rows and menu grid from a detail
 * object. Clicks open dialogs or activities, or send edits through the shared
 * MemberDetailRequestUtil singleton, whose responses come back to the callbacks here. Changes are
 * reported to the host through OnMemberDetailPostListener as key/value pairs or maintenance
 * records. Dialing the member records a start time so that checkIsPostMaintenanceRecord can later
 * offer to turn the call log or sent SMS into a maintenance record.
 */
package cn.privatra.app.crm.view;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityPhysicalTest;
import cn.privatra.app.club.activity.ActivityPhysicalTestDetail;
import cn.privatra.app.common.activity.ActivityImageViewer;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemDialogMenu;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.view.DialogEditOne;
import cn.privatra.app.common.view.DialogMenu;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.crm.activity.ActivityAddOrEditPotentialCustomer;
import cn.privatra.app.crm.activity.ActivityManageMemberDetail;
import cn.privatra.app.crm.model.ItemMemberDetail;
import cn.privatra.app.crm.model.ItemMemberDetailMenu;
import cn.privatra.app.crm.model.ItemMemberDetailNormalInfo;
import cn.privatra.app.crm.model.ItemMemberDetailNormalInfo.InfoItemType;
import cn.privatra.app.crm.model.ItemMemberDetailToGetContactRecord;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.model.ItemMemberSource;
import cn.privatra.app.crm.model.ItemPopWindowMenu;
import cn.privatra.app.crm.model.ItemSmsTemplate;
import cn.privatra.app.crm.util.MemberDetailRequestUtil;
import cn.privatra.app.order.activity.ActivityOrderCoachAddMember;
import cn.privatra.app.order.model.ItemCoachOrderTimeSchedule;
import cn.privatra.app.order.model.ItemScheduleVipUser;

import java.util.ArrayList;
import java.util.List;

public class HeaderMemberDetail extends LinearLayout implements View.OnClickListener,
    DialogManageSelectTextLabel.OnTextLabelListener,
    MemberDetailRequestUtil.OnMemberDetailHeaderResponseListener {

  /**
   * Value posted under INTENT_MEMBER_UNBIND after a successful bind; UNBIND is posted after an
   * unbind.
   */
  private static final String BIND = "bind";
  public static final String UNBIND = "unbind";
  /**
   * The INTENT_* strings are the listenerKey values passed to postNeedForResultType. EMPTY_LABEL
   * is the value posted when the edited label comes back empty.
   */
  public static final String INTENT_MEMBER_NAME = "intent_member_name";
  public static final String INTENT_MEMBER_GENDER = "intent_member_gender";
  public static final String INTENT_MEMBER_LABEL = "intent_member_label";
  public static final String EMPTY_LABEL = "empty_label";
  public static final String INTENT_MEMBER_UNBIND = "intent_member_unbind";
  public static final String INTENT_MEMBER_FOCUS = "intent_member_focus";

  /**
   * Options for the focus selection dialog, ordered highest first with ids 2, 1 and 0. A dialog
   * index is a position in this list, and its id is what gets sent to the server.
   */
  private List<ItemMemberSource> mMemberFocusLabelList;
  /**
   * Display text indexed by focus value 0 to 2, the reverse of the list above: index 0 is the
   * un-maintained label and index 2 is the highest.
   */
  private String[] mMemberFocusLabelValues = new String[3];
  private ActivityManageMemberDetail mActivity;
  private ItemMemberDetail mItemMemberDetail;
  private ItemUser.RoleType mSourceUserRole;
  private ItemMemberListRelatedType.MemberRole mTargetMemberRole;
  private int mUserId;
  private int mMemberShipOrCoachId;
  /**
   * Index of the info row last clicked. The response callbacks use it to pick which content
   * TextView to update, so it must be set by a row click before those callbacks arrive.
   */
  private int mNormalItemPosition;
  /**
   * Focus icons indexed the same way as mMemberFocusLabelValues, so one value 0 to 2 selects
   * matching text, icon and color.
   */
  private int[] mFocusResources = new int[]{
      R.drawable.ic_manage_member_focus_low,
      R.drawable.ic_manage_member_focus_normal,
      R.drawable.ic_manage_member_focus_high};

  /**
   * Text colors per focus index. The two lower grades share one color and only index 2 differs.
   */
  private int[] mFocusTextColors = new int[]{Color.parseColor("#808080"), Color
      .parseColor("#808080"), Color.parseColor("#ffba00")};

  /**
   * Host callback set in bindDataByRole. Refresh and response methods call it without a null
   * check, so it must be set before any of them run.
   */
  private OnMemberDetailPostListener mOnPostListener;
  /**
   * Both dialogs are created on first use in onClick and reused after that.
   */
  private DialogManageSelectTextLabel dialogSelectTextLabel;
  private DialogEditOne dialogEditLabel;
  /**
   * Endpoint paths chosen in bindDataByRole from the role pair. They stay null when no role branch
   * matches.
   */
  private String mMemberFocusUrl;
  private String mMemberLabelUrl;
  /**
   * isCallMember is true after the dialer was opened. mCallMemberStartTime holds the dial time in
   * epoch millis and is reset to 0 once the call log has been read.
   */
  private boolean isCallMember;
  private long mCallMemberStartTime;
  private List<ItemMemberDetailNormalInfo> mNormalInfoItems;
  /**
   * Content TextViews for each info row, kept parallel to mNormalInfoItems by index.
   */
  private TextView[] tvNormalInfos;
  /**
   * Assigned in addMemberNormalInfoView only when a BindStatus or Focus row exists for the current
   * role.
   */
  private TextView tvMemberBindStatus;
  private ImageView ivMemberFocus;

  private RoundedImageView ivAvatar;
  private TextView tvName;
  private ImageView ivFlagRole;
  private ImageView ivFlagGender;
  private TextView tvFlagBirthday;
  private TextView tvFlagAppUser;
  private TextView tvLastMaintenanceDate;
  private TextView tvPhoneNumber;
  private ImageView ivSendSms;
  private ImageView ivCall;
  private ImageView ivPotentialEdit;
  private LinearLayout layMemberNormalInfo;
  private View layLineBelowMemberNormalInfo;
  private LinearLayout layMemberZone;
  private LinearLayout layAddOrder;
  private LinearLayout layAddPhysicalTest;
  private FlowLayout layMenu;
  private View layMaintenanceRecordTitle;
  private View layMaintenanceRecordEmpty;

  public HeaderMemberDetail(Context context) {
    this(context, null);
  }

  public HeaderMemberDetail(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Every constructor ends here. The context must be an ActivityManageMemberDetail, because it is
   * cast without a check.
   */
  public HeaderMemberDetail(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    mActivity = (ActivityManageMemberDetail) context;
    mMemberFocusLabelList = new ArrayList<>();
    // Each entry's id (2, 1, 0) is the focus value sent to the server.
    mMemberFocusLabelList.add(new ItemMemberSource(context.getString(R.string
        .txt_membership_add_or_edit_potential_focus_label_highly), 2));
    mMemberFocusLabelList.add(new ItemMemberSource(context.getString(R.string
        .txt_membership_add_or_edit_potential_focus_label_normal), 1));
    mMemberFocusLabelList.add(new ItemMemberSource(context.getString(R.string
        .txt_membership_add_or_edit_potential_focus_label_un_maintenance), 0));
    mMemberFocusLabelValues[0] = context.getString(R.string
        .txt_membership_add_or_edit_potential_focus_label_un_maintenance);
    mMemberFocusLabelValues[1] = context.getString(R.string
        .txt_membership_add_or_edit_potential_focus_label_normal);
    mMemberFocusLabelValues[2] = context.getString(R.string
        .txt_membership_add_or_edit_potential_focus_label_highly);
    // The request util is a singleton, so this call hands it a new progress dialog and the
    // activity's request queue. The header most recently constructed is the one the util works
    // with.
    MemberDetailRequestUtil.getInstance().initVariable(DialogUtils
        .createWaitProgressDialog(mActivity, null), mActivity.getRequestQueue());
    // Views must exist before initListener attaches click handlers to them.
    initView();
    initListener();
  }

  /**
   * The inflated layout is added as a single child of this LinearLayout, and all field lookups go
   * through it.
   */
  private void initView() {
    setOrientation(VERTICAL);
    View view = View.inflate(mActivity, R.layout.header_member_detail, null);
    addView(view);
    ivAvatar = (RoundedImageView) view.findViewById(R.id.iv_member_detail_avatar);
    tvName = (TextView) view.findViewById(R.id.tv_member_detail_name);
    ivFlagRole = (ImageView) view.findViewById(R.id.iv_member_detail_flag_role);
    ivFlagGender = (ImageView) view.findViewById(R.id.iv_member_detail_flag_gender);
    tvFlagBirthday = (TextView) view.findViewById(R.id.tv_member_detail_flag_birthday);
    tvFlagAppUser = (TextView) view.findViewById(R.id.tv_member_detail_flag_app_user);
    tvLastMaintenanceDate = (TextView) view.findViewById(R.id
        .tv_member_detail_last_maintenance_date);
    tvPhoneNumber = (TextView) view.findViewById(R.id.tv_member_detail_phone_number);
    ivSendSms = (ImageView) view.findViewById(R.id.iv_member_detail_send_sms);
    ivCall = (ImageView) view.findViewById(R.id.iv_member_detail_call);
    ivPotentialEdit = (ImageView) view.findViewById(R.id.iv_member_detail_potential_edit);
    layMemberNormalInfo = (LinearLayout) view.findViewById(R.id.lay_member_detail_normal_info);
    layLineBelowMemberNormalInfo = view.findViewById(R.id.view_below_member_normal_info);
    layMemberZone = (LinearLayout) view.findViewById(R.id.lay_member_detail_member_zone);
    layAddOrder = (LinearLayout) view.findViewById(R.id.lay_member_detail_member_add_order);
    layAddPhysicalTest = (LinearLayout) view.findViewById(R.id.lay_member_detail_add_physical_test);
    layMenu = (FlowLayout) view.findViewById(R.id.lay_member_detail_menu);
    layMaintenanceRecordTitle = view.findViewById(R.id
        .lay_member_detail_maintenance_record_title);
    layMaintenanceRecordEmpty = view.findViewById(R.id.lay_empty_page);
  }

  /**
   * Registers this header as the singleton's only response listener. Info rows and menu cells get
   * their click listeners later, when they are created.
   */
  private void initListener() {
    MemberDetailRequestUtil.getInstance().setOnResponseListener(this);
    ivAvatar.setOnClickListener(this);
    ivPotentialEdit.setOnClickListener(this);
    ivSendSms.setOnClickListener(this);
    ivCall.setOnClickListener(this);
    tvPhoneNumber.setOnClickListener(this);
    layAddOrder.setOnClickListener(this);
    layAddPhysicalTest.setOnClickListener(this);
  }

  /**
   * Chooses the row set by target role: potential customers get their own list, and every other
   * role gets the member list. Focus, Label and Gender rows get a clickable root tagged with their
   * index and type. A BindStatus row wires only its status button. All other types are display
   * only.
   */
  private void addMemberNormalInfoView() {
    mNormalInfoItems = mTargetMemberRole == ItemMemberListRelatedType.MemberRole.PotentialCustomer
        ? ItemMemberDetailNormalInfo.getPotentialCustomerHeaderItems(mSourceUserRole, mActivity)
        : ItemMemberDetailNormalInfo.getMemberHeaderItems(mSourceUserRole, mActivity);
    // The array is sized to the row count, so index i of tvNormalInfos always belongs to item i of
    // mNormalInfoItems.
    tvNormalInfos = new TextView[mNormalInfoItems.size()];
    for (int i = 0; i < mNormalInfoItems.size(); i++) {
      ItemMemberDetailNormalInfo normalInfoItem = mNormalInfoItems.get(i);
      View view = View.inflate(mActivity, R.layout.item_member_detail_normal_info, null);
      LinearLayout layItemRoot = (LinearLayout) view.findViewById(R.id
          .lay_member_detail_normal_info_item_root);
      TextView tvItemName = (TextView) view.findViewById(R.id
          .tv_member_detail_normal_info_item_name);
      TextView tvItemContent = (TextView) view.findViewById(R.id
          .tv_member_detail_normal_info_item_content);
      TextView tvItemBindingStatus = (TextView) view.findViewById(R.id
          .tv_member_detail_normal_info_item_binding_status);
      ImageView ivItemMemberFocus = (ImageView) view.findViewById(R.id
          .iv_member_detail_normal_info_item_focus);
      ImageView ivItemMemberMore = (ImageView) view.findViewById(R.id
          .iv_member_detail_normal_info_item_more);
      tvItemName.setText(normalInfoItem.name);
      tvNormalInfos[i] = tvItemContent;
      if (normalInfoItem.type == ItemMemberDetailNormalInfo.InfoItemType.Focus) {
        layItemRoot.setBackgroundResource(R.drawable.selector_list_view_item_bg);
        // The tag is read back in onClick's fallback branch to recover this row's index and type.
        layItemRoot.setTag(ItemPopWindowMenu.parserToItemSubTag(i, normalInfoItem.type));
        layItemRoot.setOnClickListener(this);
        // The content text gets a 4dp left margin to make room for the focus icon shown beside it.
        LinearLayout.LayoutParams lp = (LayoutParams) tvItemContent.getLayoutParams();
        lp.setMargins(ScreenUtils.dip2px(mActivity, 4), 0, 0, 0);
        tvItemContent.setLayoutParams(lp);
        ivItemMemberFocus.setVisibility(VISIBLE);
        // Kept so refreshMemberFocusView can swap the icon later.
        ivMemberFocus = ivItemMemberFocus;
        ivItemMemberMore.setVisibility(VISIBLE);
      } else if (normalInfoItem.type == ItemMemberDetailNormalInfo.InfoItemType.Label ||
          normalInfoItem.type == ItemMemberDetailNormalInfo.InfoItemType.Gender) {
        layItemRoot.setBackgroundResource(R.drawable.selector_list_view_item_bg);
        layItemRoot.setTag(ItemPopWindowMenu.parserToItemSubTag(i, normalInfoItem.type));
        layItemRoot.setOnClickListener(this);
        ivItemMemberMore.setVisibility(VISIBLE);
      } else if (normalInfoItem.type == ItemMemberDetailNormalInfo.InfoItemType.BindStatus) {
        // For bind status only the small status button is clickable, not the whole row, and its
        // tag carries the row index.
        tvMemberBindStatus = tvItemBindingStatus;
        tvMemberBindStatus.setTag(ItemPopWindowMenu.parserToItemSubTag(i, normalInfoItem.type));
        tvMemberBindStatus.setOnClickListener(this);
      }
      // Rows are appended in list order below any existing children of layMemberNormalInfo.
      layMemberNormalInfo.addView(view);
    }
  }

  /**
   * Fills each row's content from mItemMemberDetail according to the row's type. A timestamp of 0
   * shows the empty placeholder string instead of a formatted date. An UnKnown gender leaves the
   * gender text untouched.
   */
  private void refreshInfo() {
    for (int normalItemIndex = 0; normalItemIndex < mNormalInfoItems.size(); normalItemIndex++) {
      InfoItemType normalInfoItemType = mNormalInfoItems.get(normalItemIndex).type;
      if (normalInfoItemType == InfoItemType.AddDate) {
        tvNormalInfos[normalItemIndex].setText(mItemMemberDetail.insertTime == 0 ? mActivity
            .getString(R.string.txt_member_detail_bind_empty) : DateUtils.formatDate
            (mItemMemberDetail.insertTime, mActivity.getString(R.string
                .time_format_date_and_time)));
      } else if (normalInfoItemType == InfoItemType.Gender) {
        if (mItemMemberDetail.gender != ItemMemberDetail.UserGender.UnKnown) {
          tvNormalInfos[normalItemIndex].setText(mItemMemberDetail.gender == ItemMemberDetail
              .UserGender.Male ? R.string.txt_profile_gender_male : R.string
              .txt_profile_gender_female);
        }
      } else if (normalInfoItemType == InfoItemType.Focus) {
        // A director managing all members sees and edits the global focus; every other viewer uses
        // the personal focus. onClick and refreshMemberFocusView apply the same rule.
        ItemMemberListRelatedType.FocusGrade focusGrade = ItemMemberListRelatedType
            .isDirectorToManageAllMember(mSourceUserRole, mTargetMemberRole) ? mItemMemberDetail
            .globalFocus : mItemMemberDetail.personalFocus;
        // The grade's ordinal is used directly as an index into the three focus arrays, so it must
        // be 0, 1 or 2.
        refreshMemberFocusView(focusGrade.ordinal(), tvNormalInfos[normalItemIndex]);
      } else if (normalInfoItemType == InfoItemType.Label) {
        tvNormalInfos[normalItemIndex].setText(ItemMemberDetailNormalInfo
            .parserLabelWithCommaSymbol(mItemMemberDetail.userLabel, mActivity));
      } else if (normalInfoItemType == InfoItemType.BindStatus) {
        setBindStatus(normalItemIndex);
      } else if (normalInfoItemType == InfoItemType.DueToDate) {
        // Unlike the other dates, the due date uses a fixed year-month-day pattern instead of a
        // string resource.
        tvNormalInfos[normalItemIndex].setText(mItemMemberDetail.dueToTime == 0 ? mActivity
            .getString(R.string.txt_member_detail_bind_empty) : DateUtils.formatDate
            (mItemMemberDetail.dueToTime, "yyyy-MM-dd"));
      } else if (normalInfoItemType == InfoItemType.TimesCard) {
        tvNormalInfos[normalItemIndex].setText(mItemMemberDetail.onceCardName);
      } else if (normalInfoItemType == InfoItemType.Birthday) {
        tvNormalInfos[normalItemIndex].setText(mItemMemberDetail.birthdayDate == 0 ? mActivity
            .getString(R.string.txt_member_detail_bind_empty) : DateUtils.formatDate
            (mItemMemberDetail.birthdayDate, mActivity.getString(R.string.time_format_date)));
      } else if (normalInfoItemType == InfoItemType.CustomerSource) {
        ItemMemberSource itemMemberSource = mItemMemberDetail.memberSource;
        // A missing source object and a source with an empty name both show the empty placeholder.
        tvNormalInfos[normalItemIndex].setText(itemMemberSource == null || TextUtils.isEmpty
            (itemMemberSource.name) ? mActivity.getString(R.string.txt_member_detail_bind_empty)
            : itemMemberSource.name);
      } else if (normalInfoItemType == InfoItemType.Remark) {
        tvNormalInfos[normalItemIndex].setText(mItemMemberDetail.remark);
      }
    }
  }

  /**
   * Updates the focus icon, text and color for selectValue and writes the matching grade back into
   * the detail object. selectValue must be 0 to 2, or the array lookups throw.
   */
  private void refreshMemberFocusView(int selectValue, TextView tvView) {
    // The change is posted only when the shown text differs. For example, if the row shows the
    // normal label and selectValue is 2, "2" is posted. Calling it again with 2 posts nothing.
    if (!mMemberFocusLabelValues[selectValue].equals(tvView.getText().toString())) {
      mOnPostListener.postNeedForResultType(INTENT_MEMBER_FOCUS, String.valueOf(selectValue));
    }
    ivMemberFocus.setImageResource(mFocusResources[selectValue]);
    tvView.setText(mMemberFocusLabelValues[selectValue]);
    tvView.setTextColor(mFocusTextColors[selectValue]);
    // Maps the index back to a grade: 0 gives Low, 1 gives Normal and 2 gives High.
    ItemMemberListRelatedType.FocusGrade gradeType = ItemMemberListRelatedType.FocusGrade.Low;
    if (selectValue == 1) {
      gradeType = ItemMemberListRelatedType.FocusGrade.Normal;
    } else if (selectValue == 2) {
      gradeType = ItemMemberListRelatedType.FocusGrade.High;
    }
    // Writing back keeps the detail object current, so a later potential-customer edit starts from
    // the grade just chosen.
    if (ItemMemberListRelatedType.isDirectorToManageAllMember(mSourceUserRole, mTargetMemberRole)) {
      mItemMemberDetail.globalFocus = gradeType;
    } else {
      mItemMemberDetail.personalFocus = gradeType;
    }
  }

  /**
   * Shows the bound membership and coach names, each falling back to the empty placeholder, then
   * decides the bind button. Only a current role of Coach or Membership can see a button.
   */
  private void setBindStatus(int normalItemIndex) {
    tvNormalInfos[normalItemIndex].setText(String.format(mActivity.getString(R.string
            .txt_member_detail_bind_role),
        !TextUtils.isEmpty(mItemMemberDetail.boundMembershipName) ? mItemMemberDetail
            .boundMembershipName : mActivity.getString(R.string.txt_member_detail_bind_empty),
        !TextUtils.isEmpty(mItemMemberDetail.boundCoachName) ? mItemMemberDetail.boundCoachName :
            mActivity.getString(R.string.txt_member_detail_bind_empty)));
    // Reads the role stored in SPUtils, not mSourceUserRole passed to bindDataByRole.
    ItemUser.RoleType currentRoleType = SPUtils.getInstance().getCurrentRole();
    if (currentRoleType == ItemUser.RoleType.Coach || currentRoleType == ItemUser.RoleType
        .Membership) {
      // A Membership viewer gets no button when the member is already bound to someone else. For
      // example, with a non-empty boundMembershipName and isMyMember false, the button is hidden.
      // A Coach always passes this check.
      if (currentRoleType != ItemUser.RoleType.Membership || TextUtils.isEmpty
          (mItemMemberDetail.boundMembershipName) || mItemMemberDetail.isMyMember) {
        // Your own member can only show unbind, and only when the server allows it; anyone else's
        // member can only show bind, again only when allowed.
        if (mItemMemberDetail.isMyMember) {
          if (mItemMemberDetail.isShowUnbindBtn) {
            tvMemberBindStatus.setVisibility(VISIBLE);
            tvMemberBindStatus.setText(R.string.txt_member_detail_unbind);
          } else {
            // INVISIBLE rather than GONE keeps the button's space in the row layout.
            tvMemberBindStatus.setVisibility(INVISIBLE);
          }
        } else if (mItemMemberDetail.isShowBindBtn) {
          tvMemberBindStatus.setVisibility(VISIBLE);
          tvMemberBindStatus.setText(R.string.txt_member_detail_bind);
        } else {
          tvMemberBindStatus.setVisibility(INVISIBLE);
        }
      } else {
        tvMemberBindStatus.setVisibility(INVISIBLE);
      }
    } else {
      tvMemberBindStatus.setVisibility(INVISIBLE);
    }
  }

  /**
   * Applies a gender value returned by the server: it stores the enum, updates the row at
   * mNormalItemPosition and the header flag, and posts "1" for male, "2" for female and "0" for
   * anything else. It relies on mNormalItemPosition having been set by the gender row click.
   */
  private void refreshGenderView(int genderValue) {
    if (genderValue == ItemMemberDetail.UserGender.Male.genderValue) {
      mItemMemberDetail.gender = ItemMemberDetail.UserGender.Male;
      tvNormalInfos[mNormalItemPosition].setText(R.string.txt_profile_gender_male);
      ivFlagGender.setVisibility(VISIBLE);
      ivFlagGender.setImageResource(R.drawable.ic_member_gender_male);
      mOnPostListener.postNeedForResultType(INTENT_MEMBER_GENDER, "1");
    } else if (genderValue == ItemMemberDetail.UserGender.Female.genderValue) {
      mItemMemberDetail.gender = ItemMemberDetail.UserGender.Female;
      tvNormalInfos[mNormalItemPosition].setText(R.string.txt_profile_gender_female);
      ivFlagGender.setVisibility(VISIBLE);
      ivFlagGender.setImageResource(R.drawable.ic_member_female);
      mOnPostListener.postNeedForResultType(INTENT_MEMBER_GENDER, "2");
    } else {
      mItemMemberDetail.gender = ItemMemberDetail.UserGender.UnKnown;
      tvNormalInfos[mNormalItemPosition].setText("");
      ivFlagGender.setVisibility(GONE);
      mOnPostListener.postNeedForResultType(INTENT_MEMBER_GENDER, "0");
    }
  }

  /**
   * Views are matched by identity. Every registered view that is not one of the named fields is a
   * tagged info row, so the final branch can read its tag.
   */
  @Override
  public void onClick(View v) {
    if (v == ivAvatar) {
      // Nothing happens before detail data has loaded or when there is no avatar URL.
      if (mItemMemberDetail == null || TextUtils.isEmpty(mItemMemberDetail.avatar)) {
        return;
      }
      ActivityImageViewer.redirectToActivity(mActivity, mItemMemberDetail.avatar);
    } else if (v == ivCall || v == tvPhoneNumber) {
      if (mItemMemberDetail == null || TextUtils.isEmpty(mItemMemberDetail.phone)) {
        return;
      }
      Intent intent = new Intent();
      // ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
      // permission.
      intent.setAction(Intent.ACTION_DIAL);
      intent.setData(Uri.parse("tel:" + mItemMemberDetail.phone));
      mActivity.startActivity(intent);
      // Marks the call and its start time so checkIsPostMaintenanceRecord can later read call-log
      // entries made after this moment.
      isCallMember = true;
      mCallMemberStartTime = System.currentTimeMillis();
    } else if (v == ivSendSms) {
      // The activity may not have built the SMS template dialog yet, and in that case the click
      // does nothing.
      if (mActivity.getSmsTemplateDialog() != null) {
        mActivity.getSmsTemplateDialog().show();
      }
    } else if (v == ivPotentialEdit) {
      if (mItemMemberDetail != null) {
        // Passes whichever focus grade this viewer edits, by the same director rule as
        // refreshInfo.
        ItemMemberListRelatedType.FocusGrade focusGrade = ItemMemberListRelatedType
            .isDirectorToManageAllMember(mSourceUserRole, mTargetMemberRole) ? mItemMemberDetail
            .globalFocus : mItemMemberDetail.personalFocus;
        ActivityAddOrEditPotentialCustomer.redirectToActivityEditPotentialCustomer(mActivity,
            mSourceUserRole, mUserId, focusGrade, mMemberShipOrCoachId, mItemMemberDetail);
      }
    } else if (v == layAddOrder) {
      if (mItemMemberDetail == null) {
        return;
      }
      // Copies the member fields the coach booking screen needs. id takes the app user id and
      // vipUserId the member record id.
      ItemScheduleVipUser itemScheduleVipUser = new ItemScheduleVipUser();
      itemScheduleVipUser.avatar = mItemMemberDetail.avatar;
      itemScheduleVipUser.realName = mItemMemberDetail.realName;
      itemScheduleVipUser.recentlyCourseTime = mItemMemberDetail.studentSpendTime;
      itemScheduleVipUser.vipUserId = mItemMemberDetail.vipUserId;
      itemScheduleVipUser.id = mItemMemberDetail.userId;
      // Any exception from building today's schedule from the club's opening times, or from the
      // redirect, is caught; its message is toasted instead of crashing the click.
      try {
        ItemCoachOrderTimeSchedule itemCoachOrderTimeSchedules = ItemCoachOrderTimeSchedule
            .parseTodayTimeData(mItemMemberDetail.clubStartTime,
                mItemMemberDetail.clubEndTime);
        ActivityOrderCoachAddMember.redirectToActivity(mActivity, itemScheduleVipUser,
            itemCoachOrderTimeSchedules);
      } catch (Exception e) {
        e.printStackTrace();
        ToastUtils.show(e.getMessage());
      }
    } else if (v == layAddPhysicalTest) {
      if (mItemMemberDetail == null) {
        return;
      }
      ActivityPhysicalTestDetail.redirectToActivityCreate(mActivity, mItemMemberDetail
          .vipUserId);
    } else {
      // 判断用户点击的是哪个子条目的弹框
      ItemPopWindowMenu itemSubMenu = (ItemPopWindowMenu) v.getTag();
      // Remembered so the response callbacks update this row.
      mNormalItemPosition = itemSubMenu.menuIndex;
      InfoItemType menuType = (InfoItemType) itemSubMenu.menuType;
      if (menuType == InfoItemType.Gender) {
        List<ItemDialogMenu> data = new ArrayList<>();
        // The padding spaces widen the menu entries. Entry 0 is male and entry 1 is female, which
        // onMenuItemClick maps back to a gender.
        data.add(new ItemDialogMenu("        " + mActivity.getString(R.string
            .txt_profile_gender_male) + "        ", 0, false));
        data.add(new ItemDialogMenu("        " + mActivity.getString(R.string
            .txt_profile_gender_female) + "        ", 0, false));
        DialogMenu.build(mActivity).setData(data).setOnItemClickListener(new DialogMenu
            .OnMenuItemClickListener() {
          @Override
          public void onMenuItemClick(int which) {
            // The result comes back through onResponseGender, which updates the row and the header
            // flag.
            MemberDetailRequestUtil.getInstance().sendGenderDataToServer(mSourceUserRole,
                mMemberShipOrCoachId, mUserId, (which == 0 ? ItemMemberDetail.UserGender.Male
                    : ItemMemberDetail.UserGender.Female).genderValue, mItemMemberDetail);
          }
        }).show();
      } else if (menuType == InfoItemType.Focus) {
        if (dialogSelectTextLabel == null) {
          dialogSelectTextLabel = DialogManageSelectTextLabel.createTextLabelDialog(mActivity)
              .setListener(this);
        }
        // The option list is passed again on every open before the dialog is shown.
        dialogSelectTextLabel.setLabelsData(mMemberFocusLabelList);
        dialogSelectTextLabel.show();
      } else if (menuType == InfoItemType.Label) {
        // The label text currently shown is used as the editor's starting content, except the "no
        // label" placeholder, which is replaced by an empty field.
        String dialogInitLabel = tvNormalInfos[mNormalItemPosition].getText().toString();
        if (dialogEditLabel == null) {
          dialogEditLabel = DialogEditOne.build(mActivity)
              .setDescription(R.string.txt_member_detail_edit_label_dialog_prompt)
              .setTitleRes(R.string.txt_member_detail_edit_label_dialog_title)
              .setOnClickListener(new DialogEditOne.OnDialogButtonClickListener() {
                @Override
                public void onConfirm(String result) {
                  // The edited text is sent as is; onResponseEditedLabel later shows it formatted
                  // with commas.
                  MemberDetailRequestUtil.getInstance().sendMemberLabelToServer
                      (mTargetMemberRole, mUserId,
                          result, mMemberLabelUrl);
                }

                @Override
                public void onCancel() {
                }
              });
        }
        if (!mActivity.getString(R.string.txt_member_detail_no_label).equals(dialogInitLabel)) {
          dialogEditLabel.setContent(dialogInitLabel);
        } else {
          dialogEditLabel.setContent("");
        }
        dialogEditLabel.show();
        mActivity.unShowMemberRecordTodoView();
      } else if (menuType == InfoItemType.BindStatus) {
        // The button toggles: your own member sends an unbind request, any other member sends a
        // bind request. Both answer through onResponseBindStatus.
        if (mItemMemberDetail.isMyMember) {
          MemberDetailRequestUtil.getInstance().sendUnBindDataToServer(mSourceUserRole,
              mTargetMemberRole, mUserId);
        } else {
          MemberDetailRequestUtil.getInstance().sendBindDataToServer(mSourceUserRole,
              mTargetMemberRole, mUserId);
        }
      }
    }
  }

  @Override
  public void onResponseSelectLabel(int resultIndex) {
    MemberDetailRequestUtil.getInstance().sendMemberFocusLabelLevelToServer(mSourceUserRole,
        mTargetMemberRole, mUserId, mMemberShipOrCoachId, mMemberFocusLabelList.get(resultIndex)
            .id, mMemberFocusUrl);
  }

  @Override
  public void onResponseGender(int genderValue) {
    refreshGenderView(genderValue);
  }

  @Override
  public void onResponseBindStatus(boolean isBind) {
    mActivity.loadMemberDetailDataFromServer(true);
    if (isBind && mItemMemberDetail.isShowUnbindBtn) {
      tvMemberBindStatus.setVisibility(VISIBLE);
      tvMemberBindStatus.setText(R.string.txt_member_detail_unbind);
    } else if (!isBind && mItemMemberDetail.isShowBindBtn) {
      tvMemberBindStatus.setVisibility(VISIBLE);
      tvMemberBindStatus.setText(R.string.txt_member_detail_bind);
    } else {
      tvMemberBindStatus.setVisibility(INVISIBLE);
    }
    mOnPostListener.postNeedForResultType(INTENT_MEMBER_UNBIND, isBind ? BIND : UNBIND);
  }

  @Override
  public void onResponseEditedLabel(String label) {
    tvNormalInfos[mNormalItemPosition].setText(ItemMemberDetailNormalInfo
        .parserLabelWithCommaSymbol(label, mActivity));
    mOnPostListener.postNeedForResultType(INTENT_MEMBER_LABEL, TextUtils.isEmpty(label) ?
        EMPTY_LABEL : ItemMemberDetailNormalInfo.parserLabelWithCommaSymbol(label, mActivity));
  }

  @Override
  public void onResponseFocusLevel(int focusLevelValue) {
    refreshMemberFocusView(focusLevelValue, tvNormalInfos[mNormalItemPosition]);
  }

  /**
   * Called by the host to offer turning a recent call or SMS into a maintenance record. Each part
   * shows a confirm dialog, asks for the matching permission on confirm, reads the device record
   * and posts it through postMaintenanceRecord. The two parts are independent, so both dialogs can
   * appear one after the other.
   */
  public void checkIsPostMaintenanceRecord() {
    if (isCallMember) {
      Dialog dialog = DialogUtils.createConfirmDialogWithTitle(mActivity,
          mActivity.getString(R.string
              .txt_membership_maintenance_member_list_read_call_record_dialog_title),
          mActivity.getString(R.string
              .txt_membership_maintenance_member_list_read_call_record_dialog_content),
          mActivity.getString(R.string
              .txt_membership_maintenance_member_list_read_call_record_dialog_confuse),
          mActivity.getString(R.string
              .txt_membership_maintenance_member_list_read_call_record_dialog_allow), new DialogUtils
              .OnDialogButtonClickListener() {
            @Override
            public void onConfirm() {
              mActivity.performCodeWithPermission(new BaseActivity.PermissionCallback() {
                @Override
                public void hasPermission() {
                  // Looks up a call to the member's phone made after the dial time recorded in
                  // onClick.
                  ItemMemberDetailToGetContactRecord callRecord = ItemMemberDetailToGetContactRecord
                      .getContactRecord(mActivity, mItemMemberDetail.phone, mCallMemberStartTime);
                  if (callRecord.userHasCall) {
                    mOnPostListener.postMaintenanceRecord(callRecord.callDuration, ItemMemberListRelatedType
                        .RecordProductType.CallMaintenanceRecord);
                  } else {
                    ToastUtils.show(R.string
                        .toast_membership_maintenance_member_list_read_call_record_fail);
                  }
                  // Clearing the start time makes isSaveCallMemberState false, so a restored state
                  // cannot repeat this read.
                  mCallMemberStartTime = 0;
                }

                @Override
                public void noPermission() {
                  ToastUtils.show(mActivity.getString(R.string
                      .toast_membership_maintenance_member_list_read_call_no_permission));
                }
              }, Manifest.permission.READ_CALL_LOG);

            }

            @Override
            public void onCancel() {
            }
          });
      DialogUtils.setConfirmDialogButtonBold(dialog, false, true);
      dialog.show();
      // Cleared as soon as the dialog is shown, so it appears once per dial whether the user
      // confirms or cancels.
      isCallMember = false;
    }
    // The SMS dialog sets its own send flag and the time the send was clicked; both are read here.
    final DialogMemberDetailSmsTemplate dialogSmsTemplate = mActivity.getSmsTemplateDialog();
    if (dialogSmsTemplate != null && dialogSmsTemplate.isSendMsg()) {
      Dialog dialog = DialogUtils.createConfirmDialogWithTitle(mActivity,
          mActivity.getString(R.string
              .txt_member_detail_read_sms_record_dialog_title),
          mActivity.getString(R.string
              .txt_member_detail_read_sms_record_dialog_content),
          mActivity.getString(R.string
              .txt_member_detail_read_sms_record_dialog_refuse),
          mActivity.getString(R.string
              .txt_member_detail_read_sms_record_dialog_allow), new DialogUtils
              .OnDialogButtonClickListener() {
            @Override
            public void onConfirm() {
              mActivity.performCodeWithPermission(new BaseActivity.PermissionCallback() {
                @Override
                public void hasPermission() {
                  // Reads the message to this phone sent after the recorded click time. An empty
                  // result posts nothing and shows no toast.
                  String userSmsMsg = ItemSmsTemplate.parseSmsMsgFromLocalDataBase(mActivity,
                      mItemMemberDetail.phone, dialogSmsTemplate.getClickSendSmsDate());
                  if (!TextUtils.isEmpty(userSmsMsg)) {
                    String name = mItemMemberDetail.realName;
                    String content = "[" + name + "]";
                    // Marks the member's name in brackets. String.replace swaps every occurrence,
                    // not only the leading one. For example, name "Li" turns "Li, hi" into "[Li],
                    // hi", and a message not starting with the name, such as "Hi", becomes
                    // "[Li]Hi".
                    if (userSmsMsg.startsWith(name)) {
                      userSmsMsg = userSmsMsg.replace(name, content);
                    } else {
                      userSmsMsg = content + userSmsMsg;
                    }
                    mOnPostListener.postMaintenanceRecord(mActivity.getString(R.string
                        .txt_member_detail_sms) + userSmsMsg, ItemMemberListRelatedType
                        .RecordProductType.SmsMaintenanceRecord);
                  }
                }

                @Override
                public void noPermission() {
                  ToastUtils.show(mActivity.getString(R.string
                      .toast_member_detail_read_sms_permission));
                }
              }, Manifest.permission.READ_SMS);
            }

            @Override
            public void onCancel() {
            }
          });
      DialogUtils.setConfirmDialogButtonBold(dialog, false, true);
      dialog.show();
      // Reset at show time so the same send is not offered twice.
      dialogSmsTemplate.setSendMsgFlag(false);
    }
  }

  /**
   * Must run before refreshMemberDetailHeaderInfo, because it builds the rows and tvNormalInfos
   * that refresh fills. The role checks run in order and the first match wins. A combination
   * matching none leaves both URLs null and the sections at their layout defaults.
   */
  public void bindDataByRole(ItemUser.RoleType sourceRoleType, ItemMemberListRelatedType
      .MemberRole targetRoleType, int userId, int membershipIdOrCoachId,
                             OnMemberDetailPostListener listener) {
    mSourceUserRole = sourceRoleType;
    mTargetMemberRole = targetRoleType;
    mUserId = userId;
    mMemberShipOrCoachId = membershipIdOrCoachId;
    mOnPostListener = listener;
    addMemberNormalInfoView();
    if (ItemMemberListRelatedType.isManageMember(mSourceUserRole, targetRoleType) ||
        ItemMemberListRelatedType.isDirectorToManageAllMember(mSourceUserRole, targetRoleType)) {
      // A director sets the shared focus level; every other manager role sets a personal one.
      mMemberFocusUrl = mSourceUserRole == ItemUser.RoleType.Director
          ? "app/club/membership/maintain/set-vip-user-label-level"
          : "app/club/membership/maintain/set-vip-user-label-level-personal";
      mMemberLabelUrl = "app/club/membership/maintain/set-vip-user-label";
      layMenu.setVisibility(VISIBLE);
      layLineBelowMemberNormalInfo.setVisibility(VISIBLE);
    } else if (ItemMemberListRelatedType.isManagePotentialCustomer(mSourceUserRole, targetRoleType)) {
      mMemberFocusUrl = "app/club/membership/maintain/set-potential-user-label-level-personal";
      mMemberLabelUrl = "app/club/membership/maintain/set-potential-user-label";
      // Potential customers get the edit button instead of the menu grid.
      ivPotentialEdit.setVisibility(VISIBLE);
      layLineBelowMemberNormalInfo.setVisibility(VISIBLE);
    } else if (ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole, targetRoleType)) {
      mMemberFocusUrl = "app/club/membership/maintain/set-potential-user-label-level-personal";
      mMemberLabelUrl = "app/club/membership/maintain/set-potential-user-label";
      ivPotentialEdit.setVisibility(VISIBLE);
      layLineBelowMemberNormalInfo.setVisibility(VISIBLE);
    } else if (ItemMemberListRelatedType.isCoachToManageMember(mSourceUserRole, targetRoleType)
        || ItemMemberListRelatedType.isCoachToManagePotentialMember(mSourceUserRole, targetRoleType)) {
      mMemberFocusUrl = "app/club/membership/maintain/set-vip-user-label-level-personal";
      mMemberLabelUrl = "app/club/membership/maintain/set-vip-user-label";
      // A coach's own members also get the member zone with its order and physical test actions.
      layMemberZone.setVisibility(VISIBLE);
      layMenu.setVisibility(VISIBLE);
    }
    // The role flag icon depends on both roles: a coach viewing a member gets the coach-member
    // icon.
    if (targetRoleType == ItemMemberListRelatedType.MemberRole.Member) {
      if (mSourceUserRole == ItemUser.RoleType.Coach) {
        ivFlagRole.setImageResource(R.drawable.ic_crm_member_detail_role_coach_member);
      } else {
        ivFlagRole.setImageResource(R.drawable.ic_crm_member_detail_role_member);
      }
    } else if (targetRoleType == ItemMemberListRelatedType.MemberRole.PotentialMember) {
      ivFlagRole.setImageResource(R.drawable.ic_crm_member_detail_role_member);
    } else if (targetRoleType == ItemMemberListRelatedType.MemberRole.PotentialCustomer) {
      ivFlagRole.setImageResource(R.drawable.ic_crm_member_detail_role_potential_customer);
    }
  }

  /**
   * Only turns the coach-member icon on. Passing false leaves whatever icon bindDataByRole set.
   */
  public void setIsCoachMember(boolean isCoachMember) {
    if (isCoachMember) {
      ivFlagRole.setImageResource(R.drawable.ic_crm_member_detail_role_coach_member);
    }
  }

  /**
   * Compares the new detail with the previous one to post name and gender changes; on the first
   * call nothing is posted because there is no previous detail. It then stores the new object and
   * redraws the header, the info rows, the record visibility and the menu grid.
   */
  public void refreshMemberDetailHeaderInfo(final ItemMemberDetail itemMemberDetail) {
    final ItemMemberDetail finalItemMemberDetail = itemMemberDetail;
    if (mItemMemberDetail != null) {
      if (!TextUtils.equals(mItemMemberDetail.realName, finalItemMemberDetail.realName)) {
        mOnPostListener.postNeedForResultType(INTENT_MEMBER_NAME, finalItemMemberDetail.realName);
      }
      if (mItemMemberDetail.gender != finalItemMemberDetail.gender) {
        mOnPostListener.postNeedForResultType(INTENT_MEMBER_GENDER, String.valueOf
            (finalItemMemberDetail.gender.genderValue));
      }
    }
    // Must be stored before refreshInfo, which reads mItemMemberDetail rather than the parameter.
    mItemMemberDetail = itemMemberDetail;
    ImageUtils.loadImage(mActivity, finalItemMemberDetail.avatar, ivAvatar,
        R.drawable.default_avatar);
    tvName.setText(finalItemMemberDetail.realName);
    tvLastMaintenanceDate.setText(finalItemMemberDetail.lastMaintainTime != 0 ?
        DateUtils.formatDate(finalItemMemberDetail.lastMaintainTime, mActivity.getString(R
            .string.time_format_date)) : mActivity.getString(R.string
        .txt_member_detail_bind_empty));
    ItemMemberDetail.UserGender userGender = finalItemMemberDetail.gender;
    if (userGender == ItemMemberDetail.UserGender.Male) {
      ivFlagGender.setVisibility(VISIBLE);
      ivFlagGender.setImageResource(R.drawable.ic_member_gender_male);
    } else if (userGender == ItemMemberDetail.UserGender.Female) {
      ivFlagGender.setVisibility(VISIBLE);
      ivFlagGender.setImageResource(R.drawable.ic_member_female);
    } else if (userGender == ItemMemberDetail.UserGender.UnKnown) {
      ivFlagGender.setVisibility(GONE);
    }
    // The birthday tag shows only on the member's birthday, but its month-day text is set either
    // way.
    tvFlagBirthday.setVisibility(finalItemMemberDetail.isTodayBirthday ? VISIBLE : GONE);
    tvFlagBirthday.setText(String.format(mActivity.getString(R.string.txt_member_detail_birthday_date),
        DateUtils.formatDate(finalItemMemberDetail.birthdayDate,
            "MM-dd")));
    // A non-zero userId marks the member as an app user.
    tvFlagAppUser.setVisibility(finalItemMemberDetail.userId != 0 ? VISIBLE : GONE);
    tvPhoneNumber.setText(finalItemMemberDetail.phone);
    refreshInfo();
    // Exactly one of the record title and the empty page is visible: the title when there is at
    // least one record, and the empty page otherwise.
    layMaintenanceRecordTitle.setVisibility(finalItemMemberDetail.records != null && finalItemMemberDetail.records.size() > 0 ? VISIBLE : GONE);
    layMaintenanceRecordEmpty.setVisibility(finalItemMemberDetail.records == null || finalItemMemberDetail.records.size() <= 0 ? VISIBLE : GONE);
    final List<ItemMemberDetailMenu> menuItems = finalItemMemberDetail.menus;
    // A null or empty menu list ends the method here, before layMenu is cleared.
    if (menuItems == null || menuItems.size() == 0) {
      return;
    }
    // The grid is rebuilt from scratch on every refresh with menus.
    layMenu.removeAllViews();
    View view;
    // 顶部分割线
    view = new View(mActivity);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
        .MATCH_PARENT, ScreenUtils.dip2px(mActivity, 0.5f));
    view.setLayoutParams(lp);
    view.setBackgroundColor(Color.parseColor("#dedede"));
    layMenu.addView(view);

    // Four cells per row, each a quarter of the screen wide, with a divider before each new row.
    // For example, 9 items get dividers before indexes 4 and 8, giving rows of 4, 4 and 1 between
    // the top and bottom lines.
    for (int index = 0; index < menuItems.size(); index++) {
      if (index != 0 && index % 4 == 0) {// 换行前 绘制横线
        view = new View(mActivity);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils
            .dip2px(mActivity, 0.5f));
        view.setLayoutParams(lp);
        view.setBackgroundColor(Color.parseColor("#dedede"));
        layMenu.addView(view);
      }
      View rootView = View.inflate(mActivity, R.layout
          .item_member_detail_menu, null);
      layMenu.addView(rootView);
      rootView.getLayoutParams().width = ScreenUtils.getScreenWidth(mActivity) / 4;
      // A final copy of the index for the click listener.
      final int position = index;
      rootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The type "physicalTestRecord" opens the native physical test list. Any other entry
          // opens its URL in the web activity, titled with the entry's name.
          if ("physicalTestRecord".equals(menuItems.get(position).type)) {
            ActivityPhysicalTest.redirectToActivity(mActivity, finalItemMemberDetail.vipUserId);
          } else {
            ActivityWeb.redirectToActivity(mActivity, menuItems
                .get(position).url, menuItems.get(position).name);
          }
        }
      });
      ImageView ivMenu = (ImageView) rootView.findViewById(R.id.iv_member_detail_menu);
      ImageUtils.loadImage(mActivity, menuItems.get(index).icon, ivMenu, R
          .drawable.default_img);
      TextView tvMenu = (TextView) rootView.findViewById(R.id.tv_member_detail_menu);
      tvMenu.setText(menuItems.get(index).name);
    }
    // 底部分割线
    view = new View(mActivity);
    lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils
        .dip2px(mActivity, 0.5f));
    view.setLayoutParams(lp);
    view.setBackgroundColor(Color.parseColor("#dedede"));
    layMenu.addView(view);
  }

  /**
   * True while a dial has been started and its call log not yet read. The host can then save
   * getCallMemberStartTime and later pass it to checkIsPostMaintenanceRecordAfterRestore.
   */
  public boolean isSaveCallMemberState() {
    return isCallMember && mCallMemberStartTime != 0;
  }

  public long getCallMemberStartTime() {
    return mCallMemberStartTime;
  }

  /**
   * Restores the call state saved through isSaveCallMemberState, then runs the normal check so the
   * call-record dialog is offered again.
   */
  public void checkIsPostMaintenanceRecordAfterRestore(long callMemberStartTime) {
    isCallMember = true;
    mCallMemberStartTime = callMemberStartTime;
    checkIsPostMaintenanceRecord();
  }

  /**
   * Implemented by the host. postNeedForResultType receives one of the INTENT_* keys with its
   * value, and postMaintenanceRecord receives either a call duration or an SMS text together with
   * its record type.
   */
  public interface OnMemberDetailPostListener {

    void postNeedForResultType(String listenerKey, String listenerValue);

    void postMaintenanceRecord(String content, ItemMemberListRelatedType.RecordProductType type);
  }

}
