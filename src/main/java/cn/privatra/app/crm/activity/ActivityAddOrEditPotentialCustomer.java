/*
 * Screen for adding a potential customer or editing one, collecting name, phone, remark, gender,
 * focus level and source, then posting them to one of two server endpoints. The static redirect
 * methods pack the inputs into Intent extras, and onCreate reads them in initVariable, finds the
 * views, attaches click handlers, and lets bindData fill the form and start loading source labels.
 * Tapping the focus or source row opens one shared label dialog, and onResponseSelectLabel uses
 * mCustomerLabelType, set just before the dialog is shown, to decide which list the chosen
 * position indexes. Confirm checks the fields and calls addPotentialMember, which finishes the
 * screen when the server returns cn 0. Both requests use the queue made in initVariable and
 * stopped in onDestroy.
 */
package cn.privatra.app.crm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemDialogMenu;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.DialogMenu;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.model.ItemMemberDetail;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.model.ItemMemberSource;
import cn.privatra.app.crm.model.ItemPotentialCustomer;
import cn.privatra.app.crm.view.DialogManageSelectTextLabel;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityAddOrEditPotentialCustomer extends BaseActivity implements View.OnClickListener, DialogManageSelectTextLabel.OnTextLabelListener {

    /**
     * Records which list the shared label dialog is showing, so the selection callback knows
     * whether the position picks a focus level or a customer source.
     */
    private enum CustomerLabelType {
        FocusLabel,
        CustomerSourceLabel
    }

    private static final String INTENT_POTENTIAL_ID = "potential_id";
    private static final String INTENT_NAME = "name";
    private static final String INTENT_PHONE_NUMBER = "phoneNumber";
    private static final String INTENT_FOCUS_VALUE = "focusValue";
    private static final String INTENT_REMARK_CONTENT = "remarkContent";
    private static final String INTENT_MEMBER_SHIP_OR_COACH_ID = "memberShipId";
    private static final String INTENT_IS_COACH_TO_ADD_MEMBER = "intent_is_coach_to_add_member";
    private static final String INTENT_CUSTOMER_SOURCE = "intent_customer_source";
    private static final String INTENT_IS_EDIT_POTENTIAL_CUSTOMER = "intent_is_edit_potential_customer";
    private static final String INTENT_POTENTIAL_GENDER = "intent_potential_gender";

    private RequestQueue mQueue;

    private Activity mActivity;

    private DialogManageSelectTextLabel mDialogSelectTextLabel;

    /**
     * Indexed by focus value: 0 low, 1 normal, 2 high. refreshFocusView uses the same index for
     * this array, mLabelNames and mTagTextColors, so all three must keep this order and length,
     * and any value outside 0 to 2 throws.
     */
    private int[] mLabelDrawableResources = new int[]
            {
                    R.drawable.ic_manage_member_focus_low,
                    R.drawable.ic_manage_member_focus_normal,
                    R.drawable.ic_manage_member_focus_high
            };

    /**
     * Filled in initVariable in the same order as the drawables: index 0 un-maintenance, 1 normal,
     * 2 highly.
     */
    private String[] mLabelNames = new String[3];

    /**
     * Only the top level, index 2, gets the highlight colour. Levels 0 and 1 share the grey.
     */
    private int[] mTagTextColors = new int[]
            {
                    Color.parseColor("#808080"),
                    Color.parseColor("#808080"),
                    Color.parseColor("#ffba00")
            };

    private ImageView ivFocusTag;

    private TextView tvFocusPrompt;

    /**
     * Set by onClick just before the dialog is shown and read by onResponseSelectLabel. It stays
     * null until one of the two label rows has been tapped.
     */
    private CustomerLabelType mCustomerLabelType;

    private TitleView layTitle;
    private EditText etName, etPhoneNumber, etRemark;
    private TextView tvAddCancel, tvAddConfirm;
    private View layFocus;
    private View layCustomerSource;
    private View layGender;
    private TextView tvCustomerSource;
    private TextView tvGender;
    private View ivBack;

    private ItemPotentialCustomer mItemPotentialCustomer;
    private boolean isCoachAddMember;
    /**
     * Relative path appended to Constant.ROOT_URL. initVariable picks the coach or membership path
     * from isCoachAddMember.
     */
    private String mAddPotentialUrl;

    //潜在会员来源标签
    private List<ItemMemberSource> mCustomerSourceList;
    //关注程度标签
    private List<ItemMemberSource> mFocusList;
    private ItemMemberSource mCustomerSourceItem;
    private boolean isEditPotentialCustomer;

    /**
     * Time of the last tap on confirm, in milliseconds. onClick uses it to drop taps that come
     * within 1500 ms of the one before.
     */
    private long mClickSureBtnTime;

    /**
     * Opens the screen in edit mode with the fields filled from detail. detail.gender is
     * dereferenced, so it must not be null. The FocusGrade is passed as a Serializable and turned
     * into an index with ordinal() in initVariable. A Coach role selects the coach endpoint and
     * the coachId parameter.
     */
    public static void redirectToActivityEditPotentialCustomer(Context context, ItemUser.RoleType roleType, int potentialId, ItemMemberListRelatedType.FocusGrade focusGrade,
                                                               int memberShipId, ItemMemberDetail detail) {
        Intent intent = new Intent(context, ActivityAddOrEditPotentialCustomer.class);
        intent.putExtra(INTENT_POTENTIAL_ID, potentialId);
        intent.putExtra(INTENT_NAME, detail.realName);
        intent.putExtra(INTENT_PHONE_NUMBER, detail.phone);
        intent.putExtra(INTENT_FOCUS_VALUE, focusGrade);
        intent.putExtra(INTENT_REMARK_CONTENT, detail.remark);
        intent.putExtra(INTENT_CUSTOMER_SOURCE, detail.memberSource);
        intent.putExtra(INTENT_MEMBER_SHIP_OR_COACH_ID, memberShipId);
        intent.putExtra(INTENT_IS_EDIT_POTENTIAL_CUSTOMER, true);
        intent.putExtra(INTENT_IS_COACH_TO_ADD_MEMBER, roleType == ItemUser.RoleType.Coach);
        intent.putExtra(INTENT_POTENTIAL_GENDER, detail.gender.genderValue);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens add mode with no extras, so every default applies: id 0, focus 1, gender 0 and the
     * membership endpoint.
     */
    public static void redirectToActivityByMemberShip(Context activity) {
        Intent intent = new Intent(activity, ActivityAddOrEditPotentialCustomer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Opens add mode on the coach endpoint. Unlike the other two entry points, it does not set
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void redirectToActivityByCoach(Context activity) {
        Intent intent = new Intent(activity, ActivityAddOrEditPotentialCustomer.class);
        intent.putExtra(INTENT_IS_COACH_TO_ADD_MEMBER, true);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_potential_customer);
        // initVariable must run before bindData, which reads mItemPotentialCustomer and the label
        // arrays. initView must run before initListener, which attaches handlers to the views
        // found there.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers so pending requests are not processed after the screen is
        // destroyed.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mItemPotentialCustomer = new ItemPotentialCustomer();
        // A missing id defaults to 0. addPotentialMember then omits potentialUserId, so the
        // request is sent without any existing record id.
        mItemPotentialCustomer.potentialCustomerId = getIntent().getIntExtra(INTENT_POTENTIAL_ID, 0);
        mItemPotentialCustomer.potentialCustomerName = getIntent().getStringExtra(INTENT_NAME);
        mItemPotentialCustomer.potentialCustomerPhoneNumber = getIntent().getStringExtra(INTENT_PHONE_NUMBER);
        ItemMemberListRelatedType.FocusGrade value = (ItemMemberListRelatedType.FocusGrade) getIntent().getSerializableExtra(INTENT_FOCUS_VALUE);
        // Without a focus extra (add mode) the value defaults to 1, the normal level. Otherwise
        // the FocusGrade ordinal becomes the 0 to 2 index into the label arrays, so that enum's
        // order must match them.
        mItemPotentialCustomer.potentialCustomerFocusValue = value == null ? 1 : value.ordinal();
        mItemPotentialCustomer.potentialCustomerRemark = getIntent().getStringExtra(INTENT_REMARK_CONTENT);
        mItemPotentialCustomer.memberShipOrCoachId = getIntent().getIntExtra(INTENT_MEMBER_SHIP_OR_COACH_ID, 0);
        isCoachAddMember = getIntent().getBooleanExtra(INTENT_IS_COACH_TO_ADD_MEMBER, false);
        mCustomerSourceItem = (ItemMemberSource) getIntent().getSerializableExtra(INTENT_CUSTOMER_SOURCE);
        isEditPotentialCustomer = getIntent().getBooleanExtra(INTENT_IS_EDIT_POTENTIAL_CUSTOMER, false);
        // 0 means no gender chosen. The gender menu sets 1 for male and 2 for female, and confirm
        // refuses to submit while the value is still 0.
        mItemPotentialCustomer.potentialCustomerGender = getIntent().getIntExtra(INTENT_POTENTIAL_GENDER, 0);
        mAddPotentialUrl = isCoachAddMember ? "app/club/coache/add-edit-potential-user" : "app/club/membership/maintain/add-edit-potential-user";
        mCustomerSourceList = new ArrayList<>();
        mFocusList = new ArrayList<>();
        // Listed from highest to lowest for the dialog. Each item's id is the focus value stored
        // on selection, so picking position 0 sets value 2.
        mFocusList.add(new ItemMemberSource(getString(R.string.txt_membership_add_or_edit_potential_focus_label_highly), 2));
        mFocusList.add(new ItemMemberSource(getString(R.string.txt_membership_add_or_edit_potential_focus_label_normal), 1));
        mFocusList.add(new ItemMemberSource(getString(R.string.txt_membership_add_or_edit_potential_focus_label_un_maintenance), 0));

        mLabelNames[0] = getString(R.string.txt_membership_add_or_edit_potential_focus_label_un_maintenance);
        mLabelNames[1] = getString(R.string.txt_membership_add_or_edit_potential_focus_label_normal);
        mLabelNames[2] = getString(R.string.txt_membership_add_or_edit_potential_focus_label_highly);
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        etName = (EditText) findViewById(R.id.et_name);
        etPhoneNumber = (EditText) findViewById(R.id.et_phone_number);
        etRemark = (EditText) findViewById(R.id.et_remark_content);
        tvAddCancel = (TextView) findViewById(R.id.tv_cancel);
        tvAddConfirm = (TextView) findViewById(R.id.tv_sure);
        layFocus = findViewById(R.id.ly_focus_on_tag);
        ivFocusTag = (ImageView) findViewById(R.id.iv_tag);
        tvFocusPrompt = (TextView) findViewById(R.id.tv_focus_value);
        layCustomerSource = findViewById(R.id.ly_customer_source);
        tvCustomerSource = (TextView) findViewById(R.id.tv_customer_source);
        layGender = findViewById(R.id.ly_customer_gender);
        tvGender = (TextView) findViewById(R.id.tv_customer_gender);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        tvAddCancel.setOnClickListener(this);
        tvAddConfirm.setOnClickListener(this);
        layFocus.setOnClickListener(this);
        layCustomerSource.setOnClickListener(this);
        layGender.setOnClickListener(this);
    }

    private void bindData() {
        if (isEditPotentialCustomer) {
            layTitle.setTitle(getString(R.string.txt_membership_add_or_edit_potential_customer_data));
            etName.setText(mItemPotentialCustomer.potentialCustomerName);
            // Puts the caret at the end of the name, capped at 20. The name extra must be non-null
            // in edit mode, or length() throws.
            int length = mItemPotentialCustomer.potentialCustomerName.length() <= 20 ? mItemPotentialCustomer.potentialCustomerName.length() : 20;
            etName.setSelection(length);
            etPhoneNumber.setText(mItemPotentialCustomer.potentialCustomerPhoneNumber);
            // The phone number is read-only when editing. It is still sent with the update.
            etPhoneNumber.setEnabled(false);
            refreshFocusView(mItemPotentialCustomer.potentialCustomerFocusValue);
            etRemark.setText(mItemPotentialCustomer.potentialCustomerRemark);
            // The source id is taken only when the source has a name. Otherwise it stays 0 and no
            // source parameter is sent.
            if (mCustomerSourceItem != null && !TextUtils.isEmpty(mCustomerSourceItem.name)) {
                mItemPotentialCustomer.potentialCustomerSourceId = mCustomerSourceItem.id;
                tvCustomerSource.setText(mCustomerSourceItem.name);
            }
            // Gender 0 leaves the label untouched. 1 shows male and any other value shows female.
            if (mItemPotentialCustomer.potentialCustomerGender != 0) {
                tvGender.setText(mItemPotentialCustomer.potentialCustomerGender == 1 ? R.string.txt_profile_gender_male : R.string.txt_profile_gender_female);
            }
        }else {
            // Add mode shows the normal level, matching the default focus value of 1 set in
            // initVariable.
            refreshFocusView(1);
        }
        // Source labels are loaded in both modes. Until the response arrives, tapping the source
        // row shows a toast instead of the dialog.
        loadCustomerSourceLabel();
    }

    //添加或者编辑潜在会员
    private void addPotentialMember(String customerName, String phoneNumber, String remark) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("realname", customerName);
        params.put("potentialUserLabelLevel", String.valueOf(mItemPotentialCustomer.potentialCustomerFocusValue));
        params.put("remark", remark);
        params.put("phone", phoneNumber);
        // The optional ids (source, potential user, membership or coach) are sent only when
        // non-zero, so 0 acts as "absent".
        if (mItemPotentialCustomer.potentialCustomerSourceId != 0) {
            params.put("source", String.valueOf(mItemPotentialCustomer.potentialCustomerSourceId));
        }
        if (mItemPotentialCustomer.potentialCustomerId != 0) {
            params.put("potentialUserId", String.valueOf(mItemPotentialCustomer.potentialCustomerId));
        }
        if (mItemPotentialCustomer.memberShipOrCoachId != 0) {
            // The same stored id goes out as coachId or membershipId, depending on which entry
            // point started the screen.
            if (isCoachAddMember) {
                params.put("coachId", String.valueOf(mItemPotentialCustomer.memberShipOrCoachId));
            } else {
                params.put("membershipId", String.valueOf(mItemPotentialCustomer.memberShipOrCoachId));
            }
        }
        // Gender is always sent. The check in onClick guarantees it is 1 or 2 by this point.
        params.put("gender", String.valueOf(mItemPotentialCustomer.potentialCustomerGender));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + mAddPotentialUrl, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                    // cn 0 means success: the keyboard is hidden and the screen closes. Any other
                    // code shows the server's message and keeps the form open for another try.
                    if(itemResponseBase.cn == 0){
                        ScreenUtils.closeSoftInput(mActivity);
                        finish();
                    }else {
                        ToastUtils.show(itemResponseBase.message);
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged, so the user gets no feedback and the screen
                    // stays open.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // On a network or server error, a fixed failure toast is shown and the form stays
                // as entered.
                ToastUtils.show(getString(R.string.toast_membership_add_or_edit_potential_customer_fail_add_member));
            }
        });
    }

    //获取潜在会员来源标签
    private void loadCustomerSourceLabel() {
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "App/club/membership/maintain/getPotentialUserSourceList", VolleyUtils.getBaseHttpParams(), new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                    if (itemResponseBase.cn == 0) {
                        // The list is replaced only on success. After a failure, error or parse
                        // exception it stays empty, and the source row keeps refusing to open.
                        mCustomerSourceList = ItemMemberSource.parseList(itemResponseBase.data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Uses the value as an index into all three arrays. For example, focusValue 2 shows the high
     * drawable, the "highly" text and colour #ffba00.
     */
    private void refreshFocusView(int focusValue) {
        ivFocusTag.setImageResource(mLabelDrawableResources[focusValue]);
        tvFocusPrompt.setText(mLabelNames[focusValue]);
        tvFocusPrompt.setTextColor(mTagTextColors[focusValue]);
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            ScreenUtils.closeSoftInput(mActivity);
            finish();
        }else if (v == layGender) {
            List<ItemDialogMenu> selectData = new ArrayList<>();
            // Menu position 0 is male and 1 is female. The click handler maps them to gender
            // values 1 and 2.
            selectData.add(new ItemDialogMenu(getString(R.string.txt_profile_gender_male), 0, false));
            selectData.add(new ItemDialogMenu(getString(R.string.txt_profile_gender_female), 0, false));
            DialogMenu.build(mActivity).setItemExtraLeftRightPadding(30).setData(selectData).setOnItemClickListener(new DialogMenu.OnMenuItemClickListener() {
                @Override
                public void onMenuItemClick(int position) {
                    if (position == 0) {
                        mItemPotentialCustomer.potentialCustomerGender = 1;
                        tvGender.setText(R.string.txt_profile_gender_male);
                    }else {
                        mItemPotentialCustomer.potentialCustomerGender = 2;
                        tvGender.setText(R.string.txt_profile_gender_female);
                    }
                }
            }).show();
        } else if (v == layFocus) {
            mCustomerLabelType = CustomerLabelType.FocusLabel;
            // The dialog is created lazily once and reused for both label kinds. setLabelsData
            // swaps its content before each show.
            if (mDialogSelectTextLabel == null) {
                mDialogSelectTextLabel = DialogManageSelectTextLabel.createTextLabelDialog(mActivity).setListener(this);
            }
            mDialogSelectTextLabel.setLabelsData(mFocusList);
            mDialogSelectTextLabel.show();
        } else if (v == layCustomerSource) {
            // Blocks opening the dialog while source labels have not loaded, so
            // onResponseSelectLabel never indexes an empty list.
            if (mCustomerSourceList == null || mCustomerSourceList.size() == 0) {
                ToastUtils.show(getString(R.string.toast_membership_add_or_edit_potential_customer_un_select_customer_source));
                return;
            }
            mCustomerLabelType = CustomerLabelType.CustomerSourceLabel;
            if (mDialogSelectTextLabel == null) {
                mDialogSelectTextLabel = DialogManageSelectTextLabel.createTextLabelDialog(mActivity).setListener(this);
            }
            mDialogSelectTextLabel.setLabelsData(mCustomerSourceList);
            mDialogSelectTextLabel.show();
        } else if (v == tvAddConfirm) {
            // Debounce: a tap within 1500 ms of the previous one is ignored and also resets the
            // timer. Steady rapid tapping therefore keeps being blocked until there is a 1500 ms
            // pause.
            if (System.currentTimeMillis() - mClickSureBtnTime < 1500) {
                mClickSureBtnTime = System.currentTimeMillis();
                return;
            }
            // The timestamp is updated before validation, so even a tap that fails the checks
            // below starts a new 1500 ms window.
            mClickSureBtnTime = System.currentTimeMillis();
            String customerName = etName.getText().toString();
            if (TextUtils.isEmpty(customerName)) {
                ToastUtils.show(getString(R.string.toast_membership_add_or_edit_potential_customer_name_not_empty));
                return;
            }
            String customerPhoneNumber = etPhoneNumber.getText().toString();
            if (TextUtils.isEmpty(customerPhoneNumber)) {
                ToastUtils.show(getString(R.string.toast_membership_add_or_edit_potential_customer_phone_not_empty));
                return;
            }
            if (mItemPotentialCustomer.potentialCustomerGender == 0) {
                ToastUtils.show(R.string.toast_membership_add_or_edit_potential_customer_gender_not_empty);
                return;
            }
            String remark = etRemark.getText().toString();
            // All whitespace is stripped from the phone number, so "12 34 56" becomes "123456".
            // The name and remark are sent as typed.
            addPotentialMember(customerName, customerPhoneNumber.replaceAll("\\s*", ""), remark);
        } else if (v == tvAddCancel) {
            // Cancel only hides the keyboard. Unlike back, it does not close the screen.
            ScreenUtils.closeSoftInput(mActivity);
        }

    }

    @Override
    public void onResponseSelectLabel(int position) {
        // Depends on onClick having set mCustomerLabelType to match the list last passed to the
        // dialog. The position indexes that list.
        switch (mCustomerLabelType) {
            case FocusLabel:
                // Stores the item's id, not the position: position 0 in mFocusList stores 2, the
                // high level, which is then used as the array index.
                mItemPotentialCustomer.potentialCustomerFocusValue = mFocusList.get(position).id;
                refreshFocusView(mItemPotentialCustomer.potentialCustomerFocusValue);
                break;
            case CustomerSourceLabel:
                // Updates both the shown name and the id sent as the source parameter on the next
                // confirm.
                tvCustomerSource.setText(mCustomerSourceList.get(position).name);
                mItemPotentialCustomer.potentialCustomerSourceId = mCustomerSourceList.get(position).id;
                break;
        }
    }
}
