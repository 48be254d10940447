/*
 * Shows a store's category list in a pull-to-refresh list view. When the view is created it first
 * reads the cached JSON for this store, then posts a category-list request to the server. Both
 * paths parse the data into mItems and post a message to mHandler. The handler stops the spinner
 * and either passes the items to the adapter or shows a failure toast. A server reply with cn 0 is
 * written back to the cache under the same key. A pull-to-refresh records its start time so
 * sendMsgDelay can keep the spinner visible for at least 1.5 seconds.
 */
package cn.privatra.app.mall.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.mall.activity.ActivityMallGoodsSearch;
import cn.privatra.app.mall.activity.ActivityMallHome;
import cn.privatra.app.mall.adapter.AdapterMallHomeCategory;
import cn.privatra.app.mall.model.ItemCategory;
import cn.privatra.app.mall.view.MallTitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 商城分类页面
 */
public class FragmentMallHomeCategory extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * The same string is reused as the request parameter name in getDataFromServer, so it is both
     * the argument key and the form field.
     */
    private static final String BUNDLE_STORE_ID = "storeId";
    /**
     * Appended to the store id, e.g. store 7 is cached under "7saveCategoryDataInCache", so each
     * store keeps its own cache entry.
     */
    private static final String KEY_CACHE_CATEGORY = "saveCategoryDataInCache";

    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;

    private View mView;
    private View layBack;
    private View laySearch;
    private ListView lvCategory;
    private SwipeRefreshLayout swipeCategory;

    private ActivityMallHome mActivity;
    private AdapterMallHomeCategory mAdapter;
    private List<ItemCategory> mItems;

    private RequestQueue mQueue;
    /**
     * Start time of the last pull-to-refresh; it stays 0 until the first pull, so the first load's
     * result is delivered without delay.
     */
    private long mRefreshTime;
    private int mStoreId;

    /**
     * initVariable reads the store id back from these arguments, so the fragment must be created
     * here for getArguments to be non-null.
     */
    public static FragmentMallHomeCategory getFragment(int storeId) {
        FragmentMallHomeCategory fragment = new FragmentMallHomeCategory();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_STORE_ID, storeId);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_mall_home_category, null);
        // The order matters: initListener needs the buttons found by initView, and bindData needs
        // the adapter from initVariable and the list view from initView.
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        mStoreId = getArguments().getInt(BUNDLE_STORE_ID);
        // The host must be an ActivityMallHome, because this fragment takes its request queue from
        // it.
        mActivity = (ActivityMallHome) getActivity();
        mQueue = mActivity.getRequestQueue();
        mAdapter = new AdapterMallHomeCategory(mActivity);
    }

    private void initView() {
        MallTitleView layMallTitle = (MallTitleView) mView.findViewById(R.id.lay_title);
        layBack = layMallTitle.getBackButton();
        laySearch = layMallTitle.addImageButton(false,
                R.drawable.selector_mall_title_search, false);

        swipeCategory = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_mall_home_category);
        swipeCategory.setColorSchemeResources(R.color.mall_base_red);

        lvCategory = (ListView) mView.findViewById(R.id.lv_mall_home_category);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        laySearch.setOnClickListener(this);
        swipeCategory.setOnRefreshListener(this);
    }

    private void bindData() {
        lvCategory.setAdapter(mAdapter);
        // The cache is read first so the list can show data while the request runs; a later server
        // result replaces mItems.
        getDataFromCache();
        getDataFromServer();
    }

    private void getDataFromCache() {
        DBCacheUtils.getData(mStoreId + KEY_CACHE_CATEGORY, new GetDbData() {
            @Override
            public void getData(String jsonFromCache) {
                // A missing or empty cache entry sends no message, so the list stays empty and the
                // spinner untouched until the server replies.
                if (null == jsonFromCache || jsonFromCache.length() <= 0) return;

                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(jsonFromCache);
                    mItems = ItemCategory.parseList(responseBase.data, mStoreId);

                    // Cached data goes straight to the handler, without the minimum spinner delay
                    // and without checking cn.
                    mHandler.sendEmptyMessage(MSG_REFRESH_SUCCESS);
                } catch (JSONException e) {
                    mHandler.sendEmptyMessage(MSG_REFRESH_FAIL);
                    e.printStackTrace();
                }
            }
        });
    }

    private void getDataFromServer() {
        HashMap<String, String> mParamsMap = VolleyUtils.getBaseHttpParams();
        mParamsMap.put(BUNDLE_STORE_ID, String.valueOf(mStoreId));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/category/getList", mParamsMap,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase responseBase = ItemResponseBase.parse(response);
                            // Only cn 0 counts as success. Any other code stops the spinner here,
                            // shows the server's message, and leaves the cache unchanged.
                            if (responseBase.cn == 0) {
                                mItems = ItemCategory.parseList(responseBase.data, mStoreId);
                                sendMsgDelay(MSG_REFRESH_SUCCESS);
                                // The raw response string is stored so that getDataFromCache can
                                // parse it the same way later.
                                DBCacheUtils.saveData(mStoreId + KEY_CACHE_CATEGORY, response);
                            } else {
                                swipeCategory.setRefreshing(false);
                                ToastUtils.show(responseBase.message);
                            }
                        } catch (JSONException e) {
                            sendMsgDelay(MSG_REFRESH_FAIL);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        sendMsgDelay(MSG_REFRESH_FAIL);
                    }
                });
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Both outcomes stop the spinner; only success replaces the adapter's data, so a
            // failed refresh keeps the list shown before it.
            switch (msg.what) {
                case MSG_REFRESH_SUCCESS:
                    swipeCategory.setRefreshing(false);
                    mAdapter.notifyDataSetChange(mItems);
                    break;
                case MSG_REFRESH_FAIL:
                    swipeCategory.setRefreshing(false);
                    ToastUtils.show(R.string.toast_mall_get_data_fail);
                    break;
            }
        }
    };

    private void sendMsgDelay(int what) {
        // Example: a pull at t=0 whose reply arrives at t=400 ms is delayed by 1500 − 400 = 1100
        // ms. A reply after 1500 ms, or any reply while mRefreshTime is still 0, is sent at once.
        if (System.currentTimeMillis() - mRefreshTime > 1500) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, 1500 - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    @Override
    public void onRefresh() {
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer();
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            mActivity.finish();
        } else if (v == laySearch) {
            ActivityMallGoodsSearch.redirectToActivity(mActivity, mStoreId);
        }
    }

}
