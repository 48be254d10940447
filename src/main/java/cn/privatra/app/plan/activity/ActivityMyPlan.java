/*
 * Shows the user's subscribed training plans in a pull-to-refresh list, with a top area for
 * reminder settings: a time, an on/off switch and seven day toggles. On each resume, the settings
 * and the list are read first from the local cache and then from the server. Network and cache
 * callbacks post codes to mHandler, so view updates run on the thread that created it. On pause,
 * the reminder service is started or stopped to match the switch, and the current settings are
 * uploaded. Deleting a plan goes from a long press to a confirm dialog, a server unsubscribe and
 * then removal of the row. Refresh results are held until the spinner has shown for at least 1.5
 * s.
 */
package cn.privatra.app.plan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityQRCodeScan;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.order.service.ServiceGroupCourseRemind;
import cn.privatra.app.plan.adapter.AdapterMyPlanList;
import cn.privatra.app.plan.model.ItemPlan;
import cn.privatra.app.plan.model.ItemSettingTime;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class ActivityMyPlan extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Cache key for the raw settings JSON response. It is written after a successful get-setting
     * or set-setting call and read back in getSettingFromCache.
     */
    public final static String DB_CACHE_KEY_SETTING = "my_plan_setting";
    /**
     * Cache key for the raw get-records response, saved only when its cn is 0.
     */
    private final static String DB_CACHE_KEY_LIST = "my_plan_list";

    /**
     * Message codes for mHandler. Background callbacks send these instead of touching views
     * directly.
     */
    private final static int MSG_GET_DATA_SUCCESS = 1001;
    private final static int MSG_GET_DATA_FAIL = 1002;
    private final static int MSG_SHOW_SWIPE = 1003;
    private final static int MSG_REFRESH_TOP = 1004;
    private final static int MSG_REFRESH_LIST = 1005;
    private final static int MSG_DELETE_ITEM = 1006;
    private final static int MSG_DELETE_FAIL = 1007;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers without an Activity context, such as a service, start
     * this screen.
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityMyPlan.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Number of day cells. It is also the divisor used to size each cell in initView.
     */
    private final static int MY_PLAN_DAY_TIME = 7;

    private Activity mActivity;
    private RequestQueue mQueue;

    private View tvFooterEmpty;
    private Dialog dialogAddPlan, dialogDelete, dialogWait;
    private TimePickerDialog dialogTime;
    private SwipeRefreshLayout swipeMyPlan;
    private AdapterMyPlanList mAdapter;

    // top area
    private View layBack, layAdd, layRemind;
    private TextView tvRemindTime;
    private ImageView ivRemindSwitch;
    /**
     * tvDays[i] is found from DAYS_RESOURCE[i]. The index i is also the value stored in
     * mSelectedDays for that day.
     */
    private TextView[] tvDays;
    private final static int[] DAYS_RESOURCE = new int[]{R.id.tv_my_plan_day0,
        R.id.tv_my_plan_day1, R.id.tv_my_plan_day2, R.id.tv_my_plan_day3,
        R.id.tv_my_plan_day4, R.id.tv_my_plan_day5, R.id.tv_my_plan_day6};

    /**
     * 0 means reminders are off, and any other value means on. onPause, refreshTop and the switch
     * toggle test only for == 0.
     */
    private int mIsRemind;
    /**
     * Text form "hour:minute", with the minute zero-padded by onTimeSet. refreshTop splits it on
     * ":" to refill mRemindHour and mRemindMinute.
     */
    private String mRemindTime;
    /**
     * Used to preset the time picker each time it is opened.
     */
    private int mRemindHour, mRemindMinute;
    /**
     * Day indices 0 to 6. The settings parsers replace the whole set object instead of editing it.
     */
    private Set<Integer> mSelectedDays;

    /**
     * Set when the spinner is shown. While it is still 0, the elapsed time is huge, so
     * sendHandlerMSGWithDelay delivers at once.
     */
    private long mRefreshStartTime;
    /**
     * Replaced by a new list on each cache or server load. refreshList hands the new reference to
     * the adapter.
     */
    private List<ItemPlan> mItems;
    private ListView lvMyPlan;
    /**
     * Row index picked for deletion. It is read later by deletePlanFromServer and by the
     * MSG_DELETE_ITEM handler.
     */
    private int mDeletePosition;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_SWIPE:
                    swipeMyPlan.setRefreshing(true);
                    // Records when the spinner became visible, so that later success or fail
                    // messages can be held back.
                    mRefreshStartTime = System.currentTimeMillis();
                    break;
                case MSG_GET_DATA_SUCCESS:
                    refreshList();
                    swipeMyPlan.setRefreshing(false);
                    break;
                case MSG_GET_DATA_FAIL:
                    ToastUtils.show(R.string.toast_load_error);
                    swipeMyPlan.setRefreshing(false);
                    break;
                case MSG_REFRESH_TOP:
                    refreshTop();
                    break;
                case MSG_REFRESH_LIST:
                    refreshList();
                    break;
                case MSG_DELETE_FAIL:
                    ToastUtils.show(R.string.toast_my_plan_item_delete_fail);
                    dialogWait.dismiss();
                    break;
                case MSG_DELETE_ITEM:
                    // The count is checked before removal. If the last remaining row is being
                    // deleted, the empty-list footer is shown.
                    if (mAdapter.getCount() == 1) {
                        tvFooterEmpty.setVisibility(View.VISIBLE);
                    }
                    mAdapter.notifyDataSetChangedRemove(mDeletePosition);
                    dialogWait.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_plan);
        // The order matters: initView attaches mAdapter, which initVariable creates, and
        // initListener needs the views found by initView.
        initVariable();
        initView();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so plans added in the screens opened from the add dialog appear
        // on return.
        bindData();
    }

    @Override
    protected void onDestroy() {
        mQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The service gets the displayed time text. With the switch off, it is stopped instead.
        Intent intentService = new Intent(mActivity, ServiceGroupCourseRemind.class);
        if (mIsRemind == 0) {
            stopService(intentService);
        } else {
            intentService.putExtra("time", tvRemindTime.getText().toString());
            startService(intentService);
        }
        // Settings are uploaded on every pause, whether or not they changed.
        sendSetting();
        super.onPause();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mItems = new ArrayList<>();
        // The adapter shares this activity's request queue and list.
        mAdapter = new AdapterMyPlanList(mActivity, mQueue, mItems);
        mSelectedDays = new HashSet<>();
    }

    private void initView() {
        TitleView titleView = (TitleView) findViewById(R.id.lay_title);
        layBack = titleView.getBackButton();
        layAdd = titleView.addImageButton(false, R.drawable.selector_plan_title_add, ScreenUtils.dip2px(mActivity, 8));

        // top area
        layRemind = findViewById(R.id.lay_my_plan_remind);
        tvRemindTime = (TextView) findViewById(R.id.tv_my_plan_remind_time);
        ivRemindSwitch = (ImageView) findViewById(R.id.iv_my_plan_remind_switch);
        tvDays = new TextView[MY_PLAN_DAY_TIME];
        // Square day cells share the width left after 44 dp. For example, a 1080 px screen at
        // density 3 gives (1080 - 132) / 7 = 135 px.
        int width = (ScreenUtils.getScreenWidth(this) - ScreenUtils.dip2px(this, 44)) / MY_PLAN_DAY_TIME;
        for (int i = 0; i < DAYS_RESOURCE.length; i++) {
            tvDays[i] = (TextView) findViewById(DAYS_RESOURCE[i]);
            android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) tvDays[i].getLayoutParams();
            params.height = width;
            params.width = width;
            tvDays[i].setLayoutParams(params);
        }

        swipeMyPlan = (SwipeRefreshLayout) findViewById(R.id.swipe_my_plan);
        swipeMyPlan.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvMyPlan = (ListView) findViewById(R.id.lv_my_plan);

        // The footer holds the empty-list text. A tap on it reaches onItemClick with a position
        // past the adapter count, which opens the add dialog.
        View lvFooter = View.inflate(mActivity, R.layout.view_my_plan_footer, null);
        tvFooterEmpty = lvFooter.findViewById(R.id.tv_my_plan_footer_empty);
        lvMyPlan.addFooterView(lvFooter);
        lvMyPlan.setAdapter(mAdapter);

        // Built once with 0:00 in 24-hour mode. onClick calls updateTime with the current reminder
        // before each show.
        dialogTime = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mRemindHour = hourOfDay;
                mRemindMinute = minute;
                // Pads single-digit minutes, so 8 h 5 min becomes "8:05".
                if (minute < 10) {
                    mRemindTime = hourOfDay + ":0" + minute;
                } else {
                    mRemindTime = hourOfDay + ":" + minute;
                }
                tvRemindTime.setText(mRemindTime);
            }
        }, 0, 0, true);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layAdd.setOnClickListener(this);

        // top area
        layRemind.setOnClickListener(this);
        ivRemindSwitch.setOnClickListener(this);
        for (int i = 0; i < DAYS_RESOURCE.length; i++) {
            tvDays[i].setOnClickListener(this);
        }

        swipeMyPlan.setOnRefreshListener(this);
        lvMyPlan.setOnItemClickListener(this);
        lvMyPlan.setOnItemLongClickListener(this);
        lvMyPlan.setOnScrollListener(this);
    }

    private void bindData() {
        // Each cache read finishes before its server request: settings go cache then server inside
        // the callback, and for the list the server call follows the cache read.
        getSettingFromCache();
        getDataFromCache();
        getDataFromServer();
    }

    private void refreshTop() {
        if (TextUtils.isEmpty(mRemindTime)) {
            // Default used when no setting has been loaded yet.
            mRemindTime = "19:00";
        }
        // The minute is padded on display, so a stored "7:5" is shown as "7:05" while mRemindTime
        // keeps "7:5".
        mRemindHour = Integer.parseInt(mRemindTime.split(":")[0]);
        mRemindMinute = Integer.parseInt(mRemindTime.split(":")[1]);
        if (mRemindMinute < 10) {
            tvRemindTime.setText(String.format("%s:0%s", mRemindHour, mRemindMinute));
        } else {
            tvRemindTime.setText(mRemindTime);
        }
        if (mIsRemind == 0) {
            ivRemindSwitch.setImageResource(R.drawable.ic_switch_off);
        } else {
            ivRemindSwitch.setImageResource(R.drawable.ic_switch_on);
        }
        // Selected days get the checked shape with white text, and the others get the unchecked
        // shape with grey text.
        for (int i = 0; i < DAYS_RESOURCE.length; i++) {
            if (mSelectedDays.contains(i)) {
                tvDays[i].setBackgroundResource(R.drawable.shape_my_plan_day_checked);
                tvDays[i].setTextColor(Color.parseColor("#ffffff"));
            } else {
                tvDays[i].setBackgroundResource(R.drawable.shape_my_plan_day_not_checked);
                tvDays[i].setTextColor(Color.parseColor("#B7B7B7"));
            }
        }
    }

    private void refreshList() {
        mAdapter.notifyDataSetChanged(mItems);
        // An empty list shows the footer text instead of leaving a blank area.
        if (mItems.size() > 0) {
            tvFooterEmpty.setVisibility(View.GONE);
        } else {
            tvFooterEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void getSettingFromCache() {
        DBCacheUtils.getData(DB_CACHE_KEY_SETTING, new GetDbData() {
            @Override
            public void getData(String values) {
                try {
                    if (!TextUtils.isEmpty(values)) {
                        ItemResponseBase responseBase = ItemResponseBase.parse(values);
                        // A cn of 0 is treated as success throughout this class. Only then are the
                        // cached fields copied into the activity.
                        if (responseBase.cn == 0) {
                            ItemSettingTime item = ItemSettingTime.parseItem(responseBase.data);
                            mIsRemind = item.isRemind;
                            mRemindTime = item.remindTime;
                            mSelectedDays.clear();
                            mSelectedDays = item.trainingDays;
                        }
                        // Posted for any non-empty cache value, even when cn was not 0.
                        mHandler.sendEmptyMessage(MSG_REFRESH_TOP);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after every cache callback, including an empty cache or a parse failure, so
                // the server value always follows the cached one.
                getSettingFromServer();
            }
        });
    }

    private void getSettingFromServer() {
        String requestUrl = Constant.ROOT_URL + "app/plans/get-setting";
        VolleyUtils.post(mQueue, requestUrl, null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    if (responseBase.cn == 0) {
                        ItemSettingTime item = ItemSettingTime.parseItem(responseBase.data);
                        mIsRemind = item.isRemind;
                        mRemindTime = item.remindTime;
                        mSelectedDays.clear();
                        mSelectedDays = item.trainingDays;
                        mHandler.sendEmptyMessage(MSG_REFRESH_TOP);
                        // Only a successful response replaces the cached settings.
                        DBCacheUtils.saveData(DB_CACHE_KEY_SETTING, response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Also posted after parse failures. With no stored time, refreshTop then falls
                // back to 19:00.
                mHandler.sendEmptyMessage(MSG_REFRESH_TOP);
            }

            @Override
            public void onError(VolleyError error) {
                // A settings fetch error goes through the same path as a list failure: a toast,
                // then the spinner stops.
                sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
            }
        });
    }

    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE_KEY_LIST, new GetDbData() {
            @Override
            public void getData(String values) {
                if (!TextUtils.isEmpty(values)) {
                    try {
                        ItemResponseBase responseBase = ItemResponseBase.parse(values);
                        // The cached list is used without checking cn, because only cn 0 responses
                        // are ever saved under this key.
                        mItems = ItemPlan.parseList(responseBase.data);
                        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromServer() {
        // The spinner is forced only when nothing is on screen yet. A pull gesture shows its own
        // indicator.
        if (mItems.size() == 0) {
            mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
        }
        String requestUrl = Constant.ROOT_URL + "app/plans/get-records";
        VolleyUtils.post(mQueue, requestUrl, null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    if (responseBase.cn == 0) {
                        mItems = ItemPlan.parseList(responseBase.data);
                        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                        DBCacheUtils.saveData(DB_CACHE_KEY_LIST, response);
                        // The return skips the fail message below. Any non-zero cn or a JSON error
                        // falls through to it.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
            }
        });
    }

    private void sendSetting() {
        // Sends the displayed time text, the switch as "0" or another number, and the days.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("time", tvRemindTime.getText().toString());
        params.put("enabled", "" + mIsRemind);
        StringBuilder days = new StringBuilder();
        int dayTemp;
        // Index 0 is sent as 7, and each day is followed by a comma. For example, {0, 2} gives
        // "7,2," or "2,7," depending on set iteration order.
        for (Integer i : mSelectedDays) {
            dayTemp = i;
            if (i == 0) {
                dayTemp = 7;
            }
            days.append(dayTemp);
            days.append(",");
        }
        params.put("days", days.toString());
        String requestUrl = Constant.ROOT_URL + "app/plans/set-setting";
        VolleyUtils.post(mQueue, requestUrl, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    if (responseBase.cn == 0) {
                        DBCacheUtils.saveData(DB_CACHE_KEY_SETTING, response);
                    } else {
                        // A non-zero cn shows the server's message and leaves the cache unchanged.
                        ToastUtils.show(responseBase.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_my_plan_upload_setting_fail);
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_my_plan_upload_setting_fail);
            }
        });
    }

    /**
     * Delivers the message no earlier than 1.5 s after the refresh started.
     */
    private void sendHandlerMSGWithDelay(final int handlerMsg) {
        // Example: if the refresh started 400 ms ago, the message is delayed by 1100 ms.
        long elapsedTime = System.currentTimeMillis() - mRefreshStartTime;
        if (elapsedTime > 1500L) {
            mHandler.sendEmptyMessage(handlerMsg);
        } else {
            mHandler.sendEmptyMessageDelayed(handlerMsg, 1500L
                    - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }

    private void showAddPlanDialog() {
        // Built once and reused. Its width is 70% of the screen, so 756 px on a 1080 px screen.
        // Its menu items are routed through onClick.
        if (dialogAddPlan == null) {
            dialogAddPlan = new Dialog(mActivity, R.style.CustomDialog);
            View view = View.inflate(mActivity, R.layout.dialog_my_plan_add_menu, null);
            View layDialog = view.findViewById(R.id.lay_dialog);
            LinearLayout.LayoutParams layDialogParams = (LinearLayout.LayoutParams) layDialog.getLayoutParams();
            layDialogParams.width = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.7);
            layDialog.setLayoutParams(layDialogParams);
            view.findViewById(R.id.lay_add_plan_menu_system).setOnClickListener(this);
            view.findViewById(R.id.lay_add_plan_menu_mine).setOnClickListener(this);
            view.findViewById(R.id.lay_add_plan_menu_scan).setOnClickListener(this);
            dialogAddPlan.setContentView(view);
        }
        dialogAddPlan.show();
    }

    @Override
    public void onClick(View v) {
        // Toggles the tapped day and redraws the top area. Other views fall through with no day
        // change.
        for (int i = 0; i < DAYS_RESOURCE.length; i++) {
            if (v.getId() == DAYS_RESOURCE[i]) {
                if (mSelectedDays.contains(i)) {
                    mSelectedDays.remove(i);
                } else {
                    mSelectedDays.add(i);
                }
                refreshTop();
            }
        }
        // Compared by reference, because these views come from TitleView rather than from layout
        // ids.
        if (v == layBack) {
            finish();
        } else if (v == layAdd) {
            showAddPlanDialog();
        }
        // Also handles the add-menu items, whose listener is set in showAddPlanDialog.
        switch (v.getId()) {
            case R.id.lay_my_plan_remind:
                dialogTime.updateTime(mRemindHour, mRemindMinute);
                dialogTime.show();
                break;
            case R.id.iv_my_plan_remind_switch:
                // Only flips the local state. The new value is sent to the server and the service
                // in onPause.
                if (mIsRemind == 0) {
                    mIsRemind = 1;
                } else {
                    mIsRemind = 0;
                }
                refreshTop();
                break;
            case R.id.lay_add_plan_menu_system:
                ActivitySystemPlan.redirectToActivity(mActivity);
                dialogAddPlan.dismiss();
                break;
            case R.id.lay_add_plan_menu_mine:
                ActivityMakePlanList.redirectToActivity(mActivity);
                dialogAddPlan.dismiss();
                break;
            case R.id.lay_add_plan_menu_scan:
                ActivityQRCodeScan.redirectToActivity(mActivity);
                dialogAddPlan.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // After removing header rows, any position at or beyond the adapter count is the footer.
        position -= lvMyPlan.getHeaderViewsCount();
        if (position < mAdapter.getCount()) {
            mAdapter.changeItemMenuStatus(lvMyPlan, view, position);
        } else {
            showAddPlanDialog();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // This activity adds only a footer, so the raw position equals the adapter index and the
        // footer position is ignored. Returning true consumes the event.
        if (position < mAdapter.getCount()) {
            showDeleteDialog(position);
        }
        return true;
    }

    private void showDeleteDialog(int position) {
        // Stored before showing, because the dialog is created once and its confirm callback reads
        // this field.
        mDeletePosition = position;
        if (dialogDelete == null) {
            dialogDelete = DialogUtils.createConfirmDialogWithTitle(mActivity, getString(R.string.txt_my_plan_item_delete_title),
                    getString(R.string.txt_my_plan_item_delete_content), new DialogUtils.OnDialogButtonClickListener() {
                        @Override
                        public void onConfirm() {
                            deletePlanFromServer();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
        dialogDelete.show();
    }

    private void deletePlanFromServer() {
        // Created lazily and reused. It blocks input until the delete result message dismisses it.
        if (dialogWait == null) {
            dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
        }
        dialogWait.show();
        final HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The record id is taken from the adapter item at the stored position.
        params.put("recordId", "" + mAdapter.getItem(mDeletePosition).id);
        String requestUrl = Constant.ROOT_URL + "app/plans/unsubscribe";
        VolleyUtils.post(mQueue, requestUrl, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    if (responseBase.cn == 0) {
                        // Success removes the row by index through the handler. Any other outcome
                        // sends MSG_DELETE_FAIL.
                        mHandler.sendEmptyMessage(MSG_DELETE_ITEM);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(MSG_DELETE_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_DELETE_FAIL);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads only the list, not the settings.
        getDataFromServer();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View topView = view.getChildAt(firstVisibleItem);
        // Swipe refresh is enabled only when the list is scrolled fully to the top, so a downward
        // drag inside the list scrolls it instead of refreshing.
        if (firstVisibleItem == 0 && (topView == null || topView.getTop() == 0)) {
            swipeMyPlan.setEnabled(true);
        } else {
            swipeMyPlan.setEnabled(false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
