/*
 * Shows a paged list of actions filtered by apparatus or muscle, using the filter type and title
 * passed in the starting intent. On create it first shows a cached copy of the first page, then
 * asks the server for that page. Pull-to-refresh reloads the first page, and the list footer loads
 * further pages. Network and cache callbacks store the parsed page in mItems and post message
 * codes to mHandler, which updates the views. An optional header image links to a web page, and
 * each row opens its item's URL.
 */
package cn.privatra.app.plan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.plan.adapter.AdapterActionList;
import cn.privatra.app.plan.model.ItemAction;
import cn.privatra.app.plan.model.ItemActionFilter;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityActionList extends BaseActivity implements View.OnClickListener, FooterListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    
    /**
     * Extra keys under which redirectToActivity stores its arguments and initVariable reads them
     * back.
     */
    private static final String INTENT_HEADER_IMAGE = "intent_header_image";
    private static final String INTENT_HEADER_LINK = "intent_header_link";
    private static final String INTENT_TYPE = "intent_type";
    private static final String INTENT_TITLE = "intent_title";
    
    private Activity mActivity;
    private RequestQueue mQueue;
    private AdapterActionList mAdapter;
    private List<ItemAction> mItems;
    
    private View layBack;
    private TitleView layTitle;
    private View layHeader;
    private ImageView ivHeader;
    private View layEmpty;
    private SwipeRefreshLayout swipe;
    private FooterListView mListView;
    
    private long mRefreshStartTime;
    private ItemActionFilter.FilterType mType;
    private String mTitle;
    private String mHeaderImage;
    private String mHeaderLink;
    
    /**
     * The codes separate first-page results from load-more results, and success from failure,
     * because each case updates the views differently.
     */
    private final int MSG_GET_DATA_SUCCESS = 1001;
    private final int MSG_GET_DATA_FAIL = 1002;
    private final int MSG_GET_MORE_DATA_SUCCESS = 1003;
    private final int MSG_GET_MORE_DATA_FAIL = 1004;
    
    /**
     * The key is joined with the filter type and title, so each filter gets its own cache entry.
     */
    private final String DB_CACHE_KEY = "ActivityActionList_db_cache";
    /**
     * Serves both as the page size sent to the server and as the basis of the has-more threshold
     * in mHandler.
     */
    private int mDefaultLoadCount = 20;
    
    /**
     * The type is stored as a Serializable extra, which works because enums are serializable.
     */
    public static void redirectToActivity(Context context, ItemActionFilter.FilterType type, String title, String headerImage, String headerLink) {
        Intent intent = new Intent(context, ActivityActionList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TYPE, type);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_HEADER_IMAGE, headerImage);
        intent.putExtra(INTENT_HEADER_LINK, headerLink);
        context.startActivity(intent);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_list);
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
        mAdapter = new AdapterActionList(mActivity);
        mItems = new ArrayList<ItemAction>();
        // If the extra is missing, mType is null and getDataFromServer adds neither filter
        // parameter.
        mType = (ItemActionFilter.FilterType) getIntent().getSerializableExtra(INTENT_TYPE);
        mTitle = getIntent().getStringExtra(INTENT_TITLE);
        mHeaderImage = getIntent().getStringExtra(INTENT_HEADER_IMAGE);
        mHeaderLink = getIntent().getStringExtra(INTENT_HEADER_LINK);
    }
    
    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();
        // The header is inflated without a parent and is attached to the list only when a header
        // image is present.
        layHeader = View.inflate(mActivity, R.layout.view_action_list_header, null);
        ivHeader = (ImageView) layHeader.findViewById(R.id.iv_action_list_header);
        layEmpty = findViewById(R.id.lay_action_list_empty);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_action_list);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        mListView = (FooterListView) findViewById(R.id.lv_action_list);
        mListView.initVariable(mDefaultLoadCount, 3, this, swipe);
    }
    
    private void initListener() {
        layBack.setOnClickListener(this);
        ivHeader.setOnClickListener(this);
        swipe.setOnRefreshListener(this);
        mListView.setOnItemClickListener(this);
    }
    
    private void bindData() {
        mListView.setAdapter(mAdapter);
        layTitle.setTitle(mTitle);
        // The cache read comes first so saved data can appear at once. Both paths post
        // MSG_GET_DATA_SUCCESS, so a later server page replaces the cached one.
        getDataFromCache();
        getDataFromServer(false);
    }
    
    private void getDataFromCache() {
        // For type Muscle and title "Chest" the key becomes
        // "ActivityActionList_db_cacheMuscleChest".
        DBCacheUtils.getData(DB_CACHE_KEY + mType + mTitle, new GetDbData() {
            
            @Override
            public void getData(String data) {
                try {
                    if (data != null && data.length() > 0) {
                        ItemResponseBase mResponseBase = ItemResponseBase.parse(data);
                        // A cached response with a non-zero code, or one that fails to parse, is
                        // ignored without any failure message. Its success message is sent at once
                        // rather than through sendHandlerMSGWithDelay.
                        if (mResponseBase.cn == 0) {
                            mItems = ItemAction.parseList(mResponseBase.data, "");
                            mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    private void getDataFromServer(final boolean isLoadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Any other type sends no filter parameter, only the paging values.
        if (mType == ItemActionFilter.FilterType.Apparatus) {
            params.put("apparatus", mTitle);
        } else if (mType == ItemActionFilter.FilterType.Muscle) {
            params.put("muscle", mTitle);
        }
        if (isLoadMore) {
            // The offset equals the number of rows the adapter holds. For example, after one full
            // page of 20, the next request asks for start=20.
            params.put("start", mAdapter.getCount() + "");
        } else {
            params.put("start", "0");
        }
        params.put("limit", mDefaultLoadCount + "");
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/motion/get-motion-list", params, new VolleyUtils.OnResponseListener() {
            
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase mResponse = ItemResponseBase.parse(response);
                    // A non-zero response code is treated as a failure, as in the cache path.
                    if (mResponse.cn != 0) {
                        sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
                        return;
                    }
                    // mItems is replaced by the newly parsed page alone. For load-more, the
                    // adapter receives only the new rows.
                    mItems = ItemAction.parseList(mResponse.data, "");
                    if (isLoadMore) {
                        sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_SUCCESS);
                    } else {
                        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                        // Only first-page responses are cached, stored as the raw response string
                        // that getDataFromCache later parses.
                        DBCacheUtils.saveData(DB_CACHE_KEY + mType + mTitle, response);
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
                if (isLoadMore) {
                    sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_FAIL);
                } else {
                    sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                }
            }
        });
    }
    
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_GET_DATA_SUCCESS:
                swipe.setRefreshing(false);
                // More pages are assumed when the page has more than half of 20 rows: 11 rows
                // gives true, 10 gives false.
                mListView.setHasMore(mItems.size() > mDefaultLoadCount / 2);
                mAdapter.notifyDataSetChanged(mItems);
                // An empty first page hides the list and shows the empty view instead.
                if (mItems.size() == 0) {
                    mListView.setVisibility(View.GONE);
                    layEmpty.setVisibility(View.VISIBLE);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                    layEmpty.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(mHeaderImage)) {
                    // The header is added only once, however many times a success arrives, and it
                    // is removed again if no image is set.
                    if (mListView.getHeaderViewsCount() == 0) {
                        mListView.addHeaderView(layHeader);
                    }
                    ImageUtils.loadImage(mActivity, mHeaderImage, ivHeader, 0);
                } else {
                    if (mListView.getHeaderViewsCount() > 0) {
                        mListView.removeHeaderView(layHeader);
                    }
                }
                break;
            case MSG_GET_MORE_DATA_SUCCESS:
                swipe.setRefreshing(false);
                // The same threshold is applied to the page just appended, not to the whole list.
                mListView.setHasMore(mItems.size() > mDefaultLoadCount / 2);
                mAdapter.notifyDataSetChangedMore(mItems);
                break;
            case MSG_GET_DATA_FAIL:
                swipe.setRefreshing(false);
                // On a failed first-page load the rows already shown, such as cached ones, stay in
                // place and only a toast is shown.
                ToastUtils.show(R.string.toast_load_error);
                break;
            case MSG_GET_MORE_DATA_FAIL:
                swipe.setRefreshing(false);
                // The footer is switched to its error state.
                mListView.setLoadError();
                break;
            }
        }
    };
    
    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == ivHeader) {
            // A tap on the header does nothing when no link was passed in.
            if (!TextUtils.isEmpty(mHeaderLink)) {
                ActivityWeb.redirectToActivity(mActivity, mHeaderLink, mTitle);
            }
        }
    }
    
    @Override
    public void onLoadMore() {
        getDataFromServer(true);
    }
    
    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // Any footer state other than LOADING is switched to loading when the footer is tapped.
        if (status != FooterListView.FooterStatus.LOADING) {
            mListView.setFooterLoading();
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count header rows, so they are subtracted here. With the header shown,
        // position 1 maps to adapter index 0. The bounds check skips the header and any footer
        // row.
        int mRealPosition = position - mListView.getHeaderViewsCount();
        if (mRealPosition >= 0 && mRealPosition < mAdapter.getCount()) {
            ActivityWeb.redirectToActivity(mActivity, ((ItemAction) mAdapter.getItem(mRealPosition)).url, null);
        }
    }
    
    @Override
    public void onRefresh() {
        // Records the moment the refresh started, which sendHandlerMSGWithDelay measures against.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer(false);
    }
    
    public RequestQueue getRequestQueue() {
        return mQueue;
    }
    
    // Keeps the refresh indicator visible for at least 1.5 s after a refresh started
    private void sendHandlerMSGWithDelay(int msgFlag) {
        int mWaitTime = 1500;
        // mRefreshStartTime is 0 until the first refresh, so the initial load is delivered at
        // once. If a response arrives 400 ms after a refresh began, its message is held for 1100
        // ms. A load-more that finishes within 1.5 s of a refresh is also held.
        if (System.currentTimeMillis() - mRefreshStartTime > mWaitTime) {
            mHandler.sendEmptyMessage(msgFlag);
        } else {
            mHandler.sendEmptyMessageDelayed(msgFlag, mWaitTime - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
