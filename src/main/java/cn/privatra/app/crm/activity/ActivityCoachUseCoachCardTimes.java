/*
 * Shows a coach a QR confirmation code for using up a personal-training card session, and follows
 * the confirmation as it progresses. onCreate builds the views and posts the card request. The
 * handler message for that request draws the club name, the QR bitmap built from the returned url
 * and the wait text for the operation type, then swaps the loading spinner for the code. From
 * onResume until onStop, a Handler loop asks the server for the status of the code, first at once
 * and then about every 3000 ms, and redraws the student and receptionist panels. Network callbacks
 * report back as Handler messages, and mCode, mType and mStatus are the state shared by the load,
 * the poll and the exit check.
 */
package cn.privatra.app.crm.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.qrcodereaderview.QRCodeCreator;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>ClassName: cn.privatra.app.crm.activity.ActivityCoachUseCoachCardTimes</p>
 * <p>Description: 私教课消课（私教操作）</p>
 */
public class ActivityCoachUseCoachCardTimes extends BaseActivity implements View.OnClickListener {

    /**界面控件*/
    private View ivBack;
    private TextView tvClubName;
    private ImageView ivCode, ivSuccess, ivRefresh;
    private TextView tvTips, tvStatus;
    /**
     * Wait panel made visible by refreshBaseStatus and hidden once a poll reports the student,
     * when layStudent and possibly layReceptionist take its place.
     */
    private View layWait;
    private TextView tvWait;
    private View layStudent;
    private ImageView ivStudent;
    private TextView tvStudent, tvCardName;
    private View layReceptionist;
    private ImageView ivReceptionist;
    private TextView tvReceptionist;

    /**全局变量*/
    private Activity mActivity;
    private RequestQueue mQueue;
    /**
     * Created on the first load and reused afterwards; stopRefreshAnim ends it, so a retry
     * restarts the same animator.
     */
    private ObjectAnimator mRefreshAnim;//刷新动画
    /**
     * Built lazily by showQuitConfirmDialog and kept for later exits, so the dialog object is only
     * created once.
     */
    private Dialog dialogQuitConfirm;//退出并放弃业务提示框

    /**数据变量*/
    private int mType;//操作类型：2/次数（不需要前台确认）；3/段位（需要前台确认）
    private String mCodeUrl;//确认码链接
    private String mClubName;//当前会所
    private String mCardName;//可上课私教课
    /**
     * Sent as conformCode when polling; while it is empty the poll only reschedules itself.
     */
    private String mCode;//确认码
    private String mStudentName, mStudentAvatar;//学员信息
    private String mReceptionistName, mReceptionistAvatar;//前台信息
    /**
     * Rebuilt on each parsed poll response and 0 by default, so finish closes the screen normally
     * until a poll reports the student.
     */
    private int mStatus;//推送状态：0/等待学员确认；1/学员已确认；2/前台已确认

    /**静态常量*/
    private final int MSG_GET_DATA_SUCCESS = 1001;//数据加载成功
    private final int MSG_GET_DATA_FAIL = 1002;//数据加载失败
    private final int MSG_GET_PUSH_MESSAGE = 1003;//获取推送转态
    private final int MSG_GET_PUSH_DATA_SUCCESS = 1004;//获取推送转态成功
    /**
     * Passed only to the polling request, so cancelAll in onStop targets polls; the card load is
     * posted without this tag argument.
     */
    private final String VOLLEY_TAG = "get_use_coach_card_push_message";//Volley请求TAG

    /**
     * 启动当前Activity的简便方法
     *
     * @param context Context
     */
    public static void redirectToActivity(Context context) {
        // FLAG_ACTIVITY_NEW_TASK lets the caller pass a non-Activity Context, such as an
        // application or service context.
        Intent intent = new Intent(context, ActivityCoachUseCoachCardTimes.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

//====================================================================================================
//
//                                      Activity & Callback
//
//====================================================================================================

    /**
     * 初始化相关
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_use_coach_card_times);
        // initVariable must run first, because initView needs mActivity for screen measurement and
        // bindData needs mQueue for its request.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    /**
     * 开始轮询推送状态
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Starts the poll loop at once; each cycle posts the next one after 3000 ms, so calling
        // this on every resume restarts the polling that onStop cleared.
        mHandler.sendEmptyMessage(MSG_GET_PUSH_MESSAGE);
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue ends its dispatch threads; tagged polls were already cancelled in
        // onStop.
        mQueue.stop();
        super.onDestroy();
    }

    /**
     * 停止轮询推送状态
     */
    @Override
    protected void onStop() {
        // Both the in-flight poll and the queued next poll are removed; otherwise a late response
        // or message would restart the loop while the screen is not visible.
        mQueue.cancelAll(VOLLEY_TAG);
        mHandler.removeMessages(MSG_GET_PUSH_MESSAGE);
        super.onStop();
    }

//====================================================================================================
//
//                                      初始化相关
//
//====================================================================================================

    /**
     * 初始化全局变量
     */
    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        //界面标题
        TitleView layTitle = (TitleView)findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        tvClubName = (TextView)findViewById(R.id.tv_use_times_club_name);

        //二维码
        ivCode = (ImageView)findViewById(R.id.iv_use_times_code);
        ivSuccess = (ImageView)findViewById(R.id.iv_use_times_success);
        ivRefresh = (ImageView)findViewById(R.id.iv_use_times_refresh);
        tvTips = (TextView)findViewById(R.id.tv_use_times_tips);
        tvStatus = (TextView)findViewById(R.id.tv_use_times_status);
        tvStatus.setEnabled(false);

        //等待状态
        layWait = findViewById(R.id.lay_use_times_wait);
        tvWait = (TextView)findViewById(R.id.tv_use_times_wait);

        //学员信息
        layStudent = findViewById(R.id.lay_use_times_student);
        ivStudent = (ImageView)findViewById(R.id.iv_use_times_student);
        tvStudent = (TextView)findViewById(R.id.tv_use_times_student);
        tvCardName = (TextView)findViewById(R.id.tv_use_times_card_name);

        //前台信息
        layReceptionist = findViewById(R.id.lay_use_times_receptionist);
        ivReceptionist = (ImageView)findViewById(R.id.iv_use_times_receptionist);
        tvReceptionist = (TextView)findViewById(R.id.tv_use_times_receptionist);

        //动态调整二维码大小
        View layCode = findViewById(R.id.lay_use_times_code);
        LayoutParams params = layCode.getLayoutParams();
        // The params object is changed in place before the first layout pass, making the code area
        // as tall as the screen width minus 40dp, e.g. 1080px - 120px = 960px at density 3.
        params.height = ScreenUtils.getScreenWidth(mActivity) - ScreenUtils.dip2px(mActivity, 40);
    }

    /**
     * 初始化监听器
     */
    private void initListener() {
        // The refresh icon and the status text both retry the load, and stopRefreshAnim enables
        // them only after a failed load.
        ivBack.setOnClickListener(this);
        ivRefresh.setOnClickListener(this);
        tvStatus.setOnClickListener(this);
    }

    /**
     * 绑定数据
     */
    private void bindData() {
        getDataFromServer();
    }

//====================================================================================================
//
//                                  获取并刷新页面数据
//
//====================================================================================================

    /**
     * 获取数据
     */
    private void getDataFromServer() {
        startRefreshAnim();
        String url = Constant.ROOT_URL + "app/page/ThirdConform/personalTrainerCardCoachAPI";
        // No request params are sent; the response supplies the code, its url, the club name and
        // the check type.
        VolleyUtils.post(mQueue, url, null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                    // A cn of 0 is success; any other cn, or any exception while parsing, falls
                    // through to the failure message below.
                    if(itemResponseBase.cn == 0) {
                        parserData(itemResponseBase.data);
                        // Drawing is left to mHandler, which draws the base status before
                        // revealing the code.
                        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        });
    }

    /**
     * 格式化数据
     * @param data JSONObject
     */
    private void parserData(JSONObject data) throws JSONException {
        mCode = JsonParserBase.getString(data, "conformCode");
        mCodeUrl = JsonParserBase.getString(data, "url");
        mClubName = JsonParserBase.getString(data, "clubName");
        mType = JsonParserBase.getInt(data, "checkType");//2/次数（不需要前台确认）；3/段位（需要前台确认）
    }

    /**
     * 刷新静态状态
     */
    private void refreshBaseStatus() {
        // Resets the screen to the waiting state, which also hides student and receptionist panels
        // left over from an earlier code when the user reloads.
        layWait.setVisibility(View.VISIBLE);
        tvClubName.setText(mClubName);

        //二维码
        try {
            // The QR bitmap is half the screen width, e.g. 540px on a 1080px-wide screen; if
            // creation throws, ivCode keeps whatever image it had before.
            int size = ScreenUtils.getScreenWidth(mActivity)/2;
            Bitmap bitmap = QRCodeCreator.createQRCode(mCodeUrl, size);
            ivCode.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(mType == 2) {
            SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.txt_coach_use_coach_card_times_wait_student_confirm));
            // The span indices are fixed character positions in the string resource, so characters
            // 5 and 6 are coloured whatever the text is, and they must stay in sync with the
            // resource.
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#0079ff")), 5, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvWait.setText(builder);
            tvTips.setText(R.string.txt_coach_use_coach_card_times_show_qr_code_please);
        } else if(mType == 3) {
            SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.txt_coach_use_coach_card_times_wait_student_and_receptionist));
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#0079ff")), 5, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The type 3 text gets a second highlight on characters 10 and 11; both ranges must
            // fit inside the resource string or setSpan throws.
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#0079ff")), 10, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvWait.setText(builder);
            tvTips.setText(R.string.txt_coach_use_coach_card_times_show_qr_code_to_student_and_receptionist);
        }
        layStudent.setVisibility(View.GONE);
        layReceptionist.setVisibility(View.GONE);
    }

    /**
     * 开始加载
     */
    private void startRefreshAnim() {
        // Hides the code and tips and disables both retry targets while loading, so further taps
        // cannot start another request during this one.
        ivSuccess.setVisibility(View.GONE);
        ivCode.setVisibility(View.GONE);
        ivRefresh.setVisibility(View.VISIBLE);
        ivRefresh.setEnabled(false);
        tvTips.setVisibility(View.GONE);
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(R.string.txt_coach_use_coach_card_times_loading);
        tvStatus.setEnabled(false);
        // The animator turns ivRefresh once every 1500 ms at constant speed and repeats until it
        // is ended.
        if(mRefreshAnim == null) {
            mRefreshAnim = ObjectAnimator.ofFloat(ivRefresh, "rotation", 0.0F, 360.0F).setDuration(1500);
            mRefreshAnim.setInterpolator(new LinearInterpolator());
            mRefreshAnim.setRepeatMode(ObjectAnimator.RESTART);
            mRefreshAnim.setRepeatCount(ObjectAnimator.INFINITE);
        }
        mRefreshAnim.start();
    }

    /**
     * 加载完成
     * @param isSuccess boolean
     */
    private void stopRefreshAnim(boolean isSuccess) {
        // end() jumps the rotation to 360 degrees, which draws the same as 0, so the icon stops in
        // its starting orientation.
        mRefreshAnim.end();
        ivSuccess.setVisibility(View.GONE);
        if(isSuccess) {
            ivCode.setVisibility(View.VISIBLE);
            ivRefresh.setVisibility(View.GONE);
            ivRefresh.setEnabled(false);
            tvTips.setVisibility(View.VISIBLE);
            tvStatus.setVisibility(View.GONE);
            tvStatus.setEnabled(false);
        } else {
            // On failure the spinner stays on screen but becomes clickable, and the status text
            // becomes a retry prompt; onClick routes both to getDataFromServer.
            ivCode.setVisibility(View.GONE);
            ivRefresh.setVisibility(View.VISIBLE);
            ivRefresh.setEnabled(true);
            tvTips.setVisibility(View.GONE);
            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setEnabled(true);
            tvStatus.setText(R.string.txt_data_loaded_fail_please_click_again);
        }
    }

//====================================================================================================
//
//                                  轮询获取页面回调
//
//====================================================================================================

    /**
     * 获取推送状态
     */
    private void getPushMessageFromServer() {
        // Before the first successful load mCode is still unset, so the loop idles and tries again
        // in 3000 ms instead of sending a request.
        if(TextUtils.isEmpty(mCode)) {
            sendGetPushMessage();
            return;
        }
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("conformCode", mCode);
        String url = Constant.ROOT_URL + "app/page/ThirdConform/ptChkStatus";
        // Tagged with VOLLEY_TAG so that onStop can cancel it.
        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                    if(itemResponseBase.cn == 0) {
                        // Only a cn of 0 updates the state; a missing status object makes
                        // getJSONObject throw a JSONException, which is caught below.
                        parserPushData(itemResponseBase.data.getJSONObject("status"));
                        mHandler.sendEmptyMessage(MSG_GET_PUSH_DATA_SUCCESS);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The next poll is scheduled whether or not the response was parsed, so the loop
                // keeps running while the screen is visible.
                sendGetPushMessage();
            }
            @Override
            public void onError(VolleyError error) {
                sendGetPushMessage();
            }
        }, VOLLEY_TAG);
    }

    /**
     * 格式化推送数据
     * @param data JSONObject
     * @throws JSONException
     */
    private void parserPushData(JSONObject data) throws JSONException {
        // The status comes from which objects are present: userInfo alone gives 1, receptionInfo
        // gives 2 whether or not userInfo is present, and neither leaves 0.
        mStatus = 0;
        if(data.has("userInfo")) {//学员信息
            mStatus = 1;
            JSONObject userInfo = data.getJSONObject("userInfo");
            mStudentName = JsonParserBase.getString(userInfo, "realname");
            mStudentAvatar = JsonParserBase.getString(userInfo, "headimg");
            // The card title is read from PTCard on the status object, beside userInfo rather than
            // inside it.
            JSONObject cardInfo = JsonParserBase.getJSONObject(data, "PTCard");
            mCardName = JsonParserBase.getString(cardInfo, "title");
        }
        if(data.has("receptionInfo")) {//前台信息
            mStatus = 2;
            JSONObject receptionInfo = data.getJSONObject("receptionInfo");
            mReceptionistName = JsonParserBase.getString(receptionInfo, "realname");
            mReceptionistAvatar = JsonParserBase.getString(receptionInfo, "headimg");
        }
    }

    /**
     * 刷新推送状态
     */
    private void refreshPushStatus() {
        // Status 0 changes nothing on screen; status 1 or 2 replaces the wait panel with the
        // student's name, card title and avatar.
        if(mStatus >= 1) {
            layWait.setVisibility(View.GONE);
            layStudent.setVisibility(View.VISIBLE);
            String studentInfo = getString(R.string.txt_coach_use_coach_card_times_student) + mStudentName + getString(R.string.txt_coach_use_coach_card_times_has_confirm);
            SpannableStringBuilder builder = new SpannableStringBuilder(studentInfo);
            // The highlight starts at index 3 and spans the name's length, e.g. a two-character
            // name colours characters 3 and 4, so only the name is coloured when the prefix
            // resource is exactly three characters long.
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#0079ff")), 3, mStudentName.length()+3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvStudent.setText(builder);
            tvCardName.setText(mCardName);
            ImageUtils.loadImage(mActivity, mStudentAvatar, ivStudent, R.drawable.default_student);
            if(mType == 2) {//消课次，学员确认后结束
                ivCode.setVisibility(View.GONE);
                ivSuccess.setVisibility(View.VISIBLE);
            } else {//消课段，学员确认后等待前台确认
                layReceptionist.setVisibility(View.VISIBLE);
                // Student confirmed but receptionist not yet: the receptionist panel is dimmed to
                // 60% opacity and polling goes on, and this same state makes finish ask before
                // leaving.
                if(mStatus == 1) {
                    layReceptionist.setAlpha((float)0.6);
                    SpannableStringBuilder builder1 = new SpannableStringBuilder(getString(R.string.txt_coach_use_coach_card_times_wait_receptionist));
                    builder1.setSpan(new ForegroundColorSpan(Color.parseColor("#0079ff")), 5, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvReceptionist.setText(builder1);
                    sendGetPushMessage();
                } else {
                    // Status 2 completes the flow on screen: the success mark replaces the code,
                    // and the receptionist panel shows at full opacity with the name highlighted
                    // from index 3, as in the student line.
                    ivCode.setVisibility(View.GONE);
                    ivSuccess.setVisibility(View.VISIBLE);
                    layReceptionist.setAlpha((float)1.0);
                    String receptionist = getString(R.string.txt_coach_use_coach_card_times_receptionist) + mReceptionistName + getString(R.string.txt_coach_use_coach_card_times_has_confirm);
                    SpannableStringBuilder builder2 = new SpannableStringBuilder(receptionist);
                    builder2.setSpan(new ForegroundColorSpan(Color.parseColor("#0079ff")), 3, mReceptionistName.length()+3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvReceptionist.setText(builder2);
                    ImageUtils.loadImage(mActivity, mReceptionistAvatar, ivReceptionist, R.drawable.default_student);
                }
            }
        } else {
            sendGetPushMessage();
        }
    }

    /**
     * 延迟发送获取推送数据请求
     */
    private void sendGetPushMessage() {
        // The hasMessages check keeps at most one pending poll, even though the response callback
        // and refreshPushStatus can both ask for one in the same cycle.
        if(!mHandler.hasMessages(MSG_GET_PUSH_MESSAGE)) {
            mHandler.sendEmptyMessageDelayed(MSG_GET_PUSH_MESSAGE, 3000);
        }
    }

//====================================================================================================
//
//                                      UI操作
//
//====================================================================================================

    @Override
    public void onClick(View view) {
        if(view == ivBack) {
            // Goes through the overridden finish, so the quit check also applies to the title back
            // button.
            finish();
        } else if(view == tvStatus || view == ivRefresh) {
            getDataFromServer();
        }
    }

    @Override
    public void onBackPressed() {
        // Calls finish rather than the superclass method, so the back key also passes through the
        // quit check.
        finish();
    }

    /**
     * 关闭页面
     */
    @Override
    public void finish() {
        // Only a type 3 operation that the student has confirmed and the receptionist has not is
        // guarded; at status 0 or 2, or for any other type, the screen closes at once.
        if(mStatus == 1 && mType == 3) {
            showQuitConfirmDialog();
        } else {
            super.finish();
        }
    }

//====================================================================================================
//
//                                      弹窗相关
//
//====================================================================================================

    /**
     * 退出提示弹窗
     */
    private void showQuitConfirmDialog() {
        if(dialogQuitConfirm == null) {
            // Confirm calls the superclass finish directly, skipping this class's check, which
            // would otherwise show the dialog again; cancel leaves the screen open.
            dialogQuitConfirm = DialogUtils.createConfirmDialogWithTitle(mActivity, getString(R.string.txt_coach_use_coach_card_times_quit_confirm_dialog_title),
                    getString(R.string.txt_coach_use_coach_card_time_quit_confirm_dialog_content),
                    getString(R.string.txt_coach_use_coach_card_time_quit_confirm_dialog_cancel_text),
                    getString(R.string.txt_coach_use_coach_card_time_quit_confirm_dialog_confirm_text),
                    new DialogUtils.OnDialogButtonClickListener() {
                        @Override
                        public void onConfirm() {
                            ActivityCoachUseCoachCardTimes.super.finish();
                        }
                        @Override
                        public void onCancel() {
                        }
            });
        }
        dialogQuitConfirm.show();
    }

//====================================================================================================
//
//                                      Handler & Callback
//
//====================================================================================================

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The Handler is created during construction on the main thread and handles messages
            // there, so every view update in these cases runs on it.
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    // The base status is drawn before the spinner stops, so the QR bitmap is
                    // already set when ivCode becomes visible.
                    refreshBaseStatus();
                    stopRefreshAnim(true);
                    break;
                case MSG_GET_DATA_FAIL:
                    stopRefreshAnim(false);
                    break;
                case MSG_GET_PUSH_MESSAGE:
                    getPushMessageFromServer();
                    break;
                case MSG_GET_PUSH_DATA_SUCCESS:
                    refreshPushStatus();
                    break;
                default:
                    break;
            }
        }
    };
}
