/*
 * Shows short toasts with the application Context from any thread. On the main thread the toast is
 * shown at once. On other threads the same work is posted to a handler on the main looper, so the
 * toast appears once the main thread reaches that message.
 */
package cn.privatra.app.common.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.privatra.app.App;

/**
 * 全局 Toast 工具类，使用 Application 的 Context，可在任意线程调用
 */
public class ToastUtils {

    /**
     * Bound to the main looper when the class loads, whichever thread first touches it.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * 显示字符串资源
     */
    public static void show(int resId) {
        // The string is resolved on the calling thread; only making and showing the toast moves to
        // the main thread.
        show(App.getInstance().getString(resId));
    }

    /**
     * 显示文字
     */
    public static void show(final String text) {
        // Toasts must be made on a looper thread; calls from network or service threads are
        // handed to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT).show();
        } else {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
