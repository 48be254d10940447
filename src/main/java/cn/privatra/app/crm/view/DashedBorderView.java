/*
 * Draws a dashed outline of a closed polygon. resetView builds the path from a list of points,
 * stores the drawing size and requests a redraw. onDraw then strokes that path through a
 * ShapeDrawable whose paint initPainters sets up, and it draws nothing until both a path and a
 * size are set.
 */
package cn.privatra.app.crm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.View;

import cn.privatra.app.common.util.ScreenUtils;

import java.util.List;

public class DashedBorderView extends View {

    private Path mPath;

    private Point mSize;

    public DashedBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets a 1 dp light grey stroke made of 4 dp dashes and 2 dp gaps, with a dash phase of 1.
     * This is reapplied on every draw because onDraw creates a new ShapeDrawable each time.
     */
    protected void initPainters(Paint paint) {
        paint.setAntiAlias(false);
        paint.setColor(Color.parseColor("#dedede"));

        DashPathEffect effect = new DashPathEffect(new float[]{ScreenUtils.dip2px(getContext(), 4), ScreenUtils.dip2px(getContext(), 2)}, 1);
        paint.setPathEffect(effect);

        paint.setStrokeWidth(ScreenUtils.dip2px(getContext(), 1));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    public void resetView(List<Point> vertex, Point size) {
        // A null or empty vertex list clears the path, so onDraw draws nothing. close() joins the
        // last vertex back to the first, so the points (0,0), (10,0), (10,10) give a triangle.
        if (null != vertex && 0 != vertex.size()) {
            mPath = new Path();
            mPath.moveTo(vertex.get(0).x, vertex.get(0).y);
            for (int i = 1; i < vertex.size(); i++) {
                mPath.lineTo(vertex.get(i).x, vertex.get(i).y);
            }
            mPath.close();
        } else {
            mPath = null;
        }
        mSize = size;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (null != mPath && null != mSize) {
            // The path's standard size and the drawable bounds are both mSize, so the path is
            // drawn at its own coordinates without scaling.
            ShapeDrawable drawable = new ShapeDrawable(new PathShape(mPath, mSize.x, mSize.y));
            Paint paint = drawable.getPaint();
            initPainters(paint);

            drawable.setBounds(0, 0, mSize.x, mSize.y);
            drawable.draw(canvas);
        }

    }
}
