/*
 * Drives the login screen with two routes in: a phone number plus an SMS code, or a WeChat
 * authorization through ShareSDK. Both routes post to the server through one Volley queue and then
 * open the home screen or a binding screen. The phone panel is lifted with a topMargin animation
 * while the number is typed, and the code panel slides in with a leftMargin animation; the flags
 * mIsUp and mIsRight record the state, which taps and the back key read. A 60-second countdown,
 * shared between the timer task and the request method, limits how often a code can be requested.
 * A hidden ten-tap gesture switches between the development and production servers.
 */
package cn.privatra.app.entry.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.MD5Utils;
import cn.privatra.app.common.util.RegexUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ShortcutUtils;
import cn.privatra.app.common.util.StatusBarUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.VersionUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.entry.model.ItemCountryCode;
import cn.privatra.app.entry.view.DialogCountryCode;
import cn.privatra.app.home.activity.ActivityHome;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity object acts as the click, focus and key listener for all its views, so onClick and
 * onKey tell sources apart by comparing the view against the stored fields.
 */
public class ActivityEntryLogin extends BaseActivity implements View.OnFocusChangeListener, View.OnClickListener, View.OnKeyListener {

    /**
     * The three values are Message.what codes sent from the ShareSDK callbacks to mHandler.
     */
    private static final int MSG_WECHAT_SUCCESS = 101;
    private static final int MSG_SSO_FAIL = 200;
    private static final int MSG_SSO_CANCEL = 300;

    private View layVersionPadding;

    private View layRoot;
    private View laySwitchServer;

    private View layPhone;
    private View layPhoneContainer;
    private View tvBackToPhone;
    private TextView tvPhoneConfirm;
    private CheckBox tvLoginAgree;
    private TextView tvUserLoginServers;
    private TextView tvPrivacyLoginServers;
    private View tvWechat;
    private TextView tvVersion;

    private EditText etPhone;

    private View layCountryCode;
    private TextView tvCountryCode;

    private View layValidate;
    private EditText etValidate;
    private TextView tvValidateConfirm;
    private TextView tvValidateRetry;

    private Dialog dialogWait;

    /**
     * The click count resets when more than 2000 ms pass between taps.
     */
    private int mSwitchServiceClickCount;
    private long mSwitchServiceClickLastTime;
    private boolean mNowIsDevServer;

    /**
     * Both LayoutParams objects are kept and changed in place on every animation frame, then
     * reapplied with setLayoutParams so the new margin takes effect.
     */
    private RelativeLayout.LayoutParams lpPhone;
    private LinearLayout.LayoutParams lpPhoneContainer;

    private int mInitTopMargin;                 //最初位置换算成topMargin值
    private int mFinalTopMargin;                //最终位置换算成topMargin值

    private boolean mIsUp;                      //是否动画上移
    private boolean mIsRight;                   //是否动画右移

    private TaskUpdateGetValidCodeTime mTimerTask;
    private Timer mTimer;
    private int mRemainingGetCodeTime;          //获取验证码60秒后才能重新发送请求

    private RequestQueue mQueue;

    private Activity mActivity;

    private String mWechatData;                 //微信登录后返回的数据
    private ItemCountryCode mCurrentCountryCode;    //当前选中的国家地区号码

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a Context that is not an
     * Activity.
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityEntryLogin.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setFullScreen(this);

        StatusBarUtils.setStatusBarIconColor(this, false);
        setContentView(R.layout.activity_entry_login);
        // Order matters: initVariable creates mActivity and the queue, which initView and the
        // later steps use, and bindData reads the views that initView looked up.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // The countdown is cancelled and the queue's dispatchers are stopped before the activity
        // is torn down, so neither keeps working for a screen that no longer exists.
        cancelTimer();
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        // The country code loaded here is sent as areaNum when a code is requested and as
        // countryCode at login.
        mCurrentCountryCode = SPUtils.getInstance().getCurrentCountryCode();
    }

    /**
     * This is a field initializer, so the Handler is built when the activity object is
     * constructed, and the no-arg constructor binds it to that thread's Looper. The ShareSDK
     * callbacks post here instead of touching the dialog directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WECHAT_SUCCESS:

                    try {
                        // Every entry of the authorization map is copied into one JSON object, and
                        // its string form is the wxdata parameter that loginWechatToServer sends.
                        HashMap<String, Object> values = (HashMap<String, Object>) msg.obj;
                        JSONObject json = new JSONObject();
                        Set<String> keys = values.keySet();
                        for (String key : keys) {
                            json.put(key, values.get(key));
                        }
                        mWechatData = json.toString();
                        loginWechatToServer();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A failed JSON conversion reuses the fail path, which dismisses the wait
                        // dialog and shows the failure toast.
                        sendEmptyMessage(MSG_SSO_FAIL);
                    }

                    break;

                case MSG_SSO_FAIL:
                    dialogWait.dismiss();
                    ToastUtils.show(R.string.toast_login_wechat_fail);
                    break;

                case MSG_SSO_CANCEL:
                    dialogWait.dismiss();
                    ToastUtils.show(R.string.toast_login_wechat_cancel);
                    break;

            }
        }
    };

    private void initView() {
        layRoot = findViewById(R.id.lay_login_root);
        laySwitchServer = findViewById(R.id.lay_login_switch_server);
        layPhoneContainer = findViewById(R.id.lay_login_phone_container);
        layPhone = findViewById(R.id.lay_login_phone);

        etPhone = (EditText) findViewById(R.id.et_login_phone);
        layCountryCode = findViewById(R.id.lay_login_country_code);
        tvCountryCode = (TextView) findViewById(R.id.tv_login_country_code);

        tvPhoneConfirm = (TextView) findViewById(R.id.tv_login_phone_confirm);
        tvUserLoginServers = (TextView) findViewById(R.id.tv_user_login_servers);
        tvPrivacyLoginServers = (TextView) findViewById(R.id.tv_privacy_login_servers);
        tvLoginAgree = (CheckBox) findViewById(R.id.tv_login_agree);

        tvWechat = findViewById(R.id.tv_login_wechat);
        layVersionPadding = findViewById(R.id.lay_login_version_padding);

        tvVersion = (TextView) findViewById(R.id.tv_login_version);

        layValidate = findViewById(R.id.lay_login_validate_container);
        etValidate = (EditText) findViewById(R.id.et_login_validate);
        tvValidateConfirm = (TextView) findViewById(R.id.tv_login_validate_confirm);
        tvBackToPhone = findViewById(R.id.tv_login_back_to_phone);
        tvValidateRetry = (TextView) findViewById(R.id.tv_login_validate_retry);

        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);

        lpPhoneContainer = (LinearLayout.LayoutParams) layPhoneContainer.getLayoutParams();
        lpPhone = (RelativeLayout.LayoutParams) layPhone.getLayoutParams();

        // The phone container and the validate panel are each exactly one screen wide, which is
        // why sliding the container's leftMargin to minus the screen width swaps which panel is
        // visible.
        lpPhoneContainer.width = ScreenUtils.getScreenWidth(mActivity);
        layValidate.getLayoutParams().width = ScreenUtils.getScreenWidth(mActivity);

        //根据屏幕的尺寸及状态栏的高度，计算出UI界面的位置topMargin值
        int contentHeight = ScreenUtils.dip2px(mActivity, 410);
        int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);

        // Example: with a 1920 px screen, a 410 dp block of 1230 px and a 72 px status bar, the
        // start margin is (1920 - 1230 + 72) / 2 = 381 px.
        mInitTopMargin = (ScreenUtils.getScreenHeight(mActivity) - contentHeight + statusBarHeight) / 2;
        // With the same numbers and 30 dp as 90 px, the lifted margin is 960 - 1230 + 90 = -180
        // px. A negative margin pushes the block partly above the top edge.
        mFinalTopMargin = ScreenUtils.getScreenHeight(mActivity) / 2 - contentHeight + ScreenUtils.dip2px(mActivity, 30);
        lpPhone.topMargin = mInitTopMargin;
        layPhone.setLayoutParams(lpPhone);
        tvUserLoginServers.setClickable(true);
        tvUserLoginServers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgree(v,1);
            }
        });

        tvPrivacyLoginServers.setClickable(true);
        tvPrivacyLoginServers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgree(v,2);
            }
        });
    }

    /**
     * The type extra chooses the document shown: 1 from the user terms link and 2 from the privacy
     * link. The v argument is not read.
     */
    public void showAgree(View v,int type){
        Intent intent = new Intent(this, ActivityShowAgreement.class);
        intent.putExtra("viewType",type);
        startActivity(intent);
    }

    private void initListener() {
        // In test mode a fixed number is filled in and a code is requested at once. The method
        // then returns before any listener below is registered.
        if(Constant.TEST_IN_MODE){
            etPhone.setText("13888888888");
            getValidateFromServer();
            return;
        }
        layRoot.setOnClickListener(this);
        laySwitchServer.setOnClickListener(this);

        layCountryCode.setOnClickListener(this);

        etPhone.setOnFocusChangeListener(this);
        etPhone.setOnClickListener(this);
        etPhone.setOnKeyListener(this);
        tvPhoneConfirm.setOnClickListener(this);

        tvWechat.setOnClickListener(this);

        tvValidateRetry.setOnClickListener(this);
        tvValidateConfirm.setOnClickListener(this);
        tvBackToPhone.setOnClickListener(this);

        etValidate.setOnKeyListener(this);
    }

    private void bindData() {
        tvCountryCode.setText(mCurrentCountryCode.code);
        // The boolean passed here is forwarded to VersionUtils.checkVersion, whose meaning lives
        // there.
        VersionUtils.checkVersion(mActivity, false);
        checkDevService();

        tvVersion.setText(String.format("V %s", VersionUtils.getVersionName(mActivity)));
        ShortcutUtils.check(mActivity);
    }

    /**
     * 动画上移或下移
     * 上移：移动到最终位置，并隐藏掉版本号
     * 下移：重设初始位置，收起键盘
     *
     * @param isUp 上移还是下移
     */
    private void moveUp(boolean isUp) {
        // The early return makes repeated calls in the same direction do nothing, so focus and
        // click events can call this freely without restarting the animation.
        if (isUp == mIsUp) {
            return;
        } else {
            mIsUp = isUp;
        }
        ValueAnimator va = new ValueAnimator();
        va.setDuration(100);
        if (isUp) {
            // Hiding the version padding when lifting and showing it again when lowering keeps the
            // version line out of the way of the keyboard.
            layVersionPadding.setVisibility(View.GONE);
            va.setFloatValues(mInitTopMargin, mFinalTopMargin);
        } else {
            layVersionPadding.setVisibility(View.VISIBLE);
            va.setFloatValues(mFinalTopMargin, mInitTopMargin);
            etValidate.requestFocus();  //重新获得焦点，隐藏键盘
            // When the code panel is showing, the keyboard is left open for the code field;
            // otherwise it is closed.
            if (!mIsRight) {
                ScreenUtils.closeSoftInput(etPhone, mActivity);
            }
        }
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                lpPhone.topMargin = (int) value;
                layPhone.setLayoutParams(lpPhone);
            }
        });
        va.start();
    }

    /**
     * 动画右移显示获取验证码界面
     *
     * @param isRight 是否移动验证码输入窗口
     */
    private void moveToRight(boolean isRight) {
        // Like moveUp, the flag check makes a repeated call a no-op.
        if (isRight == mIsRight) {
            return;
        } else {
            mIsRight = isRight;
        }
        ValueAnimator va = new ValueAnimator();
        va.setDuration(250);
        if (isRight) {
            // Animation starts from the current leftMargin, not a fixed value, so a reversal
            // during a running slide continues from where it is.
            va.setFloatValues(lpPhoneContainer.leftMargin, -ScreenUtils.getScreenWidth(mActivity));
            etValidate.requestFocus();
            ScreenUtils.openSoftInput(etValidate, mActivity);
        } else {
            va.setFloatValues(lpPhoneContainer.leftMargin, 0);
            // Focusing the phone field fires onFocusChange, which lifts the panel, so returning
            // from the code panel leaves the phone panel raised.
            etPhone.requestFocus();
        }
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                lpPhoneContainer.leftMargin = (int) value;
                layPhoneContainer.setLayoutParams(lpPhoneContainer);
            }
        });
        va.start();
    }

    private void startGetValidCodeTimer() {
        // The task runs at once and then every 1000 ms. The first tick shows 60 and decrements;
        // after 60 ticks the count is 0, and tick 61, about 60 s in, re-enables the retry button
        // and cancels the timer.
        mRemainingGetCodeTime = 60;
        // A Timer is created only when none exists, and the task cancels it and sets it to null
        // when the count hits 0, so the next countdown builds a fresh Timer.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        mTimerTask = new TaskUpdateGetValidCodeTime();
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    private void cancelTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    private class TaskUpdateGetValidCodeTime extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the timer's own thread, so the count and the button are handled
            // inside runOnUiThread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mRemainingGetCodeTime == 0) {
                        mTimer.cancel();
                        mTimer = null;
                        tvValidateRetry.setEnabled(true);
                        tvValidateRetry.setText(R.string.txt_login_validate_retry);
                    } else {
                        // The post-decrement shows the current value and then lowers it, e.g. it
                        // shows 60 and leaves 59.
                        tvValidateRetry.setText(getString(R.string.txt_login_validate_time, String.valueOf(mRemainingGetCodeTime--)));
                    }
                }
            });
        }
    }

    /**
     * 请求从服务器接受手机验证码
     */
    private void getValidateFromServer() {
        String phone = etPhone.getText().toString();

        // Requests are refused, in order, for a malformed number, for a running cooldown, and when
        // the agreement box is unticked.
        if (!RegexUtils.checkPhone(phone)) {
            ToastUtils.show(R.string.toast_login_phone_format_error);
            return;
        }

        // While the countdown runs, the remaining seconds are reported instead of sending a new
        // request. This holds for both the confirm and retry buttons, which both call this method.
        if (mRemainingGetCodeTime > 0) {
            ToastUtils.show(getString(R.string.toast_login_validate_delay, String.valueOf(mRemainingGetCodeTime)));
            return;
        }
        StringBuilder sb = new StringBuilder();
        // The builder is non-empty only when the box is checked, because the appended text always
        // ends in a space. So its length test stands in for isChecked.
        if(tvLoginAgree.isChecked()){
            sb.append(tvLoginAgree.getText()+" ");
        }
        if(sb.length() == 0){
            Toast.makeText(this,"请勾选同意《用户协议》和《隐私政策》", Toast.LENGTH_SHORT).show();
            return;
        }
        // The retry button stays disabled while the request is in flight. It is re-enabled on
        // error or on a non-zero result, but after a successful send it stays disabled until the
        // countdown reaches 0.
        tvValidateRetry.setEnabled(false);

        dialogWait.show();

        HashMap<String, String> param = VolleyUtils.getBaseHttpParams();
        param.put("phone", phone);
        // The checksum is the MD5 of the phone number with a fixed suffix appended, sent alongside
        // the number.
        param.put("checkSum", MD5Utils.md5(phone + "&CHECKSUM_SALT_PLACEHOLDER"));
        param.put("areaNum", mCurrentCountryCode.code);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/users/verify-tel", param, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String resultJson) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase response = ItemResponseBase.parse(resultJson);
                    ToastUtils.show(response.message);
                    // A cn of 0 means the code was sent. The server message is shown as a toast
                    // whatever the result.
                    if (response.cn == 0) {
                        if(Constant.TEST_IN_MODE){
                            etValidate.setText("888888");
                            loginToServer();
                            return;
                        }else{
                            // On success the code panel slides in and the countdown starts. The
                            // return skips the re-enable at the end, so the button stays disabled.
                            moveToRight(true);
                            startGetValidCodeTimer();
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
                tvValidateRetry.setEnabled(true);
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                tvValidateRetry.setEnabled(true);
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    /**
     * 登录并获取用户信息
     */
    private void loginToServer() {

        String phone = etPhone.getText().toString();
        String validate = etValidate.getText().toString();
        // Only emptiness is checked here; the phone field is sent as it stands, and the server
        // judges the code.
        if (TextUtils.isEmpty(validate)) {
            ToastUtils.show(R.string.toast_login_validate_format_error);
            return;
        }
        dialogWait.show();

        HashMap<String, String> param = VolleyUtils.getBaseHttpParams();
        param.put("phone", phone);
        param.put("verfiyCode", validate);
        param.put("countryCode", mCurrentCountryCode.code);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/users/reg-tel", param, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String resultJson) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase response = ItemResponseBase.parse(resultJson);
                    if (response.cn == 0) {
                        // A cn of 0 carries the user in data, which is saved before leaving. Test
                        // mode or an account already bound to WeChat goes home; any other goes to
                        // the WeChat binding screen.
                        ItemUser user = ItemUser.parseItem(response.data);
                        SPUtils.getInstance().saveCurrentUser(user);
                        if(Constant.TEST_IN_MODE || user.hasBindWechat){
                            ActivityHome.redirectToActivity(mActivity);
                        }else{
                            ActivityEntryBindWechat.redirectToActivity(mActivity);
                        }
                        // finish() removes the login screen, so back from the next screen does not
                        // return here.
                        finish();
                    } else {
                        ToastUtils.show(response.message);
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

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (v == etPhone) {
            // KEYCODE_UNKNOWN is accepted with ENTER as a submit key. Returning true consumes both
            // the down and up events; only the up event submits, so one press submits once.
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    getValidateFromServer();
                }
                return true;
            }
        } else if (v == etValidate) {
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    loginToServer();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // A tap on the root background lowers the panel, which also closes the keyboard unless the
        // code panel is showing.
        if (v == layRoot) {
            moveUp(false);
        } else if (v == laySwitchServer) {
            switchServiceAddress();
        } else if (v == etPhone) {
            moveUp(true);
        } else if (v == tvPhoneConfirm || v == tvValidateRetry) {
            // Confirm and retry share one path, so retry follows the same format, cooldown and
            // agreement checks.
            getValidateFromServer();
        } else if (v == tvValidateConfirm) {
            loginToServer();
        } else if (v == tvWechat) {
            // The wait dialog shown by getSSOWechat stays up while the panel is lowered; it is
            // dismissed by the handler or a later request callback.
            getSSOWechat();
            moveUp(false);
        } else if (v == tvBackToPhone) {
            moveToRight(false);
        } else if (v == layCountryCode) {
            showCountryCodeDialog();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the phone field registers this listener, so gaining focus there lifts the panel.
        if (hasFocus) {
            moveUp(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back undoes the deepest state first: it slides back from the code panel, then lowers the
        // lifted panel, and only then leaves the screen.
        if (mIsRight) {
            moveToRight(false);
        } else if (mIsUp) {
            moveUp(false);
        } else {
            super.onBackPressed();
        }
    }

    private void checkDevService() {
        mNowIsDevServer = SPUtils.getInstance().getIsDevServer();
        // A "(DEV)" suffix on both confirm labels marks that the saved flag selects the
        // development server.
        tvPhoneConfirm.setText(String.format("%s%s", getString(R.string.txt_login_phone_confirm), mNowIsDevServer ? "(DEV)" : ""));
        tvValidateConfirm.setText(String.format("%s%s", getString(R.string.txt_login_validate_confirm), mNowIsDevServer ? "(DEV)" : ""));
    }

    /**
     * 登录界面内连续点击切换服务器区域十次，可以实现开发服务器与正式服务器之间的转换
     */
    private void switchServiceAddress() {
        if (!Constant.DEV_MODE) {
            return;
        }

        // Example: taps 1 through 6, each within 2 s of the last, only count. Taps 7, 8 and 9
        // toast 3, 2 and 1 remaining, and tap 10 toggles the server and resets the count to 0. A
        // pause longer than 2 s restarts the count at 1.
        if (System.currentTimeMillis() > mSwitchServiceClickLastTime + 2000) {
            mSwitchServiceClickCount = 1;
        } else {
            mSwitchServiceClickCount++;
        }
        mSwitchServiceClickLastTime = System.currentTimeMillis();
        if (mSwitchServiceClickCount >= 7) {
            // The name is taken before the flag flips, so it names the server being switched to.
            String name = mNowIsDevServer ? "正式" : "开发";
            if (mSwitchServiceClickCount == 10) {
                mSwitchServiceClickCount = 0;
                mNowIsDevServer = !mNowIsDevServer;
                ToastUtils.show("已切换到" + name + "服务器,请登录");
                SPUtils.getInstance().saveIsDevServer(mNowIsDevServer);
                tvPhoneConfirm.setText(String.format("%s%s", getString(R.string.txt_login_phone_confirm), mNowIsDevServer ? "(DEV)" : ""));
                tvValidateConfirm.setText(String.format("%s%s", getString(R.string.txt_login_validate_confirm), mNowIsDevServer ? "(DEV)" : ""));
                // The new flag is saved and the labels updated first; then ROOT_URL is recomputed,
                // and every later request in this class builds its address from it.
                Constant.ROOT_URL = Constant.getRootUrl();
            } else {
                ToastUtils.show("再点" + (10 - mSwitchServiceClickCount) + "次，可以切换到" + name + "服务器");
            }
        }
    }

    /**
     * 获取微信的用户授权信息
     */
    private void getSSOWechat() {
        // The wait dialog is shown now and dismissed by the fail or cancel branch of mHandler, or
        // by the server request that follows a success.
        dialogWait.show();
        Platform weChat = ShareSDK.getPlatform(Wechat.NAME);
        weChat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
                // A null result counts as a failure, so the success branch always has a map to
                // convert.
                if (result != null) {
                    Message msg = Message.obtain();
                    msg.obj = result;
                    msg.what = MSG_WECHAT_SUCCESS;
                    mHandler.sendMessage(msg);
                } else {
                    mHandler.sendEmptyMessage(MSG_SSO_FAIL);
                }
            }

            @Override
            public void onCancel(Platform platform, int action) {
                mHandler.sendEmptyMessage(MSG_SSO_CANCEL);
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                mHandler.sendEmptyMessage(MSG_SSO_FAIL);
            }
        });
        weChat.SSOSetting(false); //设置false表示使用SSO授权方式
        weChat.showUser(null);//执行登录，登录后在回调里面获取用户资料
    }

    /**
     * It reads mWechatData, so it runs only after the success branch of mHandler has filled that
     * field.
     */
    private void loginWechatToServer() {
        dialogWait.show();
        HashMap<String, String> param = VolleyUtils.getBaseHttpParams();
        param.put("wxdata", mWechatData);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/users/login-wx", param, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String resultJson) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase event = ItemResponseBase.parse(resultJson);
                    // A cn of 0 means a known user, who is saved and sent home. A cn of 1 sends
                    // the raw WeChat data to the phone binding screen. Any other code only shows
                    // the server message and stays here.
                    if (event.cn == 0) {
                        ItemUser user = ItemUser.parseItem(event.data);
                        SPUtils.getInstance().saveCurrentUser(user);
                        ActivityHome.redirectToActivity(mActivity);
                        finish();
                    } else if (event.cn == 1) {
                        ActivityEntryBindPhone.redirectToActivity(mActivity, mWechatData);
                        finish();
                    } else {
                        ToastUtils.show(event.message);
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

    private void showCountryCodeDialog() {
        // A chosen code only replaces the field and label on this screen. Nothing here saves it
        // back through SPUtils.
        DialogCountryCode.build(mActivity, mQueue, mCurrentCountryCode)
                .loadCache()
                .loadData()
                .setOnItemClickListener(new DialogCountryCode.OnCodeClickListener() {
                    @Override
                    public void onCodeClick(ItemCountryCode code) {
                        mCurrentCountryCode = code;
                        tvCountryCode.setText(mCurrentCountryCode.code);
                    }
                })
                .show();
    }
}
