// Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting.components), written from this
// project's caller HeaderPhysicalTest: the horizontal axis, drawn along the top or bottom of the
// chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        /**
         * Only two of MPAndroidChart's five positions exist here; BOTH_SIDED and the two INSIDE
         * ones are missing.
         */
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    private boolean mAvoidFirstLastClipping;

    public void setPosition(XAxisPosition position) {
        mPosition = position == null ? XAxisPosition.TOP : position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    /** Keeps the first and last labels inside the chart instead of centring them on their values. */
    public void setAvoidFirstLastClipping(boolean enabled) {
        mAvoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return mAvoidFirstLastClipping;
    }
}
