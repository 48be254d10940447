/*
 * Shows one mall order in full (status, refund, delivery address, goods, amounts and payment,
 * shipping and receipt times) and offers actions that depend on the order's status. The order
 * passed in the intent is drawn at once, then a fresh copy is fetched from the server and replaces
 * it. Every redraw goes through refreshView, which reads only the shared mItem field. The title
 * menu, the pay, tracking and confirm buttons, and the refund row either open other mall screens
 * or post an action to the server, after which the order is fetched again. Pull-to-refresh runs
 * the same fetch, onDismiss cancels requests tagged with VOLLEY_TAG, and onDestroy stops the
 * queue.
 */
package cn.privatra.app.mall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemDialogMenu;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.DialogMenu;
import cn.privatra.app.mall.model.ItemCart;
import cn.privatra.app.mall.model.ItemOrder;
import cn.privatra.app.mall.model.ItemPay;
import cn.privatra.app.mall.view.MallTitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 商城 - 订单详情
 */
public class ActivityMallOrderDetail extends BaseActivity
        implements View.OnClickListener, DialogInterface.OnDismissListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Extra key under which redirectToActivity stores the serializable order; initVariable reads
     * it back.
     */
    private static final String INTENT_ORDER_ITEM = "intent_order_item";

    /**
     * Tag attached only to the action requests posted by handleButtonClick, so onDismiss can
     * cancel them; the detail fetch is posted without it.
     */
    private final String VOLLEY_TAG = "volley_tag_order_detail";

    /**
     * Kept so the anonymous listeners below can use the activity as a Context.
     */
    private Activity mActivity;
    /**
     * Queue owned by this screen alone; onDestroy stops it.
     */
    private RequestQueue mQueue;

    /**
     * Copied once from the intent order and never reassigned, even after mItem is replaced by a
     * fetched copy.
     */
    private int mOrderId;
    /**
     * The order currently shown. Each successful fetch replaces it, and every refresh method and
     * click handler reads it.
     */
    private ItemOrder mItem;

    private View layBack, layMenu;
    private SwipeRefreshLayout swipeOrder;
    private TextView tvStatus, tvStatusDetail;
    private View layButtons, btnPay, btnShipping, btnFinish;
    private View layRefund;
    private TextView tvRefundStatus, tvRefundAmount;
    private TextView tvAddressName, tvAddressPhone, tvAddress;
    private TextView tvStoreName;
    private LinearLayout layCart;
    private View btnContactService;
    private TextView tvGoodsPrice, tvShippingFee, tvTotalPrice;
    private View layCustomerMsg;
    private TextView tvCustomerMsg;
    private TextView tvOrderId, tvCreateTime;
    private TextView tvPayType, tvPaySn, tvPayTime;
    private TextView tvShippingTime, tvFinishTime;

    /**
     * Wait dialog created with this activity as its second argument; handleButtonClick and the
     * first fetch show it.
     */
    private Dialog dialogWait;
    /**
     * Built lazily by the first refreshMenu on a non-canceled order and then reused; later
     * refreshes only replace its items.
     */
    private DialogMenu dialogMenu;

    /**
     * The NEW_TASK flag lets callers start this screen from a non-Activity context.
     */
    public static void redirectToActivity(Context context, ItemOrder order) {
        Intent intent = new Intent(context, ActivityMallOrderDetail.class);
        intent.putExtra(INTENT_ORDER_ITEM, order);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mall_order_detail);

        // Order matters: initVariable sets mActivity, which initView needs to build the wait
        // dialog; initListener needs the views; bindData needs mItem and the views.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);

        // The intent must carry an order, because mOrderId is read from it on the next line with
        // no null check.
        mItem = (ItemOrder) getIntent().getSerializableExtra(INTENT_ORDER_ITEM);
        mOrderId = mItem.orderId;
    }

    private void initView() {
        MallTitleView mallTitleView = (MallTitleView) findViewById(R.id.lay_title);
        layBack = mallTitleView.getBackButton();
        layMenu = mallTitleView.addImageButton(false, R.drawable.selector_mall_title_menu, false);

        swipeOrder = (SwipeRefreshLayout) findViewById(R.id.swipe_mall_order_detail);
        swipeOrder.setColorSchemeResources(R.color.mall_base_red);
        tvStatus = (TextView) findViewById(R.id.tv_mall_order_status);
        tvStatusDetail = (TextView) findViewById(R.id.tv_mall_order_status_detail);
        layButtons = findViewById(R.id.lay_mall_order_buttons);
        btnPay = findViewById(R.id.tv_mall_order_button_pay);
        btnShipping = findViewById(R.id.tv_mall_order_button_shipping);
        btnFinish = findViewById(R.id.tv_mall_order_button_confirm);
        layRefund = findViewById(R.id.lay_mall_order_detail_refund);
        tvRefundStatus = (TextView) findViewById(R.id.tv_mall_order_detail_refund_status);
        tvRefundAmount = (TextView) findViewById(R.id.tv_mall_order_detail_refund_amount);
        tvAddressName = (TextView) findViewById(R.id.tv_mall_order_address_name);
        tvAddressPhone = (TextView) findViewById(R.id.tv_mall_order_address_phone);
        tvAddress = (TextView) findViewById(R.id.tv_mall_order_address);
        tvStoreName = (TextView) findViewById(R.id.tv_mall_order_store_name);
        layCart = (LinearLayout) findViewById(R.id.lay_mall_order_cart);
        btnContactService = findViewById(R.id.lay_mall_order_contact_service);
        tvGoodsPrice = (TextView) findViewById(R.id.tv_mall_order_goods_price);
        tvShippingFee = (TextView) findViewById(R.id.tv_mall_order_shipping_fee);
        tvTotalPrice = (TextView) findViewById(R.id.tv_mall_order_total_price);
        layCustomerMsg = findViewById(R.id.lay_mall_order_customer_msg);
        tvCustomerMsg = (TextView) findViewById(R.id.tv_mall_order_customer_msg);
        tvOrderId = (TextView) findViewById(R.id.tv_mall_order_order_id);
        tvCreateTime = (TextView) findViewById(R.id.tv_mall_order_create_time);
        tvPayType = (TextView) findViewById(R.id.tv_mall_order_pay_type);
        tvPaySn = (TextView) findViewById(R.id.tv_mall_order_pay_sn);
        tvPayTime = (TextView) findViewById(R.id.tv_mall_order_pay_time);
        tvShippingTime = (TextView) findViewById(R.id.tv_mall_order_shipping_time);
        tvFinishTime = (TextView) findViewById(R.id.tv_mall_order_finish_time);
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, this);
    }

    private void initListener() {
        swipeOrder.setOnRefreshListener(this);
        layBack.setOnClickListener(this);
        layMenu.setOnClickListener(this);
        btnPay.setOnClickListener(this);
        btnShipping.setOnClickListener(this);
        btnFinish.setOnClickListener(this);
        layRefund.setOnClickListener(this);
        btnContactService.setOnClickListener(this);
    }

    /**
     * Draws the snapshot from the intent first so the screen has content while the fresh copy
     * loads.
     */
    private void bindData() {
        if (mItem != null) {
            refreshView();
        }

        getDataFromServer(true);
    }

    private void getDataFromServer(boolean boolWait) {
        // The wait dialog is shown only when the caller asks for it and no order is held yet;
        // otherwise the current content stays visible during the fetch.
        if (boolWait && mItem == null) {
            dialogWait.show();
        }

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // storeId comes from whichever order is held now, while orderId comes from the fixed
        // mOrderId.
        params.put("storeId", String.valueOf(mItem.storeId));
        params.put("orderId", String.valueOf(mOrderId));
        VolleyUtils.post(
                mQueue,
                Constant.ROOT_URL + "app/shop/order/getOne",
                params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        // Both loading indicators are cleared before parsing, so they stop whether
                        // the server accepts the request or not.
                        dialogWait.dismiss();
                        swipeOrder.setRefreshing(false);

                        try {
                            ItemResponseBase responseBase = ItemResponseBase.parse(response);
                            // A cn of 0 means success: the "order" object inside data replaces
                            // mItem entirely and the whole screen is redrawn. Any other code shows
                            // the server's message and leaves the old order on screen.
                            if (responseBase.cn == 0) {
                                mItem = ItemOrder.parseItem(
                                        responseBase.data.getJSONObject("order"));
                                refreshView();
                            } else {
                                ToastUtils.show(responseBase.message);
                            }
                        } catch (JSONException e) {
                            // A malformed response leaves mItem unchanged and shows the generic
                            // fetch-failure toast.
                            e.printStackTrace();
                            ToastUtils.show(R.string.toast_mall_order_get_data_fail);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        swipeOrder.setRefreshing(false);
                        ToastUtils.show(R.string.toast_mall_order_get_data_fail);
                    }
                });
    }

    /**
     * Each section method reads only mItem, so calling this after any replacement of mItem keeps
     * every part of the screen consistent with the same order.
     */
    private void refreshView() {
        refreshMenu();
        refreshStatus();
        refreshRefund();
        refreshAddress();
        refreshCart();
        refreshPrice();
        refreshDetail();
    }

    private void refreshMenu() {
        // A canceled order gets no menu at all, so the button is hidden and no dialog is built.
        if (mItem.status == ItemOrder.STATUS_CANCELED) {// 已取消
            layMenu.setVisibility(View.GONE);
        } else {
            layMenu.setVisibility(View.VISIBLE);

            // Built only once. The listener reads mItem when a row is clicked, so it acts on the
            // latest fetched order, not on the order held when the dialog was created.
            if (dialogMenu == null) {
                dialogMenu = DialogMenu.build(mActivity)
                        .setLayoutAttributes(Gravity.END | Gravity.TOP,
                                -1,
                                ScreenUtils.dip2px(mActivity, 49), -1,
                                ScreenUtils.dip2px(mActivity, 10))
                        .setOnItemClickListener(new DialogMenu.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(int position) {
                                // Positions follow the list built below. Position 0 is always "go
                                // to store"; position 1 is "cancel" for an unpaid order and
                                // "refund" for the other listed statuses.
                                if (position == 0) {
                                    ActivityMallHome.redirectToActivity(
                                            mActivity, mItem.storeId, mItem.storeName, mItem.storePhone);
                                } else if (position == 1) {
                                    if (mItem.status == ItemOrder.STATUS_PAYING) {// 待支付
                                        ActivityMallOrderCancel.redirectToActivity(
                                                mActivity, mItem.storeId, mOrderId);
                                    } else {
                                        // A non-zero refundId means a refund already exists, so
                                        // the refund list opens instead of a new refund form. The
                                        // new form receives totalAmount.
                                        if (mItem.refundId != 0) {// 退款中
                                            ActivityMallOrderRefundList.redirectToActivity(
                                                    mActivity, mItem.storeId, mOrderId);
                                        } else {
                                            ActivityMallOrderRefund.redirectToActivity(
                                                    mActivity, mItem.storeId, mOrderId, mItem.totalAmount);
                                        }
                                    }
                                }
                            }
                        });
            }

            // Rebuilt on every refresh so the menu follows status changes. A status not handled by
            // the switch leaves only the store entry.
            List<ItemDialogMenu> itemMenus = new ArrayList<>();
            itemMenus.add(new ItemDialogMenu(
                    getString(R.string.txt_mall_order_menu_go_to_store), 0, false));
            // Example: a PAYING order gives [go to store, cancel order], and tapping position 1
            // opens the cancel screen.
            switch (mItem.status) {
                case ItemOrder.STATUS_PAYING:// 待支付
                    itemMenus.add(new ItemDialogMenu(
                            getString(R.string.txt_mall_order_menu_cancel_order), 0, false));
                    break;
                case ItemOrder.STATUS_PRE_SHIPPING:// 待发货
                case ItemOrder.STATUS_SHIPPING:// 待收货
                case ItemOrder.STATUS_FINISHED:// 已完成
                    itemMenus.add(new ItemDialogMenu(
                            getString(R.string.txt_mall_order_menu_refund), 0, false));
                    break;
            }
            dialogMenu.setData(itemMenus);
        }
    }

    /**
     * Sets the headline colour and text, the detail line and the visible buttons for each status.
     * A status not listed here leaves these views as they were.
     */
    private void refreshStatus() {
        switch (mItem.status) {
            case ItemOrder.STATUS_CANCELED:// 已取消
                tvStatus.setTextColor(Color.parseColor("#333333"));
                tvStatus.setText(R.string.txt_mall_order_status_canceled);
                tvStatusDetail.setText(getString(
                        R.string.txt_mall_order_status_canceled_detail,
                        DateUtils.formatDate(mItem.cancelTime, "yyyy-MM-dd HH:mm")));
                // Hiding the whole row makes it unnecessary to toggle the three buttons one by
                // one.
                layButtons.setVisibility(View.GONE);
                break;
            case ItemOrder.STATUS_PAYING:// 待支付
                tvStatus.setTextColor(getResources().getColor(R.color.mall_base_red));
                tvStatus.setText(R.string.txt_mall_order_status_paying);
                tvStatusDetail.setText(R.string.txt_mall_order_status_paying_detail);
                layButtons.setVisibility(View.VISIBLE);
                btnPay.setVisibility(View.VISIBLE);
                btnShipping.setVisibility(View.GONE);
                btnFinish.setVisibility(View.GONE);
                break;
            case ItemOrder.STATUS_PRE_SHIPPING:// 待发货
                tvStatus.setTextColor(getResources().getColor(R.color.mall_base_red));

                // Time since payment, shown in the largest whole unit. Example: 90,000,000 ms
                // exceeds one day (86,400,000 ms) and gives 90,000,000 / 86,400,000 = 1 day.
                // Division truncates, so 119 minutes shows as 1 hour, and anything up to one
                // minute uses the fixed one-minute text.
                long millisecond = System.currentTimeMillis() - mItem.payTime;
                String time;
                if (millisecond > 1000L * 60 * 60 * 24) {// 超过一天
                    time = String.valueOf(millisecond / (1000L * 60 * 60 * 24))
                            + getString(R.string.txt_mall_order_status_time_days);
                } else if (millisecond > 1000L * 60 * 60) {// 超过一小时
                    time = String.valueOf(millisecond / (1000L * 60 * 60))
                            + getString(R.string.txt_mall_order_status_time_hours);
                } else if (millisecond > 1000L * 60) {// 超过一分钟
                    time = String.valueOf(millisecond / (1000L * 60))
                            + getString(R.string.txt_mall_order_status_time_minutes);
                } else {
                    time = getString(R.string.txt_mall_order_status_time_1_minute);
                }

                tvStatus.setText(R.string.txt_mall_order_status_pre_shipping);
                tvStatusDetail.setText(getString(R.string.txt_mall_order_status_pre_shipping_detail, time));
                // While the order awaits shipment there is nothing for the buyer to do, so no
                // buttons are shown.
                layButtons.setVisibility(View.GONE);
                break;
            case ItemOrder.STATUS_SHIPPING:// 待收货
                tvStatus.setTextColor(getResources().getColor(R.color.mall_base_red));
                tvStatus.setText(R.string.txt_mall_order_status_shipping);
                tvStatusDetail.setText(
                        getString(R.string.txt_mall_order_status_shipping_detail,
                                mItem.shippingComName, mItem.shippingNum));
                // An order awaiting receipt offers tracking and confirmation of receipt.
                layButtons.setVisibility(View.VISIBLE);
                btnPay.setVisibility(View.GONE);
                btnShipping.setVisibility(View.VISIBLE);
                btnFinish.setVisibility(View.VISIBLE);
                break;
            case ItemOrder.STATUS_FINISHED:// 已完成
                tvStatus.setTextColor(getResources().getColor(R.color.mall_base_red));
                tvStatus.setText(R.string.txt_mall_order_status_finished);
                tvStatusDetail.setText(
                        getString(R.string.txt_mall_order_status_finished_detail,
                                mItem.shippingComName, mItem.shippingNum));
                // A finished order keeps only the tracking button.
                layButtons.setVisibility(View.VISIBLE);
                btnPay.setVisibility(View.GONE);
                btnShipping.setVisibility(View.VISIBLE);
                btnFinish.setVisibility(View.GONE);
                break;
        }
    }

    private void refreshRefund() {
        // A refundId of 0 means no refund exists, and the refund row is hidden.
        if (mItem.refundId != 0) {
            layRefund.setVisibility(View.VISIBLE);
            tvRefundStatus.setText(mItem.refundStatusName);
            // The "#.##" pattern keeps at most two decimals and drops trailing zeros: 12.50 shows
            // as "12.5" and 12.0 as "12".
            tvRefundAmount.setText(String.format("¥%s",
                    new DecimalFormat("#.##")
                            .format(mItem.refundAmount)));
        } else {
            layRefund.setVisibility(View.GONE);
        }
    }

    private void refreshAddress() {
        tvAddressName.setText(mItem.receiveUsername);
        tvAddressPhone.setText(mItem.receivePhone);
        tvAddress.setText(mItem.addressString);
    }

    /**
     * Reuses the existing rows in layCart so a refresh does not inflate every goods row again.
     */
    private void refreshCart() {
        tvStoreName.setText(mItem.storeName);

        List<ItemCart> goodsItems = mItem.goodsItems;
        // Surplus rows are removed from the end. Example: 5 existing rows and 3 goods removes 2
        // rows starting at index 3.
        if (layCart.getChildCount() > goodsItems.size()) {
            layCart.removeViews(goodsItems.size(),
                    layCart.getChildCount() - goodsItems.size());
        }

        View cartItem;
        ItemCart itemCart;
        for (int i = 0; i < goodsItems.size(); i++) {
            itemCart = goodsItems.get(i);

            // Missing rows are inflated and appended, so after the loop the child count equals the
            // number of goods. The price line below shows the unit price times the count,
            // formatted with "#.##".
            if (i >= layCart.getChildCount()) {
                cartItem = View.inflate(mActivity, R.layout.item_mall_checkout_cart, null);
                layCart.addView(cartItem);
            } else {
                cartItem = layCart.getChildAt(i);
            }

            // 商品图片
            ImageUtils.loadImage(
                    mActivity,
                    itemCart.goodsImage,
                    (ImageView) cartItem.findViewById(R.id.iv_mall_checkout_cart_item),
                    R.drawable.default_img);

            // 商品名称
            ((TextView) cartItem.findViewById(R.id.tv_mall_checkout_cart_item_name))
                    .setText(itemCart.goodsName);

            // 商品数量
            ((TextView) cartItem.findViewById(R.id.tv_mall_checkout_cart_item_count))
                    .setText(String.format("x %s", itemCart.goodsCount));

            // 商品属性
            ((TextView) cartItem.findViewById(R.id.tv_mall_checkout_cart_item_attribute))
                    .setText(itemCart.attributeName);

            // 商品价格
            ((TextView) cartItem.findViewById(R.id.tv_mall_checkout_cart_item_price))
                    .setText(String.format("¥%s",
                            new DecimalFormat("#.##").format(itemCart.goodsPrice * itemCart.goodsCount)));
        }
    }

    /**
     * All three amounts are shown as the server sent them; none is recomputed from the goods rows.
     */
    private void refreshPrice() {
        tvGoodsPrice.setText(String.format("¥%s",
                new DecimalFormat("#.##")
                        .format(mItem.goodsAmount)));
        tvShippingFee.setText(String.format("¥%s",
                new DecimalFormat("#.##")
                        .format(mItem.freight)));
        tvTotalPrice.setText(String.format("¥%s",
                new DecimalFormat("#.##")
                        .format(mItem.totalAmount)));

        // TextUtils.isEmpty treats null and "" alike, so the message row is hidden in both cases.
        if (TextUtils.isEmpty(mItem.buyerMessage)) {
            layCustomerMsg.setVisibility(View.GONE);
        } else {
            layCustomerMsg.setVisibility(View.VISIBLE);
            tvCustomerMsg.setText(mItem.buyerMessage);
        }
    }

    /**
     * A timestamp of 0 is read as "has not happened yet" and a placeholder string is shown instead
     * of a date.
     */
    private void refreshDetail() {
        tvOrderId.setText(mItem.orderSn);
        tvCreateTime.setText(DateUtils.formatDate(mItem.insertTime, "yyyy-MM-dd HH:mm"));

        // An unpaid order shows the same placeholder in all three payment fields.
        if (mItem.payTime == 0) {
            tvPayType.setText(R.string.txt_mall_order_no_pay_time);
            tvPaySn.setText(R.string.txt_mall_order_no_pay_time);
            tvPayTime.setText(R.string.txt_mall_order_no_pay_time);
        } else {
            tvPayType.setText(mItem.payTypeName);
            tvPaySn.setText(mItem.paySn);
            tvPayTime.setText(DateUtils.formatDate(mItem.payTime, "yyyy-MM-dd HH:mm"));
        }

        if (mItem.shippingTime == 0) {
            tvShippingTime.setText(R.string.txt_mall_order_no_shipping_time);
        } else {
            tvShippingTime.setText(DateUtils.formatDate(mItem.shippingTime, "yyyy-MM-dd HH:mm"));
        }

        if (mItem.receiveTime == 0) {
            tvFinishTime.setText(R.string.txt_mall_order_no_finish_time);
        } else {
            tvFinishTime.setText(DateUtils.formatDate(mItem.receiveTime, "yyyy-MM-dd HH:mm"));
        }
    }

    /**
     * type 0 posts the remove action and type 1 the confirm-receipt action; onClick passes only 1.
     */
    private void handleButtonClick(int type) {
        dialogWait.show();

        // The endpoint path is appended to the root URL according to type.
        String url = Constant.ROOT_URL;
        switch (type) {
            case 0:
                url += "app/shop/order/remove";// 删除订单
                break;
            case 1:
                url += "app/shop/order/receive";// 确认收货
                break;
        }

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mItem.storeId));
        params.put("orderId", String.valueOf(mItem.orderId));
        VolleyUtils.post(
                mQueue,
                url,
                params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        dialogWait.dismiss();

                        try {
                            ItemResponseBase responseBase = ItemResponseBase.parse(response);
                            // On success the order is fetched again without the wait dialog, so
                            // the status, buttons and menu show the server's new state.
                            if (responseBase.cn == 0) {
                                getDataFromServer(false);
                                ToastUtils.show(R.string.toast_mall_order_list_success);
                            } else {
                                ToastUtils.show(responseBase.message);
                            }
                        } catch (JSONException e) {
                            // A malformed response gives the generic failure toast and no refetch,
                            // so the screen keeps the old state.
                            ToastUtils.show(R.string.toast_mall_order_list_fail);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A network error also dismisses the dialog, so it does not stay over the
                        // screen.
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_mall_order_list_fail);
                    }
                },
                VOLLEY_TAG);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields set in initView.
        if (v == layBack) {
            finish();
        } else if (v == layMenu) {
            // refreshView already ran in onCreate, and layMenu stays visible only when refreshMenu
            // has built dialogMenu, so the dialog exists whenever this button can be tapped.
            dialogMenu.show();
        } else if (v == btnPay) {// 支付
            // The pay screen receives only the fields it needs, copied from the current order.
            // This screen then finishes, so it is not returned to after paying.
            ItemPay pay = new ItemPay();
            pay.storeId = mItem.storeId;
            pay.orderId = mItem.orderId;
            pay.orderAmount = mItem.totalAmount;
            pay.orderName = mItem.orderName;

            ActivityMallPay.redirectToActivity(
                    mActivity, pay);
            finish();
        } else if (v == btnShipping) {// 查看物流
            // Opens the tracking page supplied by the server, with an empty title.
            ActivityWeb.redirectToActivity(
                    mActivity,
                    mItem.shippingViewUrl,
                    "");
        } else if (v == btnFinish) {// 确认收货
            handleButtonClick(1);
        } else if (v == layRefund) {// 退款
            ActivityMallOrderRefundList.redirectToActivity(
                    mActivity, mItem.storeId, mOrderId);
        } else if (v == btnContactService) {
            // 联系客服
            Intent intent = new Intent();
            // The DIAL action opens the dialer with the store number filled in and leaves the call
            // to the user.
            intent.setAction("android.intent.action.DIAL");
            intent.setData(Uri.parse("tel:" + mItem.storePhone));
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so no queued request is processed after the
        // screen is destroyed.
        mQueue.stop();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancels only requests tagged VOLLEY_TAG, which are the action posts; the untagged detail
        // fetch is not affected.
        mQueue.cancelAll(VOLLEY_TAG);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh passes false, so only the swipe spinner shows; both fetch callbacks
        // clear it.
        getDataFromServer(false);
    }
}
