/*
 * Shows a paged list of members and returns the one the user taps to the caller, with the
 * RESULT_OK code and the INTENT_ITEM extra. With empty search text it loads the full member list;
 * with text it calls the search endpoint and sends the text as "realname". Both the first-page
 * request and the load-more request share one Volley tag, so each new request cancels the one
 * still in flight. Their callbacks only parse the reply into mItems and post a message to
 * mHandler, which then updates the adapter, the footer and the empty view. First-page results
 * started by a pull-to-refresh are held back until the refresh spinner has been shown for at least
 * one second.
 */
package cn.privatra.app.order.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.adapter.AdapterMembersSearch;
import cn.privatra.app.order.model.ItemScheduleVipUser;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityScheduleAddChooseMember extends BaseActivity implements View.OnClickListener, FooterListView.OnLoadMoreListener,
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, TextWatcher,
        TextView.OnEditorActionListener {

    /**
     * Both list requests use this tag, so cancelAll in either method drops the other's pending
     * reply as well.
     */
    private static final String VOLLEY_TAG = "volley_tag_members_search";//网络请求tag
    private static final int MSG_DEFAULT_LOAD_COUNT = 20;//默认加载条数

    private final int MSG_GET_DATA_SUCCESS = 1001;
    private final int MSG_GET_DATA_FAIL = 1002;
    private final int MSG_GET_MORE_DATA_SUCCESS = 1003;
    private final int MSG_GET_MORE_DATA_FAIL = 1004;

    private Activity mActivity;
    private RequestQueue mQueue;

    private View ivBack;
    private EditText etSearch;
    private View initStatusSearchView;
    private SwipeRefreshLayout swipe;
    private FooterListView mListView;
    private ImageView ivSearchIcon;
    private ImageView ivSearchCancelIcon;

    private View layEmpty;

    /**
     * Each successful reply replaces this list with only the page it received; the adapter holds
     * what is shown.
     */
    private List<ItemScheduleVipUser> mItems;
    private AdapterMembersSearch mAdapter;

    private String mKeyWord;
    /**
     * Stays 0 until the first pull-to-refresh, so searches started by typing or by the first load
     * count as far past the one-second wait and post at once.
     */
    private long mRefreshStartTime;

    /**
     * Handles the results of both requests: a first page replaces the adapter data, a further page
     * is added to it, and a failure either shows a toast or marks the footer as failed.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS: {
                    swipe.setRefreshing(false);
                    // Also stops the refresh spinner first, whether the load came from a pull or
                    // from typing.
                    mAdapter.notifyChangeData(mItems);
                    checkIsEmptyPage();
                }
                break;

                case MSG_GET_DATA_FAIL: {
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_data_load_get_data_fail);
                }
                break;

                case MSG_GET_MORE_DATA_SUCCESS: {
                    mAdapter.notifyMoreData(mItems);
                    checkIsEmptyPage();
                }
                break;

                case MSG_GET_MORE_DATA_FAIL: {
                    // A failed load-more only marks the footer; the rows already shown stay.
                    mListView.setLoadError();
                }
                break;

            }
        }
    };

    public static void redirectToActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ActivityScheduleAddChooseMember.class), requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_add_choose_member);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mItems = new ArrayList<>();
        mAdapter = new AdapterMembersSearch(mActivity, mItems);
    }

    private void initView() {
        TitleView titleView = (TitleView) findViewById(R.id.lay_title);
        ivBack = titleView.getBackButton();
        etSearch = (EditText) findViewById(R.id.et_search);
        initStatusSearchView = findViewById(R.id.ry_init_search_status);
        ivSearchIcon = (ImageView) findViewById(R.id.iv_coach_search_icon);
        ivSearchCancelIcon = (ImageView) findViewById(R.id.iv_coach_search_cancel_icon);
        layEmpty = findViewById(R.id.lay_members_search_empty);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_members_search);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        mListView = (FooterListView) findViewById(R.id.lv_members_search);
        // The 20 here matches the "limit" sent with every request.
        mListView.initVariable(MSG_DEFAULT_LOAD_COUNT, 5, this, swipe);
        mListView.setAdapter(mAdapter);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        etSearch.setOnEditorActionListener(this);
        etSearch.addTextChangedListener(this);
        swipe.setOnRefreshListener(this);
        mListView.setOnItemClickListener(this);
        initStatusSearchView.setOnClickListener(this);
        ivSearchCancelIcon.setOnClickListener(this);
    }

    private void bindData() {
        searchMembersFromServer();
    }

    private void checkIsEmptyPage() {
        // "More" is offered only when the latest page has over 10 entries: a page of 20 keeps
        // loading on, a page of 8 stops it.
        if (mItems.size() > 10) {
            mListView.setHasMore(true);
        } else {
            mListView.setHasMore(false);
        }
        // The empty view is chosen from the adapter count, not from the latest page, so a short
        // last page still keeps the list visible.
        if (mAdapter.getCount() == 0) {
            swipe.setVisibility(View.GONE);
            layEmpty.setVisibility(View.VISIBLE);
        } else {
            swipe.setVisibility(View.VISIBLE);
            layEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * 从服务器获取 获取老用户的列表数据
     */
    private void searchMembersFromServer() {
        // Cancels any reply still pending under the shared tag, so a reply for older search text
        // cannot overwrite the newer one.
        mQueue.cancelAll(VOLLEY_TAG);
        HashMap<String, String> httpParams = VolleyUtils.getBaseHttpParams();
        // Empty or null text selects the plain member list; any text selects the search endpoint
        // and is sent as "realname".
        final boolean isSearchMember = !TextUtils.isEmpty(mKeyWord);
        String url;
        // Always asks for the first 20 rows; paging on from there is done by
        // getMoreMembersDataFromServer.
        httpParams.put("start", "0");
        httpParams.put("limit", "20");
        if (isSearchMember) {//搜索
            httpParams.put("realname", mKeyWord);
            url = "app/club/coache/search-vip-user";
        } else {//没有搜索
            url = "app/club/coache/get-coach-vip-user-list";
        }
        VolleyUtils.post(mQueue, Constant.ROOT_URL + url, httpParams,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase.parse(response);
                            if (base.cn == 0) {
                                // On success, the whole list is replaced with the first page. If
                                // cn is not 0 or parsing fails, the failure message is sent.
                                mItems = ItemScheduleVipUser.parseList(base.data, isSearchMember);
                                sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                            } else {
                                sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                    }
                }, VOLLEY_TAG);
    }

    /**
     * 从服务器获取 获取老用户的列表数据
     */
    private void getMoreMembersDataFromServer() {
        mQueue.cancelAll(VOLLEY_TAG);
        final boolean isSearchMember = !TextUtils.isEmpty(mKeyWord);
        HashMap<String, String> httpParams = VolleyUtils.getBaseHttpParams();
        String url;
        // Continues after the rows shown: with 20 rows in the adapter, the next request starts at
        // 20.
        httpParams.put("start", "" + mAdapter.getCount());
        httpParams.put("limit", "20");
        if (isSearchMember) {//搜索
            httpParams.put("realname", mKeyWord);
            url = "app/club/coache/search-vip-user";
        } else {//没有搜索
            url = "app/club/coache/get-coach-vip-user-list";
        }
        VolleyUtils.post(mQueue, Constant.ROOT_URL + url, httpParams,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase.parse(response);
                            if (base.cn == 0) {
                                // mItems now holds only the new page, which the handler passes to
                                // notifyMoreData to add after the shown rows.
                                mItems = ItemScheduleVipUser.parseList(base.data, isSearchMember);
                                // Load-more results are posted at once, with no one-second wait.
                                mHandler.sendEmptyMessage(MSG_GET_MORE_DATA_SUCCESS);
                            } else {
                                mHandler.sendEmptyMessage(MSG_GET_MORE_DATA_FAIL);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(MSG_GET_MORE_DATA_FAIL);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        mHandler.sendEmptyMessage(MSG_GET_MORE_DATA_FAIL);
                    }
                }, VOLLEY_TAG);
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == initStatusSearchView) {
            initStatusSearchView.setVisibility(View.GONE);
            ivSearchCancelIcon.setVisibility(View.VISIBLE);
            ivSearchIcon.setVisibility(View.VISIBLE);
            etSearch.setVisibility(View.VISIBLE);
            // Clearing the text goes through the TextWatcher, so the search starts again with an
            // empty keyword and reloads the full list.
            etSearch.setText("");
            initStatusSearchView.setFocusable(false);
            etSearch.setEnabled(true);
            etSearch.requestFocus();
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the keyboard at once for the field that has just been focused.
            imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
        } else if (v == ivSearchCancelIcon) {
            initStatusSearchView.setVisibility(View.VISIBLE);
            ivSearchCancelIcon.setVisibility(View.GONE);
            ivSearchIcon.setVisibility(View.GONE);
            etSearch.setVisibility(View.GONE);
            // Hides the search field and clears its text, which reloads the unfiltered list.
            etSearch.setText("");
        }
    }

    @Override
    public void onLoadMore() {
        getMoreMembersDataFromServer();
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // Only switches the footer to its loading state; a footer that is already loading is left
        // as it is.
        if (status != FooterListView.FooterStatus.LOADING) {
            mListView.setFooterLoading();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every edit; each call cancels the previous request through the shared tag, so
        // only the latest text's reply is shown.
        mKeyWord = etSearch.getText().toString();
        searchMembersFromServer();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The Done key repeats the search for the current text and consumes the event; other
        // actions return false so the default handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {//点击完成后搜索
            mKeyWord = etSearch.getText().toString();
            searchMembersFromServer();
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped member goes back to ActivityScheduleAdd.onActivityResult, which reads it from
        // the INTENT_ITEM extra.
        ItemScheduleVipUser item = mAdapter.getItem(position);
        Intent intent = new Intent();
        intent.putExtra(ActivityScheduleAdd.INTENT_ITEM, item);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    //每次刷新数据
    @Override
    public void onRefresh() {
        // Stamps the start of the spinner so sendHandlerMSGWithDelay can hold the result back
        // until one second has passed.
        mRefreshStartTime = System.currentTimeMillis();
        searchMembersFromServer();
    }

    // 刷新动画至少显示一秒
    private void sendHandlerMSGWithDelay(int msg) {
        // Posts at once after more than 1000 ms; otherwise it waits for the rest, so a reply 300
        // ms after the pull is delayed by 700 ms.
        int DELAY_MILLIS = 1000;
        if (System.currentTimeMillis() - mRefreshStartTime > 1000) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, DELAY_MILLIS -
                    (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
