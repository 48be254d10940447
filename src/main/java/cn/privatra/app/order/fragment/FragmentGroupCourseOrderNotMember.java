package cn.privatra.app.order.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
 * 团课预约（非会员）。会所允许非会员约课时可以直接预约（不扣卡），否则只提示需要成为会员。
 */
public class FragmentGroupCourseOrderNotMember extends Fragment implements View.OnClickListener {

    private static final String ARGS_ITEM = "args_item";

    private ActivityGroupCourseOrder mActivity;
    private Dialog dialogWait;

    private View mView;
    private TextView tvPrompt;
    private TextView tvOrder;
    private TextView tvBack;

    private ItemGroupCourseOrderDetail mItem;

    public static FragmentGroupCourseOrderNotMember getFragment(ItemGroupCourseOrderDetail item) {
        FragmentGroupCourseOrderNotMember fragment = new FragmentGroupCourseOrderNotMember();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_group_course_order_not_member, null);
        mActivity = (ActivityGroupCourseOrder) getActivity();
        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
        mItem = (ItemGroupCourseOrderDetail) getArguments().getSerializable(ARGS_ITEM);

        tvPrompt = (TextView) mView.findViewById(R.id.tv_group_course_order_not_member_prompt);
        tvOrder = (TextView) mView.findViewById(R.id.tv_group_course_order_not_member_order);
        tvBack = (TextView) mView.findViewById(R.id.tv_group_course_order_not_member_back);
        tvOrder.setText(R.string.txt_group_course_order_not_member_order);
        tvBack.setText(R.string.txt_group_course_order_not_member_back);
        tvOrder.setOnClickListener(this);
        tvBack.setOnClickListener(this);

        bindData();
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialogWait.dismiss();
        mView = null;
    }

    private void bindData() {
        if (mItem.isUnMemberEnableOrder) {
            tvPrompt.setText(getString(R.string.txt_group_course_order_not_member_enable_order, mItem.clubName));
            tvOrder.setVisibility(View.VISIBLE);
        } else {
            tvPrompt.setText(getString(R.string.txt_group_course_order_not_member_disable_order, mItem.clubName));
            tvOrder.setVisibility(View.GONE);
        }
    }

    private void postCourseOrder() {
        dialogWait.show();
        tvOrder.setEnabled(false);
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", String.valueOf(mItem.id));
        params.put("clubId", String.valueOf(mItem.clubId));
        VolleyUtils.post(mActivity.getRequestQueue(), Constant.ROOT_URL + "app/club/syllabuses/newSubscribe", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                if (mView == null) return;
                tvOrder.setEnabled(true);
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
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
                tvOrder.setEnabled(true);
                ToastUtils.show(R.string.toast_network_error);
                mActivity.showFragmentPay(2);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == tvOrder) {
            postCourseOrder();
        } else if (v == tvBack) {
            mActivity.finish();
        }
    }
}
