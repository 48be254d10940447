/*
 * Wraps ViewPager's touch handling so an IllegalArgumentException from it is caught instead of
 * crashing.
 */
package cn.privatra.app.common.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 图片查看用的ViewPager: 页面里的图片在多指缩放时, ViewPager 处理触摸可能抛出
 * IllegalArgumentException (pointerIndex out of range), 这里把它吞掉, 不让应用崩溃。
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // The event is then treated as not intercepted; later events go through the normal
            // path again.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // The failed event is reported as not consumed.
            return false;
        }
    }
}
