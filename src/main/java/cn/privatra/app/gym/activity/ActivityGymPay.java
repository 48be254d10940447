/*
 * Shows an unpaid court booking's amount and name with a ten-minute payment countdown, and lets
 * the user pay it with a gym card or through Alipay. The countdown runs on mHandler, which
 * re-posts MSG_REFRESH_TIME every second and keeps mRemainingTime up to date; both pay buttons
 * check that value before they start a payment. Card payment first fetches the club name and card
 * balance, then opens ActivityGymPayCard for a result, and onActivityResult maps RESULT_OK or
 * RESULT_CANCELED to the success or fail result page. Alipay payment fetches the order string from
 * the server, runs PayTask on a worker thread and posts the result map back to mHandler as
 * MSG_ALIPAY. Each path that reaches a result page also finishes this activity.
 */
package cn.privatra.app.gym.activity;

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
import cn.privatra.app.common.util.ServerTimeUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.gym.model.ItemGymPay;
import cn.privatra.app.common.view.TitleView;

import com.alipay.sdk.app.PayTask;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 订场支付页面
 */
public class ActivityGymPay extends BaseActivity implements View.OnClickListener, DialogInterface.OnDismissListener {
    /**
     * What mHandler receives once PayTask has returned; msg.obj holds the result map from payV2.
     */
    private static final int    MSG_ALIPAY          = 1002;
    private static final int    MSG_REFRESH_TIME    = 2048;
    /**
     * onActivityResult only reacts to this request code, so any other code reaching it is ignored.
     */
    private final int REQUEST_CODE_PAYMENT_CARD = 1002;    // 刷球馆卡进行支付的时候启动的activity的请求码

    /**
     * Extra key for the serialized ItemGymPay, written by redirectToActivity and read back in
     * initVariable.
     */
    private static String INTENT_ITEM = "intent_item";

    /**
     * Only the Alipay order request carries this tag, so onDismiss of the wait dialog can cancel
     * it; the card-info request is posted without a tag.
     */
    private final String    VOLLEY_TAG_GET_PAY_DATA = "volley_tag_get_pay_data";

    private Activity    mActivity;
    private RequestQueue mQueue;
    private Dialog      dialogWait;
    private Dialog      dialogQuit;   // 提示退出的dialog

    private ItemGymPay  mItem;
    /**
     * Seconds left to pay. It stays 0 until the first tick runs, so the pay buttons still work
     * before then, and it turns negative once the order has expired.
     */
    private long        mRemainingTime;
    /**
     * Cleared and refilled on every tick rather than allocated again.
     */
    private StringBuilder mTimeSb = new StringBuilder();    // 显示订单剩余支付时间的sb


    private View layBack;

    private TextView    tvOrderPrice;               // 订单金额
    private TextView    tvOrderName;                // 订单名称
    private View        layOrderTime;               // 订单倒计时
    private TextView    tvOrderTime;                // 订单倒计时显示
    private TextView    tvOrderOverdue;             // 订单过期提示
    private View        layCardPay;                 // 刷球馆卡支付
    private View        layAlipay;                  // 支付宝支付


    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity Context; ActivityGymPayResult also
     * uses this method to reopen the screen after a failed payment.
     */
    public static void redirectToActivity(Context context, ItemGymPay item) {
        Intent intent = new Intent(context, ActivityGymPay.class);
        intent.putExtra(INTENT_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Dismisses the wait dialog for any result first, even though the card flow has already
     * dismissed it after fetching the balance.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 取消等待对话框对话框
        dialogWait.dismiss();

        // If the card screen finishes without calling setResult, for example through its back
        // button, the result here is RESULT_CANCELED and leads to the fail page. Other result
        // codes leave this screen open.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case REQUEST_CODE_PAYMENT_CARD:
                        // 启动支付成功页面
                        ActivityGymPayResult.redirectToActivitySuccess(mActivity, mItem);
                        finish();
                        break;
                }
                break;
            case RESULT_CANCELED:
                switch (requestCode) {
                    case REQUEST_CODE_PAYMENT_CARD:
                        // 启动支付失败页面
                        ActivityGymPayResult.redirectToActivityFail(mActivity, mItem);
                        finish();
                        break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym_pay);

        // The order matters: bindData reads mItem and initView builds dialogs on mActivity, and
        // initVariable sets both.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Started on every resume rather than once in onCreate, so the remaining time is
        // recomputed from server time after the user comes back.
        startCountDown();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending tick so the handler does not update views after destruction; stopping
        // the queue halts its network dispatch.
        mHandler.removeMessages(MSG_REFRESH_TIME);
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        // Every later step dereferences mItem, so callers must always pass a non-null item.
        mItem = (ItemGymPay) getIntent().getSerializableExtra(INTENT_ITEM);
    }

    private void initView() {
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);

        layBack = layTitle.getBackButton();

        tvOrderPrice = (TextView) findViewById(R.id.tv_gym_pay_order_price);
        tvOrderName = (TextView) findViewById(R.id.tv_gym_pay_order_name);
        layOrderTime = findViewById(R.id.lay_gym_pay_order_time);
        tvOrderTime = (TextView) findViewById(R.id.tv_gym_pay_order_time);
       tvOrderOverdue = (TextView) findViewById(R.id.tv_gym_pay_overdue);
        layCardPay  = findViewById(R.id.lay_gym_pay_card);
        layAlipay   = findViewById(R.id.lay_gym_pay_alipay);

        // This activity is the dismiss listener, so any dismissal of the wait dialog runs
        // onDismiss.
        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, this);
        // Shared by the title back button and system back. Confirm finishes the screen and cancel
        // only closes the dialog.
        dialogQuit = DialogUtils.createConfirmDialogWithTitle(mActivity,
                getString(R.string.txt_gym_pay_quit_title), getString(R.string.txt_gym_pay_quit_content),
                getString(R.string.txt_gym_pay_quit_cancel), getString(R.string.txt_gym_pay_quit_confirm),
                new DialogUtils.OnDialogButtonClickListener() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }

                    @Override
                    public void onCancel() { }
                });
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layCardPay.setOnClickListener(this);
        layAlipay.setOnClickListener(this);
    }

    private void bindData() {
        // 保留两位小数
        DecimalFormat df = new DecimalFormat("#.##");

        // 设置订单金额和名称
        tvOrderPrice.setText(String.format("¥%s", df.format(mItem.orderAmount)));
        tvOrderName.setText(mItem.orderName);
    }

    /**
     * 初始化并开始计时器
     */
    private void startCountDown() {
        // Sends the first tick at once; each later tick is scheduled by the handler itself.
        mHandler.sendEmptyMessage(MSG_REFRESH_TIME);
    }

    /**
     * Created on the main thread without a Looper argument, so both message types run on the UI
     * thread and can touch views and start activities.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_TIME:
                    // 计算剩余时间
                    mRemainingTime = (mItem.orderTime + 10 * 60 * 1000 - ServerTimeUtils.getCurrentServerTime()) / 1000;
                    // Once the value is negative no further tick is scheduled. The countdown
                    // stops, the overdue hint replaces the timer, and the toast appears once for
                    // this tick chain.
                    if (mRemainingTime < 0) {
                        tvOrderOverdue.setVisibility(View.VISIBLE);
                        layOrderTime.setVisibility(View.GONE);
                        ToastUtils.show(R.string.toast_gym_pay_time_overdue);
                    } else {
                        tvOrderOverdue.setVisibility(View.GONE);
                        layOrderTime.setVisibility(View.VISIBLE);

                        int minute = (int) (mRemainingTime / 60);
                        int second = (int) (mRemainingTime % 60);
                        mTimeSb.delete(0, mTimeSb.length());
                        // Each field is padded to two digits, so 2 min 5 s becomes "02:05". A
                        // value of 100 minutes or more prints all of its digits.
                        mTimeSb.append(minute < 10 ? "0" + minute : String.valueOf(minute))
                                .append(":")
                                .append(second < 10 ? "0" + second : String.valueOf(second));

                        tvOrderTime.setText(mTimeSb);

                        // Rescheduled only while time remains; this keeps the once-per-second
                        // refresh going.
                        sendEmptyMessageDelayed(MSG_REFRESH_TIME, 1000);
                    }
                    break;
                case MSG_ALIPAY:
                    // Only the resultStatus entry of the payV2 map is read; a missing key leaves
                    // the value null.
                    Map<String, String> map = (Map<String, String>) msg.obj;
                    String resultStatus = null;
                    for (String key : map.keySet()) {
                        if (TextUtils.equals(key, "resultStatus")) {
                            resultStatus = map.get(key);
                        }
                    }
                    // "9000" is the only status treated as success. Any other value, or null, goes
                    // to the fail page.
                    if ("9000".equals(resultStatus)) {
                        ActivityGymPayResult.redirectToActivitySuccess(mActivity, mItem);
                        finish();
                    } else {
                        ActivityGymPayResult.redirectToActivityFail(mActivity, mItem);
                        finish();
                    }
                    break;
            }
        }
    };


    @Override
    public void onClick(View v) {
        if (v == layBack) {
            dialogQuit.show();
        } else if (v == layCardPay) {
            // Both pay options read the cached mRemainingTime, which changes only once per second,
            // and refuse to pay once it is negative.
            if (mRemainingTime < 0) {
                ToastUtils.show(R.string.toast_gym_pay_time_overdue);
            } else {
                getCardDataFromServer();
            }
        } else if (v == layAlipay) {
            if (mRemainingTime < 0) {
                ToastUtils.show(R.string.toast_gym_pay_time_overdue);
            } else {
                // Channel 2 is Alipay, as the method's own comment says.
                getDataFromServer(2);
            }
        }
    }

    /**
     * 程序用支付宝支付，获取支付宝支付的参数
     * @param channel 支付通道 2: 支付宝支付
     */
    private void getDataFromServer(final int channel) {
        // The dialog is shown before posting; dismissing it runs onDismiss, which cancels this
        // tagged request.
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("subscribeId", mItem.orderId);
        params.put("clubId", String.valueOf(mItem.gymId));
        params.put("channel", String.valueOf(channel));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/court/pay/create", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase responseBase = ItemResponseBase.parse(response);
                            // A cn of 0 means success; any other value shows the server's message.
                            if (responseBase.cn == 0) {
                                final String payData = JsonParserBase.getString(responseBase.data, "data");
                                Runnable payRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // payV2 blocks until the user leaves the payment flow, so
                                        // it runs on its own thread and hands the result to
                                        // mHandler rather than touching views.
                                        PayTask alipay = new PayTask(mActivity);
                                        Map<String, String> result = alipay.payV2(payData, true);

                                        Message msg = new Message();
                                        msg.what = MSG_ALIPAY;
                                        msg.obj = result;
                                        mHandler.sendMessage(msg);
                                    }
                                };

                                // The return after starting the thread skips the dismiss below, so
                                // the wait dialog stays up until the MSG_ALIPAY branch finishes
                                // this screen.
                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
                                // 支付进行中，保持等待对话框
                                return;
                            } else {
                                ToastUtils.show(responseBase.message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.show(R.string.toast_gym_pay_get_data_fail);
                        }
                        // Reached only on a server error code or a parse failure.
                        dialogWait.dismiss();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_gym_pay_get_data_fail);
                    }
                }, VOLLEY_TAG_GET_PAY_DATA);
    }

    /**
     * 获取球馆卡支付信息
     */
    private void getCardDataFromServer() {
        // This request has no tag, so dismissing the wait dialog does not cancel it.
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("clubId", String.valueOf(mItem.gymId));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/court/pay/getRechargeInfo", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        dialogWait.dismiss();
                        try {
                            ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                            if (itemResponseBase.cn == 0) {
                                String clubName = JsonParserBase.getString(itemResponseBase.data, "clubName");
                                // The card balance is passed on, and the card screen uses it to
                                // decide whether its confirm button is enabled.
                                double cardBalance = JsonParserBase.getDouble(itemResponseBase.data, "money");
                                // Started for result with REQUEST_CODE_PAYMENT_CARD; the outcome
                                // comes back through onActivityResult.
                                ActivityGymPayCard.redirectToActivity(mActivity, mItem, clubName, cardBalance, REQUEST_CODE_PAYMENT_CARD);
                            } else {
                                ToastUtils.show(itemResponseBase.message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.show(R.string.toast_gym_pay_get_data_fail);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_gym_pay_get_data_fail);
                    }
                });
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, including the ones after a response. It cancels only requests
        // tagged VOLLEY_TAG_GET_PAY_DATA, which means the Alipay order request.
        mQueue.cancelAll(VOLLEY_TAG_GET_PAY_DATA);
    }

    @Override
    public void onBackPressed() {
        // System back never leaves the screen directly. It opens the quit dialog, or closes it if
        // it is already showing.
        if (!dialogQuit.isShowing()) {
            dialogQuit.show();
        } else {
            dialogQuit.dismiss();
        }
    }
}
