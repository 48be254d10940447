/*
 * Shows one tag as a small centered text label inside a FlowLayout, with a checked flag that
 * switches between a stored background pair and a stored text color pair. initTag must run after
 * the view has FlowLayout.LayoutParams, because it keeps that object and initMargin writes into
 * it. This action-tag style stores the same drawable and the same grey for both states, so
 * changing the checked flag changes nothing visible.
 */
package cn.privatra.app.common.widget.flowlayout;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.ViewGroup;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;

/**
 * ActionTag Layout
 */

public class ActionTagLayout extends AppCompatTextView {

    private boolean mIsChecked;

    private int mNormalBgRes;
    private int mCheckedBgRes;

    private int mNormalTextColor;
    private int mCheckedTextColor;

    private FlowLayout.LayoutParams mLayoutParams;

    public ActionTagLayout(Context context) {
        super(context);
    }

    public void initTag(String tagName) {
        // The cast fails unless the view already holds FlowLayout params, and the width and height
        // set below change this same object.
        mLayoutParams = (FlowLayout.LayoutParams) getLayoutParams();

        setText(tagName);

        // The right margin is converted from 10 dp, while the bottom value 15 is passed on as
        // pixels without conversion.
        initMargin(0, 0, ScreenUtils.dip2px(getContext(), 10), 15);
        initPadding(ScreenUtils.dip2px(getContext(), 5), 0, ScreenUtils.dip2px(getContext(), 5), 0);

        setBackground(R.drawable.shape_tags_action_tag, R.drawable.shape_tags_action_tag);
        setTextColor(Color.parseColor("#999999"), Color.parseColor("#999999"));
        setGravity(Gravity.CENTER);
        setTextSize(10);
        mLayoutParams.height = ScreenUtils.dip2px(getContext(), 17);
        mLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public void initPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public void initMargin(int marginLeft, int marginTop, int marginRight, int marginBottom) {
        mLayoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
    }

    /**
     * Stores both resources but shows the normal one at once, even when the tag is currently
     * checked.
     */
    public void setBackground(int normalBgRes, int checkedBgRes) {
        mNormalBgRes = normalBgRes;
        mCheckedBgRes = checkedBgRes;
        setBackgroundResource(mNormalBgRes);
    }

    public void setTextColor(int normalTextColor, int checkedTextColor) {
        mNormalTextColor = normalTextColor;
        mCheckedTextColor = checkedTextColor;
        setTextColor(mNormalTextColor);
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    /**
     * Reapplies the stored color and background on every call without comparing to the current
     * flag, which starts as false.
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
