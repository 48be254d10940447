/*
 * Lists a store's goods in a two-column grid with pull-to-refresh, paged loading and three sort
 * tags where only one is active at a time. It runs in one of three modes, set by the factory
 * method used: category list, keyword search or favourites. onCreateView reads the arguments,
 * picks the endpoint, builds views and listeners, then bindData starts the first load. Every
 * request goes through getDataFromServer, which posts through Volley and hands results to
 * mHandler; refresh results pass through sendMsgDelay, so the spinner lasts at least 1500 ms after
 * a pull. mItems holds only the latest response's batch, which the handler pushes into the
 * adapter.
 */
package cn.privatra.app.mall.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.widget.recyvlerview.AdapterFooterRecyclerView;
import cn.privatra.app.mall.adapter.AdapterMallGoodsList;
import cn.privatra.app.mall.model.ItemGoods;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * <b>功能描述：</b>商品列表的Fragment<br />
 */
public class FragmentMallGoodsList extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterFooterRecyclerView.OnLoadMoreListener, View.OnClickListener {

    private View mView;
    private Activity mActivity;

    private int mStoreId; //店铺ID
    private int mCategoryId; //分类ID
    private static final String BUNDLE_STORE_ID = "storeId";
    private static final String BUNDLE_CATEGORY_ID = "categoryId";
    private static final String BUNDLE_PAGE_TYPE = "pageType";

    /**
     * Used in onScrolled: once the last visible position is within 4 of the adapter's count, the
     * footer is put into its loading state.
     */
    private static final int DEFAULT_COUNT_BEFORE_LOAD_MORE = 4; //默认剩余4个项目时加载更多
    /**
     * Page size sent as "limit"; the paging offset for load-more comes from the adapter's real
     * item count.
     */
    private static final int DEFAULT_MSG_LOAD_COUNT = 10; //默认加载10条数据

    /**
     * These values are sent as sortSale, sortNew or sortPrice; a sort field left at 0 means that
     * parameter is omitted from the request.
     */
    private static final int TYPE_SORT_UP = 1; //顺序
    private static final int TYPE_SORT_DOWN = 2; //逆序
    /**
     * Per-tag toggle flags. The sale-count flag starts true because bindData opens with sale count
     * ascending, so the first tap on that tag flips it to descending.
     */
    private boolean isClickTagSortByCounts = true;
    private boolean isClickTagSortByNew, isClickTagSortByPrice;
    private int mSortTypeBySaleCounts, mSortTypeByNew, mSortTypeByPrice;

    private String mSearchContents; //搜索关键字
    private String mServerUrl; //网络接口
    private int mPageType; //页面类型
    /**
     * The page mode is stored in the arguments by the factory methods; it picks the endpoint in
     * initVariable and the extra request parameter in getDataFromServer.
     */
    private final static int TYPE_PAGE_IS_MALL_GOODS_LIST = 1002;
    private final static int TYPE_PAGE_IS_MALL_GOODS_SEARCH = 1001;
    private final static int TYPE_PAGE_IS_MALL_GOODS_COLLECTION = 1003;

    private View goodsListSortView; //排序的View
    private SwipeRefreshLayout swipeGoodsList;
    private RecyclerView ryGoodsList;
    private AdapterMallGoodsList mAdapter;
    private GridLayoutManager mManager;

    private View viewSortBySaleCount, viewSortByNew, viewSortByPrice;
    private ImageView ivSortBySaleCount, ivSortByNew, ivSortByPrice;
    private TextView tvSortBySaleCount, tvSortByNew, tvSortByPrice;

    private View viewEmptyPage;

    /**
     * Holds only the batch from the most recent successful response, replaced on each request; the
     * handler passes it to the adapter.
     */
    private List<ItemGoods> mItems;

    private RequestQueue mQueue;
    /**
     * Time of the last pull-to-refresh. It stays 0 until the first pull, so refresh results before
     * then are posted at once.
     */
    private long mRefreshTime;
    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;
    private static final int MSG_LOAD_MORE_SUCCESS = 102;
    private static final int MSG_LOAD_MORE_FAIL = 103;
    /**
     * Bound to the looper of the thread that constructs the fragment; adapter and spinner updates
     * from network callbacks are routed through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_SUCCESS: //刷新完毕
                    swipeGoodsList.setRefreshing(false);
                    mAdapter.notifyData(mItems);
                    // The first flag depends on the size of the last batch alone: a full batch of
                    // 10 gives true, and 5 or fewer gives false. The second flag compares the
                    // adapter's total real count with 5.
                    mAdapter.setHasMore(mItems.size() > 5, mAdapter.getRealItemCount() > 5);
                    //判断是否需要展示空页面
                    checkIsEmptyPage();
                    break;
                case MSG_REFRESH_FAIL: //刷新失败
                    swipeGoodsList.setRefreshing(false);
                    ToastUtils.show(R.string.toast_mall_get_data_fail);
                    break;
                case MSG_LOAD_MORE_SUCCESS: //加载更多完毕
                    mAdapter.notifyDataSetChangedMore(mItems);
                    mAdapter.setHasMore(mItems.size() > 5, mAdapter.getRealItemCount() > 5);
                    break;
                case MSG_LOAD_MORE_FAIL: //加载更多失败
                    mAdapter.setFooterError();
                    break;
            }
        }
    };

    //获取商品列表的实例
    public static FragmentMallGoodsList getFragment(int storeId, int categoryId) {
        // Category mode: both the store and the category are sent with each request.
        FragmentMallGoodsList goodsFragment = new FragmentMallGoodsList();
        Bundle bundle = new Bundle();

        bundle.putInt(BUNDLE_STORE_ID, storeId);
        bundle.putInt(BUNDLE_CATEGORY_ID, categoryId);
        bundle.putInt(BUNDLE_PAGE_TYPE, TYPE_PAGE_IS_MALL_GOODS_LIST);

        goodsFragment.setArguments(bundle);
        return goodsFragment;
    }

    //获取商品搜索的实例
    public static FragmentMallGoodsList getFragment(int storeId) {
        // Search mode stores no category, so mCategoryId reads back as 0; no request goes out
        // until startGoodsSearch supplies a keyword.
        FragmentMallGoodsList goodsFragment = new FragmentMallGoodsList();
        Bundle bundle = new Bundle();

        bundle.putInt(BUNDLE_STORE_ID, storeId);
        bundle.putInt(BUNDLE_PAGE_TYPE, TYPE_PAGE_IS_MALL_GOODS_SEARCH);

        goodsFragment.setArguments(bundle);
        return goodsFragment;
    }

    //获取商品收藏的实例
    public static FragmentMallGoodsList getGoodsCollectionFragment(int storeId) {
        // Favourites mode: no category or keyword is sent, and bindData hides the sort bar.
        FragmentMallGoodsList goodsFragment = new FragmentMallGoodsList();
        Bundle bundle = new Bundle();

        bundle.putInt(BUNDLE_PAGE_TYPE, TYPE_PAGE_IS_MALL_GOODS_COLLECTION);
        bundle.putInt(BUNDLE_STORE_ID, storeId);

        goodsFragment.setArguments(bundle);
        return goodsFragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_mall_goods_list, null);
        // The order matters: initVariable builds mManager and mAdapter, which initView and
        // bindData use, and bindData comes last because it may send the first request.
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    @Override
    public void onDestroyView() {
        // Stops the queue created in initVariable, so requests still queued are not dispatched
        // after the view is gone.
        if(mQueue != null) {
            mQueue.stop();
        }
        super.onDestroyView();
    }

    private void initVariable() {
        mStoreId = getArguments().getInt(BUNDLE_STORE_ID);
        mCategoryId = getArguments().getInt(BUNDLE_CATEGORY_ID);
        mPageType = getArguments().getInt(BUNDLE_PAGE_TYPE);
        mActivity = FragmentMallGoodsList.this.getActivity();
        // A new queue is created each time the view is built, paired with the stop in
        // onDestroyView.
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterMallGoodsList(mActivity, this, mStoreId);
        mManager = new GridLayoutManager(mActivity, 2);
        mManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The position just after the last real item takes both columns (position 6 when 6
                // goods are loaded); every other position takes one column.
                return (mAdapter.getRealItemCount() == position)? 2 : 1;
            }
        });

        //不同的进入方式, 所需要请求的接口不一样
        if(mPageType == TYPE_PAGE_IS_MALL_GOODS_LIST) {
            // Paths are relative; they are prefixed with Constant.ROOT_URL when posting.
            mServerUrl = "app/shop/category/getGoodsList";
        } else if(mPageType == TYPE_PAGE_IS_MALL_GOODS_SEARCH) {
            mServerUrl = "app/shop/search";
            // Search starts with an empty keyword, which makes getDataFromServer return early
            // until startGoodsSearch sets one.
            mSearchContents = "";
        } else if(mPageType == TYPE_PAGE_IS_MALL_GOODS_COLLECTION) {
            mServerUrl = "app/shop/favorite/getFavoriteGoodsList";
            mSearchContents = "";
        }
    }

    private void initView() {
        goodsListSortView = mView.findViewById(R.id.ly_goods_list_sort);
        viewSortBySaleCount = mView.findViewById(R.id.ly_goods_list_sort_by_sale_counts);
        viewSortByNew = mView.findViewById(R.id.ly_goods_list_sort_by_new);
        viewSortByPrice = mView.findViewById(R.id.ly_goods_list_sort_by_price);

        ivSortBySaleCount = (ImageView) mView.findViewById(R.id.iv_goods_list_sort_by_sale_counts);
        ivSortByNew = (ImageView) mView.findViewById(R.id.iv_goods_list_sort_by_new);
        ivSortByPrice = (ImageView) mView.findViewById(R.id.iv_goods_list_sort_by_price);

        tvSortBySaleCount = (TextView) mView.findViewById(R.id.tv_goods_list_sort_by_sale_counts);
        tvSortByNew = (TextView) mView.findViewById(R.id.tv_goods_list_sort_by_new);
        tvSortByPrice = (TextView) mView.findViewById(R.id.tv_goods_list_sort_by_price);

        swipeGoodsList = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_goods_list);
        swipeGoodsList.setColorSchemeResources(R.color.mall_base_red);

        ryGoodsList = (RecyclerView) mView.findViewById(R.id.rv_goods_list);
        viewEmptyPage = mView.findViewById(R.id.ly_goods_list_empty_page);

        ryGoodsList.setLayoutManager(mManager);
    }

    private void initListener() {
        swipeGoodsList.setOnRefreshListener(this);
        viewSortBySaleCount.setOnClickListener(this);
        viewSortByNew.setOnClickListener(this);
        viewSortByPrice.setOnClickListener(this);
        ryGoodsList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisibleItem = mManager.findLastVisibleItemPosition();

                int totalItemCount = mAdapter.getItemCount();

                // Example: with an item count of 20, this fires once the last visible position
                // reaches 16. It runs on each scroll callback, so it can fire repeatedly.
                if(lastVisibleItem >= totalItemCount - DEFAULT_COUNT_BEFORE_LOAD_MORE) {
                    mAdapter.setFooterLoading(false);
                }
            }
        });
    }

    private void bindData() {
        ryGoodsList.setAdapter(mAdapter);

        //如果不是商品收藏, 则需要获取默认的列表数据
        if(mPageType == TYPE_PAGE_IS_MALL_GOODS_COLLECTION) {
            goodsListSortView.setVisibility(View.GONE);
            getDataFromServer(true);
        } else {
            mSortTypeBySaleCounts = TYPE_SORT_UP; //默认按销量顺序排序
            setTagSortStatus(tvSortBySaleCount, tvSortByNew, tvSortByPrice, ivSortBySaleCount,
                    ivSortByNew, ivSortByPrice, R.drawable.ic_mall_goods_list_sort_up);
        }
    }

    private void getDataFromServer(final boolean isRefresh) {
        // The base parameters come from VolleyUtils; storeId is added for every mode.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mStoreId));
        //不同的进入方式, 请求参数的传递不一样
        if(mPageType == TYPE_PAGE_IS_MALL_GOODS_LIST) {
            params.put("categoryId", "" + mCategoryId);
        } else if(mPageType == TYPE_PAGE_IS_MALL_GOODS_SEARCH) {
            // An empty keyword in search mode returns without sending any request.
            if(TextUtils.isEmpty(mSearchContents)) {
                return;
            }
            params.put("keyword", mSearchContents);
        }
        //如果需要排序条件, 则加上排序条件
        if(mSortTypeBySaleCounts != 0) {
            params.put("sortSale", "" + mSortTypeBySaleCounts);
        }
        if(mSortTypeByNew != 0) {
            params.put("sortNew", "" + mSortTypeByNew);
        }
        if(mSortTypeByPrice != 0) {
            params.put("sortPrice", "" + mSortTypeByPrice);
        }


        // Example: a refresh sends start=0; load-more with 20 goods already shown sends start=20,
        // and both send limit=10.
        if(isRefresh) {
            params.put("start", "0");
        } else {
            params.put("start", "" + mAdapter.getRealItemCount());
        }
        params.put("limit", "" + DEFAULT_MSG_LOAD_COUNT);

        VolleyUtils.post(mQueue, Constant.ROOT_URL + mServerUrl, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                    // A cn of 0 is treated as success. Otherwise the server's message is shown and
                    // the spinner stopped, with no handler message sent.
                    if(itemResponseBase.cn == 0) {
                        mItems = ItemGoods.parseList(itemResponseBase.data);
                        if(isRefresh) {
                            sendMsgDelay(MSG_REFRESH_SUCCESS);
                        } else {
                            // Only refresh results wait out the minimum spinner time; load-more
                            // results are delivered immediately.
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                        }
                    } else {
                        ToastUtils.show(itemResponseBase.message);
                        swipeGoodsList.setRefreshing(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if(isRefresh) {
                    // A failed refresh also waits for the minimum spinner time before showing the
                    // failure toast; a failed load-more puts the footer in its error state.
                    sendMsgDelay(MSG_REFRESH_FAIL);
                } else {
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                }
            }
        });
    }

    private void sendMsgDelay(int msgId) {
        //下拉刷新至少持续1500毫秒后再发送消息
        if(System.currentTimeMillis() - mRefreshTime > 1500) {
            // Example: a response 400 ms after the pull is delayed by 1100 ms; a response 2000 ms
            // after the pull is posted at once.
            mHandler.sendEmptyMessage(msgId);
        } else {
            mHandler.sendEmptyMessageDelayed(msgId, 1500 - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    private void setTagSortStatus(TextView tvSelected, TextView tvNoSelectedOne, TextView tvNoSelectedTwo,
                                  ImageView ivSelected, ImageView ivNoSelectedOne, ImageView ivNoSelectedTwo, int imageId) {
        // The chosen tag turns red with the given arrow, and the other two go grey #333333 with
        // the default icon.
        tvSelected.setTextColor(mActivity.getResources().getColor(R.color.mall_base_red));
        tvNoSelectedOne.setTextColor(Color.parseColor("#333333"));
        tvNoSelectedTwo.setTextColor(Color.parseColor("#333333"));
        ivSelected.setImageResource(imageId);
        ivNoSelectedOne.setImageResource(R.drawable.ic_mall_goods_list_sort_default);
        ivNoSelectedTwo.setImageResource(R.drawable.ic_mall_goods_list_sort_default);
        // Each tag change restarts from offset 0 under the new sort, without resetting
        // mRefreshTime.
        getDataFromServer(true);
    }

    private void checkIsEmptyPage() {
        // The empty page swaps places with the list only when the adapter reports zero items.
        if(mAdapter.getItemCount() == 0) {
            viewEmptyPage.setVisibility(View.VISIBLE);
            swipeGoodsList.setVisibility(View.GONE);
        } else {
            viewEmptyPage.setVisibility(View.GONE);
            swipeGoodsList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 界面实现代理
     */
    @Override
    public void onRefresh() {
        //记录开始刷新的时间
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer(true);
    }

    @Override
    public void onLoadMore() {
        // Called by the adapter's load-more listener; it fetches the next page from the current
        // real item count.
        getDataFromServer(false);
    }

    @Override
    public void onClickFooter(AdapterFooterRecyclerView.FooterStatus status) {
        // Tapping the footer, for example after an error, sets it back to loading.
        mAdapter.setFooterLoading(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_goods_list_sort_by_new: //根据新品排序
                // Example: on a fresh list, tapping this tag flips its flag false to true and
                // sends sortNew=1; tapping again sends 2. Tapping another tag resets this flag, so
                // the next tap here starts at 1 again.
                isClickTagSortByNew = !isClickTagSortByNew;
                isClickTagSortByCounts = false;
                isClickTagSortByPrice = false;

                mSortTypeBySaleCounts = 0;
                mSortTypeByPrice = 0;
                int imageIdByNew;
                if(isClickTagSortByNew) {
                    mSortTypeByNew = TYPE_SORT_UP;
                    imageIdByNew = R.drawable.ic_mall_goods_list_sort_up;
                } else {
                    mSortTypeByNew = TYPE_SORT_DOWN;
                    imageIdByNew = R.drawable.ic_mall_goods_list_sort_down;
                }
                setTagSortStatus(tvSortByNew, tvSortBySaleCount, tvSortByPrice, ivSortByNew,
                        ivSortBySaleCount, ivSortByPrice, imageIdByNew);
                break;

            case R.id.ly_goods_list_sort_by_price: //根据价格排序
                isClickTagSortByPrice = !isClickTagSortByPrice;
                isClickTagSortByNew = false;
                isClickTagSortByCounts = false;

                mSortTypeByNew = 0;
                mSortTypeBySaleCounts = 0;
                int imageIdByPrice;
                if(isClickTagSortByPrice) {
                    mSortTypeByPrice = TYPE_SORT_UP;
                    imageIdByPrice = R.drawable.ic_mall_goods_list_sort_up;
                } else {
                    mSortTypeByPrice = TYPE_SORT_DOWN;
                    imageIdByPrice = R.drawable.ic_mall_goods_list_sort_down;
                }
                setTagSortStatus(tvSortByPrice, tvSortBySaleCount, tvSortByNew, ivSortByPrice,
                        ivSortBySaleCount, ivSortByNew, imageIdByPrice);
                break;

            case R.id.ly_goods_list_sort_by_sale_counts: //根据销量排序
                isClickTagSortByCounts = !isClickTagSortByCounts;
                isClickTagSortByNew = false;
                isClickTagSortByPrice = false;

                mSortTypeByNew = 0;
                mSortTypeByPrice = 0;
                int imageIdBySaleCounts;
                if(isClickTagSortByCounts) {
                    mSortTypeBySaleCounts = TYPE_SORT_UP;
                    imageIdBySaleCounts = R.drawable.ic_mall_goods_list_sort_up;
                } else {
                    mSortTypeBySaleCounts = TYPE_SORT_DOWN;
                    imageIdBySaleCounts = R.drawable.ic_mall_goods_list_sort_down;
                }
                setTagSortStatus(tvSortBySaleCount, tvSortByNew, tvSortByPrice, ivSortBySaleCount,
                        ivSortByNew, ivSortByPrice, imageIdBySaleCounts);
                break;
        }
    }

    /**
     * 针对商品搜索,提供的对外接口
     */
    public void startGoodsSearch(String keyWord) {
        // Entry point for the search host: the new keyword replaces the old one and reloads from
        // offset 0 under the current sort.
        mSearchContents = keyWord;
        getDataFromServer(true);
    }
}
