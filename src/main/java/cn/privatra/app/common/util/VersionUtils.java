/*
 * Reads the installed app's version and asks the server whether a newer one exists. checkVersion
 * runs in two modes: a forced check shows a wait dialog and reports every outcome by toast, while
 * a passive check is silent and skipped when an update screen was already opened on the same
 * calendar day. That daily limit comes from a timestamp kept in preferences, which is written only
 * when the server reports an update.
 */
package cn.privatra.app.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.privatra.app.App;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityDialogUpdate;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUpdate;
import cn.privatra.app.common.util.network.VolleyUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

import org.json.JSONException;

public class VersionUtils {

    /**
     * Preference key for the millisecond time the update screen was last opened.
     */
    private static final String SP_UPDATE_REMIND_TIME = "update_remind_time";

    /**
     * Compares calendar days, not elapsed time: a reminder at 23:50 yesterday and a check at 00:10
     * today give different yyMMdd strings, so this returns false. The default 0 formats to the
     * epoch date, so nothing stored also means not reminded today.
     */
    private static boolean hasRemindToday() {
        long lastRemindTime =
            SPUtils.getInstance().getLong(SP_UPDATE_REMIND_TIME, 0);
        String lastRemindDate =
            DateUtils.formatDate(lastRemindTime, "yyMMdd");
        String today =
            DateUtils.formatDate(System.currentTimeMillis(), "yyMMdd");
        return lastRemindDate.equals(today);
    }

    public static String getVersionName(Context context) {
        // Returned as "0" when the package lookup fails.
        String versionName = "0";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * True only when the running package name equals this fixed literal.
     */
    public static boolean isWeFitApp() {
        return "cn.newugo.app".equals(App.getInstance().getApplicationInfo().packageName);
    }

    public static void checkVersion(final Activity activity, final boolean isForce) {
        // Created on every call but shown, and later dismissed, only for forced checks.
        final Dialog dialogWait =
            DialogUtils.createWaitProgressDialog(activity, null);
        if (isForce) {  // 主动检查
            dialogWait.show();
        } else {        // 被动检查（启动时检查）
            if (hasRemindToday()) {
                return;
            }
        }
        HashMap params = VolleyUtils.getBaseHttpParams();
        params.put("clientSystem", "android");
        // Sends the numeric version code rather than the version name.
        params.put("clientVersion", String.valueOf(getVersionCode(activity)));
        VolleyUtils.post(Volley.newRequestQueue(activity),
            Constant.ROOT_URL + "app/users/updateVersion",
            params,
            new VolleyUtils.OnResponseListener() {
                @Override
                public void onSuccess(String response) {
                    if (isForce) {
                        dialogWait.dismiss();
                    }
                    try {
                        ItemResponseBase base = ItemResponseBase.parse(response);
                        if (base.cn == 0) {
                            ItemUpdate updateItem = ItemUpdate.parseItem(base.data);
                            if (updateItem.hasUpdate) {
                                // Saved before opening the update screen, so passive checks skip
                                // the rest of today even if the user closes it.
                                SPUtils.getInstance().putLong(SP_UPDATE_REMIND_TIME, System.currentTimeMillis());
                                ActivityDialogUpdate.redirectToActivity(activity, updateItem);
                            } else {
                                if (isForce) {
                                    ToastUtils.show(R.string.toast_update_check_no_new_version);
                                }
                            }
                            // Skips the failure toast below once a cn of 0 has been handled.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached when cn is non-zero or the JSON cannot be parsed.
                    if (isForce) {
                        ToastUtils.show(R.string.toast_update_check_fail);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // Passive checks fail silently and write no timestamp, so the next launch
                    // tries again.
                    if (isForce) {
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_update_check_fail);
                    }
                }
            });
    }
}
