/*
 * Shows a club's moments list with pull-to-refresh, paged loading and a header view that loads its
 * own data. Startup shows the cached first page for the current club, then requests the first page
 * from the server. Network callbacks parse the response into mItems and post a message to
 * mHandler, which passes the items to the adapter and sets the footer's has-more state and the
 * refresh indicator. A long-press context menu and the adapter's button callbacks start like,
 * comment, delete and pin requests for one item, chosen by its adapter position. A bound
 * ServicePostMessage reports finished posts, and each report reloads the list from the start.
 */
package cn.privatra.app.moments.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemClubRole;
import cn.privatra.app.club.service.ServicePostMessage;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.moments.adapter.AdapterMomentsList;
import cn.privatra.app.moments.model.ItemMoments;
import cn.privatra.app.moments.view.HeaderMomentList;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityMomentsList extends BaseActivity
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, ServicePostMessage.OnPostListener, AdapterMomentsList.IMomentsItemListener,
        FooterListView.OnLoadMoreListener {
    /**
     * Intent extra key for the text shown in the title bar.
     */
    private static final String INTENT_TITLE = "INTENT_TITLE";

    private TitleView layTitle;
    private View ivBack;
    private View ivAdd;
    private SwipeRefreshLayout swipeMoments;
    private FooterListView lvMoments;
    private HeaderMomentList layHeader;

    private Activity mActivity;
    private RequestQueue mQueue;
    private int mClubId;
    private String mTitle;
    private AdapterMomentsList mAdapter;
    private List<ItemMoments> mItems;
    private ServicePostMessage mServicePostMessage;

    /**
     * Start time of the latest pull-to-refresh, read by sendMsgDelay; it stays 0 until the first
     * refresh, so results from the initial load are delivered at once.
     */
    private long mRefreshStartTime;

    /**
     * Message codes for mHandler; success codes hand mItems to the adapter, and failure codes stop
     * the refresh indicator or put the footer into its error state.
     */
    private final int MSG_LOAD_DATA_SUCCESS = 1001;
    private final int MSG_LOAD_DATA_FAIL = 1003;
    private final int MSG_LOAD_MORE_DATA_SUCCESS = 2001;
    private final int MSG_LOAD_MORE_DATA_FAIL = 2002;

    /**
     * Cache key prefix; the club id is appended so that each club keeps its own cached first page.
     */
    private final String DB_CACHE = "db_cache_moment_list";

    /**
     * On connect, registers this activity as the post listener so that onPostFinish can reload the
     * list; on disconnect, the service reference is dropped.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServicePostMessage.PostMessageBinder binder = (ServicePostMessage.PostMessageBinder) service;
            mServicePostMessage = binder.getService();
            mServicePostMessage.setOnPostListener(ActivityMomentsList.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServicePostMessage = null;
        }
    };

    public static void redirectToActivity(Activity activity, String title) {
        Intent intent = new Intent(activity, ActivityMomentsList.class);
        intent.putExtra(INTENT_TITLE, title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments_list);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    /**
     * Reloads the header every time the screen returns to the foreground, not only on first
     * creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        layHeader.getDataFromServer();
    }

    @Override
    protected void onDestroy() {
        if (mConnection != null) {
            unbindService(mConnection);
        }
        mQueue.stop();
        super.onDestroy();
    }

    /**
     * Must run before initView, which builds the header from mQueue and mClubId; it also binds the
     * post service with BIND_AUTO_CREATE.
     */
    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mItems = new ArrayList<>();
        mAdapter = new AdapterMomentsList(mActivity, this);
        mTitle = getIntent().getStringExtra(INTENT_TITLE);
        mClubId = SPUtils.getInstance().getCurrentClubId();
        Intent intent = new Intent(mActivity, ServicePostMessage.class);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        ivAdd = layTitle.addImageButton(false, R.drawable.ic_moments_add, ScreenUtils.dip2px(mActivity, 6.5f));
        swipeMoments = (SwipeRefreshLayout) findViewById(R.id.swipe_moments);
        swipeMoments.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvMoments = (FooterListView) findViewById(R.id.lv_moments);
        // mDefaultLoadCount is declared further down but is set during field initialization, so it
        // already holds 20 when onCreate reaches this line.
        lvMoments.initVariable(mDefaultLoadCount, 3, this, swipeMoments);
        layHeader = new HeaderMomentList(mActivity, mQueue, swipeMoments, mClubId);
        lvMoments.addHeaderView(layHeader);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        ivAdd.setOnClickListener(this);
        swipeMoments.setOnRefreshListener(this);
        lvMoments.setOnItemClickListener(this);
        lvMoments.setOnCreateContextMenuListener(this);
        lvMoments.setOnScrollListener(this);
    }

    /**
     * The cache is read before the server request, so the list can show content while the request
     * is in flight; the server result later replaces it.
     */
    private void bindData() {
        mAdapter.setListView(lvMoments);
        layTitle.setTitle(mTitle);
        getDataFromCache();
        getDataFromServer(false);
    }

    /**
     * Only a non-empty cached response with cn == 0 replaces mItems; any parse exception is
     * printed and ignored, leaving the outcome to the server request.
     */
    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE + mClubId, new GetDbData() {
            @Override
            public void getData(String dbCacheData) {
                if (!TextUtils.isEmpty(dbCacheData)) {
                    try {
                        ItemResponseBase itemResponseBase = ItemResponseBase.parse(dbCacheData);
                        if (itemResponseBase.cn == 0) {
                            List<ItemMoments> items = ItemMoments.parseList(itemResponseBase.data, mClubId);
                            mItems.clear();
                            mItems.addAll(items);
                            mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The start offset is 0 for a refresh, or the adapter's current count for load-more. For
     * example, with 20 items shown, load-more sends start=20 and limit=20. The parsed page
     * replaces mItems, so for load-more mItems holds only the new page, which mHandler passes to
     * the adapter's load-more method.
     */
    private void getDataFromServer(final boolean isLoadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        if (!isLoadMore) {
            params.put("start", "0");
        } else {
            params.put("start", "" + mAdapter.getCount());
        }
        params.put("limit", "" + mDefaultLoadCount);

        String url = Constant.ROOT_URL + "app/club/circles/get-list";
        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                    if (itemResponseBase.cn == 0) {
                        mItems = ItemMoments.parseList(itemResponseBase.data, mClubId);
                        if (!isLoadMore) {
                            sendMsgDelay(MSG_LOAD_DATA_SUCCESS);
                            // Only first-page responses are cached, as the raw response string, so
                            // the cache never holds load-more pages.
                            DBCacheUtils.saveData(DB_CACHE + mClubId, response);
                        } else {
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_SUCCESS);
                        }
                        // The return skips the failure messages below; a parse exception or a cn
                        // other than 0 falls through to them.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!isLoadMore) {
                    sendMsgDelay(MSG_LOAD_DATA_FAIL);
                } else {
                    sendMsgDelay(MSG_LOAD_MORE_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (!isLoadMore) {
                    sendMsgDelay(MSG_LOAD_DATA_FAIL);
                } else {
                    sendMsgDelay(MSG_LOAD_MORE_DATA_FAIL);
                }
            }
        });
    }

    /**
     * Converts a list row to an adapter index by removing the header rows. For example, with one
     * header, row 1 becomes item 0. A negative result means the header was tapped, and indexes at
     * or past the adapter count (such as the footer) are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        position -= lvMoments.getHeaderViewsCount();

        if (position < 0) {
            return;
        }
        if (position < mAdapter.getCount()) {
            ItemMoments itemMoments = mAdapter.getItem(position);
            ActivityMomentDetail.redirectToActivity(mActivity, itemMoments, false);
        }
    }

    @Override
    public void onRefresh() {
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer(false);
        layHeader.getDataFromServer();
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == ivAdd) {
            ActivityMomentsPostMessage.redirectToActivity(mActivity);
        }
    }

    /**
     * The position is shifted only when there is exactly one header, and the menu is built only
     * for a valid item. Menu ids 0 to 3 mean like, comment, delete and pin, matching the switch in
     * onContextItemSelected. Delete is offered only to the item's author, and pin or unpin is
     * added for each Director role found in the current user's roles.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = contextMenuInfo.position;
        if (lvMoments.getHeaderViewsCount() == 1) {
            position--;
        }
        if (position < 0 || position >= mAdapter.getCount()) {
            return;
        }

        int userId = SPUtils.getInstance().getCurrentUserId();

        // hasUp == 1 means the current user already likes the item, so the menu offers to cancel
        // the like.
        if (mAdapter.getItem(position).hasUp == 1) {
            menu.add(0, 0, 0, getString(R.string.txt_moments_item_menu_like_cancel));
        } else {
            menu.add(0, 0, 0, getString(R.string.txt_moments_item_menu_like));
        }
        menu.add(0, 1, 0, getString(R.string.txt_moments_item_menu_comment));
        if (userId == mAdapter.getItem(position).user.id) {
            menu.add(0, 2, 0, getString(R.string.txt_moments_item_menu_delete));
        }
        for (ItemClubRole role : SPUtils.getInstance().getCurrentUser().roles) {
            if (role.role == ItemUser.RoleType.Director) {
                if (mAdapter.getItem(position).pin == 0) {
                    menu.add(0, 3, 0, getString(R.string.txt_moments_item_menu_sticky));
                } else {
                    menu.add(0, 3, 0, getString(R.string.txt_moments_item_menu_sticky_cancel));
                }
            }
        }
    }

    /**
     * Applies the same one-header shift as onCreateContextMenu and dispatches on the menu id
     * assigned there.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = contextMenuInfo.position;
        if (lvMoments.getHeaderViewsCount() == 1) {
            position--;
        }
        switch (item.getItemId()) {
            case 0:
                likeItem(position);
                break;
            case 1:
                commentItem(position);
                break;
            case 2:
                deleteItem(position);
                break;
            case 3:
                stickyItem(position);
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The position is captured when the request is sent, and on success the hasUp and upCount
     * returned by the server are written into whatever item sits at that index when the response
     * arrives. A cn other than 0 shows the server's message, and a JSON error shows the
     * network-error toast.
     */
    private void likeItem(final int position) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("circleId", "" + mAdapter.getItem(position).id);

        String url = Constant.ROOT_URL + "app/club/circles/up";
        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase baseBean = ItemResponseBase.parse(response);
                    if (baseBean.cn == 0) {
                        ItemMoments moments = mAdapter.getItem(position);
                        moments.hasUp = JsonParserBase.getInt(baseBean.data, "hasUp");
                        moments.upCount = JsonParserBase.getInt(baseBean.data, "upCount");
                        mAdapter.notifyDataSetChanged();
                    } else {
                        ToastUtils.show(baseBean.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    private void commentItem(int position) {
        ItemMoments itemMoments = mAdapter.getItem(position);
        ActivityMomentDetail.redirectToActivity(mActivity, itemMoments, true);
    }

    /**
     * Captures the item id before the request and passes the id, not the position, to
     * mAdapter.remove on success. A parse failure or a cn other than 0 shows the failure toast.
     */
    private void deleteItem(final int position) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        final int id = mAdapter.getItem(position).id;
        params.put("circleId", String.valueOf(id));

        String url = Constant.ROOT_URL + "app/club/circles/remove-circle";
        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase baseBean = ItemResponseBase.parse(response);
                    if (baseBean.cn == 0) {
                        mAdapter.remove(id);
                        ToastUtils.show(R.string.toast_moments_item_delete_success);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ToastUtils.show(R.string.toast_moments_item_delete_fail);
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_moments_item_delete_fail);
            }
        });
    }

    /**
     * On success, flips pin between 0 and 1 locally without reading the response body, then
     * reloads the header.
     */
    private void stickyItem(final int position) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("circleId", "" + mAdapter.getItem(position).id);

        String url = Constant.ROOT_URL + "app/club/circles/setToplist";
        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                ItemMoments moment = mAdapter.getItem(position);
                if (moment.pin == 0) {
                    moment.pin = 1;
                    ToastUtils.show(R.string.toast_moments_item_sticky_success);
                } else {
                    moment.pin = 0;
                    ToastUtils.show(R.string.toast_moments_item_sticky_cancel_success);
                }
                layHeader.getDataFromServer();
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_moments_item_sticky_fail);
            }
        });
    }

    /**
     * When the user starts a touch scroll, every expanded item menu in the adapter is collapsed.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            mAdapter.shrinkAllMenu();
        }
    }

    /**
     * A finished post reloads the first page, so the new moment appears without a manual refresh.
     */
    @Override
    public void onPostFinish(ServicePostMessage.ItemPost itemPost) {
        getDataFromServer(false);
    }

    @Override
    public void onClickLikeBtn(int position) {
        likeItem(position);
    }

    @Override
    public void onClickCommentBtn(int position) {
        commentItem(position);
    }

    @Override
    public void onLoadMore() {
        getDataFromServer(true);
    }

    /**
     * A footer tap while loading is ignored; in any other footer state the tap switches the footer
     * to loading.
     */
    @Override
    public void onClickFooter(FooterListView.FooterStatus footerStatus) {
        if (footerStatus != FooterListView.FooterStatus.LOADING) {
            lvMoments.setFooterLoading();
        }
    }

    // Keeps the refresh indicator visible for at least 1.5 s after a pull-to-refresh
    private void sendMsgDelay(int msgId) {
        // For example, if a refresh started at t and the response arrives at t+400 ms, the message
        // is delayed by 1100 ms; after 1500 ms it is sent at once. The delay reads the clock a
        // second time, so it can come out slightly shorter than that difference.
        long currentTime = System.currentTimeMillis();
        if (currentTime - 1500 > mRefreshStartTime) {
            mHandler.sendEmptyMessage(msgId);
        } else {
            mHandler.sendEmptyMessageDelayed(msgId, 1500 - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onPostError(ServicePostMessage.ItemPost itemPost) {

    }

    /**
     * Page size, sent as the request limit and used by mHandler as the has-more threshold.
     */
    private int mDefaultLoadCount = 20;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    mAdapter.notifyDataSetChanged(mItems);
                    if (mItems.size() > mDefaultLoadCount / 2) {
                        lvMoments.setHasMore(true);
                    } else {
                        lvMoments.setHasMore(false);
                    }
                    swipeMoments.setRefreshing(false);
                    break;
                case MSG_LOAD_DATA_FAIL:
                    swipeMoments.setRefreshing(false);
                    ToastUtils.show(R.string.toast_network_error);
                    break;
                case MSG_LOAD_MORE_DATA_SUCCESS:
                    mAdapter.notifyDataSetChangedLoadMore(mItems);
                    if (mItems.size() > mDefaultLoadCount / 2) {
                        lvMoments.setHasMore(true);
                    } else {
                        lvMoments.setHasMore(false);
                    }
                    break;
                case MSG_LOAD_MORE_DATA_FAIL:
                    lvMoments.setLoadError();
                    break;
            }
        }
    };

}
