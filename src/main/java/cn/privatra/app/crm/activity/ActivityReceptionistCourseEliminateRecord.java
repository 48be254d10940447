/*
 * Shows the receptionist's course-eliminate records as a paged list with pull-to-refresh and
 * load-more. On create it shows the cached first page at once and then asks the server for the
 * first page. Cache and network results are all turned into messages for mHandler, which updates
 * the adapter, spinner, footer and empty page on the main thread. mItems holds only the latest
 * page, and the handler either replaces the adapter contents with it (refresh) or appends it (load
 * more). Refresh results pass through sendMsgDelay, and each fresh first page is saved to the
 * database cache for the current club and user.
 */
package cn.privatra.app.crm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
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
import cn.privatra.app.crm.adapter.AdapterReceptionistCourseEliminateRecord;
import cn.privatra.app.crm.model.ItemReceptionistCourseEliminateRecord;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 功能：前台消课记录
 */
public class ActivityReceptionistCourseEliminateRecord extends BaseActivity implements View.OnClickListener, FooterListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String INTENT_TITLE = "intent_title";

    /**
     * Page size. It is sent as limit, given to footerLv, and half of it is the threshold for "has
     * more".
     */
    private static final int DEFAULT_LOAD_MSG_COUNT = 20;
    /**
     * 缓存 key 由会所 id、此常量和用户 id 拼成，每个会所的每个用户各存一份
     */
    private static final String KEY_SAVE_IN_CACHE = "receptionist_course_eliminate_record";

    /**
     * The refresh pair of codes stops the swipe spinner; the load-more pair only touches the list
     * and footer.
     */
    private static final int MSG_REFRESH_DATA_SUCCESS = 100;
    private static final int MSG_REFRESH_DATA_FAIL = 101;
    private static final int MSG_LOAD_MORE_DATA_SUCCESS = 102;
    private static final int MSG_LOAD_MORE_DATA_FAIL = 103;

    private View ivBack;
    private SwipeRefreshLayout swipe;
    private FooterListView footerLv;
    private EmptyPage viewEmpty;

    private RequestQueue mQueue;
    private AdapterReceptionistCourseEliminateRecord mAdapter;
    /**
     * Holds only the most recently loaded page, not the whole list; the adapter owns the
     * accumulated rows.
     */
    private List<ItemReceptionistCourseEliminateRecord> mItems;

    private String mTitle;
    /**
     * Start time of the last pull. It stays 0 for the first load from onCreate, so that result is
     * never delayed.
     */
    private long mRefreshTime;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A refresh (from the cache or the server) replaces the adapter contents, while
                // load-more appends; both then recompute "has more" and the empty page.
                case MSG_REFRESH_DATA_SUCCESS:
                    swipe.setRefreshing(false);
                    mAdapter.notifyData(mItems);
                    checkPageIsEmpty();
                    break;
                case MSG_LOAD_MORE_DATA_SUCCESS:
                    mAdapter.notifyMoreData(mItems);
                    checkPageIsEmpty();
                    break;
                // A failed refresh leaves whatever is already shown, cached or earlier data, and
                // only shows a toast.
                case MSG_REFRESH_DATA_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_data_load_get_data_fail);
                    break;
                // A failed load-more puts the footer in its error state; onClickFooter later
                // switches it back to loading when tapped.
                case MSG_LOAD_MORE_DATA_FAIL:
                    footerLv.setLoadError();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * @param title 首页菜单的名称，为空时使用默认标题
     */
    public static void redirectToActivity(Context context, String title) {
        Intent intent = new Intent(context, ActivityReceptionistCourseEliminateRecord.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TITLE, title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receptionist_course_eliminate_record);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // The queue belongs to this activity alone, because it was created in initVariable, so it
        // is stopped here.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mQueue = Volley.newRequestQueue(this);
        mAdapter = new AdapterReceptionistCourseEliminateRecord(this);
        // May be null when the caller passed none; initView then uses the default title.
        mTitle = getIntent().getStringExtra(INTENT_TITLE);
    }

    private void initView() {
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        if (TextUtils.isEmpty(mTitle)) {
            layTitle.setTitle(R.string.txt_receptionist_course_eliminate_record_title);
        } else {
            layTitle.setTitle(mTitle);
        }
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_receptionist_course_eliminate_record);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        footerLv = (FooterListView) findViewById(R.id.foot_lv_receptionist_course_eliminate_record);
        // The page size here must match the limit sent to the server.
        footerLv.initVariable(DEFAULT_LOAD_MSG_COUNT, 5, this, swipe);
        viewEmpty = (EmptyPage) findViewById(R.id.lay_empty_page);
        viewEmpty.setText(R.string.txt_data_loaded_empty_info);
        // Hidden until the first result decides between the list and the empty page.
        viewEmpty.setVisibility(View.GONE);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        swipe.setOnRefreshListener(this);
    }

    private void bindData() {
        // The adapter must be attached before the cache read, because a cached page is delivered
        // through the same refresh message that notifies it.
        footerLv.setAdapter(mAdapter);
        // 先显示缓存，再用服务器数据替换
        getDataFromCache();
        getDataFromServer(true);
    }

    private String getCacheKey() {
        // Example: club "7" and user "42" give "7receptionist_course_eliminate_record42".
        return SPUtils.getInstance().getCurrentClubId() + KEY_SAVE_IN_CACHE + SPUtils.getInstance().getCurrentUserId();
    }

    private void getDataFromCache() {
        DBCacheUtils.getData(getCacheKey(), new GetDbData() {
            @Override
            public void getData(String value) {
                // A null or empty value means nothing has been cached yet, so parsing is skipped.
                // A value that fails to parse is only logged.
                if (value != null && value.length() > 0) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parse(value);
                        mItems = ItemReceptionistCourseEliminateRecord.parseList(base.data);
                        // The cached page is shown as a refresh result, and the server's reply
                        // later replaces it the same way.
                        mHandler.sendEmptyMessage(MSG_REFRESH_DATA_SUCCESS);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The server refresh is already running, so the spinner is shown either way.
                swipe.setRefreshing(true);
            }
        });
    }

    private void getDataFromServer(final boolean isRefresh) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Refresh always starts at 0. Load-more starts after the rows already shown: with 40 rows
        // in the adapter it sends start=40 and limit=20.
        params.put("start", isRefresh ? "0" : String.valueOf(mAdapter.getCount()));
        params.put("limit", String.valueOf(DEFAULT_LOAD_MSG_COUNT));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/membership/receptionist/receptionist-course-spend-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase base = ItemResponseBase.parse(result);
                    // This code treats cn 0 as success. Any other value shows the server's message
                    // and falls through to the failure dispatch below.
                    if (base.cn == 0) {
                        mItems = ItemReceptionistCourseEliminateRecord.parseList(base.data);
                        if (isRefresh) {
                            sendMsgDelay(MSG_REFRESH_DATA_SUCCESS);
                            // 只缓存刷新得到的第一页
                            DBCacheUtils.saveData(getCacheKey(), result);
                        } else {
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_SUCCESS);
                        }
                        // Returning here skips the failure dispatch, which is reached only by a
                        // non-zero cn or a JSON error.
                        return;
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Replies the server rejected and replies that failed to parse end the same way as
                // network errors.
                if (isRefresh) {
                    sendMsgDelay(MSG_REFRESH_DATA_FAIL);
                } else {
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (isRefresh) {
                    sendMsgDelay(MSG_REFRESH_DATA_FAIL);
                } else {
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
                }
            }
        });
    }

    /**
     * A pull-to-refresh result shows at least 1500 ms after it started, so the spinner does not
     * flicker.
     */
    private void sendMsgDelay(int what) {
        // Example: a reply 400 ms after the pull is delayed by 1100 ms, while a reply after 2000
        // ms is sent at once.
        if (System.currentTimeMillis() - mRefreshTime > 1500L) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, 1500L - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    private void checkPageIsEmpty() {
        // "Has more" is judged from the last page only: 20 or 11 rows keep loading, 10 or fewer
        // stop it.
        footerLv.setHasMore(mItems.size() > DEFAULT_LOAD_MSG_COUNT / 2);
        // Emptiness is judged from the adapter's total, so an empty load-more page on a non-empty
        // list still shows the list.
        if (mAdapter.getCount() > 0) {
            swipe.setVisibility(View.VISIBLE);
            viewEmpty.setVisibility(View.GONE);
        } else {
            viewEmpty.setVisibility(View.VISIBLE);
            swipe.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        }
    }

    @Override
    public void onLoadMore() {
        getDataFromServer(false);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // Tapping the footer in any state other than loading, for example after an error, sets it
        // to loading.
        if (status != FooterListView.FooterStatus.LOADING) {
            footerLv.setFooterLoading();
        }
    }

    @Override
    public void onRefresh() {
        // Records the pull time so sendMsgDelay can hold the refresh result until 1500 ms have
        // passed.
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer(true);
    }
}
