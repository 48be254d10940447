/*
 * Shows the outcome of a court payment, success or failure, chosen by a Type value passed in the
 * intent together with the order. bindData swaps the icon, texts and button styling for each
 * outcome. The button then opens the order detail on success, or reopens ActivityGymPay with the
 * same order on failure.
 */
package cn.privatra.app.gym.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.gym.model.ItemGymPay;
import cn.privatra.app.common.view.TitleView;

public class ActivityGymPayResult extends BaseActivity implements View.OnClickListener {
    /**
     * Both redirect methods write these keys, and initVariable reads them.
     */
    private static String INTENT_TYPE = "intent_type";
    private static String INTENT_ITEM = "intent_item";

    /**
     * Enum constants are Serializable, so a Type travels through putExtra and comes back through
     * getSerializableExtra.
     */
    private enum Type {
        Success, fail;
    }

    private Activity mActivity;
    private Type    mType;
    private ItemGymPay mItem;

    private View layBack;
    private ImageView ivResult;
    private TextView tvTitle;
    private TextView tvContent;
    private TextView tvButton;

    /**
     * NEW_TASK lets this be started from a non-Activity Context; ActivityGymPay calls it after
     * both card and Alipay payments.
     */
    public static void redirectToActivitySuccess(Context context, ItemGymPay item) {
        Intent intent = new Intent(context, ActivityGymPayResult.class);
        intent.putExtra(INTENT_TYPE, Type.Success);
        intent.putExtra(INTENT_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void redirectToActivityFail(Context context, ItemGymPay item) {
        Intent intent = new Intent(context, ActivityGymPayResult.class);
        intent.putExtra(INTENT_TYPE, Type.fail);
        intent.putExtra(INTENT_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gym_pay_result);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        // If the extra is missing, mType is null and both bindData and onClick take the fail
        // branch.
        mType = (Type) getIntent().getSerializableExtra(INTENT_TYPE);
        mItem = (ItemGymPay) getIntent().getSerializableExtra(INTENT_ITEM);
    }

    private void initView() {
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);

        layBack = layTitle.getBackButton();

        ivResult = (ImageView) findViewById(R.id.iv_gym_pay_result);
        tvTitle = (TextView) findViewById(R.id.tv_gym_pay_result_title);
        tvContent = (TextView) findViewById(R.id.tv_gym_pay_result_content);
        tvButton = (TextView) findViewById(R.id.tv_gym_pay_result_btn);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvButton.setOnClickListener(this);
    }

    private void bindData() {
        // Any value other than Success, including null, gets the fail layout.
        if (mType == Type.Success) {
            ivResult.setImageResource(R.drawable.ic_gym_pay_result_success);
            tvTitle.setText(R.string.txt_gym_pay_result_success_title);
            tvContent.setText(R.string.txt_gym_pay_result_success_content);
            tvButton.setText(R.string.txt_gym_pay_result_success_button);
            tvButton.setTextColor(getResources().getColorStateList(R.color.selector_gym_pay_result_success_text));
            tvButton.setBackgroundResource(R.drawable.selector_gym_pay_result_success_btn);
        } else {
            ivResult.setImageResource(R.drawable.ic_gym_pay_result_fail);
            tvTitle.setText(R.string.txt_gym_pay_result_fail_title);
            // The fail layout has no content text, so any text from the layout is cleared.
            tvContent.setText("");
            tvButton.setText(R.string.txt_gym_pay_result_fail_button);
            tvButton.setTextColor(getResources().getColorStateList(R.color.selector_gym_pay_result_fail_text));
            tvButton.setBackgroundResource(R.drawable.selector_gym_pay_result_fail_btn);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == tvButton) {
            if (mType == Type.Success) {
                // 启动订单详情页面
                ActivityGymOrderDetail.redirectToActivity(mActivity, mItem.orderId, mItem.gymId);
            } else {
                // The reopened pay page counts down from the same orderTime, so an order that has
                // already expired shows as overdue at once.
                ActivityGymPay.redirectToActivity(mActivity, mItem);
                // Finishing leaves only the new pay page in place of this one.
                finish();
            }

        }
    }
}
