/*
 * Non-member booking page. The prompt names the club and, depending on whether the club lets
 * non-members book, the book button is either shown or hidden. When shown, the button posts the
 * course with only the base, id and club parameters. The back button closes the host activity.
 */
package cn.privatra.app.order.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.order.model.ItemGroupCourseOrderDetail;

/**
 * 团课预约（非会员）。会所允许非会员约课时可以直接预约（不扣卡），否则只提示需要成为会员。
 */
public class FragmentGroupCourseOrderNotMember extends BaseFragmentGroupCourseOrder implements View.OnClickListener {

    private TextView tvPrompt;
    private TextView tvOrder;
    private TextView tvBack;

    public static FragmentGroupCourseOrderNotMember getFragment(ItemGroupCourseOrderDetail item) {
        FragmentGroupCourseOrderNotMember fragment = new FragmentGroupCourseOrderNotMember();
        fragment.setArguments(getArgs(item));
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_group_course_order_not_member, null);
        // Must run right after inflation, because bindData and the click handler read the mItem
        // and mActivity that it sets.
        initOrderVariable();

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

    private void bindData() {
        // With the button GONE only back can be tapped, so a disallowed booking cannot be posted
        // from this page.
        if (mItem.isUnMemberEnableOrder) {
            tvPrompt.setText(getString(R.string.txt_group_course_order_not_member_enable_order, mItem.clubName));
            tvOrder.setVisibility(View.VISIBLE);
        } else {
            tvPrompt.setText(getString(R.string.txt_group_course_order_not_member_disable_order, mItem.clubName));
            tvOrder.setVisibility(View.GONE);
        }
    }

    private void postCourseOrder() {
        // No card or seat is sent; tvOrder is the button kept disabled while the request runs.
        postCourseOrder(getCourseParams(), tvOrder);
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
