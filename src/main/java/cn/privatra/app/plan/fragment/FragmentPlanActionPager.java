/*
 * Shows one tab of the plan's action list, a FooterListView of actions filled from cached and
 * server pages for the tab's position. The position read from the arguments picks both the server
 * type id and the name used for parsing; position 2, whose type id is 3, skips the cache. Every
 * load posts to mHandler through sendHandlerMSGWithDelay, and the handler updates the spinner and
 * the adapter, while the reply callback itself turns paging on or off. Tapping an action opens a
 * reused DialogActionDetail, whose confirm hands the tapped item to the host activity; tapping the
 * trailing footer row opens ActivityMakeAction.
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
import cn.privatra.app.plan.activity.ActivityMakeAction;
import cn.privatra.app.plan.activity.ActivityPlanActionList;
import cn.privatra.app.plan.adapter.AdapterPlanActionList;
import cn.privatra.app.plan.model.ItemAction;
import cn.privatra.app.plan.widget.actionimagedownload.DialogActionDetail;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * @Description: Plan 动作页面的其中一个
 * @PackageName: cn.privatra.app.plan.fragment
 */
public class FragmentPlanActionPager extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,
        FooterListView.OnLoadMoreListener, DialogActionDetail.OnConfirmClick {
    private static final String ARGS_POSITION = "args_position";
    /**
     * The tab position is appended to this key, giving each tab its own cached reply.
     */
    private static final String DB_CACHE_KEY = "DB_CACHE_plan_action_page_dk3";
    private static final String[] TYPE_NAME = new String[]{"noweapon", "weapon", "mymotion"}; //无器械、有器械、我的动作
    /**
     * Runs parallel to TYPE_NAME and is indexed by mPosition, so mPosition must be 0, 1 or 2. Id 3
     * marks the one tab that is never read from the cache.
     */
    private static final int[] TYPE_ID = new int[]{2, 1, 3}; //无器械、有器械、我的动作

    private ActivityPlanActionList mActivity;
    private AdapterPlanActionList mAdapter;
    private RequestQueue mQueue;
    private List<ItemAction> mItems;

    private View mView;
    private FooterListView mListView;
    private SwipeRefreshLayout swipe;
    private DialogActionDetail dialogAction;
    /**
     * Held between the tap and the dialog's confirm callback, which forwards it to the activity.
     */
    private ItemAction mClickedItem;

    private final int MSG_GET_DATA_SUCCESS = 1001;
    private final int MSG_GET_DATA_FAIL = 1002;
    private final int MSG_GET_MORE_DATA_SUCCESS = 1003;
    private final int MSG_GET_MORE_DATA_FAIL = 1004;

    private int mDefaultLoadCount = 20; //默认加载条目
    /**
     * Stays 0 until the first pull-to-refresh, so earlier results are posted with no delay.
     */
    private long mRefreshStartTime; //刷新开始时间

    private int mPosition; //该 Fragment 代表的位置

    /**
     * Stores the position in the arguments, and initVariable reads it back to index TYPE_NAME and
     * TYPE_ID.
     */
    public static FragmentPlanActionPager getFragment(int pos) {
        FragmentPlanActionPager mInstance = new FragmentPlanActionPager();
        Bundle b = new Bundle();
        b.putInt(ARGS_POSITION, pos);
        mInstance.setArguments(b);
        return mInstance;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_plan_action_pager, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        // The host must be an ActivityPlanActionList; it supplies both the request queue and the
        // adapter's add-button listener.
        mActivity = (ActivityPlanActionList) getActivity();
        mQueue = mActivity.getRequestQueue();
        mPosition = getArguments().getInt(ARGS_POSITION); //获取该Fragment的位置
        mAdapter = new AdapterPlanActionList(mActivity, mActivity.getOnAddButtonClickListener());
        mItems = new ArrayList<ItemAction>();
    }

    private void initView() {
        swipe = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_action_pager);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);

        mListView = (FooterListView) mView.findViewById(R.id.lv_action_pager);
        mListView.setTag(mPosition);
        mListView.initVariable(mDefaultLoadCount, 3, this, swipe);
        // The footer row sits at list position getCount(), which onItemClick uses to tell it apart
        // from the action rows.
        mListView.addFooterView(View.inflate(mActivity, R.layout.view_plan_action_list_footer, null));
        mListView.setAdapter(mAdapter);
    }

    private void initListener() {
        mListView.setOnItemClickListener(this);
        swipe.setOnRefreshListener(this);
    }

    private void bindData() {
        // The tab with type id 3 loads only from the server.
        if (TYPE_ID[mPosition] != 3) {
            getDataFromCache();
        }
        getDataFromServer(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (dialogAction != null) {
            // The dialog receives lifecycle changes only once it exists, that is, after the first
            // item tap.
            dialogAction.resume();
        }
    }

    @Override
    public void onPause() {
        if (dialogAction != null) {
            dialogAction.pause();
        }
        super.onPause();
    }

    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE_KEY + mPosition, new GetDbData() {
            @Override
            public void getData(String data) {
                if (data == null || data.isEmpty()) return;
                try {
                    ItemResponseBase response = ItemResponseBase.parse(data);
                    if (response.cn == 0) {
                        mItems = ItemAction.parseList(response.data, TYPE_NAME[mPosition]);
                        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getDataFromServer(final boolean isLoadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        if (isLoadMore) {
            // The next page starts after the rows the adapter already holds, so 20 loaded rows ask
            // for start=20, limit=20.
            params.put("start", mAdapter.getCount() + "");
            params.put("limit", mDefaultLoadCount + "");
        } else {
            params.put("start", "0");
            params.put("limit", mDefaultLoadCount + "");
        }
        params.put("type", TYPE_ID[mPosition]+"");
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/customplan/get-motion-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    // A non-zero response code is treated as a failure, as in the cache path.
                    if (responseBase.cn != 0) {
                        if (isLoadMore) { //加载更多
                            sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_FAIL);
                        } else {
                            sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL); //刷新
                        }
                        return;
                    }
                    mItems = ItemAction.parseList(responseBase.data, TYPE_NAME[mPosition]);
                    if (isLoadMore) { //加载更多
                        sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_SUCCESS);
                    } else { //刷新
                        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                        // Only first-page replies are cached, and each tab has its own entry.
                        DBCacheUtils.saveData(DB_CACHE_KEY + mPosition, response);
                    }

                    /**判断是继续还是还需要加载下一页*/
                    if (mItems.size() <= mDefaultLoadCount / 2) {
                        mListView.setHasMore(false);
                    } else {
                        mListView.setHasMore(true);
                    }

                } catch (JSONException e) {
                    sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                    if (isLoadMore) { //加载更多
                        sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_FAIL);
                    } else {
                        sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL); //刷新
                    }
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
                    break;
                case MSG_GET_DATA_FAIL: // 刷新失败
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_load_error);
                    break;
                case MSG_GET_MORE_DATA_SUCCESS: // 更多的异步任务结束
                    swipe.setRefreshing(false);
                    mAdapter.notifyDataSetChangedMore(mItems);
                    break;
                case MSG_GET_MORE_DATA_FAIL: // 更多的异步任务出错
                    // A failed page load stops the spinner and puts the list footer into its error
                    // state.
                    swipe.setRefreshing(false);
                    mListView.setLoadError();
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {
        // Start time for the 1000 ms minimum spinner time that sendHandlerMSGWithDelay keeps.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer(false); //刷新
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions below getCount() are actions, and the position equal to getCount() is the
        // footer added in initView.
        if (position < mAdapter.getCount()) { // item 被点击
            // A single dialog is created on the first tap and reused for every later tap.
            if (dialogAction == null) {
                dialogAction = new DialogActionDetail(mActivity, mQueue, DialogActionDetail.TYPE_PLAN_ACTION_LIST); //dialog status为1
                dialogAction.setOnConfirmClick(this);
            }
            mClickedItem = mAdapter.getItem(position);
            dialogAction.startShowAction(mClickedItem);
        } else if (position == mAdapter.getCount()) { // 自定义动作 footer 条目被点击
            ActivityMakeAction.redirectToActivity(mActivity, ActivityPlanActionList.REQUEST_CODE_CREATE_ACTION);
        }
    }

    @Override
    public void onLoadMore() {
        getDataFromServer(true); //加载更多
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // A tap made while already loading does nothing, so repeated taps do not re-enter the
        // loading state.
        if (status != FooterListView.FooterStatus.LOADING)
            mListView.setFooterLoading();
    }

    private void sendHandlerMSGWithDelay(int msgWhat) {
        // Holds the result until 1000 ms after the refresh began: a reply that arrives 300 ms in
        // waits 700 ms more.
        if (System.currentTimeMillis() - mRefreshStartTime > 1000) {
            mHandler.sendEmptyMessage(msgWhat);
        } else {
            mHandler.sendEmptyMessageDelayed(msgWhat, 1000 - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }

    @Override
    public void onConfirmClick() {
        // Passes on the item tapped last, which is the one the dialog is showing.
        mActivity.onClick(mClickedItem);
    }
}
