/*
 * Scan screen built on BaseActivityScan. It supplies its own title, subtitle and an inflated
 * bottom view, returns false for every scanned code and turns off the light switch.
 */
package cn.privatra.app.club.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivityScan;
import cn.privatra.app.common.view.TitleView;

/**
 * 扫描二维码页面
 */
public class ActivityEliminateScan extends BaseActivityScan {

    public static void redirectToActivity(Activity activity) {
        Intent intent = new Intent(activity, ActivityEliminateScan.class);
        // FLAG_ACTIVITY_NEW_TASK starts the screen in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void initText(TitleView layTitle, TextView tvSubtitle) {
        layTitle.setTitle(R.string.txt_eliminate_scan_title);
        tvSubtitle.setText(R.string.txt_eliminate_scan_subtitle);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View initBottomView() {
        // Inflated without a parent, which is why InflateParams is suppressed; layout params from
        // the XML root are therefore not applied.
        return LayoutInflater.from(mActivity).inflate(R.layout.view_eliminate_scan_bottom, null);
    }

    @Override
    protected boolean onQRCode(String result) {
        // Every scanned result gets false, and none of the scanned text is used here.
        return false;
    }

    @Override
    protected boolean showLightSwitch() {
        return false;
    }
}
