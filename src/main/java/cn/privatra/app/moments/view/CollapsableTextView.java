/*
 * A TextView that reports through a listener whether its text is cut off at a chosen line count,
 * and that can switch between showing every line and truncating with an ellipsis. Callers pass the
 * text, the line limit, a list position and an item object through setCheckText. After each global
 * layout and each draw, if a listener is set, checkOverLine reads the current text Layout and the
 * listener receives the result along with the stored position and object. expand and collapse
 * change the line limit and the ellipsizing, which leads to new layouts and therefore new checks.
 */
package cn.privatra.app.moments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.lang.reflect.Field;

public class CollapsableTextView extends TextView {
    public interface OnOverSizeChangedListener {
        void onChanged(boolean overSize, int position, Object obj);
    }

    /**
     * The line limit from setCheckText. collapse applies it, and checkOverLine uses it to pick
     * which line to inspect.
     */
    private int mMaxLine;
    /**
     * Caches the last result of checkOverLine. It keeps its old value when the layout cannot be
     * read.
     */
    private boolean isOverSize = false;
    private OnOverSizeChangedListener changedListener;
    private Object mTag = null;
    private int mPosition;

    public CollapsableTextView(Context context) {
        this(context, null);
    }

    public CollapsableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollapsableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Fires after each layout pass, so the listener hears about the result once the text has
        // been measured, and again on later relayouts.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (changedListener != null) {
                    boolean overSize = checkOverLine();
                    changedListener.onChanged(overSize, mPosition, mTag);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Also checks after every draw, so the listener can be called many times with the same
        // result.
        if (changedListener != null) {
            boolean overSize = checkOverLine();
            changedListener.onChanged(overSize, mPosition, mTag);
        }
    }

    /**
     * 设置原始文本，必须调用该方法
     *
     * @param text        原始文本
     * @param maxLine     限定最大显示行数
     * @param position    列表数据索引
     * @param obj         列表项数据
     */
    public void setCheckText(CharSequence text, int maxLine, int position, Object obj) {
        // Position and object are only stored here and passed back through the listener. They let
        // one listener shared across list rows tell which row reported.
        this.mMaxLine = maxLine;
        this.mPosition = position;
        this.mTag = obj;
        super.setText(text);
    }

    public boolean checkOverLine() {
        try {
            // Reads TextView's private mLayout field by reflection, since the Layout holds the
            // per-line ellipsis data.
            Field field = getClass().getSuperclass().getDeclaredField("mLayout");
            field.setAccessible(true);
            Layout layout = (Layout) field.get(this);
            if(layout == null){
                // Before the first layout there is nothing to measure yet, so the view reports not
                // oversized.
                return false;
            }
            int ellipsisCount = layout.getEllipsisCount(mMaxLine - 1);
            isOverSize = (ellipsisCount > 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOverSize;
    }

    public boolean isOverSize() {
        return isOverSize;
    }

    public void expand(){
        // Removes the line limit and the ellipsis, so the whole text shows and later checks find
        // no ellipsis.
        setMaxLines(Integer.MAX_VALUE);
        setEllipsize(null);
    }

    public void collapse(){
        // Restores end ellipsizing and the line limit from setCheckText, so the text truncates
        // again.
        setEllipsize(TextUtils.TruncateAt.END);
        setMaxLines(mMaxLine);
    }

    public OnOverSizeChangedListener getChangedListener() {
        return changedListener;
    }

    public void setOnOverLineChangedListener(OnOverSizeChangedListener changedListener) {
        this.changedListener = changedListener;
    }
}
