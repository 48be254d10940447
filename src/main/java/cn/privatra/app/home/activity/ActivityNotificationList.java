/*
 * Shows a paged list of notifications for one notification type and club, filled first from a
 * local cache and then from the server. The cache read and the server fetches run asynchronously
 * and each hands its parsed page to mHandler through the shared mItems field and a message code.
 * The handler stops the swipe spinner, decides whether more pages exist, and pushes the page into
 * the adapter. Pull-to-refresh reloads page one, scrolling to the footer appends the next page,
 * and tapping an item dispatches it as a push message when its club matches the current one.
 */
package cn.privatra.app.home.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemPushMessageBase;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.stickylistview.FooterStickyHeaderListView;
import cn.privatra.app.home.adapter.AdapterNotificationList;
import cn.privatra.app.home.model.ItemNotification;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityNotificationList extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, FooterStickyHeaderListView.OnLoadMoreListener {

    /**
     * Intent extra keys; redirectToActivity writes them and initVariable reads them back, so both
     * sides must use these same constants.
     */
    private static final String INTENT_TITLE = "title";
    private static final String INTENT_TYPE_NOTIFY = "notifyType";
    private static final String INTENT_CLUB_ID = "clubId";
    /**
     * Minimum time in milliseconds the refresh spinner stays visible after a pull-to-refresh; see
     * sendMsgDelay.
     */
    private static final int DEFAULT_LOAD_TIME = 1500;
    /**
     * Page size sent as "count" on every request; half of it is the threshold the handler uses to
     * decide whether more pages exist.
     */
    private static final int DEFAULT_LOAD_MSG_COUNT = 20;
    /**
     * Prefix only; mClubId is appended so each club gets its own cache entry, e.g. club 7 reads
     * and writes the key ending in "097".
     */
    private static final String DB_CACHE_KEY = "db_cache_key_notification_list09";

    // define handler message signals
    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;
    private static final int MSG_LOAD_MORE_SUCCESS = 102;
    private static final int MSG_LOAD_MORE_FAIL = 103;

    private TitleView layTitle;
    private View ivBack;
    private SwipeRefreshLayout swipe;
    private FooterStickyHeaderListView lvNotify;

    private Activity mActivity;
    private RequestQueue mQueue;
    private AdapterNotificationList mAdapter;
    /**
     * Holds only the latest page parsed by a callback, not the whole list; the handler reads it
     * when the message is handled, so a later callback can overwrite it first.
     */
    private List<ItemNotification> mItems;
    private String mTitle;
    private String mNotifyType;
    private int mClubId;
    /**
     * Set only in onRefresh; it stays 0 for the first load, so sendMsgDelay posts that result at
     * once.
     */
    private long mRefreshTime;

    public static void redirectToActivity(Context context, String title, String notifyType, int clubId) {
        // Closes any open instance of this screen first, so only one notification list is ever on
        // the back stack.
        ActivitiesContainer.getInstance().finishSpecialActivities(ActivityNotificationList.class);
        Intent intent = new Intent(context, ActivityNotificationList.class);
        // Android requires this flag when the caller's context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_TYPE_NOTIFY, notifyType);
        intent.putExtra(INTENT_CLUB_ID, clubId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the screen's own request queue before teardown so its dispatchers do not keep
        // sending queued requests.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mItems = new ArrayList<>();

        mAdapter = new AdapterNotificationList(mActivity);

        mNotifyType = getIntent().getStringExtra(INTENT_TYPE_NOTIFY);
        // Defaults to 0 when the extra is absent, which then also selects the cache key ending in
        // 0.
        mClubId = getIntent().getIntExtra(INTENT_CLUB_ID, 0);
        mTitle = getIntent().getStringExtra(INTENT_TITLE);
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_notify);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);

        lvNotify = (FooterStickyHeaderListView) findViewById(R.id.lv_notification);
        // Passes the page size and the swipe layout so the list can coordinate its load-more
        // footer with the refresh state.
        lvNotify.initVariable(DEFAULT_LOAD_MSG_COUNT, 3, this, swipe);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);

        swipe.setOnRefreshListener(this);

        lvNotify.setOnItemClickListener(this);
    }

    private void bindData() {
        lvNotify.setAdapter(mAdapter);

        layTitle.setTitle(mTitle);

        // The cache read comes first so stored data can appear before the network answer; the
        // server result replaces it when it arrives.
        getDataFromCache();
        getDataFromServer();
    }

    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE_KEY + mClubId, new GetDbData() {
            @Override
            public void getData(String data) {
                // Nothing is cached yet for this club, so no message is sent and the spinner is
                // left to the server request.
                if (data == null || data.length() == 0)
                    return;
                else {
                    try {
                        ItemResponseBase item = ItemResponseBase.parse(data);
                        mItems = ItemNotification.parseList(mActivity, item.data);
                        // Posted without the minimum-delay logic, since this is not a user-started
                        // refresh.
                        mHandler.sendEmptyMessage(MSG_REFRESH_SUCCESS);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(MSG_REFRESH_FAIL);
                    }
                }
            }
        });
    }

    private void getDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("type", mNotifyType + "");
        params.put("clubId", mClubId + "");
        // Always page one: a refresh replaces the adapter contents rather than appending.
        params.put("start", "0");
        params.put("count", DEFAULT_LOAD_MSG_COUNT + "");

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/users/read-message", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase item = ItemResponseBase.parse(response);
                    if (item.cn == 0) {
                        mItems = ItemNotification.parseList(mActivity, item.data);
                        sendMsgDelay(MSG_REFRESH_SUCCESS);
                        // The raw response is cached only when the server reports cn == 0, so a
                        // failed reply never overwrites good cached data.
                        DBCacheUtils.saveData(DB_CACHE_KEY + mClubId, response);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached both when cn is non-zero and when parsing throws, so both show the same
                // error toast.
                sendMsgDelay(MSG_REFRESH_FAIL);
            }

            @Override
            public void onError(VolleyError e) {
                sendMsgDelay(MSG_REFRESH_FAIL);
            }
        });
    }

    /**
     * Load more data from server.
     */
    private void getMoreDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("type", mNotifyType + "");
        params.put("clubId", mClubId + "");
        // The next page starts after the items already shown, e.g. 20 items in the adapter gives
        // start=20.
        params.put("start", "" + mAdapter.getCount());
        params.put("count", DEFAULT_LOAD_MSG_COUNT + "");

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/users/read-message", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase item = ItemResponseBase.parse(response);
                    if (item.cn == 0) {
                        // mItems now holds only the new page; the handler appends it with
                        // notifyMoreData instead of replacing the list.
                        mItems = ItemNotification.parseList(mActivity, item.data);
                        mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
            }

            @Override
            public void onError(VolleyError e) {
                mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
            }
        });
    }

    /**
     * Keeps the refresh spinner up for at least DEFAULT_LOAD_TIME since onRefresh: a reply after
     * 400 ms is held back 1500 - 400 = 1100 ms, and one after 2000 ms is posted at once.
     */
    private void sendMsgDelay(int what) {
        if (System.currentTimeMillis() - mRefreshTime >= DEFAULT_LOAD_TIME)
            mHandler.sendEmptyMessage(what);
        else
            mHandler.sendEmptyMessageDelayed(what, DEFAULT_LOAD_TIME - (System.currentTimeMillis() - mRefreshTime));
    }

    /**
     * Created during construction, so it is bound to the main thread's looper and its cases can
     * touch views safely.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_REFRESH_SUCCESS:
                    swipe.setRefreshing(false);
                    // More pages are assumed when a page has more than half the page size: 11
                    // items enable load-more and 10 disable it.
                    if (mItems != null && mItems.size() > DEFAULT_LOAD_MSG_COUNT / 2)
                        lvNotify.setHasMore(true);
                    else
                        lvNotify.setHasMore(false);
                    mAdapter.notifyDataChange(mItems);
                    break;
                case MSG_REFRESH_FAIL:
                    swipe.setRefreshing(false);
                    // Only a toast is shown; the adapter keeps whatever it already displays,
                    // cached data included.
                    ToastUtils.show(R.string.toast_load_error);
                    break;
                case MSG_LOAD_MORE_SUCCESS:
                    if (mItems != null && mItems.size() > DEFAULT_LOAD_MSG_COUNT / 2)
                        lvNotify.setHasMore(true);
                    else
                        lvNotify.setHasMore(false);
                    mAdapter.notifyMoreData(mItems);
                    break;
                case MSG_LOAD_MORE_FAIL:
                    // Only the footer changes to its error state; items already listed stay.
                    lvNotify.setLoadError();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void onRefresh() {
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Copies type and data into a push-message object so a tap reuses the same handling as an
        // incoming push.
        ItemNotification itemNotification = mAdapter.getItem(position);

        ItemPushMessageBase item = new ItemPushMessageBase();
        item.type = itemNotification.type;
        item.data = itemNotification.data;

        // Items from another club are refused, except the "courtOrderDetail" type, which is
        // handled whatever the current club.
        if (itemNotification.clubId != SPUtils.getInstance().getCurrentClubId() && !item.type.equals("courtOrderDetail")) {
            ToastUtils.show(R.string.toast_notification_list_wrong_club);
        } else {
            try {
                ItemPushMessageBase.handlePushMessage(mActivity, item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoadMore() {
        getMoreDataFromServer();
    }

    // click footer: start loading unless already loading
    @Override
    public void onClickFooter(FooterStickyHeaderListView.FooterStatus status) {
        // A footer that is already loading ignores further taps, so no second request starts.
        if (status != FooterStickyHeaderListView.FooterStatus.LOADING)
            lvNotify.setFooterLoading();
    }
}
