/*
 * Provides the shared part of the paged CRM lists. A subclass sets mView, swipe, layEmpty and
 * mQueue, calls initListView, and calls refreshIfRequested in onCreateView. Its getDataFromServer
 * builds parameters with getPageParams and posts them with a ListResponseListener. The listener
 * calls parseData and reports through sendLoadResult to mHandler, which calls notifyRefreshData or
 * notifyMoreData on the main thread and then updates the footer and empty page. requestRefresh may
 * be called before the view exists; the load then waits for refreshIfRequested.
 */
package cn.privatra.app.crm.fragment;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListAdapter;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员管理等页面里下拉刷新、加载更多的分页列表共用的部分：列表控件的设置、请求结果的分发、
 * 下拉刷新至少转 1500ms、空页面和“还有更多”的判断。<br/>
 * 子类找到控件后调用 initListView，自己给出接口地址、请求参数和解析方法（getDataFromServer 中用
 * ListResponseListener 接收结果）。
 */
public abstract class BaseCrmListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        FooterListView.OnLoadMoreListener {

    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;
    private static final int MSG_LOAD_MORE_SUCCESS = 102;
    private static final int MSG_LOAD_MORE_FAIL = 103;

    /**
     * Minimum time in ms between the start of a refresh and the display of its result.
     */
    private static final int DEFAULT_LOAD_TIME = 1500;
    /**
     * Page size. It is sent as limit, and half of it (10) is the threshold for "has more".
     */
    protected static final int DEFAULT_LOAD_MESSAGE_COUNT = 20;

    /**
     * Set by the subclass. It is null before the view is created and after onDestroyView, and that
     * null is how the handler and requestRefresh tell the view is missing.
     */
    protected View mView;
    protected SwipeRefreshLayout swipe;
    protected EmptyPage layEmpty;
    private FooterListView lvList;
    private ListAdapter mListAdapter;

    /**
     * Never assigned in this class; the subclass must supply it before any request.
     */
    protected RequestQueue mQueue;
    private long mRefreshTime;
    /**
     * 只有要求过加载（requestRefresh）之后才会刷新，避免页面还没被选中时就加载
     */
    private boolean mHasLoadRequest;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The view may be gone when a late reply arrives.
            if (mView == null) return;
            switch (msg.what) {
                case MSG_REFRESH_SUCCESS:
                    swipe.setRefreshing(false);
                    notifyRefreshData();
                    checkIsEmptyPage();
                    break;
                // A failed refresh keeps the current list and only shows a toast.
                case MSG_REFRESH_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_data_load_get_data_fail_please_try_again);
                    break;
                case MSG_LOAD_MORE_SUCCESS:
                    notifyMoreData();
                    checkIsEmptyPage();
                    break;
                case MSG_LOAD_MORE_FAIL:
                    lvList.setLoadError();
                    break;
            }
        }
    };

    /**
     * 请求一页数据，结果交给 ListResponseListener
     *
     * @param isRefresh true 为重新加载第一页，false 为加载更多
     */
    protected abstract void getDataFromServer(boolean isRefresh);

    /**
     * 解析服务端返回的一页数据
     *
     * @return false 时按加载失败处理
     */
    protected abstract boolean parseData(JSONObject data, boolean isRefresh) throws JSONException;

    /**
     * 重新加载得到的第一页显示到列表
     */
    protected abstract void notifyRefreshData();

    /**
     * 加载更多得到的一页追加到列表
     */
    protected abstract void notifyMoreData();

    /**
     * 最近加载到的一页的条数
     */
    protected abstract int getLoadedCount();

    /**
     * 子类在 initView 中找到 swipe、layEmpty 和列表之后调用
     *
     * @param preloadCount 距离底部还有几条时开始加载更多
     */
    protected void initListView(FooterListView listView, ListAdapter adapter, int preloadCount) {
        // swipe and layEmpty are used here, so the subclass must have set them before calling.
        lvList = listView;
        mListAdapter = adapter;
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvList.initVariable(DEFAULT_LOAD_MESSAGE_COUNT, preloadCount, this, swipe);
        lvList.setAdapter(adapter);
        layEmpty.setText(R.string.txt_data_loaded_empty_info);
        layEmpty.setVisibility(View.GONE);
        swipe.setOnRefreshListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From now on the handler drops late replies and requestRefresh only sets the flag.
        mView = null;
    }

    /**
     * 显示下拉刷新并重新加载第一页
     */
    protected void refresh() {
        // Unlike onRefresh, where the user's pull already shows the spinner, a refresh started
        // from code must turn the spinner on itself.
        swipe.setRefreshing(true);
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer(true);
    }

    /**
     * 要求加载第一页：页面已经创建时立即刷新，否则等 onCreateView 中调用 refreshIfRequested
     */
    protected void requestRefresh() {
        // The flag is never cleared, so every later refreshIfRequested, for example after the view
        // is recreated, loads again.
        mHasLoadRequest = true;
        if (mView != null) {
            refresh();
        }
    }

    /**
     * onCreateView 中调用：创建页面之前已经要求过加载时刷新
     */
    protected void refreshIfRequested() {
        if (mHasLoadRequest) {
            refresh();
        }
    }

    /**
     * 请求参数加上分页：重新加载从 0 开始，加载更多从列表已有的条数开始
     */
    protected HashMap<String, String> getPageParams(boolean isRefresh) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Example: with 40 rows in the adapter, load-more sends start=40 and limit=20.
        params.put("start", isRefresh ? "0" : String.valueOf(mListAdapter.getCount()));
        params.put("limit", String.valueOf(DEFAULT_LOAD_MESSAGE_COUNT));
        return params;
    }

    /**
     * 教练查看会员、潜在会员时的 personVip 参数，与 ActivityManageMemberList 中待办数的请求一致
     */
    protected static void putPersonVipParam(HashMap<String, String> params, ItemUser.RoleType sourceUserRole,
                                            ItemMemberListRelatedType.MemberRole targetMemberRole) {
        // A coach managing potential members sends personVip=1, and a coach managing members sends
        // 0. In any other case the parameter is not sent.
        if (ItemMemberListRelatedType.isCoachToManagePotentialMember(sourceUserRole, targetMemberRole)) {
            params.put("personVip", "1");
        } else if (ItemMemberListRelatedType.isCoachToManageMember(sourceUserRole, targetMemberRole)) {
            params.put("personVip", "0");
        }
    }

    private void checkIsEmptyPage() {
        // With a threshold of 10, a page of 10 or 20 rows keeps load-more on and a page of 9 turns
        // it off.
        lvList.setHasMore(getLoadedCount() >= DEFAULT_LOAD_MESSAGE_COUNT / 2);
        // Emptiness uses the adapter's total, so an empty load-more page on a non-empty list keeps
        // the list visible.
        showEmptyPage(mListAdapter.getCount() == 0);
    }

    protected void showEmptyPage(boolean isEmpty) {
        layEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    private void sendMsgDelay(int what) {
        // Example: a result 400 ms after the refresh started waits 1100 ms more, while a result
        // after 2000 ms is sent at once.
        if (System.currentTimeMillis() - mRefreshTime > DEFAULT_LOAD_TIME) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, DEFAULT_LOAD_TIME - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    /**
     * Only refresh results are held back by sendMsgDelay; load-more results are sent at once.
     */
    private void sendLoadResult(boolean isRefresh, boolean isSuccess) {
        if (isRefresh) {
            sendMsgDelay(isSuccess ? MSG_REFRESH_SUCCESS : MSG_REFRESH_FAIL);
        } else {
            mHandler.sendEmptyMessage(isSuccess ? MSG_LOAD_MORE_SUCCESS : MSG_LOAD_MORE_FAIL);
        }
    }

    /**
     * 接收一页数据：解析成功后显示，失败时提示服务端的信息
     */
    protected class ListResponseListener implements VolleyUtils.OnResponseListener {

        private final boolean isRefresh;

        public ListResponseListener(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        public void onSuccess(String result) {
            try {
                ItemResponseBase response = ItemResponseBase.parse(result);
                if (response.cn == 0) {
                    // When parseData returns false, the load is treated as failed, the same as a
                    // JSON error or a non-zero cn.
                    if (parseData(response.data, isRefresh)) {
                        sendLoadResult(isRefresh, true);
                        return;
                    }
                } else {
                    ToastUtils.show(response.message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendLoadResult(isRefresh, false);
        }

        @Override
        public void onError(VolleyError error) {
            sendLoadResult(isRefresh, false);
        }
    }

    @Override
    public void onRefresh() {
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer(true);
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
            lvList.setFooterLoading();
        }
    }
}
