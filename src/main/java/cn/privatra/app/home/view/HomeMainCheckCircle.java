/*
 * Draws a thin orange ring and a thicker orange arc inside it. The arc is centred on the bottom of
 * the view, and its sweep is set through setArcAngle. onMeasure computes the bounds of both shapes
 * from the measure specs, and onDraw strokes them. Every call to invalidate rebuilds both paints
 * before a redraw is requested.
 */
package cn.privatra.app.home.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;

/**
 * 首页底部签到时长圆环
 */

public class HomeMainCheckCircle extends View {
    ////////////////////////////////////////////////////////////////////////////
    //公共变量区
    ////////////////////////////////////////////////////////////////////////////
    //背景圆环
    private Paint paintCircle;
    //动画圆环
    private Paint painAnim;

    //背景圆环 矩形
    private RectF rectCircle = new RectF();
    //动画圆环 矩形
    private RectF rectAnim = new RectF();

    //动画圆环 弧度
    private float arcAngle;

    ////////////////////////////////////////////////////////////////////////////
    //方法区
    ////////////////////////////////////////////////////////////////////////////


    public HomeMainCheckCircle(Context context) {
        this(context, null);
    }

    public HomeMainCheckCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeMainCheckCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The paints are built here so that they exist before the first draw.
        initPainters();
    }

    /**
     * Both paints use the same colour, with 1 dp and 4 dp strokes; BUTT caps end the arc flat at
     * its exact angles.
     */
    protected void initPainters() {
        //背景圆环
        paintCircle = new Paint();
        paintCircle.setAntiAlias(true);
        paintCircle.setDither(true);
        paintCircle.setColor(getContext().getResources().getColor(R.color.base_orange));
        paintCircle.setStrokeWidth(ScreenUtils.dip2px(getContext(), 1));
        paintCircle.setStyle(Paint.Style.STROKE);
        paintCircle.setStrokeCap(Paint.Cap.BUTT);

        //动画圆环
        painAnim = new Paint();
        painAnim.setAntiAlias(true);
        painAnim.setDither(true);
        painAnim.setColor(getContext().getResources().getColor(R.color.base_orange));
        painAnim.setStrokeWidth(ScreenUtils.dip2px(getContext(), 4));
        painAnim.setStyle(Paint.Style.STROKE);
        painAnim.setStrokeCap(Paint.Cap.BUTT);
    }

    //创建Paint对象
    @Override
    public void invalidate() {
        // Each redraw request recreates both paints, so the colour and widths are read from
        // resources again every time.
        initPainters();
        super.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //背景圆环
        float padding = ScreenUtils.dip2px(getContext(), 0.5f);
        // Insetting by half the stroke width (0.5 dp for the 1 dp ring, 2 dp for the 4 dp arc)
        // keeps each stroke fully inside the view.
        rectCircle.set(padding,
                padding,
                MeasureSpec.getSize(widthMeasureSpec) - padding,
                MeasureSpec.getSize(heightMeasureSpec) - padding);


        // 动画圆弧
        padding = ScreenUtils.dip2px(getContext(), 2);
        rectAnim.set(padding,
                padding,
                MeasureSpec.getSize(widthMeasureSpec) - padding,
                MeasureSpec.getSize(heightMeasureSpec) - padding);

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Canvas angles start at 3 o'clock and run clockwise, so 90 is the bottom. Starting at 90
        // minus half the sweep centres the arc there; for example, arcAngle 120 starts at 30 and
        // ends at 150.
        float startAngle = 90 - arcAngle / 2;
        //画背景圆环
        canvas.drawArc(rectCircle, 0, 360, false, paintCircle);
        //画动画圆环
        canvas.drawArc(rectAnim, startAngle, arcAngle, false, painAnim);

    }

    /**
     * 设置动画圆环的弧度，此方法会重新绘制界面
     *
     * @param arcAngle 动画圆环的弧度
     */
    public void setArcAngle(float arcAngle) {
        // Any float is accepted; a sweep of 360 or more draws the arc as a full circle.
        this.arcAngle = arcAngle;
        invalidate();
    }
}
