/*
 * A hand-drawn vertical wheel picker: items are text rows of fixed height, and the float mScrollY
 * decides which row sits in the highlighted middle band. While dragging, touch moves mScrollY
 * directly; after that a Scroller runs either a fling or a short snap, and computeScroll copies
 * its position back each frame. Every scroll sequence ends in onScrollFinished. It keeps snapping
 * until mScrollY is an exact multiple of the row height, then stores and reports a changed
 * selection. mIsScrolling marks a pending sequence, so a settled wheel never reports twice.
 */
package cn.privatra.app.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import cn.privatra.app.common.util.ScreenUtils;

/**
 * 滚轮选择器
 * <p>
 * 显示 offset * 2 + 1 行, 中间一行为选中项; 上下各留 offset 行空白, 所以首尾的项也能滚到中间。
 * 回调 onSelected 的 selectedIndex 为 列表位置 + offset (例如 offset 为2时, 第0项回调 2)。
 */
public class WheelView extends View {
    private static final int COLOR_SELECTED = Color.parseColor("#333333");
    private static final int COLOR_NORMAL = Color.parseColor("#999999");
    private static final int COLOR_DIVIDER = Color.parseColor("#e0e0e0");
    private static final int SNAP_DURATION = 250;

    /**
     * Always a private copy made in setItems, so later changes to the caller's list don't reach
     * the wheel.
     */
    private List<String> mItems = new ArrayList<>();
    // 中间高亮区上下各显示的行数
    private int mOffset = 1;
    // 选中项在列表中的位置(未设置数据时保存待选中的位置)
    private int mSelectedPosition;
    private OnWheelViewListener mOnWheelViewListener;

    /**
     * Row height in pixels; a list position becomes a scroll offset as position * mItemHeight.
     */
    private int mItemHeight;
    // 滚动距离, 0 表示第0项在中间
    private float mScrollY;

    private TextPaint mTextPaint;
    private Paint mDividerPaint;
    private float mTextSizeNormal;
    private float mTextSizeSelected;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private float mDownY;
    private float mLastY;
    private boolean mIsDragging;
    // 是否正在滚动(手指滑动或惯性滚动), 停止后吸附到最近的一项
    private boolean mIsScrolling;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mItemHeight = ScreenUtils.dip2px(context, 40);
        mTextSizeNormal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        mTextSizeSelected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mTextSizeNormal);

        mDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDividerPaint.setColor(COLOR_DIVIDER);
        // Half of dip2px(context, 1) in integer division, with a floor of one pixel so the divider
        // doesn't vanish when that half rounds to 0.
        mDividerPaint.setStrokeWidth(Math.max(1, ScreenUtils.dip2px(context, 1) / 2));

        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * 设置高亮区上下各显示几行
     */
    public void setOffset(int offset) {
        // Negative offsets count as 0. The measured height depends on the offset, so a relayout is
        // requested as well as a redraw.
        mOffset = Math.max(offset, 0);
        requestLayout();
        invalidate();
    }

    /**
     * 设置数据
     */
    public void setItems(List<String> items) {
        // A null list is treated as empty.
        mItems = new ArrayList<>();
        if (items != null) {
            mItems.addAll(items);
        }
        // Any running fling or snap is dropped and the wheel jumps straight to the kept selection,
        // clamped into the new list; for example, a pending position 7 with 3 items becomes 2. No
        // selection callback is sent here.
        mScroller.forceFinished(true);
        mIsScrolling = false;
        mSelectedPosition = clampPosition(mSelectedPosition);
        mScrollY = mSelectedPosition * mItemHeight;
        requestLayout();
        invalidate();
    }

    /**
     * 选中列表中的第 position 项(可在 setItems 之前调用)
     */
    public void setSeletion(int position) {
        mScroller.forceFinished(true);
        mIsScrolling = false;
        // Before items exist only the position is remembered, with negatives raised to 0; setItems
        // later clamps it and jumps there without a callback.
        if (mItems.isEmpty()) {
            // 还没有数据, 等 setItems 时再定位
            mSelectedPosition = Math.max(position, 0);
            return;
        }
        mSelectedPosition = clampPosition(position);
        mScrollY = mSelectedPosition * mItemHeight;
        invalidate();
        // Reports even when the position didn't change, unlike a touch-driven selection in
        // onScrollFinished.
        notifySelected();
    }

    /**
     * 选中内容等于 item 的项, 没有则不变
     */
    public void setSelectionByItem(String item) {
        // indexOf finds the first equal item, so with duplicates the earliest one is selected.
        int position = mItems.indexOf(item);
        if (position >= 0) {
            setSeletion(position);
        }
    }

    public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
        mOnWheelViewListener = onWheelViewListener;
    }

    private int clampPosition(int position) {
        if (mItems.isEmpty()) return 0;
        return Math.max(0, Math.min(position, mItems.size() - 1));
    }

    /**
     * Offset that puts the last item in the middle, e.g. 5 items with 40px rows give 160; it is 0
     * for zero or one item.
     */
    private float getMaxScrollY() {
        return Math.max(0, (mItems.size() - 1) * mItemHeight);
    }

    private void notifySelected() {
        if (mOnWheelViewListener != null && !mItems.isEmpty()) {
            mOnWheelViewListener.onSelected(mSelectedPosition + mOffset, mItems.get(mSelectedPosition));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height holds exactly 2 * mOffset + 1 rows plus padding, e.g. 120px for offset 1 and 40px
        // rows. Width fits the widest item at the larger selected text size plus 32dp.
        int desiredHeight = mItemHeight * (mOffset * 2 + 1) + getPaddingTop() + getPaddingBottom();
        // Leaves the paint at the selected size, which has no lasting effect because onDraw sets
        // the size again for every row.
        mTextPaint.setTextSize(mTextSizeSelected);
        float maxTextWidth = 0;
        for (String item : mItems) {
            if (item != null) maxTextWidth = Math.max(maxTextWidth, mTextPaint.measureText(item));
        }
        int desiredWidth = (int) maxTextWidth + ScreenUtils.dip2px(getContext(), 32) + getPaddingLeft() + getPaddingRight();
        desiredWidth = Math.max(desiredWidth, getSuggestedMinimumWidth());
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int contentTop = getPaddingTop();
        int contentBottom = getHeight() - getPaddingBottom();
        float centerY = (contentTop + contentBottom) / 2f;
        float centerX = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
        float textWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        // 高亮区上下两条分割线
        float lineTop = centerY - mItemHeight / 2f;
        float lineBottom = centerY + mItemHeight / 2f;
        canvas.drawLine(getPaddingLeft(), lineTop, getWidth() - getPaddingRight(), lineTop, mDividerPaint);
        canvas.drawLine(getPaddingLeft(), lineBottom, getWidth() - getPaddingRight(), lineBottom, mDividerPaint);

        if (mItems.isEmpty()) return;

        canvas.save();
        canvas.clipRect(getPaddingLeft(), contentTop, getWidth() - getPaddingRight(), contentBottom);
        // Only rows that can reach the padded content area are drawn, with one spare row on each
        // side. Example: content 120px high, centerY 60, 40px rows, mScrollY 80: first = floor(20
        // / 40) - 1 = -1, clamped to 0; last = ceil(140 / 40) + 1 = 5, clamped to the last index.
        int first = (int) Math.floor((mScrollY - (centerY - contentTop)) / mItemHeight) - 1;
        int last = (int) Math.ceil((mScrollY + (contentBottom - centerY)) / mItemHeight) + 1;
        first = Math.max(first, 0);
        last = Math.min(last, mItems.size() - 1);
        for (int i = first; i <= last; i++) {
            String item = mItems.get(i);
            if (item == null) continue;
            // Row i's centre moves up by mScrollY; with mScrollY 80 and 40px rows, row 2 lands
            // exactly on centerY.
            float itemCenterY = centerY + i * mItemHeight - mScrollY;
            // 与中心的距离(以行为单位)
            float distance = Math.abs(itemCenterY - centerY) / mItemHeight;
            // Only the row within half a row of the centre gets the larger, darker style, so the
            // highlight switches halfway through a drag.
            if (distance < 0.5f) {
                mTextPaint.setTextSize(mTextSizeSelected);
                mTextPaint.setColor(COLOR_SELECTED);
            } else {
                mTextPaint.setTextSize(mTextSizeNormal);
                mTextPaint.setColor(COLOR_NORMAL);
                // 越远越淡
                float alpha = 1f - distance / (mOffset + 1.5f);
                // setColor resets alpha, so setAlpha must follow it. With mOffset 1 the fade
                // divisor is 2.5: one row away gives 0.6 (alpha 153), two rows give 0.2 (alpha
                // 51), and nothing drops below 0.2.
                mTextPaint.setAlpha((int) (255 * Math.max(0.2f, alpha)));
            }
            // Long items are cut with an ellipsis to the padded width at the current row's text
            // size.
            CharSequence text = TextUtils.ellipsize(item, mTextPaint, textWidth, TextUtils.TruncateAt.END);
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            // ascent is negative and descent positive, so subtracting their mean centres the
            // glyphs vertically on itemCenterY.
            float baseline = itemCenterY - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(text, 0, text.length(), centerX, baseline, mTextPaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled or empty wheels fall back to default View touch handling and start no scroll
        // state.
        if (!isEnabled() || mItems.isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mDownY = event.getY();
                mLastY = mDownY;
                mIsDragging = false;
                // Set at touch-down because forceFinished above can stop a fling halfway; the flag
                // keeps that interrupted scroll pending, so it still ends aligned when the finger
                // lifts or the view is detached.
                mIsScrolling = true;
                // 放在可滚动的容器里时, 不让父容器抢走滑动
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                // Movement inside the touch slop is ignored while mLastY still follows the finger,
                // so the first dragged frame scrolls only by the step since the previous event,
                // not by the whole slop distance.
                if (!mIsDragging && Math.abs(y - mDownY) > mTouchSlop) {
                    mIsDragging = true;
                }
                if (mIsDragging) {
                    // A finger moving up (y decreasing) increases mScrollY. The clamp to [0,
                    // getMaxScrollY()] stops the wheel past its first or last item.
                    mScrollY = Math.max(0, Math.min(mScrollY + (mLastY - y), getMaxScrollY()));
                    invalidate();
                }
                mLastY = y;
                return true;

            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    // Velocity is in pixels per second, capped at the system maximum. It is
                    // negated for the Scroller because a downward finger speed must decrease
                    // mScrollY.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocityY = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(velocityY) > mMinFlingVelocity) {
                        mScroller.fling(0, Math.round(mScrollY), 0, -velocityY, 0, 0, 0, (int) getMaxScrollY());
                        // 惯性滚动的终点对齐到某一项
                        int finalPosition = clampPosition(Math.round((float) mScroller.getFinalY() / mItemHeight));
                        mScroller.setFinalY(finalPosition * mItemHeight);
                        invalidate();
                    } else {
                        snapToNearest();
                    }
                } else {
                    // 点击: 滚到点中的那一项
                    float centerY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
                    // Tap distance from the centre in rows: with centerY 60 and 40px rows, a tap
                    // at y 100 gives 1, selecting the item just below the current one.
                    int rows = Math.round((event.getY() - centerY) / mItemHeight);
                    scrollToPosition(clampPosition(Math.round(mScrollY / mItemHeight) + rows));
                    // Fires any OnClickListener after the scroll has started.
                    performClick();
                }
                recycleVelocityTracker();
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never flings; it only settles on the nearest row.
                snapToNearest();
                recycleVelocityTracker();
                return true;

            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        // Also clears the drag flag, so each gesture starts undragged.
        mIsDragging = false;
    }

    private void snapToNearest() {
        scrollToPosition(clampPosition(Math.round(mScrollY / mItemHeight)));
    }

    private void scrollToPosition(int position) {
        int startY = Math.round(mScrollY);
        // Scrolls from the rounded current offset to the row's exact offset. When already there,
        // the sequence is finished at once, and that still passes through the selection check.
        int dy = position * mItemHeight - startY;
        mIsScrolling = true;
        if (dy == 0) {
            mScrollY = startY;
            onScrollFinished();
        } else {
            mScroller.startScroll(0, startY, 0, dy, SNAP_DURATION);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset still returns true on the frame the scroll completes, so that frame
        // both copies the end position and calls onScrollFinished; after forceFinished it returns
        // false and nothing is reported.
        if (mScroller.computeScrollOffset()) {
            mScrollY = mScroller.getCurrY();
            invalidate();
            if (mScroller.isFinished()) {
                onScrollFinished();
            }
        }
    }

    /**
     * 滚动停止: 不在某一项上时吸附过去, 否则更新选中项并回调
     */
    private void onScrollFinished() {
        // Returns early unless a sequence is pending, so an already settled wheel doesn't recheck
        // or report again.
        if (!mIsScrolling) return;
        int position = clampPosition(Math.round(mScrollY / mItemHeight));
        // A stop point that isn't a whole row starts another snap, and selection waits for that
        // one to end; e.g. mScrollY 95 with 40px rows snaps to row 2 at 80.
        if (mScrollY != position * mItemHeight) {
            scrollToPosition(position);
            return;
        }
        mIsScrolling = false;
        if (position != mSelectedPosition) {
            mSelectedPosition = position;
            notifySelected();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With the Scroller stopped, computeScroll won't finish this sequence. It is completed
        // here by jumping to the nearest row, which may still fire the listener.
        mScroller.forceFinished(true);
        // 滚动中被移除时直接停在最近的一项
        if (mIsScrolling && !mItems.isEmpty()) {
            mScrollY = clampPosition(Math.round(mScrollY / mItemHeight)) * mItemHeight;
            onScrollFinished();
        }
    }

    /**
     * 选中监听
     */
    public static class OnWheelViewListener {
        /**
         * @param selectedIndex 选中项在列表中的位置 + offset
         * @param item          选中项内容
         */
        public void onSelected(int selectedIndex, String item) {
        }
    }
}
