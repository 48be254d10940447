/*
 * Shows the review list for one sports venue in pages. It first paints any cached first page from
 * the local database, then requests the first page from the server, and fetches further pages on
 * pull-up or refresh. Network and cache callbacks only replace mItems with the newest parsed page
 * and post a message code. mHandler then updates the spinner, adapter, empty page and footer. The
 * venue id and review count arrive as intent extras set by redirectToActivity, and the venue id is
 * added to the cache key so each venue keeps its own cached page.
 */
package cn.privatra.app.gym.activity;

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

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.gym.adapter.AdapterGymCommentList;
import cn.privatra.app.gym.model.ItemGymComment;
import cn.privatra.app.common.view.TitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityGymCommentList extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, FooterListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {


    /**
     * 显示运动场评论列表
     *
     * @param context
     * @param courtId 运动场id
     * @param count   运动场评论数量，为0时标题中不显示数量
     */
    public static void redirectToActivity(Context context, int courtId, int count) {
        Intent intent = new Intent(context, ActivityGymCommentList.class);
        // The new-task flag lets callers pass a context that is not an Activity, which needs a new
        // task to start an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_ID, courtId);
        intent.putExtra(INTENT_COUNT, count);
        context.startActivity(intent);
    }

    /**
     * Never used alone: both the cache read and the first-page save append mGymId, so venue 7 uses
     * the key "db_cache_gym_comment_list_58g7".
     */
    private final String DB_CACHE_KEY = "db_cache_gym_comment_list_58g";
    private static final String INTENT_COUNT = "intent_count";
    private static final String INTENT_ID = "intent_id";

    /**
     * Message codes handled by mHandler. First-page and load-more results use separate codes, so a
     * failed extra page only marks the footer as failed instead of showing a toast.
     */
    private final int MSG_GET_DATA_SUCCESS = 1001;
    private final int MSG_GET_DATA_FAIL = 1002;
    private final int MSG_GET_MORE_DATA_SUCCESS = 1003;
    private final int MSG_GET_MORE_DATA_FAIL = 1004;

    private Activity mActivity;
    private RequestQueue mQueue;

    private View layBack;
    private SwipeRefreshLayout swipeComment;
    private EmptyPage layEmpty;
    private FooterListView lvComment;
    private TitleView layTitle;

    private AdapterGymCommentList mAdapter;
    /**
     * Holds only the most recently parsed page, not the whole list. Each success replaces it, so
     * after a load-more it contains just the appended page.
     */
    private List<ItemGymComment> mItems;
    private int mGymId;
    private int mCount;

    /**
     * Page size, sent as the limit parameter, handed to FooterListView, and halved for the
     * has-more check.
     */
    private int mDefaultLoadCount = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym_comment_list);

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
        mAdapter = new AdapterGymCommentList(mActivity);
        // Both extras default to 0 when absent, and a count of 0 makes bindData show the title
        // without a number.
        mGymId = getIntent().getIntExtra(INTENT_ID, 0);
        mCount = getIntent().getIntExtra(INTENT_COUNT, 0);
        mItems = new ArrayList<>();
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();
        swipeComment = (SwipeRefreshLayout) findViewById(R.id.swipe_gym_comment);
        swipeComment.setColorSchemeResources(R.color.gym_base_color);
        lvComment = (FooterListView) findViewById(R.id.lv_gym_comment);
        // Gives the list's footer logic the page size, this activity as its load-more listener and
        // the swipe layout it drives.
        lvComment.initVariable(mDefaultLoadCount, 3, this, swipeComment);
        layEmpty = (EmptyPage) findViewById(R.id.lay_empty);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        swipeComment.setOnRefreshListener(this);
        lvComment.setOnItemClickListener(this);
    }

    private void bindData() {
        if (mCount == 0) {
            layTitle.setTitle(R.string.txt_gym_comment_list_title);
        } else {
            // For example, a count of 12 shows the title text followed by "(12)".
            layTitle.setTitle(getString(R.string.txt_gym_comment_list_title) + "(" + mCount + ")");
        }
        lvComment.setAdapter(mAdapter);

        // The cache is read before the network request so earlier data can appear while the
        // spinner runs. Both paths end in MSG_GET_DATA_SUCCESS, so the list shows whichever page
        // was parsed last.
        getDataFromCache();
        swipeComment.setRefreshing(true);
        getDataFromServer(false);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    swipeComment.setRefreshing(false);
                    // After handing the page to the adapter, it shows either the empty page or the
                    // list depending on the page size, so an empty first page hides the list.
                    mAdapter.notifyDataSetChanged(mItems);
                    if (mItems.size() == 0) {
                        layEmpty.setVisibility(View.VISIBLE);
                        lvComment.setVisibility(View.GONE);
                    } else {
                        layEmpty.setVisibility(View.GONE);
                        lvComment.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_GET_DATA_FAIL:
                    swipeComment.setRefreshing(false);
                    ToastUtils.show(R.string.toast_load_error);
                    break;
                case MSG_GET_MORE_DATA_SUCCESS:
                    swipeComment.setRefreshing(false);
                    // With a page size of 20, loading continues only when the page returned 11 or
                    // more items. A page of 10 or fewer turns off further loading.
                    lvComment.setHasMore(mItems.size() > mDefaultLoadCount / 2); // 少于预期则说明没有更多数据了
                    mAdapter.notifyDataSetChangedMore(mItems);
                    break;
                case MSG_GET_MORE_DATA_FAIL:
                    swipeComment.setRefreshing(false);
                    // Only the footer shows the error. A tap on it then reaches onClickFooter.
                    lvComment.setLoadError();
                    break;
            }
        }
    };

    /**
     * @param isLoadMore 是否为上拉加载更多
     */
    private void getDataFromServer(final boolean isLoadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();

        //参数：clubId 运动场编号 start limit
        params.put("clubId", String.valueOf(mGymId));
        if (!isLoadMore) {
            // A refresh always restarts at offset 0. A load-more uses the number of rows the
            // adapter already holds, so 40 shown rows send start=40 and limit=20.
            params.put("start", "0");
        } else {
            params.put("start", String.valueOf(mAdapter.getCount()));
        }
        params.put("limit", String.valueOf(mDefaultLoadCount));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/court/review/review", params,
                new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase item = ItemResponseBase.parse(response);

                    if (item.cn == 0) {  // 成功
                        // mItems is replaced before the message is posted, so the handler reads
                        // this page when it runs.
                        mItems = ItemGymComment.parseList(mActivity, item.data);
                        if (isLoadMore) {
                            mHandler.sendEmptyMessage(MSG_GET_MORE_DATA_SUCCESS);
                        } else {
                            // Only first pages are cached, as the raw response string, so the
                            // cache read can parse it with the same code.
                            mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                            // 保存数据到本地
                            DBCacheUtils.saveData(DB_CACHE_KEY + mGymId, response);
                        }
                    } else {
                        // A non-zero result code is handled the same way as a network error.
                        mHandler.sendEmptyMessage(isLoadMore ? MSG_GET_MORE_DATA_FAIL
                                : MSG_GET_DATA_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is reported as a network error and then routed like a failed
                    // request.
                    ToastUtils.show(R.string.toast_network_error);
                    mHandler.sendEmptyMessage(isLoadMore ? MSG_GET_MORE_DATA_FAIL
                            : MSG_GET_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(isLoadMore ? MSG_GET_MORE_DATA_FAIL
                        : MSG_GET_DATA_FAIL);
            }
        });
    }

    /**
     * 读取本地缓存的评论列表并显示
     */
    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE_KEY + mGymId, new GetDbData() {
            @Override
            public void getData(String response) {
                // A null or empty cache means nothing is stored. Nothing is posted, so the spinner
                // keeps running until the server answers.
                if (response != null && !response.isEmpty()) {
                    try {
                        ItemResponseBase item = ItemResponseBase.parse(response);
                        mItems = ItemGymComment.parseList(mActivity, item.data);
                        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                    } catch (Exception e) {
                        // Any parse failure of the cached text is ignored, and the server request
                        // alone decides what is shown.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The back button is the only view registered with this listener.
        if (view == layBack) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // mItems 只保存最近一次加载的数据，位置可能超出范围
        if (position < 0 || position >= mItems.size()) {
            return;
        }
        ItemGymComment item = mItems.get(position);
    }

    @Override
    public void onLoadMore() {
        // The offset for the next page comes from the adapter's current row count, not from
        // mItems.
        getDataFromServer(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus footerStatus) {
        // Only the error state reacts to a tap, which puts the footer back into its loading state.
        if (footerStatus == FooterListView.FooterStatus.ERROR) {
            lvComment.setFooterLoading();
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads from offset 0 and, on success, overwrites this venue's cached
        // page.
        getDataFromServer(false);
    }
}
