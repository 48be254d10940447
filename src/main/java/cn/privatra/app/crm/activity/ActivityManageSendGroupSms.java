/*
 * Composes a group SMS. The user opens the recipient picker, gets back numbers, ids and a count,
 * types the text, then sends. Sending first posts a record of the message to the server without
 * waiting for it, then hands the numbers and text to the device's SMS app through an intent. The
 * role pair from the launch intent maps to a numeric type sent with that record. The picker's
 * results are kept in fields between onActivityResult and the send click.
 */
package cn.privatra.app.crm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemUser.RoleType;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.model.ItemMemberListRelatedType.MemberRole;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

/**
 * 群发短信
 */
public class ActivityManageSendGroupSms extends BaseActivity implements OnClickListener, TextWatcher {
    /**
     * Request code passed to the picker and matched in onActivityResult.
     */
    private static final int REQUEST_CODE_TO_SELECT_PERSON = 100;
    /**
     * The picker writes its result under these three keys.
     */
    public static final String INTENT_PHONE_NUMBERS = "intent_phone_numbers";
    public static final String INTENT_ROLE_ID = "intent_role_id";
    public static final String INTENT_PHONE_NUMBER_COUNTS = "intent_phone_number_counts";


    private Activity mActivity;
    private RequestQueue mQueue;

    private RoleType mSourceUserRole;
    private MemberRole mTargetMemberRole;

    private View ivBack;
    private TextView tvSmsContentLength, tvSelectedPersonCount, tvSend;
    private EditText etSmsContent;
    private LinearLayout lySelectPerson;

    /**
     * These keys are used only by this class's own redirectToActivity and initVariable.
     */
    private static final String INTENT_SOURCE_USER_ROLE = "intent_source_user_role";
    private static final String INTENT_TARGET_USER_ROLE = "intent_target_user_role";

    /**
     * Zero means no recipients; it is reset whenever the picker is opened.
     */
    private int mPhoneNumberCounts;
    private String mPhoneNumbers;
    private String mRoleArray;
    private int mUserType;
    /**
     * Counts failed record uploads; onError resends only when it reaches 1.
     */
    private int smsSendTimes;

    public static void redirectToActivity(Context context, RoleType sourceUserRole, MemberRole targetUserRole) {
        Intent intent = new Intent(context, ActivityManageSendGroupSms.class);
        // Needed so the activity can be started from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_SOURCE_USER_ROLE, sourceUserRole);
        intent.putExtra(INTENT_TARGET_USER_ROLE, targetUserRole);
        context.startActivity(intent);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_TO_SELECT_PERSON:
                if (resultCode == Activity.RESULT_OK) {
                    // Drops the final character, the trailing ';' added by the picker. For
                    // example, "A;B;" becomes "A;B".
                    mPhoneNumbers = data.getStringExtra(ActivityManageSendGroupSms.INTENT_PHONE_NUMBERS).substring(0, data.getStringExtra(ActivityManageSendGroupSms.INTENT_PHONE_NUMBERS).length()-1);
                    mRoleArray = data.getStringExtra(ActivityManageSendGroupSms.INTENT_ROLE_ID);
                    mPhoneNumberCounts = data.getIntExtra(INTENT_PHONE_NUMBER_COUNTS, 0);
                    // Orange text marks that a selection is present; opening the picker reverts it
                    // to grey.
                    tvSelectedPersonCount.setTextColor(ContextCompat.getColor(mActivity, R.color.base_orange));
                    tvSelectedPersonCount.setText(String.format(getString(R.string.txt_send_group_sms_has_selected_person_count), mPhoneNumberCounts));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_send_group_sms);

        initVariable();
        initView();
        initListener();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mSourceUserRole = (RoleType) getIntent().getSerializableExtra(INTENT_SOURCE_USER_ROLE);
        mTargetMemberRole = (MemberRole) getIntent().getSerializableExtra(INTENT_TARGET_USER_ROLE);


        // Maps the role pair to a record type: 1 member, 2 potential customer, 3 coach to member,
        // 4 coach to potential customer, 5 coach to potential member. The first matching test
        // wins, and mUserType keeps its default 0 when none match.
        if (ItemMemberListRelatedType.isManageMember(mSourceUserRole, mTargetMemberRole)){
            mUserType = 1;
        } else if (ItemMemberListRelatedType.isManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)){
            mUserType = 2;
        } else if (ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)){
            mUserType = 4;
        } else if (ItemMemberListRelatedType.isCoachToManageMember(mSourceUserRole, mTargetMemberRole)){
            mUserType = 3;
        } else if (ItemMemberListRelatedType.isCoachToManagePotentialMember(mSourceUserRole, mTargetMemberRole)){
            mUserType = 5;
        }

    }

    private void initView() {
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        tvSend = layTitle.addTextButton(false, getString(R.string.txt_send_group_sms_send_immediately));
        etSmsContent = (EditText) findViewById(R.id.et_send_sms_content);
        tvSmsContentLength = (TextView) findViewById(R.id.tv_sms_content_length);
        tvSelectedPersonCount = (TextView) findViewById(R.id.tv_select_person_prompt);
        lySelectPerson = (LinearLayout) findViewById(R.id.ly_all_item);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        tvSend.setOnClickListener(this);
        etSmsContent.addTextChangedListener(this);
        lySelectPerson.setOnClickListener(this);
    }


    @Override
    public void afterTextChanged(Editable s) {
        String content = etSmsContent.getText().toString();
        // Rounds the count up to the next full 70-character segment. For example, 0 shows "0/70",
        // 69 shows "69/70", 70 shows "70/140" and 75 shows "75/140".
        int sectionLength = (content.length() / 70 + 1) * 70;
        tvSmsContentLength.setText(String.format("%s/%s", content.length(), sectionLength));
    }

    private void sendGroupSmsRecordToServer() {
        // Starts from the shared base parameters and adds this message's type, count, text and
        // JSON id array.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("type", String.valueOf(mUserType));
        params.put("count", String.valueOf(mPhoneNumberCounts));
        params.put("content", etSmsContent.getText().toString());
        // The id array from the picker goes in this field for every role pair, including potential
        // customers.
        params.put("vipIdArray", mRoleArray);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/membership/maintain/add-membership-sms-record",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        // A success clears the counter, so a later send can retry again.
                        smsSendTimes = 0;
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // The first failure triggers a single resend; if that resend also fails,
                        // the count just grows and nothing else happens.
                        smsSendTimes ++;
                        if (smsSendTimes ==1){
                            sendGroupSmsRecordToServer();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == tvSend) {
            String smsContent = etSmsContent.getText().toString();
            // Recipients are checked before the text, so with neither present only the recipient
            // toast appears.
            if (mPhoneNumberCounts == 0){
                ToastUtils.show(getString(R.string.toast_send_group_sms_please_select_target));
                return;
            } else if (TextUtils.isEmpty(smsContent)) {
                ToastUtils.show(getString(R.string.toast_send_group_sms_content_disable_empty));
                return;
            }
            // The record upload runs asynchronously, and the SMS app opens without waiting for its
            // result.
            sendGroupSmsRecordToServer();
            // Device models whose name contains this substring get ACTION_VIEW with the numbers in
            // an "address" extra and the SMS MIME type. Every other model uses ACTION_SENDTO with
            // a smsto: URI listing the numbers.
            if (Build.MODEL.contains("vivo")){
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.putExtra("address",mPhoneNumbers);
                sendIntent.putExtra("sms_body", smsContent);
                sendIntent.setType("vnd.android-dir/mms-sms");
                startActivity(sendIntent);
            } else {
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(Uri.parse("smsto:" + mPhoneNumbers));
                sendIntent.putExtra("sms_body", smsContent);
                startActivity(sendIntent);
            }

        }
        // This is checked apart from the if/else above and matched by view id. Clearing the count
        // before the picker returns means a cancelled pick leaves zero recipients, so a send is
        // refused rather than reusing the old selection.
        if (v.getId() == R.id.ly_all_item) {
            ActivityManageSelectSmsReceiver.redirectToActivity(mActivity,mSourceUserRole, mTargetMemberRole, REQUEST_CODE_TO_SELECT_PERSON);
            mPhoneNumberCounts = 0;
            tvSelectedPersonCount.setText(getString(R.string.txt_send_group_sms_please_select));
            tvSelectedPersonCount.setTextColor(Color.parseColor("#b3b3b3"));
        }
    }


    /**
     * Required by TextWatcher; only afterTextChanged updates the length counter.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
