/*
 * Shows the court home screen for the city saved by ActivityGymChooseCity: a HeaderGymMain header
 * above a list of recommended courts. onCreate builds fields, views and listeners, then bindData
 * sets the title, attaches a new header and starts the first load. The Volley callback parses the
 * reply and hands the outcome to mHandler, which stops the refresh spinner and either updates the
 * adapter or shows an error. Pull-to-refresh reloads the header's data and ads along with the
 * list, and returning with a different city rebuilds the header and reloads.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.gym.adapter.AdapterGymList;
import cn.privatra.app.gym.model.ItemGym;
import cn.privatra.app.gym.view.HeaderGymMain;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 球馆主页：城市、搜索、类型与推荐场馆
 */
public class ActivityGymMain extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityGymMain.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers pass any Context, not only an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private TitleView layTitle;
    private View layBack;
    private View tvCity;
    private View laySearch;
    private SwipeRefreshLayout swipeGyms;
    private ListView lvGyms;
    private HeaderGymMain header;

    private Activity mActivity;
    private AdapterGymList mAdapter;
    private List<ItemGym> mItems;
    private RequestQueue mQueue;

    /**
     * The city the shown list was loaded for; onRestart compares it with the saved city to decide
     * whether to reload.
     */
    private String mCity;

    private final int MSG_GET_DATA_SUCCESS = 1001;
    private final int MSG_GET_DATA_FAIL = 1002;

    /**
     * Page size for the recommend request; only the first page, at offset 0, is ever requested.
     */
    private int mDefaultLoadCount = 30;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    swipeGyms.setRefreshing(false);
                    // mItems was replaced by a new list in the callback, so the adapter is handed
                    // the current reference; an empty result clears the list and lets the header
                    // show its empty state.
                    mAdapter.notifyDataSetChanged(mItems);
                    header.setListEmpty(mItems.size() == 0);
                    break;
                case MSG_GET_DATA_FAIL:
                    // On failure the previous items stay in the adapter; only the spinner is
                    // stopped.
                    swipeGyms.setRefreshing(false);
                    ToastUtils.show(R.string.toast_load_error);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym_main);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    /**
     * ActivityGymChooseCity saves the chosen city and finishes, so a new city is seen on return;
     * the header reads the city when built, so it is built again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!mCity.equals(ActivityGymChooseCity.getCurrentCity())) {
            // The old header is removed before bindData adds a new one; without this the list
            // would keep two headers.
            lvGyms.removeHeaderView(header);
            bindData();
        }
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterGymList(mActivity, false);
        mItems = new ArrayList<>();
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();
        tvCity = layTitle.getTitleTextView();
        laySearch = layTitle.addTextButton(false, getString(R.string.txt_gym_search_list_title));

        swipeGyms = (SwipeRefreshLayout) findViewById(R.id.swipe_gym_main);
        swipeGyms.setColorSchemeResources(R.color.gym_base_color);
        lvGyms = (ListView) findViewById(R.id.lv_gym_main);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvCity.setOnClickListener(this);
        laySearch.setOnClickListener(this);
        swipeGyms.setOnRefreshListener(this);
        lvGyms.setOnItemClickListener(this);
    }

    private void bindData() {
        mCity = ActivityGymChooseCity.getCurrentCity();
        layTitle.setTitle(mCity);
        header = new HeaderGymMain(mActivity, mQueue, swipeGyms);
        // Not selectable, so every item click is a court row.
        lvGyms.addHeaderView(header, null, false);
        lvGyms.setAdapter(mAdapter);
        // The spinner is turned on by hand because setRefreshing does not fire onRefresh; the
        // handler turns it off on either outcome.
        swipeGyms.setRefreshing(true);
        getDataFromServer();
    }

    /**
     * 获取推荐场馆
     */
    private void getDataFromServer() {
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/Court/Court/recommend",
                ActivityGymSearchList.getRecommendParams(mCity, 0, mDefaultLoadCount), new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase item = ItemResponseBase.parse(response);
                    // A cn of 0 marks success; any other code, like a parse error, falls through
                    // to the fail message.
                    if (item.cn == 0) {
                        mItems = ItemGym.parseList(item.data);
                        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == tvCity) {
            ActivityGymChooseCity.redirectToActivity(mActivity);
        } else if (v == laySearch) {
            ActivityGymSearchList.redirectToActivity(mActivity);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // parent.getAdapter() is the list's header wrapper, so position counts the header and
        // getItem maps it back to the right court.
        ItemGym item = (ItemGym) parent.getAdapter().getItem(position);
        ActivityGymDetail.redirectToActivity(mActivity, item.id);
    }

    @Override
    public void onRefresh() {
        // Refresh reloads the header's own data and ads too, but only the list reply stops the
        // spinner.
        header.getDataFromServer();
        header.getAdsFromServer();
        getDataFromServer();
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts dispatch of requests still queued when the screen closes.
        mQueue.stop();
        super.onDestroy();
    }
}
