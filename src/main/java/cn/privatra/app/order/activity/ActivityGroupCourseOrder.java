/*
 * Runs the order screen for a group course. It shows the course summary from an
 * ItemGroupCourseOrderDetail passed serialized in the intent, and hosts one of four pages in a
 * single container: pay (0), pay success (1), pay failure (2) and not-a-member (3). Pages are
 * looked up by the tag "fragment_" plus their index, so pages the fragment manager restores after
 * recreation are reused rather than added twice. showFragmentPay adds a missing page, hides every
 * existing page, then shows the chosen one. The Volley queue is created here, exposed through
 * getRequestQueue and stopped in onDestroy.
 */
package cn.privatra.app.order.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.order.fragment.FragmentGroupCourseOrderNotMember;
import cn.privatra.app.order.fragment.FragmentGroupCourseOrderPay;
import cn.privatra.app.order.fragment.FragmentGroupCourseOrderPayResultFail;
import cn.privatra.app.order.fragment.FragmentGroupCourseOrderPayResultSuccess;
import cn.privatra.app.order.model.ItemGroupCourse;
import cn.privatra.app.order.model.ItemGroupCourseLabel;
import cn.privatra.app.order.model.ItemGroupCourseOrderDetail;
import cn.privatra.app.order.view.ViewGroupCourseLabel;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.List;

public class ActivityGroupCourseOrder extends BaseActivity implements View.OnClickListener {

    //intent
    private static final String INTENT_ITEM = "intent_item";

    private Activity mActivity;
    private RequestQueue mQueue;

    //data variable
    private ItemGroupCourseOrderDetail mItemCourseDetail;

    //view object
    private View ivBack;
    private ImageView ivCoachAvatar;
    private ImageView ivCourseType;
    private TextView tvCourseName;
    private TextView tvCourseTimeLength;
    private TextView tvCoachName;
    private FlowLayout layCourseLabels;

    private FragmentManager mFragmentManager;
    /**
     * Indexed by page number, and each index matches the tag suffix used when the page was added.
     */
    private Fragment[] mFragments;

    public static void redirectToActivity(Context context, ItemGroupCourseOrderDetail item) {
        Intent intent = new Intent(context, ActivityGroupCourseOrder.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The item travels as a Serializable extra and is read back with getSerializableExtra in
        // initVariable.
        intent.putExtra(INTENT_ITEM, item);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_course_order);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mFragments = new Fragment[4];
        mFragmentManager = getSupportFragmentManager();
        for (int i = 0; i < mFragments.length; i++) {
            // The lookup returns null for pages never added, and showFragmentPay creates those on
            // demand.
            mFragments[i] = mFragmentManager.findFragmentByTag("fragment_" + i);
        }
        mItemCourseDetail = (ItemGroupCourseOrderDetail) getIntent().getSerializableExtra(INTENT_ITEM);
    }

    private void initView() {
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        ivCoachAvatar = (ImageView) findViewById(R.id.iv_group_course_order_coach_avatar);
        ivCourseType = (ImageView) findViewById(R.id.iv_group_course_order_course_type);
        tvCourseName = (TextView) findViewById(R.id.tv_group_course_order_course_name);
        tvCourseTimeLength = (TextView) findViewById(R.id.tv_group_course_order_course_time_length);
        tvCoachName = (TextView) findViewById(R.id.tv_group_course_order_coach_name);
        layCourseLabels = (FlowLayout) findViewById(R.id.fl_group_course_order_course_labels);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
    }

    private void bindData() {
        //1，课程类型
        ItemGroupCourse.CourseType courseType = mItemCourseDetail.courseType;
        if (courseType == ItemGroupCourse.CourseType.GroupCourse) {
            ivCourseType.setImageResource(R.drawable.ic_group_course_type_group);
        } else if (courseType == ItemGroupCourse.CourseType.NormalCourse) {
            ivCourseType.setImageResource(R.drawable.ic_group_course_type_normal);

        }

        ImageUtils.loadImage(mActivity, mItemCourseDetail.coachAvatar, ivCoachAvatar, R.drawable.default_coach);

        //3，课程简要信息
        tvCourseName.setText(mItemCourseDetail.name);

        //4，课时长度
        tvCourseTimeLength.setText(mItemCourseDetail.duration);

        //5，授课教练
        tvCoachName.setText(mItemCourseDetail.coachName);

        //7，课程标签
        layCourseLabels.removeAllViews();
        List<ItemGroupCourseLabel> labels = mItemCourseDetail.labels;
        if (labels == null || labels.size() == 0) {
            layCourseLabels.setVisibility(View.GONE);
        } else {
            layCourseLabels.setVisibility(View.VISIBLE);
            for (int i = 0; i < labels.size(); i++) {
                ViewGroupCourseLabel label = new ViewGroupCourseLabel(mActivity);
                layCourseLabels.addView(label);
                label.setLabelContent(labels.get(i).name);
            }
        }

        // Members start on the pay page; everyone else starts on the not-a-member page.
        if (mItemCourseDetail.isMember) { // 会员
            showFragmentPay(0);
        } else { // 非会员
            showFragmentPay(3);
        }
    }

    public void showFragmentPay(int position) {
        switch (position) {
            case 0:
                // The pay page is created once. Asking for it again refreshes its card list
                // instead of rebuilding it.
                if (mFragments[0] == null) {
                    mFragments[0] = FragmentGroupCourseOrderPay.getFragment(mItemCourseDetail);
                    mFragmentManager.beginTransaction().add(R.id.lay_group_course_order_content, mFragments[0], "fragment_0").commitAllowingStateLoss();
                } else {
                    ((FragmentGroupCourseOrderPay) mFragments[0]).updateCardList();
                }
                break;

            case 1:
                if (mFragments[1] == null) {
                    mFragments[1] = FragmentGroupCourseOrderPayResultSuccess.getFragment();
                    mFragmentManager.beginTransaction().add(R.id.lay_group_course_order_content, mFragments[1], "fragment_1").commitAllowingStateLoss();
                }
                break;

            case 2:
                if (mFragments[2] == null) {
                    mFragments[2] = FragmentGroupCourseOrderPayResultFail.getFragment();
                    mFragmentManager.beginTransaction().add(R.id.lay_group_course_order_content, mFragments[2], "fragment_2").commitAllowingStateLoss();
                }
                break;

            case 3:
                if (mFragments[3] == null) {
                    mFragments[3] = FragmentGroupCourseOrderNotMember.getFragment(mItemCourseDetail);
                    mFragmentManager.beginTransaction().add(R.id.lay_group_course_order_content, mFragments[3], "fragment_3").commitAllowingStateLoss();
                }
                break;
        }

        // 隐藏所有Fragment
        for (Fragment fragment : mFragments) {
            if (fragment != null) {
                mFragmentManager.beginTransaction()
                        .hide(fragment)
                        .commitAllowingStateLoss();
            }
        }

        // 显示选中的项
        mFragmentManager.beginTransaction()
                .show(mFragments[position])
                .commitAllowingStateLoss();
    }

    /**
     * Returns to the same starting page that bindData picks, based on membership.
     */
    public void reorderAfterPayFail() {
        if (mItemCourseDetail.isMember) { // 会员
            showFragmentPay(0);
        } else { // 非会员
            showFragmentPay(3);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        }
    }

    /**
     * Lets other code send requests on this activity's queue, so they stop with it in onDestroy.
     */
    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    @Override
    protected void onDestroy() {
        // A null check guards the queue before stopping it.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }
}
