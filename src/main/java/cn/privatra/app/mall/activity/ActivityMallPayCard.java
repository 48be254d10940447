/*
 * Confirms payment of an order from a card balance. ActivityMallPay starts it for a result and
 * passes the order, a club name and the balance. bindData shows these figures and disables the
 * confirm button when the order costs more than the balance. Confirming posts to rechargePay; cn
 * == 0 sets RESULT_OK, any other code sets RESULT_CANCELED, and the screen finishes so the caller
 * opens the success or fail screen. Network and parse failures only show a toast and keep the
 * screen open.
 */
package cn.privatra.app.mall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.mall.model.ItemPay;
import cn.privatra.app.mall.view.MallTitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 健身卡支付页面
 */

public class ActivityMallPayCard extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys shared by redirectToActivity and initVariable.
     */
    private static String INTENT_ITEM = "intent_item";
    private static String INTENT_CLUB_NAME = "intent_club_name";
    private static String INTENT_CARD_BALANCE = "intent_card_balance";

    private View layBack;
    private TextView tvOrderName, tvOrderPrice, tvClub, tvBalance, tvConfirm;

    private Activity mActivity;
    private RequestQueue mQueue;
    private ItemPay mItem;
    private String mClubName;
    private double mCardBalance;
    private Dialog dialogWait;

    /**
     * Needs an Activity because it starts for a result; the code set by setResult goes back to the
     * caller's onActivityResult under requestCode.
     */
    public static void redirectToActivity(
            Activity activity, ItemPay item, String clubName, double cardBalance, int requestCode) {
        Intent intent = new Intent(activity, ActivityMallPayCard.class);
        intent.putExtra(INTENT_ITEM, item);
        intent.putExtra(INTENT_CLUB_NAME, clubName);
        intent.putExtra(INTENT_CARD_BALANCE, cardBalance);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_pay_card);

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
        mItem = (ItemPay) getIntent().getSerializableExtra(INTENT_ITEM);
        mClubName = getIntent().getStringExtra(INTENT_CLUB_NAME);
        // A missing balance defaults to 0, so any positive order amount disables confirm.
        mCardBalance = getIntent().getDoubleExtra(INTENT_CARD_BALANCE, 0);
    }

    private void initView() {
        layBack = ((MallTitleView) findViewById(R.id.lay_title)).getBackButton();
        tvOrderPrice = (TextView) findViewById(R.id.tv_mall_pay_card_order_price);
        tvOrderName = (TextView) findViewById(R.id.tv_mall_pay_card_order_name);
        tvClub = (TextView) findViewById(R.id.tv_mall_pay_card_club);
        tvBalance = (TextView) findViewById(R.id.tv_mall_pay_card_balance);
        tvConfirm = (TextView) findViewById(R.id.tv_mall_pay_card_confirm);
        // No dismiss listener, so closing this dialog does not cancel the rechargePay request.
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    private void bindData() {
        tvOrderPrice.setText(String.format("¥%s", (new DecimalFormat("#.##")).format(mItem.orderAmount)));
        tvOrderName.setText(mItem.orderName);
        // Inserts the club name into a formatted string resource.
        tvClub.setText(getString(R.string.txt_mall_pay_card_club, mClubName));
        tvBalance.setText(String.format("¥%s", (new DecimalFormat("#.##")).format(mCardBalance)));
        // A strict comparison, so an exact balance can pay: amount 100.0 with balance 100.0 is
        // enabled, while amount 120.0 with balance 100.0 is disabled and relabelled.
        if (mItem.orderAmount > mCardBalance) {
            tvConfirm.setEnabled(false);
            tvConfirm.setText(R.string.txt_mall_pay_card_confirm_not_enable);
        } else {
            tvConfirm.setEnabled(true);
            tvConfirm.setText(R.string.txt_mall_pay_card_confirm);
        }
    }


    @Override
    public void onClick(View view) {
        if (view == layBack) {
            // Finishing without setResult returns RESULT_CANCELED, which ActivityMallPay treats as
            // a failed payment.
            finish();
        } else if (view == tvConfirm) {
            getDataFromServer();
        }
    }

    private void getDataFromServer() {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mItem.storeId));
        params.put("orderId", String.valueOf(mItem.orderId));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/pay/rechargePay", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String data) {
                        // Dismissed before parsing, so the dialog closes whatever the outcome.
                        dialogWait.dismiss();
                        try {
                            ItemResponseBase itemBase = ItemResponseBase.parse(data);
                            if (itemBase.cn == 0) {
                                setResult(Activity.RESULT_OK);
                            } else {
                                ToastUtils.show(itemBase.message);
                                setResult(Activity.RESULT_CANCELED);
                            }
                            // Finishes in both cases; the caller picks the result screen from the
                            // code set above.
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // On a JSON error no result is set and the screen stays open, so the
                            // user can confirm again.
                            ToastUtils.show(R.string.toast_mall_network_error);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        // A network error keeps the screen open for a retry.
                        ToastUtils.show(R.string.toast_mall_network_error);
                    }
                });
    }

}
