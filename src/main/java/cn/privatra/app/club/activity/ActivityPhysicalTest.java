/*
 * Shows one club's list of physical test records, optionally limited to one VIP member, with a
 * header view, pull-to-refresh and paged loading. On creation it binds the adapter and fills the
 * list from a database cache, then each onResume asks the server for the first page again and
 * reloads the header. Every server result and cache hit becomes a message to mHandler, which alone
 * updates the swipe spinner, footer and adapter. mItems holds only the most recently received
 * batch and passes it from the callbacks to the handler. A long press asks for confirmation and
 * deletes one record on the server, then from the adapter.
 */
package cn.privatra.app.club.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
import cn.privatra.app.club.adapter.AdapterPhysicalTestList;
import cn.privatra.app.club.model.ItemPhysicalTestData;
import cn.privatra.app.club.view.HeaderPhysicalTest;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityPhysicalTest extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, FooterListView.OnLoadMoreListener, View.OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Extra key used by redirectToActivity to pass the member id that initVariable reads back.
     */
    private static final String INTENT_VIP_USER_ID = "intent_vip_user_id";
    /**
     * Prefix of the cache key; the club id and member id are appended to it.
     */
    private final String DB_CACHE_KEY = "physical_test_list_cache";

    /**
     * What-codes for mHandler; each callback result maps to exactly one of them.
     */
    private final int MSG_GET_DATA_SUCCESS = 1001;
    private final int MSG_GET_DATA_FAIL = 1002;
    private final int MSG_GET_MORE_DATA_SUCCESS = 1003;
    private final int MSG_GET_MORE_DATA_FAIL = 1004;
    private final int MSG_SHOW_SWIPE = 1005;

    /**
     * Page size sent as "limit"; it also decides in the handler whether the footer offers more.
     */
    private int mDefaultLoadCount = 30;
    private View ivBack;

    private Activity mActivity;
    private RequestQueue mQueue;

    private SwipeRefreshLayout swipePhysicalTest;
    private FooterListView lvPhysicalTest;
    private HeaderPhysicalTest layHeader;

    /**
     * Zero when no member id was passed; the list request then omits vipUserId.
     */
    private int mVipUserId;
    private Dialog dialogWait;
    private AdapterPhysicalTestList mAdapter;
    /**
     * Replaced, not appended to, by each cache read or server page before the handler hands it to
     * the adapter.
     */
    private List<ItemPhysicalTestData> mItems;//当前暂时显示的列表

    /**
     * Set at the start of each request so sendHandlerMSGWithDelay can measure how long the spinner
     * has been showing.
     */
    private long mRefreshStartTime;

    public static void redirectToActivity(Context context, int vipUserId) {
        Intent intent = new Intent(context, ActivityPhysicalTest.class);
        // NEW_TASK lets a caller that is not an Activity, such as an application context, start
        // this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_VIP_USER_ID, vipUserId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_physical_test);
        // initVariable must run first: initHeader needs mQueue and mVipUserId, and initListener
        // needs the views found by initView.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first resume too, so the cached list shown from onCreate is followed by
        // fresh server data.
        getDataFromServer(false);
        layHeader.getDataFromServer();
    }

    @Override
    protected void onDestroy() {
        // The queue is shared with the header, so stopping it halts both the list and header
        // requests.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = ActivityPhysicalTest.this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterPhysicalTestList(mActivity);
        // Defaults to 0 when the extra is missing.
        mVipUserId = getIntent().getIntExtra(INTENT_VIP_USER_ID, 0);
        mItems = new ArrayList<>();
    }

    private void initView() {
        ivBack = ((TitleView) findViewById(R.id.lay_title)).getBackButton();
        swipePhysicalTest = (SwipeRefreshLayout) findViewById(R.id.swipe_physical_test);
        swipePhysicalTest.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvPhysicalTest = (FooterListView) findViewById(R.id.lv_physical_test);
        // The footer list gets the page size and the swipe layout along with this activity as its
        // load-more listener.
        lvPhysicalTest.initVariable(mDefaultLoadCount, 3, this, swipePhysicalTest);

        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
        initHeader();
    }

    @SuppressLint("InflateParams")
    private void initHeader() {
        // The header receives the same queue and swipe layout as the list, so both refresh through
        // one indicator.
        layHeader = new HeaderPhysicalTest(mActivity, mQueue, mVipUserId, swipePhysicalTest);
        lvPhysicalTest.addHeaderView(layHeader);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        lvPhysicalTest.setOnItemClickListener(this);
        lvPhysicalTest.setOnItemLongClickListener(this);
        swipePhysicalTest.setOnRefreshListener(this);
    }

    private void bindData() {
        lvPhysicalTest.setAdapter(mAdapter);
        getDataFromCache();
    }

    private void getDataFromCache() {
        // The key keeps caches apart per club and member; for example club 7 and member 42 give
        // "physical_test_list_cache7 42". An empty or unparsable entry is ignored and the list
        // stays empty until the server answers.
        DBCacheUtils.getData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentClubId() + " " + mVipUserId, new GetDbData() {
            @Override
            public void getData(String data) {
                if (data != null && !data.isEmpty()) {
                    try {
                        ItemResponseBase responseBase = ItemResponseBase.parse(data);
                        mItems = ItemPhysicalTestData.parseList(responseBase.data);
                        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * start       起始位置(默认为0)
     * limit       要获取的记录条数(默认为30)
     * vipUserId   Vip会员的id, 用于获取某个VIP会员的所有体测记录
     *
     * @param isLoadMore
     */
    private void getDataFromServer(final boolean isLoadMore) {
        // The spinner is forced on only when nothing is held yet; a pull-to-refresh already shows
        // it on its own.
        if (mItems.size() == 0) {
            mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
        }
        mRefreshStartTime = System.currentTimeMillis();
        HashMap<String, String> params;
        params = VolleyUtils.getBaseHttpParams();
        if (!isLoadMore) {
            params.put("start", "0");
        } else {
            // Paging continues from the number of rows the adapter already holds, so 30 loaded
            // rows give start=30.
            int startItem = mAdapter.getCount();
            params.put("start", String.valueOf(startItem));
        }
        params.put("limit", String.valueOf(mDefaultLoadCount));
        if (mVipUserId != 0) {
            params.put("vipUserId", String.valueOf(mVipUserId));
        }
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/physicalRecord/get-list", params,
                new VolleyUtils.OnResponseListener() {

                    @Override
                    public void onSuccess(String json) {
                        try {
                            ItemResponseBase responseBase = ItemResponseBase.parse(json);
                            // A cn of 0 means success; any other value, or a parse exception,
                            // falls through to the fail message below.
                            if (responseBase.cn == 0) {
                                mItems = ItemPhysicalTestData.parseList(responseBase.data);
                                if (isLoadMore) {
                                    sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_SUCCESS);
                                } else {
                                    // Only a first-page response is cached, as the raw JSON, so
                                    // the next cache read replays exactly this page.
                                    sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                                    //如果是第一请求数据,存入数据库
                                    DBCacheUtils.saveData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentClubId() + " " + mVipUserId, json);
                                }
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        //只更新数据
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer(false);
        layHeader.getDataFromServer();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count the header view, so it is subtracted to get the adapter index; a
        // tap on the header or footer lands out of range and is ignored.
        position -= lvPhysicalTest.getHeaderViewsCount();
        if (position >= 0 && position < mAdapter.getCount()) {
            ItemPhysicalTestData item = mAdapter.getItem(position);
            // Records of type 4 carry a url and open in the web screen; every other type opens the
            // detail screen.
            if (item.type == 4) {
                ActivityWeb.redirectToActivity(mActivity, item.url, null);
            } else {
                //查看详情
                ActivityPhysicalTestDetail.redirectToActivityEdit(mActivity, item, mVipUserId);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final int pos = position - lvPhysicalTest.getHeaderViewsCount();
        if (pos < 0 || pos >= mAdapter.getCount()) {
            // Returning false on the header or footer leaves the long press unconsumed.
            return false;
        }
        ItemPhysicalTestData item = mAdapter.getItem(pos);
        showDeleteDialog(item.id);
        return true;
    }

    private void showDeleteDialog(final int id) {
        Dialog dialogConfirm = DialogUtils.createConfirmDialogWithTitle(
                mActivity,
                getString(R.string.txt_physical_test_list_delete_title),
                getString(R.string.txt_physical_test_list_delete_content),
                new DialogUtils.OnDialogButtonClickListener() {

                    @Override
                    public void onConfirm() {
                        deleteItemToServer(id);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
        dialogConfirm.show();
    }

    /**
     * The wait dialog is dismissed in both callbacks, so it closes on success and on failure.
     */
    private void deleteItemToServer(final int id) {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", String.valueOf(id));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/physical-record/delete-one", params, new VolleyUtils.OnResponseListener() {

            @Override
            public void onSuccess(String json) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(json);
                    // The server's message is shown whether or not the delete succeeded.
                    ToastUtils.show(responseBase.message);
                    if (responseBase.cn == 0) {
                        // On success the row is removed locally; the list is not reloaded from the
                        // server.
                        mAdapter.deleteItemById(id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    @Override
    public void onLoadMore() {
        getDataFromServer(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus footerStatus) {
        if (footerStatus == FooterListView.FooterStatus.ERROR) {
            // Only the error state reacts to a tap, putting the footer back into its loading
            // state.
            lvPhysicalTest.setFooterLoading();
        }
        //其他情况下不需要实现
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    swipePhysicalTest.setRefreshing(false);
                    mAdapter.notifyDataSetChanged(mItems);
                    break;

                case MSG_GET_MORE_DATA_SUCCESS:
                    swipePhysicalTest.setRefreshing(false);
                    // The footer offers more only when this page had over half a page of rows;
                    // with 30 per page, 16 or more rows keep it on and 15 or fewer turn it off.
                    lvPhysicalTest.setHasMore(mItems.size() > mDefaultLoadCount / 2);
                    mAdapter.notifyDataSetChangedMore(mItems);
                    break;

                case MSG_GET_DATA_FAIL:
                    ToastUtils.show(R.string.toast_load_error);
                    swipePhysicalTest.setRefreshing(false);
                    break;

                case MSG_GET_MORE_DATA_FAIL:
                    swipePhysicalTest.setRefreshing(false);
                    lvPhysicalTest.setLoadError();
                    break;

                case MSG_SHOW_SWIPE:
                    swipePhysicalTest.setRefreshing(true);
                    break;

                default:
                    break;
            }
        }
    };

    // keeps the refresh indicator visible for at least 1.5 seconds
    private void sendHandlerMSGWithDelay(int what) {
        // Keeps the spinner up for at least 1.5 seconds: a reply after 400 ms is delayed by 1100
        // ms, while one after 1600 ms is delivered immediately.
        if ((System.currentTimeMillis() - mRefreshStartTime) > 1500) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, 1500 - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }

}
