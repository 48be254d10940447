/*
 * Disables a SwipeRefreshLayout while a finger moves over the watched view and enables it again
 * when the gesture ends or is cancelled, so a drag on that view cannot start a refresh.
 */
package cn.privatra.app.common.view;

import android.annotation.SuppressLint;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;

public class OnTouchWithoutSwipeRefreshLayout implements View.OnTouchListener {
    /**
     * May be null, in which case every event passes through without any effect.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public OnTouchWithoutSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        mSwipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setEnabled(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setEnabled(false);
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the view still handles its own touches
        // and scrolling.
        return false;
    }
}
