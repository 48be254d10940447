/*
 * Shows the outcome of a mall payment and sends the user on from there. Static redirect methods
 * put a Type and the ItemPay into the intent. onCreate reads them back, binds views and picks
 * success or failure resources. The main button either opens the order list at the paid tab or
 * reopens payment for the same item, and the page finishes itself either way.
 */
package cn.privatra.app.mall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.mall.model.ItemPay;
import cn.privatra.app.mall.view.MallTitleView;

/**
 * 支付结果页面
 */

public class ActivityMallPayResult extends BaseActivity implements View.OnClickListener {
    /**
     * Keys shared by the redirect methods and initVariable; both sides must use the same strings.
     */
    private static String INTENT_TYPE = "intent_type";
    private static String INTENT_ITEM = "intent_item";

    /**
     * Index of the "待发货" tab of ActivityMallOrderList, where a paid order is listed (the
     * free-order flow of ActivityMallCheckout opens the same tab).
     */
    private static final int ORDER_LIST_INDEX_PAID = 2;

    /**
     * Enum constants are Serializable, so putExtra stores them as a Serializable extra and
     * getSerializableExtra returns them.
     */
    private enum Type {
        Success, Fail
    }

    private Activity mActivity;
    private Type mType;
    private ItemPay mItem;

    private View layBack;
    private ImageView ivResult;
    private TextView tvTitle;
    private TextView tvContent;
    private TextView tvButton;

    /**
     * Both redirect methods differ only in the Type they put in the intent.
     */
    public static void redirectToActivitySuccess(Context context, ItemPay item) {
        Intent intent = new Intent(context, ActivityMallPayResult.class);
        intent.putExtra(INTENT_TYPE, Type.Success);
        intent.putExtra(INTENT_ITEM, item);
        // FLAG_ACTIVITY_NEW_TASK allows starting the page from a non-Activity context, which
        // Android requires for such contexts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void redirectToActivityFail(Context context, ItemPay item) {
        Intent intent = new Intent(context, ActivityMallPayResult.class);
        intent.putExtra(INTENT_TYPE, Type.Fail);
        intent.putExtra(INTENT_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_pay_result);

        // initVariable must run before bindData, which reads mType, and initView before
        // initListener, which uses the looked-up views.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        // getSerializableExtra returns null when the extra is absent, so mType and mItem can be
        // null.
        mType = (Type) getIntent().getSerializableExtra(INTENT_TYPE);
        mItem = (ItemPay) getIntent().getSerializableExtra(INTENT_ITEM);
    }

    private void initView() {
        // The back control comes from the title view, not from a direct id in this layout.
        layBack = ((MallTitleView) findViewById(R.id.lay_title)).getBackButton();
        ivResult = (ImageView) findViewById(R.id.iv_mall_pay_result);
        tvTitle = (TextView) findViewById(R.id.tv_mall_pay_result_title);
        tvContent = (TextView) findViewById(R.id.tv_mall_pay_result_content);
        tvButton = (TextView) findViewById(R.id.tv_mall_pay_result_btn);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvButton.setOnClickListener(this);
    }

    private void bindData() {
        // Anything but Success, a missing extra included, is shown as a failure.
        if (mType == Type.Success) {
            ivResult.setImageResource(R.drawable.ic_mall_pay_result_success);
            tvTitle.setText(R.string.txt_mall_pay_result_success_title);
            tvContent.setText(R.string.txt_mall_pay_result_success_content);
            tvButton.setText(R.string.txt_mall_pay_result_success_button);
        } else {
            ivResult.setImageResource(R.drawable.ic_mall_pay_result_fail);
            tvTitle.setText(R.string.txt_mall_pay_result_fail_title);
            tvContent.setText(R.string.txt_mall_pay_result_fail_content);
            tvButton.setText(R.string.txt_mall_pay_result_fail_button);
        }
    }

    @Override
    public void onClick(View v) {
        // Back closes the page without opening anything.
        if (v == layBack) {
            finish();
        } else if (v == tvButton) {
            // The same mType that chose the button label decides the action, so label and
            // behaviour always match.
            if (mType == Type.Success) {
                // 查看订单：打开订单列表的待发货页
                ActivityMallOrderList.redirectToActivity(mActivity, mItem.storeId, ORDER_LIST_INDEX_PAID);
            } else {
                // 重新支付：同一订单回到支付页面
                ActivityMallPay.redirectToActivity(mActivity, mItem);
            }
            // The page finishes after either redirect, so returning from the next screen does not
            // land on this result again.
            finish();
        }
    }
}
