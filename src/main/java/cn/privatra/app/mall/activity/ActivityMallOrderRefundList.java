/*
 * Shows the refund records of one order. On create it loads a cached server response stored under
 * a key that includes the order id. Every resume, pull-to-refresh or tap on the error view posts
 * to the refund endpoint; a good answer replaces mItems and overwrites the cache. Both paths end
 * in sendHandlerMSGWithDelay, which posts a success or fail message to mHandler no earlier than
 * 1.5 s after the last refresh start. The handler pushes mItems into the adapter, stops the
 * spinner and calls checkStatus, which picks the list, the error view or a toast and decides
 * whether the re-apply button shows.
 */
package cn.privatra.app.mall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.SwipeFreeListView;
import cn.privatra.app.mall.adapter.AdapterMallOrderRefundList;
import cn.privatra.app.mall.model.ItemOrderRefund;
import cn.privatra.app.mall.view.MallTitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 退款申请列表
 */

public class ActivityMallOrderRefundList extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String INTENT_STORE_ID = "intent_store_id";
    private static final String INTENT_ORDER_ID = "intent_order_id";

    /**
     * Prefix of the cache key; the order id is appended so each order has its own entry, e.g.
     * order 42 uses "db_cache_mall_refund_list42".
     */
    private final String DB_CACHE_MALL_REFUND_LIST = "db_cache_mall_refund_list";

    /**
     * Message codes for mHandler; the cache and network callbacks only post these, and all view
     * updates happen in handleMessage.
     */
    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;

    private View layBack, layError;
    private SwipeRefreshLayout swipeRefund;
    private TextView tvCommitAgain;
    private SwipeFreeListView lvRefund;

    private Activity mActivity;
    private RequestQueue mQueue;
    private AdapterMallOrderRefundList mAdapter;
    private List<ItemOrderRefund> mItems;
    private int mStoreId, mOrderId;
    /**
     * Start of the current refresh, used to keep the spinner up for at least 1.5 s. While it is
     * still 0 (no refresh yet), the elapsed time is huge, so results from the cache or from
     * onResume are posted at once.
     */
    private long mRefreshStartTime;

    public static void redirectToActivity(Context context, int storeId, int orderId) {
        Intent intent = new Intent(context, ActivityMallOrderRefundList.class);
        // NEW_TASK lets callers start this screen from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_STORE_ID, storeId);
        intent.putExtra(INTENT_ORDER_ID, orderId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_order_refund_list);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches fresh data on every return to the foreground, not only on first start, so the
        // list is current after coming back from the refund form.
        getDataFromServer();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers so no queued request is sent once the screen is gone.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterMallOrderRefundList(mActivity);
        mItems = new ArrayList<>();
        // Missing extras default to 0, which is then sent to the server as "0".
        mStoreId = getIntent().getIntExtra(INTENT_STORE_ID, 0);
        mOrderId = getIntent().getIntExtra(INTENT_ORDER_ID, 0);
    }

    private void initView() {
        layBack = ((MallTitleView) findViewById(R.id.lay_title)).getBackButton();
        swipeRefund = (SwipeRefreshLayout) findViewById(R.id.swipe_mall_order_refund_list);
        swipeRefund.setColorSchemeResources(R.color.mall_base_red);
        layError = findViewById(R.id.lay_mall_network_error);
        lvRefund = (SwipeFreeListView) findViewById(R.id.lv_mall_order_refund_list);
        lvRefund.setSwipeRefreshLayout(swipeRefund);
        tvCommitAgain = (TextView) findViewById(R.id.tv_mall_order_refund_list_commit_again);
        lvRefund.setAdapter(mAdapter);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        swipeRefund.setOnRefreshListener(this);
        layError.setOnClickListener(this);
        tvCommitAgain.setOnClickListener(this);
    }

    private void bindData() {
        // Only the cache is read here; the first server request comes from onResume, which runs
        // after onCreate.
        getDataFromCache();
    }

    /**
     * On success the list replaces the error view, and the re-apply button shows when there are no
     * records or when the first record's status is 0, 10 or 11. On failure the error view replaces
     * the list only if nothing is loaded yet; with data already on screen the old list stays and a
     * toast is shown instead.
     */
    private void checkStatus(boolean isSuccess) {
        if (isSuccess) {
            layError.setVisibility(View.GONE);
            lvRefund.setVisibility(View.VISIBLE);
            if (mItems.size() == 0) {
                tvCommitAgain.setVisibility(View.VISIBLE);
            } else {
                // Only the first record decides the button; e.g. status 10 at index 0 shows it,
                // whatever later records hold.
                ItemOrderRefund item = mItems.get(0);
                if (item.status == 0 || item.status == 10 || item.status == 11) {
                    tvCommitAgain.setVisibility(View.VISIBLE);
                } else {
                    tvCommitAgain.setVisibility(View.GONE);
                }
            }
        } else {
            if (mItems.size() == 0) {
                lvRefund.setVisibility(View.GONE);
                layError.setVisibility(View.VISIBLE);
            } else {
                ToastUtils.show(R.string.toast_mall_network_error);
            }
        }
    }

    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE_MALL_REFUND_LIST + mOrderId, new GetDbData() {
            @Override
            public void getData(String data) {
                // No cached entry: nothing is posted, and the screen waits for the server answer.
                if (data == null || data.isEmpty()) {
                    return;
                }
                try {
                    ItemResponseBase itemBase = ItemResponseBase.parse(data);
                    // Only cn == 0 is taken as a valid response; other codes and parse errors are
                    // dropped without a fail message, so a bad cache never shows the error view.
                    if (itemBase.cn == 0) {
                        mItems = ItemOrderRefund.parseList(itemBase.data);
                        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getDataFromServer() {
        // Base parameters plus store and order id.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mStoreId));
        params.put("orderId", String.valueOf(mOrderId));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/refund/getOne", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String data) {
                        try {
                            ItemResponseBase itemBase = ItemResponseBase.parse(data);
                            if (itemBase.cn == 0) {
                                mItems = ItemOrderRefund.parseList(itemBase.data);
                                sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                                // The raw response is cached only here, after cn == 0 and a
                                // successful parse, so the next cache read gets a response that
                                // parsed before.
                                DBCacheUtils.saveData(DB_CACHE_MALL_REFUND_LIST + mOrderId, data);
                                // Returns so the fail message below is not also sent.
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached when cn is not 0 or parsing threw.
                        sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Marks the refresh start so a fast reply still leaves the spinner up for 1.5 s.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer();
    }

    @Override
    public void onClick(View view) {
        if (view == layBack) {
            finish();
        } else if (view == tvCommitAgain && !mItems.isEmpty()) {
            // Reads index 0 only when present; the button can be visible while mItems is
            // empty.
            ActivityMallOrderRefund.redirectToActivity(mActivity, mStoreId, mOrderId, mItems.get(0).orderAmount);
        } else if (view == layError) {
            // A tap on the error view is not a swipe, so the spinner is started by hand.
            swipeRefund.setRefreshing(true);
            mRefreshStartTime = System.currentTimeMillis();
            getDataFromServer();
        }
    }

    /**
     * Posts at once if 1.5 s have passed since the refresh start, otherwise delays by the
     * remainder. E.g. refresh at t=0 and reply at t=400 ms: elapsed 400, so the message is delayed
     * by 1100 ms; a reply at t=2000 ms is sent immediately.
     */
    private void sendHandlerMSGWithDelay(int what) {
        long delayTime = 1500;
        if (System.currentTimeMillis() - mRefreshStartTime > delayTime) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, delayTime - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    // Hands the newest mItems, which the callback may have replaced with a new
                    // list, to the adapter.
                    mAdapter.notifyDataSetChanged(mItems);
                    swipeRefund.setRefreshing(false);
                    checkStatus(true);
                    break;
                case MSG_GET_DATA_FAIL:
                    swipeRefund.setRefreshing(false);
                    // mItems is left unchanged on failure, so checkStatus can tell whether any
                    // data is already on screen.
                    checkStatus(false);
                    break;
                default:
                    break;
            }
        }
    };
}
