/*
 * A single-line, centred text tag for a flow layout that switches between two stored text colours
 * and two backgrounds when checked or unchecked. initTag must run after the view has been added to
 * a FlowLayout, because it casts the current layout params and initMargin writes into them.
 * initTag sets size, padding, margins and limits, then stores the normal/checked pairs that
 * setChecked swaps between.
 */
package cn.privatra.app.crm.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;

public class TagLayoutReceptionistEliminateChooseStaff extends AppCompatTextView {
    private FlowLayout.LayoutParams mLayoutParams;
    /**
     * Only setChecked changes this flag; setBackground and setTextColor apply the normal look
     * without resetting it.
     */
    private boolean mIsChecked;
    private int mNormalTextColor;
    private int mNormalBgRes;
    private int mCheckedBgRes;

    private int mCheckedTextColor;

    public TagLayoutReceptionistEliminateChooseStaff(Context context) {
        super(context);

    }


    public void initTag(String tag){
        // The cast requires FlowLayout params to be present already; before the view is added to a
        // parent this is null.
        mLayoutParams = (FlowLayout.LayoutParams) getLayoutParams();
        setText(tag);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        /**
         * 设置 padding
         */
        initPadding(ScreenUtils.dip2px(getContext(),10),0,ScreenUtils.dip2px(getContext(),10),0);
        initMargin(ScreenUtils.dip2px(getContext(),15),ScreenUtils.dip2px(getContext(),15),0,0);
        /**
         * 设置背景
         */
        setBackground(R.drawable.shape_receptionist_eliminate_choose_staff_normal, R.drawable.shape_receptionist_eliminate_choose_staff_checked);
        /**
         * 设置文字颜色
         */
        setTextColor(Color.parseColor("#2c2c2c"), getResources().getColor(R.color.base_orange));

        setGravity(Gravity.CENTER);
        setTextSize(14);

        // The minimum width lets about three tags share a row; on a 1080px screen at density 3,
        // (1080 - 189) / 3 = 297px. The maximum width of the screen less 31dp keeps long text on
        // one line, cut with an ellipsis.
        setMinWidth((ScreenUtils.getScreenWidth(getContext())-ScreenUtils.dip2px(getContext(),63))/3);
        setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dip2px(getContext(),31));


        mLayoutParams.height = ScreenUtils.dip2px(getContext(),39);
        mLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;

    }


    public void initPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public void initMargin(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        // Writes into the params taken in initTag, so this is only valid after initTag.
        mLayoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
    }

    public void setBackground(int normalBgRes, int checkedBgRes) {
        mNormalBgRes = normalBgRes;
        mCheckedBgRes = checkedBgRes;
        setBackgroundResource(mNormalBgRes);
    }

    /**
     * Overloads TextView.setTextColor(int): stores both colours and shows the normal one, which
     * setChecked later applies as the state changes.
     */
    public void setTextColor(int normalTextColor, int checkedTextColor) {
        mNormalTextColor = normalTextColor;
        mCheckedTextColor = checkedTextColor;
        setTextColor(mNormalTextColor);
    }


    public boolean isChecked() {
        return mIsChecked;
    }

    /**
     * Shows the stored colour and background for the new state; a pair that was never stored stays
     * 0.
     */
    public void setChecked(boolean checked) {
        if (checked) {
            setTextColor(mCheckedTextColor);
            setBackgroundResource(mCheckedBgRes);
        } else {
            setTextColor(mNormalTextColor);
            setBackgroundResource(mNormalBgRes);

        }
        mIsChecked = checked;
    }



}
