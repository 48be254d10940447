/*
 * Lets the user add either an all-day rest or a part-day rest with a start time and a duration,
 * picked on wheels, and posts it to the server. bindData fills the wheels, each wheel listener
 * stores its selection in a field, and onClick dispatches the save to one of two request methods
 * depending on mIsDayOn, which the switch icon toggles. Both requests turn the stored positions
 * into epoch seconds from mTodayStartTime. A response with cn equal to 0 closes the screen; other
 * outcomes show a toast and keep it open.
 */
package cn.privatra.app.order.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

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

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 添加休息时间
 */
public class ActivityScheduleAddRest extends BaseActivity implements View.OnClickListener {

    private Activity mActivity;
    /**
     * Midnight of the day bindData ran, in milliseconds; it is read once, so every wheel position
     * counts from that day even if the screen stays open past midnight.
     */
    private long     mTodayStartTime;
    private boolean  mIsDayOn;//当前是全天还是非全天
    /**
     * Fields default to 0 until a wheel reports a selection, so saving without scrolling sends
     * today, 00:00 and the first duration.
     */
    private int      mDateOffSet;//offset天数
    private int      mDayOffDateOffSet;//非全天offset天数
    private int      mHalfHour;//offset半个小时
    private int      mDurationPosition;//休息时长的Position
    private RequestQueue mQueue;
    private Dialog dialogWait;

    private View        tvBack;
    private View        tvSave;
    private ImageView   ivSwitch;
    private View        layDayOn;
    private WheelView   wvDayOn;
    private View        layDayOff;
    private WheelView   wvDayOffDate;
    private WheelView   wvDayOffStartTime;
    private WheelView   wvDayOffDuration;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a context that is not an
     * Activity.
     */
    public static void redirectToActivity(final Context context) {
        Intent intent = new Intent(context, ActivityScheduleAddRest.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_add_rest);
        // initVariable must run first because initView builds the wait dialog from mActivity; the
        // listeners need the views from initView, and bindData fills them.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the Volley queue this screen created, so it does not outlive the activity.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(this);
    }

    private void initView() {
        //初始化标题
        TitleView lay_title = (TitleView) findViewById(R.id.lay_title);
        tvBack = lay_title.addTextButton(true, getString(R.string.cancel));
        tvSave = lay_title.addTextButton(false, getString(R.string.txt_schedule_add_rest_confirm));
        ivSwitch = (ImageView) findViewById(R.id.iv_schedule_add_rest_day_switch);
        layDayOn = findViewById(R.id.lay_schedule_add_rest_day_on);
        wvDayOn = (WheelView) findViewById(R.id.wv_schedule_add_rest_day_on);
        layDayOff = findViewById(R.id.lay_schedule_add_rest_day_off);
        wvDayOffDate = (WheelView) findViewById(R.id.wv_schedule_add_rest_day_off_date);
        wvDayOffStartTime = (WheelView) findViewById(R.id.wv_schedule_add_rest_day_off_start_time);
        wvDayOffDuration = (WheelView) findViewById(R.id.wv_schedule_add_rest_day_off_duration);
        // All four wheels use offset 2, and every listener subtracts the same 2 from the selected
        // index.
        wvDayOn.setOffset(2);
        wvDayOffDate.setOffset(2);
        wvDayOffStartTime.setOffset(2);
        wvDayOffDuration.setOffset(2);
        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        tvBack.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        ivSwitch.setOnClickListener(this);
        wvDayOn.setOnWheelViewListener(new OnDayOnWheelViewListener());
        wvDayOffDate.setOnWheelViewListener(new OnDayOffDateWheelViewListener());
        wvDayOffStartTime.setOnWheelViewListener(new OnDayOffStartTimeWheelViewListener());
        wvDayOffDuration.setOnWheelViewListener(new OnDayOffDurationWheelViewListener());
    }

    private void bindData() {
        // Starts in all-day mode.
        switchDay(true);
        mTodayStartTime = DateUtils.getTodayStartTimeMillis();
        List<String> wvDayOnData = new ArrayList<>();
        // Thirty dates starting today, one day (86,400,000 ms) apart; the same list object backs
        // both date wheels.
        for (int i = 0; i < 30; i++) {
            wvDayOnData.add(DateUtils.formatDate(mTodayStartTime + i * 86400000L, getString(R.string.time_format_date_MM_dd)));
        }
        wvDayOn.setItems(wvDayOnData);
        wvDayOffDate.setItems(wvDayOnData);
        List<String> wvDayOffStartTimeData = new ArrayList<>();
        // Forty-eight labels, 30 minutes (1,800,000 ms) apart from midnight, covering 00:00 to
        // 23:30; position i means i half hours after midnight in addDayOffDataToServer.
        for (int i = 0; i < 48; i++) {
            wvDayOffStartTimeData.add(DateUtils.formatDate(mTodayStartTime + i * 1800000L, "HH:mm"));
        }
        wvDayOffStartTime.setItems(wvDayOffStartTimeData);
        List<String> wvDayOffDurationData = new ArrayList<>();
        // The five durations in this order are matched by position to the millisecond values in
        // the switch in addDayOffDataToServer, so a change here must change that switch too.
        Collections.addAll(wvDayOffDurationData, new String[]{
                getString(R.string.txt_schedule_add_rest_last_time, "0.5"),
                getString(R.string.txt_schedule_add_rest_last_time, "1"),
                getString(R.string.txt_schedule_add_rest_last_time, "2"),
                getString(R.string.txt_schedule_add_rest_last_time, "3"),
                getString(R.string.txt_schedule_add_rest_last_time, "4")});
        wvDayOffDuration.setItems(wvDayOffDurationData);
    }

    /**
     * Shows exactly one of the two picker layouts and records the mode that onClick uses to choose
     * the request.
     */
    private void switchDay(boolean isDayOn) {
        mIsDayOn = isDayOn;
        ivSwitch.setImageResource(isDayOn ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
        layDayOn.setVisibility(isDayOn ? View.VISIBLE : View.GONE);
        layDayOff.setVisibility(isDayOn ? View.GONE : View.VISIBLE);
    }

    /**
     * 添加全天休息
     */
    private void addDayOnDataToServer() {
        dialogWait.show();
        String url = Constant.ROOT_URL + "app/club/coache/add-all-day-rest";
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The long literals keep the multiplication in long; dividing by 1000 sends seconds, e.g.
        // offset 3 gives today's midnight plus 259,200,000 ms, sent as that sum over 1000.
        params.put("dayFromTime", String.valueOf((mTodayStartTime + mDateOffSet * 24L * 3600L * 1000L) / 1000L));
        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    // cn equal to 0 counts as success and closes the screen; the server message is
                    // shown in both cases.
                    if (responseBase.cn == 0) {
                        finish();
                    }
                    ToastUtils.show(responseBase.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_network_error);
                dialogWait.dismiss();
            }
        });
    }

    /**
     * 添加非全天休息
     */
    private void addDayOffDataToServer() {
        dialogWait.show();
        String url = Constant.ROOT_URL + "app/club/coache/add-rest";
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Date offset plus half-hour steps, e.g. date offset 1 and mHalfHour 17 add 86,400,000 +
        // 30,600,000 = 117,000,000 ms, so dayFromTime is 117,000 seconds after today's midnight,
        // tomorrow at 08:30.
        params.put("dayFromTime", String.valueOf((mTodayStartTime + mDayOffDateOffSet * 24L * 3600L * 1000L + mHalfHour * 1800L * 1000L) / 1000L));
        long time = 0;//milliSeconds
        // Positions 0 to 4 map to 0.5, 1, 2, 3 and 4 hours; any other value leaves time at 0, so
        // durationTime is sent as 0.
        switch (mDurationPosition) {
            case 0:
                time = 1800000L;
                break;
            case 1:
                time = 3600000L;
                break;
            case 2:
                time = 7200000L;
                break;
            case 3:
                time = 10800000L;
                break;
            case 4:
                time = 14400000L;
                break;
            default:
                break;
        }
        // Sent in seconds, e.g. position 2 gives 7,200,000 ms and durationTime 7200.
        params.put("durationTime", String.valueOf(time / 1000L));
        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    if (responseBase.cn == 0) {
                        finish();
                    }
                    ToastUtils.show(responseBase.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_network_error);
                dialogWait.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Cancel closes without saving; save sends only the request for the visible mode, so
        // values picked in the hidden layout are kept but not sent.
        if (v == tvBack) {
            finish();
        } else if (v == tvSave) {
            if (mIsDayOn) {
                addDayOnDataToServer();
            } else {
                addDayOffDataToServer();
            }
        } else if (v == ivSwitch) {
            // Toggling only changes visibility and the mode; the stored wheel positions of both
            // modes are kept.
            switchDay(!mIsDayOn);
        }
    }

    private class OnDayOffDurationWheelViewListener extends WheelView.OnWheelViewListener {
        @Override
        public void onSelected(int selectedIndex, String item) {
            // Stores the position into the duration list that the switch in addDayOffDataToServer
            // reads.
            mDurationPosition = selectedIndex - 2;
        }
    }

    private class OnDayOffStartTimeWheelViewListener extends WheelView.OnWheelViewListener {
        @Override
        public void onSelected(int selectedIndex, String item) {
            // Stores the number of half hours after midnight, e.g. the 08:30 label gives 17.
            mHalfHour = selectedIndex - 2;
        }
    }

    private class OnDayOffDateWheelViewListener extends WheelView.OnWheelViewListener {
        @Override
        public void onSelected(int selectedIndex, String item) {
            // This keeps its own offset, separate from the all-day wheel, so the part-day
            // request uses the date shown in this wheel.
            mDayOffDateOffSet = selectedIndex - 2;
        }
    }

    private class OnDayOnWheelViewListener extends WheelView.OnWheelViewListener {

        @Override
        public void onSelected(int selectedIndex, String item) {
            // Day offset from today used only by the all-day request.
            mDateOffSet = selectedIndex - 2;
        }
    }
}
