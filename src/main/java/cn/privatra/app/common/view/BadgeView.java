/*
 * Draws a numeric or text badge, or a plain dot, on top of a TextView, using its own paints rather
 * than the TextView's glyphs. The constructors read the styled attributes in init, build the
 * paints in initPaint, then call formatText. setCount and setText also go through formatText,
 * which stores the string to paint in mText, measures the view and caches that width in
 * mBadgeWidth. draw lets the TextView draw first and then calls drawBadge, which paints a circle
 * for a dot or a single character and a pill for longer text. The overridden setVisibility only
 * toggles painting.
 */
package cn.privatra.app.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;

public class BadgeView extends AppCompatTextView {

    /**
     * mPaint fills the badge shape with mBgColor, and mStrokePaint draws a white outline over it.
     */
    private Paint mPaint;
    private Paint mStrokePaint;

    /**
     * Scales with the badge: mSize / 18, so a 54 px badge gets a 3 px outline.
     */
    private float mStrokeWidth;

    private int mSize;
    /**
     * Measured width of the view for the current mText, set by formatText and used as the right
     * edge of the pill.
     */
    private int mBadgeWidth;

    private int mBgColor;
    private int mTextColor;

    private int mDefaultCount;

    /**
     * Replaces real view visibility: when false, drawBadge paints nothing, but the view keeps its
     * place in the layout.
     */
    private boolean mIsVisible = true;

    private boolean mIsDot;

    private String mDefaultText;
    private Paint mTextPaint;
    /**
     * Text that drawBadge paints; formatText never leaves it null.
     */
    private String mText;

    public BadgeView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
        initPaint();
        formatText(mDefaultText, mDefaultCount);
    }

    public BadgeView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
        initPaint();
        formatText(mDefaultText, mDefaultCount);
    }

    private void init (AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BadgeView);

        // Attributes are read by index. mIsDot is read before mSize because the default size
        // depends on it: 6 dp for a dot, 18 dp otherwise.
        mIsDot = typedArray.getBoolean(2, false);
        mBgColor = typedArray.getColor(0, Color.parseColor("#ff3535"));
        mTextColor = typedArray.getColor(5, Color.parseColor("#ffffff"));
        mDefaultCount = typedArray.getInt(1, 0);
        mDefaultText = typedArray.getString(4);
        mSize = typedArray.getDimensionPixelSize(3,
                ScreenUtils.dip2px(getContext(), mIsDot ? 6f : 18f));
        mStrokeWidth = mSize / 18f;

        typedArray.recycle();

        setPadding(getPadding(),0,getPadding(),0);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getSize());
        // The inherited text is made transparent so the TextView still measures it and sizes the
        // view, while the visible glyphs come only from mTextPaint in drawBadge.
        setTextColor(Color.TRANSPARENT);
        setIncludeFontPadding(false);
    }

    private void initPaint () {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(mBgColor);

        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(mStrokeWidth);
        mStrokePaint.setColor(Color.WHITE);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextAlign(Align.LEFT);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(getSize());
    }

    /**
     * Text size is 65% of the badge height; for mSize 54 this gives 35.1 px.
     */
    private float getSize () {
        return mSize * 0.65f;
    }

    /**
     * Horizontal padding is 35% of the height, truncated: for 54 this is (int) 18.9 = 18.
     */
    private int getPadding () {
        return (int) (mSize * 0.35);
    }

    /**
     * Counts above 99 become "99+", counts 1 to 99 become their digits, and a count of 0 or below
     * falls back to the given text or to "". For example, 150 gives "99+", 7 gives "7", and (text
     * "new", 0) gives "new". The text is passed to super.setText so the TextView can measure it.
     */
    private void formatText (String text, int count) {
        if (count > 99) {
            mText = "99+";
        } else if (count > 0) {
            mText = String.valueOf(count);
        } else {
            if (!TextUtils.isEmpty(text)) {
                mText = text;
            } else {
                mText = "";
            }
        }
        super.setText(mText);
        setPadding(getPadding(),0,getPadding(),0);

        // A measure spec of 0 is UNSPECIFIED with size 0, so the measured width is the natural
        // width of the text plus padding, which the pill branch uses.
        this.measure(0, 0);
        mBadgeWidth = getMeasuredWidth();

        this.invalidate();
    }

    /** 设置 BadgeView 的数量 */
    public void setCount (int count) {
        formatText("", count);
    }

    /** 设置 BadgeView 的文字 */
    public void setText (String text) {
        formatText(text, 0);
    }

    @Override
    public void draw (Canvas canvas) {
        // The TextView draws first, so the badge is painted over it.
        super.draw(canvas);
        drawBadge(canvas);
    }

    @Override
    public void setVisibility (int visibility) {
        // super is not called, so the framework visibility stays unchanged. INVISIBLE or GONE only
        // stops drawBadge from painting.
        mIsVisible = (visibility == VISIBLE);
        invalidate();
    }

    private void drawBadge (Canvas canvas) {
        if (mText == null) mText = "";
        if (mIsVisible && (mIsDot || mText.length() > 0)) {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();

            // A dot, or a single character, is drawn as a circle mSize wide.
            if (mIsDot || mText.length() == 1) {
                layoutParams.width = layoutParams.height = mSize;
                setLayoutParams(layoutParams);

                // draw backgrounds
                canvas.drawCircle(mSize / 2, mSize / 2, mSize / 2 - (mStrokeWidth / 4), mPaint);
                // The stroke is centred on its path, so the outline radius is inset by half the
                // stroke width to keep its outer edge inside mSize / 2. mSize / 2 is integer
                // division, so an odd size such as 55 centres at 27.
                canvas.drawCircle(mSize / 2, mSize / 2, mSize / 2 - (mStrokeWidth / 2), mStrokePaint);

            } else if (mText.length() > 0) {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = mSize;
                setLayoutParams(layoutParams);

                // The float-coordinate drawRoundRect overload exists only from API 21. The large
                // corner radius gives fully rounded ends.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    canvas.drawRoundRect(mStrokeWidth / 4, mStrokeWidth / 4, mBadgeWidth - mStrokeWidth / 4, mSize - mStrokeWidth / 4,
                            100, 100, mPaint);
                    canvas.drawRoundRect(mStrokeWidth / 2, mStrokeWidth / 2, mBadgeWidth - mStrokeWidth / 2, mSize - mStrokeWidth / 2,
                            100, 100, mStrokePaint);
                } else {
                    // draw backgrounds
                    canvas.drawRect(new RectF(mSize / 2, 0, mBadgeWidth - mSize / 2, mSize), mPaint);
                    // Before API 21, the pill is built from a rectangle between the two end-circle
                    // centres plus one circle at each end, with no outline.
                    canvas.drawCircle(mSize / 2, mSize / 2, mSize / 2, mPaint);
                    canvas.drawCircle(mBadgeWidth - mSize / 2, mSize / 2, mSize / 2, mPaint);
                }
            }

            // draw text
            if (!mIsDot && mText.length() > 0) {
                Rect targetRect = new Rect();
                mTextPaint.getTextBounds(mText, 0, mText.length(), targetRect);
                // This roughly centres a single glyph in the circle. For mSize 54 and a text width
                // of 20: (54 - 20) / 2 - 2 = 15. The baseline y is (54 + height) / 2.
                int textX = (mSize - targetRect.width()) / 2 - (targetRect.width() / 10);
                int textY = (mSize + targetRect.height()) / 2;
                // 调试过程中发现，“1”比较特殊，需要x坐标偏移一下才能居中
                if (this.mText.equals("1")) {
                    textX -= targetRect.width() / 3;
                } else if (this.mText.equals("5")) {
                    textX -= targetRect.width() / 8;
                }
                // Text of two or more characters starts at the left padding, because mBadgeWidth
                // already includes padding on both sides.
                canvas.drawText(mText, (mText.length() == 1 ? textX : getPadding()), textY, mTextPaint);
            }
        }
    }

}
