/*
 * Text tag for a sub-category inside a FlowLayout; initTag sets its text, 10dp side padding,
 * margins, background, colour and a width cap in one step. The view must already hold
 * FlowLayout.LayoutParams when initTag runs, and initMargin works only after initTag has stored
 * them.
 */
package cn.privatra.app.mall.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.view.ViewGroup;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;

public class TagMallCategorySubItem extends AppCompatTextView {

    private FlowLayout.LayoutParams mLayoutParams;

    public TagMallCategorySubItem(Context context) {
        super(context);
    }

    public void initTag(String tag) {
        // getLayoutParams() must already return FlowLayout.LayoutParams, for example after the
        // view has been added to a FlowLayout; otherwise the cast fails, and a null value would
        // make initMargin throw.
        mLayoutParams = (FlowLayout.LayoutParams) getLayoutParams();
        setText(tag);
        initPadding(ScreenUtils.dip2px(getContext(), 10),
                0,
                ScreenUtils.dip2px(getContext(), 10),
                0);
        initMargin(ScreenUtils.dip2px(getContext(), 15),
                ScreenUtils.dip2px(getContext(), 5),
                0,
                ScreenUtils.dip2px(getContext(), 5));
        setBackgroundResource(R.drawable.selector_mall_home_category_sub_tag);
        setTextColor(Color.parseColor("#333333"));
        // The size is in sp, the default unit of setTextSize(float).
        setTextSize(14);

        mLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The cap is the screen width minus 25dp; on a 1080px-wide screen at 3x density that is
        // 1080 - 75 = 1005px.
        setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dip2px(getContext(), 25));
    }

    public void initPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    public void initMargin(int left, int top, int right, int bottom) {
        mLayoutParams.setMargins(left, top, right, bottom);
    }

}
