/*
 * Shows one day's sales statistics for a manager under their own coach or membership role. Either
 * static launcher passes a role and a title; onCreate reads them, lays out the views, and requests
 * data for today. The response callback parses the data into mItemManagerQueryMyData and sends a
 * message to mHandler, whose refreshUI rebuilds the rows. Choosing a date in the picker updates
 * the shared search fields (year, 1-based month, day, day-start millis), pulls any future date
 * back to today, and requests again.
 */
package cn.privatra.app.crm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.model.ItemDirectorStoreStatisticsSingleData;
import cn.privatra.app.crm.model.ItemManagerQueryMyData;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 管理者用自己用户身份查看数据的界面
 */
public class ActivityManageQueryMyData extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    // 角色类型
    private static final String INTENT_ROLE_TYPE = "intent_role_type";
    // 界面的Title
    private static final String INTENT_TITLE_NAME = "intent_title_name";

    /**
     * Codes the request callback sends to mHandler: SUCCESS renders the parsed data, while FAIL
     * only shows a toast and leaves the rows from the last successful load on screen.
     */
    private static final int MSG_REFRESH_UI_SUCCESS = 100;
    private static final int MSG_REFRESH_UI_FAIL = 101;

    /**
     * Kept so anonymous listeners can pass this activity as a Context.
     */
    private Activity mActivity;

    // 字体对齐用的文字高度
    private int mTargetTextHeight;
    /**
     * tv_height is never filled with data here; it is measured once so its text height can set the
     * title block's margin.
     */
    private TextView tvContentTitleName;
    private LinearLayout lyContentTitle;
    // 数据展示列表
    private LinearLayout lyContent;
    // 顶部title
    private TitleView layTitle;

    // 日/月 item
    private TextView tvItemToday, tvItemCurrentMonth;
    // 会籍-销售来源统计
    private LinearLayout laySaleSourceStatistics;
    private TextView tvSaleSourceTitle;

    // 返回键
    private View ivBack;

    // my_coach_search_date 相关View
    private View searchDate;
    private TextView tvSearchDate;
    private ImageView ivTriangle;

    /**
     * Start-of-day millis of the selected date; the request sends it in seconds. mSearchMonth is
     * 1-based, so it is reduced by one before it goes to DatePickerDialog.
     */
    private long mSearchDate;
    private int mSearchYear;
    private int mSearchMonth;
    private int mSearchDay;

    /**
     * Created in initVariable and stopped in onDestroy.
     */
    private RequestQueue mQueue;

    /**
     * Shown only before a request that follows a date change; the first load in bindData runs
     * without it, but both callbacks still dismiss it.
     */
    private Dialog mWaitDialog;

    /**
     * Picks the endpoint in getDataFromServer; if the extra is missing this is null and the coach
     * endpoint is used.
     */
    private ItemUser.RoleType mRoleType;
    private String mTitle;

    /**
     * Null until the first successful parse; onClick checks it before opening the sale-source
     * link.
     */
    private ItemManagerQueryMyData mItemManagerQueryMyData;

    /**
     * The no-argument Handler uses the looper of the thread that builds the activity, the main
     * thread, so refreshUI changes views on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_UI_SUCCESS:
                    refreshUI();
                    break;
                case MSG_REFRESH_UI_FAIL:
                    ToastUtils.show(R.string.toast_data_load_get_data_fail_please_try_again);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * NEW_TASK lets a Context that is not an Activity start this screen; the Coach role selects
     * getSomeCoache.
     */
    public static void redirectToActivityByCoach(Context mContext, String titleName) {
        Intent intent = new Intent(mContext, ActivityManageQueryMyData.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_ROLE_TYPE, ItemUser.RoleType.Coach);
        intent.putExtra(INTENT_TITLE_NAME, titleName);
        mContext.startActivity(intent);
    }

    /**
     * Same as the coach launcher, but the Membership role selects getSomeMembership.
     */
    public static void redirectToActivityByMemberShip(Context mContext, String titleName) {
        Intent intent = new Intent(mContext, ActivityManageQueryMyData.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_ROLE_TYPE, ItemUser.RoleType.Membership);
        intent.putExtra(INTENT_TITLE_NAME, titleName);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_query_my_data);

        // initVariable must run first: initView's dip2px uses mActivity, and bindData's request
        // needs mQueue and mRoleType.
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
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);

        mRoleType = (ItemUser.RoleType) getIntent().getSerializableExtra(INTENT_ROLE_TYPE);
        mTitle = getIntent().getStringExtra(INTENT_TITLE_NAME);
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();

        // 时间统计
        tvContentTitleName = (TextView) findViewById(R.id.tv_height);
        lyContentTitle = (LinearLayout) findViewById(R.id.ly_first_part);
        lyContent = (LinearLayout) findViewById(R.id.ly_second_part);
        searchDate = findViewById(R.id.ly_my_coach_search_date);
        tvSearchDate = (TextView) findViewById(R.id.tv_date);
        // my_coach_search_date  日期筛选图标
        ivTriangle = (ImageView) findViewById(R.id.iv_triangle);
        tvItemToday = (TextView) findViewById(R.id.tv_item_today);
        tvItemCurrentMonth = (TextView) findViewById(R.id.tv_item_current_month);
        laySaleSourceStatistics = (LinearLayout) findViewById(R.id.ly_sale_source_statistics);
        tvSaleSourceTitle = (TextView) findViewById(R.id.tv_sale_source_statistics_title);

        // Moves the title block up so the text sits centred in a 24dp line. For example, at
        // density 2 with a 30px text height the top margin is 22 - (48/2 - 30/2) = 13px.
        mTargetTextHeight = getViewMeasureHeight(tvContentTitleName);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lyContentTitle.getLayoutParams();
        layoutParams.setMargins(0, ScreenUtils.dip2px(mActivity, 11) - (ScreenUtils.dip2px(mActivity, 24) / 2 - mTargetTextHeight / 2), 0, 0);
        lyContentTitle.setLayoutParams(layoutParams);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        searchDate.setOnClickListener(this);
        laySaleSourceStatistics.setOnClickListener(this);
    }

    // 数据填入
    private void bindData() {
        // The first label is built from the current time; txt_current_date is used as a format
        // string that wraps the date.
        tvSearchDate.setText(String.format(getString(R.string.txt_current_date), DateUtils.formatDate(System.currentTimeMillis(), getString(R.string.time_format_date))));

        mSearchDate = DateUtils.getTodayStartTimeMillis();
        // search date's year month day
        mSearchYear = Calendar.getInstance().get(Calendar.YEAR);
        // Calendar.MONTH is 0-based; adding one keeps mSearchMonth in the 1–12 form that onDateSet
        // also stores.
        mSearchMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        mSearchDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        layTitle.setTitle(mTitle);
        // The first load shows no wait dialog.
        getDataFromServer();
    }

    // 刷新UI
    private void refreshUI() {
        tvItemToday.setText(String.format("%s", DateUtils.formatDate(mSearchDate, "MM-dd")));
        tvItemCurrentMonth.setText(String.format("%s" + getString(R.string.time_month), DateUtils.formatDate(mSearchDate, "MM")));

        tvSaleSourceTitle.setText(mItemManagerQueryMyData.saleSourceTitle);

        List<ItemDirectorStoreStatisticsSingleData> saleStatisticsList = mItemManagerQueryMyData.saleStatisticsList;

        // Rows are rebuilt from scratch each time, so a second refresh does not stack on top of
        // the first.
        lyContent.removeAllViews(); // 清除所有view
        // Each entry inflates one row. Its today, month and total counts all take the entry's
        // textColor, while the name column keeps the layout's colour.
        for (int i = 0; i < saleStatisticsList.size(); i++) {
            ItemDirectorStoreStatisticsSingleData itemChargeData = saleStatisticsList.get(i);
            View convertView = View.inflate(mActivity, R.layout.item_director_manage_describe_one, null);
            LinearLayout layAllItem = (LinearLayout) convertView.findViewById(R.id.ly_all_item);
            TextView tvColumnFirstData = (TextView) convertView.findViewById(R.id.tv_column_first_data);// 列表第一条返回数据
            TextView tvColumnSecondData = (TextView) convertView.findViewById(R.id.tv_column_second_data);// 第二条返回数据
            TextView tvColumnThirdData = (TextView) convertView.findViewById(R.id.tv_column_third_data);// 列表第三项返回数据
            TextView tvColumnLastData = (TextView) convertView.findViewById(R.id.tv_column_last_data);// 列表最后一项返回数据

            tvColumnFirstData.setText(itemChargeData.statisticsName);
            tvColumnSecondData.setText(itemChargeData.todayCount);
            tvColumnSecondData.setTextColor(itemChargeData.textColor);
            tvColumnThirdData.setText(itemChargeData.currentMonthCount);
            tvColumnThirdData.setTextColor(itemChargeData.textColor);
            tvColumnLastData.setText(itemChargeData.totalCount);
            tvColumnLastData.setTextColor(itemChargeData.textColor);

            // Only the last row gets a bottom margin, using the same formula as the title's top
            // margin, so the spacing above and below the list matches.
            if (i == saleStatisticsList.size() - 1) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layAllItem.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, ScreenUtils.dip2px(mActivity, 11) - (ScreenUtils.dip2px(mActivity, 24) / 2 - mTargetTextHeight / 2));
                layAllItem.setLayoutParams(layoutParams);
            }
            lyContent.addView(convertView);
        }
    }

    private void getDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // type is fixed at 1. time is Unix seconds from the day-start millis: 1700000000000 ms
        // becomes 1700000000.
        params.put("type", String.valueOf(1));
        params.put("time", String.valueOf(mSearchDate / 1000));

        // Membership selects getSomeMembership; any other role, including null, falls through to
        // getSomeCoache.
        String loadUrl = mRoleType == ItemUser.RoleType.Membership
                ? "app/club/charge/getSomeMembership"
                : "app/club/charge/getSomeCoache";

        VolleyUtils.post(mQueue, Constant.ROOT_URL + loadUrl, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String json) {
                // The dialog is dismissed before parsing, so it closes on success and on a parse
                // failure alike.
                mWaitDialog.dismiss();
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(json);
                    // The stored data is replaced only when parsing succeeds; after a
                    // JSONException the previous data and rows remain.
                    mItemManagerQueryMyData = ItemManagerQueryMyData.parseItem(responseBase.data);
                    mHandler.sendEmptyMessage(MSG_REFRESH_UI_SUCCESS);
                } catch (JSONException e) {
                    mHandler.sendEmptyMessage(MSG_REFRESH_UI_FAIL);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                mWaitDialog.dismiss();
                mHandler.sendEmptyMessage(MSG_REFRESH_UI_FAIL);
            }
        });
    }

    /**
     * An UNSPECIFIED measure gives the view's natural height before any layout pass, which is why
     * this works from onCreate.
     */
    private int getViewMeasureHeight(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    @Override
    public void onClick(View v) {
        // Back and sale-source are matched by reference; the date check below is a separate if
        // that matches by id.
        if (v == ivBack) {
            finish();
        } else if (v == laySaleSourceStatistics) {
            // A tap before the first successful load does nothing.
            if (mItemManagerQueryMyData != null) {
                ActivityWeb.redirectToActivity(
                        mActivity,
                        mItemManagerQueryMyData.saleSourceLink,
                        mItemManagerQueryMyData.saleSourceTitle
                );
            }
        }

        if (v.getId() == R.id.ly_my_coach_search_date) {
            // 更改筛选图标
            ivTriangle.setImageResource(R.drawable.ic_maintenance_expand_pop);

            // The picker takes a 0-based month, hence mSearchMonth - 1; this activity receives the
            // result in onDateSet.
            DatePickerDialog datePicker = new DatePickerDialog(mActivity, this, mSearchYear, mSearchMonth - 1, mSearchDay);
            // 监听修改图标
            datePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // 更改筛选图标
                    ivTriangle.setImageResource(R.drawable.ic_manage_statics_filter_tab_arrow);
                }
            });
            datePicker.show();

        }
    }

    // 选择时间后的回调
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        mSearchYear = year;
        // The picker's 0-based month is stored 1-based, matching bindData.
        mSearchMonth = month + 1;
        mSearchDay = dayOfMonth;

        // 选择的时间转换为Timestamp
        mSearchDate = DateUtils.stingIntoTimestamp(String.format("%s-%s-%s 00:00:00", mSearchYear, mSearchMonth, mSearchDay));

        // A date after today is rejected with a toast, and every field returns to today; the
        // request below still runs, so today's data is reloaded.
        if (mSearchDate > DateUtils.getTodayStartTimeMillis()) {
            // 限制选择今天之后的时间
            ToastUtils.show(R.string.toast_date_back_today);

            // 回置原始状态
            // set search date's year month day
            mSearchYear = Calendar.getInstance().get(Calendar.YEAR);
            mSearchMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
            mSearchDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            mSearchDate = DateUtils.getTodayStartTimeMillis();

            tvSearchDate.setText(String.format(getString(R.string.txt_current_date), DateUtils.formatDate(mSearchDate, getString(R.string.time_format_date))));
        } else {
            // txt_current_date wraps the date only when the choice equals today's start; any past
            // day is shown as the plain formatted date through "%s".
            tvSearchDate.setText(
                    String.format(
                            mSearchDate == DateUtils.getTodayStartTimeMillis() ? getString(R.string.txt_current_date) : "%s",
                            DateUtils.formatDate(mSearchDate, getString(R.string.time_format_date))
                    )
            );
        }

        // Both callbacks dismiss this dialog, whether the request succeeds or fails.
        mWaitDialog.show();
        getDataFromServer();
    }
}
