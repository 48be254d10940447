/*
 * Shared base for the two group-course booking pages. It carries the course detail in the fragment
 * arguments, owns the wait dialog, builds the course request parameters and posts the booking. A
 * subclass inflates into mView, calls initOrderVariable before anything else, then calls
 * postCourseOrder with getCourseParams plus its own fields; the reply is passed on to the host
 * activity. mView also works as the "view is alive" flag that every network callback checks before
 * touching views.
 */
package cn.privatra.app.order.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.order.activity.ActivityGroupCourseOrder;
import cn.privatra.app.order.model.ItemGroupCourseOrderDetail;

import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 团课预约的会员页（FragmentGroupCourseOrderPay）和非会员页（FragmentGroupCourseOrderNotMember）共用的部分：
 * 课程详情参数、等待框，以及提交预约——结果交给 ActivityGroupCourseOrder 切换到成功（1）或失败（2）页面。
 */
public abstract class BaseFragmentGroupCourseOrder extends Fragment {

    private static final String ARGS_ITEM = "args_item";

    protected ActivityGroupCourseOrder mActivity;
    protected Dialog dialogWait;

    protected View mView;

    protected ItemGroupCourseOrderDetail mItem;

    /**
     * Each subclass's getFragment passes this bundle to setArguments, and initOrderVariable reads
     * the item back under the same key.
     */
    protected static Bundle getArgs(ItemGroupCourseOrderDetail item) {
        Bundle args = new Bundle();
        args.putSerializable(ARGS_ITEM, item);
        return args;
    }

    /**
     * 子类在 onCreateView 中最先调用
     */
    protected void initOrderVariable() {
        // The cast throws if any other activity hosts the fragment, and getArguments must hold the
        // bundle from getArgs or the item lookup fails with a null pointer.
        mActivity = (ActivityGroupCourseOrder) getActivity();
        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
        mItem = (ItemGroupCourseOrderDetail) getArguments().getSerializable(ARGS_ITEM);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a wait dialog left open by a request still in flight; clearing mView makes the
        // pending callbacks return before they touch views.
        dialogWait.dismiss();
        mView = null;
    }

    /**
     * 带上本课程的请求参数
     */
    protected HashMap<String, String> getCourseParams() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", String.valueOf(mItem.id));
        params.put("clubId", String.valueOf(mItem.clubId));
        return params;
    }

    /**
     * 提交预约；提交期间 tvConfirm 不可点
     */
    protected void postCourseOrder(HashMap<String, String> params, final View tvConfirm) {
        dialogWait.show();
        tvConfirm.setEnabled(false);
        VolleyUtils.post(mActivity.getRequestQueue(), Constant.ROOT_URL + "app/club/syllabuses/newSubscribe", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                // The dialog is dismissed before this check, so it closes even when the view is
                // already gone.
                if (mView == null) return;
                tvConfirm.setEnabled(true);
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    // A cn of 0 means the booking was accepted. A non-zero code shows the server
                    // message and a parse failure shows nothing; both fall through to the fail
                    // page.
                    if (base.cn == 0) {
                        mActivity.showFragmentPay(1);
                        return;
                    }
                    ToastUtils.show(base.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mActivity.showFragmentPay(2);
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                if (mView == null) return;
                tvConfirm.setEnabled(true);
                ToastUtils.show(R.string.toast_network_error);
                mActivity.showFragmentPay(2);
            }
        });
    }
}
