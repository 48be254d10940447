/*
 * Shows one store's shopping cart: it loads the cart from the server, lets the user change
 * quantities, delete an item by long press and select items, then sends the selected ones to
 * checkout. Network callbacks turn their outcomes into message codes that go through
 * sendHandlerMSGWithDelay to mHandler, and the handler updates the adapter, the refresh spinner,
 * the wait dialog and the list, empty or error layers through checkStatus. Before each reload,
 * unchecked items are recorded by goods and attribute id and then reapplied to the new list, so a
 * refresh keeps what the user unchecked. The adapter reports selection totals back through
 * onTotalDataChange, which drives the checkout bar.
 */
package cn.privatra.app.mall.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.mall.activity.ActivityMallAddressDetail;
import cn.privatra.app.mall.activity.ActivityMallCheckout;
import cn.privatra.app.mall.activity.ActivityMallHome;
import cn.privatra.app.mall.adapter.AdapterMallCart;
import cn.privatra.app.mall.model.ItemCart;
import cn.privatra.app.mall.model.ItemCheckout;
import cn.privatra.app.mall.view.MallTitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

/**
 * 购物车
 */
public class FragmentMallCart extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
        View.OnClickListener, AdapterMallCart.OnCartItemChangeListener, AdapterView.OnItemLongClickListener {

    /**
     * Key under which getFragment stores the store id and initVariable reads it back, so the
     * fragment must be built through getFragment for getArguments() to hold it.
     */
    private static final String ARGS_STORE_ID = "args_store_id";

    /**
     * Message codes handled by mHandler; each network callback posts one of these instead of
     * touching views itself.
     */
    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;
    private static final int MSG_DELETE_ITEM = 1005;
    private static final int MSG_DELETE_FAIL = 1006;

    private View mView;
    private Activity mActivity;
    private RequestQueue mQueue;
    private Dialog dialogWait;
    private Dialog dialogDelete;

    private View layBack;
    private View layEmpty;
    private View layError;
    private View layCheckout;
    private TextView tvTitle;
    private TextView tvTotalPrice;
    private TextView tvCount;
    private TextView tvCheckout;
    private ListView lvCart;
    private SwipeRefreshLayout swipeCart;
    private ImageView ivChooseAll;

    /**
     * Read by sendHandlerMSGWithDelay; while it is still 0 (no refresh yet), the elapsed time is
     * the whole epoch in milliseconds, so results are posted at once.
     */
    private long mRefreshStartTime;//下拉刷新的开始时间

    /**
     * Replaced by a new list on each successful load rather than edited in place; the handler then
     * hands it to the adapter, and delete positions and checkout read it.
     */
    private List<ItemCart> mItems;
    private AdapterMallCart mAdapter;
    private int mStoreId;
    /**
     * Set by a long press and read later, after the dialog is confirmed and again when the delete
     * response arrives.
     */
    private int mDeletePosition;
    /**
     * Flipped by the choose-all button and then overwritten by the value the adapter reports in
     * onTotalDataChange.
     */
    private boolean mIsChosenAll = true;


    /**
     * Keys of the form goodsId&attributeId for items the user had unchecked before the latest
     * reload.
     */
    private HashSet<String> mNotCheckedGoodsIds;

    public static FragmentMallCart getFragment(int storeId) {
        FragmentMallCart fragment = new FragmentMallCart();
        Bundle bundle = new Bundle();
        bundle.putInt(ARGS_STORE_ID, storeId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The init steps run in order: initVariable sets mActivity and the adapter that initView
        // and initListener need, and bindData runs last because it starts the first load.
        mView = inflater.inflate(R.layout.fragment_mall_cart, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the queue made in initVariable; each new view creates its own queue.
        mQueue.stop();
    }

    private void initVariable() {
        mActivity = getActivity();
        mQueue = Volley.newRequestQueue(mActivity);
        // The fragment is passed in as the adapter's OnCartItemChangeListener, so quantity and
        // selection changes call back into onCountChange and onTotalDataChange.
        mAdapter = new AdapterMallCart(mActivity, this);
        mItems = new ArrayList<>();
        mNotCheckedGoodsIds = new HashSet<>();

        mStoreId = getArguments().getInt(ARGS_STORE_ID);
    }

    private void initView() {
        MallTitleView layTitle = (MallTitleView) mView.findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();
        tvTitle = layTitle.getTitleTextView();

        swipeCart = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_mall_cart);
        swipeCart.setColorSchemeResources(R.color.mall_base_red);

        lvCart = (ListView) mView.findViewById(R.id.lv_mall_cart);
        layEmpty = mView.findViewById(R.id.lay_mall_cart_empty);
        layError = mView.findViewById(R.id.lay_mall_network_error);
        layCheckout = mView.findViewById(R.id.lay_mall_cart_checkout);
        ivChooseAll = (ImageView) mView.findViewById(R.id.iv_mall_cart_choose_all);
        tvCount = (TextView) mView.findViewById(R.id.tv_mall_cart_count);
        tvTotalPrice = (TextView) mView.findViewById(R.id.tv_mall_cart_total_price);
        tvCheckout = (TextView) mView.findViewById(R.id.tv_mall_cart_checkout);

        // Created once here and shown by every load, delete, count change and checkout;
        // deleteCartGoodsFromServer still re-creates it if it is null.
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);

        lvCart.setAdapter(mAdapter);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        swipeCart.setOnRefreshListener(this);
        lvCart.setOnScrollListener(this);
        lvCart.setOnItemLongClickListener(this);
        ivChooseAll.setOnClickListener(this);
        tvCheckout.setOnClickListener(this);
        layError.setOnClickListener(this);
        layEmpty.setOnClickListener(this);
    }

    private void bindData() {
        // The title is red when hosted by ActivityMallHome and dark gray in any other host.
        if (mActivity instanceof ActivityMallHome) {
            tvTitle.setTextColor(getResources().getColor(R.color.mall_base_red));
        } else {
            tvTitle.setTextColor(Color.parseColor("#333333"));
        }

        // The first load runs with mRefreshStartTime still 0, so its result is posted without
        // delay and the handler dismisses this dialog on success or failure.
        dialogWait.show();
        getDataFromServer();
    }

    /**
     * 跟新界面状态
     */
    private void checkStatus(boolean isSuccess) {

        // On success the list and checkout bar or the empty layer are shown by list size. On
        // failure with no items, the error layer replaces everything; with items already shown,
        // they stay and only a toast appears.
        if (isSuccess) {
            layError.setVisibility(View.GONE);

            if (mItems.size() == 0) {
                layEmpty.setVisibility(View.VISIBLE);
                lvCart.setVisibility(View.GONE);
                layCheckout.setVisibility(View.GONE);
            } else {
                layEmpty.setVisibility(View.GONE);
                lvCart.setVisibility(View.VISIBLE);
                layCheckout.setVisibility(View.VISIBLE);
            }
        } else {
            if (mItems.size() == 0) {
                layEmpty.setVisibility(View.GONE);
                lvCart.setVisibility(View.GONE);
                layError.setVisibility(View.VISIBLE);
                layCheckout.setVisibility(View.GONE);
            } else {
                ToastUtils.show(R.string.toast_mall_network_error);
            }
        }
    }

    /**
     * 获取购物车数据
     */
    public void getDataFromServer() {
        // Must run before the request, while the adapter still holds the old list, so the
        // unchecked marks can be reapplied to the parsed result.
        recordNotCheckedGoodsIds();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mStoreId));

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/cart/getStoreCartList", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase base = ItemResponseBase.parse(result);
                    // Only cn == 0 counts as success; any other code or a parse exception falls
                    // through to MSG_GET_DATA_FAIL.
                    if (base.cn == 0) {
                        // mItems is replaced right away, but the adapter only receives it when
                        // MSG_GET_DATA_SUCCESS is handled, which may be up to 1.5 s later.
                        mItems = ItemCart.parseList(base.data, mStoreId);
                        handlerCheckedGoods(mItems);
                        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                        return;
                    }
                } catch (Exception e) {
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

    /**
     * 记录购物车里被取消选中的商品的id和属性, 用于重新获取数据时恢复其未勾选状态
     */
    private void recordNotCheckedGoodsIds() {
        mNotCheckedGoodsIds.clear();
        // Reads the adapter's items because their isChecked flags carry the user's taps.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (!mAdapter.getItem(i).isChecked) {
                // For example goodsId 12 with attributeId 3 gives "12&3"; the same goods with
                // attribute 4 is a separate key, so each attribute keeps its own state.
                mNotCheckedGoodsIds.add(mAdapter.getItem(i).goodsId + "&" + mAdapter.getItem(i).attributeId);
            }
        }
    }

    /**
     * 处理之前被取消选中的商品
     */
    private void handlerCheckedGoods(List<ItemCart> items) {
        // Items whose key is absent keep the isChecked value they were parsed with; keys of items
        // no longer in the cart match nothing and are ignored.
        for (String id : mNotCheckedGoodsIds) {
            for (ItemCart item : items) {
                if ((item.goodsId + "&" + item.attributeId).equals(id)) {
                    item.isChecked = false;
                }
            }
        }
    }

    /**
     * 显示删除商品确认对话框
     */
    private void showDeleteDialog(int position) {
        // Stored before the dialog shows, because the confirm callback reads the position only
        // when it runs.
        mDeletePosition = position;
        // Built lazily once and reused; its confirm callback reads mDeletePosition at confirm
        // time, so reuse still deletes the latest long-pressed row.
        if (dialogDelete == null) {
            dialogDelete = DialogUtils.createConfirmDialogWithTitle(mActivity, getString(R.string.txt_mall_cart_item_delete_title),
                    getString(R.string.txt_mall_cart_item_delete_content), new DialogUtils.OnDialogButtonClickListener() {
                        @Override
                        public void onConfirm() {
                            deleteCartGoodsFromServer();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }
        dialogDelete.show();
    }

    /**
     * 删除购物车商品
     */
    private void deleteCartGoodsFromServer() {
        if (dialogWait == null) {
            dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
        }
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mStoreId));
        // Sends the single cart id of the long-pressed row under the cartIdList parameter.
        params.put("cartIdList", String.valueOf(mItems.get(mDeletePosition).cartId));

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/cart/remove", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase base = ItemResponseBase.parse(result);
                    if (base.cn == 0) {
                        // Goes through the delayed sender, so a delete soon after a pull refresh
                        // waits until 1.5 s after that refresh started.
                        sendHandlerMSGWithDelay(MSG_DELETE_ITEM);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendHandlerMSGWithDelay(MSG_DELETE_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                // Posted directly, skipping the 1.5 s rule that the success path uses.
                mHandler.sendEmptyMessage(MSG_DELETE_FAIL);
            }
        });
    }

    /**
     * 获取下单商品
     */
    private void getCheckoutDataFromServer() {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mStoreId));
        params.put("type", "cart");

        // Builds the checked cart ids comma-joined with a trailing comma, for example checked ids
        // 5 and 9 give "5,9,"; with nothing checked it is an empty string.
        StringBuilder builder = new StringBuilder();
        for (ItemCart item : mItems) {
            if (item.isChecked) {
                builder.append(item.cartId).append(",");
            }
        }
        params.put("cartIdList", builder.toString());

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/buy/stepOne", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Dismissed before parsing, so the dialog closes on this callback whatever the
                    // response holds.
                    dialogWait.dismiss();
                    ItemResponseBase base = ItemResponseBase.parse(result);
                    if (base.cn == 0) {
                        // The store id comes from the first cart item, which needs mItems to be
                        // non-empty; the checkout button is enabled only when the adapter reports
                        // at least one selected item.
                        ItemCheckout itemCheckout = ItemCheckout.parseItem(base.data, mItems.get(0).storeId);
                        itemCheckout.storeId = mItems.get(0).storeId;
                        List<ItemCart> checkoutCarts = new ArrayList<>();
                        for (ItemCart e : mItems) {
                            if (e.isChecked) {
                                checkoutCarts.add(e);
                            }
                        }
                        // Only the checked items are passed on to the next screen as the goods
                        // being ordered.
                        itemCheckout.goodsItems.addAll(checkoutCarts);
                        //如果不需要收货地址或已有收货地址直接进入结算界面
                        if (itemCheckout.withoutAddress || itemCheckout.addressId != 0) {
                            ActivityMallCheckout.redirectToActivityCart(mActivity, itemCheckout);
                        }
                        //否则进入添加地址界面
                        else {
                            ActivityMallAddressDetail.redirectToActivityCreateForCheckoutFromCart(mActivity, itemCheckout);
                        }

                    } else {
                        // On a refusal the server message is shown and the cart is reloaded so the
                        // list matches the server again.
                        ToastUtils.show(base.message);
                        getDataFromServer();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception is shown as a load failure: an error page when the cart is
                    // empty, otherwise a toast.
                    sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        });
    }

    @Override
    public void onClick(View v) {

        //返回
        if (v == layBack) {
            mActivity.finish();
        }

        //全选与全不选
        else if (v == ivChooseAll) {
            // Only the flag and the adapter change here; the icon is set later in
            // onTotalDataChange.
            mIsChosenAll = !mIsChosenAll;
            mAdapter.setChooseAll(mIsChosenAll);
        }

        //选择商品下单
        else if (v == tvCheckout) {
            getCheckoutDataFromServer();
        }
        //重新加载
        else if (v == layError || v == layEmpty) {
            // setRefreshing(true) does not call onRefresh, so this branch sets the start time and
            // starts the load itself.
            swipeCart.setRefreshing(true);
            mRefreshStartTime = System.currentTimeMillis();
            getDataFromServer();
        }
    }

    @Override
    public void onRefresh() {
        // Recording the start time keeps the spinner visible for at least 1.5 s, since the result
        // message is held until then.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer();
    }

    /**
     * 选中商品数量改变时改变总价等显示
     */
    @Override
    public void onTotalDataChange(int count, int selectedNum, double totalPrice, boolean isChosenAll) {
        // Takes the adapter's answer so the flag matches the rows even after single items were
        // toggled.
        mIsChosenAll = isChosenAll;
        ivChooseAll.setImageResource(mIsChosenAll ? R.drawable.ic_mall_cart_item_checked : R.drawable.ic_mall_cart_item_not_checked);
        // "#.##" keeps at most two decimals and drops trailing zeros: 12.5 shows "¥12.5", 30.0
        // shows "¥30", and 9.999 rounds to "¥10".
        tvTotalPrice.setText(String.format("¥%s", new DecimalFormat("#.##").format(totalPrice)));
        tvCount.setText(getString(R.string.txt_mall_cart_item_choose_all, String.valueOf(selectedNum)));
        // Checkout is disabled with no selected items, which also keeps getCheckoutDataFromServer
        // from running on an empty selection.
        tvCheckout.setEnabled(selectedNum > 0);

        if (mActivity instanceof ActivityMallHome) {
            // Only under ActivityMallHome is the store's total count saved and the home activity
            // asked to refresh its cart count.
            ItemCart.saveCartGoodsCount(mStoreId, count);
            ((ActivityMallHome) mActivity).refreshCartCount();
        }
    }

    /**
     * 修改商品数量
     */
    @Override
    public void onCountChange(int position) {
        // The adapter has already applied the new goodsCount to the item before calling this; on
        // refusal or failure reverseLastCount undoes it.
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        ItemCart itemCart = mAdapter.getItem(position);
        params.put("storeId", String.valueOf(mStoreId));
        params.put("cartId", String.valueOf(itemCart.cartId));
        params.put("num", String.valueOf(itemCart.goodsCount));

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/cart/changeNum", params, new VolleyUtils.OnResponseListener() {

            @Override
            public void onSuccess(String result) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parse(result);
                    // A non-zero code reverts the count and shows the server message, but the cart
                    // is still reloaded below.
                    if (base.cn != 0) {
                        mAdapter.reverseLastCount();
                        ToastUtils.show(base.message);
                    }
                    // Reloads after success and after refusal alike, so prices and totals come
                    // from the server.
                    getDataFromServer();
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_mall_cart_item_change_number_fail);
                    mAdapter.reverseLastCount();
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_mall_cart_item_change_number_fail);
                mAdapter.reverseLastCount();
            }
        });
    }


    /**
     * 长按ListView删除商品
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showDeleteDialog(position);
        // Returns false, so the long click is not consumed.
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Pull-to-refresh is enabled only at the very top of the list, so an upward drag further
        // down scrolls the list instead of refreshing.
        if (swipeCart != null) {
            View topView = view.getChildAt(firstVisibleItem);
            // With firstVisibleItem 0, child 0 is the top row: if its top equals the padding the
            // list is at rest at the top; scrolled up 20px it is paddingTop - 20 and the swipe is
            // disabled. An empty list has no child and leaves refresh enabled.
            if (firstVisibleItem == 0 && (topView == null || topView.getTop() == lvCart.getPaddingTop())) {
                swipeCart.setEnabled(true);
            } else {
                swipeCart.setEnabled(false);
            }
        }
    }

    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                //刷新成功
                case MSG_GET_DATA_SUCCESS: {
                    // The adapter gets the new list before checkStatus, which decides the layers
                    // from mItems.size().
                    mAdapter.notifyDataSetChanged(mItems);
                    swipeCart.setRefreshing(false);
                    dialogWait.dismiss();
                    checkStatus(true);
                }
                break;

                //刷新失败
                case MSG_GET_DATA_FAIL: {
                    swipeCart.setRefreshing(false);
                    dialogWait.dismiss();
                    checkStatus(false);
                }
                break;

                //删除商品成功
                case MSG_DELETE_ITEM: {
                    ToastUtils.show(R.string.toast_mall_cart_item_delete_success);
                    // Removes the row at the position saved when the long press happened, then
                    // checkStatus shows the empty layer if the cart is now empty.
                    mAdapter.removeItem(mDeletePosition);
                    dialogWait.dismiss();
                    checkStatus(true);
                }
                break;

                //删除商品失败
                case MSG_DELETE_FAIL: {
                    ToastUtils.show(R.string.toast_mall_cart_item_delete_fail);
                    // A failed delete only shows a toast and closes the dialog; the list stays as
                    // it was.
                    dialogWait.dismiss();
                }
                break;

            }
        }
    };

    /**
     * 距刷新开始不足1.5秒时延迟发送消息
     */
    private void sendHandlerMSGWithDelay(int msg) {
        // If a refresh started at t = 0 and the result comes at 400 ms, the message is delayed
        // 1100 ms and arrives at 1500 ms; a result at 2000 ms is sent at once. The rule applies to
        // any result within 1.5 s of the last refresh start, including deletes.
        if (System.currentTimeMillis() - mRefreshStartTime > 1500) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, 1500 - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
