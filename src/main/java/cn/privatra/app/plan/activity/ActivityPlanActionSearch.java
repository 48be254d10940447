/*
 * Searches actions by keyword on the server and lets the user pick one, returning it with
 * RESULT_OK under "intent_item", or returning RESULT_MAKE_ACTION when the footer row is tapped.
 * Each text change starts a fresh first-page query, and scrolling to the end asks for the next
 * page starting at the adapter's current count. Replies go through sendHandlerMSGWithDelay to
 * mHandler, which updates the list and spinner; mItems carries the latest parsed page from the
 * reply to the handler. Tapping a row opens DialogActionDetail, and confirming it returns the
 * tapped item.
 */
package cn.privatra.app.plan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.plan.adapter.AdapterPlanActionList;
import cn.privatra.app.plan.model.ItemAction;
import cn.privatra.app.plan.widget.actionimagedownload.DialogActionDetail;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityPlanActionSearch extends BaseActivity implements
        View.OnClickListener,
        AdapterPlanActionList.OnAddButtonClickListener,
        AdapterView.OnItemClickListener,
        TextWatcher,
        FooterListView.OnLoadMoreListener,
        SwipeRefreshLayout.OnRefreshListener,
        DialogActionDetail.OnConfirmClick {

    private static final String INTENT_ITEM = "intent_item";
    /**
     * A custom result code; the caller reacts to it by opening the make-action screen itself.
     */
    public static final int RESULT_MAKE_ACTION = 5001; //需跳转到制作动作界面 方便上一层统一处理

    private Activity mActivity;
    private RequestQueue mQueue;

    private View layBack;
    private EditText etSearch;
    private View layClear;
    private SwipeRefreshLayout swipe;
    private FooterListView mListView;
    private TextView tvFooter;

    /**
     * Replaced by each parsed reply, so it holds only the latest page; the handler passes it to
     * the adapter.
     */
    private List<ItemAction> mItems;
    private AdapterPlanActionList mAdapter;
    private DialogActionDetail dialogAction;

    /**
     * Start of the last pull-to-refresh; sendHandlerMSGWithDelay measures the one-second minimum
     * from it.
     */
    private long mRefreshStartTime;

    /**
     * Message codes from the network callbacks to mHandler; first-page and load-more replies are
     * handled differently.
     */
    private static final int MSG_GET_DATA_SUCCESS = 1001; //普通刷新成功
    private static final int MSG_GET_DATA_FAIL = 1002; //普通刷新失败
    private static final int MSG_GET_MORE_DATA_SUCCESS = 1003; //加载更多成功
    private static final int MSG_GET_MORE_DATA_FAIL = 1004; //加载更多失败

    public static void redirectToActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ActivityPlanActionSearch.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_action_search);
        initVariable();
        initView();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog exists only after the first row tap, so lifecycle calls are forwarded only
        // once it has been created.
        if (dialogAction != null) {
            dialogAction.resume();
        }
    }

    @Override
    protected void onPause() {
        if (dialogAction != null) {
            dialogAction.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue, which the detail dialog also uses.
        mQueue.stop();
        super.onDestroy();
    }

    //=============================================================================== 常规函数 调用位置保持与 Activity 的声明周期一致

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);

        mItems = new ArrayList<>();
        // This activity is the adapter's add-button listener, so tapping add on a row returns that
        // item without the dialog.
        mAdapter = new AdapterPlanActionList(mActivity, this);
    }

    private void initView() {
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();

        etSearch = (EditText) findViewById(R.id.et_plan_action_search);
        layClear = findViewById(R.id.lay_plan_action_search_clear);

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_action_search);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        // Pull-to-refresh is off; the spinner is still shown by startSearch and hidden by the
        // handler.
        swipe.setEnabled(false); //不需要下拉刷新

        mListView = (FooterListView) findViewById(R.id.lv_action_search);
        mListView.initVariable(mDefaultLoadCount, 3, this, swipe);
        View view = View.inflate(mActivity, R.layout.view_plan_action_list_footer, null);
        tvFooter = (TextView) view.findViewById(R.id.tv_action_list_footer_no_result);
        // The footer holds the no-result text and sits at position mAdapter.getCount(), which
        // onItemClick treats as the make-action button.
        mListView.addFooterView(view);
        mListView.setAdapter(mAdapter);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        etSearch.addTextChangedListener(this);
        layClear.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        swipe.setOnRefreshListener(this);
    }

    private void startSearch() {
        String keyword = etSearch.getText().toString();
        // Empty text, as after the clear button, keeps the old keyword and results and sends no
        // request.
        if (!TextUtils.isEmpty(keyword)) {
            mKeyWord = keyword;
            swipe.setRefreshing(true); //显示旋转
            getDataFromServer(false);
        }
    }

    private String mKeyWord = "";
    private int mDefaultLoadCount = 20;

    private static final String VOLLEY_TAG = "volley_tag_plan_action_search"; //用于取消网络请求

    private void getDataFromServer(final boolean isLoadMore) {
        // Dropping requests still pending under this tag means fast typing only gets the reply for
        // the latest keyword.
        mQueue.cancelAll(VOLLEY_TAG); //取消频繁请求网络
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("title", mKeyWord);

        if (isLoadMore) { //加载更多
            // The next page starts after the rows already shown; with 20 rows shown it sends
            // start=20, limit=20.
            params.put("start", mAdapter.getCount() + "");
            params.put("limit", mDefaultLoadCount + "");
        } else { //默认刷新
            params.put("start", "0");
            params.put("limit", mDefaultLoadCount + "");
        }

        params.put("type", 0 + ""); //默认 0
        params.put("title", mKeyWord);

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/customplan/get-motion-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                    // Parsed from the response's data section using the three group keys.
                    mItems = ItemAction.parseList(itemResponseBase.data, new String[]{"noweapon", "weapon", "mymotion"});
                    if (isLoadMore) {
                        sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_SUCCESS);
                    } else {
                        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                    }
                    // With a page size of 20, a reply of 10 or fewer items marks that no further
                    // pages are expected; 11 or more leaves load-more on.
                    if (mItems.size() <= mDefaultLoadCount / 2) { //没了
                        mListView.setHasMore(false);
                    } else {
                        mListView.setHasMore(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (isLoadMore) {
                        sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_FAIL);
                    } else {
                        sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Network errors lead to the same fail messages as parse errors.
                if (isLoadMore) {
                    sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_FAIL);
                } else {
                    sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                }
            }
        }, VOLLEY_TAG);
    }

    //=============================================================================== 常规内容

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layClear) {
            // Clearing fires afterTextChanged, but startSearch ignores empty text, so the last
            // results stay on screen.
            etSearch.setText("");
        }
    }

    @Override
    public void onClick(ItemAction itemAction) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_ITEM, itemAction);
        setResult(RESULT_OK, intent);
        finish();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    swipe.setRefreshing(false);
                    // A first-page reply replaces the rows and shows the no-result text only when
                    // it is empty.
                    mAdapter.notifyDataSetChanged(mItems);
                    if (mItems.size() == 0) {
                        tvFooter.setVisibility(View.VISIBLE);
                    } else {
                        tvFooter.setVisibility(View.GONE);
                    }
                    break;
                case MSG_GET_DATA_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_network_error);
                    break;
                case MSG_GET_MORE_DATA_SUCCESS:
                    swipe.setRefreshing(false);
                    // Load-more hands only the new page to notifyDataSetChangedMore.
                    mAdapter.notifyDataSetChangedMore(mItems);
                    break;
                case MSG_GET_MORE_DATA_FAIL:
                    swipe.setRefreshing(false);
                    mListView.setLoadError(); //第二页或更多失败
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer(false); //不是 加载更多
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions below getCount are actions; the position equal to it is the footer added in
        // initView.
        if (position < mAdapter.getCount()) { //显示详情
            if (dialogAction == null) { //第一次进入需要新建
                // Built once and reused for later taps; it shares this screen's request queue.
                dialogAction = new DialogActionDetail(mActivity, mQueue, DialogActionDetail.TYPE_PLAN_ACTION_LIST);
                dialogAction.setOnConfirmClick(this);
            }
            // Kept so onConfirmClick can return the item the dialog was shown for.
            mClickedItem = mAdapter.getItem(position);
            dialogAction.startShowAction(mClickedItem);
        } else if (position == mAdapter.getCount()) { //点击底部的按钮
            // No item is returned; the caller handles this code by opening the make-action screen.
            setResult(RESULT_MAKE_ACTION);
            finish();
        }
    }

    private ItemAction mClickedItem;

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit, even a single typed character, starts a new first-page search.
        startSearch();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onLoadMore() { //滑动自动加载
        getDataFromServer(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus footerStatus) {
        // A tap on the footer while it is not loading switches it to the loading state.
        if (footerStatus != FooterListView.FooterStatus.LOADING) {
            mListView.setFooterLoading();
        }
    }

    @Override
    public void onConfirmClick() {
        Intent intent = new Intent();
        // mClickedItem is the item last shown in the dialog, set in onItemClick.
        intent.putExtra(INTENT_ITEM, mClickedItem);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Keeps the spinner up for at least one second after mRefreshStartTime. A reply 300 ms after
     * it is delayed 700 ms; one after 1500 ms is sent at once.
     */
    private void sendHandlerMSGWithDelay(int what) {
        if (System.currentTimeMillis() - mRefreshStartTime > 1000) { //超过1秒了
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, 1000 - (System.currentTimeMillis() - mRefreshStartTime)); //补足缺省
        }
    }

}
