/*
 * Specializes BaseActivityScan into a QR scanner that can run stand-alone or for a result. When
 * started for a result, onQRCode returns the scanned text together with a JavaScript method name
 * passed through unchanged, then closes. Otherwise, it returns false.
 */
package cn.privatra.app.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.view.TitleView;

public class ActivityQRCodeScan extends BaseActivityScan {
    /**
     * Extra key for the result flag; the flag is read once in onCreate.
     */
    private static String INTENT_IS_FOR_RESULT = "intent_is_for_result";
    public static String INTENT_QR_CODE_RESULT = "intent_result";
    private boolean mIsForResult;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityQRCodeScan.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The JavaScript method name is carried only so it can be copied into the result intent for
     * the caller.
     */
    public static void redirectToActivityForResult(Activity activity, int requestCode, String jsMethodName) {
        Intent intent = new Intent(activity, ActivityQRCodeScan.class);
        intent.putExtra(INTENT_IS_FOR_RESULT, true);
        intent.putExtra("INTENT_JS_METHOD_NAME", jsMethodName);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsForResult = getIntent().getBooleanExtra(INTENT_IS_FOR_RESULT, false);
    }

    @Override
    protected void initText(TitleView titleView, TextView tvRule) {
        titleView.setTitle(R.string.txt_scan_title);
    }

    @Override
    protected boolean onQRCode(String result) {
        // Returns false when not launched for a result. In result mode it sets RESULT_OK,
        // finishes, and returns true.
        if (mIsForResult) {
            Intent intent = new Intent();
            intent.putExtra(INTENT_QR_CODE_RESULT, result);
            intent.putExtra("INTENT_JS_METHOD_NAME", getIntent().getStringExtra("INTENT_JS_METHOD_NAME"));
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected View initBottomView() {
        return null;
    }

    @Override
    protected boolean showLightSwitch() {
        return true;
    }
}
