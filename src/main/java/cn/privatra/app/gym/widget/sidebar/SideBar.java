/*
 * Draws a vertical strip of 27 index symbols, a star and A-Z, each in an equal slot of the padded
 * height, and turns touches into letter callbacks. onTouchEvent maps the finger's y to a slot,
 * keeps it in mChosen and reports a new letter only when the slot changes; lifting or cancelling
 * clears the choice and reports the stop. onDraw reads mChosen to tint the background and
 * highlight the held letter.
 */
package cn.privatra.app.gym.widget.sidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 城市列表右侧的字母索引条: 从上到下是 ☆(热门/顶部) 和 A-Z
 * 手指按下或滑动到某个字母时回调 onTouchingLetterChanged, 抬起时回调 onTouchingLetterStop
 */
public class SideBar extends View {
    private static final String[] LETTERS = {"☆", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private static final int TEXT_COLOR = Color.parseColor("#666666");
    private static final int TEXT_COLOR_CHOSEN = Color.parseColor("#06d743");
    private static final int BG_COLOR_TOUCHING = Color.parseColor("#1a000000");

    private Paint mPaint;
    private float mMaxTextSize;
    private int mChosen = -1;   // 当前按住的字母, -1为没有按住
    private OnTouchingLetterChangedListener mListener;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Upper bound for the letter size, 12sp in pixels; onDraw shrinks below it when slots are
        // short.
        mMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    private float getSlotHeight() {
        // Example: 540 px high with no padding gives 540 / 27 = 20 px per slot.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mChosen != -1) {
            canvas.drawColor(BG_COLOR_TOUCHING);
        }
        float slotHeight = getSlotHeight();
        if (slotHeight <= 0) return;
        // Text fills at most 80% of a slot: with 20 px slots it is 16 px, or 12sp if that is
        // smaller.
        mPaint.setTextSize(Math.min(mMaxTextSize, slotHeight * 0.8f));
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == mChosen ? TEXT_COLOR_CHOSEN : TEXT_COLOR);
            mPaint.setFakeBoldText(i == mChosen);
            // 文字在自己的格子里垂直居中
            float baseline = getPaddingTop() + slotHeight * i + slotHeight / 2 - (fm.ascent + fm.descent) / 2;
            canvas.drawText(LETTERS[i], centerX, baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag, so moving along the bar
                    // keeps selecting letters.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                float slotHeight = getSlotHeight();
                if (slotHeight <= 0) break;
                // Example: y = 250 with 20 px slots gives index 12, which is L. Touches above or
                // below the bar give out-of-range values that are clamped to the star or Z.
                int index = (int) ((event.getY() - getPaddingTop()) / slotHeight);
                index = Math.max(0, Math.min(index, LETTERS.length - 1));
                // Reporting only on a change means a drag within one slot fires the callback once.
                if (index != mChosen) {
                    mChosen = index;
                    invalidate();
                    if (mListener != null) {
                        mListener.onTouchingLetterChanged(LETTERS[index]);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mChosen = -1;
                invalidate();
                if (mListener != null) {
                    mListener.onTouchingLetterStop();
                }
                break;
        }
        // Always consuming the event, ACTION_DOWN included, is what makes the view receive the
        // following MOVE and UP events.
        return true;
    }

    public interface OnTouchingLetterChangedListener {
        /**
         * @param s 按到的字母("☆" 或 "A"-"Z")
         */
        void onTouchingLetterChanged(String s);

        /**
         * 手指离开
         */
        void onTouchingLetterStop();
    }
}
