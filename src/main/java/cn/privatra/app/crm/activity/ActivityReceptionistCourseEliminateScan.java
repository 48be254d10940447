/*
 * Reads the QR code shown on the coach's course-eliminate page, extracts its conformCode
 * parameter, and posts that code through postAfterScan to confirm the session. On success it shows
 * a toast and closes the page. A scan that has no conformCode is rejected locally with a toast, no
 * request is sent, and restartReader is called.
 */
package cn.privatra.app.crm.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivityScan;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 前台消课扫描：扫描教练消课页（ActivityCoachUseCoachCardTimes）出示的二维码，前台确认本次消课。
 */
public class ActivityReceptionistCourseEliminateScan extends BaseActivityScan {

    /**
     * Needs no extras, because everything the page uses comes from the scan.
     */
    public static void redirectToActivity(Activity activity) {
        Intent intent = new Intent(activity, ActivityReceptionistCourseEliminateScan.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void initText(TitleView titleView, TextView tvTip) {
        titleView.setTitle(R.string.txt_receptionist_course_eliminate_scan_title);
        tvTip.setText(R.string.txt_receptionist_course_eliminate_scan_subtitle);
    }

    @Override
    protected View initBottomView() {
        return null;
    }

    @Override
    protected boolean showLightSwitch() {
        return false;
    }

    @Override
    protected boolean onQRCode(String result) {
        String conformCode = parseConformCode(result);
        // Null (no match) and empty both count as invalid.
        if (TextUtils.isEmpty(conformCode)) {
            ToastUtils.show(R.string.toast_receptionist_course_eliminate_scan_invalid_qr_code);
            restartReader();
        } else {
            confirmCourseEliminate(conformCode);
        }
        // Returns true both when the code is rejected and when it is posted.
        return true;
    }

    /**
     * 教练出示的二维码是带 conformCode 参数的链接，例如 "...?conformCode=ab12&..." 得到 "ab12"
     */
    private String parseConformCode(String result) {
        // find() takes the first occurrence anywhere in the text, and [\w]+ stops at the first
        // character that is not a letter, digit or underscore: "conformCode=ab-12" gives "ab".
        Matcher matcher = Pattern.compile("conformCode=([\\w]+)").matcher(result);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private void confirmCourseEliminate(String conformCode) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("conformCode", conformCode);
        // Both failure arguments use the same toast id.
        postAfterScan(Constant.ROOT_URL + "app/page/ThirdConform/personalTrainerCardReceptionAPI", params,
                R.string.toast_receptionist_course_eliminate_scan_fail, R.string.toast_receptionist_course_eliminate_scan_fail,
                new OnScanPostSuccessListener() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        ToastUtils.show(R.string.toast_receptionist_course_eliminate_scan_success);
                        finish();
                    }
                });
    }
}
