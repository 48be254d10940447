/*
 * Stateless helpers for display size, the status bar and the soft keyboard, each reading system
 * services or resources from the Context passed in. getScreenWidth and getScreenHeight share
 * getDisplayMetrics. On 5.0 and above, setFullScreen and setStatusBarColor both clear the
 * translucent flag and set the bar colour, so a later call to one overrides the colour set by the
 * other. StatusBarUtils changes the same decor-view flags that setFullScreen adds to.
 */
package cn.privatra.app.common.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * 屏幕相关工具类：尺寸换算、屏幕宽高、状态栏、软键盘
 */
public class ScreenUtils {

    /**
     * dp 转 px，四舍五入，例如 density 为 3 时 6.5dp 得到 20px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Density is the device's scale factor from resources, so the same dp value gives
        // different pixels on different screens.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 屏幕宽度（px）
     */
    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    /**
     * 屏幕高度（px），不含导航栏
     */
    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        // Read from the window manager when there is one, so the values follow the current
        // orientation; resources metrics are the fallback.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            // Resource metrics need no window service, so they serve contexts where the lookup
            // returned null.
            return context.getResources().getDisplayMetrics();
        }
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics;
    }

    /**
     * 状态栏高度（px），取不到时为 0
     */
    public static int getStatusBarHeight(Context context) {
        // The framework's own dimen is looked up by name in the android package. An id of 0 means
        // no such resource, which is why 0 is returned then.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * 内容延伸到状态栏下方，状态栏透明（4.4 为半透明）
     */
    public static void setFullScreen(Activity activity) {
        Window window = activity.getWindow();
        // The translucent flag is cleared first because, while set, it overrides setStatusBarColor
        // and draws a scrim over the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = window.getDecorView();
            // Adds to the flags already set, so an icon colour chosen before is kept.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // setStatusBarColor only takes effect while the window draws the system bar
            // backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // KitKat has no status-bar colour API, so only the translucent flag is available.
            // Below 4.4 the call does nothing.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 设置状态栏颜色（5.0 及以上有效）
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // Cleared for the same reason as in setFullScreen: a translucent bar set earlier would
            // hide the colour. Below 5.0 this method does nothing.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * 弹出软键盘，调用前输入框需已获得焦点
     */
    public static void openSoftInput(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT is only a request the system may ignore; openSoftInput2 forces the
            // keyboard instead.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * 弹出软键盘：先让输入框获取焦点，并强制显示（用于 Dialog 中隐式请求会被忽略的情况）
     */
    public static void openSoftInput2(View view, Context context) {
        // The focus flags come first, since requestFocus won't focus a view that isn't focusable
        // in touch mode.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // A forced keyboard stays up until it is hidden explicitly, so pair this with
            // closeSoftInput.
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * 关闭软键盘
     */
    public static void closeSoftInput(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the token of the view's window. A view not attached to a window has no token,
            // and nothing is hidden.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 关闭当前 Activity 的软键盘
     */
    public static void closeSoftInput(Activity activity) {
        // Uses the focused view's window, or the decor view when nothing has focus.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        // The activity itself serves as the Context for the service lookup.
        closeSoftInput(view, activity);
    }
}
