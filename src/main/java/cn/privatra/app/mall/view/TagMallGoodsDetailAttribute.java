/*
 * Selectable attribute tag for a goods detail page, shown in a FlowLayout with three looks:
 * normal, checked and not enabled. initTag fixes the layout, stores the three backgrounds and text
 * colours, and shows the normal look. setTagEnable then picks between normal and not enabled, and
 * setChecked switches between normal and checked. A tag starts not enabled, so setTagEnable(true)
 * must run before setChecked has any effect.
 */
package cn.privatra.app.mall.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;

public class TagMallGoodsDetailAttribute extends TextView {

    /**
     * One background resource per look, kept so state changes can swap them without callers
     * passing them again.
     */
    private int mNormalBgRes;
    private int mCheckedBgRes;
    private int mNotEnableBgRes;

    private int mNormalTextColor;
    private int mCheckedTextColor;
    private int mNotEnableTextColor;

    private FlowLayout.LayoutParams mLayoutParams;

    private boolean mIsChecked;
    private boolean mIsTagEnable;

    public TagMallGoodsDetailAttribute(Context context) {
        super(context);
    }

    public void initTag(String tag) {
        // As in the category tag, the layout params must already be FlowLayout.LayoutParams before
        // initTag runs.
        mLayoutParams = (FlowLayout.LayoutParams) getLayoutParams();
        setText(tag);
        initMargin(0,
                0,
                ScreenUtils.dip2px(getContext(), 15),
                ScreenUtils.dip2px(getContext(), 10));
        initPadding(ScreenUtils.dip2px(getContext(), 11),
                0,
                ScreenUtils.dip2px(getContext(), 11),
                0);
        // Storing the backgrounds and colours here also shows the normal look right away: grey
        // text, red when checked, light grey when not enabled.
        setBackground(R.drawable.shape_mall_goods_detail_attribute_normal,
                R.drawable.shape_mall_goods_detail_attribute_checked,
                R.drawable.shape_mall_goods_detail_attribute_not_enable);
        setTextColor(Color.parseColor("#808080"),
                getContext().getResources().getColor(R.color.mall_base_red),
                Color.parseColor("#cccccc"));
        setGravity(Gravity.CENTER);
        setTextSize(12);

        // The height is fixed at 35dp, while the width follows the text.
        mLayoutParams.height = ScreenUtils.dip2px(getContext(), 35);
        mLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public void initPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    public void initMargin(int left, int top, int right, int bottom) {
        mLayoutParams.setMargins(left, top, right, bottom);
    }

    /**
     * Stores all three backgrounds and shows the normal one without looking at mIsChecked or
     * mIsTagEnable, so the background resets to normal whatever the current state.
     */
    public void setBackground(int normalRes, int checkedRes, int unEnableRes) {
        mNormalBgRes = normalRes;
        mCheckedBgRes = checkedRes;
        mNotEnableBgRes = unEnableRes;
        setBackgroundResource(mNormalBgRes);
    }

    /**
     * Like setBackground, this stores all three colours and shows the normal one regardless of
     * state.
     */
    public void setTextColor(int normalColor, int checkedColor, int notEnableColor) {
        mNormalTextColor = normalColor;
        mCheckedTextColor = checkedColor;
        mNotEnableTextColor = notEnableColor;
        setTextColor(mNormalTextColor);
    }

    /**
     * 判断tag是否被选中
     */
    public boolean isChecked() {
        return mIsChecked;
    }

    /**
     * 判断tag是否可用
     */
    public boolean isTagEnable() {
        return mIsTagEnable;
    }

    public void setChecked(boolean checked) {
        // While the tag is not enabled the call is ignored, and mIsChecked keeps its old value.
        if (!isTagEnable()) {
            return;
        }
        if (checked) {
            setTextColor(mCheckedTextColor);
            setBackgroundResource(mCheckedBgRes);
        } else {
            setTextColor(mNormalTextColor);
            setBackgroundResource(mNormalBgRes);
        }
        mIsChecked = checked;
    }

    public void setTagEnable(boolean enable) {
        if (enable) {
            setTextColor(mNormalTextColor);
            setBackgroundResource(mNormalBgRes);
        } else {
            // Disabling also calls setEnabled(false), so the view itself reports as disabled, not
            // just styled that way.
            setEnabled(false);
            setTextColor(mNotEnableTextColor);
            setBackgroundResource(mNotEnableBgRes);
        }
        mIsTagEnable = enable;
    }

}
