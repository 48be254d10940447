/*
 * One tab of a store's order list, chosen by position 0 to 4, with pull-to-refresh and paged
 * load-more. The list is first drawn from a local cache keyed by store, user and tab, and the
 * first page is requested again from the server on every onResume and refresh. Results reach the
 * UI through mHandler via sendHandlerMSGWithDelay, which holds a result back until at least 1.5
 * seconds have passed since the last refresh or footer click. mItems is shared state: each reply
 * replaces it with the page just parsed, and the handler gives it to the adapter either as the
 * whole list or as an appended page. Row buttons either open the cancel screen or post a remove or
 * receive request behind a wait dialog, and then reload the first page.
 */
package cn.privatra.app.mall.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.mall.activity.ActivityMallOrderCancel;
import cn.privatra.app.mall.activity.ActivityMallOrderDetail;
import cn.privatra.app.mall.activity.ActivityMallOrderList;
import cn.privatra.app.mall.adapter.AdapterMallOrderList;
import cn.privatra.app.mall.model.ItemOrder;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class FragmentMallOrderList extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        FooterListView.OnLoadMoreListener, DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {

    private static final String ARGS_POSITION = "args_position";
    private static final String ARGS_STORE_ID = "args_store_id";
    /**
     * Cache key prefix; store id, user id and tab position are appended to it.
     */
    private final String DB_CACHE_MALL_ORDER_LIST = "db_cache_mall_order_list";
    /**
     * Only the remove and receive requests carry this tag, so dismissing the wait dialog cancels
     * them; list loads are posted without it.
     */
    private final String VOLLEY_TAG = "volley_tag_order_list";
    /**
     * Message codes handled by mHandler: a first-page load or a load-more, each with a success and
     * a fail code.
     */
    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;
    private static final int MSG_GET_MORE_DATA_SUCCESS = 1003;
    private static final int MSG_GET_MORE_DATA_FAIL = 1004;

    private View mView;
    private ActivityMallOrderList mActivity;
    private RequestQueue mQueue;
    private int mPosition;
    private int mStoreId;
    private AdapterMallOrderList mAdapter;
    private List<ItemOrder> mItems;

    private View layEmpty;
    private View layError;
    private FooterListView lvOrder;
    private SwipeRefreshLayout swipeOrder;
    /**
     * Page size, sent as limit, given to the footer list and used for the has-more threshold.
     */
    private int mDefaultLoadCount = 20;

    private Dialog dialogWait;

    /**
     * Stays 0 until a refresh or footer click, so loads before that are delivered at once, because
     * the time elapsed since 0 is far past 1500 ms.
     */
    private long mRefreshStartTime;

    public static FragmentMallOrderList getFragment(int position, int storeId) {
        FragmentMallOrderList fragment = new FragmentMallOrderList();
        Bundle args = new Bundle();
        args.putInt(ARGS_POSITION, position);
        args.putInt(ARGS_STORE_ID, storeId);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_mall_order_list, null);
        initVariable();
        initView();
        initListener();
        bindData();

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the first page each time the fragment resumes, its first display included, so
        // changes made on other screens show up on return.
        getDataFromServer(false);
    }

    private void initVariable() {
        mActivity = (ActivityMallOrderList) getActivity();
        this.mQueue = mActivity.getRequestQueue();
        this.mAdapter = new AdapterMallOrderList(mActivity, new OnItemButtonClickListener());
        this.mItems = new ArrayList<ItemOrder>();
        // Both arguments default to 0, which for the position means the all-orders tab.
        this.mPosition = getArguments().getInt(ARGS_POSITION, 0);
        this.mStoreId = getArguments().getInt(ARGS_STORE_ID, 0);
    }

    private void initView() {
        swipeOrder = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_mall_order_list);
        swipeOrder.setColorSchemeResources(R.color.mall_base_red);
        lvOrder = (FooterListView) mView.findViewById(R.id.lv_mall_order_list);
        lvOrder.initVariable(mDefaultLoadCount, 3, this, swipeOrder);
        lvOrder.setTag(mPosition);
        layEmpty = mView.findViewById(R.id.lay_mall_order_list_empty);
        layError = mView.findViewById(R.id.lay_mall_network_error);

        // This fragment is the dismiss listener, so closing the wait dialog reaches onDismiss.
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, this);
    }

    private void initListener() {
        swipeOrder.setOnRefreshListener(this);
        lvOrder.setOnItemClickListener(this);
    }

    private void bindData() {
        lvOrder.setAdapter(this.mAdapter);
        // Only the cache is read here; the first server load comes from onResume.
        getDataFromCache();
    }

    private void getDataFromCache() {
        // Example key for store 5, user 9 and tab 2: "db_cache_mall_order_list5&9&2". Different
        // users therefore never share cached orders.
        DBCacheUtils.getData(DB_CACHE_MALL_ORDER_LIST + mStoreId + "&" + SPUtils.getInstance().getCurrentUserId() + "&" + mPosition, new GetDbData() {
            @Override
            public void getData(String cacheData) {
                if (cacheData != null && !cacheData.isEmpty()) {
                    try {
                        ItemResponseBase itemResponse = ItemResponseBase.parse(cacheData);
                        if (itemResponse.cn == 0) {
                            mItems = ItemOrder.parseList(itemResponse.data);
                            // Cached orders go through the same success message as a fresh first
                            // page and replace the adapter's contents.
                            sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromServer(final boolean isLoadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        //全部
        //未付款
        //待发货
        //待收货
        //已完成
        switch (mPosition) {
            case 1:
                params.put("status", "20");
                break;
            case 2:
                params.put("status", "30");
                break;
            case 3:
                params.put("status", "40");
                break;
            case 4:
                params.put("status", "50");
                break;
        }
        // A load-more starts after the rows already shown: with 40 rows in the adapter it sends
        // start 40 and limit 20. A refresh always starts at 0.
        params.put("start", String.valueOf(isLoadMore ? mAdapter.getCount() : 0));
        params.put("limit", String.valueOf(mDefaultLoadCount));
        params.put("storeId", String.valueOf(mStoreId));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/order/getStoreOrderList", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponse = ItemResponseBase.parse(response);
                    // Only a cn of 0 counts as success. Any other cn, and any parse exception,
                    // falls through to the fail message after the try.
                    if (itemResponse.cn == 0) {
                        mItems = ItemOrder.parseList(itemResponse.data);
                        sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_SUCCESS : MSG_GET_DATA_SUCCESS);
                        // Only first pages are cached, so the cached reply always matches what a
                        // fresh open shows first.
                        if (!isLoadMore) {
                            DBCacheUtils.saveData(DB_CACHE_MALL_ORDER_LIST + mStoreId + "&" + SPUtils.getInstance().getCurrentUserId() + "&" + mPosition, response);
                        }
                        // Returning here keeps the fail message below from also being sent.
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

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS: {
                    // Replaces the adapter's rows with mItems, then shows the list, the empty view
                    // or the error view through checkStatus.
                    mAdapter.notifyDataSetChanged(mItems);
                    swipeOrder.setRefreshing(false);
                    checkStatus(true);
                    break;
                }
                case MSG_GET_MORE_DATA_SUCCESS: {
                    swipeOrder.setRefreshing(false);
                    // More pages are expected only when this page held more than 10 items (20 /
                    // 2). A page of 15 keeps paging open, and a page of 8 ends it.
                    lvOrder.setHasMore(mItems.size() > mDefaultLoadCount / 2);
                    // Appends the new page to the rows already shown rather than replacing them.
                    mAdapter.notifyDataSetChangedMore(mItems);
                    break;
                }
                case MSG_GET_DATA_FAIL: {
                    swipeOrder.setRefreshing(false);
                    checkStatus(false);
                    break;
                }
                case MSG_GET_MORE_DATA_FAIL: {
                    swipeOrder.setRefreshing(false);
                    // A failed load-more leaves the rows in place and only puts the footer into
                    // its error state.
                    lvOrder.setLoadError();
                    break;
                }
            }
        }
    };

    /**
     * On success, mItems is the page just loaded. On failure it still holds the previous page,
     * which decides between the full-screen error view (nothing loaded) and a toast over the
     * existing list.
     */
    private void checkStatus(boolean isSuccess) {
        if (isSuccess) {
            layError.setVisibility(View.GONE);
            if (mItems.size() == 0) {
                layEmpty.setVisibility(View.VISIBLE);
                lvOrder.setVisibility(View.GONE);
            } else {
                layEmpty.setVisibility(View.GONE);
                lvOrder.setVisibility(View.VISIBLE);
            }
        } else {
            if (mItems.size() == 0) {
                layEmpty.setVisibility(View.GONE);
                lvOrder.setVisibility(View.GONE);
                layError.setVisibility(View.VISIBLE);
            } else {
                ToastUtils.show(R.string.toast_mall_network_error);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Header rows are subtracted to get the adapter index. The bound check drops taps on rows
        // past the adapter's items, such as the footer.
        int rPos = position - lvOrder.getHeaderViewsCount();
        if (rPos < mAdapter.getCount()) {
            ActivityMallOrderDetail.redirectToActivity(mActivity, mAdapter.getItem(rPos));
        }
    }

    @Override
    public void onRefresh() {
        // Marks the start of a pull-to-refresh so its result is held back for the 1.5 second
        // minimum.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer(false);
    }

    @Override
    public void onLoadMore() {
        getDataFromServer(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus footerStatus) {
        // Records the time and puts the footer into its loading state, so the load that follows is
        // also held to the 1.5 second minimum.
        this.mRefreshStartTime = System.currentTimeMillis();
        lvOrder.setFooterLoading();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancels only the tagged remove or receive request; list loads already in flight keep
        // running.
        mQueue.cancelAll(VOLLEY_TAG);
    }

    /**
     * Adapter row buttons come here. Cancel opens a separate screen, while delete and finish share
     * handleItemButtonClick with type 0 or 1.
     */
    private class OnItemButtonClickListener implements AdapterMallOrderList.OnOrderItemButtonClickListener {

        @Override
        public void cancelItem(ItemOrder itemOrder) {
            ActivityMallOrderCancel.redirectToActivity(mActivity, itemOrder.storeId, itemOrder.orderId);
        }

        @Override
        public void deleteItem(ItemOrder itemOrder) {
            handleItemButtonClick(0, itemOrder);
        }

        @Override
        public void finishItem(ItemOrder itemOrder) {
            handleItemButtonClick(1, itemOrder);
        }
    }

    /**
     * Shows the wait dialog and posts the store and order ids to the endpoint chosen by type: 0
     * removes the order and 1 marks it received.
     */
    private void handleItemButtonClick(int type, final ItemOrder itemOrder) {
        dialogWait.show();
        final String url;
        switch (type) {
            case 0:
                url = Constant.ROOT_URL + "app/shop/order/remove";
                break;
            case 1:
                url = Constant.ROOT_URL + "app/shop/order/receive";
                break;
            default:
                url = Constant.ROOT_URL;
                break;
        }
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mStoreId));
        params.put("orderId", String.valueOf(itemOrder.orderId));
        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase itemResponse = ItemResponseBase.parse(response);
                    if (itemResponse.cn == 0) {
                        // On success, the first page of this tab is reloaded so the changed order
                        // moves or disappears.
                        getDataFromServer(false);
                        ToastUtils.show(R.string.toast_mall_order_list_success);
                    } else {
                        // When cn is not 0, the server's own message is shown instead of the
                        // generic failure text.
                        ToastUtils.show(itemResponse.message);
                    }
                } catch (JSONException e) {
                    ToastUtils.show(R.string.toast_mall_order_list_fail);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_mall_order_list_fail);
            }
        }, VOLLEY_TAG);
    }

    /**
     * 发送延时消息
     *
     * @param what 消息类型
     */
    private void sendHandlerMSGWithDelay(int what) {
        // Elapsed time since the last refresh or footer click. The delay is recomputed from a
        // fresh clock reading: a reply 400 ms after a refresh waits about 1500 - 400 = 1100 ms,
        // and one after 1500 ms is sent at once.
        long currentTime = System.currentTimeMillis() - mRefreshStartTime;
        if (currentTime <= 1500) {
            mHandler.sendEmptyMessageDelayed(what, 1500 - (System.currentTimeMillis() - mRefreshStartTime));
        } else {
            mHandler.sendEmptyMessage(what);
        }
    }
}
