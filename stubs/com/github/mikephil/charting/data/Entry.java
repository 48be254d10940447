// Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting.data), written from this
// project's caller HeaderPhysicalTest: one point of a data set, with an optional icon and any data
// the app attaches.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class Entry {

    /**
     * These fields are final with no setters, unlike MPAndroidChart, whose Entry has setX and
     * setY.
     */
    private final float mX;
    private final float mY;
    private final Drawable mIcon;
    private final Object mData;

    public Entry(float x, float y, Drawable icon, Object data) {
        mX = x;
        mY = y;
        mIcon = icon;
        mData = data;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public Object getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "Entry, x: " + mX + " y: " + mY;
    }
}
