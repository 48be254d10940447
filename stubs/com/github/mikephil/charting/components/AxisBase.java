// Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting.components), written from
// this project's caller HeaderPhysicalTest: the range, label spacing, grid lines and axis line of a
// chart axis. Line widths are in dp.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

public abstract class AxisBase extends ComponentBase {

    private static final int MIN_LABEL_COUNT = 2;
    private static final int MAX_LABEL_COUNT = 25;

    private boolean mAxisMinCustom;
    private float mAxisMinimum;
    private boolean mAxisMaxCustom;
    private float mAxisMaximum;
    private boolean mGranularityEnabled;
    private float mGranularity = 1f;
    private int mLabelCount = 6;

    private boolean mDrawGridLines = true;
    private int mGridColor = Color.GRAY;
    private float mGridLineWidth = 1f;
    private DashPathEffect mGridDashPathEffect;

    private boolean mDrawAxisLine = true;
    private int mAxisLineColor = Color.GRAY;
    private float mAxisLineWidth = 1f;
    private DashPathEffect mAxisLineDashPathEffect;

    /** Fixes the low end of the axis instead of taking it from the data. */
    public void setAxisMinimum(float min) {
        mAxisMinCustom = true;
        mAxisMinimum = min;
    }

    /** Fixes the high end of the axis instead of taking it from the data. */
    public void setAxisMaximum(float max) {
        mAxisMaxCustom = true;
        mAxisMaximum = max;
    }

    public boolean isAxisMinCustom() {
        return mAxisMinCustom;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public boolean isAxisMaxCustom() {
        return mAxisMaxCustom;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    /** Smallest step between two labels. */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public boolean isGranularityEnabled() {
        return mGranularityEnabled;
    }

    public float getGranularity() {
        return mGranularity;
    }

    /** About how many labels the axis shows over its range (2 to 25). */
    public void setLabelCount(int count) {
        mLabelCount = Math.max(MIN_LABEL_COUNT, Math.min(MAX_LABEL_COUNT, count));
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setGridLineWidth(float width) {
        // The width is kept in dp as given; MPAndroidChart converts it to pixels here, so its
        // getGridLineWidth returns pixels.
        mGridLineWidth = width;
    }

    public float getGridLineWidth() {
        return mGridLineWidth;
    }

    public void setGridDashedLine(DashPathEffect effect) {
        mGridDashPathEffect = effect;
    }

    public DashPathEffect getGridDashPathEffect() {
        return mGridDashPathEffect;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    public void setAxisLineWidth(float width) {
        // The width is kept in dp as given; MPAndroidChart converts it to pixels here, so its
        // getAxisLineWidth returns pixels.
        mAxisLineWidth = width;
    }

    public float getAxisLineWidth() {
        return mAxisLineWidth;
    }

    public void setAxisLineDashedLine(DashPathEffect effect) {
        mAxisLineDashPathEffect = effect;
    }

    public DashPathEffect getAxisLineDashPathEffect() {
        return mAxisLineDashPathEffect;
    }
}
