/*
 * A RelativeLayout that reports every size change to one optional listener, so a screen using
 * adjustResize can tell from the height change when the soft keyboard opens or closes.
 */
package cn.privatra.app.crm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 尺寸变化时通知监听者的RelativeLayout, 用来感知软键盘弹出/收起(窗口 adjustResize 时高度会变)
 */
public class ResizeRelativeLayout extends RelativeLayout {
    private OnResizeListener mOnResizeListener;

    public ResizeRelativeLayout(Context context) {
        super(context);
    }

    public ResizeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnResizeListener(OnResizeListener listener) {
        mOnResizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The listener runs after the normal RelativeLayout handling, once per change, including
        // the first layout; with no listener set, size changes pass silently.
        if (mOnResizeListener != null) {
            mOnResizeListener.OnResize(w, h, oldw, oldh);
        }
    }

    public interface OnResizeListener {
        /**
         * 第一次布局时 oldw、oldh 为0; 之后高度变小一般是软键盘弹出, 变大是收起
         */
        void OnResize(int w, int h, int oldw, int oldh);
    }
}
