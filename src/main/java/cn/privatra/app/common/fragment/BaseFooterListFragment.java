/*
 * Drives a paged list screen. On creation it shows the cached first page and then requests the
 * first page from the server; later requests come from pull-to-refresh or the list footer's
 * load-more. Every result, cached or remote, is parsed into mItems in its callback and then
 * announced to mHandler with a message code, and the handler applies mItems to the adapter, footer
 * and empty page. Only successful first-page replies are written back to the cache, as the raw
 * response string, so the cache path parses exactly what the server sent.
 */
package cn.privatra.app.common.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.privatra.app.App;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.adapter.BaseFooterListAdapter;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.FooterListView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 带下拉刷新、加载更多和本地缓存的分页列表 Fragment<br/>
 * 子类给出 adapter、接口地址、请求参数、缓存 key 和解析方法；首页数据先从缓存显示，再从服务端刷新，
 * 服务端成功返回的首页会写入缓存。
 */
public abstract class BaseFooterListFragment<T> extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        FooterListView.OnLoadMoreListener, AdapterView.OnItemClickListener {

    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;
    private static final int MSG_GET_MORE_DATA_SUCCESS = 1003;
    private static final int MSG_GET_MORE_DATA_FAIL = 1004;

    /**
     * 下拉刷新至少展示的时间（ms）
     */
    private static final int MIN_REFRESH_TIME = 1500;

    protected Activity mActivity;
    protected RequestQueue mQueue;
    protected BaseFooterListAdapter<T> mAdapter;
    /**
     * 每页加载数量，子类在 getPostParams 中作为分页大小传给服务端
     */
    protected int mDefaultLoadCount = 20;

    private View mView;
    private SwipeRefreshLayout swipe;
    private FooterListView lvList;
    private EmptyPage layEmpty;

    /**
     * Zero until the first pull-to-refresh, so the initial load is never delayed.
     */
    private long mRefreshStartTime;
    /**
     * 最近一次返回（缓存或服务端）的一页数据
     */
    private List<T> mItems = new ArrayList<>();
    /**
     * Unique per fragment instance, so onDestroyView cancels only this fragment's requests on the
     * shared app queue.
     */
    private final String mVolleyTag = getClass().getName() + "@" + System.identityHashCode(this);

    /**
     * 列表适配器，在 onCreateView 中调用一次
     */
    protected abstract BaseFooterListAdapter<T> getAdapter();

    /**
     * 点击列表项，position 为 adapter 中的位置
     */
    protected abstract void onListItemClick(FooterListView l, View v, int position, long id);

    /**
     * 首页数据的缓存 key
     */
    protected abstract String getDbKey();

    protected abstract String getUrl();

    /**
     * @param isLoadMore 是否加载更多（否则为刷新首页）
     */
    protected abstract HashMap<String, String> getPostParams(boolean isLoadMore);

    /**
     * 从返回的 data 中解析一页数据
     */
    protected abstract List<T> parseList(JSONObject response) throws JSONException;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the returned view is attached by the fragment framework.
        mView = inflater.inflate(R.layout.fragment_base_footer_list, null);
        // Order matters: initView reads mDefaultLoadCount, and bindData needs the adapter from
        // initVariable and the views from initView.
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    @Override
    public void onDestroyView() {
        // Replies that arrive after the view is gone are dropped.
        mQueue.cancelAll(mVolleyTag);
        // Removes delayed result messages, so they do not update views that no longer exist.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private void initVariable() {
        mActivity = getActivity();
        mQueue = App.getInstance().getRequestQueue();
        mAdapter = getAdapter();
    }

    private void initView() {
        swipe = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_base_footer_list);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvList = (FooterListView) mView.findViewById(R.id.lv_base_footer_list);
        // The footer list uses the same page size that subclasses send to the server, so a
        // subclass that changes mDefaultLoadCount must do so before onCreateView.
        lvList.initVariable(mDefaultLoadCount, 3, this, swipe);
        layEmpty = (EmptyPage) mView.findViewById(R.id.lay_empty);
    }

    private void initListener() {
        swipe.setOnRefreshListener(this);
        lvList.setOnItemClickListener(this);
    }

    private void bindData() {
        lvList.setAdapter(mAdapter);
        // The cache is shown first; the server reply replaces it when that reply succeeds.
        getDataFromCache();
        getDataFromServer(false);
    }

    private void getDataFromCache() {
        DBCacheUtils.getData(getDbKey(), new GetDbData() {
            @Override
            public void getData(String data) {
                // A missing or empty cache entry is ignored. Parse errors are only logged, so a
                // bad cache entry never blocks the server load.
                if (data == null || data.isEmpty()) {
                    return;
                }
                try {
                    ItemResponseBase response = ItemResponseBase.parse(data);
                    if (response.cn == 0) {
                        // mItems is assigned here and read later by mHandler, so the message
                        // carries no data of its own.
                        mItems = parseList(response.data);
                        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getDataFromServer(final boolean isLoadMore) {
        VolleyUtils.post(mQueue, getUrl(), getPostParams(isLoadMore), new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    if (base.cn == 0) {
                        mItems = parseList(base.data);
                        sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_SUCCESS : MSG_GET_DATA_SUCCESS);
                        // 只缓存首页
                        if (!isLoadMore) {
                            // Saves the whole response string, not just the list, so
                            // getDataFromCache can parse it again with ItemResponseBase.
                            DBCacheUtils.saveData(getDbKey(), response);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on a nonzero cn or on any exception during parsing.
                sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError e) {
                sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
            }
        }, mVolleyTag);
    }

    /**
     * Bound to the thread that constructs the fragment, and all adapter and view changes happen in
     * this handler.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    swipe.setRefreshing(false);
                    mAdapter.notifyDataSetChanged(mItems);
                    // 返回超过半页时认为还有更多
                    lvList.setHasMore(mItems.size() > mDefaultLoadCount / 2);
                    // The empty page and the list swap visibility according to the adapter's total
                    // count.
                    layEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                    lvList.setVisibility(mAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                    break;
                case MSG_GET_DATA_FAIL:
                    swipe.setRefreshing(false);
                    // A failed refresh keeps whatever the adapter already shows.
                    ToastUtils.show(R.string.toast_network_error);
                    break;
                case MSG_GET_MORE_DATA_SUCCESS:
                    mAdapter.notifyMoreDataSetChanged(mItems);
                    lvList.setHasMore(mItems.size() > mDefaultLoadCount / 2);
                    break;
                case MSG_GET_MORE_DATA_FAIL:
                    // A failed load-more only changes the footer state; no toast is shown.
                    lvList.setLoadError();
                    break;
            }
        }
    };

    /**
     * 下拉刷新的结果至少在开始刷新 1500ms 后才展示
     */
    private void sendHandlerMSGWithDelay(int what) {
        long past = System.currentTimeMillis() - mRefreshStartTime;
        if (past > MIN_REFRESH_TIME) {
            mHandler.sendEmptyMessage(what);
        } else {
            // Example: a reply that arrives 400 ms after the refresh began is held for another
            // 1100 ms.
            mHandler.sendEmptyMessageDelayed(what, MIN_REFRESH_TIME - past);
        }
    }

    @Override
    public void onRefresh() {
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer(false);
    }

    @Override
    public void onLoadMore() {
        getDataFromServer(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // 点击底部时，如果不在加载中则重新加载
        if (status != FooterListView.FooterStatus.LOADING) {
            lvList.setFooterLoading();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows are skipped, and the footer row, past the last item, is not an item.
        int index = position - lvList.getHeaderViewsCount();
        // Example with one header: position 0 is the header and gives -1, position 3 gives item 2,
        // and the footer position gives an index equal to the count.
        if (index < 0 || index >= mAdapter.getCount()) {
            return;
        }
        onListItemClick(lvList, view, index, id);
    }
}
