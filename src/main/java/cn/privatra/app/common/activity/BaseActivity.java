/*
 * Common base for the app's activities, adding shared lifecycle behaviour and a permission helper.
 * Each instance applies the saved app language to its context, is locked to portrait, and stays
 * registered in ActivitiesContainer from onCreate until onDestroy. Resume and pause report to
 * analytics and the IM service; the IM service is moved to the background only when the app
 * process is not in the foreground. On resume it also keeps the membership location service in
 * line with the share-location setting, asking through a dialog and a location permission request
 * before starting it. performCodeWithPermission stores a callback that onRequestPermissionsResult
 * later calls and clears.
 */
package cn.privatra.app.common.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.App;
import cn.privatra.app.R;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.LanguageUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.location.LocationUtils;
import cn.privatra.app.crm.activity.ActivityMembershipLocation;
import cn.privatra.app.crm.service.ServiceMembershipLocation;
import cn.privatra.app.home.activity.ActivityHome;

import com.beetle.im.IMService;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Marks requests made by performCodeWithPermission; results with any other code are passed on
     * to the superclass.
     */
    private final int PERMISSION_REQUEST_CODE = 88;
    /**
     * Kept so onDestroy can dismiss a dialog that is still showing instead of leaving it attached
     * to a destroyed window.
     */
    private Dialog dialogMembershipLocation;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here, before the activity is set up, makes resources resolve
        // in the language returned by LanguageUtils.
        super.attachBaseContext(LanguageUtils.getInstance().setAppLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActivitiesContainer.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        IMService.getInstance().enterForeground();
        // ActivityMembershipLocation is skipped, so the check and its dialog do not run on that
        // screen.
        if (!(this instanceof ActivityMembershipLocation)) {
            checkMembershipLocation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Moving between this app's activities stops one while the process is still in the
        // foreground. So the IM service is moved to the background only when the whole app has
        // left the foreground.
        if(!isAppOnForeground()) {
            IMService.getInstance().enterBackground();
        }
    }
    @Override
    protected void onDestroy() {
        ActivitiesContainer.getInstance().removeActivity(this);
        if (dialogMembershipLocation != null && dialogMembershipLocation.isShowing()) {
            dialogMembershipLocation.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Looks for a running process whose name equals the package name and whose importance is
     * IMPORTANCE_FOREGROUND; a null process list counts as not foreground.
     */
    public boolean isAppOnForeground() {
        ActivityManager am = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);

        String packageName = App.getInstance().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();

        if (appProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {

            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    protected void checkMembershipLocation() {
        // Sharing is on but the service is stopped, so the user is asked to resume it. Confirming
        // requests fine location. A grant starts the service, and also refreshes the home screen
        // when this is ActivityHome. A denial, or cancelling the dialog, turns sharing off.
        if (LocationUtils.getInstance().isShareLocation() && !ServiceMembershipLocation.isRunning()) {
            dialogMembershipLocation = DialogUtils.createConfirmDialog(this, getString(R.string.txt_membership_location_continue_dialog_content), new DialogUtils.OnDialogButtonClickListener() {
                @Override
                public void onConfirm() {
                    performCodeWithPermission(new PermissionCallback() {
                        @Override
                        public void hasPermission() {
                            ServiceMembershipLocation.startService(BaseActivity.this);
                            if (BaseActivity.this instanceof ActivityHome) {
                                ((ActivityHome) BaseActivity.this).refreshMembershipLocation();
                            }
                        }

                        @Override
                        public void noPermission() {
                            ToastUtils.show(R.string.toast_membership_location_no_permission);
                            LocationUtils.getInstance().setShareLocation(false);
                        }
                    }, Manifest.permission.ACCESS_FINE_LOCATION);
                }

                @Override
                public void onCancel() {
                    LocationUtils.getInstance().setShareLocation(false);
                }
            });
            // The user must pick one of the buttons; a tap outside does not close the dialog.
            dialogMembershipLocation.setCanceledOnTouchOutside(false);
            dialogMembershipLocation.show();
        } else if (!LocationUtils.getInstance().isShareLocation() && ServiceMembershipLocation.isRunning()) {
            ServiceMembershipLocation.stopService(this);
        }
    }

    /**
     * An empty permission list returns without calling the callback. Only one callback is held at
     * a time, so a second call made before the first result arrives replaces it. Below Android M,
     * or when every permission is already granted, hasPermission runs at once; otherwise it runs
     * from onRequestPermissionsResult.
     */
    public void performCodeWithPermission(PermissionCallback callback, @NonNull String... permissions) {
        if (permissions.length == 0) return;

        mPermissionCallBack = callback;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermissionGranted(permissions)) {
            requestPermission(PERMISSION_REQUEST_CODE, permissions);
        } else {
            if (mPermissionCallBack != null) {
                mPermissionCallBack.hasPermission();
                mPermissionCallBack = null;
            }
        }
    }

    /**
     * True below Android M, where permissions are granted at install. From M on, false as soon as
     * any permission is not granted.
     */
    protected boolean checkPermissionGranted(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Both branches make the same request, so the rationale check does not change the outcome.
     * Below Android M nothing is requested, but performCodeWithPermission never calls this there
     * because it checks the version first.
     */
    private void requestPermission(int requestCode, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(permissions)) {
                // no separate rationale is shown; the request is made directly
                requestPermissions(permissions, requestCode);
            } else {
                requestPermissions(permissions, requestCode);
            }
        }
    }

    /**
     * True when the system advises a rationale for at least one of the permissions; always false
     * below Android M.
     */
    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The stored callback is cleared after it runs, so a later result cannot call it again.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (verifyPermissions(grantResults)) {
                if (mPermissionCallBack != null) {
                    mPermissionCallBack.hasPermission();
                    mPermissionCallBack = null;
                }
            } else {
                if (mPermissionCallBack != null) {
                    mPermissionCallBack.noPermission();
                    mPermissionCallBack = null;
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * An empty results array counts as not granted, and a single denied entry fails the whole
     * request.
     */
    public boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if (grantResults.length < 1) {
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Callback for the request in flight, set by performCodeWithPermission and cleared once it
     * fires.
     */
    private PermissionCallback mPermissionCallBack;

    /**
     * For each stored callback, only one of these two methods is called.
     */
    public interface PermissionCallback {
        void hasPermission();

        void noPermission();
    }
}
