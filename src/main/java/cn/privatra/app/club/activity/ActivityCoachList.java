/*
 * Shows the club's coach list: the cached JSON for the current club is shown first, then a server
 * request for the first page replaces it, and later pages are requested when the list footer asks
 * for more. Server callbacks post message codes to mHandler, which updates the swipe spinner, the
 * empty page, the adapter and the list's has-more flag. The first-page success message is held
 * back so the refresh spinner stays up for at least one second. The share button stays hidden
 * until a cached or first-page response carries shareInfo, whose fields the share dialog and QR
 * dialog then use.
 */
package cn.privatra.app.club.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.adapter.AdapterCoachList;
import cn.privatra.app.club.model.ItemCoach;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.DialogShare;
import cn.privatra.app.common.view.DialogShareQRCode;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 教练列表
 *
 */
public class ActivityCoachList extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, FooterListView.OnLoadMoreListener {

    /**
     * Intent extra key for the optional title passed by redirectToActivity.
     */
    private static final String INTENT_TITLE = "intent_title";

    /**
     * Cache key prefix; the current club id is appended both when reading and when saving, so each
     * club keeps its own cached response.
     */
    private static final String DB_CACHE_KEY = "db_coach_data_fd23";
    /**
     * Message codes posted to mHandler: the first pair covers the first page, the second pair a
     * load-more page.
     */
    private static final int MSG_GET_DATA_SUCCESS = 100;
    private static final int MSG_GET_DATA_FAIL = 101;
    private static final int MSG_GET_MORE_DATA_SUCCESS = 103;
    private static final int MSG_GET_MORE_DATA_FAIL = 104;
    /**
     * Minimum time in ms the refresh spinner stays shown, measured from mRefreshTime by
     * sendDelayMessage.
     */
    private static final int DEFAULT_TIME = 1000;
    /**
     * Page size sent as limit; half of it (15) is the threshold above which the list is told more
     * pages exist.
     */
    private final int mDefaultLoadCount = 30;

    private Activity mActivity;
    private RequestQueue mQueue;

    private TitleView layTitle;
    private View ivBack;
    private View ivShare;
    private SwipeRefreshLayout swipeCoaches;
    private FooterListView lvCoaches;
    private View layEmpty;
    private Dialog dialogWait;
    private DialogShare dialogShare;
    private DialogShareQRCode dialogShareQRCode;

    private AdapterCoachList mAdapter;
    /**
     * Holds only the most recently parsed page or cached list, not everything the adapter shows;
     * refreshEmptyPage and the has-more checks read it.
     */
    private List<ItemCoach> mItems;
    private String mTitle;
    /**
     * Stays 0 until the first pull-to-refresh, so the success message for the initial load is sent
     * without delay.
     */
    private long mRefreshTime; // 记录刷新时间

    /**
     * Filled from the shareInfo object of a cached or first-page response; they stay null if no
     * response has carried one.
     */
    private String mShareTitle, mShareContent, mShareUrl, mShareImg;

    /**
     * Passes this class to ActivitiesContainer.finishSpecialActivities before starting a new
     * instance; FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start it.
     */
    public static void redirectToActivity(Context context, String title) {
        ActivitiesContainer.getInstance().finishSpecialActivities(ActivityCoachList.class);
        Intent intent = new Intent(context, ActivityCoachList.class);
        intent.putExtra(INTENT_TITLE, title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_list);
        // The order matters: initView needs mActivity from initVariable, and the listeners and
        // bindData need the views found in initView.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops this screen's own Volley queue, which initVariable created.
        mQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the wait dialog that the WeChat share actions show, so it is gone when the user
        // comes back to this screen.
        dialogWait.dismiss();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterCoachList(mActivity);
        mItems = new ArrayList<>();
        mTitle = getIntent().getStringExtra(INTENT_TITLE);
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        ivShare = layTitle.addImageButton(false, R.drawable.ic_title_share, ScreenUtils.dip2px(mActivity, 6.5f));
        // Hidden until a response with shareInfo arrives.
        ivShare.setVisibility(View.GONE);
        swipeCoaches = (SwipeRefreshLayout) findViewById(R.id.swipe_coach_list);
        swipeCoaches.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvCoaches = (FooterListView) findViewById(R.id.lv_coach_list);
        // The footer list gets the page size, this activity as its load-more listener and the
        // swipe layout.
        lvCoaches.initVariable(mDefaultLoadCount, 3,
                this, swipeCoaches);
        layEmpty = findViewById(R.id.lay_empty_page);
        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);

        initShareDialog();
        dialogShareQRCode = DialogShareQRCode.build(mActivity);
    }

    private void initShareDialog() {
        dialogShare = DialogShare.build(mActivity)
                .showButtons(true, true, false, true, true)
                .setOnItemClickListener(new OnShareItemClickListener());
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        ivShare.setOnClickListener(this);
        swipeCoaches.setOnRefreshListener(this);
        lvCoaches.setOnItemClickListener(this);
    }


    private void bindData() {
        lvCoaches.setAdapter(mAdapter);
        // A missing or empty title extra leaves the layout's own title.
        if (!TextUtils.isEmpty(mTitle)) {
            layTitle.setTitle(mTitle);
        }

        // 先从缓存里拿数据显示(如果有)，然后在后台更新数据，这样给用户更快的体验
        getDataFromCache();
        // false asks for the first page, starting at 0.
        getDataFromServer(false);
    }

    private void getDataFromCache() {
        // Reads the cached first-page response for the current club.
        DBCacheUtils.getData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentClubId(), new GetDbData() {
            @Override
            public void getData(String json) {
                // A missing or empty cache skips parsing, and the adapter keeps its current
                // contents.
                if (json != null && json.length() > 0) {
                    try {
                        ItemResponseBase response = ItemResponseBase.parse(json);
                        // Only a response whose cn is 0 is shown, parsed the same way as on the
                        // server path.
                        if (response.cn == 0) {
                            mItems = ItemCoach.parseList(response.data);
                            mAdapter.notifyDataSetChanged(mItems);

                            if (response.data.has("shareInfo")) {
                                ivShare.setVisibility(View.VISIBLE);
                                JSONObject shareInfo = response.data.getJSONObject("shareInfo");
                                mShareTitle = JsonParserBase.getString(shareInfo, "title");
                                mShareContent = JsonParserBase.getString(shareInfo, "des");
                                mShareUrl = JsonParserBase.getString(shareInfo, "shareUrl");
                                mShareImg = JsonParserBase.getString(shareInfo, "imgUrl");
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Turns the spinner on whether or not a cache existed, because bindData follows
                // this with a first-page request whose handler message turns it off.
                swipeCoaches.setRefreshing(true);
            }
        });
    }

    private void getDataFromServer(boolean isLoadMore) {
        HashMap<String, String> map = VolleyUtils.getBaseHttpParams();
        // Load-more starts after what the adapter already shows. For example, with 30 coaches
        // shown it sends start=30 and limit=30, while a refresh always starts at 0.
        map.put("start", String.valueOf(isLoadMore ? mAdapter.getCount() : 0));
        map.put("limit", String.valueOf(mDefaultLoadCount));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coaches/get-list", map, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String msg) {
                try {
                    ItemResponseBase response = ItemResponseBase.parse(msg);
                    if (response.cn == 0) {
                        // Replaces mItems with just this page, both on the first load and on
                        // load-more.
                        mItems = ItemCoach.parseList(response.data);

                        if (!isLoadMore) {
                            // Only the first page is cached. The raw response text is stored so
                            // that getDataFromCache can parse it the same way.
                            sendDelayMessage();
                            DBCacheUtils.saveData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentClubId(), msg);

                            if (response.data.has("shareInfo")) {
                                ivShare.setVisibility(View.VISIBLE);
                                JSONObject shareInfo = response.data.getJSONObject("shareInfo");
                                mShareTitle = JsonParserBase.getString(shareInfo, "title");
                                mShareContent = JsonParserBase.getString(shareInfo, "des");
                                mShareUrl = JsonParserBase.getString(shareInfo, "shareUrl");
                                mShareImg = JsonParserBase.getString(shareInfo, "imgUrl");
                            }
                        } else {
                            mHandler.sendEmptyMessage(MSG_GET_MORE_DATA_SUCCESS);
                        }
                        // Returning here means the failure message below is sent only when cn is
                        // not 0 or parsing throws.
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mHandler.sendEmptyMessage(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                // A network error uses the same failure codes as a bad response.
                mHandler.sendEmptyMessage(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
            }
        });
    }

    private void refreshEmptyPage() {
        // mItems starts as an empty list, so a first-page failure with no cache shows the empty
        // page, while a failure after cached data keeps the list.
        if (mItems.size() == 0) {
            layEmpty.setVisibility(View.VISIBLE);
            lvCoaches.setVisibility(View.GONE);
        } else {
            layEmpty.setVisibility(View.GONE);
            lvCoaches.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == ivShare) {
            dialogShare.show();
        }
    }

    @Override
    public void onRefresh() {
        // Records the time so that sendDelayMessage can keep the spinner up for at least
        // DEFAULT_TIME.
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the adapter's own list, because mItems may hold only the last loaded page.
        ItemCoach item = mAdapter.mItems.get(position);
        ActivityCoachDetail.redirectToActivity(mActivity, item.id);
    }


    /**
     * Created on the main thread, so its messages run there and may touch views.
     */
    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    swipeCoaches.setRefreshing(false);
                    refreshEmptyPage();
                    mAdapter.notifyDataSetChanged(mItems);
                    // More pages are assumed when this page had more than half the page size: 16
                    // of 30 sets has-more, 15 clears it.
                    if (mItems != null && mItems.size() > mDefaultLoadCount / 2) {
                        lvCoaches.setHasMore(true);
                    } else {
                        lvCoaches.setHasMore(false);
                    }
                    break;
                case MSG_GET_DATA_FAIL:
                    swipeCoaches.setRefreshing(false);
                    refreshEmptyPage();
                    ToastUtils.show(R.string.toast_network_error);
                    break;
                case MSG_GET_MORE_DATA_SUCCESS:
                    // Passes only the newly loaded page to the adapter's load-more method.
                    mAdapter.notifyDataSetChangedMore(mItems);
                    if (mItems.size() > mDefaultLoadCount / 2) {
                        lvCoaches.setHasMore(true);
                    } else {
                        lvCoaches.setHasMore(false);
                    }
                    break;
                case MSG_GET_MORE_DATA_FAIL:
                    // The footer shows its error state and the list is left unchanged.
                    lvCoaches.setLoadError();
                    break;

            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onLoadMore() {
        getDataFromServer(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus footerStatus) {
        // A tap while the footer is already loading does nothing.
        if (footerStatus != FooterListView.FooterStatus.LOADING) {
            lvCoaches.setFooterLoading();
        }
    }

    private void sendDelayMessage() {
        // Example: a refresh at time t with a response at t+300 ms delays the message by 700 ms,
        // while a response at t+1500 ms sends it at once. With mRefreshTime still 0, the first
        // load is always immediate.
        if (System.currentTimeMillis() - mRefreshTime > DEFAULT_TIME) {
            mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_GET_DATA_SUCCESS,
                    DEFAULT_TIME - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    /**
     * Share dialog actions; each one closes the share dialog first.
     */
    private class OnShareItemClickListener extends DialogShare.OnShareItemClickListener {

        @Override
        public void onWechatClick() {
            dialogShare.dismiss();
            // This wait dialog is closed again in onStop.
            dialogWait.show();
            dialogShare.shareToWechat(mShareTitle, mShareContent, mShareUrl, mShareImg);
        }

        @Override
        public void onWechatMomentsClick() {
            dialogShare.dismiss();
            dialogWait.show();
            dialogShare.shareToWechatMoments(mShareTitle, mShareContent, mShareUrl, mShareImg);
        }

        @Override
        public void onQRCodeClick() {
            dialogShare.dismiss();
            // The QR dialog gets two fixed string resources as title and content, plus the share
            // URL.
            dialogShareQRCode.setData(getString(R.string.txt_coach_list_share_qr_code_dialog_title),
                    getString(R.string.txt_coach_list_share_qr_code_dialog_content),
                    mShareUrl).show();
        }

        @Override
        public void onCancelClick() {
            dialogShare.dismiss();
        }
    }
}
