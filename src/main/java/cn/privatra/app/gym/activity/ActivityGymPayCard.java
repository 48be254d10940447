/*
 * Confirms payment of a court booking from the user's gym card balance. The caller passes in the
 * order, club name and balance, and must start this screen for a result. The confirm button is
 * enabled only when the balance covers the order amount. A successful server charge returns
 * RESULT_OK and a server refusal returns RESULT_CANCELED, and the calling screen then chooses
 * which result page to show.
 */
package cn.privatra.app.gym.activity;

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
import cn.privatra.app.gym.model.ItemGymPay;
import cn.privatra.app.common.view.TitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;

public class ActivityGymPayCard extends BaseActivity implements View.OnClickListener {
    /**
     * These keys must match between redirectToActivity and initVariable.
     */
    private static String INTENT_ITEM = "intent_item";
    private static String INTENT_CLUB_NAME = "intent_club_name";
    private static String INTENT_CARD_BALANCE = "intent_card_balance";

    private Activity    mActivity;
    private RequestQueue mQueue;
    private Dialog dialogWait;

    private ItemGymPay  mItem;
    private String clubName;
    private double money;

    private View layBack;
    private TextView tvOrderPrice;
    private TextView tvOrderName;
    private TextView tvClub;
    private TextView tvBalance;
    private TextView tvConfirm;

    /**
     * Takes an Activity because startActivityForResult needs one; requestCode comes back to the
     * caller's onActivityResult.
     */
    public static void redirectToActivity(Activity context, ItemGymPay item, String clubName, double money, int requestCode) {
        Intent intent = new Intent(context, ActivityGymPayCard.class);
        intent.putExtra(INTENT_ITEM, item);
        intent.putExtra(INTENT_CLUB_NAME, clubName);
        intent.putExtra(INTENT_CARD_BALANCE, money);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym_pay_card);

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
        mItem = (ItemGymPay) getIntent().getSerializableExtra(INTENT_ITEM);
        clubName = getIntent().getStringExtra(INTENT_CLUB_NAME);
        // A missing balance extra defaults to 0, which disables confirm for any positive order
        // amount.
        money = getIntent().getDoubleExtra(INTENT_CARD_BALANCE, 0);
    }

    private void initView() {
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();

        tvOrderPrice = (TextView) findViewById(R.id.tv_gym_pay_card_order_price);
        tvOrderName = (TextView) findViewById(R.id.tv_gym_pay_card_order_name);
        tvClub = (TextView) findViewById(R.id.tv_gym_pay_card_club);
        tvBalance = (TextView) findViewById(R.id.tv_gym_pay_card_balance);
        tvConfirm = (TextView) findViewById(R.id.tv_gym_pay_card_confirm);

        // The dismiss listener is null, so closing the wait dialog does not cancel the charge
        // request.
        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    private void bindData() {
        // 保留两位小数
        DecimalFormat df = new DecimalFormat("#.##");

        // 设置订单金额和名称
        tvOrderPrice.setText(String.format("¥%s", df.format(mItem.orderAmount)));
        tvOrderName.setText(mItem.orderName);
        tvClub.setText(clubName);
        tvBalance.setText(String.format("¥%s", df.format(money)));
        // An equal balance is allowed: a 50 order with a 50 balance enables confirm, while an 80
        // order with a 50 balance disables it and switches the label.
        if (mItem.orderAmount > money) {
            tvConfirm.setEnabled(false);
            tvConfirm.setText(R.string.txt_gym_pay_card_confirm_not_enable);
        } else {
            tvConfirm.setEnabled(true);
            tvConfirm.setText(R.string.txt_gym_pay_card_confirm);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            // Finishing without setResult returns RESULT_CANCELED, so the caller shows the fail
            // page.
            finish();
        } else if (v == tvConfirm) {
            getDataFromServer();
        }
    }

    private void getDataFromServer() {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("subscribeId", String.valueOf(mItem.orderId));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/court/pay/rechargePay", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        dialogWait.dismiss();
                        try {
                            ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                            // A cn of 0 means the card was charged; any other code reports the
                            // server message and returns RESULT_CANCELED.
                            if (itemResponseBase.cn == 0) {
                                setResult(Activity.RESULT_OK);
                            } else {
                                ToastUtils.show(itemResponseBase.message);
                                setResult(Activity.RESULT_CANCELED);
                            }

                            // Finishes for both server outcomes so the caller can act on the
                            // result just set.
                            finish();
                        } catch (JSONException e) {
                            // On a parse failure no result is set and the screen stays open, so
                            // the user can press confirm again.
                            e.printStackTrace();
                            ToastUtils.show(R.string.toast_network_error);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // On a network error the screen also stays open with no result set.
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_network_error);
                    }
                });

    }
}
