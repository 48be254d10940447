/*
 * Styles a text view as a small, grey, one-line tag chip for a FlowLayout. initTag sets the text,
 * padding, background and colour, and edits the view's existing FlowLayout layout params for size
 * and spacing.
 */
package cn.privatra.app.crm.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;

public class MemberLabelView extends AppCompatTextView {
    private FlowLayout.LayoutParams mLayoutParams;

    public MemberLabelView(Context context) {
        super(context);
    }

    /**
     * Must be called after the view already carries FlowLayout.LayoutParams, because it casts and
     * changes them in place. The right and bottom 5 dp margins space neighbouring tags, and the
     * height is fixed at 15 dp while the width wraps the text.
     */
    public void initTag(String tagName) {
        mLayoutParams = (FlowLayout.LayoutParams) getLayoutParams();
        setText(tagName);
        initPadding(ScreenUtils.dip2px(getContext(), 4), 0,
                ScreenUtils.dip2px(getContext(), 4), 0);
        initMargin(0, 0, ScreenUtils.dip2px(getContext(), 5), ScreenUtils.dip2px(getContext(), 5));
        setBackgroundResource(R.drawable.shape_member_ship_maintenance_member_tag);
        setTextColor(Color.parseColor("#a6a6a6"));
        setGravity(Gravity.CENTER);
        setTextSize(10);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        mLayoutParams.height = ScreenUtils.dip2px(getContext(), 15);
        mLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private void initPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    private void initMargin(int left, int top, int right, int bottom) {
        mLayoutParams.setMargins(left, top, right, bottom);
    }
}
