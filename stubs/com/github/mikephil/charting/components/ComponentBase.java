// Stand-in for MPAndroidChart's ComponentBase (com.github.mikephil.charting.components), written
// from this project's caller HeaderPhysicalTest: what every chart part (axes, description, legend)
// has, whether it is shown and the size (dp) and colour of its text.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {

    private boolean mEnabled = true;
    private float mTextSize = 10f;
    private int mTextColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /** Text size in dp. */
    public void setTextSize(float size) {
        // The size is stored as given, in dp; MPAndroidChart limits it to 6 to 24 and stores
        // pixels.
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
