/*
 * Makes a ListView measure to the full height of all its items instead of a bounded, scrolling
 * height.
 */
package cn.privatra.app.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MeasuredListView extends ListView {
    public MeasuredListView(Context context) {
        super(context);
    }

    public MeasuredListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The parent's height spec is discarded; shifting by two keeps the size inside the 30 bits a
     * MeasureSpec holds, since its top two bits carry the mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Largest AT_MOST size so the list expands to show all its items
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
