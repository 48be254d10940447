/*
 * Builds a store's home page as a vertical stack of sections inside layMain: banner, news line,
 * titled list or titled grid, chosen by each item's type. When the view is created it shows a wait
 * dialog and sets the title to the store name. It then reads the cached page JSON for the store
 * and, whether or not that gives data, requests the page from the server. Both paths parse the
 * items and the share title, content, image and URL, then post MSG_LOAD_DATA_SUCCESS. The handler
 * rebuilds layMain with one MSG_ADD_GROUP message per item, and a server reply with cn 0 replaces
 * the cache entry.
 */
package cn.privatra.app.mall.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.DialogShare;
import cn.privatra.app.common.view.OnTouchWithoutSwipeRefreshLayout;
import cn.privatra.app.common.widget.autoscrollbanner.AutoScrollBanner;
import cn.privatra.app.common.widget.hintview.IconHintView;
import cn.privatra.app.mall.activity.ActivityMallGoodsSearch;
import cn.privatra.app.mall.activity.ActivityMallHome;
import cn.privatra.app.mall.adapter.AdapterMallHomeMainBanner;
import cn.privatra.app.mall.adapter.AdapterMallHomeMainGrid;
import cn.privatra.app.mall.adapter.AdapterMallHomeMainList;
import cn.privatra.app.mall.model.ItemMallHome;
import cn.privatra.app.mall.model.ItemStore;
import cn.privatra.app.mall.view.MallTitleView;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家首页页面
 */
public class FragmentMallHomeMain extends Fragment
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Key for the serialized ItemStore that getFragment stores and initVariable reads back.
     */
    private static final String ARGS_STORE_ITEM = "args_store_item";
    /**
     * Prefix of the cache key; the store id is appended, e.g. store 12 uses
     * "db_cache_mall_home_main12".
     */
    private final String DB_CACHE_MALL_HOME_MAIN = "db_cache_mall_home_main";

    private static final int MSG_NETWORK_BREAK = 3;
    private static final int MSG_SHOW_DIALOG_WAIT = 5;
    private static final int MSG_LOAD_DATA_SUCCESS = 101;
    private static final int MSG_LOAD_DATA_FAIL = 102;
    /**
     * Carries one item index in arg1; refreshView sends one such message per item and addOneGroup
     * builds the matching section.
     */
    private static final int MSG_ADD_GROUP = 103;

    private Dialog dialogWait;
    private DialogShare dialogShare;
    private View mView, layBack, laySearch, layShare;
    private TextView tvTitle;
    private LinearLayout layMain;
    private SwipeRefreshLayout swipeMain;

    private ActivityMallHome mActivity;
    private ItemStore mStoreItem;
    /**
     * Starts as an empty list so refreshView has a list before any data arrives. Each successful
     * parse replaces the whole list.
     */
    private List<ItemMallHome> mItems;

    /**
     * Filled from the "share" object of the last parsed response; they stay null until then and
     * are passed unchanged to the share dialog.
     */
    private String mShareTitle, mShareContent, mShareImage, mShareUrl;
    private OnTouchWithoutSwipeRefreshLayout mOnTouchWithoutSwipeRefreshLayout;
    private RequestQueue mQueue;
    /**
     * Start of the last pull-to-refresh; it stays 0 until the first pull, so results of the
     * initial load are posted at once.
     */
    private long mRefreshStartTime;

    public static FragmentMallHomeMain getFragment(ItemStore itemStore) {
        FragmentMallHomeMain fragment = new FragmentMallHomeMain();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_STORE_ITEM, itemStore);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_mall_home_main, null);

        initVariable();
        initView();
        initListener();
        bindData();

        return mView;
    }

    private void initVariable() {
        mActivity = (ActivityMallHome) getActivity();
        mQueue = mActivity.getRequestQueue();
        // Every request and the cache key depend on mStoreItem.id, so the fragment must be created
        // through getFragment.
        mStoreItem = (ItemStore) getArguments().getSerializable(ARGS_STORE_ITEM);
        mItems = new ArrayList<>();
    }

    private void initView() {
        MallTitleView layMallTitle = (MallTitleView) mView.findViewById(R.id.lay_title);
        layBack = layMallTitle.getBackButton();
        tvTitle = layMallTitle.getTitleTextView();
        layShare = layMallTitle.addImageButton(false,
                R.drawable.selector_mall_title_share, false);

        laySearch = mView.findViewById(R.id.lay_mall_home_main_search);

        swipeMain = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_mall_home_main);
        swipeMain.setColorSchemeResources(R.color.mall_base_red);

        layMain = (LinearLayout) mView.findViewById(R.id.lay_mall_home_main);

        // 弹出框初始化
        dialogShare = DialogShare.build(mActivity);

        // One wait dialog is shared by page loading and by sharing; both paths dismiss the same
        // instance.
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layShare.setOnClickListener(this);
        swipeMain.setOnRefreshListener(this);
        laySearch.setOnClickListener(this);

        // 分享弹出框监听器
        dialogShare.setOnItemClickListener(new OnShareButtonClickListener())
                .setSharePlatformActionListener(new OnShareActionListener());

        // Wraps swipeMain so views given this touch listener, such as the banner, can be dragged
        // without starting a refresh.
        mOnTouchWithoutSwipeRefreshLayout = new OnTouchWithoutSwipeRefreshLayout(swipeMain);
    }

    private void bindData() {
        // Posted as a message rather than shown directly, so the dialog appears when the handler
        // processes it after onCreateView.
        mHandler.sendEmptyMessage(MSG_SHOW_DIALOG_WAIT);

        // A null or empty store name leaves the title view's existing text.
        if (!TextUtils.isEmpty(mStoreItem.name)) {
            tvTitle.setText(mStoreItem.name); // 设置商店名称
        }

        getDataFromCache();
    }

    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE_MALL_HOME_MAIN + mStoreItem.id, new GetDbData() {
            @Override
            public void getData(String jsonFromCache) {
                // Cached data is used only if present and cn is 0. Any exception is caught, so a
                // bad cache entry just falls through to the server request.
                if (!TextUtils.isEmpty(jsonFromCache)) {
                    try {
                        ItemResponseBase responseBase = ItemResponseBase.parse(jsonFromCache);

                        if (responseBase.cn == 0) {
                            mItems = ItemMallHome.parseList(responseBase.data, mStoreItem);
                            JSONObject jsonObject = JsonParserBase.getJSONObject(responseBase.data, "share");
                            mShareTitle = JsonParserBase.getString(jsonObject, "title");
                            mShareContent = JsonParserBase.getString(jsonObject, "content");
                            mShareImage = JsonParserBase.getString(jsonObject, "image");
                            mShareUrl = JsonParserBase.getString(jsonObject, "shareUrl");
                            sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // This call sits outside the if, so the server is asked after every cache lookup,
                // whether or not the cache had data.
                getDataFromServer();
            }
        });
    }

    private void getDataFromServer() {
        HashMap<String, String> hashMapParams = VolleyUtils.getBaseHttpParams();
        hashMapParams.put("storeId", String.valueOf(mStoreItem.id));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/store/index", hashMapParams, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    if (responseBase.cn == 0) {
                        mItems = ItemMallHome.parseList(responseBase.data, mStoreItem);
                        JSONObject jsonShare = JsonParserBase.getJSONObject(responseBase.data, "share");
                        mShareTitle = JsonParserBase.getString(jsonShare, "title");
                        mShareContent = JsonParserBase.getString(jsonShare, "content");
                        mShareImage = JsonParserBase.getString(jsonShare, "image");
                        mShareUrl = JsonParserBase.getString(jsonShare, "shareUrl");

                        // Drops MSG_ADD_GROUP messages still queued from an earlier rebuild: their
                        // indexes would be read against the newly parsed mItems and mix old
                        // sections into the new layout.
                        mHandler.removeMessages(MSG_ADD_GROUP);
                        sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
                        DBCacheUtils.saveData(DB_CACHE_MALL_HOME_MAIN + mStoreItem.id, response);
                        // The return skips the failure message below; only a non-zero cn or a JSON
                        // error falls through to it.
                        return;
                    } else {
                        ToastUtils.show(responseBase.message);
                    }
                } catch (JSONException e) {
                    ToastUtils.show(R.string.toast_network_error);
                    e.printStackTrace();
                }
                // Reached after a non-zero cn (server message toast) or a JSON error (network
                // error toast), so the wait dialog and spinner are still stopped.
                sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError volleyError) {
                ToastUtils.show(R.string.toast_network_error);
                sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
            }
        });
    }

    /**
     * Clears the old sections, then queues one message per item. The handler runs them in the
     * order sent, so sections are added one per message in item order.
     */
    private void refreshView() {
        layMain.removeAllViewsInLayout();
        for (int i = 0; i < mItems.size(); i++) {
            // Only the index travels in the message; addOneGroup looks it up in mItems when the
            // message runs, so the list must not change before then.
            Message msg = new Message();
            msg.what = MSG_ADD_GROUP;
            msg.arg1 = i;
            mHandler.sendMessage(msg);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    refreshView(); // 刷新UI
                    dialogWait.dismiss();
                    swipeMain.setRefreshing(false);
                    break;
                case MSG_LOAD_DATA_FAIL:
                    dialogWait.dismiss();
                    swipeMain.setRefreshing(false);
                    break;
                case MSG_NETWORK_BREAK:
                    ToastUtils.show(R.string.toast_network_break);
                    swipeMain.setRefreshing(false);
                    dialogWait.dismiss();
                    break;
                case MSG_SHOW_DIALOG_WAIT:
                    dialogWait.show();
                    break;
                case MSG_ADD_GROUP:
                    addOneGroup(msg.arg1);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Type 1 adds a banner, 2 a news line, 3 a titled list and 4 a titled grid; any other type
     * adds nothing.
     */
    private void addOneGroup(int index) {
        ItemMallHome item = mItems.get(index);
        switch (item.type) {
            case 1:
                // 添加轮播图
                View viewBanner = View.inflate(mActivity, R.layout.view_mall_home_main_banner, null);
                AutoScrollBanner banner = ((AutoScrollBanner) viewBanner.findViewById(R.id.lay_mall_main_item_banner));
                banner.setAdapter(new AdapterMallHomeMainBanner(mActivity, item.subItems));
                banner.setCustomHintView(new IconHintView(mActivity, R.drawable.ic_mall_banner_indicator_selected,
                        R.drawable.ic_mall_banner_indicator_normal, ScreenUtils.dip2px(mActivity, 6), ScreenUtils.dip2px(mActivity, 5)));
                banner.setOnTouchListener(mOnTouchWithoutSwipeRefreshLayout); // 设置触摸时间，防止触发SwipeRefreshLayout刷新事件
                layMain.addView(viewBanner);

                // 动态设置 Banner 高度
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) banner.getLayoutParams();
                // Height is 0.56 × screen width, truncated; e.g. a 1080 px wide screen gives
                // 604.8, so 604 px.
                layoutParams.height = (int) ((double) ScreenUtils.getScreenWidth(mActivity) * 0.56);
                banner.setLayoutParams(layoutParams);

                break;
            case 2:
                // 添加新闻
                View viewNews = View.inflate(mActivity, R.layout.view_mall_home_main_news, null);
                TextView tvRollNews = (TextView) viewNews.findViewById(R.id.tv_mall_home_main_news);
                tvRollNews.setText(item.title);
                // The tag stores the item index so onClick can find the item behind the tapped
                // news line.
                tvRollNews.setTag(index);
                tvRollNews.setOnClickListener(this);
                layMain.addView(viewNews);
                break;
            case 3:
                // 添加列表
                View viewList = View.inflate(mActivity, R.layout.view_mall_home_main_list, null);
                TextView tvListTitle = (TextView) viewList.findViewById(R.id.tv_mall_main_item_list_title);
                ListView lvList = (ListView) viewList.findViewById(R.id.lv_mall_main_item_list);
                tvListTitle.setText(item.title);
                lvList.setAdapter(new AdapterMallHomeMainList(mActivity, item.subItems));
                layMain.addView(viewList);
                // Turning off focus keeps the embedded list from taking focus from the page; the
                // grid below does the same.
                lvList.setFocusable(false);
                break;
            case 4:
                // 添加格子
                View viewGrid = View.inflate(mActivity, R.layout.view_mall_home_main_grid, null);
                TextView tvGridTitle = (TextView) viewGrid.findViewById(R.id.tv_mall_main_item_grid_title);
                GridView gvGrid = (GridView) viewGrid.findViewById(R.id.gv_mall_main_item_grid);
                gvGrid.setFocusable(false);
                tvGridTitle.setText(item.title);
                gvGrid.setAdapter(new AdapterMallHomeMainGrid(mActivity, item.subItems));
                layMain.addView(viewGrid);
                gvGrid.setFocusable(false);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_mall_home_main_news) {
            // Reads the index set in addOneGroup and opens the first sub-item's URL, only when the
            // list is non-empty and that entry is not null.
            int tag = (int) v.getTag();
            ItemMallHome item = mItems.get(tag);
            if (!item.subItems.isEmpty() && item.subItems.get(0) != null) {
                ActivityWeb.redirectToActivity(mActivity, item.subItems.get(0).url, "");
            }
        } else if (v == layBack) {
            mActivity.finish();
        } else if (v == laySearch) {
            ActivityMallGoodsSearch.redirectToActivity(mActivity, mStoreItem.id);
        } else if (v == layShare) {
            dialogShare.show();
        }
    }

    @Override
    public void onRefresh() {
        // The start time is recorded before the request so sendHandlerMSGWithDelay can keep the
        // spinner showing for at least 1.5 seconds.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer();
    }

    private void sendHandlerMSGWithDelay(int what) {
        // Example: a pull at t=0 with a reply at t=300 ms posts the result after 1200 ms. A reply
        // after 1500 ms, or any reply while the start time is 0, is posted at once.
        if (System.currentTimeMillis() - mRefreshStartTime > 1500L) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, 1500L - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }

    /**
     * 分享事件按钮监听器
     */
    private class OnShareButtonClickListener extends DialogShare.OnShareItemClickListener {
        @Override
        public void onWechatClick() {
            dialogShare.shareToWechat(mShareTitle, mShareContent, mShareUrl, mShareImage);
            dialogShare.dismiss();
            dialogWait.show();
        }

        @Override
        public void onWechatMomentsClick() {
            dialogShare.shareToWechatMoments(mShareTitle, mShareContent, mShareUrl, mShareImage);
            dialogShare.dismiss();
            dialogWait.show();
        }

        @Override
        public void onWeiboClick() {
            dialogShare.shareToWeibo(mShareContent, mShareUrl, mShareImage);
            dialogShare.dismiss();
            dialogWait.show();
        }

        @Override
        public void onCancelClick() {
            dialogShare.dismiss();
        }
    }

    /**
     * 分享事件监听器
     */
    private class OnShareActionListener implements PlatformActionListener {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            dialogWait.dismiss();
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            dialogWait.dismiss();
        }

        @Override
        public void onCancel(Platform platform, int i) {
            dialogWait.dismiss();
        }
    }

}
