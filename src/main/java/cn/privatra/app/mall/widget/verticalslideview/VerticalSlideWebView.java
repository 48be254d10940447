/*
 * A web view that decides once per gesture whether a drag is horizontal or vertical, and uses that
 * to decide whether its parent may take over the touch stream. On each press it blocks parent
 * interception and records the raw start point and whether the page is scrolled to the top. On the
 * first move past the touch slop it fixes the mode. Only a downward vertical drag that began at
 * the top hands the gesture back to the parent.
 */
package cn.privatra.app.mall.widget.verticalslideview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cn.privatra.app.common.widget.X5WebView;

public class VerticalSlideWebView extends X5WebView {

    private static final int MODE_HORIZONTAL = 1;//横向滑动滚动模式
    private static final int MODE_VERTICAL = 2;//纵向滑动滚动模式
    private static final int MODE_IDLE = 0;//未确定模式
    boolean isAtTop = true;
    private int mTouchSlop = 4;//默认的最小滑动尺寸
    private int scrollMode;//当前滚动模式
    private float downX;//ACTION_DOWN时的X坐标
    private float downY;//ACTION_DOWN时的Y坐标

    public VerticalSlideWebView(Context context) {
        this(context, null);
    }

    public VerticalSlideWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableZoomController();
        // Replaces the default of 4 with the platform's density-scaled slop, so small jitter does
        // not fix the mode.
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * keep pinch zoom but hide the on-screen zoom controls
     */
    private void disableZoomController() {
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getRawX();
            downY = ev.getRawY();
            isAtTop = isAtTop()
            ;//记录按下时是否处于顶部
            scrollMode = MODE_IDLE;//初始化滚动模式

            // Set on every press so the parent cannot take the gesture before the mode is known;
            // only the downward-at-top case below releases it.
            getParent().requestDisallowInterceptTouchEvent(true);

        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {//手指滑动时
            //未确定模式时才做确定操作
            if (scrollMode == MODE_IDLE) {
                float absMoveX = Math.abs(downX - ev.getRawX());
                float absMoveY = Math.abs(downY - ev.getRawY());
                if (absMoveX > absMoveY && absMoveX > mTouchSlop) {//水平方向滑动超过最小滑动尺寸
                    scrollMode = MODE_HORIZONTAL;
                } else if (absMoveY > absMoveX && absMoveY > mTouchSlop) {//垂直方向滑动超过最小滑动尺寸
                    scrollMode = MODE_VERTICAL;

                    // A finger below its start point is a pull down, which the page cannot follow
                    // once it is at the top, so the parent gets the drag; for example, a press at
                    // y=300 moving to y=320 with scrollY 0 releases it.
                    if (downY < ev.getRawY() && isAtTop) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }

                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    public boolean isAtTop() {
        return getWebScrollY() == 0;
    }

}
