/*
 * Shows a dialog-styled update prompt built from a serialized ItemUpdate, then hands the APK URL
 * to ServiceDownloadApk once installing is allowed. On Android O and later, when the app may not
 * request package installs, confirming first sends the user to the unknown-sources settings
 * screen. onActivityResult then either starts the download or shows a toast. A separate
 * runtime-permission helper stores one callback, runs it at once when every permission is held,
 * and otherwise requests them and fires the callback from onRequestPermissionsResult, clearing it
 * after a single use.
 */
package cn.privatra.app.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemUpdate;
import cn.privatra.app.common.service.ServiceDownloadApk;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;

public class ActivityDialogUpdate extends Activity implements View.OnClickListener {
    /**
     * Request code for the unknown-sources settings screen, matched in onActivityResult.
     */
    private final int REQUEST_CODE_UNKNOWN_APP = 100;
    private static final String INTENT_ITEM_UPDATE = "intent_update_response";
    private final int PERMISSION_REQUEST_CODE = 88;
    private Activity mActivity;
    private TextView tvContent;
    private TextView tvCancel;
    private TextView tvConfirm;
    private ItemUpdate mItem;
    private PermissionCallback mPermissionCallBack;

    /**
     * The intended way to launch this screen, because bindData reads the ItemUpdate extra put here
     * and would fail without it.
     */
    public static void redirectToActivity(Context context, ItemUpdate item) {
        Intent intent = new Intent(context, ActivityDialogUpdate.class);
        intent.putExtra(INTENT_ITEM_UPDATE, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code is ignored. Returning from settings with a result other than
        // RESULT_OK only shows a toast, and the dialog stays open.
        if (requestCode == REQUEST_CODE_UNKNOWN_APP) {
            if (resultCode == RESULT_OK) {
                startDownloadApk();
            } else {
                ToastUtils.show(R.string.toast_update_permission_fail);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_update);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mItem = (ItemUpdate) getIntent().getSerializableExtra(INTENT_ITEM_UPDATE);
    }

    private void initView() {
        tvContent = findViewById(R.id.tv_dialog_content);
        tvCancel = findViewById(R.id.tv_dialog_cancel);
        tvConfirm = findViewById(R.id.tv_dialog_confirm);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog window is 80 percent of the screen width, for example 864 pixels on a
        // 1080-pixel screen, with a height that follows the content.
        lp.width = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.8);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    private void initListener() {
        tvCancel.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    private void bindData() {
        tvContent.setText(mItem.updateContent);
    }

    @Override
    public void onClick(View view) {
        if (view == tvCancel) {
            finish();
        } else if (view == tvConfirm) {
            // canRequestPackageInstalls exists only from API 26, so the version check must come
            // first. Below O, the download starts directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                DialogUtils.createConfirmDialogWithTitle(mActivity, "", getString(R.string.toast_update_permission_fail), new DialogUtils.OnDialogButtonClickListener() {
                    @Override
                    public void onConfirm() {
                        Uri packageURI = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                        startActivityForResult(intent, REQUEST_CODE_UNKNOWN_APP);
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show();
            } else {
                startDownloadApk();
            }
        }
    }

    /**
     * Finishes right after starting the service, so the download runs after this screen is gone.
     */
    private void startDownloadApk() {
        Intent intent = new Intent(mActivity, ServiceDownloadApk.class);
        intent.putExtra("intent_apk_url", mItem.apkUrl);
        startService(intent);
        finish();
    }

    public interface PermissionCallback {

        void hasPermission();

        void noPermission();
    }

    /**
     * An empty permission list returns without invoking the callback. A second call before a
     * result arrives replaces the stored callback, so only the latest one is answered.
     */
    public void performCodeWithPermission(PermissionCallback callback, @NonNull String... permissions) {
        if (permissions.length == 0) {
            return;
        }
        mPermissionCallBack = callback;
        //6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later, the callback fires synchronously when every permission is already
            // granted. Below M, it fires unconditionally in the else branch.
            if (checkPermissionGranted(permissions)) {
                if (mPermissionCallBack != null) {
                    mPermissionCallBack.hasPermission();
                    mPermissionCallBack = null;
                }
            } else {
                requestPermission(PERMISSION_REQUEST_CODE, permissions);
            }
        } else {
            if (mPermissionCallBack != null) {
                mPermissionCallBack.hasPermission();
                mPermissionCallBack = null;
            }
        }
    }

    /**
     * Fails on the first permission that is not granted. Below M, it always reports true.
     */
    private boolean checkPermissionGranted(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void requestPermission(final int permissionRequestCode, final String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(permissions)) {
                requestPermissions(permissions, permissionRequestCode);
            } else {
                requestPermissions(permissions, permissionRequestCode);
            }
        }
    }

    /**
     * True as soon as any one permission qualifies for a rationale. Always false below M.
     */
    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each path nulls the callback after calling it, so a repeated result for the same request
        // is a no-op.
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
     * An empty result array counts as denied; otherwise every entry must be PERMISSION_GRANTED.
     */
    public boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
