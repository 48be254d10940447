/*
 * Fail page with two actions. Reorder hands control back to ActivityGroupCourseOrder through
 * reorderAfterPayFail, and back closes the host activity. It reads no arguments and keeps no state
 * beyond the two buttons that onClick compares against.
 */
package cn.privatra.app.order.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.order.activity.ActivityGroupCourseOrder;

/**
 * 团课预约失败：可以重新预约（回到预约开始时的页面），或者返回。
 */
public class FragmentGroupCourseOrderPayResultFail extends Fragment implements View.OnClickListener {

    private TextView tvReorder;
    private TextView tvBack;

    public static FragmentGroupCourseOrderPayResultFail getFragment() {
        return new FragmentGroupCourseOrderPayResultFail();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent drops the layout parameters of the root element; the lint
        // warning for that is suppressed above.
        View view = inflater.inflate(R.layout.fragment_group_course_order_pay_result_fail, null);
        TextView tvResult = (TextView) view.findViewById(R.id.tv_group_course_order_pay_fail_result);
        tvResult.setText(R.string.txt_group_course_order_pay_fail);
        tvReorder = (TextView) view.findViewById(R.id.tv_group_course_order_pay_fail_reorder);
        tvReorder.setText(R.string.txt_group_course_order_pay_fail_reorder);
        tvBack = (TextView) view.findViewById(R.id.tv_group_course_order_pay_fail_back);
        tvBack.setText(R.string.txt_group_course_order_pay_fail_back);
        tvReorder.setOnClickListener(this);
        tvBack.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The cast assumes the host is ActivityGroupCourseOrder, and any other host throws here.
        if (v == tvReorder) {
            ((ActivityGroupCourseOrder) getActivity()).reorderAfterPayFail();
        } else if (v == tvBack) {
            getActivity().finish();
        }
    }
}
