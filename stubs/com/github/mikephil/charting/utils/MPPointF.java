// Stand-in for MPAndroidChart's MPPointF (com.github.mikephil.charting.utils), written from this
// project's caller HeaderPhysicalTest.BMIMarkerView.getOffset: a point in pixels.
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
