/*
 * Dispatches the notify block of a server response by its type: "alert" opens a dialog on a
 * visible activity and "toast" shows the message text. Any other type does nothing. A missing JSON
 * key throws JSONException out to the caller, which in ResponseHandler is caught and printed.
 */
package cn.privatra.app;

import android.app.Activity;

import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ToastUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务端返回数据Notify处理
 */
public class GlobalNotifyTools {
    /**
     * Notify数据处理
     */
    public static void handleNotifyData(String type, JSONObject obj) throws JSONException {
        switch (type) {
            case "alert":
                showAlertDialog(obj);
                break;
            case "toast":
                ToastUtils.show(obj.getString("message"));
                break;
        }
    }

    private static void showAlertDialog(JSONObject obj) throws JSONException {
        Activity activity = ActivitiesContainer.getInstance().getCurrentActivity();
        List<Activity> activities = ActivitiesContainer.getInstance().getActivityStack();

        // When the top activity is already finishing and at least two are on the stack, the dialog
        // goes on the one just below it, e.g. with three activities the one at index 1.
        if (activity.isFinishing() && activities.size() >= 2) {
            activity = activities.get(activities.size() - 2);
        }
        if (activity != null) {
            // Title, message and button text are all read before the dialog is built, so one
            // missing key means no dialog appears.
            DialogUtils.createAlertDialogWithTitle(activity,
                    obj.getString("title"),
                    obj.getString("message"),
                    obj.getString("confirmBtn"),
                    null).show();
        }
    }
}
