/*
 * Shows the home tab: a header with navigation menu and check-in ring, above a paged news list.
 * Data comes from a local cache and from the server. Both parse into fields of this fragment and
 * then post a message to mHandler, which updates the views. mHasServerData stops the cache from
 * overwriting fresh data, while mIsLoading and mHasMore gate paging from onScroll. A tap on the
 * header passes the check-in count, hint and share URL to ActivityCheckPost.
 */
package cn.privatra.app.home.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.home.activity.ActivityCheckPost;
import cn.privatra.app.home.activity.ActivityCheckRank;
import cn.privatra.app.home.activity.ActivityHome;
import cn.privatra.app.home.adapter.AdapterHomeMainNews;
import cn.privatra.app.home.model.ItemHomeMain;
import cn.privatra.app.home.model.ItemHomeMainMenu;
import cn.privatra.app.home.view.HomeMainCheckCircle;
import cn.privatra.app.home.view.HomeMainMenu;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页-首页：主导航菜单、打卡入口（打卡时长圆环）和分页的资讯列表
 */
public class FragmentHomeMain extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener {

    /**
     * 首页数据：data 中 findList 为主导航，postsData 为资讯，checkIn 为打卡信息
     */
    private static final String URL_HOME_MAIN = "app/index/get-home";
    /**
     * Key prefix; the user id and club id are appended in getCacheKey.
     */
    private static final String DB_CACHE_KEY = "db_cache_home_main_v1_";
    /**
     * Page size sent as count, and the threshold below which no further page is expected.
     */
    private static final int LOAD_COUNT = 10;

    /**
     * Codes posted to mHandler by the callbacks. The cache code leaves mIsLoading untouched.
     */
    private static final int MSG_REFRESH_SUCCESS = 1;
    private static final int MSG_LOAD_MORE_SUCCESS = 2;
    private static final int MSG_LOAD_FAIL = 3;
    private static final int MSG_CACHE_SUCCESS = 4;

    private View mView;
    private ActivityHome mActivity;
    private RequestQueue mQueue;

    private SwipeRefreshLayout swipeMain;
    private ListView lvNews;
    private HomeMainMenu layMenu;
    private View layCheck;
    private HomeMainCheckCircle vCheckCircle;
    private TextView tvCheckCount;
    private View layCheckRank;

    private AdapterHomeMainNews mAdapter;
    private List<ItemHomeMainMenu> mMenuItems = new ArrayList<>();
    /**
     * Holds only the last parsed page. A load-more page is handed to the adapter's
     * notifyDataSetChangedMore; a first page replaces the adapter's data.
     */
    private List<ItemHomeMain> mNewsItems = new ArrayList<>();

    // 打卡信息
    private int mCheckCount;
    private String mCheckHint;
    private String mCheckShareUrl;
    /**
     * Sweep in degrees from 0 to 360, derived in parseData.
     */
    private float mCheckArcAngle;

    /**
     * Set when a request starts and cleared by every message except the cache one, so onScroll
     * cannot fire a second page request meanwhile.
     */
    private boolean mIsLoading;
    private boolean mHasServerData;     // 服务器数据到达后不再显示缓存
    /**
     * Starts true so the first scroll can page. It becomes false when a page returns fewer than
     * LOAD_COUNT items.
     */
    private boolean mHasMore = true;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_home_main, null);
        initVariable();
        initView(inflater);
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        mActivity = (ActivityHome) getActivity();
        mQueue = mActivity.getRequestQueue();
        mAdapter = new AdapterHomeMainNews(mActivity);
    }

    @SuppressLint("InflateParams")
    private void initView(LayoutInflater inflater) {
        swipeMain = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_home_main);
        swipeMain.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvNews = (ListView) mView.findViewById(R.id.lv_home_main);

        // The header is added before setAdapter; older ListView versions accept header views only
        // before an adapter is set.
        View header = inflater.inflate(R.layout.view_home_main_header, null);
        layMenu = (HomeMainMenu) header.findViewById(R.id.lay_home_main_menu);
        layCheck = header.findViewById(R.id.lay_home_main_check);
        vCheckCircle = (HomeMainCheckCircle) header.findViewById(R.id.v_home_main_check_circle);
        tvCheckCount = (TextView) header.findViewById(R.id.tv_home_main_check_count);
        layCheckRank = header.findViewById(R.id.lay_home_main_check_rank);
        lvNews.addHeaderView(header);
    }

    private void initListener() {
        swipeMain.setOnRefreshListener(this);
        lvNews.setOnItemClickListener(this);
        lvNews.setOnScrollListener(this);
        layCheck.setOnClickListener(this);
        layCheckRank.setOnClickListener(this);
    }

    private void bindData() {
        lvNews.setAdapter(mAdapter);
        // The cache read and the server request start together; mHasServerData keeps a late cache
        // result from replacing server data.
        getDataFromCache();
        refreshData();
    }

    /**
     * 重新加载第一页（俱乐部切换、下拉刷新、推送时调用）
     */
    public void refreshData() {
        // 视图还没创建时由 onCreateView 加载
        if (mView == null) {
            return;
        }
        // This path is not started by the pull gesture, so the spinner is shown by hand.
        swipeMain.setRefreshing(true);
        getDataFromServer(false);
    }

    @Override
    public void onRefresh() {
        // The pull gesture already shows the spinner, so only the request is sent.
        getDataFromServer(false);
    }

    /**
     * 缓存按俱乐部区分
     */
    private String getCacheKey() {
        // Example: user 7 in club 3 reads db_cache_home_main_v1_7_3, so switching user or club
        // never shows another key's cache.
        return DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId() + "_" + SPUtils.getInstance().getCurrentClubId();
    }

    private void getDataFromCache() {
        DBCacheUtils.getData(getCacheKey(), new GetDbData() {
            @Override
            public void getData(String data) {
                // Skipped once the server's first page has arrived.
                if (TextUtils.isEmpty(data) || mHasServerData) {
                    return;
                }
                try {
                    ItemResponseBase response = ItemResponseBase.parse(data);
                    if (response.cn == 0) {
                        // The cache is parsed as a first page, so the menu and check-in fields are
                        // filled too.
                        parseData(response.data, false);
                        mHandler.sendEmptyMessage(MSG_CACHE_SUCCESS);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getDataFromServer(final boolean isLoadMore) {
        mIsLoading = true;
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // A refresh always starts at 0. For load-more the offset is the adapter's item count:
        // after two full pages, start is 20.
        params.put("start", String.valueOf(isLoadMore ? mAdapter.getCount() : 0));
        params.put("count", String.valueOf(LOAD_COUNT));

        VolleyUtils.post(mQueue, Constant.ROOT_URL + URL_HOME_MAIN, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase response = ItemResponseBase.parse(result);
                    if (response.cn == 0) {
                        // parseData fills the fields here; the views change only when mHandler
                        // handles the message.
                        parseData(response.data, isLoadMore);
                        if (isLoadMore) {
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                        } else {
                            mHasServerData = true;
                            mHandler.sendEmptyMessage(MSG_REFRESH_SUCCESS);
                            // 只缓存第一页
                            DBCacheUtils.saveData(getCacheKey(), result);
                        }
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A non-zero cn and a parse error both end up in the same failure message.
                mHandler.sendEmptyMessage(MSG_LOAD_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_LOAD_FAIL);
            }
        });
    }

    /**
     * 加载更多时只有资讯，第一页同时带主导航和打卡信息
     */
    private void parseData(JSONObject data, boolean isLoadMore) throws JSONException {
        mNewsItems = ItemHomeMain.parseList(data);
        // Example: a page of 7 items sets mHasMore false, and paging stops; exactly 10 keeps it
        // true.
        mHasMore = mNewsItems.size() >= LOAD_COUNT;
        if (!isLoadMore) {
            mMenuItems = ItemHomeMainMenu.parseList(data);

            JSONObject checkObj = JsonParserBase.getJSONObject(data, "checkIn");
            // Every check-in value comes from the checkIn object and is read only for a first
            // page.
            mCheckCount = JsonParserBase.getInt(checkObj, "count");
            mCheckHint = JsonParserBase.getString(checkObj, "hint");
            mCheckShareUrl = JsonParserBase.getString(checkObj, "shareUrl");
            // 圆环表示今日运动时长占目标时长的比例，超过目标时为整圆
            int duration = JsonParserBase.getInt(checkObj, "duration");
            int targetDuration = JsonParserBase.getInt(checkObj, "targetDuration");
            // Example: duration 30 with target 60 gives 180 degrees. Duration 90 with target 60 is
            // capped at 360. A target of 0 or less gives 0 instead of dividing by zero.
            mCheckArcAngle = targetDuration <= 0 ? 0 : 360f * Math.min(duration, targetDuration) / targetDuration;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive before the view exists are dropped.
            if (mView == null) {
                return;
            }
            switch (msg.what) {
                case MSG_REFRESH_SUCCESS:
                    mIsLoading = false;
                    swipeMain.setRefreshing(false);
                    refreshUI();
                    break;
                case MSG_CACHE_SUCCESS:
                    // 缓存只在服务器数据到达前显示，不影响加载状态
                    refreshUI();
                    break;
                case MSG_LOAD_MORE_SUCCESS:
                    mIsLoading = false;
                    // Only the new page is handed over; the header fields stay as they were.
                    mAdapter.notifyDataSetChangedMore(mNewsItems);
                    break;
                case MSG_LOAD_FAIL:
                    mIsLoading = false;
                    // A failure also stops a refresh spinner. mHasMore is unchanged, so scrolling
                    // to the end again retries.
                    swipeMain.setRefreshing(false);
                    ToastUtils.show(R.string.toast_network_error);
                    break;
            }
        }
    };

    private void refreshUI() {
        // Binds the menu, count, ring and first-page news together from the parsed fields.
        layMenu.bindData(mMenuItems);
        tvCheckCount.setText(String.valueOf(mCheckCount));
        vCheckCircle.setArcAngle(mCheckArcAngle);
        mAdapter.notifyDataSetChanged(mNewsItems);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 列表带一个头部，头部的位置不对应资讯
        int index = position - lvNews.getHeaderViewsCount();
        if (index < 0 || index >= mAdapter.getCount()) {
            return;
        }
        ItemHomeMain item = mAdapter.getItem(index);
        // Items without a URL do nothing when tapped.
        if (!TextUtils.isEmpty(item.url)) {
            ActivityWeb.redirectToActivity(mActivity, item.url, item.title);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * 滚动到最后一条时加载下一页
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the header row. With a header plus 10 news, the total is 11;
        // first row 5 with 6 rows visible reaches 11 and requests page two.
        if (!mIsLoading && mHasMore && mAdapter.getCount() > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            getDataFromServer(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layCheck) {
            // The current check-in values are passed; before any data has arrived they are 0 and
            // null.
            ActivityCheckPost.redirectToActivity(mActivity, mCheckCount, mCheckHint, mCheckShareUrl);
        } else if (v == layCheckRank) {
            ActivityCheckRank.redirectToActivity(mActivity);
        }
    }
}
