/*
 * Styles a text view as a small single-line tag in a FlowLayout: 10sp text on a drawable
 * background, 6dp side padding, a fixed 16dp height and 3dp top and right gaps to neighbouring
 * tags. setLabelContent must run after the view has been added to a FlowLayout, because it casts
 * the existing layout params to FlowLayout.LayoutParams and edits them.
 */
package cn.privatra.app.order.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;

/**
 * description：团队课标签
 */

public class ViewGroupCourseLabel extends AppCompatTextView{

    public ViewGroupCourseLabel(Context context) {
        this(context, null);
    }

    public ViewGroupCourseLabel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewGroupCourseLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public void setLabelContent(String content){

        FlowLayout.LayoutParams layoutParams = (FlowLayout.LayoutParams) getLayoutParams();

        // 设置标签内容
        setText(content);

        setBackgroundResource(R.drawable.shape_group_course_item_label_bg_normal);
        setTextSize(10);
        setPadding(ScreenUtils.dip2px(getContext(), 6), 0, ScreenUtils.dip2px(getContext(), 6), 0);
        setMaxLines(1);
        // Long text is cut with an ellipsis at the end instead of wrapping, so every tag stays on
        // one line within its 16dp height.
        setEllipsize(TextUtils.TruncateAt.END);
        setGravity(Gravity.CENTER_VERTICAL);

        layoutParams.topMargin = ScreenUtils.dip2px(getContext(), 3);
        layoutParams.rightMargin = ScreenUtils.dip2px(getContext(), 3);
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ScreenUtils.dip2px(getContext(), 16);

        // Setting the params again requests a new layout with the changed margins and size.
        setLayoutParams(layoutParams);
    }

}
