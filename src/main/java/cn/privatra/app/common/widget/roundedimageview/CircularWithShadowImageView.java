/*
 * Draws the view's image as a circle inside a solid ring, with an optional glow around the ring.
 * onDraw first fills the outer circle with the border color. It adds a centered shadow layer only
 * when both a shadow radius and a non-transparent shadow color are set. It then draws the normal
 * ImageView content, scaled down to fit the inner circle, in an offscreen layer and erases
 * everything outside that circle. The outer circle is shrunk by mShadowRadius on every side of the
 * content box so the glow has room, and each setter only stores its value and calls invalidate.
 */
package cn.privatra.app.common.widget.roundedimageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;

/**
 * 圆形图片, 外圈有描边和向外扩散的阴影(光晕)。
 * 阴影占用 shadowRadius 的宽度, 图片缩小到描边以内的圆里(按 scaleType 绘制)。
 */
public class CircularWithShadowImageView extends AppCompatImageView {
    /**
     * Thickness of the ring between the outer and inner radius. It defaults to whatever
     * ScreenUtils.dip2px returns for 2.
     */
    private float mBorderWidth;
    private int mBorderColor;
    private int mShadowColor;
    /**
     * Used twice: as the blur radius passed to setShadowLayer and as the margin taken off the
     * outer radius.
     */
    private float mShadowRadius;

    /**
     * FILL style, so the "border" is really a solid disc behind the image; the image only covers
     * its middle, which leaves a ring of mBorderWidth.
     */
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * DST_OUT removes destination pixels wherever this paint draws, which is how the area outside
     * the inner circle is cleared.
     */
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public CircularWithShadowImageView(Context context) {
        this(context, null);
    }

    public CircularWithShadowImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularWithShadowImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircularWithShadowImageView, defStyleAttr, 0);
        mBorderWidth = typedArray.getDimension(R.styleable.CircularWithShadowImageView_cwsiv_borderWidth, ScreenUtils.dip2px(context, 2));
        mBorderColor = typedArray.getColor(R.styleable.CircularWithShadowImageView_cwsiv_borderColor, Color.WHITE);
        mShadowColor = typedArray.getColor(R.styleable.CircularWithShadowImageView_cwsiv_shadowColor, Color.TRANSPARENT);
        mShadowRadius = typedArray.getDimension(R.styleable.CircularWithShadowImageView_cwsiv_shadowRadius, 0);
        typedArray.recycle();

        mBorderPaint.setStyle(Paint.Style.FILL);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // 非文字的阴影(setShadowLayer)需要软件绘制
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        invalidate();
    }

    public void setShadowColor(int shadowColor) {
        mShadowColor = shadowColor;
        invalidate();
    }

    /**
     * 阴影半径(px)
     */
    public void setShadowRadius(float shadowRadius) {
        mShadowRadius = shadowRadius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (contentWidth <= 0 || contentHeight <= 0) return;

        float centerX = getPaddingLeft() + contentWidth / 2f;
        float centerY = getPaddingTop() + contentHeight / 2f;
        // Example: content 100x80, shadow 6, border 2 gives outer = 40 - 6 = 34 and inner = 32.
        float outerRadius = Math.min(contentWidth, contentHeight) / 2f - mShadowRadius;
        float innerRadius = outerRadius - mBorderWidth;
        // When the shadow margin uses up the whole box, neither the ring nor the image is drawn.
        if (outerRadius <= 0) return;

        // 描边圆(带阴影)
        mBorderPaint.setColor(mBorderColor);
        // The paint is reused across draws, so the else branch must clear a shadow left from an
        // earlier draw once the radius or alpha drops to zero.
        if (mShadowRadius > 0 && Color.alpha(mShadowColor) != 0) {
            mBorderPaint.setShadowLayer(mShadowRadius, 0, 0, mShadowColor);
        } else {
            mBorderPaint.clearShadowLayer();
        }
        canvas.drawCircle(centerX, centerY, outerRadius, mBorderPaint);

        // The ring is still drawn when there is no drawable or no room inside the border.
        if (innerRadius <= 0 || getDrawable() == null) return;

        // 图片: 把整个内容区缩放到内圆里绘制, 再擦掉圆外部分
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        // This separate save lets the scale be undone before the mask is drawn, so the mask circle
        // uses unscaled coordinates.
        canvas.save();
        // Maps the shorter content side onto the inner diameter. Example: inner 32 and a shorter
        // side of 80 give 64 / 80 = 0.8, shrinking the content around the center.
        float scale = innerRadius * 2 / Math.min(contentWidth, contentHeight);
        canvas.scale(scale, scale, centerX, centerY);
        // The ImageView draws the drawable by its scaleType and padding, then gets shrunk by the
        // transform above.
        super.onDraw(canvas);
        canvas.restore();
        mPath.reset();
        mPath.addCircle(centerX, centerY, innerRadius, Path.Direction.CW);
        // The inverse fill covers everything outside the circle, so the DST_OUT paint erases only
        // the corners of the layer.
        mPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(mPath, mMaskPaint);
        // Composites the masked image layer over the ring drawn before it.
        canvas.restoreToCount(saveCount);
    }
}
