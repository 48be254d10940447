package cn.privatra.app.crm.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.crm.activity.ActivityManageMemberDetail;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;

public class FragmentManageMemberDetailBottom extends Fragment implements TextWatcher, View.OnClickListener, DatePickerDialog.OnDateSetListener {

    private View mView;
    private Activity mActivity;

    private RequestQueue mQueue;

    private EditText etMemberFollowRecord;

    private ImageView ivMemberRecordAddTodoSwitch;
    private TextView tvMemberRecordAddTodoTime;
    private TextView tvMemberSaveFollowRecord;

    private boolean isMemberRecordSetTodo;
    /**
     * Cached copy of the cleaned record text, written by afterTextChanged and read by the save
     * handler instead of the EditText.
     */
    private String mMemberFlowRecord;

    /**
     * Time of the last save tap, used to drop repeated taps.
     */
    private long mClickSaveRecordTime;
    /**
     * Set by expandTodoTimeView and cleared by unExpandTodoTimeView, so it follows the host's
     * soft-keyboard calls.
     */
    private boolean isSoftInputShowing;

    /**
     * Role, target role and the three IDs below are only set by setInitParams and decide which ID
     * parameters a post carries.
     */
    private ItemUser.RoleType mSourceUserRole;
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;
    private int mUserId;
    private int mMemberShipOrCoachId;

    private int mDirectorId;
    /**
     * Relative endpoint appended to Constant.ROOT_URL; it stays null if setInitParams matches none
     * of its role pairs.
     */
    private String mMemberAddMaintenanceRecordUrl;
    /**
     * Its enum ordinal is sent as the isTodo parameter, so reordering RecordType changes what the
     * server receives.
     */
    private ItemMemberListRelatedType.RecordType mMemberRecordType;
    private int mMemberRecordTodoYear;
    private int mMemberRecordTodoMonth;
    private int mMemberRecordTodoDayOfMonth;
    private DatePickerDialog mDialogDatePicker;
    private View layAddTodoTime;
    /**
     * When false, the next expand or collapse hides the row at once with no animation.
     */
    private boolean isShowAddTodoView = true;

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the layout's root are not applied.
        mView = inflater.inflate(R.layout.fragment_manage_member_detail_bottom, null);
        // initVariable must run first because it captures the activity; initListener needs the
        // views that initView finds.
        initVariable();
        initView();
        initListener();

        return mView;
    }

    private void initVariable() {
        mActivity = getActivity();

        mMemberRecordType = ItemMemberListRelatedType.RecordType.NormalRecord;

        mMemberRecordTodoYear = Calendar.getInstance().get(Calendar.YEAR);
        mMemberRecordTodoMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        mMemberRecordTodoDayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The picker gets the raw 0-based Calendar month, unlike the 1-based month fields above.
        mDialogDatePicker = new DatePickerDialog(
                mActivity, this,
                Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        );
    }

    private void initView() {
        layAddTodoTime = mView.findViewById(R.id.ly_add_to_do_time);
        ivMemberRecordAddTodoSwitch = (ImageView) mView.findViewById(R.id.iv_switch);
        tvMemberRecordAddTodoTime = (TextView) mView.findViewById(R.id.tv_to_do_time);
        etMemberFollowRecord = (EditText) mView.findViewById(R.id.et_follow_record);
        tvMemberSaveFollowRecord = (TextView) mView.findViewById(R.id.tv_save_record);
    }

    private void initListener() {
        etMemberFollowRecord.addTextChangedListener(this);
        tvMemberSaveFollowRecord.setOnClickListener(this);
        ivMemberRecordAddTodoSwitch.setOnClickListener(this);
        tvMemberRecordAddTodoTime.setOnClickListener(this);
    }

    private void sendRecordDataToServer(String flowRecord , final int recordTime , final ItemMemberListRelatedType.RecordProductType recordProductType) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("content", flowRecord);
        params.put("isTodo", String.valueOf(mMemberRecordType.ordinal()));
        // Members and potential members are sent as vipUserId, potential customers as
        // potentialUserId; any other target role sends neither.
        if (mTargetMemberRole == ItemMemberListRelatedType.MemberRole.Member || mTargetMemberRole == ItemMemberListRelatedType.MemberRole.PotentialMember)
            params.put("vipUserId", String.valueOf(mUserId));
        if (mTargetMemberRole == ItemMemberListRelatedType.MemberRole.PotentialCustomer)
            params.put("potentialUserId", String.valueOf(mUserId));

        if (mMemberRecordType == ItemMemberListRelatedType.RecordType.TodoRecord)
            params.put("insertTime", String.valueOf(recordTime));

        // Checks the role stored in SPUtils, not mSourceUserRole, so the extra ID is added only
        // when the current user is a Director.
        if (SPUtils.getInstance().getCurrentRole() == ItemUser.RoleType.Director) {
            if (ItemMemberListRelatedType.isDirectorToManageAllMember(mSourceUserRole, mTargetMemberRole))
                params.put("chargeId", String.valueOf(mDirectorId));
            else if (ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole, mTargetMemberRole))
                params.put("id", String.valueOf(mMemberShipOrCoachId));
            else
                params.put("membershipId", String.valueOf(mMemberShipOrCoachId));
        }

        // mQueue and the endpoint come from setInitParams, so posting before that call has no
        // queue or endpoint.
        VolleyUtils.post(mQueue, Constant.ROOT_URL + mMemberAddMaintenanceRecordUrl, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase item = ItemResponseBase.parse(response);
                    // A cn of zero is handled as success; any other value shows the server's
                    // message and leaves the form untouched.
                    if (item.cn == 0) {
                        ivMemberRecordAddTodoSwitch.setImageResource(R.drawable.ic_switch_off);
                        tvMemberRecordAddTodoTime.setText("");
                        etMemberFollowRecord.setText("");
                        ScreenUtils.closeSoftInput(etMemberFollowRecord, mActivity);
                        // The reset is repeated here because setAddTodoTimeViewAnimation returns
                        // early without resetting when isShowAddTodoView is false.
                        if (layAddTodoTime.getVisibility() == View.VISIBLE) {
                            setAddTodoTimeViewAnimation(layAddTodoTime, false);
                            mMemberRecordType = ItemMemberListRelatedType.RecordType.NormalRecord;
                            isMemberRecordSetTodo = false;
                        }
                        // Only call and SMS posts show a success toast; a typed record just clears
                        // the form.
                        if (recordProductType == ItemMemberListRelatedType.RecordProductType.CallMaintenanceRecord)
                            ToastUtils.show(R.string.toast_member_detail_post_call_record_success);
                        if (recordProductType == ItemMemberListRelatedType.RecordProductType.SmsMaintenanceRecord)
                            ToastUtils.show(R.string.toast_member_detail_post_sms_record_success);

                        ((ActivityManageMemberDetail) mActivity).refreshMaintenanceRecord();
                    } else
                        ToastUtils.show(item.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // On a network error nothing is cleared, so the typed text stays for another try.
                ToastUtils.show(R.string.toast_member_detail_post_fail);
            }
        });
    }

    /**
     * Animates the row height between 0 and 44dp over 400ms; at an animated value of 0.5 the row
     * is 22dp tall, converted to pixels.
     */
    private void setAddTodoTimeViewAnimation(final View v, final boolean isExpand) {
        if (!isShowAddTodoView) {
            v.setVisibility(View.GONE);
            return;
        } else
            v.setVisibility(View.VISIBLE);

        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setDuration(400);
        if (isExpand)
            valueAnimator.setFloatValues(0.0f, 1.0f);
        else {
            mMemberRecordType = ItemMemberListRelatedType.RecordType.NormalRecord;
            isMemberRecordSetTodo = false;

            valueAnimator.setFloatValues(1.0f, 0.0f);
        }
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The collapsed row ends INVISIBLE rather than GONE, at zero height.
                if (!isExpand)
                    v.setVisibility(View.INVISIBLE);
            }
        });
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                v.getLayoutParams().height = (int) (value * ScreenUtils.dip2px(mActivity, 44.f));
                v.setLayoutParams(v.getLayoutParams());
            }
        });
        valueAnimator.start();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // strip line breaks from the record text
        int editEnd = s.length();
        // Walks from the end so that removing a character never shifts an index not yet visited.
        // Replacing text inside an Editable fires this watcher again; that nested pass may shorten
        // the text further, so indices past the current end are skipped.
        while (editEnd > 0) {
            if (editEnd <= s.length() && s.subSequence(editEnd - 1, editEnd).toString().equals("\n"))
                s.replace(editEnd - 1, editEnd, "");
            editEnd--;
        }
        // The cached text is what gets posted, so the save check sees the text only after this
        // watcher has run.
        mMemberFlowRecord = s.toString();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mMemberRecordTodoYear = year;
        mMemberRecordTodoMonth = monthOfYear + 1;
        mMemberRecordTodoDayOfMonth = dayOfMonth;

        // Reopens the keyboard after a date is picked so the user can keep typing.
        ScreenUtils.openSoftInput(etMemberFollowRecord, mActivity);
        tvMemberRecordAddTodoTime.setText(
                String.format(
                        "%d%s%d%s%d%s",
                        mMemberRecordTodoYear, mActivity.getString(R.string.time_year),
                        mMemberRecordTodoMonth, mActivity.getString(R.string.time_month),
                        mMemberRecordTodoDayOfMonth, mActivity.getString(R.string.time_day)
                )
        );
    }

    @Override
    public void onClick(View v) {
        if (v == tvMemberSaveFollowRecord) {
            // ignore repeated taps within 1.5 seconds
            if (System.currentTimeMillis() - mClickSaveRecordTime < 1500) {
                mClickSaveRecordTime = System.currentTimeMillis();
                return;
            }
            mClickSaveRecordTime = System.currentTimeMillis();

            // Setting the text to empty fires afterTextChanged, which clears mMemberFlowRecord, so
            // whitespace-only input fails the empty check below.
            if (etMemberFollowRecord.getText().toString().trim().isEmpty())
                etMemberFollowRecord.setText("");

            if (TextUtils.isEmpty(mMemberFlowRecord)) {
                ToastUtils.show(R.string.toast_member_detail_please_input_record);
                return;
            }

            long time = DateUtils.stingIntoTimestamp(
                    String.format(
                            "%d-%d-%d %s",
                            mMemberRecordTodoYear, mMemberRecordTodoMonth, mMemberRecordTodoDayOfMonth, "00:00:00"
                    )
            );
            time = time / 1000;
            sendRecordDataToServer(mMemberFlowRecord, (int) time, ItemMemberListRelatedType.RecordProductType.InputMaintenanceRecord);

            mMemberRecordTodoYear = Calendar.getInstance().get(Calendar.YEAR);
            mMemberRecordTodoMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
            mMemberRecordTodoDayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        } else if (v == ivMemberRecordAddTodoSwitch) {
            // Turning the switch on fills the label with today, resets the picker to today and
            // opens it; turning it off clears the label and makes the next post a normal record.
            isMemberRecordSetTodo = !isMemberRecordSetTodo;
            if (isMemberRecordSetTodo) {
                ivMemberRecordAddTodoSwitch.setImageResource(R.drawable.ic_switch_on);
                tvMemberRecordAddTodoTime.setText(DateUtils.formatDate(System.currentTimeMillis(), mActivity.getString(R.string.time_format_date)));
                mDialogDatePicker.updateDate(
                        Calendar.getInstance().get(Calendar.YEAR),
                        Calendar.getInstance().get(Calendar.MONTH),
                        Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                );
                mDialogDatePicker.show();
                mMemberRecordType = ItemMemberListRelatedType.RecordType.TodoRecord;
            } else {
                ivMemberRecordAddTodoSwitch.setImageResource(R.drawable.ic_switch_off);
                tvMemberRecordAddTodoTime.setText("");
                mMemberRecordType = ItemMemberListRelatedType.RecordType.NormalRecord;
            }

            // The row collapses only when the switch is off and the keyboard is not showing.
            if (!isSoftInputShowing && !isMemberRecordSetTodo)
                setAddTodoTimeViewAnimation(layAddTodoTime, false);
        } else if (v == tvMemberRecordAddTodoTime) {
            if (isMemberRecordSetTodo) {
                mDialogDatePicker.updateDate(
                        Calendar.getInstance().get(Calendar.YEAR),
                        Calendar.getInstance().get(Calendar.MONTH),
                        Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                );
                mDialogDatePicker.show();
            }
        }
    }

    public void setInitParams(ItemUser.RoleType role,
                              ItemMemberListRelatedType.MemberRole memberRole,
                              int userId,
                              int memberShipOrCoachId,
                              int directorId,
                              RequestQueue queue) {
        mSourceUserRole = role;
        mTargetMemberRole = memberRole;
        mUserId = userId;
        mMemberShipOrCoachId = memberShipOrCoachId;
        mDirectorId = directorId;

        mQueue = queue;
        // The first matching role pair picks the endpoint; with no match the field keeps its
        // previous value.
        if (ItemMemberListRelatedType.isManageMember(mSourceUserRole, mTargetMemberRole) ||
                ItemMemberListRelatedType.isDirectorToManageAllMember(mSourceUserRole, mTargetMemberRole))
            mMemberAddMaintenanceRecordUrl = "app/club/membership/maintain/add-vip-user-record";
        else if (ItemMemberListRelatedType.isManagePotentialCustomer(mSourceUserRole, mTargetMemberRole))
            mMemberAddMaintenanceRecordUrl = "app/club/membership/maintain/add-potential-user-record";
        else if (ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole, mTargetMemberRole))
            mMemberAddMaintenanceRecordUrl = "app/club/coache/add-potential-user-record";
        else if (ItemMemberListRelatedType.isCoachToManageMember(mSourceUserRole, mTargetMemberRole) ||
                ItemMemberListRelatedType.isCoachToManagePotentialMember(mSourceUserRole, mTargetMemberRole))
            mMemberAddMaintenanceRecordUrl = "app/club/coache/add-vip-user-record";
    }

    public void unExpandTodoTimeView(){
        if (!isMemberRecordSetTodo && TextUtils.isEmpty(etMemberFollowRecord.getText().toString()))
            setAddTodoTimeViewAnimation(layAddTodoTime, false);
        // Re-enables animation after the keyboard closes, undoing any earlier
        // setTodoTimeViewStatus(false).
        isShowAddTodoView = true;
        isSoftInputShowing = false;
    }

    /**
     * Always expands and marks the keyboard as showing; isShowAddTodoView decides whether this
     * animates or hides the row.
     */
    public void expandTodoTimeView(){
        setAddTodoTimeViewAnimation(layAddTodoTime, true);
        isSoftInputShowing = true;
    }

    public void setTodoTimeViewStatus(boolean data){
        isShowAddTodoView = data;
    }

    public void postPhoneRecord(String content , int timestamp){
        sendRecordDataToServer(content, timestamp, ItemMemberListRelatedType.RecordProductType.CallMaintenanceRecord);
    }
    public void postPhoneOrMsgRecord(String content , ItemMemberListRelatedType.RecordProductType recordProductType){
        long time = DateUtils.stingIntoTimestamp(
                String.format(
                        "%d-%d-%d %s",
                        mMemberRecordTodoYear, mMemberRecordTodoMonth, mMemberRecordTodoDayOfMonth, DateUtils.formatDate(System.currentTimeMillis() , "HH:mm:ss")
                )
        );
        time = time / 1000;
        sendRecordDataToServer(content, (int) time, recordProductType);
    }
}
