/*
 * Shows the current user's point records in a paged list with pull-to-refresh. On create it fills
 * the list from that user's cached JSON, and every resume, pull-to-refresh or load-more asks the
 * server for a page of records. Network and cache callbacks replace mItems with the parsed page
 * and post a message through sendHandlerMSGWithDelay. mHandler then updates the adapter, the
 * footer, the refresh spinner and the empty page. A successful server response is also written
 * back to the per-user cache.
 */
package cn.privatra.app.club.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.adapter.AdapterPointRecordList;
import cn.privatra.app.club.model.ItemPointRecord;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.NetWorkUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityPointRecord extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, FooterListView.OnLoadMoreListener {

    // redirection
    public static void redirectToActivity(Context mContext) {
        Intent intent = new Intent(mContext, ActivityPointRecord.class);
        // This flag lets callers start the screen from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private Activity mActivity;
    private RequestQueue mQueue;
    private View ivBack;                                             // title
    private SwipeRefreshLayout swipeRecords;                         // swipe
    private FooterListView lvRecords;                                // list
    private EmptyPage layEmpty;                                      // empty page
    private AdapterPointRecordList mAdapter;                        // list adapter
    private List<ItemPointRecord> mItems;                           // data list

    /**
     * Time of the last pull-to-refresh. It stays 0 until the first refresh, so before that every
     * result message is posted at once.
     */
    private long mRefreshStartTime;

    /**
     * These codes tell mHandler whether a result came from a first-page load or a load-more, and
     * whether it succeeded.
     */
    private final int MSG_LOAD_DATA_SUCCESS = 11;
    private final int MSG_LOAD_DATA_FAIL = 12;

    private final int MSG_LOAD_MORE_DATA_SUCCESS = 23;
    private final int MSG_LOAD_MORE_DATA_FAIL = 24;

    private final int MSG_NETWORK_BREAK = 500;

    /**
     * The current user id is appended to this prefix, so each user gets a separate cache entry.
     */
    private final String DB_CACHE_KEY = "db_cache_point_record";

    /**
     * Page size. It is sent to the server as limit and given to the footer list.
     */
    private int mDefaultLoadNumber = 30;                             // default load number

    /**
     * The handler is built on the main thread together with the activity, so handleMessage can
     * safely touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    mAdapter.notifyDataSetChanged(mItems);
                    // mItems holds only the latest parsed page, so more pages are assumed when it
                    // has over 15 entries. For example, a page of 16 keeps more pages enabled,
                    // while 15 turns them off.
                    lvRecords.setHasMore(mItems.size() > mDefaultLoadNumber / 2);
                    break;
                case MSG_LOAD_MORE_DATA_SUCCESS:
                    mAdapter.notifyDataSetChangedLoadMore(mItems);
                    lvRecords.setHasMore(mItems.size() > mDefaultLoadNumber / 2);
                    break;

                case MSG_LOAD_DATA_FAIL:
                    ToastUtils.show(R.string.toast_network_error);
                    break;
                case MSG_LOAD_MORE_DATA_FAIL:
                    lvRecords.setLoadError();
                    break;
                case MSG_NETWORK_BREAK:
                    ToastUtils.show(R.string.toast_network_break);
                    break;
                default:
                    break;
            }
            // Only first-page outcomes reset the spinner. A load-more success leaves the empty
            // page alone because it cannot make the list empty.
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    swipeRecords.setRefreshing(false);
                    // The empty page and the list are always shown opposite each other, based on
                    // the latest page.
                    layEmpty.setVisibility(mItems.size() == 0 ? View.VISIBLE : View.GONE);
                    lvRecords.setVisibility(mItems.size() > 0 ? View.VISIBLE : View.GONE);
                    break;
                case MSG_LOAD_DATA_FAIL:
                case MSG_NETWORK_BREAK:
                    swipeRecords.setRefreshing(false);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_record);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the first one after onCreate. The cached records
        // shown by bindData are then replaced by fresh server data.
        getDataFromServer(false);
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue keeps it from dispatching requests after the screen is destroyed.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterPointRecordList(mActivity);
        mItems = new ArrayList<>();
    }

    private void initView() {
        ivBack = ((TitleView) findViewById(R.id.lay_title)).getBackButton();
        swipeRecords = (SwipeRefreshLayout) findViewById(R.id.swipe_point_record);

        swipeRecords.setColorSchemeColors(ContextCompat.getColor(mActivity, R.color.point_blue));

        lvRecords = (FooterListView) findViewById(R.id.lv_point_record);
        // Passes the page size and registers this activity as the load-more listener. The swipe
        // layout is passed along with it.
        lvRecords.initVariable(mDefaultLoadNumber, 3, this, swipeRecords);
        layEmpty = (EmptyPage) findViewById(R.id.lay_empty);
        lvRecords.setAdapter(mAdapter);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        swipeRecords.setOnRefreshListener(this);
    }

    private void bindData() {
        getDataFromCache();
    }

    /**
     * get data from cache
     */
    private void getDataFromCache() {
        // The key must match the one used in the server success path, or cached data would never
        // be found.
        DBCacheUtils.getData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId(),
                new GetDbData() {

                    @Override
                    public void getData(String jsonData) {
                        // A null or empty string means nothing is cached. The list then stays
                        // empty until the server request from onResume answers.
                        if (jsonData != null && !jsonData.isEmpty()) {
                            try {
                                ItemResponseBase response = ItemResponseBase.parse(jsonData);
                                mItems = ItemPointRecord.parseList(response.data);
                                sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }
                });
    }

    /**
     * get data from server
     */
    private void getDataFromServer(final boolean isLoadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        if (!isLoadMore) {
            // A first-page request always starts at offset 0.
            params.put("start", "0");
        } else {
            // Load-more continues after the rows already in the adapter. For example, 30 rows
            // shown gives start=30 and limit=30.
            params.put("start", "" + mAdapter.getCount());
        }
        params.put("limit", "" + mDefaultLoadNumber);

        VolleyUtils.post(mQueue, Constant.ROOT_URL
                        + "app/club/membership/points/getRecordList",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase resp = ItemResponseBase.parse(response);

                            // Only code 0 is treated as success. Any other code falls through to
                            // the failure messages below.
                            switch (resp.cn) {
                                case 0:
                                    mItems = ItemPointRecord.parseList(resp.data);
                                    if (!isLoadMore) {
                                        sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
                                    } else {
                                        sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_SUCCESS);
                                    }
                                    // The raw response is saved for load-more pages as well, so
                                    // the cache holds whichever page last succeeded.
                                    DBCacheUtils.saveData(DB_CACHE_KEY
                                            + SPUtils.getInstance().getCurrentUserId(), response);
                                    // Returning here skips the failure messages that follow the
                                    // switch.
                                    return;
                                default:
                                    break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached on a non-zero code or a parse exception. The failure is reported
                        // the same way as a network error.
                        if (!isLoadMore) {
                            sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                        } else {
                            sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_FAIL);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (!isLoadMore) {
                            sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                        } else {
                            sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_FAIL);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The title's back button closes the screen.
        if (v == ivBack) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // Recording the start time lets sendHandlerMSGWithDelay keep the spinner visible for at
        // least 1500 ms.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer(false);
    }

    @Override
    public void onLoadMore() {
        getDataFromServer(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // When offline, the network-break toast is posted with no delay and the footer is not set
        // to loading.
        if (!NetWorkUtils.isNetworkConnected(mActivity)) {
            mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
            return;
        }
        lvRecords.setFooterLoading();
    }

    /**
     * 网络请求需要至少1500ms的反馈时间
     *
     * @param what 针对不同的 Message 做不同的处理
     */
    private void sendHandlerMSGWithDelay(int what) {
        // Elapsed time is measured from the last pull-to-refresh. For example, a response 400 ms
        // after the pull is delayed 1100 ms, and one after 1600 ms is posted at once. When no
        // refresh has happened yet, the start time is 0, so the elapsed time is always large.
        if (System.currentTimeMillis() - mRefreshStartTime > 1500) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, 1500
                    - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }

}
