// Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting.components), written from this
// project's caller HeaderPhysicalTest: a vertical axis, with its labels on the left or right side of
// the chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private final boolean mRightSide;

    /**
     * Takes a boolean where MPAndroidChart's YAxis takes an AxisDependency.
     */
    public YAxis(boolean rightSide) {
        mRightSide = rightSide;
    }

    public boolean isRightSide() {
        return mRightSide;
    }
}
