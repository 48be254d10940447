/*
 * Picks a province, then a city, then a county by launching this same screen three times, each
 * level fetching its list from the server endpoint chosen by the Type extra. A pick at one level
 * starts the next level with REQUEST_CODE, and the results travel back up. The county level
 * returns INTENT_AREA, the city level adds INTENT_CITY to that same Intent, and the province level
 * adds INTENT_PROVINCE before returning all three to the first caller. Network results pass
 * through a Handler with a minimum delay, so a pull-to-refresh spinner stays up about 1.5 seconds.
 */
package cn.privatra.app.mall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.SwipeFreeListView;
import cn.privatra.app.mall.adapter.AdapterMallAddressChoose;
import cn.privatra.app.mall.model.ItemAddressArea;
import cn.privatra.app.mall.view.MallTitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityMallAddressChoose extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    public static final String INTENT_PROVINCE = "intent_province";
    public static final String INTENT_CITY = "intent_city";
    public static final String INTENT_AREA = "intent_area";
    private static final String INTENT_TYPE = "intent_type";
    private static final String INTENT_ID = "intent_id";
    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;
    /**
     * Used only for the nested launches between levels; the outside caller's request code is
     * passed in separately through the redirect helpers.
     */
    private final int REQUEST_CODE = 1093;
    private Activity mActivity;
    private RequestQueue mQueue;

    // View
    private View layBack;
    private SwipeRefreshLayout swipeAddressChoose;
    private SwipeFreeListView lvAddressChoose;

    // Adapter
    private AdapterMallAddressChoose mAdapter;

    // Data
    private List<ItemAddressArea> mItems;
    private Type mType;
    private String mUrl;
    private String mParamName;
    private int mId;
    private ItemAddressArea mItemProvince;
    private ItemAddressArea mItemCity;
    private ItemAddressArea mItemArea;
    /**
     * Zero until the first pull-to-refresh, so the response to the initial load is dispatched at
     * once.
     */
    private long mRefreshStartTime;

    /**
     * Starts the chain; no id extra is set, so mId later defaults to 0.
     */
    public static void redirectToActivityProvince(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ActivityMallAddressChoose.class);
        intent.putExtra(INTENT_TYPE, Type.Province);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void redirectToActivityCity(Activity activity, int provinceId, int requestCode) {
        Intent intent = new Intent(activity, ActivityMallAddressChoose.class);
        intent.putExtra(INTENT_TYPE, Type.City);
        intent.putExtra(INTENT_ID, provinceId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void redirectToActivityArea(Activity activity, int cityId, int requestCode) {
        Intent intent = new Intent(activity, ActivityMallAddressChoose.class);
        intent.putExtra(INTENT_TYPE, Type.Area);
        intent.putExtra(INTENT_ID, cityId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from a child level reach here; the county level launches no child, so it
        // has no branch.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            if (mType == Type.Province) {
                // The child's Intent already carries the lower levels' picks, so adding this
                // level's item and returning that Intent passes every pick upward; a county pick
                // arrives here with INTENT_AREA and INTENT_CITY.
                data.putExtra(INTENT_PROVINCE, mItemProvince);
                setResult(RESULT_OK, data);
                finish();
            }

            if (mType == Type.City) {
                data.putExtra(INTENT_CITY, mItemCity);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_address_choose);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterMallAddressChoose(mActivity);

        // The Type extra selects both the endpoint and the name of the single id parameter sent
        // with it.
        mType = (Type) getIntent().getSerializableExtra(INTENT_TYPE);
        mId = getIntent().getIntExtra(INTENT_ID, 0);

        if (mType == Type.Province) {
            // The province request still sends one parameter, carrying the default id 0.
            mUrl = Constant.ROOT_URL + "app/shop/address/getProviceList";
            mParamName = "whatever";
        } else if (mType == Type.City) {
            mUrl = Constant.ROOT_URL + "app/shop/address/getCityList";
            mParamName = "proviceId";
        } else if (mType == Type.Area) {
            mUrl = Constant.ROOT_URL + "app/shop/address/getCountyList";
            mParamName = "cityId";
        }
    }

    private void initView() {
        layBack = ((MallTitleView) findViewById(R.id.lay_title)).getBackButton();
        swipeAddressChoose = (SwipeRefreshLayout) findViewById(R.id.swipe_mall_address_choose);
        swipeAddressChoose.setColorSchemeResources(R.color.mall_base_red);
        lvAddressChoose = (SwipeFreeListView) findViewById(R.id.lv_mall_address_choose);
        lvAddressChoose.setSwipeRefreshLayout(swipeAddressChoose);
        lvAddressChoose.setAdapter(mAdapter);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        swipeAddressChoose.setOnRefreshListener(this);
        lvAddressChoose.setOnItemClickListener(this);
    }

    private void bindData() {
        getDataFromServer();
    }

    private void getDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The id is sent as a decimal string, e.g. province 11 becomes "11" under proviceId.
        params.put(mParamName, "" + mId);

        VolleyUtils.post(mQueue, mUrl, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    // Only a parsed response with cn equal to 0 counts as success; any other code,
                    // or a JSON parse failure, falls through to the failure message.
                    if (base.cn == 0) {
                        mItems = ItemAddressArea.parseList(base.data);
                        // The result goes through the delay helper instead of touching views here,
                        // so the spinner timing applies to success and failure alike.
                        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // mType stays the same for the screen's lifetime, so at most one of these blocks runs per
        // tap.
        if (mType == Type.Province) {
            mItemProvince = mAdapter.getItem(position);
            // The picked province is kept in a field so that onActivityResult can attach it once
            // the city level returns.
            redirectToActivityCity(mActivity, mItemProvince.id, REQUEST_CODE);
        }

        if (mType == Type.City) {
            mItemCity = mAdapter.getItem(position);
            redirectToActivityArea(mActivity, mItemCity.id, REQUEST_CODE);
        }

        if (mType == Type.Area) {
            mItemArea = mAdapter.getItem(position);

            Intent intent = new Intent();
            intent.putExtra(INTENT_AREA, mItemArea);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer();
    }

    private void sendHandlerMSGWithDelay(int what) {
        // Tops the wait up to 1500 ms after the refresh started: a response 400 ms after a pull is
        // held about 1100 ms, while one arriving after 2000 ms is sent immediately.
        long usedTime = System.currentTimeMillis() - mRefreshStartTime;
        long delay = 1500;
        if (usedTime > delay) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, delay - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    // Handing mItems to the adapter here, not in the network callback, ties the
                    // list update to the same delayed message that stops the spinner.
                    mAdapter.notifyDataSetChanged(mItems);

                    swipeAddressChoose.setRefreshing(false);

                    // 没有区县数据时，直接返回空的区县
                    if (mItems.size() == 0 && mType == Type.Area) {
                        // The placeholder county has an empty name and otherwise default fields,
                        // and it travels up through the city and province levels like a normal
                        // pick.
                        mItemArea = new ItemAddressArea();
                        mItemArea.name = "";

                        Intent intent = new Intent();
                        intent.putExtra(INTENT_AREA, mItemArea);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
                case MSG_GET_DATA_FAIL:
                    // On failure the previous list stays on screen and only the spinner ends, so
                    // the user can pull again to retry.
                    ToastUtils.show(R.string.toast_mall_network_error);
                    swipeAddressChoose.setRefreshing(false);
                    break;
            }
        }
    };

    enum Type {
        Province, City, Area
    }
}
