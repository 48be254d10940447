/*
 * Lets the user pick one of four cancellation reasons for a mall order and posts a refund
 * application to the server. A caller starts it through redirectToActivity, which packs the store
 * and order ids into the intent. onCreate reads the ids back, builds the view arrays and wires
 * every clickable view to the single onClick handler. Tapping a reason row records its index and
 * redraws the check icons, and the confirm button sends the chosen row's visible text as the
 * reason. The request runs on a Volley queue owned by the activity and stopped in onDestroy, while
 * a wait dialog covers the call.
 */
package cn.privatra.app.mall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.mall.view.MallTitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityMallOrderCancel extends BaseActivity implements View.OnClickListener {

    private static final String INTENT_STORE_ID = "intent_store_id";
    private static final String INTENT_ORDER_ID = "intent_order_id";

    /**
     * Sets FLAG_ACTIVITY_NEW_TASK so the launch also works when from is not an Activity, such as
     * an application context.
     */
    public static void redirectToActivity(Context from, int storeId, int orderId) {
        Intent intent = new Intent(from, ActivityMallOrderCancel.class);
        intent.putExtra(INTENT_STORE_ID, storeId);
        intent.putExtra(INTENT_ORDER_ID, orderId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(intent);
    }

    private Activity mActivity;
    private RequestQueue mQueue;
    private Dialog dialogWait;

    private int mOrderId;
    private int mStoreId;

    private View layBack;
    private View[] layReasons;
    private TextView[] tvReasons;
    private ImageView[] ivReasons;
    private View layConfirm;

    /**
     * Index of the selected row, shared by the three reason arrays; -1 means nothing has been
     * chosen yet, which blocks submission.
     */
    private int mCurrentReasonPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mall_order_cancel);

        // Order matters: initVariable sets mActivity, which initView needs for the wait dialog,
        // and initListener needs the views that initView fills in.
        initVariable();
        initView();
        initListener();
    }

    @Override
    protected void onDestroy() {
        // Stops the dispatcher threads of the queue created in initVariable before the activity
        // goes away.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        this.mActivity = this;
        this.mQueue = Volley.newRequestQueue(mActivity);
        // Missing extras fall back to 0 for both ids.
        mOrderId = getIntent().getIntExtra(INTENT_ORDER_ID, 0);
        mStoreId = getIntent().getIntExtra(INTENT_STORE_ID, 0);
    }

    private void initView() {
        layBack = ((MallTitleView) findViewById(R.id.lay_title)).getBackButton();

        // The three arrays are parallel: index i of each refers to the same reason row, so
        // onClick, refreshCheck and commitCancelToServer can share one index.
        layReasons = new View[4];
        layReasons[0] = findViewById(R.id.lay_mall_order_cancel_reason0);
        layReasons[1] = findViewById(R.id.lay_mall_order_cancel_reason1);
        layReasons[2] = findViewById(R.id.lay_mall_order_cancel_reason2);
        layReasons[3] = findViewById(R.id.lay_mall_order_cancel_reason3);

        tvReasons = new TextView[4];
        tvReasons[0] = (TextView) findViewById(R.id.tv_mall_order_cancel_reason0);
        tvReasons[1] = (TextView) findViewById(R.id.tv_mall_order_cancel_reason1);
        tvReasons[2] = (TextView) findViewById(R.id.tv_mall_order_cancel_reason2);
        tvReasons[3] = (TextView) findViewById(R.id.tv_mall_order_cancel_reason3);

        ivReasons = new ImageView[4];
        ivReasons[0] = (ImageView) findViewById(R.id.iv_mall_order_cancel_reason0);
        ivReasons[1] = (ImageView) findViewById(R.id.iv_mall_order_cancel_reason1);
        ivReasons[2] = (ImageView) findViewById(R.id.iv_mall_order_cancel_reason2);
        ivReasons[3] = (ImageView) findViewById(R.id.iv_mall_order_cancel_reason3);

        layConfirm = findViewById(R.id.tv_mall_order_cancel_confirm);

        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);

        for (View layReason : layReasons)
            layReason.setOnClickListener(this);

        layConfirm.setOnClickListener(this);
    }

    /**
     * Only the icon at mCurrentReasonPosition shows checked, and with -1 all are unchecked.
     * Example: after tapping the third row, index 2 is checked and 0, 1 and 3 are not.
     */
    private void refreshCheck() {
        for (int i = 0; i < ivReasons.length; i++) {
            if (i == mCurrentReasonPosition) {
                ivReasons[i].setImageResource(R.drawable.ic_mall_cart_item_checked);
            } else {
                ivReasons[i].setImageResource(R.drawable.ic_mall_cart_item_not_checked);
            }
        }
    }

    private void commitCancelToServer() {
        // Stops the user from confirming before any reason row was tapped.
        if (mCurrentReasonPosition == -1) {
            ToastUtils.show(R.string.toast_mall_order_cancel_reason_empty);
            return;
        }

        dialogWait.show();

        String url = Constant.ROOT_URL + "app/shop/refund/apply";

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mStoreId));
        params.put("orderId", String.valueOf(mOrderId));
        // The reason is sent as the label text displayed in the selected row, not as its index, so
        // editing the layout strings changes what the server receives.
        params.put("reason", tvReasons[mCurrentReasonPosition].getText().toString());

        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    // A cn value of 0 counts as success and closes the screen. Any other value
                    // shows the server's message and keeps the screen open so the user can retry.
                    if (responseBase.cn == 0) {
                        ToastUtils.show(R.string.toast_mall_order_cancel_success);
                        finish();
                    } else {
                        ToastUtils.show(responseBase.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_mall_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // The dialog is dismissed in both callbacks, so it closes whichever way the
                // request ends.
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_mall_network_error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layConfirm) {
            commitCancelToServer();
        } else {
            // Any other clicked view is taken to be a reason row; the loop finds its index by
            // identity and stops at the first match.
            for (int i = 0; i < layReasons.length; i++) {
                if (v == layReasons[i]) {
                    this.mCurrentReasonPosition = i;
                    refreshCheck();
                    break;
                }
            }
        }
    }

}
