/*
 * Shows an order confirmation screen for the goods in the ItemCheckout passed through the Intent,
 * then submits the order. onCreate runs initVariable, initView, initListener and bindData in that
 * order, because each step reads fields the one before it set. mItem is the shared state: the
 * address picker's result rewrites its address fields, and the pay button reads it to choose
 * between two server calls. When the amount is above zero, the stepTwo response is parsed into an
 * ItemPay and handed to the pay screen. Otherwise zerosPay is called and the order list opens, and
 * either success finishes this activity.
 */
package cn.privatra.app.mall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.mall.model.ItemAddress;
import cn.privatra.app.mall.model.ItemCart;
import cn.privatra.app.mall.model.ItemCheckout;
import cn.privatra.app.mall.model.ItemPay;
import cn.privatra.app.mall.view.MallTitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;

public class ActivityMallCheckout extends BaseActivity implements View.OnClickListener {
    /**
     * Key for the ItemCheckout extra; onActivityResult also reads the returned ItemAddress under
     * this same key.
     */
    private static final String INTENT_ITEM = "intent_item";

    /**
     * Decides how both order requests describe the goods: Cart sends every cart id, OneClickBuy
     * sends the first item's goods id, attribute id and count.
     */
    public enum Type {
        Cart,
        OneClickBuy
    }

    /**
     * Passed to the address list and matched again in onActivityResult to recognise the address
     * pick.
     */
    private final int REQUEST_CODE_CHOOSE_ADDRESS = 1001;

    private Activity mActivity;
    private RequestQueue mQueue;

    private ItemCheckout mItem;
    private Type mType;

    private Dialog dialogWait;

    private View layBack;
    private View layAddress;

    private TextView tvAddressDefault;
    private TextView tvAddressName;
    private TextView tvAddressPhone;
    private TextView tvAddressDetail;

    private View layDiscount;
    private TextView tvDiscount;
    private ImageView ivDiscountCheck;

    private View layShippingFee;
    private TextView tvShippingFee;

    private View layWithoutAddress;
    private EditText etBuyerName;
    private EditText etBuyerPhone;
    private EditText etCustomerMsg;

    private LinearLayout layCart;

    private TextView tvPrice;
    private TextView tvPay;

    /**
     * The type is written into the caller's item before it is serialised, so initVariable reads
     * Cart back as mType; FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start the screen.
     */
    public static void redirectToActivityCart(Context from, ItemCheckout item) {
        Intent intent = new Intent(from, ActivityMallCheckout.class);
        item.type = Type.Cart;
        intent.putExtra(INTENT_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(intent);
    }

    /**
     * Same as the cart variant except the item is tagged OneClickBuy, which switches both order
     * requests to single-goods parameters.
     */
    public static void redirectToActivityOneClick(Context from, ItemCheckout item) {
        Intent intent = new Intent(from, ActivityMallCheckout.class);
        item.type = Type.OneClickBuy;
        intent.putExtra(INTENT_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(intent);
    }

    /**
     * Only RESULT_OK for REQUEST_CODE_CHOOSE_ADDRESS changes anything; other results leave mItem
     * as it was.
     */
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case REQUEST_CODE_CHOOSE_ADDRESS:
                        ItemAddress item = (ItemAddress) data.getSerializableExtra(INTENT_ITEM);
                        mItem.userName = item.name;
                        mItem.userPhone = item.phone;
                        // Parts are joined with single spaces, e.g. province A, city B, area C and
                        // detail "12 Road" give "A B C 12 Road".
                        mItem.address = item.province + " " + item.city + " " + item.area + " " + item.detail;
                        mItem.addressId = item.id;
                        mItem.isDefault = item.isDefault;
                        // Redraws the address block; without it the screen would keep showing the
                        // old address.
                        refreshAddress();
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_checkout);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers before the activity goes away, so no further queued
        // request is processed for it.
        mQueue.stop();
        super.onDestroy();
    }

    /**
     * The ItemCheckout extra must be present, since its type is read at once; mType keeps the
     * value set by the redirect method used.
     */
    private void initVariable() {
        this.mActivity = this;
        this.mQueue = Volley.newRequestQueue(mActivity);

        this.mItem = (ItemCheckout) getIntent().getSerializableExtra(INTENT_ITEM);
        this.mType = mItem.type;
    }

    private void initView() {
        // The back control comes from the shared title view rather than from this layout's own
        // ids.
        this.layBack = ((MallTitleView) findViewById(R.id.lay_title)).getBackButton();

        this.layAddress = findViewById(R.id.lay_mall_checkout_address);
        this.tvAddressDefault = (TextView) findViewById(R.id.tv_mall_checkout_address_default);
        this.tvAddressName = (TextView) findViewById(R.id.tv_mall_checkout_address_name);
        this.tvAddressPhone = (TextView) findViewById(R.id.tv_mall_checkout_address_phone);
        this.tvAddressDetail = (TextView) findViewById(R.id.tv_mall_checkout_address_detail);

        this.layDiscount = findViewById(R.id.lay_mall_checkout_discount);
        this.tvDiscount = (TextView) findViewById(R.id.tv_mall_checkout_discount);
        this.ivDiscountCheck = (ImageView) findViewById(R.id.iv_mall_checkout_discount_check);

        this.layShippingFee = findViewById(R.id.lay_mall_checkout_shipping_fee);
        this.tvShippingFee = (TextView) findViewById(R.id.tv_mall_checkout_shipping_fee);

        this.layWithoutAddress = findViewById(R.id.lay_mall_checkout_without_address);
        this.etBuyerName = (EditText) findViewById(R.id.et_mall_checkout_buyer_name);
        this.etBuyerPhone = (EditText) findViewById(R.id.et_mall_checkout_buyer_phone);
        this.etCustomerMsg = (EditText) findViewById(R.id.et_mall_checkout_customer_msg);

        this.layCart = (LinearLayout) findViewById(R.id.lay_mall_checkout_cart);

        this.tvPrice = (TextView) findViewById(R.id.tv_mall_checkout_price);
        this.tvPay = (TextView) findViewById(R.id.tv_mall_checkout_pay);

        // One wait dialog is created here and shown and dismissed around each order request.
        this.dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        this.layBack.setOnClickListener(this);

        this.layAddress.setOnClickListener(this);

        this.ivDiscountCheck.setOnClickListener(this);

        this.tvPay.setOnClickListener(this);
    }

    /**
     * The discount row is always hidden here. The pattern #.## keeps at most two decimals and
     * drops trailing zeros, so a shipping fee of 10.0 shows as ¥10 and 12.5 as ¥12.5.
     */
    private void bindData() {
        refreshAddress();
        layDiscount.setVisibility(View.GONE);
        tvShippingFee.setText(String.format("¥%s", new DecimalFormat("#.##").format(mItem.shipping)));
        tvPrice.setText(getString(R.string.txt_mall_checkout_total, new DecimalFormat("#.##").format(mItem.amount)));
        refreshCart();
    }

    /**
     * In withoutAddress mode, name and phone prefill editable fields. Otherwise they go to
     * read-only text with the address, and the default badge becomes INVISIBLE rather than GONE,
     * so its space is kept; refreshCart decides which block is visible.
     */
    private void refreshAddress() {
        if (mItem.withoutAddress) {
            etBuyerName.setText(mItem.userName);
            etBuyerPhone.setText(mItem.userPhone);
        } else {
            tvAddressName.setText(mItem.userName);
            tvAddressPhone.setText(mItem.userPhone);
            tvAddressDetail.setText(mItem.address);
            tvAddressDefault.setVisibility(mItem.isDefault ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void refreshCart() {
        // Clears earlier rows so repeated calls do not duplicate goods.
        layCart.removeAllViews();
        for (int i = 0; i < mItem.goodsItems.size(); i++) {
            ItemCart item = mItem.goodsItems.get(i);
            View view = View.inflate(mActivity, R.layout.item_mall_checkout_cart, null);
            ImageUtils.loadImage(mActivity,
                    item.goodsImage,
                    (ImageView) view.findViewById(R.id.iv_mall_checkout_cart_item),
                    R.drawable.default_img);
            ((TextView) view.findViewById(R.id.tv_mall_checkout_cart_item_name)).setText(item.goodsName);
            ((TextView) view.findViewById(R.id.tv_mall_checkout_cart_item_count)).setText(String.format("x %s", item.goodsCount));
            ((TextView) view.findViewById(R.id.tv_mall_checkout_cart_item_attribute)).setText(item.attributeName);
            ((TextView) view.findViewById(R.id.tv_mall_checkout_cart_item_price)).setText(
                    String.format("¥%s", new DecimalFormat("#.##").format(item.goodsPrice * item.goodsCount)));
            // Every row except the last gets a divider; with three items, rows 0 and 1 show one.
            view.findViewById(R.id.lay_mall_checkout_cart_item_divider)
                    .setVisibility(i != mItem.goodsItems.size() - 1 ? View.VISIBLE : View.GONE);
            layCart.addView(view);
        }
        // withoutAddress swaps the address and shipping rows for the buyer name and phone inputs.
        if (mItem.withoutAddress) {
            layAddress.setVisibility(View.GONE);
            layShippingFee.setVisibility(View.GONE);
            layWithoutAddress.setVisibility(View.VISIBLE);
        } else {
            layAddress.setVisibility(View.VISIBLE);
            layShippingFee.setVisibility(View.VISIBLE);
            layWithoutAddress.setVisibility(View.GONE);
        }
        // Only an amount of exactly zero gets the free-order label.
        tvPay.setText(mItem.amount == 0 ? R.string.txt_mall_checkout_pay_free : R.string.txt_mall_checkout_pay);
    }

    /**
     * Checks only what the active mode will send, stopping at the first missing value with a
     * toast. Name and phone are trimmed here, so text made only of spaces is rejected; an
     * addressId of 0 means no address is chosen.
     */
    private boolean checkPayData() {
        if (mItem.withoutAddress) {
            if (TextUtils.isEmpty(etBuyerName.getText().toString().trim())) {
                ToastUtils.show(R.string.toast_mall_checkout_buyer_name_empty);
                return false;
            } else if (TextUtils.isEmpty(etBuyerPhone.getText().toString().trim())) {
                ToastUtils.show(R.string.toast_mall_checkout_buyer_phone_empty);
                return false;
            }
        } else {
            if (mItem.addressId == 0) {
                ToastUtils.show(R.string.toast_mall_checkout_address_empty);
                return false;
            }
        }
        return true;
    }

    private void getPayDataFromServer() {
        dialogWait.show();
        // Order fields are added on top of the shared base parameters.
        HashMap<String, String> paramsMap = VolleyUtils.getBaseHttpParams();
        if (mType == Type.Cart) {
            paramsMap.put("type", "cart");
            // Each id is followed by a comma, so cart ids 5 and 8 give "5,8,".
            StringBuilder sb = new StringBuilder();
            for (ItemCart item : mItem.goodsItems) {
                sb.append(item.cartId).append(",");
            }
            paramsMap.put("cartIdList", sb.toString());
        } else {
            // One-click orders read only the first goods item, so the list must hold at least one.
            paramsMap.put("goodsId", "" + mItem.goodsItems.get(0).goodsId);
            paramsMap.put("attributeId", "" + mItem.goodsItems.get(0).attributeId);
            paramsMap.put("goodsNum", "" + mItem.goodsItems.get(0).goodsCount);
        }
        paramsMap.put("storeId", "" + mItem.storeId);
        if (mItem.withoutAddress) {
            // The untrimmed text is sent, even though checkPayData checked the trimmed value.
            paramsMap.put("receiveUsername", etBuyerName.getText().toString());
            paramsMap.put("receivePhone", etBuyerPhone.getText().toString());
        } else {
            paramsMap.put("addressId", "" + mItem.addressId);
        }
        paramsMap.put("message", etCustomerMsg.getText().toString());
        VolleyUtils.post(mQueue,
                Constant.ROOT_URL + "app/shop/buy/stepTwo",
                paramsMap,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        // The dialog is dismissed before parsing, so it closes even when parsing
                        // fails.
                        dialogWait.dismiss();
                        try {
                            ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                            // A cn of 0 counts as success; any other value shows the server's
                            // message and keeps this screen open.
                            if (itemResponseBase.cn == 0) {
                                ItemPay item = ItemPay.parseItem(itemResponseBase.data, mItem.storeId);
                                ActivityMallPay.redirectToActivity(mActivity, item);
                                // This screen is closed once the pay screen has been started.
                                finish();
                            } else {
                                ToastUtils.show(itemResponseBase.message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.show(R.string.toast_mall_address_detail_save_fail);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_mall_address_detail_save_fail);
                    }
                });
    }

    /**
     * Builds exactly the same parameters as getPayDataFromServer but posts them to zerosPay. On
     * success it opens the order list with the store id and 2 instead of a pay screen.
     */
    private void getPayFreeDataFromServer() {
        dialogWait.show();
        HashMap<String, String> paramsMap = VolleyUtils.getBaseHttpParams();
        if (mType == Type.Cart) {
            paramsMap.put("type", "cart");
            StringBuilder sb = new StringBuilder();
            for (ItemCart item : mItem.goodsItems) {
                sb.append(item.cartId).append(",");
            }
            paramsMap.put("cartIdList", sb.toString());
        } else {
            paramsMap.put("goodsId", "" + mItem.goodsItems.get(0).goodsId);
            paramsMap.put("attributeId", "" + mItem.goodsItems.get(0).attributeId);
            paramsMap.put("goodsNum", "" + mItem.goodsItems.get(0).goodsCount);
        }
        paramsMap.put("storeId", "" + mItem.storeId);
        if (mItem.withoutAddress) {
            paramsMap.put("receiveUsername", etBuyerName.getText().toString());
            paramsMap.put("receivePhone", etBuyerPhone.getText().toString());
        } else {
            paramsMap.put("addressId", "" + mItem.addressId);
        }
        paramsMap.put("message", etCustomerMsg.getText().toString());
        VolleyUtils.post(mQueue,
                Constant.ROOT_URL + "app/shop/pay/zerosPay",
                paramsMap,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        dialogWait.dismiss();
                        try {
                            ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                            // On success the order list is opened and this screen finishes.
                            if (itemResponseBase.cn == 0) {
                                ActivityMallOrderList.redirectToActivity(mActivity, mItem.storeId, 2);
                                finish();
                            }
                            // The server's message is shown whether or not cn was 0, because it
                            // follows the if.
                            ToastUtils.show(itemResponseBase.message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.show(R.string.toast_load_error);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_load_error);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layAddress) {
            // Sends the current addressId so the list knows the selection; the chosen address
            // returns through onActivityResult.
            ActivityMallAddressList.redirectToActivityCheckout(mActivity, mItem.addressId, REQUEST_CODE_CHOOSE_ADDRESS);
        } else if (v == ivDiscountCheck) {
            // The discount check has no action.
        } else if (v == tvPay) {
            // Nothing is sent until checkPayData passes.
            if (checkPayData()) {
                // An amount above zero goes to the paid flow, and any other amount goes to the
                // free flow.
                if (mItem.amount > 0) {
                    getPayDataFromServer();
                } else {
                    getPayFreeDataFromServer();
                }
            }
        }
    }
}
