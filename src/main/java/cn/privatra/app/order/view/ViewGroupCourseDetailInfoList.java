/*
 * Turns itself into one 40dp-high row holding a grey caption and a black value, with 12dp side
 * padding, and adds a 1px grey divider to its parent. initItemView needs the view to already sit
 * in a LinearLayout parent, because it edits its own layout params and casts getParent(). Each
 * call adds another pair of text views and another divider, so one call per row gives one row.
 */
package cn.privatra.app.order.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;

/**
 * description：团课预约支付的详情页，信息列表
 */

public class ViewGroupCourseDetailInfoList extends LinearLayout{

    private Context mContext;

    public ViewGroupCourseDetailInfoList(Context context) {
        this(context, null);
    }

    public ViewGroupCourseDetailInfoList(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewGroupCourseDetailInfoList(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public void initItemView(String leftText, String rightText){

        setOrientation(HORIZONTAL);
        // getLayoutParams() is only filled once the parent has added this view; before that it is
        // null.
        getLayoutParams().width = LayoutParams.MATCH_PARENT;
        getLayoutParams().height = ScreenUtils.dip2px(mContext, 40);

        int paddingLeftRight = ScreenUtils.dip2px(mContext, 12);
        setPadding(paddingLeftRight, 0, paddingLeftRight, 0);

        setGravity(Gravity.CENTER_VERTICAL);

        TextView tvLeft = new TextView(mContext);
        addView(tvLeft);
        tvLeft.setTextColor(Color.parseColor("#b6b6b6"));
        tvLeft.setTextSize(14);
        tvLeft.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        tvLeft.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        // 设置数据
        tvLeft.setText(leftText);

        TextView tvRight = new TextView(mContext);
        addView(tvRight);
        tvRight.setTextColor(Color.parseColor("#000000"));
        tvRight.setTextSize(14);
        // 设置数据
        String rightString = (rightText == null || TextUtils.isEmpty(rightText.trim())) ? mContext.getString(R.string.txt_data_loaded_empty_info) : rightText;
        tvRight.setText(rightString);
        tvRight.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        tvRight.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        ((LinearLayout.LayoutParams)tvRight.getLayoutParams()).leftMargin = ScreenUtils.dip2px(mContext, 5);

        View v = new View(mContext);
        ((LinearLayout)getParent()).addView(v);
        v.setBackgroundColor(Color.parseColor("#e7e7e7"));
        v.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        v.getLayoutParams().height = 1;


    }

}
