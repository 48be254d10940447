/*
 * Builds a title bar that inflates a fixed layout into itself: a left button area, a centered
 * title, a right button area and a divider, with extra top padding taken from a dimension. Each
 * constructor runs initView to inflate and find the children, then initData to read styled
 * attributes, create the back button and apply colors, so initData relies on initView's views. The
 * stored background color is the shared state: setBgColor stores it, resets the tracked alpha and
 * may tint the status bar, while setBgAlpha and showTitleAnim fade the background and divider
 * without changing the stored color.
 */
package cn.privatra.app.common.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;

public class TitleView extends RelativeLayout {
    /**
     * Color for the title text, image-button press drawables and text-button color lists; each
     * button reads it once, when it is created.
     */
    private int mTextColor;
    /**
     * Background color with its own alpha; setBgAlpha reuses only its RGB and leaves this value
     * unchanged.
     */
    private int mBgColor;
    /**
     * When true, setBgColor also colors the status bar, which requires the view's context to be an
     * Activity.
     */
    private boolean mShowTransparentStatusBar;

    private LinearLayout layLeft;
    private LinearLayout layRight;
    private ImageView ivBack;
    private TextView tvTitle;
    private View layDivide;

    private Context mContext;

    // 当前背景透明度(0~255)与 showTitleAnim 的目标状态
    private int mBgAlpha = 255;
    private boolean mTitleShown = true;
    /**
     * Animator from the latest animated showTitleAnim call; it is cancelled before a new one
     * replaces it.
     */
    private ValueAnimator mTitleAnimator;

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
        initData(context, attrs);
    }

    public TitleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        initData(context, attrs);
    }

    @SuppressLint("InflateParams")
    private void initView() {
        // -1 is View.NO_ID, so a TitleView without an id from layout gets R.id.lay_title, while an
        // id given in XML is kept.
        if (getId() == -1) {
            setId(R.id.lay_title);
        }

        mContext = getContext();

        // Inflated with a null parent, so the layout's root params are not applied; the params on
        // the next lines give it full width and the title_height_real height.
        RelativeLayout layTitle = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.title_view, null);

        int titleHeightReal = getResources().getDimensionPixelOffset(R.dimen.title_height_real);
        addView(layTitle, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHeightReal));
        // Re-applying the current padding goes through the override below, so the top padding
        // becomes the XML value plus v21_title_top_padding.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

        layLeft = (LinearLayout) findViewById(R.id.lay_title_left);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        layRight = (LinearLayout) findViewById(R.id.lay_title_right);
        layDivide = findViewById(R.id.lay_title_divide);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Every call adds the offset to the top it is given: with a 10px offset, setPadding(0, 0,
        // 0, 0) yields top 10, and a later setPadding(0, getPaddingTop(), 0, 0) yields 20.
        int v21TitleTopPadding = getResources().getDimensionPixelSize(R.dimen.v21_title_top_padding);
        super.setPadding(left, top + v21TitleTopPadding, right, bottom);
    }

    /**
     * 初始化数据
     */
    private void initData(Context context, AttributeSet attrs) {
        // Attributes are read by raw index into the TitleView styleable, and every read must
        // happen before recycle at the end.
        TypedArray titleView = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TitleView, 0, 0);

        // The text color must be set before the back button is created, because addImageButton
        // with a resource id tints its press-state drawable with mTextColor.
        mTextColor = titleView.getColor(5, ContextCompat.getColor(mContext, R.color.gym_title_text));
        ivBack = addImageButton(true, R.drawable.ic_title_back);
        tvTitle.setTextColor(mTextColor);
        ivBack.setVisibility(titleView.getBoolean(3, true) ? VISIBLE : GONE);
        setTitle(titleView.getString(6));
        // The divider starts hidden; only showTitleAnim with both show and showDivide true makes
        // it visible.
        layDivide.setVisibility(GONE);

        mBgColor = titleView.getColor(0, ContextCompat.getColor(mContext, R.color.gym_title_bg));
        // Set before setBgColor so that, while the flag is on (the default), the first color also
        // reaches the status bar.
        mShowTransparentStatusBar = titleView.getBoolean(7, true);
        setBgColor(mBgColor);

        titleView.recycle();
    }

    /**
     * 获取返回按钮图片
     */
    private Drawable getBackButton(Context context, int color) {
        return ImageUtils.getImagePressStatesDrawable(context, R.drawable.ic_title_back, color);
    }

    /**
     * 设置标题
     */
    public void setTitle(String title) {
        if (title != null) {
            tvTitle.setText(title);
        } else {
            // A null title clears the text rather than keeping the previous one.
            tvTitle.setText("");
        }
    }

    /**
     * 设置标题
     */
    public void setTitle(int titleResId) {
        if (titleResId != 0) {
            tvTitle.setText(titleResId);
        } else {
            tvTitle.setText("");
        }
    }

    /**
     * 设置透明度
     */
    public void setBgAlpha(int alpha) {
        // Tracks the current alpha so showTitleAnim can start from it and tell whether it is
        // already at its target.
        mBgAlpha = alpha;
        setBackgroundColor(Color.argb(alpha, Color.red(mBgColor), Color.green(mBgColor), Color.blue(mBgColor)));
        // The divider fades in step with the background: alpha 128 gives 128 / 255 ≈ 0.50.
        layDivide.setAlpha(alpha / 255f);
    }

    /**
     * 设置透明度(0~1)
     */
    public void setBgAlpha(float alpha) {
        // Truncates: 0.5 becomes (int) 127.5 = 127, and 1.0 becomes 255.
        setBgAlpha((int) (alpha * 255));
    }

    /**
     * 以动画显示/隐藏标题栏背景
     *
     * @param show       true:显示; false:隐藏
     * @param withTitle  标题文字是否一起渐变
     * @param showDivide 显示时是否显示分割线
     */
    public void showTitleAnim(final boolean show, final boolean withTitle, final boolean showDivide) {
        // 滚动时会被反复调用, 已经在(或正在变为)目标状态就不再做动画
        boolean running = mTitleAnimator != null && mTitleAnimator.isRunning();
        // While running, compare with the pending target; when idle, compare with the actual
        // alpha. For example, idle at 255 with show=true returns at once, while show=true during a
        // running hide falls through and reverses it.
        if (running ? mTitleShown == show : mBgAlpha == (show ? 255 : 0)) {
            return;
        }
        // Set before cancel, because cancelling fires the old animator's onAnimationEnd, which
        // reads mTitleShown; the divider therefore stays when the new target is shown.
        mTitleShown = show;
        if (mTitleAnimator != null) {
            mTitleAnimator.cancel();
        }
        if (show && showDivide) {
            layDivide.setVisibility(VISIBLE);
        }
        // Starting from the current alpha lets a reversed animation continue from where the
        // previous one stopped instead of jumping to 0 or 1.
        float start = mBgAlpha / 255f;
        float end = show ? 1f : 0f;
        mTitleAnimator = ValueAnimator.ofFloat(start, end);
        mTitleAnimator.setDuration(300);
        mTitleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                setBgAlpha(value);
                // Without withTitle, the title's alpha is left as it is.
                if (withTitle) {
                    tvTitle.setAlpha(value);
                }
            }
        });
        mTitleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The divider is hidden only after a hide animation finishes, so it fades out
                // first.
                if (!mTitleShown) {
                    layDivide.setVisibility(GONE);
                }
            }
        });
        mTitleAnimator.start();
    }

    /**
     * 设置背景色
     */
    public void setBgColor(int bgColor) {
        mBgColor = bgColor;
        // The tracked alpha follows the new color's own alpha, so a later showTitleAnim measures
        // from it.
        mBgAlpha = Color.alpha(bgColor);
        setBackgroundColor(mBgColor);
        if (mShowTransparentStatusBar) {
            // The cast needs an Activity context.
            ScreenUtils.setStatusBarColor((Activity) mContext, mBgColor);
        }
    }

    /**
     * 设置文字色
     */
    public void setTextColor(int textColor) {
        mTextColor = textColor;
        // Only the title and buttons added afterwards get the new color; existing buttons keep
        // what was built from the old one.
        tvTitle.setTextColor(mTextColor);
    }

    /**
     * 设置是否显示透明状态栏
     */
    public void setShowTransparentStatusBar(boolean showTransparentStatusBar) {
        this.mShowTransparentStatusBar = showTransparentStatusBar;
        // Re-applying the stored color pushes it to the status bar, but it also resets the
        // background to mBgColor at its own alpha, replacing any alpha set through setBgAlpha.
        setBgColor(mBgColor);
    }

    /**
     * 获取返回按钮
     */
    public View getBackButton() {
        return ivBack;
    }

    /**
     * 获取标题文字
     */
    public TextView getTitleTextView() {
        return tvTitle;
    }

    /**
     * 获取标题
     */
    public String getTitle() {
        return tvTitle.getText().toString();
    }

    /**
     * 获取背景色
     */
    public int getBgColor() {
        return mBgColor;
    }

    /**
     * 添加按钮
     */
    public View addButton(boolean isLeft, boolean isIv, Object image, String text) {
        View view;
        LinearLayout container = isLeft ? layLeft : layRight;
        if (isIv) {
            view = new ImageView(mContext);
            // Image buttons are 35dp square with 4dp padding.
            container.addView(view, new LayoutParams(ScreenUtils.dip2px(mContext, 35), ScreenUtils.dip2px(mContext, 35)));
            int padding = ScreenUtils.dip2px(mContext, 4);
            view.setPadding(padding, padding, padding, padding);
            ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A Drawable is used as given, and an Integer is taken as a resource id and tinted
            // with mTextColor for press states; any other value leaves the ImageView empty.
            if (image instanceof Drawable) {
                ((ImageView) view).setImageDrawable(((Drawable) image));
            } else if (image instanceof Integer) {
                ((ImageView) view).setImageDrawable(ImageUtils.getImagePressStatesDrawable(mContext, (int) image, mTextColor));
            }
        } else {
            view = new TextView(mContext);
            // Text buttons are as wide as their text and as tall as the container, shown at 15sp
            // and centered vertically.
            container.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            int padding = ScreenUtils.dip2px(mContext, 4);
            view.setPadding(padding, padding, padding, padding);
            ((TextView) view).setGravity(Gravity.CENTER_VERTICAL);
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            ((TextView) view).setTextColor(createTextPressColorStateList());
            ((TextView) view).setText(text);
        }
        return view;
    }

    private ColorStateList createTextPressColorStateList() {
        // Order matters: the pressed state is matched first, and the empty set matches any state
        // as the fallback. For example, text color 0xFFFFFFFF gives 0x80FFFFFF while pressed.
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_pressed};
        states[1] = new int[]{};
        int[] colors = new int[2];
        colors[0] = Color.argb(128, Color.red(mTextColor), Color.green(mTextColor), Color.blue(mTextColor));
        colors[1] = mTextColor;
        return new ColorStateList(states, colors);
    }

    /**
     * 添加图片按钮
     */
    public ImageView addImageButton(boolean isLeft, int renDrawableId) {
        return (ImageView) addButton(isLeft, true, renDrawableId, null);
    }

    /**
     * 添加图片按钮
     */
    public ImageView addImageButton(boolean isLeft, int renDrawableId, int padding) {
        ImageView image = (ImageView) addButton(isLeft, true, renDrawableId, null);
        // This padding is in pixels and replaces addButton's 4dp default.
        image.setPadding(padding, padding, padding, padding);
        return image;
    }

    /**
     * 添加图片按钮
     */
    public ImageView addImageButton(boolean isLeft, Drawable drawable) {
        return (ImageView) addButton(isLeft, true, drawable, null);
    }

    /**
     * 添加图片按钮
     */
    public ImageView addImageButton(boolean isLeft, Drawable drawable, int padding) {
        ImageView image = (ImageView) addButton(isLeft, true, drawable, null);
        image.setPadding(padding, padding, padding, padding);
        return image;
    }

    /**
     * 添加文字按钮
     */
    public TextView addTextButton(boolean isLeft, String text) {
        // The 0 image argument is ignored because isIv is false.
        return (TextView) addButton(isLeft, false, 0, text);
    }
}
