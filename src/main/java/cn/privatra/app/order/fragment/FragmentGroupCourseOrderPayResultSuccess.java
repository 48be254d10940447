/*
 * Success page. It sets the result text and the finish button, then reads the course detail from
 * the host's intent to decide whether to show the recommend-buy section. When the section is
 * shown, the recommend view gets the host's request queue, the course groupId and this fragment as
 * listener. The view calls back onEmptyRecommendBuy when it has nothing to offer, and that hides
 * the section again.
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
import cn.privatra.app.order.model.ItemGroupCourseOrderDetail;
import cn.privatra.app.order.view.ViewGroupCourseRecommendBuy;

/**
 * 团课预约成功。需要时在下方推荐购买套餐/加课（ViewGroupCourseRecommendBuy 的预约页样式）。
 */
public class FragmentGroupCourseOrderPayResultSuccess extends Fragment implements View.OnClickListener,
        ViewGroupCourseRecommendBuy.OnRecommendBuyListener {

    /**
     * ActivityGroupCourseOrder 放课程详情时用的 extra 名
     */
    private static final String INTENT_ITEM = "intent_item";

    /**
     * Checked by onEmptyRecommendBuy before it touches the section's views.
     */
    private View mView;
    private TextView tvResult;
    private TextView tvFinish;
    private TextView tvRecommendTitle;
    /**
     * initParams is called only when the recommend flag is set; otherwise the view is just hidden.
     */
    private ViewGroupCourseRecommendBuy viewRecommendBuy;

    public static FragmentGroupCourseOrderPayResultSuccess getFragment() {
        return new FragmentGroupCourseOrderPayResultSuccess();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_group_course_order_pay_result_success, null);
        tvResult = (TextView) mView.findViewById(R.id.tv_group_course_order_pay_success_result);
        tvResult.setText(R.string.txt_group_course_order_pay_success);
        tvFinish = (TextView) mView.findViewById(R.id.tv_group_course_order_pay_success_finish);
        tvFinish.setText(R.string.txt_group_course_order_pay_success_finish);
        tvRecommendTitle = (TextView) mView.findViewById(R.id.tv_group_course_order_pay_success_recommend_title);
        tvRecommendTitle.setText(R.string.txt_group_course_order_pay_success_recommend_title);
        viewRecommendBuy = (ViewGroupCourseRecommendBuy) mView.findViewById(R.id.view_group_course_order_pay_success_recommend_buy);
        tvFinish.setOnClickListener(this);
        bindData();
        return mView;
    }

    private void bindData() {
        // The host gets no argument for this page; the course travels in the host's own intent.
        ItemGroupCourseOrderDetail item = (ItemGroupCourseOrderDetail) getActivity().getIntent().getSerializableExtra(INTENT_ITEM);
        // A missing extra and a false flag both hide the title and the recommend view.
        if (item != null && item.isShowRecommendBuy) {
            setRecommendBuyVisible(true);
            viewRecommendBuy.initParams(((ActivityGroupCourseOrder) getActivity()).getRequestQueue(), item.groupId, this);
        } else {
            setRecommendBuyVisible(false);
        }
    }

    private void setRecommendBuyVisible(boolean isVisible) {
        // The title and the view are always toggled together, so the heading is not shown without
        // its content.
        tvRecommendTitle.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        viewRecommendBuy.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onEmptyRecommendBuy() {
        // The callback can arrive later than onCreateView, so views are touched only while mView
        // is set.
        if (mView != null) {
            setRecommendBuyVisible(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tvFinish) {
            // The detail screen below reloads on resume and shows the new order status.
            getActivity().finish();
        }
    }
}
