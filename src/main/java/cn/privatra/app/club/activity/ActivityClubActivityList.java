/*
 * Club activity list screen with pull-to-refresh and paged loading. On open it shows the cached
 * first-page response for the stored club id, if any, and then requests page one from the server.
 * Each network result is passed to mHandler as a message code. After a pull,
 * sendHandlerMSGWithDelay holds that message back until 1.5 s have passed so the spinner stays up
 * that long. Loading more pages sends the adapter's current item count as the start offset and 20
 * as the limit.
 */
package cn.privatra.app.club.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.adapter.AdapterClubActivityList;
import cn.privatra.app.club.model.ItemClubActivity;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.recyvlerview.HeaderAndFooterRecyclerViewAdapter;
import cn.privatra.app.common.widget.recyvlerview.LoadMoreRecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 俱乐部-俱乐部活动列表
 */
public class ActivityClubActivityList extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, LoadMoreRecyclerView.OnLoadMoreListener {
    /**
     * The club id is appended to this key, so each club gets its own cache entry.
     */
    private final String DB_CACHE_KEY = "db_cache_club_activity_list97";

    private static final String INTENT_TITLE = "intent_title";

    /**
     * Message codes handled by mHandler; first-page and load-more results are kept apart so only
     * first-page results update the empty view.
     */
    private final int MSG_GET_DATA_SUCCESS = 1001;
    private final int MSG_GET_DATA_FAIL = 1002;
    private final int MSG_GET_MORE_DATA_SUCCESS = 1003;
    private final int MSG_GET_MORE_DATA_FAIL = 1004;
    private final int MSG_SHOW_SWIPE = 1005;
    /**
     * Page size sent as limit; half of it (10) is also the threshold for whether more pages exist.
     */
    private int mDefaultLoadCount = 20;

    private Activity mActivity;
    private RequestQueue mQueue;
    /**
     * Zero until the user pulls to refresh, so results of the initial load are delivered at once
     * (the elapsed time is then far above 1500 ms).
     */
    private long mRefreshStartTime;

    private View layBack;
    private TitleView layTitle;
    private EmptyPage layEmpty;

    private SwipeRefreshLayout swipeActivities;
    private LoadMoreRecyclerView rvActivities;

    private AdapterClubActivityList mAdapter;
    private List<ItemClubActivity> mItems;
    private String title;

    public static void redirectToActivity(Context context, String title) {
        Intent intent = new Intent(context, ActivityClubActivityList.class);
        intent.putExtra(INTENT_TITLE, title);
        // NEW_TASK lets the caller start this screen from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_activity_list);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            // Stops this screen's own queue so its pending requests stop being dispatched once the
            // screen is gone.
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterClubActivityList(mActivity);
        mItems = new ArrayList<>();
        title = getIntent().getStringExtra(INTENT_TITLE);
    }

    private void initView() {
        layTitle = findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();
        rvActivities = findViewById(R.id.rv_club_activity);
        rvActivities.setLayoutManager(new LinearLayoutManager(mActivity));
        rvActivities.initVariable(mDefaultLoadCount, 5, this, swipeActivities);
        swipeActivities = findViewById(R.id.swipe_club_activity_list);
        swipeActivities.setColorSchemeColors(Constant.BASE_COLOR_1);
        layEmpty = findViewById(R.id.lay_empty);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        swipeActivities.setOnRefreshListener(this);
    }

    private void bindData() {
        // The list adapter is wrapped so the recycler view can add header and footer rows around
        // it.
        rvActivities.setAdapter(new HeaderAndFooterRecyclerViewAdapter(mAdapter));

        if (!TextUtils.isEmpty(title)) {
            layTitle.setTitle(title);
        }

        // The cached response is requested first, then a fresh first page; both success paths send
        // the same message code.
        getDataFromCache();

        getDataFromServer(false);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    swipeActivities.setRefreshing(false);
                    mAdapter.notifyDataSetChanged(mItems);
                    // More pages are assumed while the list holds over 10 items, e.g. 15 items
                    // gives true and 10 gives false.
                    rvActivities.setHasMore(mItems.size() > mDefaultLoadCount / 2);
                    refreshEmptyPage();
                    break;
                case MSG_GET_DATA_FAIL:
                    ToastUtils.show(R.string.toast_load_error);
                    swipeActivities.setRefreshing(false);
                    break;
                case MSG_GET_MORE_DATA_SUCCESS:
                    swipeActivities.setRefreshing(false);
                    // mItems holds only the page just fetched, because onSuccess replaces it, so
                    // this test and the adapter call both see that page alone.
                    rvActivities.setHasMore(mItems.size() > mDefaultLoadCount / 2);
                    mAdapter.notifyDataSetChangedLoadMore(mItems);
                    break;
                case MSG_GET_MORE_DATA_FAIL:
                    swipeActivities.setRefreshing(false);
                    rvActivities.setLoadError();
                    break;
                case MSG_SHOW_SWIPE:
                    swipeActivities.setRefreshing(true);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void getDataFromCache() {
        // Reads the cache under the key plus the stored user_club_id.
        DBCacheUtils.getData(DB_CACHE_KEY + SPUtils.getInstance().getInt("user_club_id"), new GetDbData() {
            @Override
            public void getData(String jsonString) {
                if (!TextUtils.isEmpty(jsonString)) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parse(jsonString);
                        // Only a cached response with result code 0 is shown; parse errors are
                        // printed and ignored.
                        if (base.cn == 0) {
                            mItems = ItemClubActivity.parseList(base.data);
                            mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromServer(final boolean isLoadMore) {
        if (!isLoadMore) {
            // The spinner is forced on only for first-page loads; load-more relies on the list
            // footer.
            mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
        }
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        if (!isLoadMore) {
            params.put("start", "0");
        } else {
            // E.g. with 20 items in the adapter, the next request asks for start=20.
            params.put("start", String.valueOf(mAdapter.getItemCount()));
        }
        params.put("limit", String.valueOf(mDefaultLoadCount));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/invite/get-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    if (base.cn == 0) {
                        mItems = ItemClubActivity.parseList(base.data);
                        if (isLoadMore) {
                            sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_SUCCESS);
                        } else {
                            sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                            // Only first-page responses are cached, as the raw string, so
                            // getDataFromCache can parse them the same way.
                            DBCacheUtils.saveData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentClubId(), response);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when the result code is not 0 or parsing throws.
                sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
            }
        });
    }

    private void refreshEmptyPage() {
        if (mItems == null || mItems.size() == 0) {
            layEmpty.setVisibility(View.VISIBLE);
            rvActivities.setVisibility(View.GONE);
        } else {
            layEmpty.setVisibility(View.GONE);
            rvActivities.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // Records when the pull started, so results are held back for at least 1.5 s from this
        // moment.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer(false);
    }

    @Override
    public void onLoadMore() {
        getDataFromServer(true);
    }

    @Override
    public void onClickFooter(LoadMoreRecyclerView.FooterStatus footerStatus) {
        // Tapping the footer while it shows an error switches it back to the loading state.
        if (footerStatus == LoadMoreRecyclerView.FooterStatus.ERROR) {
            rvActivities.setFooterLoading();
        }
    }

    private void sendHandlerMSGWithDelay(int msg) {
        // E.g. a pull at time t whose response arrives at t+400 ms is delivered after a further
        // 1100 ms; one arriving at t+2000 ms is delivered at once.
        if (System.currentTimeMillis() - mRefreshStartTime > 1500) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, 1500 - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
