/*
 * A ViewPager whose touch handling can be switched off with setScrollable, and which is on by
 * default. When it is off, both touch methods return false, so the pager neither intercepts nor
 * consumes events and they go to its children or its parent instead.
 */
package cn.privatra.app.order.view.schedulescrollview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollableViewPager extends ViewPager {
	// 是否允许触屏事件，滚动事件
	private boolean mScrollable = true;

	public ScrollableViewPager(Context context) {
		super(context);
	}

	public ScrollableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollable(boolean scrollable) {
		this.mScrollable = scrollable;
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mScrollable) {
			return super.onTouchEvent(ev);
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mScrollable) {
			return super.onInterceptTouchEvent(ev);
		}
		return false;
	}
}
