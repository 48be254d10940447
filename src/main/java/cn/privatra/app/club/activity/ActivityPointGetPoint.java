/*
 * Lists ways to earn points, with the current total in a circle above the list. On creation it
 * shows a cached copy of the last reply, stored per user id, and onResume then fetches the first
 * page. Pull-to-refresh fetches page one again, and the list footer requests further pages offset
 * by the adapter's item count. Every reply or failure becomes a message code sent to mHandler
 * through sendHandlerMSGWithDelay, which holds results until at least 1.5 s after a pull began.
 * The handler then updates the adapter, header, footer and refresh spinner, and successful replies
 * are also written back to the cache.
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
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.adapter.AdapterPointGetPointList;
import cn.privatra.app.club.model.ItemPointGetPoint;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.NetWorkUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** 如何获取积分 */
public class ActivityPointGetPoint extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, FooterListView.OnLoadMoreListener {
    private Activity mActivity;
    /** 请求队列 */
    private RequestQueue mQueue;// 请求队列

    /** 下拉刷新开始的时间 */
    private long mRefreshStartTime;

    private View ivBack;

    /**
     * Header total; set from the cache or server reply and shown again by refreshTop and on
     * refresh failure.
     */
    private int mTotalPoint;
    private TextView tvPoint;

    private SwipeRefreshLayout swipeGetPoint;
    private FooterListView lvGetPoint;
    private List<ItemPointGetPoint> mItems;
    private AdapterPointGetPointList mAdapter;

    /**
     * Codes passed from the request callbacks to mHandler, which handles each one in its own case.
     */
    private final int MSG_LOAD_DATA_SUCCESS = 11;
    private final int MSG_LOAD_DATA_FAIL = 12;
    private final int MSG_LOAD_MORE_DATA_SUCCESS = 23;
    private final int MSG_LOAD_MORE_DATA_FAIL = 24;
    private final int MSG_NETWORK_BREAK = 500;
    /**
     * Prefix only; the current user id is appended so each account has its own cached reply.
     */
    private final String DB_CACHE_KEY = "db_cache_point_get_point";

    /**
     * Page size sent as limit and given to the footer list; half of it, 15, is the threshold for
     * expecting more pages.
     */
    private int mDefaultLoadNumber = 30;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:// 刷新数据成功
                    // On refresh the adapter's contents are replaced with mItems and the header is
                    // redrawn before the spinner stops.
                    mAdapter.notifyDataSetChanged(mItems);
                    refreshTop();
                    // More pages are expected only when more than half a page arrived: 30 items
                    // yes, 15 no.
                    lvGetPoint.setHasMore(mItems.size() > mDefaultLoadNumber / 2);
                    swipeGetPoint.setRefreshing(false);
                    break;
                case MSG_LOAD_MORE_DATA_SUCCESS:
                    // Here mItems holds only the page just fetched, and it is handed to the
                    // adapter's load-more update.
                    mAdapter.notifyDataSetChangedLoadMore(mItems);
                    lvGetPoint.setHasMore(mItems.size() > mDefaultLoadNumber / 2);
                    break;
                case MSG_LOAD_MORE_DATA_FAIL:// 加载更多失败
                    lvGetPoint.setLoadError();
                    break;
                case MSG_LOAD_DATA_FAIL:// 刷新数据失败
                    ToastUtils.show(R.string.toast_network_error);
                    // Keeps the last known total on screen and leaves the list unchanged.
                    tvPoint.setText(String.valueOf(mTotalPoint));
                    swipeGetPoint.setRefreshing(false);
                    break;
            // Sent from onClickFooter when there is no connection; it only clears the spinner and
            // shows a toast.
            case MSG_NETWORK_BREAK://网络断开
                ToastUtils.show(R.string.toast_network_break);
                swipeGetPoint.setRefreshing(false);
                break;
            }
            super.handleMessage(msg);
        }
    };

    private void refreshTop() {
        tvPoint.setText(String.valueOf(mTotalPoint));

        // Digit-count sizing: 6 digits get 29 sp, while 5 or fewer get 35.
        int length = String.valueOf(mTotalPoint).length();
        if (length > 7) {
            tvPoint.setTextSize(22);
        } else if (length == 7) {
            tvPoint.setTextSize(25);
        } else if (length == 6) {
            tvPoint.setTextSize(29);
        } else {
            tvPoint.setTextSize(35);
        }
    }

    /**
     * 跳转到该 Activity 的唯一方式
     * @param context 上下文
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityPointGetPoint.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_get_point);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first showing as well as on each return, so the cached list from onCreate is
        // followed by a fresh first page.
        getDataFromServer(false);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue created in initVariable, which this screen owns.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterPointGetPointList(mActivity);
        mItems = new ArrayList<>();
    }

    private void initView() {
        ivBack = ((TitleView) findViewById(R.id.lay_title)).getBackButton();
        View layTop = findViewById(R.id.lay_point_get_point_top);
        View layCircle = findViewById(R.id.lay_point_get_point_circle);
        tvPoint = (TextView) findViewById(R.id.tv_point_get_point_point);

        // Header is 40% of the screen width high, and the circle is a square 35% of the width.
        layTop.getLayoutParams().height = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.40);
        layCircle.getLayoutParams().height = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.35);
        layCircle.getLayoutParams().width = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.35);

        swipeGetPoint = (SwipeRefreshLayout) findViewById(R.id.swipe_point_get_point);
        swipeGetPoint.setColorSchemeColors(ContextCompat.getColor(mActivity, R.color.point_blue));

        lvGetPoint = (FooterListView) findViewById(R.id.lv_point_get_point);
        // Gives the footer list the page size, this screen as its load-more listener and the
        // refresh layout.
        lvGetPoint.initVariable(mDefaultLoadNumber, 3, this, swipeGetPoint);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        swipeGetPoint.setOnRefreshListener(this);
    }

    private void bindData() {
        // The adapter is attached before the cache read so a cached result has a list to fill.
        lvGetPoint.setAdapter(mAdapter);
        getDataFromCache();
    }

    /**
     * 获取本地数据
     */
    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId(), new GetDbData() {
            @Override
            public void getData(String res) {
                // A null or empty cache is ignored; a parse failure is only logged, leaving the
                // list empty until the server replies.
                if (res != null && !res.isEmpty()) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parse(res);
                        mItems = ItemPointGetPoint.parseList(base.data);
                        mTotalPoint = JsonParserBase.getInt(base.data, "points");
                        // mRefreshStartTime is still 0 here unless a pull has happened, so the
                        // elapsed time exceeds 1.5 s and the message goes out at once.
                        sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 获取数据接口
     */
    private void getDataFromServer(final boolean loadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        if (!loadMore) {
            // A refresh restarts at offset 0; load-more continues from the adapter's item count,
            // so 30 rows shown sends start=30.
            params.put("start", "0");
        } else {
            params.put("start", "" + mAdapter.getCount());
        }
        params.put("limit", "" + mDefaultLoadNumber);//每次请求的量

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/membership/points/getHowToPoints", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    // Only code 0 counts as success; any other code or a parse exception falls
                    // through to the failure messages below.
                    if (base.cn == 0) {//成功
                        mItems = ItemPointGetPoint.parseList(base.data);
                        mTotalPoint =  JsonParserBase.getInt(base.data, "points");
                        if (!loadMore) {
                            sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
                        } else {
                            sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_SUCCESS);
                        }
                        // Every successful reply, load-more pages included, overwrites this user's
                        // cached reply.
                        DBCacheUtils.saveData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId(), response);// 存入数据库
                        // Returning here skips the failure messages below.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!loadMore) {
                    sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                } else {
                    sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (!loadMore) {
                    sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                } else {
                    sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_FAIL);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            this.finish();
        }
    }

    @Override
    public void onRefresh() {
        // Records when the pull began so sendHandlerMSGWithDelay can keep the spinner up for at
        // least 1.5 s.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer(false);
    }

    @Override
    public void onLoadMore() {
        getDataFromServer(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus footerStatus) {
        // With no connection a toast appears and the spinner is cleared through the handler;
        // otherwise the footer switches to its loading state.
        boolean netConnected = NetWorkUtils.isNetworkConnected(mActivity);
        if (!netConnected) {
            mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
        } else {
            lvGetPoint.setFooterLoading();
        }
    }

    private void sendHandlerMSGWithDelay(int what) {
        // 如果刷新用时大于1.5s，那么立即返回，否则在1.5s时返回
        long delayTime = 1500;
        // A reply 400 ms after the pull is held back 1100 ms more; one arriving after 2000 ms is
        // sent at once.
        if (System.currentTimeMillis() - mRefreshStartTime > delayTime) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, delayTime - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
