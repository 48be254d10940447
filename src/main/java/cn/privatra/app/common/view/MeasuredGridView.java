/*
 * Makes a GridView measure to the full height of all its rows instead of a bounded, scrolling
 * height.
 */
package cn.privatra.app.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MeasuredGridView extends GridView {
    public MeasuredGridView(Context context) {
        super(context);
    }

    public MeasuredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The parent's height spec is discarded; shifting by two keeps the size inside the 30 bits a
     * MeasureSpec holds, since its top two bits carry the mode.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Largest AT_MOST size so the grid expands to show all its rows
        heightMeasureSpec =
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
