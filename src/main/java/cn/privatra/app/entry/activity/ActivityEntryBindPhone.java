/*
 * Binds a phone number to the sign-in data string passed in the intent. The user first requests an
 * SMS code from verify-tel; a success reply starts a 60-second countdown on the code button, which
 * blocks further requests. The user then submits phone, code, the passed data and the selected
 * country code to reg-tel. A success reply is parsed into a user, stored through SPUtils as the
 * current user, and the home page is opened. The country code starts from the saved preference and
 * can be changed in a dialog, and both requests send it as areaNum. The activity cancels its
 * countdown task and stops its own Volley queue in onDestroy.
 */
package cn.privatra.app.entry.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.MD5Utils;
import cn.privatra.app.common.util.RegexUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.entry.model.ItemCountryCode;
import cn.privatra.app.entry.view.DialogCountryCode;
import cn.privatra.app.home.activity.ActivityHome;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class ActivityEntryBindPhone extends BaseActivity implements
        View.OnClickListener, View.OnKeyListener {
    /**
     * Key for the string that loginToServer sends as "wxdata".
     */
    private static final String INTENT_WECHAT_DATA = "intent_wechat_data";

    private Activity mActivity;
    /**
     * Created for this activity in initVariable, used by both requests and the country code
     * dialog, and stopped in onDestroy.
     */
    private RequestQueue mQueue;

    private View layBack;
    private View layCountryCode;
    private TextView tvCountryCode;
    private EditText etPhone;
    private TextView tvValidate;
    private EditText etValidate;
    private View tvConfirm;
    private Dialog dialogWait;

    /**
     * Starts from the saved preference and is replaced by a dialog choice; its code is sent as
     * areaNum by both requests.
     */
    private ItemCountryCode mCurrentCountryCode;
    private String mWechatData;

    /**
     * 剩余发送验证码时间
     */
    private int mRemainingGetCodeTime;
    /**
     * Created lazily and set to null when the countdown ends, because a cancelled Timer cannot
     * schedule again.
     */
    private Timer mTimer;
    private TaskUpdateGetValidCodeTime mTimerTask;

    public static void redirectToActivity(Context context, String wechatData) {
        Intent intent = new Intent(context, ActivityEntryBindPhone.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_WECHAT_DATA, wechatData);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_bind_phone);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // The countdown task is cancelled first so no further countdown updates are posted.
        cancelTimer();

        mQueue.stop();
        super.onDestroy();
    }

    // Init

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);

        Intent intent = getIntent();
        mWechatData = intent.getStringExtra(INTENT_WECHAT_DATA);

        mCurrentCountryCode = SPUtils.getInstance().getCurrentCountryCode();
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        layCountryCode = findViewById(R.id.lay_bind_phone_country_code);
        tvCountryCode = (TextView) findViewById(R.id.tv_bind_phone_country_code);
        etPhone = (EditText) findViewById(R.id.et_bind_phone_phone);
        tvValidate = (TextView) findViewById(R.id.tv_bind_phone_get_validate);
        etValidate = (EditText) findViewById(R.id.et_bind_phone_validate);
        tvConfirm = findViewById(R.id.tv_entry_bind_phone_confirm);

        // A single wait dialog is reused by both requests and dismissed in every response path.
        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layCountryCode.setOnClickListener(this);
        etValidate.setOnKeyListener(this);
        tvValidate.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    private void bindData() {
        tvCountryCode.setText(mCurrentCountryCode.code);

        etPhone.clearFocus();
    }


    private void getValidateFromServer() {
        String phone = etPhone.getText().toString();
        // The format check comes before the countdown check, so a bad number always gets the
        // format message.
        if (!RegexUtils.checkPhone(phone)) {
            ToastUtils.show(R.string.toast_login_phone_format_error);
            return;
        }
        // While the countdown runs, the toast shows the seconds left instead of sending again.
        if (mRemainingGetCodeTime > 0) {
            ToastUtils.show(getString(R.string.toast_login_validate_delay,
                    String.valueOf(mRemainingGetCodeTime)));
            return;
        }

        // Disabled while the request is in flight. It is re-enabled on a network error, a parse
        // error or a non-zero cn, but after success it stays disabled until the countdown
        // finishes.
        tvValidate.setEnabled(false);
        dialogWait.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("phone", phone);
        // The checksum is the MD5 of the phone number with a fixed string appended after "&".
        params.put("checkSum", MD5Utils.md5(phone + "&CHECKSUM_SALT_PLACEHOLDER"));
        params.put("areaNum", mCurrentCountryCode.code);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/users/verify-tel", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    // The server message is shown whatever cn is; cn == 0 marks success.
                    ToastUtils.show(base.message);
                    if (base.cn == 0) {
                        startGetValidCodeTimer();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
                tvValidate.setEnabled(true);
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                tvValidate.setEnabled(true);
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    private void loginToServer() {
        //check phone number
        String phone = etPhone.getText().toString();
        if (!RegexUtils.checkPhone(phone)) {
            ToastUtils.show(R.string.toast_login_phone_format_error);
            return;
        }
        String validate = etValidate.getText().toString();
        // Only emptiness is checked here; the code itself is judged by the server.
        if (TextUtils.isEmpty(validate)) {
            ToastUtils.show(R.string.toast_login_validate_format_error);
            return;
        }
        dialogWait.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("phone", phone);
        params.put("verfiyCode", validate);
        params.put("wxdata", mWechatData);
        params.put("areaNum", mCurrentCountryCode.code);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/users/reg-tel", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    // On success the returned data is saved as the current user before home is
                    // opened and this screen closes. Any other cn shows the server message and
                    // leaves the form open for another try.
                    if (base.cn == 0) {
                        ItemUser item = ItemUser.parseItem(base.data);
                        SPUtils.getInstance().saveCurrentUser(item);

                        ActivityHome.redirectToActivity(mActivity);
                        finish();
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    // 获取短信验证码计时器
    private void startGetValidCodeTimer() {
        // Example: the first run fires at once, shows 60 and lowers the count; the run at about 59
        // s shows 1 and leaves 0. The run at about 60 s resets the button, so the wait lasts about
        // 60 seconds.
        mRemainingGetCodeTime = 60;
        if (mTimer == null) {
            mTimer = new Timer();
        }
        mTimerTask = new TaskUpdateGetValidCodeTime();
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    /**
     * Cancels only the task; mTimer is left in place and reused by the next start.
     */
    private void cancelTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    private class TaskUpdateGetValidCodeTime extends TimerTask {
        @Override
        public void run() {
            // The timer thread only posts the work, so the count and the views are read and
            // changed on the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // At zero the whole Timer is cancelled and dropped, and the button is
                    // re-enabled with its default text.
                    if (mRemainingGetCodeTime == 0) {
                        mTimer.cancel();
                        mTimer = null;
                        tvValidate.setEnabled(true);
                        tvValidate.setText(R.string.txt_bind_phone_validate_get);
                    } else {
                        // The post-decrement shows the current value and then lowers it for the
                        // next second.
                        tvValidate.setText(getString(R.string.txt_bind_phone_validate_time,
                                String.valueOf(mRemainingGetCodeTime--)));
                    }
                }
            });
        }
    }

    private void showCountryCodeDialog() {
        // The chosen item replaces mCurrentCountryCode and its label, so the next request sends
        // the new areaNum.
        DialogCountryCode
                .build(mActivity, mQueue, mCurrentCountryCode)
                .loadCache()
                .loadData()
                .setOnItemClickListener(new DialogCountryCode.OnCodeClickListener() {
                    @Override
                    public void onCodeClick(ItemCountryCode item) {
                        mCurrentCountryCode = item;
                        tvCountryCode.setText(item.code);
                    }
                })
                .show();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Attached to the code field. Enter, or a key reported as KEYCODE_UNKNOWN, submits on
        // key-up only, so one press sends one request. Both actions of these keys are consumed,
        // and other keys pass through.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_UNKNOWN:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    loginToServer();
                }
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Back in the title bar starts the login screen and closes this one, the same as
        // onBackPressed.
        if (v == layBack) {
            ActivityEntryLogin.redirectToActivity(mActivity);
            finish();
        } else if (v == tvValidate) {
            getValidateFromServer();
        } else if (v == tvConfirm) {
            loginToServer();
        } else if (v == layCountryCode) {
            showCountryCodeDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // The login screen is started before the default handling finishes this activity.
        ActivityEntryLogin.redirectToActivity(mActivity);
        super.onBackPressed();
    }
}
