/*
 * Wraps every adapter row in a MenuLayout that places the row's content beside a button strip
 * built from the SwipeMenuCreator, then moves that row sideways by an offset driven from touch. A
 * small state machine in mTouchState decides for each gesture whether it swipes a row, scrolls the
 * list, or only closes an open menu. onInterceptTouchEvent takes the gesture away from child views
 * once a swipe starts, and onTouchEvent moves the row. On release the row animates open or shut,
 * and mOpenRow tracks the single open row so it can be closed, or forgotten when its view is
 * reused.
 */
package cn.privatra.app.mall.widget.swipemenulistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * 列表项可以左滑露出菜单按钮的ListView
 * setMenuCreator 之后, 每一行向左滑动时右侧露出 SwipeMenuCreator 创建的按钮, 滑过一半松手就展开, 否则收回;
 * 同一时间只展开一行, 菜单展开时点别处先收起菜单
 * 回调里的 position 都是Adapter里的位置(不含 addHeaderView 加的头部)
 */
public class SwipeMenuListView extends ListView {
    private static final int STATE_NONE = 0;        // 还没判断出手势方向
    private static final int STATE_SWIPING = 1;     // 正在左右滑动某一行
    private static final int STATE_VERTICAL = 2;    // 上下滚动, 本次不再左右滑
    private static final int STATE_SWALLOW = 3;     // 本次触摸只用来收起已展开的菜单

    /**
     * Length in milliseconds of every open or close animation started by animateRow.
     */
    private static final int ANIMATION_DURATION = 200;

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;

    /**
     * Distance in pixels, scaled for the screen, that a finger must move before a gesture counts
     * as a swipe or a scroll.
     */
    private int mTouchSlop;
    private int mTouchState = STATE_NONE;
    private float mDownX;
    private float mDownY;
    private MenuLayout mTouchRow;       // 按下时手指下的行
    private int mTouchStartOffset;      // 开始滑动时这一行已经滑开的距离
    /**
     * Set only in finishSwipe; cleared when that row closes, when its view is reused at another
     * position, or when the adapter changes.
     */
    private MenuLayout mOpenRow;        // 菜单已展开(或正在展开)的行

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        // getView compares each row's stored creator with this field, so a new creator makes every
        // row rebuild its menu the next time it is bound.
        mMenuCreator = menuCreator;
        // 已经显示的行重新取一次View, 换上新的菜单
        invalidateViews();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A new adapter brings new row views, so any old open row is dropped; a null adapter is
        // passed on without wrapping.
        mOpenRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    // ================================================================ 触摸处理

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // onTouchDown is called only from here, so each gesture's state is reset when the list
            // first sees its DOWN.
            onTouchDown(ev);
            if (mTouchState == STATE_SWALLOW) {
                // Intercepting the DOWN keeps it from every child, so the tap that closes a menu
                // cannot also click a row or a button.
                return true;
            }
            return super.onInterceptTouchEvent(ev);
        }
        // Taking a horizontal MOVE from a child makes the framework send that child a CANCEL, and
        // the rest of the gesture comes to onTouchEvent.
        if (action == MotionEvent.ACTION_MOVE && mTouchState == STATE_NONE && shouldStartSwipe(ev)) {
            startSwipe(ev);
            return true;
        }
        // Once swiping or swallowing, every later event of the gesture stays with this view.
        if (mTouchState == STATE_SWIPING || mTouchState == STATE_SWALLOW) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // A swallowed gesture is consumed entirely and never reaches the ListView; the state ends
        // on UP or CANCEL.
        if (mTouchState == STATE_SWALLOW) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mTouchState = STATE_NONE;
            }
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // A swipe starts here when no child took the DOWN, because then the events come
                // straight to onTouchEvent instead of passing through interception.
                if (mTouchState == STATE_NONE && shouldStartSwipe(ev)) {
                    startSwipe(ev);
                    // 取消ListView自己对这次触摸的处理(按下效果、长按、点击)
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mTouchState == STATE_SWIPING) {
                    // The offset is the offset at swipe start plus how far the finger moved left.
                    // For example, a start of 0, mDownX 300 and x 220 give 80, and setOffset
                    // clamps the result to between 0 and the menu width.
                    mTouchRow.setOffset(mTouchStartOffset + (int) (mDownX - ev.getX()));
                    notifySwiping(mTouchRow);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchState == STATE_SWIPING) {
                    mTouchState = STATE_NONE;
                    finishSwipe();
                    // The UP that ends a swipe is consumed here and not passed to the ListView, so
                    // it cannot complete a click.
                    return true;
                }
                // Any other gesture, a vertical scroll included, returns to NONE and is handled by
                // the ListView as usual.
                mTouchState = STATE_NONE;
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void onTouchDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mTouchState = STATE_NONE;
        mTouchRow = findRow(ev.getX(), ev.getY());
        if (mOpenRow != null) {
            // A DOWN is on the open menu only when it falls on the open row and right of the
            // content's visible edge; with a row width of 1080 and an offset of 300, that means x
            // of at least 780.
            boolean onOpenMenu = mTouchRow == mOpenRow && ev.getX() >= mOpenRow.getWidth() - mOpenRow.getOffset();
            if (!onOpenMenu) {
                // 菜单展开时按在别处: 收起菜单, 本次触摸不再做别的
                animateRow(mOpenRow, 0);
                mOpenRow = null;
                // SWALLOW also blocks a swipe on any other row during this gesture, which keeps at
                // most one row open.
                mTouchState = STATE_SWALLOW;
                return;
            }
        }
        if (mTouchRow != null) {
            // Grabbing a row mid-animation stops it where it is, and the swipe continues from that
            // offset.
            mTouchRow.cancelAnimation();
            mTouchStartOffset = mTouchRow.getOffset();
        }
    }

    private MenuLayout findRow(float x, float y) {
        // The position counts header views, but those are not MenuLayout, so a touch on them finds
        // no row and never swipes.
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        // Child indexes start at the first visible position, so it is subtracted to reach the
        // on-screen child.
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof MenuLayout ? (MenuLayout) child : null;
    }

    private boolean shouldStartSwipe(MotionEvent ev) {
        // Rows with zero menu width never swipe, including every row built while no creator was
        // set.
        if (mTouchRow == null || !mTouchRow.hasMenu()) {
            return false;
        }
        // For example, with a slop of 16 a move of dx -20 and dy 5 starts a swipe, while dx +20
        // starts one only if the row was already partly open.
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // A mostly vertical move past the slop marks the gesture VERTICAL, and since swipes start
        // only from NONE, that gesture can no longer swipe.
        if (Math.abs(dy) > mTouchSlop && Math.abs(dy) >= Math.abs(dx)) {
            mTouchState = STATE_VERTICAL;
            return false;
        }
        // 收起状态只能向左滑开
        return Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && (dx < 0 || mTouchStartOffset > 0);
    }

    private void startSwipe(MotionEvent ev) {
        mTouchState = STATE_SWIPING;
        // 从越过滑动阈值的位置开始算, 避免跳动
        mDownX = ev.getX();
        ViewParent parent = getParent();
        if (parent != null) {
            // Keeps parent scroll containers from taking the rest of the gesture.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        // Clears any press highlight the row showed from the DOWN.
        mTouchRow.setPressed(false);
        if (mOnSwipeListener != null) {
            // mPosition is the adapter position stored in getView, so header views are not
            // counted.
            mOnSwipeListener.onSwipeStart(mTouchRow.mPosition);
        }
    }

    private void finishSwipe() {
        MenuLayout row = mTouchRow;
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipeEnd(row.mPosition);
        }
        // A release past half the menu width opens it fully and anything less closes it; with a
        // 300 px menu, 151 opens and 150 closes.
        if (row.getOffset() > row.getMenuWidth() / 2) {
            mOpenRow = row;
            animateRow(row, row.getMenuWidth());
        } else {
            // A row that was open and is swiped shut stops being the open row.
            if (mOpenRow == row) {
                mOpenRow = null;
            }
            animateRow(row, 0);
        }
    }

    private void animateRow(final MenuLayout row, int targetOffset) {
        // Each row runs at most one animator; the old one is cancelled, and the new one starts
        // from the current offset.
        row.cancelAnimation();
        // Nothing starts when the row already sits at the target, so no update callbacks fire.
        if (row.getOffset() == targetOffset) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(row.getOffset(), targetOffset);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                row.setOffset((Integer) animation.getAnimatedValue());
                notifySwiping(row);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared only while this is still the row's animator, because cancelAnimation or
                // a newer animateRow may already have replaced it.
                if (row.mAnimator == animation) {
                    row.mAnimator = null;
                }
            }
        });
        row.mAnimator = animator;
        animator.start();
    }

    private void notifySwiping(MenuLayout row) {
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwiping(row.mPosition, row.getOffset());
        }
    }

    private void onMenuItemClick(MenuLayout row, int index) {
        // With no listener the menu always closes after a click; a listener returning true keeps
        // it open.
        boolean keepOpen = mOnMenuItemClickListener != null
                && mOnMenuItemClickListener.onMenuItemClick(row.mPosition, row.mMenu, index);
        if (!keepOpen) {
            if (mOpenRow == row) {
                mOpenRow = null;
            }
            animateRow(row, 0);
        }
    }

    // ================================================================ Adapter

    /**
     * 把原Adapter的每一行包进 MenuLayout
     */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter mInner;

        MenuAdapter(ListAdapter inner) {
            mInner = inner;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mInner;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView recycles views by the inner adapter's view types, so a reused row's content
            // goes back to the inner adapter as its convertView.
            MenuLayout row = convertView instanceof MenuLayout ? (MenuLayout) convertView : null;
            View content = mInner.getView(position, row == null ? null : row.mContent, parent);
            if (row == null) {
                row = new MenuLayout(parent.getContext());
            }
            // The inner adapter may return a new view instead of the old one; setContent then
            // swaps it in.
            row.setContent(content);
            // A menu is built once per row view and rebuilt only when the creator has changed. The
            // creator receives no position, so every row gets the same menu.
            if (row.mCreator != mMenuCreator || row.mMenu == null) {
                SwipeMenu menu = new SwipeMenu(getContext());
                // With no creator the menu stays empty, its width is 0, and the row cannot swipe.
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                row.setMenu(menu, mMenuCreator);
            }
            // 复用到别的位置的行收起菜单
            if (row == mOpenRow && row.mPosition != position) {
                mOpenRow = null;
            }
            // Every row except the open one is shown closed, so an offset left on a recycled view
            // does not carry over.
            if (row != mOpenRow) {
                row.cancelAnimation();
                row.setOffset(0);
            }
            row.mPosition = position;
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mInner.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mInner.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the inner adapter, so its notifyDataSetChanged reaches the ListView
            // directly.
            mInner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mInner.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mInner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mInner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mInner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mInner.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mInner.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mInner.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mInner.isEmpty();
        }
    }

    /**
     * 一行: 原来的列表项在左, 菜单紧贴在它右边; offset 为整体向左移动的距离(0 到 菜单宽度)
     */
    private class MenuLayout extends ViewGroup {
        View mContent;
        LinearLayout mMenuView;
        SwipeMenu mMenu;
        SwipeMenuCreator mCreator;
        /**
         * The adapter position last bound in getView; every listener callback receives it.
         */
        int mPosition;
        /**
         * The running open or close animation, or null; only animateRow and cancelAnimation set
         * it.
         */
        ValueAnimator mAnimator;
        /**
         * Kept between 0 and mMenuWidth by setOffset.
         */
        private int mOffset;
        /**
         * Sum of the item widths, set in setMenu; 0 means the row has no menu.
         */
        private int mMenuWidth;

        MenuLayout(Context context) {
            super(context);
        }

        void setContent(View content) {
            // Nothing changes when the inner adapter reused the same view.
            if (content == mContent) return;
            if (mContent != null) {
                removeView(mContent);
            }
            mContent = content;
            // Index 0 keeps the content as the first child, ahead of the menu strip.
            addView(content, 0);
        }

        void setMenu(SwipeMenu menu, SwipeMenuCreator creator) {
            if (mMenuView != null) {
                removeView(mMenuView);
            }
            mMenu = menu;
            mCreator = creator;
            mMenuWidth = 0;
            // The old strip is discarded and a new one is built, with one FrameLayout per item in
            // list order.
            mMenuView = new LinearLayout(getContext());
            mMenuView.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                FrameLayout button = new FrameLayout(getContext());
                // A resource id of 0 leaves the button with no background or no icon.
                if (item.getBackground() != 0) {
                    button.setBackgroundResource(item.getBackground());
                }
                if (item.getIcon() != 0) {
                    ImageView icon = new ImageView(getContext());
                    icon.setImageResource(item.getIcon());
                    button.addView(icon, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                }
                // Each button keeps its own index, which onMenuItemClick passes to the listener.
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemClick(MenuLayout.this, index);
                    }
                });
                mMenuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
                mMenuWidth += item.getWidth();
            }
            addView(mMenuView);
            // A rebuilt menu always starts closed.
            setOffset(0);
        }

        boolean hasMenu() {
            return mMenuWidth > 0;
        }

        int getMenuWidth() {
            return mMenuWidth;
        }

        int getOffset() {
            return mOffset;
        }

        void setOffset(int offset) {
            // Clamps to the range the menu allows; for a 300 px menu, 350 becomes 300 and -20
            // becomes 0.
            offset = Math.max(0, Math.min(offset, mMenuWidth));
            if (offset == mOffset) return;
            mOffset = offset;
            // Children are moved directly at the current measured size, with no new measure pass,
            // so each drag frame only lays out this row again.
            layoutChildren();
        }

        void cancelAnimation() {
            if (mAnimator != null) {
                // The field is cleared before cancel, so the animator's end listener sees that it
                // no longer matches.
                ValueAnimator animator = mAnimator;
                mAnimator = null;
                animator.cancel();
            }
        }

        @Override
        protected LayoutParams generateDefaultLayoutParams() {
            // Used for content added without layout params: full width and its own height.
            return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            LayoutParams lp = mContent.getLayoutParams();
            // A fixed positive height in the content's layout params is used exactly; otherwise
            // the content gets the list's height spec.
            int contentHeightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : heightMeasureSpec;
            // The content always spans the list width, and the row takes the content's measured
            // height. The menu is sized to exactly mMenuWidth by that height. mContent must
            // already be set, which getView does before it returns the row.
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), contentHeightSpec);
            int height = mContent.getMeasuredHeight();
            if (mMenuView != null) {
                mMenuView.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            layoutChildren();
        }

        private void layoutChildren() {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            if (mContent != null) {
                // The content shifts left by the offset and the menu follows right after it. With
                // width 1080, offset 200 and a 300 px menu, the content spans -200 to 880 and the
                // menu 880 to 1180, so 200 px of the menu show.
                mContent.layout(-mOffset, 0, width - mOffset, height);
            }
            if (mMenuView != null) {
                mMenuView.layout(width - mOffset, 0, width - mOffset + mMenuWidth, height);
            }
        }
    }

    // ================================================================ 回调

    public interface OnMenuItemClickListener {
        /**
         * @param position 行在Adapter中的位置
         * @param menu     这一行的菜单
         * @param index    点击的按钮在菜单中的序号
         * @return true 保持菜单展开, false 收起菜单
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        /**
         * 开始左右拖动某一行
         */
        void onSwipeStart(int position);

        /**
         * 手指离开, 之后这一行自动展开或收回
         */
        void onSwipeEnd(int position);

        /**
         * 拖动或自动展开/收回过程中, 这一行滑开的距离变化
         *
         * @param offset 滑开的距离(px), 0为收起, 菜单宽度为完全展开
         */
        void onSwiping(int position, int offset);
    }
}
