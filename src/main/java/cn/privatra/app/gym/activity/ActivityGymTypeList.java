/*
 * Lists the courts of one category in the chosen city, paged and with pull-to-refresh. The
 * category arrives as a Serializable extra that sets the title and the query. On open, a cached
 * first-page reply is shown at once, and a fresh first page is then requested from the server.
 * Volley callbacks fill mItems and post message codes to mHandler, which updates the list, footer,
 * spinner and empty page on the main thread. Only successful first-page replies are written back
 * to the cache, under a key built from the category and the city.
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
import cn.privatra.app.common.model.ItemLocation;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.gym.adapter.AdapterGymList;
import cn.privatra.app.gym.model.ItemGym;
import cn.privatra.app.gym.model.ItemGymType;
import cn.privatra.app.common.view.TitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 球馆分类下球场列表页面
 */
public class ActivityGymTypeList extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, FooterListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The page must be started through redirectToActivity, since bindData and the cache key read
     * mItem without a null check.
     */
    private static final String INTENT_ITEM = "intent_item";
    public static void redirectToActivity(Context context, ItemGymType item) {
        Intent intent = new Intent(context, ActivityGymTypeList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_ITEM, item);
        context.startActivity(intent);
    }

    private TitleView layTitle;
    private View layBack;
    private SwipeRefreshLayout swipeGyms;
    private EmptyPage layEmpty;
    private FooterListView lvGyms;

    private Activity mActivity;
    private AdapterGymList mAdapter;
    private ItemGymType mItem;
    private List<ItemGym> mItems;
    private RequestQueue mQueue;

    private String mCity;

    /**
     * The category id and the city are appended to this key, so each category and city pair has
     * its own cache entry.
     */
    private final String DB_CACHE_KEY = "db_cache_gym_type_list_129";
    private final int MSG_GET_DATA_SUCCESS = 1001;
    private final int MSG_GET_DATA_FAIL = 1002;
    private final int MSG_GET_MORE_DATA_SUCCESS = 1003;
    private final int MSG_GET_MORE_DATA_FAIL = 1004;

    private int mDefaultLoadCount = 30;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    swipeGyms.setRefreshing(false);
                    mAdapter.notifyDataSetChanged(mItems);
                    if (mItems.size() == 0) {
                        layEmpty.setVisibility(View.VISIBLE);
                        lvGyms.setVisibility(View.GONE);
                    } else {
                        layEmpty.setVisibility(View.GONE);
                        lvGyms.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_GET_DATA_FAIL:
                    swipeGyms.setRefreshing(false);
                    ToastUtils.show(R.string.toast_load_error);
                    break;
                case MSG_GET_MORE_DATA_SUCCESS:
                    swipeGyms.setRefreshing(false);
                    // Decided from the page just parsed: 16 or more of 30 keeps load-more on, and
                    // 15 or fewer turns it off.
                    lvGyms.setHasMore(mItems.size() > mDefaultLoadCount / 2);
                    mAdapter.notifyDataSetChangedMore(mItems);
                    break;
                case MSG_GET_MORE_DATA_FAIL:
                    swipeGyms.setRefreshing(false);
                    lvGyms.setLoadError();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym_type_list);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterGymList(mActivity, false);
        mItem = (ItemGymType) getIntent().getSerializableExtra(INTENT_ITEM);
        mItems = new ArrayList<>();
        mCity = ActivityGymChooseCity.getCurrentCity();
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();

        swipeGyms = (SwipeRefreshLayout) findViewById(R.id.swipe_gym_type);
        swipeGyms.setColorSchemeResources(R.color.gym_base_color);
        lvGyms = (FooterListView) findViewById(R.id.lv_gym_type);
        // Unlike the search page, the swipe layout is handed to the list here.
        lvGyms.initVariable(mDefaultLoadCount, 5, this, swipeGyms);
        layEmpty = (EmptyPage) findViewById(R.id.lay_empty);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        swipeGyms.setOnRefreshListener(this);
        lvGyms.setOnItemClickListener(this);
    }

    private void bindData() {
        // The category's name becomes the page title.
        layTitle.setTitle(mItem.name);
        lvGyms.setAdapter(mAdapter);
        // The cache is read before the server request, so stored data can show while the spinner
        // runs.
        getDataFromCache();
        swipeGyms.setRefreshing(true);
        getDataFromServer(false);
    }

    /**
     * 从缓存中获取数据
     */
    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE_KEY + mItem.id + mCity, new GetDbData() {
            @Override
            public void getData(String data) {
                // A missing or empty entry shows nothing and leaves the page to the server reply.
                if (data != null && !data.isEmpty()) {
                    try {
                        ItemResponseBase item = ItemResponseBase.parse(data);
                        mItems = ItemGym.parseList(item.data);
                        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 获取服务器数据
     */
    private void getDataFromServer(final boolean isLoadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("city", mCity);
        params.put("courtTypeId", mItem.id);
        if (!isLoadMore) {
            params.put("start", "0");
        } else {
            // Load-more continues from the adapter's count: with 60 shown, it asks start=60,
            // limit=30.
            params.put("start", String.valueOf(mAdapter.getCount()));
        }
        params.put("limit", String.valueOf(mDefaultLoadCount));
        ItemLocation location = SPUtils.getInstance().getLocation();
        // A zero latitude or longitude means no stored location, so no coordinate is sent; it is
        // sent as "longitude,latitude".
        if (location.latitude != 0 && location.longitude != 0) {
            params.put("coordinate", location.longitude + "," + location.latitude);
        }

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/Court/Court/recommend", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase item = ItemResponseBase.parse(response);
                    if (item.cn == 0) {
                        mItems = ItemGym.parseList(item.data);
                        if (isLoadMore) {
                            mHandler.sendEmptyMessage(MSG_GET_MORE_DATA_SUCCESS);
                        } else {
                            mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                            // The raw reply string is stored, so getDataFromCache can parse it the
                            // same way later.
                            DBCacheUtils.saveData(DB_CACHE_KEY + mItem.id + mCity, response);
                        }
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
                // Reached for a non-zero cn or a JSONException; a parse error also shows a
                // network-error toast.
                mHandler.sendEmptyMessage(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
            }
        });
    }



    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemGym item = mAdapter.getItem(position);
        ActivityGymDetail.redirectToActivity(mActivity, item.id);
    }

    @Override
    public void onLoadMore() {
        getDataFromServer(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // A tap on the error footer switches it back to loading.
        if (status == FooterListView.FooterStatus.ERROR) {
            lvGyms.setFooterLoading();
        }
    }

    @Override
    protected void onDestroy() {
        mQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // A pull reloads from start 0 and, on success, refreshes the cached first page.
        getDataFromServer(false);
    }
}
