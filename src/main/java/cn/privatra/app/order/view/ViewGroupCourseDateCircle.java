/*
 * Draws a filled circle centred in the view, green with a 4dp radius unless changed. The calendar
 * popup uses it as a day-marker dot with a 2dp radius. Both setters store the new value and call
 * invalidate, and onDraw reads the values again each time it draws.
 */
package cn.privatra.app.order.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.privatra.app.common.util.ScreenUtils;

public class ViewGroupCourseDateCircle extends View {
  private Paint mPaint;
  private int mCircleColor = Color.parseColor("#7ed321");
  private float mCircleRadius = 4f;

  public ViewGroupCourseDateCircle(Context context) {
    this(context, null);
  }

  public ViewGroupCourseDateCircle(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ViewGroupCourseDateCircle(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    mPaint = new Paint();
    mPaint.setAntiAlias(true);
    mPaint.setDither(true);
    mPaint.setColor(mCircleColor);
    mPaint.setStyle(Paint.Style.FILL);
    // Renders with a software layer.
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Takes the spec sizes as given, whatever the mode, so wrap_content fills the space the parent
    // offers.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    mPaint.setColor(mCircleColor);
    // The radius is held in dp and converted to pixels on every draw. The centre uses integer
    // division, so an odd width of 7 puts it at 3.
    canvas.drawCircle(getWidth() / 2, getHeight() / 2, ScreenUtils.dip2px(getContext(), mCircleRadius), mPaint);
  }

  public void setCircleColor(int color) {
    this.mCircleColor = color;
    invalidate();
  }

  public void setRadius(float radius) {
    this.mCircleRadius = radius;
    invalidate();
  }
}
