/*
 * A horizontal scroll view that copies its scroll position onto one attached view after every
 * scroll change, so that both move together. setAttachScrollView sets or replaces that view; with
 * none set, it scrolls alone.
 */
package cn.privatra.app.gym.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class SiteSyncHorizontalScrollView extends HorizontalScrollView {
    private View mView;

    public SiteSyncHorizontalScrollView(Context context) {
        super(context);
    }

    public SiteSyncHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SiteSyncHorizontalScrollView(Context context, AttributeSet attrs,
                                        int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mView != null) {
            // Both offsets are copied; for example, scrolling to x 120 moves the attached view to
            // x 120.
            mView.scrollTo(l, t);
        }
    }

    public void setAttachScrollView(View v) {
        this.mView = v;
    }
}
