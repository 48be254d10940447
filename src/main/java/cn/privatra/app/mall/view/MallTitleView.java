/*
 * Custom title bar that inflates a fixed layout with left, centre and right areas, then configures
 * it from TitleView XML attributes. Construction runs initView first, which inflates the layout
 * and looks up the child views. initData runs second and needs those views to add the back button
 * and to set the title, divider and background colour. Later calls add image or text buttons to
 * either side, change the title, or fade the background and divider together through setBgAlpha.
 */
package cn.privatra.app.mall.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;

public class MallTitleView extends RelativeLayout {
    private View layBack;
    private LinearLayout layLeft, layRight;
    private TextView tvTitle;
    private View layDivide;
    private Context mContext;
    /**
     * The background colour read from the attributes, kept so setBgAlpha can rebuild it with a new
     * alpha without losing its RGB.
     */
    private int mBgColor;

    public MallTitleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
        initData(context, attrs);
    }

    public MallTitleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        initData(context, attrs);
    }

    @SuppressLint("InflateParams")
    private void initView() {
        // Only a view without an id gets R.id.lay_title; an id given in XML is kept.
        if (this.getId() == NO_ID) {
            this.setId(R.id.lay_title);// 防止View没有ID
        }

        mContext = getContext();

        RelativeLayout view = (RelativeLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.title_view_mall, null);
        // The inflated bar gets the fixed title_height_real height, not the height of this view.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, this.getResources()
                .getDimensionPixelOffset(R.dimen.title_height_real)));// 把TitleBar布局加载到父布局当中
        // Re-applying the current padding goes through the override below, which adds the
        // v21_title_top_padding offset to the top padding at construction.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

        layLeft = (LinearLayout) findViewById(R.id.lay_title_left);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        layRight = (LinearLayout) findViewById(R.id.lay_title_right);
        layDivide = findViewById(R.id.lay_title_divide);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Every call adds the offset to the given top value, so passing getPaddingTop() back in,
        // as initView does, raises the top padding by one more offset each time.
        super.setPadding(left, top + this.getResources().getDimensionPixelSize(R.dimen.v21_title_top_padding), right, bottom);
    }

    private void initData(Context context, AttributeSet attrs) {
        // The indices below are positions within R.styleable.TitleView: 3 decides the back button
        // (shown by default), 4 the divider (hidden by default), 0 the background (opaque white by
        // default), 6 the title and 7 the full-screen flag (on by default).
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.TitleView, 0, 0);
        // 设置左边按钮 返回
        boolean leftVisible = typedArray.getBoolean(3, true);
        if (leftVisible) {
            layBack = addImageButton(true, R.drawable.selector_mall_title_back, false);
        }

        setTitle(typedArray.getString(6));// 设置标题文字

        int showDivide = typedArray.getBoolean(4, false) ? View.VISIBLE
                : View.GONE;
        layDivide.setVisibility(showDivide);
        mBgColor = typedArray.getColor(0, 0xffffffff);
        setBackgroundColor(mBgColor);

        boolean isFullScreen = typedArray.getBoolean(7, true);
        if (isFullScreen) {
            // When the full-screen flag is on, the context must be an Activity or this cast throws
            // ClassCastException; the status bar then takes the same colour as the bar.
            ScreenUtils.setStatusBarColor((Activity) context, mBgColor);
        }

        typedArray.recycle();// 回收typedArray
    }

    /**
     * 设置Title文字.
     */
    public void setTitle(String text) {
        if (text != null) {
            tvTitle.setText(text);
        } else {
            // A null title clears the text instead of leaving the previous one.
            tvTitle.setText("");
        }
    }

    /**
     * Alpha runs from 0 to 255 and replaces the stored colour's own alpha while keeping its RGB;
     * the divider gets the same fraction, so 128 gives it 128/255.0 ≈ 0.502 opacity.
     */
    public void setBgAlpha(int alpha) {
        setBackgroundColor(Color.argb(alpha, Color.red(mBgColor), Color.green(mBgColor), Color.blue(mBgColor)));
        layDivide.setAlpha(alpha / 255.0f);
    }


    /**
     * 获取TitleView 左侧的按钮
     */
    public View getBackButton() {
        return layBack;
    }

    /**
     * 获取TitleView中间的TextView
     */
    public TextView getTitleTextView() {
        return tvTitle;
    }

    /**
     * 获取TitleView标题Text内容
     */
    public String getTitle() {
        return tvTitle.getText().toString();
    }

    /**
     * 获取TitleView背景颜色
     */
    public int getBgColor() {
        return mBgColor;
    }

    /**
     * 添加按钮
     *
     * @param isLeft true:添加到左侧; false:添加到右侧
     * @param obj    icon(资源ID或drawable对象)
     */
    public View addImageButton(boolean isLeft, Object obj, boolean hasSelectorBg) {
        // Each call appends a new 31dp image, padded by 4dp on every side, after any buttons
        // already on that side.
        LinearLayout layContainer = isLeft ? layLeft : layRight;

        LinearLayout layLinearLayout = new LinearLayout(mContext);
        layContainer.addView(layLinearLayout, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        int lrPadding = ScreenUtils.dip2px(mContext, 4);
        layLinearLayout.setPadding(lrPadding, lrPadding, lrPadding, lrPadding);

        ImageView imgView = new ImageView(mContext);
        layLinearLayout.addView(imgView, new LayoutParams(ScreenUtils.dip2px(mContext, 31), ScreenUtils.dip2px(mContext, 31)));
        imgView.setBackgroundResource(hasSelectorBg ? R.drawable.selector_mall_title_button_white_round : 0);
        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // obj must be a Drawable or an Integer resource id; anything else leaves the image empty.
        if (obj instanceof Drawable) {
            imgView.setImageDrawable((Drawable) obj);
        } else if (obj instanceof Integer) {
            imgView.setImageResource((int) obj);
        }
        // The padded wrapper is returned rather than the ImageView, so a listener set on the
        // result covers the whole 39dp square (31 + 4 + 4).
        return layLinearLayout;
    }

    /**
     * 添加文字按钮
     *
     * @param isLeft true:添加到左侧; false:添加到右侧
     * @param text   文字内容
     * @param color  颜色
     */
    public TextView addTextButton(boolean isLeft, String text, int color) {
        LinearLayout layContainer = isLeft ? layLeft : layRight;

        TextView btnBack = new TextView(mContext);
        layContainer.addView(btnBack, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));
        int lrPadding = ScreenUtils.dip2px(mContext, 4);
        btnBack.setPadding(lrPadding, lrPadding, lrPadding, lrPadding);
        btnBack.setGravity(Gravity.CENTER_VERTICAL);
        btnBack.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // A colour of 0 falls back to #333333, so fully transparent black cannot be requested.
        btnBack.setTextColor(createColorStateList(color == 0 ? Color.parseColor("#333333") : color));
        btnBack.setText(text);
        return btnBack;
    }

    /**
     * 创建ColorStateList
     */
    private static ColorStateList createColorStateList(int color) {
        // The pressed colour keeps the RGB at alpha 128. The pressed state is listed first because
        // a ColorStateList uses the first entry that matches, and the empty state set matches
        // every state.
        int pressed = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));
        int[] colors = new int[]{pressed, color};
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_pressed};
        states[1] = new int[]{};
        return new ColorStateList(states, colors);
    }
}
