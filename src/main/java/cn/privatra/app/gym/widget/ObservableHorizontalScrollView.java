/*
 * A horizontal scroll view that passes each scroll-position change to one optional listener. The
 * listener is set with setScrollViewListener and receives the view itself with the new and old
 * offsets, after the superclass has handled the change.
 */
package cn.privatra.app.gym.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ObservableHorizontalScrollView extends HorizontalScrollView {
	public ObservableHorizontalScrollView(Context context) {
		super(context);
	}

	public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only one listener is held: setting another replaces it, and null turns notification off.
	 */
	private ScrollViewListener mScrollViewListener = null;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.mScrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (mScrollViewListener != null) {
			mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	public static interface ScrollViewListener {

		void onScrollChanged(ObservableHorizontalScrollView scrollView, int x,
				int y, int oldx, int oldy);

	}
}
