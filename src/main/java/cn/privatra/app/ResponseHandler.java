/*
 * Checks each server response for a session error or a notify payload. Result codes 1001 and 1002
 * (offset by Constant.ID) mean the user no longer exists or was logged out, and they open a logout
 * dialog that logs the app out once dismissed. Any other code forwards the notify block to
 * GlobalNotifyTools. The static dialogLogout keeps at most one such dialog alive, and any parse or
 * JSON error is printed and dropped.
 */
package cn.privatra.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.entry.activity.ActivityEntryLogin;

/**
 * 服务端返回数据处理
 */
public class ResponseHandler {
    /**
     * The last logout dialog shown, kept so a later session error can replace it.
     */
    private static Dialog dialogLogout;

    public static void handleResponse(String jsonString) {
        try {
            ItemResponseBase base = ItemResponseBase.parse(jsonString);
            switch (base.cn) {
                case Constant.ID + 1001:
                    showLogoutDialog(base.message, R.string.toast_response_error_user_not_exist);
                    break;
                case Constant.ID + 1002:
                    showLogoutDialog(base.message, R.string.toast_response_error_user_is_logout);
                    break;
                default:
                    // Only a notify object with a "type" key is forwarded; its "data" object is
                    // passed along with it.
                    if (base.notify.has("type")) {
                        GlobalNotifyTools.handleNotifyData(base.notify.getString("type"), base.notify.getJSONObject("data"));
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void showLogoutDialog(String message, int title) {
        if (dialogLogout != null) {
            // The listener is cleared before dismissing so closing the old dialog does not trigger
            // logout; the new dialog takes over that job.
            dialogLogout.setOnDismissListener(null);
            dialogLogout.dismiss();
        }
        Activity currentActivity = ActivitiesContainer.getInstance().getCurrentActivity();
        // No dialog is shown when there is no activity or the login screen is already on top; any
        // earlier dialog has already been dismissed silently by this point.
        if (currentActivity == null
                || currentActivity instanceof ActivityEntryLogin) {
            return;
        }
        NotificationManager nm = (NotificationManager) currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        dialogLogout = DialogUtils.createAlertDialogWithTitle(currentActivity,
                message, currentActivity.getString(title),
                null);
        // Outside taps cannot close the dialog, so the user has to dismiss it explicitly.
        dialogLogout.setCanceledOnTouchOutside(false);
        dialogLogout.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal, by button or back key, runs the full logout.
                App.getInstance().logout();
            }
        });
        dialogLogout.show();
    }
}
