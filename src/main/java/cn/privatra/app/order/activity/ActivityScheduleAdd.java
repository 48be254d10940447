/*
 * Lets the user book one schedule slot: a date, an hour inside the opening hours and a minute step
 * are picked on three wheels, and a student is either passed in or picked through
 * ActivityScheduleAddChooseMember. The intent extras fill mItem and the time bounds in
 * initVariable, and bindData builds the wheel items from them. The wheel listeners keep three
 * index offsets, and addScheduleToServer adds those offsets to mFirstDayStartTime to get the start
 * time it posts. On a server code of 0 it sends a chat message to the student and closes.
 */
package cn.privatra.app.order.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.view.WheelView;
import cn.privatra.app.im.utils.IMSendMsgUtils;
import cn.privatra.app.order.model.ItemScheduleRow;
import cn.privatra.app.order.model.ItemScheduleVipUser;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityScheduleAdd extends BaseActivity implements View.OnClickListener {

    public static final String INTENT_START_TIME = "intent_start_time";
    public static final String INTENT_START_OPEN_TIME = "intent_start_open_time";
    public static final String INTENT_END_OPEN_TIME = "intent_end_open_time";
    public static final String INTENT_STUDENT = "intent_student";
    public static final String INTENT_ITEM = "intent_item";
    /**
     * Passed to the member chooser and matched again in onActivityResult to tell its result apart.
     */
    private final int REQUEST_CODE_PICK_STUDENT = 123;

    private Activity mActivity;
    private RequestQueue mQueue;
    private View ivBack;
    private WheelView wvDate;
    private WheelView wvHour;
    private WheelView wvMinute;
    private View layStudent;
    private TextView tvStudent;
    private View tvConfirm;

    private Dialog dialogWait;

    private String mTodayDate;
    /**
     * The open times are read as milliseconds from midnight, since bindData divides them by one
     * hour to get wheel hours; mFirstDayStartTime is the midnight of the first item on the date
     * wheel.
     */
    private long mStartOpenTime, mEndOpenTime, mFirstDayStartTime;
    private ItemScheduleRow mItem;
    /**
     * Each offset is a wheel's selected index minus 2; addScheduleToServer multiplies them into
     * days, hours and GAP_MINUTES steps.
     */
    private int mDayOffSet, mHourOffset, mMinuteOffset;

    /**
     * Opens the screen with no preselected student, so the confirm button stays disabled until one
     * is picked.
     */
    public static void redirectToActivity(Context context, long startTime, long startOpenTime, long endOpenTime) {
        redirectToActivity(context, startTime, startOpenTime, endOpenTime, null);
    }

    public static void redirectToActivity(Context context, long startTime, long startOpenTime, long endOpenTime,
                                          ItemScheduleVipUser user) {
        Intent intent = new Intent(context, ActivityScheduleAdd.class);
        // Needed because the caller may pass a non-Activity Context, which can only start an
        // activity as a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_START_TIME, startTime);
        intent.putExtra(INTENT_START_OPEN_TIME, startOpenTime);
        intent.putExtra(INTENT_END_OPEN_TIME, endOpenTime);
        // A null user is allowed; initVariable then leaves mItem.student unset.
        intent.putExtra(INTENT_STUDENT, user);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_STUDENT: {
                    // Written by ActivityScheduleAddChooseMember.onItemClick under the same key; a
                    // null value leaves the current student in place.
                    ItemScheduleVipUser user = (ItemScheduleVipUser) data.getSerializableExtra(INTENT_ITEM);
                    if (user != null) {
                        mItem.student = user;
                        refreshStudentData();
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_add);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);

        mStartOpenTime = getIntent().getLongExtra(INTENT_START_OPEN_TIME, 0L);
        mEndOpenTime = getIntent().getLongExtra(INTENT_END_OPEN_TIME, 0L);
        mTodayDate = DateUtils.formatDate(System.currentTimeMillis(), getString(R.string.time_format_date_MM_dd));
        mItem = new ItemScheduleRow();
        // Id 0 marks a row that is not yet on the server; the end is set one hour after the start.
        mItem.id = 0;
        mItem.startTime = getIntent().getLongExtra(INTENT_START_TIME, 0L);
        mItem.endTime = mItem.startTime + 3600000L;
        if (getIntent().getSerializableExtra(INTENT_STUDENT) != null) {
            mItem.student = (ItemScheduleVipUser) getIntent().getSerializableExtra(INTENT_STUDENT);
        }
        // 从十天前开始
        mFirstDayStartTime = DateUtils.getDayStartTimeMillis(mItem.startTime) - 864000000L;
    }

    private void initView() {
        TitleView titleView = (TitleView) findViewById(R.id.lay_title);
        ivBack = titleView.getBackButton();
        wvDate = (WheelView) findViewById(R.id.wv_schedule_add_date);
        wvHour = (WheelView) findViewById(R.id.wv_schedule_add_hour);
        wvMinute = (WheelView) findViewById(R.id.wv_schedule_add_minute);
        layStudent = findViewById(R.id.lay_schedule_add_student);
        tvStudent = (TextView) findViewById(R.id.tv_schedule_add_student);
        tvConfirm = findViewById(R.id.tv_schedule_add_confirm);
        // Disabled until refreshStudentData finds a student with a non-zero vipUserId.
        tvConfirm.setEnabled(false);

        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        layStudent.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);

        // Listeners are attached before bindData sets the first selections, so any callback those
        // selections raise already updates the offsets.
        wvDate.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // Subtracting 2 matches the setOffset(2) call in bindData; index 10 on the date
                // wheel gives a day offset of 10, which is the start day itself.
                mDayOffSet = selectedIndex - 2;
            }
        });
        wvHour.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                mHourOffset = selectedIndex - 2;
            }
        });
        wvMinute.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                mMinuteOffset = selectedIndex - 2;
            }
        });
    }

    private void bindData() {
        // 日期
        List<String> dateList = new ArrayList<>();
        // 21 days from ten days before the start day, so item 10 is the start day and the list
        // runs ten days past it.
        for (int i = 0; i < 21; i++) {
            String date = DateUtils.formatDate(mFirstDayStartTime + i * 86400000L,
                    getString(R.string.time_format_date_MM_dd));
            // Each label is the MM_dd date plus either the "today" word or the weekday; bindData
            // later rebuilds the same text to find the initial selection.
            dateList.add(date + " " + (date.equals(mTodayDate) ? getString(R.string.time_today) :
                    DateUtils.getWeek(mActivity, mFirstDayStartTime + i * 86400000L)));
        }
        wvDate.setOffset(2);
        wvDate.setItems(dateList);
        // 时间
        List<String> hourList = new ArrayList<>();
        // Runs from the hour of the opening time to the last hour that begins before closing:
        // opening 9:00 and closing 21:00 give 9..20, and closing 21:30 gives 9..21 because the
        // remainder is non-zero.
        for (int i = (int) (mStartOpenTime / 3600000L);
             i <= (int) (mEndOpenTime / 3600000L - (mEndOpenTime % 3600000L == 0 ? 1 : 0));
             i++) {
            String hour = String.valueOf(i);
            // Pads single digits, so 9 becomes "09" and matches the "HH" text used to select the
            // start hour.
            hourList.add((hour.length() == 1 ? "0" : "") + hour);
        }
        wvHour.setOffset(2);
        wvHour.setItems(hourList);
        // 分钟
        List<String> minuteList = new ArrayList<>();
        // One item per GAP_MINUTES step from 0, padded to two digits so that "mm" text can select
        // it.
        for (int i = 0; i < 60; i += ActivitySchedule.GAP_MINUTES) {
            String minute = String.valueOf(i);
            minuteList.add((minute.length() == 1 ? "0" : "") + minute);
        }
        wvMinute.setOffset(2);
        wvMinute.setItems(minuteList);

        // 初始化赋值
        String dateString = DateUtils.formatDate(mItem.startTime, getString(R.string.time_format_date_MM_dd));
        // The label must be built exactly as in the date loop, or setSelectionByItem finds no
        // matching item.
        wvDate.setSelectionByItem(dateString + " " +
                (dateString.equals(mTodayDate) ? getString(R.string.time_today) :
                        DateUtils.getWeek(mActivity, mItem.startTime)));
        wvHour.setSelectionByItem(DateUtils.formatDate(mItem.startTime, "HH"));
        wvMinute.setSelectionByItem(DateUtils.formatDate(mItem.startTime, "mm"));

        refreshStudentData();
    }

    private void refreshStudentData() {
        // The confirm button is enabled only for a student with a non-zero vipUserId; the shown
        // name falls back from realName to nickname to empty text.
        if (mItem.student == null || mItem.student.vipUserId == 0) {
            tvConfirm.setEnabled(false);
        } else {
            if (!TextUtils.isEmpty(mItem.student.realName)) {
                tvStudent.setText(mItem.student.realName);
            } else if (!TextUtils.isEmpty(mItem.student.nickname)) {
                tvStudent.setText(mItem.student.nickname);
            } else {
                tvStudent.setText("");
            }
            tvConfirm.setEnabled(true);
        }
    }

    private void addScheduleToServer() {
        dialogWait.show();
        // Disabled while the request runs so repeat taps send nothing; both callbacks enable it
        // again.
        tvConfirm.setEnabled(false);
        // The day offset is added to the first day's midnight, then the opening time rounded down
        // to the hour, then the hour and minute offsets: offsets 10, 3 and 2 with opening 9:30
        // give the start day at 12:00 plus 2 × GAP_MINUTES minutes.
        mItem.startTime = mFirstDayStartTime + mDayOffSet * 24L * 3600L * 1000L +
                (mStartOpenTime - mStartOpenTime % 3600000L) +
                mHourOffset * 3600L * 1000L +
                mMinuteOffset * ActivitySchedule.GAP_MINUTES * 60L * 1000L;
        HashMap<String, String> httpParams = VolleyUtils.getBaseHttpParams();
        httpParams.put("vipUserId", String.valueOf("" + mItem.student.vipUserId));
        // The server takes the start time in whole seconds.
        httpParams.put("dayFromTime", String.valueOf(mItem.startTime / 1000L));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/add-schedule", httpParams, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                tvConfirm.setEnabled(true);
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    // The server message is shown whatever the result code; only code 0 sends the
                    // chat message and closes the screen.
                    ToastUtils.show(base.message);
                    if (base.cn == 0) {
                        String date = DateUtils.formatDate(mItem.startTime, "yyyy-MM-dd HH:mm");
                        // The chat message goes to the student's id, while the request used
                        // vipUserId.
                        IMSendMsgUtils.sendOrderMessage(mItem.student.id + "",
                                getString(R.string.txt_schedule_add_send_msg, date));
                        finish();
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed is shown as a network error and leaves the
                    // screen open.
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                tvConfirm.setEnabled(true);
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == layStudent) {
            // The picked member comes back through onActivityResult with
            // REQUEST_CODE_PICK_STUDENT.
            ActivityScheduleAddChooseMember.redirectToActivityForResult(mActivity, REQUEST_CODE_PICK_STUDENT);
        } else if (v == tvConfirm) {
            addScheduleToServer();
        }
    }
}
