/*
 * Shows a club's news in a pull-to-refresh list that pages in more rows from the footer. On
 * creation it first fills the list from a local cache keyed by the current club id, then asks the
 * server for the first page, which replaces the items and rewrites that cache. Network callbacks
 * post message codes to mHandler, which updates the spinner, empty page, footer and adapter.
 * mItems is shared state that each parsed response overwrites before its message is handled.
 * Paging requests start at the adapter's current count, and tapping a row opens its url in
 * ActivityWeb.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.adapter.AdapterClubNews;
import cn.privatra.app.club.model.ItemClubNews;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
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

public class ActivityClubNews extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        AdapterView.OnItemClickListener, FooterListView.OnLoadMoreListener {

    /**
     * Page size, sent as the "limit" parameter and also given to the footer list view.
     */
    private static final int DEFAULT_COUNT = 30;

    /**
     * Separate codes for first-page and load-more outcomes, because only first-page results touch
     * the spinner and the empty page.
     */
    private static final int MSG_REFRESH_FAIL = 100;
    private static final int MSG_GET_DATA_SUCCESS = 101;
    private static final int MSG_LOAD_MORE_SUCCESS = 102;
    private static final int MSG_LOAD_MORE_FAIL = 103;
    /**
     * Minimum time in milliseconds, counted from mRefreshTime, before a first-page result is
     * shown.
     */
    private static final int DEFAULT_TIME = 1000;

    /**
     * The current club id is appended so that each club keeps its own cached response.
     */
    private static final String SAVE_CLUB_NEWS_KEY = "club_news_data";

    private String title;
    private Activity mActivity;
    private RequestQueue mQueue;
    private SwipeRefreshLayout swipeRefresh;
    private FooterListView lvNews;
    private EmptyPage layEmpty;
    private AdapterClubNews mAdapter;
    /**
     * Holds only the most recent parsed response, so after a load-more it holds just the new page,
     * not the whole list.
     */
    private List<ItemClubNews> mItems;
    /**
     * Stays zero until the first pull-to-refresh, so results of the initial load in bindData are
     * never delayed.
     */
    private long mRefreshTime;

    private TextView tvTitle;
    private View ivBack;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_FAIL:
                    swipeRefresh.setRefreshing(false);
                    refreshEmptyPage();
                    ToastUtils.show(R.string.toast_load_error);
                    break;
                case MSG_GET_DATA_SUCCESS:
                    swipeRefresh.setRefreshing(false);
                    refreshEmptyPage();
                    mAdapter.notifyDataSetChanged(mItems);
                    break;
                case MSG_LOAD_MORE_SUCCESS:
                    mAdapter.notifyDataSetChangedMore(mItems);
                    // The footer offers more only when this page had over 15 rows; a page of 30
                    // gives true, a page of 10 gives false.
                    if (mItems.size() > 15) {
                        lvNews.setHasMore(true);
                    } else {
                        lvNews.setHasMore(false);
                    }
                    break;
                case MSG_LOAD_MORE_FAIL:
                    lvNews.setLoadError();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public static void redirectToActivity(Context context, String title) {
        Intent intent = new Intent(context, ActivityClubNews.class);
        intent.putExtra("title", title);
        // FLAG_ACTIVITY_NEW_TASK is needed when the given context is not an Activity, such as an
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_news);
        // The order matters: initVariable creates the queue, list and adapter that initView,
        // initListener and bindData use.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mQueue.stop();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        title = getIntent().getStringExtra("title");
        mItems = new ArrayList<>();
        mAdapter = new AdapterClubNews(mActivity);
    }

    private void initView() {
        ivBack = ((TitleView) findViewById(R.id.lay_title)).getBackButton();
        tvTitle = (TextView) findViewById(R.id.tv_title);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_club_news_list);
        swipeRefresh.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvNews = (FooterListView) findViewById(R.id.lv_club_news);
        lvNews.initVariable(DEFAULT_COUNT, 5, this, swipeRefresh);
        layEmpty = (EmptyPage) findViewById(R.id.lay_empty);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
        lvNews.setOnItemClickListener(this);
    }

    private void bindData() {
        tvTitle.setText(title);
        lvNews.setAdapter(mAdapter);
        // The cache is read first so that saved items can appear while the server request is
        // pending; a successful server reply later replaces them.
        getDataFromCache();
        getDataFromServer();
    }

    private void getDataFromCache() {
        DBCacheUtils.getData(SAVE_CLUB_NEWS_KEY + SPUtils.getInstance().getCurrentClubId(), new GetDbData() {
            @Override
            public void getData(String data) {
                if (data != null && data.length() > 0) {
                    try {
                        ItemResponseBase result = ItemResponseBase.parse(data);
                        // Only a response with cn equal to 0 is used; any other value, or a parse
                        // exception, leaves the current list as it is.
                        if (result.cn == 0) {
                            mItems = ItemClubNews.parseList(result.data);
                            refreshEmptyPage();
                            mAdapter.notifyDataSetChanged(mItems);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("start", "0");
        // The first page always starts at 0, so a refresh replaces the list rather than appending
        // to it.
        params.put("limit", DEFAULT_COUNT + "");
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/news/get-list",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase result = ItemResponseBase.parse(response);
                            if (result.cn == 0) {
                                mItems = ItemClubNews.parseList(result.data);
                                sendMsgDelay(MSG_GET_DATA_SUCCESS);
                                // The raw response is cached only after it parsed and had cn equal
                                // to 0, so a failed reply never overwrites a good cache.
                                DBCacheUtils.saveData(SAVE_CLUB_NEWS_KEY + SPUtils.getInstance().getCurrentClubId(), response);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached when cn is not 0 or when parsing throws.
                        sendMsgDelay(MSG_REFRESH_FAIL);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        sendMsgDelay(MSG_REFRESH_FAIL);
                    }
                });
    }

    private void getMoreDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Paging continues from the rows already shown; with 30 in the adapter, the request asks
        // for start 30, limit 30.
        params.put("start", mAdapter.getCount() + "");
        params.put("limit", DEFAULT_COUNT + "");
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/news/get-list",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase result = ItemResponseBase.parse(response);
                            if (result.cn == 0) {
                                mItems = ItemClubNews.parseList(result.data);
                                // Sent at once, because the minimum display time applies only to
                                // pull-to-refresh.
                                mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                    }
                });
    }

    private void refreshEmptyPage() {
        // An empty result hides the list and shows the empty page with its default text.
        if (mItems.size() == 0) {
            layEmpty.setVisibility(View.VISIBLE);
            layEmpty.setText(R.string.txt_empty_page);
            lvNews.setVisibility(View.GONE);
        } else {
            layEmpty.setVisibility(View.GONE);
            lvNews.setVisibility(View.VISIBLE);
        }
        // The same 15-row threshold as in load-more decides whether the footer offers another
        // page.
        if (mItems.size() > 15) {
            lvNews.setHasMore(true);
        } else {
            lvNews.setHasMore(false);
        }
    }

    // Delays the message so that a refresh lasts at least DEFAULT_TIME ms.
    private void sendMsgDelay(int msg) {
        // Example: a refresh starting at time t whose reply arrives at t+300 is delayed 700 ms; a
        // reply at t+1500 is sent at once.
        if (System.currentTimeMillis() - mRefreshTime > DEFAULT_TIME) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, DEFAULT_TIME - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row index is read from the adapter's own list, because the activity's mItems may
        // hold only the last fetched page.
        ActivityWeb.redirectToActivity(mActivity, mAdapter.mItems.get(i).url, mAdapter.mItems.get(i).title);
    }

    @Override
    public void onClick(View view) {
        if (view == ivBack) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // Records the start time that sendMsgDelay uses to hold the spinner for at least
        // DEFAULT_TIME.
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer();
    }

    @Override
    public void onLoadMore() {
        getMoreDataFromServer();
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // A footer tap switches the footer to its loading state unless it is already loading.
        if (status != FooterListView.FooterStatus.LOADING) {
            lvNews.setFooterLoading();
        }
    }
}
