/*
 * Builds the header of the gym main list, which holds an ad banner, a single row or a pager of gym
 * types, a list title and an empty page. The constructor sets up the views, then loads types and
 * ads twice each: first from a local cache keyed by the current user id and the city, then from
 * the server, whose response overwrites that cache. Both paths post messages to mHandler, which
 * redraws the types through setTypesData or the ads through setAdsData on the looper of the thread
 * that built the view. mItems and mAds are the shared state read by those redraws and by the click
 * handlers.
 */
package cn.privatra.app.gym.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.widget.autoscrollbanner.AutoScrollBanner;
import cn.privatra.app.common.widget.hintview.ColorPointHintView;
import cn.privatra.app.common.widget.hintview.RectangleHintView;
import cn.privatra.app.gym.activity.ActivityGymChooseCity;
import cn.privatra.app.gym.activity.ActivityGymTypeList;
import cn.privatra.app.gym.adapter.AdapterGymMainHeaderAds;
import cn.privatra.app.gym.adapter.AdapterGymMainHeaderTypesPager;
import cn.privatra.app.gym.model.ItemGymMainAd;
import cn.privatra.app.gym.model.ItemGymType;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 健身房主页列表头部
 */
@SuppressLint("ViewConstructor")
public class HeaderGymMain extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener, ViewPager.OnPageChangeListener {
    private LinearLayout laySingleLineTypes;
    private RelativeLayout layMultiLineTypes;
    private ViewPager vpTypes;
    private AutoScrollBanner layBanner;
    private View layListTitle;
    private EmptyPage layEmpty;
    private ColorPointHintView typesHintView;
    private Context mContext;
    private List<ItemGymType> mItems;
    private List<ItemGymMainAd> mAds;
    private String mCity;
    /**
     * Pull-to-refresh container; it is disabled while the type pager is being dragged.
     */
    private SwipeRefreshLayout swipeLayout;
    private RequestQueue mQueue;

    /**
     * Cache key prefixes; the user id and city are appended on every read and write, so each user
     * and city pair has its own stored response.
     */
    private final String DB_CACHE_KEY = "db_cache_gym_main_header_567";
    private final String DB_CACHE_KEY_ADS = "db_cache_gym_main_header_ads_83";

    public HeaderGymMain(Context context, RequestQueue queue, SwipeRefreshLayout swipeLayout) {
        super(context);
        initVariable(context, queue, swipeLayout);
        initView();
        initListener();
        // mHandler is declared at the end of the class, but as an instance field it is already set
        // before this body runs, so the loaders can post to it.
        bindData();
    }

    private void initVariable(Context context, RequestQueue queue, SwipeRefreshLayout swipeLayout) {
        this.mContext = context;
        this.mQueue = queue;
        this.swipeLayout = swipeLayout;
        mItems = new ArrayList<>();
        mAds = new ArrayList<>();

        // The city is read once, and both the cache keys and the request parameters use this value
        // for the life of the header.
        mCity = ActivityGymChooseCity.getCurrentCity();
    }

    private void initView() {
        LayoutInflater.from(mContext).inflate(R.layout.header_gym_main, this);
        laySingleLineTypes = (LinearLayout) findViewById(R.id.lay_gym_main_header_types_single_line);
        layMultiLineTypes = (RelativeLayout) findViewById(R.id.lay_gym_main_header_types_multi_line);
        vpTypes = (ViewPager) findViewById(R.id.vp_gym_main_header_types);
        // The pager starts with an adapter over no items; setTypesData replaces it once types
        // arrive.
        vpTypes.setAdapter(new AdapterGymMainHeaderTypesPager(mContext, this, null));

        layBanner = (AutoScrollBanner) findViewById(R.id.lay_gym_main_header_banner);
        layBanner.setConflictView(swipeLayout);
        //修改广告高度
        ViewGroup.LayoutParams vpParams = layBanner.getLayoutParams();
        // The banner height is screen width / 2.6, truncated: a 1080px-wide screen gives 415px.
        vpParams.height = (int) (ScreenUtils.getScreenWidth(mContext) / 2.6);

        layListTitle = findViewById(R.id.lay_gym_main_header_list_title);
        layEmpty = (EmptyPage) findViewById(R.id.lay_empty);

        typesHintView = new ColorPointHintView(mContext, Color.parseColor("#70707C"), Color.parseColor("#ffffff"), 5, 1, Color.parseColor("#70707C"));
        layMultiLineTypes.addView(typesHintView);
        // These are RelativeLayout params because the hint view was just added to a
        // RelativeLayout; the rules center it and place its bottom 8dp above the pager's bottom
        // edge.
        RelativeLayout.LayoutParams hintParams = (RelativeLayout.LayoutParams) typesHintView.getLayoutParams();
        hintParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        hintParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.vp_gym_main_header_types);
        hintParams.bottomMargin = ScreenUtils.dip2px(mContext, 8);
    }

    private void initListener() {
        vpTypes.addOnPageChangeListener(this);
    }

    private void bindData() {
        // The cache is read first so stored content can show without waiting for the network; the
        // server reply then redraws only when it differs.
        getDataFromCache();
        getDataFromServer();

        getAdsFromCache();
        getAdsFromServer();
    }

    /**
     * 从缓存获取数据
     */
    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId() + mCity, new GetDbData() {
            @Override
            public void getData(String data) {
                // A missing or empty entry is skipped, and a parse error is printed and leaves
                // mItems unchanged.
                if (data != null && !data.isEmpty()) {
                    try {
                        ItemResponseBase resBase = ItemResponseBase.parse(data);
                        mItems = ItemGymType.parseList(resBase.data);
                        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 从服务器获取数据
     */
    public void getDataFromServer() {
        // The city is added to this request's parameters, so each request carries the city this
        // header was built with.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("city", mCity);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/Court/Court/getCourtType", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    //解析数据
                    ItemResponseBase resBase = ItemResponseBase.parse(response);
                    // cn == 0 is treated as success; any other value, or an exception while
                    // parsing, falls through to the failure message.
                    if (resBase.cn == 0) {
                        List<ItemGymType> types = ItemGymType.parseList(resBase.data);

                        //比较是否改变
                        boolean isSame = true;
                        // The lists count as the same only if the server list is non-empty, both
                        // sizes match and the ids match in order. For example, ids [1,2,3] against
                        // [1,2,4] differ at index 2 and trigger a redraw; an empty server list
                        // always triggers one, which hides the type views.
                        if (types.size() == 0 || types.size() != mItems.size()) {
                            isSame = false;
                        } else {
                            for (int i = 0; i < types.size(); i++) {
                                if (!types.get(i).id.equals(mItems.get(i).id)) {
                                    isSame = false;
                                    break;
                                }
                            }
                        }

                        //更新数据
                        mItems = types;
                        if (!isSame) {
                            mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                        }
                        //缓存数据
                        DBCacheUtils.saveData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId() + mCity, response);
                        // Returning here skips the failure message below.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        });
    }

    /**
     * 从缓存获取商圈广告数据
     */
    private void getAdsFromCache() {
        DBCacheUtils.getData(DB_CACHE_KEY_ADS + SPUtils.getInstance().getCurrentUserId() + mCity, new GetDbData() {
            @Override
            public void getData(String data) {
                if (data != null && !data.isEmpty()) {
                    try {
                        ItemResponseBase resBase = ItemResponseBase.parse(data);
                        mAds = ItemGymMainAd.parseList(resBase.data);
                        mHandler.sendEmptyMessage(MSG_GET_ADS_SUCCESS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 从服务器获取商圈广告数据
     */
    public void getAdsFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("city", mCity);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/Court/Court/getAdvertisementList", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    //解析数据
                    ItemResponseBase resBase = ItemResponseBase.parse(response);
                    if (resBase.cn == 0) {
                        List<ItemGymMainAd> ads = ItemGymMainAd.parseList(resBase.data);

                        //检测数据是否相同，不同时更新数据
                        if (!ItemGymMainAd.checkIsSame(mAds, ads)) {
                            mAds = ads;
                            mHandler.sendEmptyMessage(MSG_GET_ADS_SUCCESS);
                        }
                        //缓存数据
                        DBCacheUtils.saveData(DB_CACHE_KEY_ADS + SPUtils.getInstance().getCurrentUserId() + mCity, response);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(MSG_GET_ADS_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_GET_ADS_FAIL);
            }
        });
    }

    /**
     * 初始化单行项目
     */
    @SuppressLint("InflateParams")
    private void initSingleLineTypes(List<ItemGymType> types) {
        laySingleLineTypes.removeAllViews();
        for (int i = 0; i < types.size(); i++) {
            ItemGymType type = types.get(i);
            View itemLayout = LayoutInflater.from(mContext).inflate(R.layout.item_gym_main_header_type, null);
            // Four columns share the screen width minus 8dp: a 1080px screen at density 3 gives
            // (1080 - 24) / 4 = 264px per item.
            laySingleLineTypes.addView(itemLayout, (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 8)) / 4, LayoutParams.WRAP_CONTENT);
            ImageView ivIcon = (ImageView) itemLayout.findViewById(R.id.iv_gym_main_header_type);
            TextView tvContent = (TextView) itemLayout.findViewById(R.id.tv_gym_main_header_type);
            ImageUtils.loadImage(mContext, type.img, ivIcon, R.drawable.shape_transparent);
            tvContent.setText(type.name);
            // The tag is the index into mItems that onClick reads back.
            itemLayout.setTag(i);
            itemLayout.setOnClickListener(this);
        }
    }

    /**
     * 设置类型数据
     */
    public void setTypesData() {
        // No types hides both layouts, 1 to 4 types use the single row, and more use the pager.
        if (mItems.size() == 0) {
            laySingleLineTypes.setVisibility(GONE);
            layMultiLineTypes.setVisibility(GONE);
        } else if (mItems.size() <= 4) {
            laySingleLineTypes.setVisibility(VISIBLE);
            layMultiLineTypes.setVisibility(GONE);
            initSingleLineTypes(mItems);
        } else {
            laySingleLineTypes.setVisibility(GONE);
            layMultiLineTypes.setVisibility(VISIBLE);
            if (mItems.size() > 8) {
                typesHintView.setVisibility(VISIBLE);
                // The page count is the ceiling of n / 8: 9 types give (9 - 1) / 8 + 1 = 2, 16
                // give 2, and 17 give 3. The hint shows only above 8 types, when there is more
                // than one page.
                typesHintView.initView((mItems.size() - 1) / 8 + 1);
            } else {
                typesHintView.setVisibility(GONE);
            }
            // A new adapter is built on each call so the pager reflects the current mItems.
            vpTypes.setAdapter(new AdapterGymMainHeaderTypesPager(mContext, this, mItems));
        }
    }

    /**
     * 设置列表为空
     */
    public void setListEmpty(boolean isEmpty) {
        if (isEmpty) {
            layEmpty.setVisibility(VISIBLE);
            layListTitle.setVisibility(GONE);
        } else {
            layEmpty.setVisibility(GONE);
            layListTitle.setVisibility(VISIBLE);
        }
    }

    /**
     * 设置广告数据
     */
    public void setAdsData() {
        if (mAds.size() == 0) {
            layBanner.setVisibility(GONE);
        } else {
            layBanner.setVisibility(VISIBLE);
            layBanner.setAdapter(new AdapterGymMainHeaderAds(mContext, mAds));
            // A new adapter and hint view are set on each redraw.
            layBanner.setCustomHintView(new RectangleHintView(mContext, Color.parseColor("#06d743"), Color.parseColor("#bfffffff"), 11, 2));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The type comes from the clicked adapter's item, not from mItems.
        ItemGymType type = (ItemGymType) parent.getAdapter().getItem(position);
        ActivityGymTypeList.redirectToActivity(mContext, type);
    }

    @Override
    public void onClick(View v) {
        // The tag comes from initSingleLineTypes, and mItems must still hold that index.
        int position = (int) v.getTag();
        ItemGymType type = mItems.get(position);
        ActivityGymTypeList.redirectToActivity(mContext, type);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        typesHintView.setCurrent(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Refresh is off only while a finger drags the pager, so a sideways swipe is not read as a
        // pull; the settling and idle states turn it back on.
        swipeLayout.setEnabled(state != ViewPager.SCROLL_STATE_DRAGGING);
    }

    /**
     * Message codes posted by the cache and server loaders.
     */
    private final int MSG_GET_DATA_SUCCESS = 104;
    private final int MSG_GET_DATA_FAIL = 105;
    private final int MSG_GET_ADS_SUCCESS = 106;
    private final int MSG_GET_ADS_FAIL = 107;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    setTypesData();
                    break;
                case MSG_GET_ADS_SUCCESS:
                    setAdsData();
                    break;
            }
        }
    };
}
