/*
 * Launch screen that decides where the app goes after start-up. onCreate sets up push through
 * XGPushConfig and then asks for location and storage permissions. However that request ends, the
 * screen reads a cached ad entry from the database and marks the ad as showable if the current
 * time lies inside its window. It then picks login or home from the stored session. That choice is
 * posted to mHandler no sooner than 500 ms after construction, and the handler opens either the ad
 * screen (carrying the ad and the final target) or the target directly, then finishes this
 * activity 100 ms later.
 */
package cn.privatra.app.entry.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.privatra.app.App;
import cn.privatra.app.Constant;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.location.LocationUtils;
import cn.privatra.app.home.activity.ActivityHome;
import cn.privatra.app.home.model.ItemEntryAd;

import com.tencent.android.tpush.XGPushConfig;

import org.json.JSONException;

public class ActivityEntry extends BaseActivity {
    private static final int MSG_GO_TO_LOGIN = 1;
    private static final int MSG_GO_HOME = 2;

    private Activity mActivity;

    private ItemEntryAd mAdItem;
    private boolean mShowAd;

    private long mCreateTime;

    /**
     * NEW_TASK plus CLEAR_TASK removes the activities already in the task, so the app restarts
     * from this screen with nothing behind it.
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityEntry.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * The time is taken at construction, before onCreate, and is the start point for the 500 ms
     * minimum display in sendHandlerMSGWithDelay.
     */
    public ActivityEntry() {
        mCreateTime = System.currentTimeMillis();
    }

    /**
     * Left empty so the back key is ignored while routing is in progress.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        initXGPush();
        checkPermission();
    }

    private void initXGPush() {
        //开启信鸽的日志输出，线上版本不建议调用
        XGPushConfig.enableDebug(App.getInstance(), false);
        //开启第三方推送
        XGPushConfig.enableOtherPush(App.getInstance(), true);
        //设置华为机型弹通知栏的测试开关,上线版本请设成“false”
        XGPushConfig.setHuaweiDebug(false);
    }

    private void checkPermission() {
        String[] permissions;
        // READ_EXTERNAL_STORAGE exists from API level 16, so older devices are only asked for
        // location.
        if (Build.VERSION.SDK_INT >= 16) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION};
        }

        // Both callbacks do the same work, so routing continues whether or not the permissions are
        // granted.
        performCodeWithPermission(new PermissionCallback() {
            @Override
            public void hasPermission() {
                checkNeedShowAd();
                LocationUtils.getInstance().updateLocation();
            }

            @Override
            public void noPermission() {
                checkNeedShowAd();
                LocationUtils.getInstance().updateLocation();
            }
        }, permissions);
    }

    private void checkNeedShowAd() {
        DBCacheUtils.getData("entry_ad_db_cache_key", new GetDbData() {
            @Override
            public void getData(String result) {
                // An empty cache leaves mShowAd false, and so does a parse failure, which is only
                // logged; in every case checkWhereToGo still runs afterwards.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parse(result);
                        mAdItem = ItemEntryAd.parseItem(base.data);

                        // Both bounds are exclusive: the ad counts only while startTime < now <
                        // endTime, with now read from System.currentTimeMillis().
                        if (mAdItem.startTime < System.currentTimeMillis() &&
                                mAdItem.endTime > System.currentTimeMillis()) {
                            mShowAd = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                checkWhereToGo();

            }
        });
    }

    private void checkWhereToGo() {
        // In test mode the session check is skipped and the login route is always taken.
        if (Constant.TEST_IN_MODE) {
            sendHandlerMSGWithDelay(MSG_GO_TO_LOGIN);
        } else {
            String token = SPUtils.getInstance().getString("user_sess", "");
            int currentUserId = SPUtils.getInstance().getCurrentUserId();
            // A missing "user_sess" token or a stored user id of 0 sends the user to login; home
            // needs both to be present.
            if (TextUtils.isEmpty(token) || currentUserId == 0) {
                sendHandlerMSGWithDelay(MSG_GO_TO_LOGIN);
            } else {
                sendHandlerMSGWithDelay(MSG_GO_HOME);
            }
        }
    }

    /**
     * logo界面至少显示500毫秒后进行下一界面
     *
     * @param msgCode 消息码
     */
    private void sendHandlerMSGWithDelay(int msgCode) {
        // Example: if the cache callback arrives 200 ms after construction, the message is delayed
        // 500 - 200 = 300 ms. At exactly 500 ms elapsed the else branch runs with a delay of 0.
        if (System.currentTimeMillis() - mCreateTime > 500) {
            mHandler.sendEmptyMessage(msgCode);
        } else {
            mHandler.sendEmptyMessageDelayed(msgCode, 500 - (System.currentTimeMillis() - mCreateTime));
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GO_TO_LOGIN:
                    // With a showable ad, the ad screen opens instead and is told which page to
                    // open after it, along with the ad item itself.
                    if (mShowAd) {
                        ActivityEntryAd.redirectToActivityLogin(mActivity, mAdItem);
                    } else {
                        ActivityEntryLogin.redirectToActivity(mActivity);
                    }
                    break;

                case MSG_GO_HOME:
                    if (mShowAd) {
                        ActivityEntryAd.redirectToActivityHome(mActivity, mAdItem);
                    } else {
                        ActivityHome.redirectToActivity(mActivity);
                    }
                    break;

                default:
                    break;
            }
            // finish is posted 100 ms later on the same handler rather than called at once, so it
            // runs after the next activity has been started.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
        }
    };

}
