/*
 * Shows a list of per-store statistics for a single day, which the user picks with a date dialog
 * and which defaults to today. onCreate wires the views, and bindData then shows any cached
 * response for the current user before asking the server for the chosen day. Each Volley callback
 * stores its parsed batch in mStatisticsDataTypes and posts a message code to mHandler. The
 * handler then updates the swipe spinner, the adapter, the footer and the empty page. Only
 * successful refreshes overwrite the cache, and a load-more request sends the same time parameter
 * as a refresh.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.adapter.AdapterDirectorAllStoreStatistics;
import cn.privatra.app.crm.model.ItemDirectorStoreStatistics;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityDirectorAllStoreStatistics extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, SwipeRefreshLayout.OnRefreshListener, FooterListView.OnLoadMoreListener {

    private static final String INTENT_TITLE_NAME = "intent_title_name";
    /**
     * Prefix of the cache key; the current user id is appended so that each user on a device reads
     * back only their own saved response.
     */
    private static final String KEY_SAVE_STORE_STATISTICS = "DirectorStoreStatistics";
    private static final int MESSAGE_REFRESH_SUCCESS = 101;
    private static final int MESSAGE_REFRESH_FAIL = 102;
    private static final int MESSAGE_LOAD_MORE_SUCCESS = 103;
    private static final int MESSAGE_LOAD_MORE_FAIL = 104;
    /**
     * Page size given to the footer list.
     */
    private static final int MSG_DEFAULT_LOAD_COUNT = 20;

    private Activity mActivity;
    private RequestQueue mQueue;
    private Dialog mWaitDialog;

    private TitleView layTitle;
    private View ivBack;
    private View lyEmptyPage;
    private SwipeRefreshLayout swipe;
    private FooterListView footerLvAllStoreStatistics;
    private TextView tvLoadingStatus;
    private View searchDate;
    private TextView tvQueryDate;
    private ImageView ivTriangle;

    private AdapterDirectorAllStoreStatistics mAdapter;
    /**
     * Holds the most recent parsed batch only. The cache and network callbacks replace it, and the
     * handler reads it when a message arrives.
     */
    private List<ItemDirectorStoreStatistics> mStatisticsDataTypes;
    private String mTitle;
    /**
     * The year, month and day mirror mQueryDate; the month is kept 1-based, so it is converted
     * back to 0-based when the date picker is opened.
     */
    private int mQueryYear;
    private int mQueryMonth;
    private int mQueryDay;
    /**
     * Start of the chosen day in milliseconds; it is sent to the server in seconds.
     */
    private long mQueryDate;

    public static void redirectToActivity(Context context, String titleName) {
        Intent intent = new Intent(context, ActivityDirectorAllStoreStatistics.class);
        // The new-task flag lets callers start this screen from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TITLE_NAME, titleName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_director_all_store_statistics);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue created in initVariable so that no further queued requests are
        // dispatched once the screen is gone.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
        mAdapter = new AdapterDirectorAllStoreStatistics(mActivity);
        mTitle = getIntent().getStringExtra(INTENT_TITLE_NAME);
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();

        lyEmptyPage = findViewById(R.id.ly_empty);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_all_store_statistics);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        footerLvAllStoreStatistics = (FooterListView) findViewById(R.id.foot_lv_all_store_statistics);
        // Registers this activity as the load-more listener and links the footer list to the swipe
        // layout.
        footerLvAllStoreStatistics.initVariable(MSG_DEFAULT_LOAD_COUNT, 3, ActivityDirectorAllStoreStatistics.this, swipe);
        tvLoadingStatus = (TextView) findViewById(R.id.tv_loading_status);
        searchDate = findViewById(R.id.ly_director_store_statistics_search_date);
        tvQueryDate = (TextView) findViewById(R.id.tv_date);
        ivTriangle = (ImageView) findViewById(R.id.iv_triangle);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        searchDate.setOnClickListener(this);
        swipe.setOnRefreshListener(this);
    }

    private void bindData() {
        // Labels the current date with the current-date template, so the screen starts on today
        // just like the query fields set below.
        tvQueryDate.setText(String.format(getString(R.string.txt_current_date), DateUtils.formatDate(System.currentTimeMillis(), getString(R.string.time_format_date))));
        mQueryDate = DateUtils.getTodayStartTimeMillis();
        mQueryYear = Calendar.getInstance().get(Calendar.YEAR);
        // Calendar months are 0-based, so 1 is added to match the 1-based field.
        mQueryMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        mQueryDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // 设置标题
        layTitle.setTitle(TextUtils.isEmpty(mTitle) ? getString(R.string.txt_director_all_store_statistics_title) : mTitle);
        footerLvAllStoreStatistics.setAdapter(mAdapter);
        // The cached list is shown first through the same success message as a refresh, and the
        // network request then replaces it.
        getDataFromCache();
        loadDataFromServer(true);
    }

    private void getDataFromCache() {
        // Must match the key used when saving in loadDataFromServer, or cached data is never
        // found.
        String groupKey = KEY_SAVE_STORE_STATISTICS + SPUtils.getInstance().getCurrentUserId();
        DBCacheUtils.getData(groupKey, new GetDbData() {
            @Override
            public void getData(String result) {
                // A null or empty cache entry is skipped; a parse failure is only logged and
                // leaves the screen unchanged.
                if (null != result && 0 < result.length()) {
                    try {
                        ItemResponseBase itemDataBase = ItemResponseBase.parse(result);
                        mStatisticsDataTypes = ItemDirectorStoreStatistics.parserData(itemDataBase.dataArray, mActivity);
                        mHandler.sendEmptyMessage(MESSAGE_REFRESH_SUCCESS);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void loadDataFromServer(final boolean isRefresh) {
        HashMap params = VolleyUtils.getBaseHttpParams();
        // Converts milliseconds to whole seconds; for example, 86400000 is sent as "86400".
        params.put("time", String.valueOf(mQueryDate / 1000));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/charge/getStatistics", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // Dismissed on every outcome, because only a date change shows the dialog while
                // swipe and load-more requests run without it.
                mWaitDialog.dismiss();
                try {
                    ItemResponseBase itemDataBase = ItemResponseBase.parse(response);
                    // A non-zero code shows only the server message; the refresh spinner or the
                    // load-more footer is reset without the generic failure toast.
                    if (itemDataBase.cn == 0) {
                        mStatisticsDataTypes = ItemDirectorStoreStatistics.parserData(itemDataBase.dataArray, mActivity);
                        if (isRefresh) {
                            mHandler.sendEmptyMessage(MESSAGE_REFRESH_SUCCESS);
                            // The raw response string is cached, so getDataFromCache parses it
                            // again with the same code path; load-more results are not cached.
                            DBCacheUtils.saveData(KEY_SAVE_STORE_STATISTICS + SPUtils.getInstance().getCurrentUserId(), response);
                        } else {
                            mHandler.sendEmptyMessage(MESSAGE_LOAD_MORE_SUCCESS);
                        }
                    } else {
                        ToastUtils.show(itemDataBase.message);
                        if (isRefresh) {
                            swipe.setRefreshing(false);
                        } else {
                            mHandler.sendEmptyMessage(MESSAGE_LOAD_MORE_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body is mapped to the failure message that matches the kind of
                    // request.
                    mHandler.sendEmptyMessage(isRefresh ? MESSAGE_REFRESH_FAIL : MESSAGE_LOAD_MORE_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                mWaitDialog.dismiss();
                mHandler.sendEmptyMessage(isRefresh ? MESSAGE_REFRESH_FAIL : MESSAGE_LOAD_MORE_FAIL);
            }
        });
    }

    /**
     * Created while the activity is constructed on the main thread, so the callbacks above reach
     * the views through the main looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_REFRESH_SUCCESS:
                    swipe.setRefreshing(false);
                    // A refresh replaces the adapter contents with the new batch.
                    mAdapter.notifyData(mStatisticsDataTypes);
                    checkIsEmptyPage();
                    break;
                case MESSAGE_REFRESH_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_data_load_get_data_fail);
                    break;
                case MESSAGE_LOAD_MORE_SUCCESS:
                    // A load-more hands only the latest batch to notifyMoreData.
                    mAdapter.notifyMoreData(mStatisticsDataTypes);
                    checkIsEmptyPage();
                    break;
                case MESSAGE_LOAD_MORE_FAIL:
                    // Puts the footer into its error state; the existing rows are left as they
                    // are.
                    footerLvAllStoreStatistics.setLoadError();
                    break;
            }
        }
    };

    private void checkIsEmptyPage() {
        // More pages are assumed whenever the last batch had at least 10 items; for example, 10
        // items gives true and 9 gives false. The empty-page checks below use the adapter's total
        // count instead.
        footerLvAllStoreStatistics.setHasMore(mStatisticsDataTypes.size() >= 10);
        lyEmptyPage.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        swipe.setVisibility(mAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        // With no rows, the status text shows the empty-data message; otherwise it is cleared.
        tvLoadingStatus.setText(mAdapter.getCount() == 0 ? getString(R.string.txt_data_loaded_empty_data) : "");
    }

    @Override
    public void onClick(View v) {
        // The back button comes from the TitleView, so it is matched by reference rather than by
        // id before the id switch below runs.
        if (v == ivBack) {
            finish();
        }

        switch (v.getId()) {
            case R.id.ly_director_store_statistics_search_date:
                ivTriangle.setImageResource(R.drawable.ic_maintenance_expand_pop);
                // The dialog starts on the current query date, with the month turned back to the
                // 0-based form that DatePickerDialog expects.
                DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, this, mQueryYear, mQueryMonth - 1, mQueryDay);
                // The arrow icon stays in its expanded state while the dialog is open and is
                // restored on every dismissal, whether a date was set or not.
                datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ivTriangle.setImageResource(R.drawable.ic_manage_statics_filter_tab_arrow);
                    }
                });
                datePickerDialog.show();
                break;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mQueryYear = year;
        mQueryMonth = monthOfYear + 1;
        mQueryDay = dayOfMonth;
        // Builds an unpadded date string; month 7 and day 5 give "-7-5 00:00:00", which DateUtils
        // turns into the day's start timestamp.
        String stringDate = String.format("%s-%s-%s 00:00:00", mQueryYear, mQueryMonth, mQueryDay);
        mQueryDate = DateUtils.stingIntoTimestamp(stringDate);
        // A future day is refused with a toast, and every query field falls back to today.
        if (mQueryDate > DateUtils.getTodayStartTimeMillis()) {
            ToastUtils.show(R.string.toast_date_back_today);
            mQueryYear = Calendar.getInstance().get(Calendar.YEAR);
            mQueryMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
            mQueryDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            mQueryDate = DateUtils.getTodayStartTimeMillis();
            tvQueryDate.setText(String.format(getString(R.string.txt_current_date), DateUtils.formatDate(mQueryDate, getString(R.string.time_format_date))));
        } else {
            // Today keeps the current-date template, while any earlier day shows only the
            // formatted date.
            tvQueryDate.setText(String.format(mQueryDate == DateUtils.getTodayStartTimeMillis() ? getString(R.string.txt_current_date) : "%s", DateUtils.formatDate(mQueryDate, getString(R.string.time_format_date))));
        }
        if (null != mAdapter) {
            // Passes the chosen day to the adapter before the new rows arrive.
            mAdapter.setCurrentQueryDate(mQueryDate);
        }
        // The wait dialog covers date changes only, since the swipe refresh shows its own spinner.
        mWaitDialog.show();
        loadDataFromServer(true);
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh reloads the chosen day and replaces the list.
        loadDataFromServer(true);
    }

    @Override
    public void onLoadMore() {
        // Load-more posts the same request with isRefresh false, so its result goes through the
        // load-more messages and is not cached.
        loadDataFromServer(false);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus footerStatus) {
        // A tap on the footer sets it to loading only when it is not already loading, so repeated
        // taps do not reset it.
        if (footerStatus != FooterListView.FooterStatus.LOADING) {
            footerLvAllStoreStatistics.setFooterLoading();
        }
    }
}
