/*
 * Clips any drawable to a rounded rectangle or an oval inside the padding and can stroke a border
 * along the same outline. onDraw draws the normal ImageView content into an offscreen layer,
 * erases everything outside the shape with an inverse path and a DST_OUT paint, then composites
 * the layer. The border is stroked afterwards, outside the layer, so the mask never cuts it.
 * addShape builds the outline for both steps, so the mask and the border always share the same
 * geometry.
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
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cn.privatra.app.R;

/**
 * 圆角(或圆形)图片, 可带描边。
 * 图片按 scaleType 正常绘制后, 把圆角外的部分擦掉, 所以任何 Drawable 都适用。
 */
public class RoundedImageView extends AppCompatImageView {
    private float mCornerRadius;
    private float mBorderWidth;
    private int mBorderColor;
    /**
     * Set only from the riv_oval attribute. When true, the corner radius is ignored and the
     * content rect's oval is used.
     */
    private boolean mIsOval;

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    /**
     * Scratch rect reused by addShape so onDraw allocates nothing.
     */
    private final RectF mShapeRect = new RectF();

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyleAttr, 0);
        mCornerRadius = typedArray.getDimension(R.styleable.RoundedImageView_riv_cornerRadius, 0);
        mBorderWidth = typedArray.getDimension(R.styleable.RoundedImageView_riv_borderWidth, 0);
        mBorderColor = typedArray.getColor(R.styleable.RoundedImageView_riv_borderColor, Color.BLACK);
        mIsOval = typedArray.getBoolean(R.styleable.RoundedImageView_riv_oval, false);
        typedArray.recycle();

        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // A stroke is centered on its path, which is why the border path is inset by half the
        // stroke width.
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * 圆角半径(px)
     */
    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
        invalidate();
    }

    /**
     * 描边宽度(px)
     */
    public void setBorderWidth(float borderWidth) {
        mBorderWidth = borderWidth;
        invalidate();
    }

    /**
     * 描边颜色
     */
    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Fast path: with no oval, no radius and no border there is nothing to clip or stroke.
        if (width == 0 || height == 0 || (!mIsOval && mCornerRadius <= 0 && mBorderWidth <= 0)) {
            super.onDraw(canvas);
            return;
        }

        // 内容区(去掉padding)
        mRect.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());

        // The offscreen layer keeps DST_OUT from erasing whatever is behind the view; it only
        // removes the image's own pixels.
        int saveCount = canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        // 擦掉形状以外的部分
        mPath.reset();
        // Inset 0 makes the mask follow the content rect exactly; the border drawn later overlaps
        // the image's edge inward.
        addShape(mPath, mRect, 0);
        mPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(mPath, mMaskPaint);
        canvas.restoreToCount(saveCount);

        if (mBorderWidth > 0) {
            mBorderPaint.setStrokeWidth(mBorderWidth);
            mBorderPaint.setColor(mBorderColor);
            mPath.reset();
            // Half-width inset keeps the whole stroke inside the content rect. Example: width 4
            // gives a path 2px in, so the stroke covers 0 to 4px from the edge.
            addShape(mPath, mRect, mBorderWidth / 2f);
            canvas.drawPath(mPath, mBorderPaint);
        }
    }

    private void addShape(Path path, RectF rect, float inset) {
        mShapeRect.set(rect.left + inset, rect.top + inset, rect.right - inset, rect.bottom - inset);
        if (mIsOval) {
            path.addOval(mShapeRect, Path.Direction.CW);
        } else {
            // Shrinking the radius by the inset keeps the stroke's outer edge on the mask's curve.
            // Example: corner 10, inset 2 gives 8, never below 0.
            float radius = Math.max(0, mCornerRadius - inset);
            path.addRoundRect(mShapeRect, radius, radius, Path.Direction.CW);
        }
    }
}
