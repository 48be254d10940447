/*
 * RecyclerView that advances a ScaleLayoutManager by one page on a timer. mAutoPlayTask reposts
 * itself every mDelay milliseconds while mRunning is set. start resets the timer and pause stops
 * it. Attach and detach, and touch down and up, call these, so paging runs only while the view is
 * attached and not being touched. playNext asks the layout manager for the current position and
 * smooth-scrolls to the next one, wrapping after the last.
 */
package cn.privatra.app.common.widget.viewpagerlayoutmanager;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Desc:配合 ScaleLayoutManager 使用的自动轮播RecyclerView
 * 显示在窗口上时每隔 delay 毫秒翻到下一页; 手指按住时暂停, 松开后重新计时
 */
public class AutoPlayRecyclerView extends RecyclerView {
    private static final int DEFAULT_DELAY = 3000;

    private int mDelay = DEFAULT_DELAY;
    /**
     * Checked inside the task so a run after pause does nothing and does not repost.
     */
    private boolean mRunning;   // 是否在自动轮播

    private final Runnable mAutoPlayTask = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) return;
            playNext();
            // Reposts even when playNext skipped a page (scrolling, too few items), so the timer
            // keeps ticking.
            postDelayed(this, mDelay);
        }
    };

    public AutoPlayRecyclerView(Context context) {
        this(context, null);
    }

    public AutoPlayRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置翻页间隔(毫秒)
     */
    public void setDelay(int delay) {
        // Non-positive values fall back to 3000. While running, the timer restarts so the new
        // interval counts from now.
        mDelay = delay > 0 ? delay : DEFAULT_DELAY;
        if (mRunning) {
            start();
        }
    }

    /**
     * 开始(或重新计时)自动轮播
     */
    public void start() {
        // Removing first means repeated start calls never queue two tasks.
        removeCallbacks(mAutoPlayTask);
        mRunning = true;
        postDelayed(mAutoPlayTask, mDelay);
    }

    /**
     * 暂停自动轮播
     */
    public void pause() {
        mRunning = false;
        removeCallbacks(mAutoPlayTask);
    }

    private void playNext() {
        Adapter adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() <= 1 || !(getLayoutManager() instanceof ScaleLayoutManager)) {
            return;
        }
        // 用户正在拖动或惯性滑动时不插手
        if (getScrollState() != SCROLL_STATE_IDLE) {
            return;
        }
        ScaleLayoutManager layoutManager = (ScaleLayoutManager) getLayoutManager();
        // Example: 5 items with current position 4 scroll to 0. In infinite mode,
        // getOffsetToPosition picks the shorter way, one page forward.
        smoothScrollToPosition((layoutManager.getCurrentPosition() + 1) % adapter.getItemCount());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only observes the gesture to pause or restart the timer; the event is always passed on
        // to super unchanged.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pause();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                start();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        pause();
        super.onDetachedFromWindow();
    }
}
