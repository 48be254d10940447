/*
 * Shows one page of system training plans for one of four tags, chosen by the pager position given
 * to getFragment. On creation it first fills the list from any cached JSON for that tag, then asks
 * the server for the first page. Pull-to-refresh repeats that first-page request, while reaching
 * the end of the list or tapping the footer asks for the next page, starting at the adapter's
 * current count. Cache and network callbacks only parse into mItems and send message codes to
 * mHandler, which updates the spinner, the adapter and the footer's has-more flag. Server results
 * are held back until at least 1500 ms after the request began, so the spinner stays visible for
 * at least that long.
 */
package cn.privatra.app.plan.fragment;

import android.annotation.SuppressLint;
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
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.plan.activity.ActivitySystemPlan;
import cn.privatra.app.plan.adapter.AdapterSystemPlanList;
import cn.privatra.app.plan.model.ItemPlan;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentSystemPlanPager extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, FooterListView.OnLoadMoreListener {

    /**
     * Key under which the pager position travels in the fragment arguments; getFragment writes it
     * and initVariable reads it back.
     */
    private static final String ARGS_POSITION = "args_position";
    private static final String DB_CACHE_KEY = "system_plan_list";

    /**
     * Message codes for mHandler: first-page success and failure, next-page success and failure,
     * and showing the refresh spinner.
     */
    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;
    private static final int MSG_GET_MORE_DATA_SUCCESS = 1003;
    private static final int MSG_GET_MORE_DATA_FAIL = 1004;
    private static final int MSG_SHOW_SWIPE = 1005;
    /**
     * Tag sent with each request, indexed by mPosition, so positions must lie in 0 to 3; any other
     * position throws ArrayIndexOutOfBoundsException in getDataFromServer.
     */
    private String[] PLAN_TAG = new String[]{
            "减脂",
            "增肌",
            "塑身",
            "健康"
    };

    private ActivitySystemPlan mActivity;
    private View mView;
    private RequestQueue mQueue;
    /**
     * Time the current request or spinner display began; sendHandlerMSGWithDelay measures its 1500
     * ms minimum from here.
     */
    private long mRefreshStartTime;

    private SwipeRefreshLayout swipe;
    private FooterListView mListView;
    /**
     * Page size sent as limit, and also the base of the has-more test: with 30, a page must hold
     * more than 15 items for more to be offered.
     */
    private int mDefaultLoadCount = 30;
    private List<ItemPlan> mItems;
    private AdapterSystemPlanList mAdapter;
    private int mPosition;

    /**
     * Keeping the position in the arguments bundle lets the fragment read it again when the system
     * recreates it.
     */
    public static FragmentSystemPlanPager getFragment(int position) {
        FragmentSystemPlanPager f = new FragmentSystemPlanPager();
        Bundle b = new Bundle();
        b.putInt(ARGS_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_system_plan_pager, null);
        // Order matters: initVariable builds the list and adapter that initView attaches, the
        // listeners need those views, and bindData needs all of it.
        initVariable();
        initView();
        initListener();
        bindData();

        return mView;
    }

    private void initVariable() {
        mActivity = (ActivitySystemPlan) getActivity();
        mItems = new ArrayList<>();
        mQueue = mActivity.getRequestQueue();
        mPosition = getArguments().getInt(ARGS_POSITION);
        mAdapter = new AdapterSystemPlanList(mActivity, mQueue, mItems);
    }

    private void initView() {
        mListView = (FooterListView) mView.findViewById(R.id.lv_add_plan_pager);
        mListView.setAdapter(mAdapter);
        mListView.setTag(mPosition);
        swipe = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_add_plan_pager);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        mListView.initVariable(mDefaultLoadCount, 3, this, swipe);
    }

    private void initListener() {
        mListView.setOnItemClickListener(this);
        swipe.setOnRefreshListener(this);
    }

    private void bindData() {
        // Cache is asked first so an earlier response can fill the list while the server request
        // is still running.
        getDataFromCache();
        getDataFromServer(false);
    }



    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    swipe.setRefreshing(false);
                    mAdapter.notifyDataSetChanged(mItems);
                    // A first page replaces the adapter's contents; has-more is set only when that
                    // page came back more than half full.
                    mListView.setHasMore(mItems.size() > mDefaultLoadCount / 2);
                    break;
                case MSG_GET_DATA_FAIL:
                    ToastUtils.show(R.string.toast_load_error);
                    swipe.setRefreshing(false);
                    break;
                case MSG_GET_MORE_DATA_SUCCESS:
                    swipe.setRefreshing(false);
                    // mItems holds only the newly fetched page here, because onSuccess replaced
                    // it, so the has-more test looks at that page alone.
                    mListView.setHasMore(mItems.size() > mDefaultLoadCount / 2);
                    mAdapter.notifyDataSetChangedMore(mItems);
                    break;
                case MSG_GET_MORE_DATA_FAIL:
                    swipe.setRefreshing(false);
                    // On failure mItems was not replaced, so the rows already shown stay as they
                    // were and only the footer changes state.
                    mListView.setLoadError();
                    break;
                case MSG_SHOW_SWIPE:
                    swipe.setRefreshing(true);
                    // Restarts the timer when the spinner actually appears, which happens after
                    // getDataFromServer has returned, because the message waits in the queue.
                    mRefreshStartTime = System.currentTimeMillis();
                    break;
            }
        }
    };

    /**
     * Cached text is a raw server response saved by an earlier successful first-page load; a parse
     * error is printed and ignored, and the list waits for the server.
     */
    private void getDataFromCache() {
        // Key includes the position, so position 2 reads system_plan_list2 and each tag keeps its
        // own cache entry.
        DBCacheUtils.getData(DB_CACHE_KEY + mPosition, new GetDbData() {
            @Override
            public void getData(String data) {
                if (data != null && !data.isEmpty()) {
                    try {
                        ItemResponseBase response = ItemResponseBase.parse(data);
                        mItems = ItemPlan.parseSystemPlanList(response.data);
                        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromServer(final boolean isLoadMore) {
        // Spinner is shown only for a first-page load while mItems is still empty; a pull-down
        // refresh already shows it, and a list filled from cache does not need it.
        if (!isLoadMore && mItems.size() == 0) {
            mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
        }
        mRefreshStartTime = System.currentTimeMillis();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        if (isLoadMore) {
            // Next page starts at the number of rows already in the adapter, so 30 rows shown
            // gives start=30.
            params.put("start", "" + mAdapter.getCount());
        } else {
            params.put("start", "0");
        }
        params.put("limit", "" + mDefaultLoadCount);
        params.put("tag", "" + PLAN_TAG[mPosition]);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/plans/get-system-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase result = ItemResponseBase.parse(response);
                    // A cn of 0 means success; any other code, like a parse exception, falls
                    // through to the failure message below.
                    if (result.cn == 0) {
                        mItems = ItemPlan.parseSystemPlanList(result.data);
                        if (isLoadMore) {
                            sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_SUCCESS);
                        } else {
                            sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                            // Only first-page responses are cached, as raw text, so
                            // getDataFromCache can later parse them the same way.
                            DBCacheUtils.saveData(DB_CACHE_KEY + mPosition, response);
                        }
                        // Return skips the failure message that follows the try block.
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
    public void onRefresh() {
        getDataFromServer(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the list position to an adapter index by removing header rows: with one header,
        // tapped row 3 is adapter item 2.
        position -= mListView.getHeaderViewsCount();
        mAdapter.changeItemMenuStatus(mListView, view, position);
    }

    @Override
    public void onLoadMore() {
        getDataFromServer(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // Footer taps ask for the next page whatever status the footer reports.
        getDataFromServer(true);
    }

    /**
     * Delivers msg no sooner than 1500 ms after mRefreshStartTime: a response after 400 ms waits
     * another 1100 ms, and one after 2000 ms is sent at once.
     */
    private void sendHandlerMSGWithDelay(int msg) {
        if (System.currentTimeMillis() - mRefreshStartTime > 1500) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, 1500 - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
