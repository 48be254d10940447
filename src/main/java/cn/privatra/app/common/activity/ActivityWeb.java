/*
 * Opens a web page in a FragmentWeb hosted by this activity. The static launchers build an intent
 * with URL, title and optional share-image or plan extras. All of them go through one private
 * method that rejects malformed URLs before starting the activity. onCreate reads the extras back
 * into fields. It then either reuses a fragment already in the container or creates a plain or
 * plan fragment, depending on whether a plan id was given. Back presses and activity results are
 * forwarded to that fragment.
 */
package cn.privatra.app.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import cn.privatra.app.R;
import cn.privatra.app.common.fragment.FragmentWeb;
import cn.privatra.app.common.util.ToastUtils;

public class ActivityWeb extends BaseActivity {
    public static final String INTENT_URL = "intent_url";
    private static final String INTENT_TITLE = "intent_title";
    private static final String INTENT_SHARE_IMAGE = "intent_share_image";
    private static final String INTENT_PLAN_ID = "intent_plan_id";
    private static final String INTENT_PLAN_TYPE = "intent_plan_type";
    private static final String INTENT_PLAN_ADDED = "intent_plan_added";

    private FragmentWeb mFragment;

    private String mUrl, mTitle, mShareImageUrl;
    private int mPlanId, mPlanType;
    private boolean mIsPlanAdded;

    /**
     * Every result is handed to the fragment, which mFragment holds from initView in onCreate
     * onward.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A URL is accepted only if it is non-empty and its first '.' is after index 0. "a.b" passes
     * (index 1), while ".b" (index 0) and "ab" (-1) show a toast and nothing is launched. A null
     * intent means no extra data, so a bare one is created; callers that pass an intent have
     * already added their extras.
     */
    private static void redirectToActivity(Context context, String url, String title, Intent intent) {
        if (TextUtils.isEmpty(url) || url.indexOf('.') < 1) {
            ToastUtils.show(R.string.toast_web_wrong_url);
            return;
        }
        if (intent == null) {
            intent = new Intent(context, ActivityWeb.class);
        }
        intent.putExtra(INTENT_URL, url);
        intent.putExtra(INTENT_TITLE, title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void redirectToActivity(Context context, String url, String title) {
        redirectToActivity(context, url, title, null);
    }

    public static void redirectToActivityWithShareImage(Context context, String url, String title, String shareImageUrl) {
        Intent intent = new Intent(context, ActivityWeb.class);
        intent.putExtra(INTENT_SHARE_IMAGE, shareImageUrl);
        redirectToActivity(context, url, title, intent);
    }

    public static void redirectToActivityPlan(Context context, String url, String title, int planId, Integer planType, boolean isPlanAdded) {
        Intent intent = new Intent(context, ActivityWeb.class);
        intent.putExtra(INTENT_PLAN_ID, planId);
        // A null plan type is stored as 0, the same value initVariable falls back to when the
        // extra is missing.
        intent.putExtra(INTENT_PLAN_TYPE, planType == null ? 0 : planType);
        intent.putExtra(INTENT_PLAN_ADDED, isPlanAdded);
        redirectToActivity(context, url, title, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initVariable();
        initView();
    }

    private void initVariable() {
        mUrl = getIntent().getStringExtra(INTENT_URL);
        mTitle = getIntent().getStringExtra(INTENT_TITLE);
        mShareImageUrl = getIntent().getStringExtra(INTENT_SHARE_IMAGE);
        // Missing plan extras read as id 0 and type 0, and the added flag as true; initView treats
        // an id of 0 as no plan.
        mPlanId = getIntent().getIntExtra(INTENT_PLAN_ID, 0);
        mPlanType = getIntent().getIntExtra(INTENT_PLAN_TYPE, 0);
        mIsPlanAdded = getIntent().getBooleanExtra(INTENT_PLAN_ADDED, true);
    }

    private void initView() {
        // After recreation the fragment manager restores the earlier fragment into the container,
        // so it is reused rather than a second one being added on top.
        if (getSupportFragmentManager().findFragmentById(R.id.lay_web_content) instanceof FragmentWeb) {
            mFragment = (FragmentWeb) getSupportFragmentManager().findFragmentById(R.id.lay_web_content);
            return;
        }
        // Plan id 0 selects the general page and passes the share image URL; any other id builds
        // the plan page from the plan fields.
        if (mPlanId == 0) {
            mFragment = FragmentWeb.getFragment(mUrl, mTitle, mShareImageUrl, true, null);
        } else {
            mFragment = FragmentWeb.getFragmentPlan(mUrl, mTitle, mPlanId, mPlanType, mIsPlanAdded);
        }
        // commitAllowingStateLoss lets the add go through even after state has been saved, though
        // the add can then be lost if the activity is restored.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.lay_web_content, mFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment handles the back key first. If onBackButtonClick returns false, the default
        // handling runs, which normally finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mFragment != null) {
            return mFragment.onBackButtonClick() || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

}
