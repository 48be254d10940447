/*
 * Searches actions by the text typed into the search box and shows the matching filter rows and
 * action rows together in one footer list. Each text change and each pull to refresh asks the
 * motion-list endpoint for the first page. The list's load-more callback asks for the next page,
 * starting after the action rows already shown. The Volley callback parses the response into
 * mFilterItems and mItems, which it shares with mHandler, and then posts one of four message codes
 * to update the views. Those messages go out no sooner than one second after the last refresh
 * began, and every new request first cancels the pending ones tagged VOLLEY_TAG.
 */
package cn.privatra.app.plan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.plan.adapter.AdapterActionList;
import cn.privatra.app.plan.model.ItemAction;
import cn.privatra.app.plan.model.ItemActionFilter;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 功能：动作搜索页
 */
public class ActivityActionSearch extends BaseActivity
        implements
        View.OnClickListener,
        FooterListView.OnLoadMoreListener,
        SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener,
        TextWatcher {

    /**
     * The new-task flag lets this page be started from a context that is not an Activity.
     */
    public static void redirectToActivity(Context mContext) {
        Intent intent = new Intent(mContext, ActivityActionSearch.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private View layBack;
    private EditText etSearch;
    private View layClear;
    private View layEmpty;

    private SwipeRefreshLayout swipe;
    private FooterListView mListView;
    private AdapterActionList mAdapter;

    private Activity mActivity;
    private RequestQueue mQueue;

    //搜索关键词
    private String mKeyWord;
    //解析数据
    private List<ItemActionFilter> mFilterItems;
    //解析数据
    private List<ItemAction> mItems;

    /**
     * Message codes for mHandler: the first-page pair replaces the list contents, while the
     * load-more pair appends rows or marks the footer as failed.
     */
    private final int MSG_GET_DATA_SUCCESS = 1001;
    private final int MSG_GET_DATA_FAIL = 1002;
    private final int MSG_GET_MORE_DATA_SUCCESS = 1003;
    private final int MSG_GET_MORE_DATA_FAIL = 1004;
    private static final String VOLLEY_TAG = "volley_tag_action_search";
    /**
     * Page size, used as the request limit, handed to the footer list and used to derive the
     * has-more threshold.
     */
    private int mDefaultLoadCount = 20;
    /**
     * Stays 0 until the first pull to refresh, so early messages are sent without delay by
     * sendHandlerMSGWithDelay.
     */
    private long mRefreshStartTime;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    swipe.setRefreshing(false);
                    mAdapter.notifyDataSetChanged(mFilterItems, mItems);

                    // The empty view replaces the list only when both the filter rows and the
                    // action rows are empty.
                    if (mItems.size() == 0 && mFilterItems.size() == 0) {
                        mListView.setVisibility(View.GONE);
                        layEmpty.setVisibility(View.VISIBLE);
                    } else {
                        mListView.setVisibility(View.VISIBLE);
                        layEmpty.setVisibility(View.GONE);
                    }

                    break;
                case MSG_GET_DATA_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_network_error);
                    break;
                case MSG_GET_MORE_DATA_SUCCESS:
                    swipe.setRefreshing(false);
                    // Only the newly parsed page is passed here, because the callback replaced
                    // both lists instead of adding to them.
                    mAdapter.notifyDataSetChangedMore(mFilterItems, mItems);
                    break;
                case MSG_GET_MORE_DATA_FAIL:
                    swipe.setRefreshing(false);
                    // A failed next page leaves the rows already shown and only switches the
                    // footer to its error state.
                    mListView.setLoadError();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_search);
        initVariable();
        initView();
        initListener();
    }

    @Override
    protected void onDestroy() {
        // Stops this page's own request queue, which was created in initVariable.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = ActivityActionSearch.this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterActionList(mActivity);
        mFilterItems = new ArrayList<>();
        mItems = new ArrayList<>();
    }

    private void initView() {
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();

        etSearch = (EditText) findViewById(R.id.et_action_search);
        layClear = findViewById(R.id.lay_action_search_clear);
        layEmpty = findViewById(R.id.lay_action_search_empty);

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_action_search);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        mListView = (FooterListView) findViewById(R.id.lv_action_search);
        mListView.setAdapter(mAdapter);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        etSearch.addTextChangedListener(this);
        layClear.setOnClickListener(this);

        swipe.setOnRefreshListener(this);
        mListView.setOnItemClickListener(this);
        // Hands the footer list the page size, this page as its load-more listener and the refresh
        // layout.
        mListView.initVariable(mDefaultLoadCount, 3, this, swipe);
    }

    /**
     * Empty text is ignored, so clearing the box keeps the last results and the last mKeyWord.
     */
    private void startSearch() {
        String keyWord = etSearch.getText().toString();
        if (!TextUtils.isEmpty(keyWord)) {
            mKeyWord = keyWord;
            getDataFromServer(false);
        }
    }

    /**
     * 从服务器取数据
     * isLoadMore 是否是加载更多
     */
    private void getDataFromServer(final boolean isLoadMore) {

        // Dropping earlier requests means that rapid typing or a refresh during a load-more only
        // delivers the newest response.
        mQueue.cancelAll(VOLLEY_TAG);

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("title", mKeyWord);

        if (isLoadMore) {
            // Load-more continues from the number of action rows already in the adapter. For example,
            // after 20 actions the next page asks for start=20, limit=20.
            params.put("start", "" + getLoadedActionCount());
            params.put("limit", "" + mDefaultLoadCount);
        } else {
            params.put("start", "0");
            params.put("limit", "" + mDefaultLoadCount);
        }

        VolleyUtils.post(mQueue,
                Constant.ROOT_URL + "app/motion/get-motion-list",
                params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase.parse(response);
                            // Both fields are replaced by the parsed page, so they always hold the
                            // latest response only, never the whole list.
                            mFilterItems = ItemActionFilter.parseSearchList(base.data);
                            mItems = ItemAction.parseList(base.data, "");
                            if (isLoadMore) {
                                sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_SUCCESS);
                            } else {
                                sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                            }

                            // With a page size of 20, a response with 10 or fewer actions turns
                            // load-more off, and 11 or more keeps it on.
                            if (mItems.size() <= mDefaultLoadCount / 2) {
                                mListView.setHasMore(false);
                            } else {
                                mListView.setHasMore(true);
                            }

                        } catch (JSONException e) {
                            // A response that cannot be parsed is reported the same way as a
                            // network error.
                            e.printStackTrace();
                            if (isLoadMore) {
                                sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_FAIL);
                            } else {
                                sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                            }
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // On a network error the current lists stay untouched, and only the
                        // spinner, the toast or the footer state change.
                        if (isLoadMore) {
                            sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_FAIL);
                        } else {
                            sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                        }
                    }
                },
                VOLLEY_TAG);
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layClear) {
            // Clearing the text triggers afterTextChanged, but startSearch skips empty text, so
            // the old results stay on screen.
            etSearch.setText("");
        }
    }

    @Override
    public void onLoadMore() {
        getDataFromServer(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // This only switches the footer to its loading state; no request is made here.
        if (status != FooterListView.FooterStatus.LOADING) {
            mListView.setFooterLoading();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit starts a new first-page search, and the cancel in getDataFromServer drops the
        // earlier one.
        startSearch();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // 0: 筛选项, 1: 动作
        if (mAdapter.getItemViewType(position) == 0) {
            // A filter row opens the action list for that filter, passing its type, name, header
            // image and link.
            ItemActionFilter selectedType = (ItemActionFilter) mAdapter.getItem(position);
            ActivityActionList.redirectToActivity(
                    mActivity,
                    selectedType.filterType,
                    selectedType.name,
                    selectedType.headerImage,
                    selectedType.headerLink);
        } else if (mAdapter.getItemViewType(position) == 1) {
            // Positions that are not below the adapter's count are ignored.
            if (position < mAdapter.getCount()) {
                ItemAction item = (ItemAction) mAdapter.getItem(position);
                ActivityWeb.redirectToActivity(mActivity, item.url, null);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Recorded so that the result of this refresh is shown no sooner than one second after the
        // pull.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer(false);
    }

    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    /**
     * Counts only rows of view type 1 (actions) and skips filter rows; for example, 3 filter rows
     * and 20 actions give 20, which becomes the next start value.
     */
    private int getLoadedActionCount() {
        int count = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItemViewType(i) == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * If a refresh began 300 ms ago, the message is delayed by 700 ms; after more than 1000 ms, or
     * when no refresh has happened (start time 0), it is sent at once.
     */
    private void sendHandlerMSGWithDelay(int data) {
        //保证转轮可以显示1S钟
        if ((System.currentTimeMillis() - mRefreshStartTime) > 1000) {
            mHandler.sendEmptyMessage(data);
        } else {
            mHandler.sendEmptyMessageDelayed(data, 1000 - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
