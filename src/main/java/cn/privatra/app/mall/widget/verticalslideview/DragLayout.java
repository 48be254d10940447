/*
 * Stacks two full-size pages vertically and moves both by one shared offset, so a drag shows the
 * edge between them. onInterceptTouchEvent takes the gesture from the children only when the move
 * is vertical and the current page cannot scroll further that way; this is found by hit-testing
 * down the view tree. On release the pages animate either to the other page or back. mPage changes
 * only when that animation ends on its own, and that is when the notifier is told. Layout always
 * derives child positions from mOffset.
 */
package cn.privatra.app.mall.widget.verticalslideview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 上下两页的容器(第一个子View是第0页, 第二个是第1页), 每页和容器一样大
 * 第0页滚到底后继续上拉, 或第1页在顶部时继续下拉, 就把整个页面拖过去; 拖过 1/4 高度或快速滑动松手即翻页,
 * 否则弹回; 翻页完成后回调 PageChangeNotifier.changePage
 * 子View不想让出手势时可以 requestDisallowInterceptTouchEvent(true)(见 VerticalSlideWebView)
 */
public class DragLayout extends ViewGroup {
    /**
     * Length in milliseconds of the settle animation.
     */
    private static final int ANIMATION_DURATION = 300;

    private int mPage;          // 当前页, 0 或 1
    private int mOffset;        // 第0页顶部相对容器顶部的位置, 0(第0页) 到 -高度(第1页)
    private PageChangeNotifier mPageChangeNotifier;

    private int mTouchSlop;
    private int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mLastY;
    private boolean mDragging;
    private ValueAnimator mAnimator;

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        // A fling must reach four times the platform minimum fling speed to turn the page on its
        // own.
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void setPageChangeListener(PageChangeNotifier notifier) {
        mPageChangeNotifier = notifier;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Every child is measured to exactly the container's size, whatever it asks for.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Offsets set by a drag or an animation are kept; otherwise the offset snaps to the page,
        // for example -1800 for page 1 at height 1800.
        if (!mDragging && mAnimator == null) {
            // 尺寸变化后停在当前页
            mOffset = -mPage * getHeight();
        }
        layoutPages();
    }

    private void layoutPages() {
        int width = getWidth();
        int height = getHeight();
        // Only the first two children are placed, each one height below the previous; at offset
        // -450 and height 1800 the pages start at -450 and 1350.
        for (int i = 0; i < getChildCount() && i < 2; i++) {
            int top = mOffset + i * height;
            getChildAt(i).layout(0, top, width, top + height);
        }
    }

    private void setOffset(int offset) {
        // Clamped between page 1 fully shown (-height) and page 0 fully shown (0).
        offset = Math.max(-getHeight(), Math.min(offset, 0));
        if (offset == mOffset) return;
        mOffset = offset;
        layoutPages();
        invalidate();
    }

    // ================================================================ 触摸

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With fewer than two children there is nothing to page to, so touches are left alone.
        if (getChildCount() < 2) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastY = mDownY;
                mDragging = false;
                // 翻页动画中按下: 接住继续拖
                if (mAnimator != null) {
                    // A cancelled animation does not settle a page, so mPage keeps its old value
                    // during this drag.
                    cancelAnimation();
                    startDrag();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Intercepting a MOVE sends the children a CANCEL, and from then on the gesture
                // goes to onTouchEvent.
                if (!mDragging && shouldStartDrag(ev)) {
                    startDrag();
                    // mLastY restarts here, so the first drag step counts only movement past the
                    // slop and the pages do not jump.
                    mLastY = ev.getY();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2) {
            return false;
        }
        // The tracker is created for each gesture and released on UP or CANCEL.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastY = mDownY;
                // 没有子View接手的触摸也由这里判断是否拖动
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    // Gestures that no child took still need to pass the same direction and scroll
                    // checks.
                    if (!shouldStartDrag(ev)) {
                        return true;
                    }
                    startDrag();
                    mLastY = ev.getY();
                }
                // Each move shifts the pages by the change since the last event; from offset 0,
                // mLastY 900 and y 880 give -20.
                setOffset(mOffset + (int) (ev.getY() - mLastY));
                mLastY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    // Velocity is in pixels per second; a CANCEL counts as no fling, so only the
                    // distance decides.
                    finishDrag(ev.getActionMasked() == MotionEvent.ACTION_UP ? mVelocityTracker.getYVelocity() : 0);
                }
                mDragging = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                return true;
        }
        return true;
    }

    /**
     * 竖直方向移动超过阈值, 且当前页在这个方向上已经滚不动了
     */
    private boolean shouldStartDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // Moves inside the slop, or more sideways than vertical, never start a drag.
        if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return false;
        }
        // mDownY - mOffset converts the touch into page 0 coordinates, and subtracting one more
        // height gives page 1 coordinates; at offset -1800 and height 1800, a touch at y 300 is y
        // 300 in page 1.
        if (mPage == 0) {
            // 上拉去第1页: 第0页已经到底
            return dy < 0 && !canScrollVertically(getChildAt(0), 1, mDownX, mDownY - mOffset);
        } else {
            // 下拉回第0页: 第1页已经在顶部
            return dy > 0 && !canScrollVertically(getChildAt(1), -1, mDownX, mDownY - mOffset - getHeight());
        }
    }

    /**
     * view 或它在 (x, y) 处的某个子View 在 direction 方向上还能滚动
     *
     * @param x,y 相对 view 的坐标
     */
    private static boolean canScrollVertically(View view, int direction, float x, float y) {
        // The view itself is asked first, and its children are checked only if it cannot scroll.
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            Rect rect = new Rect();
            // Children are tried from last to first, so the one drawn on top at that point is
            // checked first; children that are not VISIBLE are skipped.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() != VISIBLE) continue;
                child.getHitRect(rect);
                // The group's scroll is added so the point matches the child's hit rect, then the
                // point is made relative to the child for the recursive call.
                float childX = x + group.getScrollX();
                float childY = y + group.getScrollY();
                if (rect.contains((int) childX, (int) childY)
                        && canScrollVertically(child, direction, childX - child.getLeft(), childY - child.getTop())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void startDrag() {
        mDragging = true;
        // Keeps parent scroll containers from taking the drag.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void finishDrag(float velocityY) {
        int height = getHeight();
        int target = mPage;
        // Page 0 turns once dragged up more than a quarter of the height or on a fast upward
        // fling; at height 1800 that means an offset below -450.
        if (mPage == 0 && (velocityY < -mMinFlingVelocity || mOffset < -height / 4)) {
            target = 1;
        } else if (mPage == 1 && (velocityY > mMinFlingVelocity || mOffset > -height * 3 / 4)) {
            target = 0;
        }
        animateToPage(target);
    }

    private void animateToPage(final int page) {
        cancelAnimation();
        // Runs from wherever the drag left the offset to the target page's offset.
        ValueAnimator animator = ValueAnimator.ofInt(mOffset, -page * getHeight());
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator also calls onAnimationEnd after a cancel, so this flag keeps a
            // cancelled animation from settling a page.
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared only if no newer animator has replaced this one.
                if (mAnimator == animation) {
                    mAnimator = null;
                }
                if (!mCanceled) {
                    onPageSettled(page);
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
    }

    private void onPageSettled(int page) {
        // Springing back to the same page sends no callback.
        if (page == mPage) return;
        mPage = page;
        if (mPageChangeNotifier != null) {
            mPageChangeNotifier.changePage(page);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A cancelled animation does not settle, so no page change is reported after detach.
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    public interface PageChangeNotifier {
        /**
         * 翻页完成
         *
         * @param page 0 上面一页, 1 下面一页
         */
        void changePage(int page);
    }
}
