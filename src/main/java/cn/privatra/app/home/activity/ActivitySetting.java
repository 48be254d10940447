/*
 * Settings screen that shows the app version and current language, and opens the version check,
 * the language picker and an about web page. It also hides a title-bar text button that, in dev
 * builds, flips the stored dev/production server choice. onCreate runs initVariable, initView,
 * initListener and bindData in that order. The stored dev-server flag is read first so that
 * bindData can set the button's visibility, and views must be found before listeners are attached.
 * All taps go through the single onClick, which compares the clicked view against the saved
 * fields.
 */
package cn.privatra.app.home.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.privatra.app.App;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.util.LanguageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.VersionUtils;
import cn.privatra.app.common.view.TitleView;

public class ActivitySetting extends BaseActivity implements View.OnClickListener {

    private Activity mActivity;

    private View layBack, layVersion, layLanguage, layAbout;
    private TextView tvVersion, tvLanguage, tvSwitchServer;

    private int mSwitchServiceClickCount;
    private long mSwitchServiceClickLastTime;
    /**
     * Read once in initVariable and not re-read after a switch, because a completed switch logs
     * the user out.
     */
    private boolean mNowIsDevServer;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a non-Activity context such as the
     * application.
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivitySetting.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mNowIsDevServer = SPUtils.getInstance().getIsDevServer();
    }

    private void initView() {
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
        layVersion = findViewById(R.id.lay_setting_version);
        tvVersion = (TextView) findViewById(R.id.tv_setting_current_version);
        layLanguage = findViewById(R.id.lay_setting_language);
        tvLanguage = (TextView) findViewById(R.id.tv_setting_language);
        layAbout = findViewById(R.id.lay_setting_about);
        layBack = layTitle.getBackButton();
        tvSwitchServer = layTitle.addTextButton(false, "DEV");
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvSwitchServer.setOnClickListener(this);
        layVersion.setOnClickListener(this);
        layLanguage.setOnClickListener(this);
        layAbout.setOnClickListener(this);
    }

    private void bindData() {
        tvVersion.setText(getString(R.string.txt_setting_version_current, VersionUtils.getVersionName(mActivity)));
        tvLanguage.setText(LanguageUtils.getInstance().getCurrentLanguage().mNameRes);

        if (mNowIsDevServer) {
            tvSwitchServer.setAlpha(1);
        } else {
            // An alpha of 0 only makes the DEV button invisible; it stays clickable, so the tap
            // sequence also works on production.
            tvSwitchServer.setAlpha(0);
        }
    }

    // Ten quick taps (each within 2s of the last) on the title button toggle between dev and production servers
    private void switchServiceAddress() {
        if (!Constant.DEV_MODE) return;
        // The window is measured from the previous tap, not the first: taps at 0 ms and 1500 ms
        // give count 2, but a tap at 4000 ms (more than 1500 + 2000) restarts the count at 1.
        if (System.currentTimeMillis() > mSwitchServiceClickLastTime + 2000) {
            mSwitchServiceClickCount = 1;
        } else {
            mSwitchServiceClickCount++;
        }
        mSwitchServiceClickLastTime = System.currentTimeMillis();
        // Taps 7, 8 and 9 only show a hint toast with the remaining count (3, 2, 1). Taps 1 to 6
        // are silent.
        if (mSwitchServiceClickCount >= 7) {
            String type = mNowIsDevServer ? "正式" : "开发";
            if (mSwitchServiceClickCount == 10) {
                // Resetting to 0 means further taps start a new sequence instead of counting past
                // 10.
                mSwitchServiceClickCount = 0;
                SPUtils.getInstance().saveIsDevServer(!mNowIsDevServer);
                // ROOT_URL is reassigned only after the new flag is saved, so getRootUrl runs
                // after the stored choice has changed.
                Constant.ROOT_URL = Constant.getRootUrl();
                ToastUtils.show("已切换到" + type + "服务器,请重新登录");
                App.getInstance().logout();
            } else {
                ToastUtils.show("再点" + (10 - mSwitchServiceClickCount) + "次，可以切换到" + type + "服务器");
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layVersion) {
            VersionUtils.checkVersion(mActivity, true);
        } else if (v == layLanguage) {
            ActivitySettingLanguage.redirectToActivity(mActivity);
        } else if (v == layAbout) {
            ActivityWeb.redirectToActivity(mActivity, "www.about-page.example/m/about/?from=androidApp", null);
        } else if (v == tvSwitchServer) {
            switchServiceAddress();
        }
    }
}
