/*
 * Lets the user pick how to pay for an ItemPay order passed in as a Serializable extra. Card
 * payment first fetches recharge info, then opens ActivityMallPayCard for a result;
 * onActivityResult turns RESULT_OK or RESULT_CANCELED into the success or fail result screen. The
 * other two choices post to pay/create with a channel name, and on success the returned data
 * string is passed to PayTask.payV2 on a new thread; the SDK's result map comes back through
 * mHandler, which opens the result screen. One wait dialog is shared by all requests, and
 * dismissing it cancels the tagged pay-create request. Leaving by the back key or the title back
 * button goes through a confirm dialog.
 */
package cn.privatra.app.mall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.mall.model.ItemPay;
import cn.privatra.app.mall.view.MallTitleView;

import com.alipay.sdk.app.PayTask;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * 支付页面
 */

public class ActivityMallPay extends BaseActivity implements View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * Extra key for the Serializable ItemPay.
     */
    private static String INTENT_ITEM = "intent_item";

    /**
     * Tag put only on the pay-create request, so onDismiss can cancel it without touching the
     * card-info request.
     */
    private final String VOLLEY_TAG_GET_PAY_DATA = "volley_tag_get_pay_data";

    /**
     * Request code for the card screen. It has the same value as MSG_ALIPAY, but request codes and
     * handler message codes are matched in separate places, so they do not clash.
     */
    private static final int REQUEST_CODE_PAYMENT_CARD = 1002;

    private final static int MSG_ALIPAY = 1002;

    private View layBack, layCardPay, layWechat, layAlipay;
    private TextView tvOrderPrice, tvOrderName;

    private Activity mActivity;
    private RequestQueue mQueue;
    private ItemPay mItem;
    /**
     * dialogWait is shared by every request; dialogQuit asks before leaving.
     */
    private Dialog dialogWait, dialogQuit;

    public static void redirectToActivity(Context context, ItemPay item) {
        Intent intent = new Intent(context, ActivityMallPay.class);
        intent.putExtra(INTENT_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dismissed on every return from a started screen; this also runs onDismiss, which cancels
        // any tagged pay-create request.
        dialogWait.dismiss();
        // Only REQUEST_CODE_PAYMENT_CARD is handled; any other code leaves this screen open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PAYMENT_CARD:
                    ActivityMallPayResult.redirectToActivitySuccess(mActivity, mItem);
                    finish();
                    break;
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case REQUEST_CODE_PAYMENT_CARD:
                    ActivityMallPayResult.redirectToActivityFail(mActivity, mItem);
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_pay);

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
        // bindData and every request read mItem's fields, so the ItemPay extra is required.
        mItem = (ItemPay) getIntent().getSerializableExtra(INTENT_ITEM);
    }

    private void initView() {
        layBack = ((MallTitleView) findViewById(R.id.lay_title)).getBackButton();
        tvOrderPrice = (TextView) findViewById(R.id.tv_mall_pay_order_price);
        tvOrderName = (TextView) findViewById(R.id.tv_mall_pay_order_name);
        layCardPay = findViewById(R.id.lay_mall_pay_card);
        layWechat = findViewById(R.id.lay_mall_pay_wechat);
        layAlipay = findViewById(R.id.lay_mall_pay_alipay);
        // This activity is the dismiss listener, so closing the wait dialog, including by the
        // user, cancels the pay-create request.
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, this);
        // Confirm closes the payment screen; the cancel action leaves the screen as it is.
        dialogQuit = DialogUtils.createConfirmDialogWithTitle(mActivity, getString(R.string.txt_mall_pay_quit_title),
                getString(R.string.txt_mall_pay_quit_content), getString(R.string.txt_mall_pay_quit_cancel), getString(R.string.txt_mall_pay_quit_confirm), new DialogUtils.OnDialogButtonClickListener() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layCardPay.setOnClickListener(this);
        layWechat.setOnClickListener(this);
        layAlipay.setOnClickListener(this);
    }

    private void bindData() {
        // "#.##" keeps at most two decimals and drops trailing zeros: 12.50 shows as "¥12.5", 30.0
        // as "¥30", and 9.999 rounds to "¥10".
        tvOrderPrice.setText(String.format("¥%s", (new DecimalFormat("#.##")).format(mItem.orderAmount)));
        tvOrderName.setText(mItem.orderName);
    }


    @Override
    public void onClick(View view) {
        if (view == layBack) {
            //提示
            dialogQuit.show();
        } else if (view == layCardPay) {
            //卡支付
            getCardDataFromServer();
        } else if (view == layWechat) {
            //微信
            getDataFromServer("wx");
        } else if (view == layAlipay) {
            //支付宝
            getDataFromServer("alipay");
        }
    }

    private void getDataFromServer(String payType) {
        // Shown before the request; if it is dismissed first, onDismiss cancels this request by
        // its tag.
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mItem.storeId));
        params.put("orderId", "" + mItem.orderId);
        params.put("channel", payType);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/pay/create", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String data) {
                        try {
                            ItemResponseBase itemBase = ItemResponseBase.parse(data);
                            if (itemBase.cn == 0) {
                                // The payment string inside the response data, passed as is to the
                                // SDK.
                                final String payData = JsonParserBase.getString(itemBase.data, "data");
                                Runnable payRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        PayTask alipay = new PayTask(mActivity);
                                        // payV2 blocks until the SDK flow ends, which is why it
                                        // runs on its own thread rather than the main thread.
                                        Map<String, String> result = alipay.payV2(payData, true);

                                        Message msg = new Message();
                                        msg.what = MSG_ALIPAY;
                                        msg.obj = result;
                                        // The result map goes back through mHandler so the result
                                        // screen is opened on the main thread.
                                        mHandler.sendMessage(msg);
                                    }
                                };

                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
                                // Returns so the dismiss below is skipped and the wait dialog
                                // stays up while the SDK flow runs.
                                return;
                            } else {
                                // A non-zero cn shows the server's message, then falls through to
                                // the dismiss below.
                                ToastUtils.show(itemBase.message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.show(R.string.toast_mall_pay_get_data_fail);
                        }
                        // Reached on a non-zero cn or a JSON error; a successful start returned
                        // above.
                        dialogWait.dismiss();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_mall_pay_get_data_fail);
                    }
                }, VOLLEY_TAG_GET_PAY_DATA);
    }

    private void getCardDataFromServer() {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Only the store id is needed here; this request has no tag, so dismissing the wait dialog
        // does not cancel it.
        params.put("storeId", String.valueOf(mItem.storeId));
        // Fetches the club name and card balance that ActivityMallPayCard shows.
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/pay/getRechargeInfo", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String data) {
                        // Dismissed before parsing, so the dialog closes whatever the outcome.
                        dialogWait.dismiss();
                        try {
                            ItemResponseBase itemBase = ItemResponseBase.parse(data);
                            if (itemBase.cn == 0) {
                                String clubName = JsonParserBase.getString(itemBase.data, "clubName");
                                double cardBalance = JsonParserBase.getDouble(itemBase.data, "money");
                                // Opened for a result; the outcome comes back in onActivityResult
                                // under REQUEST_CODE_PAYMENT_CARD.
                                ActivityMallPayCard.redirectToActivity(mActivity, mItem, clubName, cardBalance, REQUEST_CODE_PAYMENT_CARD);
                            } else {
                                ToastUtils.show(itemBase.message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.show(R.string.toast_mall_pay_get_data_fail);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_mall_pay_get_data_fail);
                    }
                });
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Cancels only requests tagged VOLLEY_TAG_GET_PAY_DATA, i.e. pay-create.
        mQueue.cancelAll(VOLLEY_TAG_GET_PAY_DATA);
    }

    @Override
    public void onBackPressed() {
        // The back key toggles the quit dialog instead of leaving, so the screen only closes
        // through its confirm action.
        if (!dialogQuit.isShowing()) {
            dialogQuit.show();
        } else {
            dialogQuit.dismiss();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ALIPAY:

                    @SuppressWarnings("unchecked")
                    Map<String, String> resultMap = (Map<String, String>) msg.obj;
                    String result = null;


                    // Scans the map for "resultStatus"; if the key is absent, result stays null.
                    Set<String> keys = resultMap.keySet();
                    for (String key : keys) {
                        if (TextUtils.equals(key, "resultStatus")) {
                            result = resultMap.get(key);
                        }
                    }

                    // Only "9000" counts as success; any other status, null included, opens the
                    // fail screen. Both branches close this screen.
                    if ("9000".equals(result)) {
                        ActivityMallPayResult.redirectToActivitySuccess(mActivity, mItem);
                        finish();
                    } else {
                        ActivityMallPayResult.redirectToActivityFail(mActivity, mItem);
                        finish();
                    }

                    break;
                default:
                    break;
            }
        }
    };
}
