/*
 * Shows a seat-number picker: a centred title above a panel that holds a FlowLayout of number
 * labels. setSeatNumberData hides the whole view when numbers are not needed or the list is null
 * or empty. Otherwise it rebuilds the labels and attaches one shared click listener to each label
 * whose initial status is EnableChoose. A click disables the tapped label, re-enables the one
 * tapped before it, remembers the new position and reports it through
 * OnSelectedSeatNumberListener.
 */
package cn.privatra.app.order.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.order.model.ItemCourseOrderPaySeatNumber;

import java.util.List;

/**
 * description：支付订单的号码列表
 */

public class ViewGroupCourseOrderSeatNumberList extends LinearLayout{

    private Context mContext;
    private FlowLayout flNumberList;                                    // 可以点击的seatNumber列表
    private OnSelectedSeatNumberListener mOnSelectedSeatNumberListener;
    private OnPayCourseOrderNumberLabelListener mOnNumberLabelListener;
    /**
     * -1 means no label has been picked yet; any other value is a child index of flNumberList.
     */
    private int mLastSeatNumberPosition = -1;                           // 上一次选择的号码标签

    public ViewGroupCourseOrderSeatNumberList(Context context) {
        this(context, null);
    }

    public ViewGroupCourseOrderSeatNumberList(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewGroupCourseOrderSeatNumberList(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;

        initView();
    }


    private void initView(){

        // Children below are added before their layout params are edited, because addView gives
        // them default LinearLayout params.
        setOrientation(LinearLayout.VERTICAL);

        TextView tvChooseNumberTip = new TextView(mContext);
        addView(tvChooseNumberTip);
        tvChooseNumberTip.setText(R.string.txt_group_course_order_pay_need_choose_number);
        tvChooseNumberTip.setTextSize(18);
        tvChooseNumberTip.setTextColor(Color.parseColor("#292929"));
        ((LinearLayout.LayoutParams)tvChooseNumberTip.getLayoutParams()).width = LinearLayout.LayoutParams.WRAP_CONTENT;
        ((LinearLayout.LayoutParams)tvChooseNumberTip.getLayoutParams()).height = LinearLayout.LayoutParams.WRAP_CONTENT;
        ((LinearLayout.LayoutParams)tvChooseNumberTip.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        ((LinearLayout.LayoutParams)tvChooseNumberTip.getLayoutParams()).topMargin = ScreenUtils.dip2px(mContext, 19.5f);

        // 可以点击的座位号码标签的列表
        LinearLayout linearLayoutSeatNumberList = new LinearLayout(mContext);
        linearLayoutSeatNumberList.setOrientation(VERTICAL);
        addView(linearLayoutSeatNumberList);
        linearLayoutSeatNumberList.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        linearLayoutSeatNumberList.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        linearLayoutSeatNumberList.setBackgroundResource(R.drawable.shape_group_course_order_number_list_bg);

        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)linearLayoutSeatNumberList.getLayoutParams();
        ll.topMargin = ScreenUtils.dip2px(mContext, 10.5f);
        ll.leftMargin = ScreenUtils.dip2px(mContext, 15);
        ll.rightMargin = ScreenUtils.dip2px(mContext, 15);

        linearLayoutSeatNumberList.setPadding(ScreenUtils.dip2px(mContext, 7),
                ScreenUtils.dip2px(mContext, 11.5f),
                0,
                ScreenUtils.dip2px(mContext, 18));

        // Holds only the labels built in setSeatNumberData, so each label's child index equals its
        // position in the list.
        flNumberList = new FlowLayout(mContext);
        linearLayoutSeatNumberList.addView(flNumberList);
        flNumberList.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        flNumberList.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

    }

    /**
     * 设置号码数据列表
     * @param isNeed 是否需要显示
     * @param seatNumberList
     */
    public void setSeatNumberData(boolean isNeed, List<ItemCourseOrderPaySeatNumber> seatNumberList){

        if(!isNeed){

            // 不需要显示
            setVisibility(GONE);
            return;
        }

        if(seatNumberList == null
                || seatNumberList.size() == 0){

            setVisibility(GONE);
            return;
        }


        // Clearing first keeps child indexes aligned with list positions, which the click listener
        // relies on when it calls getChildAt.
        flNumberList.removeAllViews();

        for(int i=0; i<seatNumberList.size(); i++){

            ItemCourseOrderPaySeatNumber newsn = seatNumberList.get(i);
            OrderPayNumberLabelView labView = new OrderPayNumberLabelView(mContext);
            flNumberList.addView(labView);

            labView.initLabel(newsn);
            // The tag is the list position; onClick reads it back to find the label by child
            // index.
            labView.setTag(i);


            // One listener instance is created on first use and shared by all clickable labels;
            // apart from the tag, its only state is mLastSeatNumberPosition.
            if(mOnNumberLabelListener == null){
                mOnNumberLabelListener = new OnPayCourseOrderNumberLabelListener();
            }

            // 只有这些可以选择的号码，才需要有点击事件
            if(newsn.numberInitialStatus == ItemCourseOrderPaySeatNumber.NumberStatus.EnableChoose){
                labView.setTag(i);
                // Labels with any other initial status get no listener, so they cannot be picked.
                labView.setOnClickListener(mOnNumberLabelListener);
            }
        }

    }

    /**
     * Must be set before any label is clicked, because onClick calls it every time.
     */
    public void setSeatNumberListener(OnSelectedSeatNumberListener osl){
        mOnSelectedSeatNumberListener = osl;
    }

    private class OnPayCourseOrderNumberLabelListener implements OnClickListener{

        @Override
        public void onClick(View v) {
            // Unboxes the Integer tag set in setSeatNumberData.
            int seatNumberPosition = (int)v.getTag();

            // Skipped on the first click, when no label has been picked yet.
            if(mLastSeatNumberPosition != -1){

                OrderPayNumberLabelView lastSelectedLabelView = (OrderPayNumberLabelView)flNumberList.getChildAt(mLastSeatNumberPosition);
                lastSelectedLabelView.setEnabled(true);
                lastSelectedLabelView.setSelected(true);
            }

            OrderPayNumberLabelView labelView = (OrderPayNumberLabelView) flNumberList.getChildAt(seatNumberPosition);
            // Disabling the tapped label blocks repeat taps on it until another label is picked
            // and this one is re-enabled.
            labelView.setEnabled(false);
            mLastSeatNumberPosition = seatNumberPosition;

            // 通知列表选择的是哪个号码标签
            mOnSelectedSeatNumberListener.backSeatNumberSelectedPosition(seatNumberPosition);
        }
    }


    /*------监听事件-------*/
    public interface OnSelectedSeatNumberListener{

        // 回调给界面：选择了哪一个号码标签
        void backSeatNumberSelectedPosition(int position);

    }
}
