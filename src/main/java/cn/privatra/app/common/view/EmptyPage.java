/*
 * Lays out a centered vertical column with an image above a grey 15 sp caption. When inflated from
 * XML, the caption, drawable and image size come from the EmptyPage attributes; initVariable has
 * to run before initView because initView reads those fields while creating the two child views.
 * The setters change the caption or image afterwards.
 */
package cn.privatra.app.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;

public class EmptyPage extends LinearLayout {
    private String text;
    private int imgWidth, imgHeight;
    private int imgRes;

    private ImageView ivEmpty;
    private TextView tvEmpty;

    /**
     * No attributes are read here, so text stays null, imgRes stays 0 and is replaced by the
     * default drawable, and imgWidth and imgHeight stay 0, which gives the image view a zero size.
     */
    public EmptyPage(Context context) {
        super(context);

        initView();
    }

    public EmptyPage(Context context, AttributeSet attrs) {
        super(context, attrs);

        initVariable(attrs);
        initView();
    }

    public EmptyPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initVariable(attrs);
        initView();
    }

    private void initVariable(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.EmptyPage);

        text = typedArray.getString(R.styleable.EmptyPage_text);
        // Missing attributes fall back to the default drawable and to 92 dp for each side of the
        // image.
        imgRes = typedArray.getResourceId(R.styleable.EmptyPage_image, R.drawable.ic_empty_normal);
        imgWidth = typedArray.getDimensionPixelSize(R.styleable.EmptyPage_imgWidth, ScreenUtils.dip2px(getContext(), 92));
        imgHeight = typedArray.getDimensionPixelSize(R.styleable.EmptyPage_imgHeight, ScreenUtils.dip2px(getContext(), 92));

        typedArray.recycle();
    }

    private void initView() {
        // -1 is View.NO_ID, so a view given no id in XML gets lay_empty and can still be found by
        // that id.
        if (getId() == -1)
            setId(R.id.lay_empty);
        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);

        ivEmpty = new ImageView(getContext());
        addView(ivEmpty, imgWidth, imgHeight);
        ivEmpty.setImageResource(imgRes == 0 ? R.drawable.ic_empty_normal : imgRes);

        tvEmpty = new TextView(getContext());
        addView(tvEmpty);
        tvEmpty.setTextColor(Color.parseColor("#bfbfbf"));
        tvEmpty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvEmpty.setGravity(Gravity.CENTER_HORIZONTAL);

        // addView has already attached LinearLayout params to the caption, so this cast holds;
        // editing them in place before the first layout adds a 20 dp gap above the caption.
        LayoutParams tvParams = (LayoutParams) tvEmpty.getLayoutParams();
        tvParams.width = LayoutParams.WRAP_CONTENT;
        tvParams.topMargin = ScreenUtils.dip2px(getContext(), 20);
        tvEmpty.setText(text);
    }

    public void setText(String text) {
        tvEmpty.setText(text);
    }

    public void setText(int resId) {
        tvEmpty.setText(resId);
    }

    public void setImage(int resId) {
        ivEmpty.setImageResource(resId);
    }

    public TextView getTextView() {
        return tvEmpty;
    }
}
