/*
 * Shows a city's courts that match the name typed into a search box, one page at a time. Each
 * keystroke posts a recommend request, and any older tagged request is cancelled first. The Volley
 * callbacks parse the reply into mItems and post a message code to mHandler, which updates the
 * adapter, the footer and the empty page on the main thread. Load-more asks again from the
 * adapter's current count, and clearing the box cancels pending work and empties the list.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemLocation;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.gym.adapter.AdapterGymList;
import cn.privatra.app.gym.model.ItemGym;
import cn.privatra.app.common.view.TitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 球馆搜索列表页面
 */
public class ActivityGymSearchList extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, TextWatcher, FooterListView.OnLoadMoreListener {
    /**
     * 启动
     * @param context Context
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityGymSearchList.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers start this page from a Context that is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }



    /**
     * laySearchEmpty is a placeholder that a tap swaps for laySearch, the real input row.
     */
    private View laySearchEmpty;
    private View laySearch;
    private EditText etSearch;
    private View laySearchClear;
    private View layClose;

    private SwipeRefreshLayout swipeGyms;
    private EmptyPage layEmpty;
    private FooterListView lvGyms;

    private Activity mActivity;
    private AdapterGymList mAdapter;
    private List<ItemGym> mItems;
    private RequestQueue mQueue;

    /**
     * Read once in initVariable, so a city change made elsewhere is not seen until the page is
     * reopened.
     */
    private String mCity;

    /**
     * Codes the network callbacks post to mHandler: first page or load-more, each with success or
     * failure.
     */
    private final int MSG_GET_DATA_SUCCESS = 1001;
    private final int MSG_GET_DATA_FAIL = 1002;
    private final int MSG_GET_MORE_DATA_SUCCESS = 1003;
    private final int MSG_GET_MORE_DATA_FAIL = 1004;

    /**
     * Used as the request limit and, halved, as the threshold for whether more pages exist.
     */
    private int mDefaultLoadCount = 30;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    swipeGyms.setRefreshing(false);
                    mAdapter.notifyDataSetChanged(mItems);
                    // A first page with no items hides the list and shows the empty page instead.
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
                    // The test looks only at the page just parsed: with 30 per page, 16 or more
                    // items keeps load-more on, while 15 or fewer (30 / 2 = 15) turns it off.
                    lvGyms.setHasMore(mItems.size() > mDefaultLoadCount / 2);
                    mAdapter.notifyDataSetChangedMore(mItems);
                    break;
                case MSG_GET_MORE_DATA_FAIL:
                    lvGyms.setLoadError();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym_search_list);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatch threads when the page is destroyed.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterGymList(mActivity, false);
        mItems = new ArrayList<>();
        mCity = ActivityGymChooseCity.getCurrentCity();
    }

    private void initView() {
        laySearchEmpty = findViewById(R.id.lay_gym_search_list_search_empty);
        laySearch = findViewById(R.id.lay_gym_search_list_search);
        etSearch = (EditText) findViewById(R.id.et_gym_search_list_search);
        laySearchClear = findViewById(R.id.lay_gym_search_list_search_clear);
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
        // The text button the title bar returns is kept so onClick can match it by identity.
        layClose = layTitle.addTextButton(false, getString(R.string.txt_gym_search_list_close));

        swipeGyms = (SwipeRefreshLayout) findViewById(R.id.swipe_gym_search_list);
        // Pull-to-refresh is off; the spinner only shows when code sets it for a new search.
        swipeGyms.setEnabled(false);
        swipeGyms.setColorSchemeResources(R.color.gym_base_color);
        lvGyms = (FooterListView) findViewById(R.id.lv_gym_search);
        // Passes the page size and this as the load-more listener, with no swipe layout, unlike
        // the type list.
        lvGyms.initVariable(mDefaultLoadCount, 5, this, null);
        layEmpty = (EmptyPage) findViewById(R.id.lay_empty);
    }

    private void initListener() {
        layClose.setOnClickListener(this);
        laySearchEmpty.setOnClickListener(this);
        laySearchClear.setOnClickListener(this);
        etSearch.addTextChangedListener(this);
        lvGyms.setOnItemClickListener(this);
    }

    private void bindData() {
        lvGyms.setAdapter(mAdapter);
    }

    /**
     * The recommend request's parameters, which the court home sends too: a city's courts from
     * start, limit at a time, near the stored location when there is one.
     */
    static HashMap<String, String> getRecommendParams(String city, int start, int limit) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("city", city);
        params.put("start", String.valueOf(start));
        params.put("limit", String.valueOf(limit));
        ItemLocation location = SPUtils.getInstance().getLocation();
        // A zero latitude or longitude is taken as no stored location, and the coordinate is left
        // out.
        if (location.latitude != 0 && location.longitude != 0) {
            // Sent longitude first, so longitude 10.5 and latitude 20.25 give "10.5,20.25".
            params.put("coordinate", location.longitude + "," + location.latitude);
        }
        return params;
    }

    /**
     * 获取数据
     */
    private void getDataFromServer(String strSearch, final boolean isLoadMore) {
        // Cancelling by tag first means a slow reply for older text cannot land after the reply
        // for newer text.
        mQueue.cancelAll("volley_tag_gym_search");
        // A new search starts at 0, while load-more starts after what the adapter holds: with 30
        // shown, it asks start=30, limit=30.
        HashMap<String, String> params = getRecommendParams(mCity, isLoadMore ? mAdapter.getCount() : 0, mDefaultLoadCount);
        params.put("name", strSearch);
        if (!isLoadMore) {
            swipeGyms.setRefreshing(true);
        }

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/Court/Court/recommend", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase item = ItemResponseBase.parse(response);
                    // Only cn == 0 counts as success; any other code, or a JSONException, falls
                    // through to the failure message below.
                    if (item.cn == 0) {
                        // This replaces the field with the new page only.
                        mItems = ItemGym.parseList(item.data);
                        mHandler.sendEmptyMessage(isLoadMore ? MSG_GET_MORE_DATA_SUCCESS : MSG_GET_DATA_SUCCESS);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
                // Reached for a non-zero cn and after a parse error; a parse error also shows a
                // network-error toast first.
                mHandler.sendEmptyMessage(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
            }
        }, "volley_tag_gym_search");
    }



    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields set in initView.
        if (v == layClose) {
            finish();
        } else if (v == laySearchEmpty) {
            laySearchEmpty.setVisibility(View.GONE);
            laySearch.setVisibility(View.VISIBLE);
            // Focus must be set before the soft keyboard is opened on this field.
            etSearch.requestFocus();
            ScreenUtils.openSoftInput(etSearch, mActivity);
        } else if (v == laySearchClear) {
            // Emptying the text fires afterTextChanged, which cancels requests and clears the
            // list.
            etSearch.setText("");
            etSearch.clearFocus();
            ScreenUtils.closeSoftInput(mActivity);
        }
    }

    // ************************************** 搜索框回调 **************************************
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed, so text made only of spaces counts as empty and sends no request.
        String strSearch = s.toString().trim();
        if (strSearch.isEmpty()) {
            mQueue.cancelAll("volley_tag_gym_search");
            // Success messages already queued are removed so an old reply cannot refill the list
            // just cleared.
            mHandler.removeMessages(MSG_GET_DATA_SUCCESS);
            mHandler.removeMessages(MSG_GET_MORE_DATA_SUCCESS);
            swipeGyms.setRefreshing(false);
            mAdapter.notifyDataSetChanged(new ArrayList<ItemGym>());
        } else {
            getDataFromServer(strSearch, false);
        }
        // The clear button stays in the layout but is invisible while the box is empty.
        laySearchClear.setVisibility(strSearch.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    // ***************************************** 列表回调 *****************************************
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemGym item = mAdapter.getItem(position);
        // Opens the detail page for the tapped court by its id.
        ActivityGymDetail.redirectToActivity(mActivity, item.id);
    }

    @Override
    public void onLoadMore() {
        // Reuses the box's current text so the next page matches the same search.
        getDataFromServer(etSearch.getText().toString(), true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        if (status == FooterListView.FooterStatus.ERROR) {
            // Tapping a footer in the error state switches it back to loading.
            lvGyms.setFooterLoading();
        }
    }
}
