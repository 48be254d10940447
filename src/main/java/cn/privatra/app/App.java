/*
 * Holds a static reference to the running application and wires up app-wide services. Before the
 * base context is attached it initializes SPUtils and swaps in the context returned by
 * LanguageUtils; onCreate then stores the instance and starts the IM helper, Baidu map SDK, MobSDK
 * and Umeng. Afterwards other code can ask for the X5 web core to be initialized on demand, share
 * one lazily created Volley queue, or call logout. getInstance returns null until onCreate has
 * run, so callers must not use it earlier.
 */
package cn.privatra.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;

import cn.privatra.app.common.util.LanguageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.entry.activity.ActivityEntryLogin;
import cn.privatra.app.im.utils.IMUtils;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.baidu.mapapi.SDKInitializer;
import com.mob.MobSDK;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.commonsdk.UMConfigure;

/**
 * APP全局
 */
public class App extends MultiDexApplication {
    private static App instance;
    private RequestQueue mQueue;

    public static App getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // SPUtils is initialized before language setup, and base is reassigned so the superclass
        // attaches the context that LanguageUtils returns rather than the raw one.
        SPUtils.init(base);
        base = LanguageUtils.getInstance().init(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored app language after every configuration change.
        LanguageUtils.getInstance().setAppLanguage(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the SDK calls below, which all receive this instance.
        instance = this;
        IMUtils.getInstance().initIM(instance);
        SDKInitializer.initialize(instance);
        MobSDK.init(this);
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
    }

    public void initX5() {
        // Guarded so repeated calls do not re-run the X5 environment setup once its core is
        // initialized.
        if (!QbSdk.isTbsCoreInited()) {
            QbSdk.initX5Environment(instance, null);
        }
    }

    /**
     * 退出登录，返回登录界面
     */
    public void logout() {
        // Local state is cleared first (notifications, IM session, push registration, stored user
        // and coach), and only then is the login screen started and the stack finished.
        NotificationManager nm = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        IMUtils.getInstance().logout();
        XGPushManager.unregisterPush(instance);
        SPUtils.getInstance().removeCurrentUser();
        SPUtils.getInstance().removeCurrentCoach();
        //微信登录
        Platform wx = ShareSDK.getPlatform(Wechat.NAME);
        // The WeChat account is removed only when its authorization is still valid.
        if (wx.isAuthValid()) {
            wx.removeAccount(true);
        }
        ActivityEntryLogin.redirectToActivity(instance);
        ActivitiesContainer.getInstance().finishAllActivitiesUntilLoginPage();
    }

    public RequestQueue getRequestQueue() {
        // Created on first call and reused afterwards; there is no locking, so the first call is
        // expected on one thread.
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(instance);
        }
        return mQueue;
    }
}
