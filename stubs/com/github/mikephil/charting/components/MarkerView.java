// Stand-in for MPAndroidChart's MarkerView (com.github.mikephil.charting.components), written from
// this project's subclass HeaderPhysicalTest.BMIMarkerView: a view made from a layout that the
// chart draws at a highlighted entry, moved by getOffset().
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Called before each drawing with the entry to show; subclasses fill their views and then call
     * this, which sizes the marker to its content.
     */
    public void refreshContent(Entry e, Highlight highlight) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(spec, spec);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Where the marker's top left goes relative to the entry's point. */
    public MPPointF getOffset() {
        return new MPPointF(0, 0);
    }

    /**
     * Draws the marker at the point (posX, posY) of the chart's canvas, moved by the offset and kept
     * inside the chart's width and height.
     */
    public void draw(Canvas canvas, float posX, float posY, int chartWidth, int chartHeight) {
        MPPointF offset = getOffset();
        float x = posX + offset.x;
        float y = posY + offset.y;
        // Clamping here always uses the passed chart size. MPAndroidChart's draw(Canvas, float,
        // float) takes no size and keeps the marker inside the chart only when setChartView was
        // called.
        x = Math.max(0, Math.min(x, chartWidth - getWidth()));
        y = Math.max(0, Math.min(y, chartHeight - getHeight()));
        int save = canvas.save();
        canvas.translate(x, y);
        draw(canvas);
        canvas.restoreToCount(save);
    }
}
