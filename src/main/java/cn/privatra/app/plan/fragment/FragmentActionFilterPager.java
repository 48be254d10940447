/*
 * Shows one page of the action filter, either the muscle list or the apparatus grid, filled first
 * from a local cache and then from the server. onCreateView runs initVariable, initView,
 * initListener and bindData in that order, because each step uses fields that the step before it
 * sets. Cache reads, server replies, pull-to-refresh and scroll-triggered paging all end in
 * sendHandlerMSGWithDelay, which posts a message to mHandler. The handler then updates the swipe
 * spinner and the adapter. mItems is shared: each reply replaces it with the newest page, and the
 * handler passes that page to the adapter either as a full replacement or as an append.
 */
package cn.privatra.app.plan.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.widget.recyvlerview.AdapterFooterRecyclerView;
import cn.privatra.app.plan.activity.ActivityActionFilter;
import cn.privatra.app.plan.adapter.AdapterActionFilter;
import cn.privatra.app.plan.model.ItemActionFilter;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * @Description: 动作筛选左右边Pager
 * @PackageName: cn.privatra.app.plan.fragment
 */
public class FragmentActionFilterPager extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterFooterRecyclerView.OnLoadMoreListener {
    private static final String ARGS_TYPE = "args_type";
    /**
     * Indexed by filter type, 0 for Muscle and 1 for Apparatus, to fill the request's type
     * parameter.
     */
    private static final String[] TYPE_NAME = new String[]{"muscle", "apparatus"}; //筛选条件

    private ActivityActionFilter mActivity;
    private LinearLayoutManager mLayoutManager;
    private AdapterActionFilter mAdapter;
    private RequestQueue mQueue;
    private ItemActionFilter.FilterType mType;
    private List<ItemActionFilter> mItems;

    private View mView;
    private RecyclerView rvFilter;
    private SwipeRefreshLayout swipe;

    /**
     * Base cache key. The filter type's string form is appended to it, so each type gets its own
     * cache entry.
     */
    private final String DB_CACHE_ACTION_FILTER_LIST = "db_cache_action_filter_list";

    private final int MSG_GET_DATA_SUCCESS = 1001;
    private final int MSG_GET_DATA_FAIL = 1002;
    private final int MSG_GET_MORE_DATA_SUCCESS = 1003;
    private final int MSG_GET_MORE_DATA_FAIL = 1004;

    /**
     * Both values are set per filter type in initVariable, and the load count is also sent as the
     * request limit.
     */
    private int mDefaultLoadCount, mDefaultStartLoadMore; //默认加载条目、提前加载的条目
    /**
     * Stays 0 until the first pull-to-refresh, so until then every message is sent at once,
     * because the time elapsed since 0 is far above 1500 ms.
     */
    private long mRefreshStartTime; //刷新开始时间

    /**
     * Builds a pager whose filter type travels in the arguments Bundle: position 0 gives Muscle
     * and any other value gives Apparatus, and the type is read back in initVariable.
     */
    public static FragmentActionFilterPager getFragment(int pos) {
        // 0 肌肉； 1 器械
        FragmentActionFilterPager mInstance = new FragmentActionFilterPager();
        Bundle b = new Bundle();
        b.putSerializable(ARGS_TYPE, pos == 0 ? ItemActionFilter.FilterType.Muscle : ItemActionFilter.FilterType.Apparatus);
        mInstance.setArguments(b);
        return mInstance;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_action_filter, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        // The host must be an ActivityActionFilter, or the cast fails; the request queue is shared
        // from that activity.
        mActivity = (ActivityActionFilter) getActivity();
        mQueue = mActivity.getRequestQueue();
        mType = (ItemActionFilter.FilterType) getArguments().getSerializable(ARGS_TYPE);
        mItems = new ArrayList<ItemActionFilter>();

        mAdapter = new AdapterActionFilter(mActivity, mType, this);
        // Muscle pages load 20 rows into a single-column list, while apparatus pages load 14 cells
        // into a two-column grid.
        if (mType == ItemActionFilter.FilterType.Muscle) {
            mLayoutManager = new LinearLayoutManager(mActivity);
            mDefaultLoadCount = 20; //默认加载20条
            mDefaultStartLoadMore = 5; //还剩5条的时候加载
        } else {
            mLayoutManager = new GridLayoutManager(mActivity, 2);
            mDefaultLoadCount = 14; //默认加载14条
            mDefaultStartLoadMore = 4; //还剩4条的时候加载
            ((GridLayoutManager) mLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The position just after the last real item spans both columns: with 14 real
                    // items, position 14 takes width 2 and every other position takes width 1.
                    return mAdapter.getRealItemCount() == position ? 2 : 1;
                }
            });
        }
    }

    private void initView() {
        swipe = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_action_filter);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);

        rvFilter = (RecyclerView) mView.findViewById(R.id.rv_action_filter);
        rvFilter.setLayoutManager(mLayoutManager);
        rvFilter.setTag(mType == ItemActionFilter.FilterType.Muscle ? 0 : 1); // 0 肌肉； 1 器械
    }

    private void initListener() {
        swipe.setOnRefreshListener(this);
        rvFilter.addOnScrollListener(new OnRecyclerViewScrollListener());
    }

    private void bindData() {
        rvFilter.setAdapter(mAdapter);
        // The cache is read before the server call, so the list can fill without waiting on the
        // network. Each MSG_GET_DATA_SUCCESS shows whatever mItems holds at that moment.
        getDataFromCache();
        getDataFromServer(false);
    }

    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE_ACTION_FILTER_LIST + mType, new GetDbData() {
            @Override
            public void getData(String data) {
                // A missing or empty cache entry leaves the list empty until the server answers;
                // any parse error is only logged.
                if (data == null || data.isEmpty()) return;
                try {
                    ItemResponseBase response = ItemResponseBase.parse(data);
                    // Only a cn of 0 counts as usable data.
                    if (response.cn == 0) {
                        mItems = ItemActionFilter.parseList(response.data, mType);
                        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getDataFromServer(final boolean isLoadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        if (isLoadMore) {
            // Offset paging: the next page starts at the number of real items already shown, so 20
            // loaded rows ask for start=20, limit=20.
            params.put("start", mAdapter.getRealItemCount() + "");
        } else {
            params.put("start", "0");
        }
        params.put("limit", "" + mDefaultLoadCount);
        params.put("type", TYPE_NAME[mType == ItemActionFilter.FilterType.Muscle ? 0 : 1] + "");

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/motion/get-motion-type-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    if (responseBase.cn == 0) {
                        mItems = ItemActionFilter.parseList(responseBase.data, mType);
                        if (isLoadMore) { //加载更多
                            sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_SUCCESS);
                        } else { //刷新
                            sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                            // Only first-page replies are saved, so a later cache read restores
                            // just one page.
                            DBCacheUtils.saveData(DB_CACHE_ACTION_FILTER_LIST + mType, response);
                        }
                        return;
                    }
                } catch (JSONException e) {
                    sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                }
                // Reached when cn is not 0 or when parsing threw.
                if (isLoadMore) { //加载更多
                    sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_FAIL);
                } else {
                    sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL); //刷新
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (isLoadMore) { //加载更多
                    sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_FAIL);
                } else {
                    sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL); //刷新
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS: // 刷新成功
                    swipe.setRefreshing(false);
                    mAdapter.notifyDataSetChanged(mItems);
                    // A page holding more than half the limit is taken to mean more may follow:
                    // with a limit of 20, a page of 11 items passes true and a page of 10 passes
                    // false as the first argument.
                    mAdapter.setHasMore(mItems.size() > mDefaultLoadCount / 2, mAdapter.getRealItemCount() > mDefaultLoadCount / 2);
                    break;
                case MSG_GET_DATA_FAIL: // 刷新失败
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_load_error);
                    break;
                case MSG_GET_MORE_DATA_SUCCESS: // 更多的异步任务结束
                    swipe.setRefreshing(false);
                    mAdapter.notifyDataSetChangedMore(mItems);
                    mAdapter.setHasMore(mItems.size() > mDefaultLoadCount / 2, mAdapter.getRealItemCount() > mDefaultLoadCount / 2);
                    break;
                case MSG_GET_MORE_DATA_FAIL: // 更多的异步任务出错
                    // A failed page load only marks the footer and leaves the spinner as it is.
                    mAdapter.setFooterError();
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {
        // Recorded so that sendHandlerMSGWithDelay can hold the result until the spinner has shown
        // for 1.5 s.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer(false); //刷新
    }

    @Override
    public void onLoadMore() {
        getDataFromServer(true); //加载更多
    }

    @Override
    public void onClickFooter(AdapterFooterRecyclerView.FooterStatus status) {
        // A footer tap passes true to setFooterLoading, whereas the scroll listener passes false.
        mAdapter.setFooterLoading(true);
    }

    /**
     * 监听 RecyclerView 滚动
     */
    class OnRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Fires on every scroll once the last visible position comes within
            // mDefaultStartLoadMore of the end: with 21 adapter items and a margin of 5, position
            // 16 or later triggers it.
            if (mLayoutManager.findLastVisibleItemPosition() >= mAdapter.getItemCount() - mDefaultStartLoadMore) {
                mAdapter.setFooterLoading(false);
            }
        }
    }

    private void sendHandlerMSGWithDelay(int msgWhat) {
        // Delays delivery so the result lands at least 1500 ms after the refresh began: a reply
        // that arrives 400 ms in waits 1100 ms more.
        if (System.currentTimeMillis() - mRefreshStartTime > 1500) {
            mHandler.sendEmptyMessage(msgWhat);
        } else {
            mHandler.sendEmptyMessageDelayed(msgWhat, 1500 - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }

}
