/*
 * Drives the order-status button on a group course detail screen. showOrderStatus styles a
 * TextView from the course's status and wires its click to booking, a cancel confirmation or a
 * notice. Confirming the cancel posts the request through Volley, keeps the shared wait dialog up
 * until a reply or an error arrives, and on success asks the OnCourseStatusListener to refresh the
 * page. showOrderStatus must run before any click so that mItem is set, and setListener must be
 * called before a cancel can succeed.
 */
package cn.privatra.app.order.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.order.activity.ActivityGroupCourseOrder;
import cn.privatra.app.order.model.ItemGroupCourseOrderDetail;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;

public class GroupCourseOrderUtil {

    private Activity mActivity;
    private RequestQueue mQueue;
    private Dialog mOrderConfirmDialog, mWaitDialog;
    private ItemGroupCourseOrderDetail mItem;
    private OnCourseStatusListener mOnCourseStatusListener;

    private GroupCourseOrderUtil(Activity activity, RequestQueue queue, Dialog waitDialog) {
        this.mActivity = activity;
        this.mQueue = queue;
        this.mWaitDialog = waitDialog;
    }

    /**
     * The caller supplies the queue and the wait dialog, and every cancel request uses both.
     */
    public static GroupCourseOrderUtil init(Activity activity, RequestQueue queue, Dialog waitDialog) {
        return new GroupCourseOrderUtil(activity, queue, waitDialog);
    }

    private void showCancelCourseOrderConfirmDialog() {
        // The dialog is built once and cached in mOrderConfirmDialog, the same field
        // showProhibitedCancelCourseOrderConfirmDialog fills, so later calls show whichever dialog
        // was built first.
        if (mOrderConfirmDialog == null) {
            mOrderConfirmDialog = DialogUtils.createConfirmDialogWithTitle(mActivity, mActivity.getString(R.string.txt_group_course_order_detail_cancel_order_dialog_title), mActivity.getString(R.string.txt_group_course_order_detail_cancel_order_dialog_content), new DialogUtils.OnDialogButtonClickListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm() {
                    postCancelCourseOrder();
                }
            });
        }

        mOrderConfirmDialog.show();
    }

    private void showProhibitedCancelCourseOrderConfirmDialog() {
        if (mOrderConfirmDialog == null) {
            // An alert whose buttons take no action; it only informs the user.
            mOrderConfirmDialog = DialogUtils.createAlertDialogWithTitle(mActivity, mActivity.getString(R.string.txt_group_course_order_detail_cancel_order_dialog_title), mActivity.getString(R.string.txt_group_course_order_detail_prohibited_cancel_order_dialog_content), new DialogUtils.OnDialogButtonClickListener() {

                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm() {

                }
            });
        }

        mOrderConfirmDialog.show();
    }

    private void postCancelCourseOrder() {
        // The wait dialog is dismissed on every path below: success, server error, unparseable
        // reply and network error.
        mWaitDialog.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // id and clubId come from mItem, the detail most recently passed to showOrderStatus.
        params.put("id", String.valueOf(mItem.id));
        params.put("clubId", String.valueOf(mItem.clubId));

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/syllabuses/newCancelSubscribe", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                    // cn == 0 marks success; any other value shows the server's message as a
                    // toast.
                    if (itemResponseBase.cn == 0) {
                        mOnCourseStatusListener.onRefreshPage();
                    } else {
                        ToastUtils.show(itemResponseBase.message);
                    }

                    mWaitDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    mWaitDialog.dismiss();
                }
            }

            @Override
            public void onError(VolleyError error) {
                mWaitDialog.dismiss();
            }
        });
    }

    public GroupCourseOrderUtil setListener(OnCourseStatusListener onCourseStatusListener) {
        mOnCourseStatusListener = onCourseStatusListener;

        return this;
    }

    public void showOrderStatus(TextView tvStatus, ItemGroupCourseOrderDetail itemGroupCourseOrderDetail) {
        mItem = itemGroupCourseOrderDetail;

        // Listener and background are reset first because the same TextView can be shown again for
        // a different status, and only some branches set them again.
        tvStatus.setOnClickListener(null);
        ItemGroupCourseOrderDetail.CourseStatus status = mItem.status;
        String courseStatusText = mActivity.getString(status.mCourseValue);
        tvStatus.setText(courseStatusText);
        tvStatus.setBackgroundColor(Color.WHITE);

        // order button hidden: only show the status text
        if (!mItem.isShowOrderButton) {
            tvStatus.setTextColor(Color.parseColor("#7ed321"));
            return;
        }

        // Closed or non-actionable states get grey text, states that need no action get green
        // text, and booking or cancelling gets a clickable white-on-drawable button. Any status
        // not listed hides the view while keeping its space.
        switch (status) {
            case HasEnd:
            case HasFull:
            case HasOrdered:
            case HasCancel:
            case UnStartOrder:
            case HasEndOrder:
                tvStatus.setTextColor(Color.parseColor("#898989"));
                break;
            case UnNeedOrder:
            case CourseIng:
                tvStatus.setTextColor(Color.parseColor("#7ed321"));
                break;
            case OrderCourse:
                tvStatus.setBackgroundResource(R.drawable.selector_group_course_detail_order_status_bg);
                tvStatus.setTextColor(Color.WHITE);
                tvStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the booking screen with the current detail item.
                        ActivityGroupCourseOrder.redirectToActivity(mActivity, mItem);
                    }
                });
                break;
            case EnableCancelOrder:
                // Both branches style the view the same way and differ only in the click. When
                // isAllowCancelSub is true the tap opens the informational alert; otherwise it
                // opens the cancel confirmation that leads to postCancelCourseOrder.
                if (mItem.isAllowCancelSub) {
                    tvStatus.setBackgroundResource(R.drawable.selector_group_course_detail_order_status_bg);
                    tvStatus.setTextColor(Color.WHITE);
                    tvStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showProhibitedCancelCourseOrderConfirmDialog();
                        }
                    });
                } else {
                    tvStatus.setBackgroundResource(R.drawable.selector_group_course_detail_order_status_bg);
                    tvStatus.setTextColor(Color.WHITE);
                    tvStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCancelCourseOrderConfirmDialog();
                        }
                    });
                }
                break;
            default:
                tvStatus.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public interface OnCourseStatusListener {
        void onRefreshPage();
    }
}
