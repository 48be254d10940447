/*
 * Switches the status bar icons between light and dark by toggling only
 * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on the decor view. Before 6.0 the call does nothing, so the
 * icons keep the platform default.
 */
package cn.privatra.app.common.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * 状态栏图标颜色工具类
 */
public class StatusBarUtils {

    /**
     * 设置状态栏图标（时间、电量等）颜色
     *
     * @param isWhite true：白色图标，用于深色背景；false：深色图标，用于浅色背景（6.0 及以上有效）
     */
    public static void setStatusBarIconColor(Activity activity, boolean isWhite) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            // Only the light-status-bar bit is changed; the layout flags set by
            // ScreenUtils.setFullScreen stay as they are.
            int flags = decorView.getSystemUiVisibility();
            if (isWhite) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }
}
