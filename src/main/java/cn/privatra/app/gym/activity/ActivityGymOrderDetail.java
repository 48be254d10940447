/*
 * Shows one court booking and lets the user pay, cancel, review, rebook or phone the gym according
 * to its state. The order comes either as a whole serialized item in the launch intent, which is
 * drawn at once, or as an order id plus gym id, which waits for the server. Every onResume and
 * every pull-to-refresh fetches the order again and replaces mItem. Each fetch result goes through
 * mHandler to refreshView, which redraws the status header, the gym and courts block, and the
 * payment details from the same mItem. Cancelling branches on payment state: an unpaid order is
 * cancelled through the server, while a paid one only offers to dial the gym.
 */
package cn.privatra.app.gym.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.gym.model.ItemGymOrder;
import cn.privatra.app.gym.model.ItemGymPay;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.gym.view.ViewGymOrderDetailCourts;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;

public class ActivityGymOrderDetail extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    //Variable
    private static final String INTENT_ORDER_ITEM = "intent_order_item", INTENT_ORDER_ID = "intent_order_id", INTENT_GYM_ID = "intent_gym_id";
    /**
     * Message code that mHandler maps to refreshView; both bindData and a successful fetch send
     * it.
     */
    private final int MSG_REFRESH_VIEW = 1002;
    private Activity mActivity;
    private int mGymId;
    private String mOrderId;
    private RequestQueue mQueue;
    /**
     * The order being shown; it is null until either the launch intent or the first successful
     * fetch supplies it, and each later fetch replaces it.
     */
    private ItemGymOrder mItem;
    /**
     * Blocking progress dialog, shown only for the first load when there is no order yet to
     * display.
     */
    private Dialog dialogWait;
    //View
    private View layBack, btnPay, btnComment, btnCancel, btnNextOrder, layGym, layGymPhone;
    private SwipeRefreshLayout swipeOrder;
    private TextView tvStatusTitle, tvStatusDetail, tvGymName, tvProjectName, tvProjectTime, tvTotalPrice, tvPriceType,
            tvOrderId, tvCreateTime, tvOrderStatus, tvPayStatus, tvPayType, tvPayTime;
    private ImageView ivStatus, ivGymImage, ivGymLogo;
    private ViewGymOrderDetailCourts layCourts;
    //Handler
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_VIEW) {
                refreshView();
            }
        }
    };

    /**
     * Hands over the complete order, so the page draws it straight away while onResume fetches a
     * fresh copy. FLAG_ACTIVITY_NEW_TASK lets a Context that is not an Activity start the screen.
     */
    public static void redirectToActivity(Context context, ItemGymOrder item) {
        Intent intent = new Intent(context, ActivityGymOrderDetail.class);
        intent.putExtra(INTENT_ORDER_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Hands over only the identifiers, so the page stays empty behind the wait dialog until
     * getDataFromServer returns.
     */
    public static void redirectToActivity(Context context, String orderId, int gymId) {
        Intent intent = new Intent(context, ActivityGymOrderDetail.class);
        intent.putExtra(INTENT_ORDER_ID, orderId);
        intent.putExtra(INTENT_GYM_ID, gymId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym_order_detail);
        initVariable();
        initView();
        initListener();
        bindData();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so an order paid, reviewed or cancelled on another
        // screen is redrawn when the user comes back.
        getDataFromServer(true);
    }

    @Override
    protected void onDestroy() {
        // The request queue belongs to this activity, so it is stopped here along with the screen.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        // The intent carries either a full item or a pair of ids. mOrderId and mGymId are filled
        // in both cases, because getDataFromServer reads only those two fields.
        mItem = (ItemGymOrder) getIntent().getSerializableExtra(INTENT_ORDER_ITEM);
        if (mItem == null) {
            mOrderId = getIntent().getStringExtra(INTENT_ORDER_ID);
            // If the gym id extra is missing, 0 is used.
            mGymId = getIntent().getIntExtra(INTENT_GYM_ID, 0);
        } else {
            mOrderId = mItem.orderId;
            mGymId = mItem.gymId;
        }
    }

    private void initView() {
        layBack = ((TitleView) findViewById(R.id.lay_title)).getBackButton();
        swipeOrder = (SwipeRefreshLayout) findViewById(R.id.swipe_gym_order_detail);
        swipeOrder.setColorSchemeResources(R.color.gym_base_color);

        ivStatus = (ImageView) findViewById(R.id.iv_gym_order_detail_status);
        tvStatusTitle = (TextView) findViewById(R.id.tv_gym_order_detail_status_title);
        tvStatusDetail = (TextView) findViewById(R.id.tv_gym_order_detail_status_detail);
        btnPay = findViewById(R.id.tv_gym_order_detail_btn_pay);
        btnComment = findViewById(R.id.tv_gym_order_detail_btn_comment);
        btnCancel = findViewById(R.id.tv_gym_order_detail_btn_cancel);
        btnNextOrder = findViewById(R.id.tv_gym_order_detail_btn_next_order);

        layGym = findViewById(R.id.lay_gym_order_detail_gym);
        ivGymLogo = (ImageView) findViewById(R.id.iv_gym_order_detail_gym);
        tvGymName = (TextView) findViewById(R.id.tv_gym_order_detail_gym_name);
        ivGymImage = (ImageView) findViewById(R.id.iv_gym_order_detail_gym_image);
        tvProjectName = (TextView) findViewById(R.id.tv_gym_order_detail_project_name);
        tvProjectTime = (TextView) findViewById(R.id.tv_gym_order_detail_time);
        layGymPhone = findViewById(R.id.lay_gym_order_detail_gym_phone);
        layCourts = (ViewGymOrderDetailCourts) findViewById(R.id.lay_gym_order_detail_courts);
        tvPriceType = (TextView) findViewById(R.id.tv_gym_order_detail_price_type);
        tvTotalPrice = (TextView) findViewById(R.id.tv_gym_order_detail_total_price);

        tvOrderId = (TextView) findViewById(R.id.tv_gym_order_detail_order_id);
        tvCreateTime = (TextView) findViewById(R.id.tv_gym_order_detail_create_time);
        tvOrderStatus = (TextView) findViewById(R.id.tv_gym_order_detail_order_status);
        tvPayStatus = (TextView) findViewById(R.id.tv_gym_order_detail_pay_status);
        tvPayType = (TextView) findViewById(R.id.tv_gym_order_detail_pay_type);
        tvPayTime = (TextView) findViewById(R.id.tv_gym_order_detail_pay_time);

        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        swipeOrder.setOnRefreshListener(this);
        layBack.setOnClickListener(this);
        btnPay.setOnClickListener(this);
        btnComment.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnNextOrder.setOnClickListener(this);
        layGym.setOnClickListener(this);
        layGymPhone.setOnClickListener(this);
    }

    private void bindData() {
        // Draws the item from the intent without waiting; if there is no item, the first draw
        // comes from the fetch started in onResume.
        if (mItem != null) mHandler.sendEmptyMessage(MSG_REFRESH_VIEW);
    }

    private void getDataFromServer(boolean needWaitDialog) {
        // The blocking dialog appears only when the caller asks for it and nothing is on screen
        // yet. Refreshes after that rely on the swipe spinner or run silently.
        if (needWaitDialog && mItem == null) dialogWait.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("clubId", String.valueOf(mGymId));
        params.put("subscribeId", String.valueOf(mOrderId));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/court/subscribe/getOne", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // Both the dialog and the swipe spinner are cleared on every outcome, whichever of
                // the two was showing.
                dialogWait.dismiss();
                swipeOrder.setRefreshing(false);
                try {
                    ItemResponseBase data = ItemResponseBase.parse(response);
                    // A cn of 0 means success; data.data must then hold a "subscribes" object, or
                    // the JSONException branch shows the fetch-failure toast.
                    if (data.cn == 0) {
                        mItem = ItemGymOrder.parseItem(data.data.getJSONObject("subscribes"));
                        mHandler.sendEmptyMessage(MSG_REFRESH_VIEW);
                    } else {
                        ToastUtils.show(data.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_gym_order_get_data_fail);
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                swipeOrder.setRefreshing(false);
                ToastUtils.show(R.string.toast_gym_order_get_data_fail);
            }
        });
    }

    /**
     * The order matters only for readability: the three parts read mItem independently and do not
     * depend on one another.
     */
    private void refreshView() {
        refreshStatus();
        refreshGym();
        refreshDetail();
    }

    /**
     * Refund payment states are checked before the order status and override it. For example,
     * payStatus Refunding with status Paid shows the refunding title and hides all four action
     * buttons. If none of the branches match, the text and buttons keep whatever the last draw
     * set.
     */
    private void refreshStatus() {
        if (mItem.payStatus == ItemGymOrder.PayStatus.Refund) {
            tvStatusTitle.setText(R.string.txt_gym_order_status_refund_title);
            // The first placeholder is the cancel time as "yyyy-MM-dd HH:mm" and the second is the
            // refunded amount with two decimals, so a price of 12.5 appears as 12.50.
            tvStatusDetail.setText(getString(R.string.txt_gym_order_status_refund_detail, DateUtils.formatDate(mItem.cancelTime, "yyyy-MM-dd HH:mm"), new DecimalFormat("0.00").format(mItem.price)));
            btnCancel.setVisibility(View.GONE);
            btnPay.setVisibility(View.GONE);
            btnComment.setVisibility(View.GONE);
            btnNextOrder.setVisibility(View.GONE);
        } else if (mItem.payStatus == ItemGymOrder.PayStatus.Refunding) {
            tvStatusTitle.setText(R.string.txt_gym_order_status_refunding_title);
            tvStatusDetail.setText(getString(R.string.txt_gym_order_status_refunding_detail, DateUtils.formatDate(mItem.refundTime, "yyyy-MM-dd HH:mm")));
            btnCancel.setVisibility(View.GONE);
            btnPay.setVisibility(View.GONE);
            btnComment.setVisibility(View.GONE);
            btnNextOrder.setVisibility(View.GONE);
        } else if (mItem.payStatus == ItemGymOrder.PayStatus.RefundFail) {
            tvStatusTitle.setText(R.string.txt_gym_order_status_refund_fail_title);
            tvStatusDetail.setText(getString(R.string.txt_gym_order_status_refund_fail_detail, DateUtils.formatDate(mItem.cancelTime, "yyyy-MM-dd HH:mm"), mItem.refundDes));
            btnCancel.setVisibility(View.GONE);
            btnPay.setVisibility(View.GONE);
            btnComment.setVisibility(View.GONE);
            btnNextOrder.setVisibility(View.GONE);
        } else {
            // Outside the refund states, the order status picks the one action that fits: cancel
            // and pay while paying, cancel after payment, comment once started, book again when
            // finished, and none when cancelled.
            if (mItem.status == ItemGymOrder.Status.Paying) {
                tvStatusTitle.setText(R.string.txt_gym_order_status_paying_title);
                tvStatusDetail.setText(R.string.txt_gym_order_status_paying_detail);
                btnCancel.setVisibility(View.VISIBLE);
                btnPay.setVisibility(View.VISIBLE);
                btnComment.setVisibility(View.GONE);
                btnNextOrder.setVisibility(View.GONE);
            } else if (mItem.status == ItemGymOrder.Status.Paid) {
                tvStatusTitle.setText(R.string.txt_gym_order_status_paid_title);
                tvStatusDetail.setText(R.string.txt_gym_order_status_paid_detail);
                btnCancel.setVisibility(View.VISIBLE);
                btnPay.setVisibility(View.GONE);
                btnComment.setVisibility(View.GONE);
                btnNextOrder.setVisibility(View.GONE);
            } else if (mItem.status == ItemGymOrder.Status.Started) {
                tvStatusTitle.setText(R.string.txt_gym_order_status_started_title);
                tvStatusDetail.setText(R.string.txt_gym_order_status_started_detail);
                btnCancel.setVisibility(View.GONE);
                btnPay.setVisibility(View.GONE);
                btnComment.setVisibility(View.VISIBLE);
                btnNextOrder.setVisibility(View.GONE);
            } else if (mItem.status == ItemGymOrder.Status.Finished) {
                tvStatusTitle.setText(R.string.txt_gym_order_status_finished_title);
                tvStatusDetail.setText(R.string.txt_gym_order_status_finished_detail);
                btnCancel.setVisibility(View.GONE);
                btnPay.setVisibility(View.GONE);
                btnComment.setVisibility(View.GONE);
                btnNextOrder.setVisibility(View.VISIBLE);
            } else if (mItem.status == ItemGymOrder.Status.Canceled) {
                tvStatusTitle.setText(R.string.txt_gym_order_status_canceled_title);
                tvStatusDetail.setText(getString(R.string.txt_gym_order_status_canceled_detail, DateUtils.formatDate(mItem.cancelTime, "yyyy-MM-dd HH:mm")));
                btnCancel.setVisibility(View.GONE);
                btnPay.setVisibility(View.GONE);
                btnComment.setVisibility(View.GONE);
                btnNextOrder.setVisibility(View.GONE);
            }
        }
        // The status icon is loaded for every state; the transparent placeholder leaves the slot
        // blank until the image arrives.
        ImageUtils.loadImage(mActivity, mItem.statusImage, ivStatus, R.drawable.shape_transparent);
    }

    private void refreshGym() {
        ImageUtils.loadImage(mActivity, mItem.gymLogo, ivGymLogo, R.drawable.default_img);
        ImageUtils.loadImage(mActivity, mItem.gymImage, ivGymImage, R.drawable.default_img);
        tvGymName.setText(mItem.gymName);
        tvProjectName.setText(mItem.projectName);
        // The time line uses the first court's date. With no courts, the previous text is left in
        // place.
        if (mItem.courts.size() > 0) tvProjectTime.setText(mItem.courts.get(0).dateStr);
        layCourts.setItems(mItem.courts);
        // While payment is pending the amount is labelled as the amount to pay; in every other
        // state it is labelled as the total.
        tvPriceType.setText(mItem.payStatus == ItemGymOrder.PayStatus.Paying ? R.string.txt_gym_order_paying_money : R.string.txt_gym_order_total_price);
        tvTotalPrice.setText(new DecimalFormat("0.00").format(mItem.price));
    }

    private void refreshDetail() {
        tvOrderId.setText(mItem.orderSn);
        tvCreateTime.setText(DateUtils.formatDate(mItem.insertTime, "yyyy-MM-dd HH:mm"));
        // All three refund states share one status text, which matches the header titles in
        // refreshStatus.
        if (mItem.payStatus == ItemGymOrder.PayStatus.Refund || mItem.payStatus == ItemGymOrder.PayStatus.Refunding || mItem.payStatus == ItemGymOrder.PayStatus.RefundFail) {
            tvOrderStatus.setText(R.string.txt_gym_order_status_refund_title);
        } else {
            tvOrderStatus.setText(mItem.statusRes);
        }
        tvPayStatus.setText(mItem.payStatusRes);
        // A payTypeRes of 0 means no payment method is recorded, so the type shows "-". The time
        // shows "-" as well unless payTime is non-zero.
        if (mItem.payTypeRes == 0) {
            tvPayType.setText("-");
            tvPayTime.setText(mItem.payTime == 0 ? "-" : DateUtils.formatDate(mItem.payTime, "yyyy-MM-dd HH:mm"));
        } else {
            // With a recorded method but payment still pending, both fields show the paying text
            // instead of a method and a time.
            if (mItem.payStatus == ItemGymOrder.PayStatus.Paying) {
                tvPayType.setText(R.string.txt_gym_order_pay_status_paying);
                tvPayTime.setText(R.string.txt_gym_order_pay_status_paying);
            } else {
                tvPayType.setText(mItem.payTypeRes);
                tvPayTime.setText(DateUtils.formatDate(mItem.payTime, "yyyy-MM-dd HH:mm"));
            }
        }
    }

    /**
     * 显示取消订单对话框
     */
    private void showCancelDialog() {
        DialogUtils.createConfirmDialogWithTitle(mActivity, mActivity.getString(R.string.txt_gym_order_dialog_title), mActivity.getString(R.string.txt_gym_order_cancel_dialog_content), new DialogUtils.OnDialogButtonClickListener() {
            @Override
            public void onConfirm() {
                // The server is called only after the user confirms; choosing cancel does nothing.
                cancelOrderToServer();
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }

    /**
     * 取消订单
     */
    public void cancelOrder() {
        // An order that is still paying, or whose payType is 0, can be cancelled directly. A paid
        // order has to be refunded through the gym, so the user is sent to the refund dialog. Any
        // other payment state does nothing.
        if (mItem.payStatus == ItemGymOrder.PayStatus.Paying || mItem.payType == 0) {
            //还未付款，直接取消订单
            showCancelDialog();
        } else if (mItem.payStatus == ItemGymOrder.PayStatus.Paid) {
            //已经付款完成，需要先退款后取消订单
            showRefundDialog();
        }
    }

    /**
     * 请求服务器取消订单
     */
    private void cancelOrderToServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("clubId", String.valueOf(mItem.gymId));
        params.put("subscribeId", String.valueOf(mItem.orderId));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/court/subscribe/cancel", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase data = ItemResponseBase.parse(response);
                    // The server message is shown whether or not the call succeeded. On success
                    // the order is fetched again without a wait dialog, so the status header
                    // changes to cancelled.
                    ToastUtils.show(data.message);
                    if (data.cn == 0) {
                        getDataFromServer(false);
                    }
                } catch (Exception e) {
                    ToastUtils.show(R.string.toast_gym_order_list_fail);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_gym_order_list_fail);
            }
        });
    }

    /**
     * 显示退款对话框
     */
    private void showRefundDialog() {
        // The content string puts the gym phone number into the text. Confirming opens the dialer
        // with that number, and ACTION_DIAL only fills in the number, so no call permission is
        // needed.
        DialogUtils.createConfirmDialogWithTitle(mActivity, mActivity.getString(R.string.txt_gym_order_dialog_title), mActivity.getString(R.string.txt_gym_order_refund_dialog_content, mItem.gymPhone), mActivity.getString(R.string.cancel), mActivity.getString(R.string.confirm), new DialogUtils.OnDialogButtonClickListener() {
            @Override
            public void onConfirm() {
                //联系场馆
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + mItem.gymPhone));
                startActivity(intent);
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == btnPay) {
            // The payment screen gets a new ItemGymPay made from the id, number, creation time,
            // price, name and gym of this order.
            ActivityGymPay.redirectToActivity(mActivity, new ItemGymPay(mItem.orderId, mItem.orderSn, mItem.insertTime, mItem.price, mItem.orderName, mItem.gymId));
        } else if (v == btnComment) {
            ActivityGymComment.redirectToActivity(mActivity, mItem);
        } else if (v == btnCancel) {
            cancelOrder();
        } else if (v == btnNextOrder) {
            ActivityGymDetail.redirectToActivity(mActivity, mItem.gymId);
        } else if (v == layGym && mItem != null) {
            ActivityGymDetail.redirectToActivity(mActivity, mItem.gymId);
        } else if (v == layGymPhone && mItem != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + mItem.gymPhone));
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh skips the wait dialog because the swipe spinner already shows
        // progress; onSuccess and onError both stop it.
        getDataFromServer(false);
    }
}
