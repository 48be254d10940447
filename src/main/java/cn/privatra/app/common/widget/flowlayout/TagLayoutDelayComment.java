/*
 * Shows a selectable text tag for a FlowLayout, whose checked state switches between a normal and
 * a checked background drawable and between grey and orange text. initTag must be called once the
 * view holds FlowLayout.LayoutParams. It keeps them, sets padding, margins and style, and gives
 * the tag a fixed 32 dp height with a width that follows its content. setChecked then repaints
 * from the stored pairs and records the flag that isChecked returns.
 */
package cn.privatra.app.common.widget.flowlayout;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.ViewGroup;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;

public class TagLayoutDelayComment extends AppCompatTextView {

    private boolean mIsChecked;

    private int mNormalBgRes;
    private int mCheckedBgRes;

    private int mNormalTextColor;
    private int mCheckedTextColor;

    private FlowLayout.LayoutParams mLayoutParams;

    public TagLayoutDelayComment(Context context) {
        super(context);
    }

    public void initTag(String tagName) {
        mLayoutParams = (FlowLayout.LayoutParams) getLayoutParams();

        setText(tagName);

        // Padding of 8 dp on each side keeps the text off the background edges, and vertical
        // padding is zero because the height is fixed and gravity centers the text.
        initPadding(ScreenUtils.dip2px(getContext(), 8), 0, ScreenUtils.dip2px(getContext(), 8), 0);
        // Top and right margins of 10 dp space this tag from the row above and from the next tag.
        // initMargin needs mLayoutParams, so it must come after that field is set.
        initMargin(0, ScreenUtils.dip2px(getContext(), 10), ScreenUtils.dip2px(getContext(), 10),
                0);

        setBackground(R.drawable.shape_delay_comment_tags_normal,
                R.drawable.shape_delay_comment_tags_checked);
        setTextColor(Color.parseColor("#808080"), Color.parseColor("#ffaf03"));
        setGravity(Gravity.CENTER);
        setTextSize(14);
        mLayoutParams.height = ScreenUtils.dip2px(getContext(), 32);
        mLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public void initPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public void initMargin(int marginLeft, int marginTop, int marginRight, int marginBottom) {
        mLayoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
    }

    /**
     * Shows the normal drawable at once whatever mIsChecked holds, so on a checked tag the flag
     * and the look differ until setChecked runs again.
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
     * The flag is written only after repainting, and repeated calls with the same value just
     * reapply the same color and drawable.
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
