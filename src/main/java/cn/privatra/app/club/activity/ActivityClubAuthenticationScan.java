/*
 * QR code screen for joining a club by its authorization code, which is either taken from a
 * scanned code or typed into the bottom field. Both paths call joinClub, which posts the code and
 * the stored user name to join-club under VOLLEY_TAG while a wait dialog is shown. On success the
 * returned club id is stored and all activities are finished back to the home screen. On failure a
 * toast is shown and the scanner restarts; onDismiss cancels every request carrying the tag.
 */
package cn.privatra.app.club.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivityScan;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * 我的俱乐部-认证-扫码认证
 */
public class ActivityClubAuthenticationScan extends BaseActivityScan implements
        DialogInterface.OnDismissListener {
    /**
     * Tag placed on the join request so onDismiss can cancel it.
     */
    private static final String VOLLEY_TAG = "volley_tag_members_search";

    private EditText etClubCode;
    private TextView tvJoinClub;

    public static void redirectToActivity(Activity activity) {
        Intent intent = new Intent(activity, ActivityClubAuthenticationScan.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void initText(TitleView tvTitle, TextView tvTip) {
        tvTitle.setTitle(R.string.txt_club_authentication_title);
        tvTip.setText(R.string.txt_club_authentication_scan_club_code);
    }

    @Override
    protected View initBottomView() {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.view_club_authentication_scan_bottom, null);
        etClubCode = view.findViewById(R.id.et_club_authentication_bottom);
        tvJoinClub = view.findViewById(R.id.tv_club_authentication_bottom_confirm);
        // Taps reach this class's onClick, which also passes every click to the base class.
        tvJoinClub.setOnClickListener(this);
        return view;
    }

    @Override
    protected boolean showLightSwitch() {
        return true;
    }

    @Override
    protected boolean onQRCode(String result) {
        parserResult(result);
        return true;
    }

    private void parserResult(String result) {
        // Accepts "authCode=" or "auth-code=" followed by word characters and then "&" or the end,
        // e.g. "...?auth-code=AB12&v=1" matches "auth-code=AB12&". An empty value such as
        // "authCode=&" also matches and yields an empty code.
        Pattern pattern = Pattern.compile("((authCode)|(auth-code))=[\\w]*(&|$)");
        Matcher matcher = pattern.matcher(result);
        if (matcher.find()) {
            // From the first match, splitting on "=" gives "AB12&" and splitting that on "&" gives
            // "AB12".
            joinClub(matcher.group().split("=", -1)[1].split("&", -1)[0]);
        } else {
            ToastUtils.show(R.string.toast_club_authentication_not_effective_qr_code);
            // The reader is restarted so the user can scan another code.
            restartReader();
        }
    }

    private void joinClub(String authCode) {
        dialogWait.show();
        // The stored user_name is sent as realname, or an empty string if none is stored.
        String userName = SPUtils.getInstance().getString("user_name", "");
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("realname", userName);
        params.put("authCode", authCode);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/clubs/join-club", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    if (base.cn == 0) {
                        // A missing clubId throws JSONException, which leads to the failure toast
                        // below.
                        int clubId = base.data.getInt("clubId");
                        SPUtils.getInstance().putInt("user_club_id", clubId);
                        ToastUtils.show(R.string.toast_club_authentication_authenticate_success);
                        // Closes every activity back to the home screen, opening it on the default
                        // page (index 0).
                        ActivitiesContainer.getInstance().finishAllActivitiesUntilHome(Constant.HOME_DEFAULT_PAGE_INDEX);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ToastUtils.show(R.string.toast_club_authentication_authenticate_fail);
                restartReader();
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_club_authentication_authenticate_fail);
                restartReader();
            }
        }, VOLLEY_TAG);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == tvJoinClub) {
            String clubCode = etClubCode.getText().toString();
            // Only empty input is rejected; spaces are not trimmed, so "  " is sent as a code.
            if (TextUtils.isEmpty(clubCode)) {
                ToastUtils.show(R.string.toast_club_authentication_input_empty);
            } else {
                joinClub(clubCode);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancels every request tagged VOLLEY_TAG, including a join still in progress.
        mQueue.cancelAll(VOLLEY_TAG);
    }
}
