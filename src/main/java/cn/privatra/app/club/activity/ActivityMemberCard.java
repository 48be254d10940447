/*
 * Shows the signed-in user's member cards for the current club, choosing between an
 * unauthorized-status fragment and a card-list fragment based on the server's user status. Data
 * comes first from a local cache and then from a server request, which is repeated on every
 * resume. Both paths feed refreshPage, which sets mCurrentIndex and creates or updates the
 * matching fragment before showFragment hides the other. Failures go through mHandler, which
 * either turns the info text into a retry button or shows a toast and notifies the list fragment.
 * It also watches external images for screenshots while the list is showing, and offers share and
 * QR-code dialogs built from the last values passed to showShareDialog.
 */
package cn.privatra.app.club.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.fragment.FragmentMemberCardList;
import cn.privatra.app.club.fragment.FragmentMemberCardUnauthorized;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.observer.ScreenshotContentObserver;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.DialogShare;
import cn.privatra.app.common.view.DialogShareQRCode;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.entry.activity.ActivityEntry;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMemberCard extends BaseActivity implements View.OnClickListener, ScreenshotContentObserver.onScreenshotListener {
    /**
     * The what code for failure messages posted to mHandler, both by the request callbacks and by
     * refreshPage.
     */
    private final int MSG_GET_DATA_FAIL = 30001;
    private View ivBack;
    private TextView tvInfo;

    private Activity mActivity;
    /**
     * Index into mFragments of the fragment being shown: -1 until a response has been applied, 0
     * for the unauthorized view, 1 for the card list.
     */
    private int mCurrentIndex = -1;
    private Fragment[] mFragments;
    private FragmentManager mFragmentManager;
    private Dialog dialogWait;
    private DialogShare dialogShare;
    private DialogShareQRCode dialogShareQRCode;
    private RequestQueue mQueue;
    private ScreenshotContentObserver mScreenshotObserver;
    /**
     * Set by showShareDialog and read later by the share dialog's click handlers and the QR-code
     * dialog.
     */
    private String mShareUrl, mShareImage, mShareTitle, mShareContent;

    /**
     * Computed when the instance is constructed, before onCreate, so each user and club pair gets
     * its own cache entry, shaped as prefix + userId + "&" + clubId.
     */
    public final String DB_CACHE_KEY = "db_cache_member_card_list" + SPUtils.getInstance().getCurrentUserId() + "&" + SPUtils.getInstance().getCurrentClubId();

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GET_DATA_FAIL:
                    // With nothing shown yet, the info text becomes a tappable retry prompt;
                    // enabling it lets onClick start a new request.
                    if (mCurrentIndex == -1) {
                        tvInfo.setText(R.string.txt_member_card_load_fail_click_retry);
                        tvInfo.setEnabled(true);
                        tvInfo.setVisibility(View.VISIBLE);
                    } else {
                        ToastUtils.show(R.string.txt_member_card_load_fail);
                        // Only the list fragment is told about the failure; the unauthorized
                        // fragment is left as it is.
                        if (mCurrentIndex == 1) {
                            ((FragmentMemberCardList) mFragments[1]).getDataFail();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Finishes any open instances of this activity before starting a new one, so at most one stays
     * in the stack; FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity context.
     */
    public static void redirectToActivity(Context context) {
        ActivitiesContainer.getInstance().finishSpecialActivities(ActivityMemberCard.class);
        Intent intent = new Intent(context, ActivityMemberCard.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A zero user or club id sends the user to the entry screen, and this activity closes
        // without building its views.
        if (SPUtils.getInstance().getCurrentUserId() == 0 || SPUtils.getInstance().getCurrentClubId() == 0) {
            ActivityEntry.redirectToActivity(ActivityMemberCard.this);
            finish();
        } else {
            setContentView(R.layout.activity_member_card);

            initVariable();
            initView();
            initListener();
            bindData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches each time the activity comes to the foreground, so cards changed elsewhere are
        // shown on return.
        getDataFromServer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also closes the wait dialog that the WeChat share actions open, once the activity is no
        // longer visible.
        dialogWait.dismiss();
    }

    @Override
    public void onDestroy() {
        // Unregisters the screenshot observer and drops its listener reference so no further
        // callbacks reach this finished activity.
        if (mScreenshotObserver != null) {
            getContentResolver().unregisterContentObserver(mScreenshotObserver);
            mScreenshotObserver.setOnScreenshotListener(null);
            mScreenshotObserver = null;
        }
        if (mQueue != null) {
            // Stops the Volley queue's dispatchers, which also halts requests that other objects
            // send through getRequestQueue.
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mFragmentManager = getSupportFragmentManager();
        mFragments = new Fragment[2];
        // After recreation the restored fragments are picked up by tag instead of added again.
        for (int i = 0; i < mFragments.length; i++) {
            mFragments[i] = mFragmentManager.findFragmentByTag("fragment_" + i);
        }
    }

    private void initView() {
        TitleView titleView = ((TitleView) findViewById(R.id.lay_title));
        ivBack = titleView.getBackButton();

        tvInfo = (TextView) findViewById(R.id.tv_member_card_info);
        // Starts disabled so taps do nothing until a failure turns it into a retry prompt.
        tvInfo.setEnabled(false);

        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);

        tvInfo.setOnClickListener(this);

        // The observer receives mHandler but is only registered and given a listener in
        // registerContentObserver.
        mScreenshotObserver = new ScreenshotContentObserver(mActivity, mHandler);
    }

    private void bindData() {
        // The cached response is applied first so the last known cards appear while the server
        // request is in flight.
        getDataFromCache();
        getDataFromServer();

        registerContentObserver();
    }

    private void registerContentObserver() {
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            // Asks for storage read permission on API 16 and later through the base class helper,
            // with no follow-up action.
            performCodeWithPermission(null, "android.permission.READ_EXTERNAL_STORAGE");
        }
        if (mScreenshotObserver != null) {
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            // Watches the external images content URI without descendants, and the listener set
            // next routes detected screenshots to onScreenshot.
            getContentResolver().registerContentObserver(uri, false, mScreenshotObserver);
            mScreenshotObserver.setOnScreenshotListener(this);
        }
    }

    private void refreshPage(JSONObject data) throws JSONException {
        int userStatus = data.getJSONObject("userStatus").getInt("code");
        // Status 2 is handled exactly like 1, so a code of 2 shows the card list.
        if (userStatus == 2) {
            userStatus = 1;
        }
        switch (userStatus) {
            case 0:
                mCurrentIndex = 0;
                // The unauthorized fragment is built only once; later responses with status 0 just
                // reselect it.
                if (mFragments[0] == null) {
                    JSONObject userStatusObj = data.getJSONObject("userStatus");
                    String statusTip = userStatusObj.getString("statusTip");
                    // Disabled is true only when notVipStatus equals 3.
                    boolean disabled = (userStatusObj.getInt("notVipStatus") == 3);
                    JSONObject clubInfoObj = data.getJSONObject("clubInfo");
                    String clubIconUrl = clubInfoObj.getString("logo");
                    String clubName = clubInfoObj.getString("name");
                    String serviceNumber = clubInfoObj.getString("clubPhone");
                    mFragments[0] = FragmentMemberCardUnauthorized.getFragment(statusTip, clubIconUrl, clubName, serviceNumber, disabled);
                    // The tag matches the lookup in initVariable, so a recreated activity finds
                    // this fragment instead of adding a duplicate.
                    mFragmentManager.beginTransaction().add(R.id.lay_member_card_content, mFragments[0], "fragment_0").commitAllowingStateLoss();
                }
                break;
            case 1:
                mCurrentIndex = 1;
                if (mFragments[1] == null) {
                    mFragments[1] = FragmentMemberCardList.getFragment(data);
                    mFragmentManager.beginTransaction().add(R.id.lay_member_card_content, mFragments[1], "fragment_1").commitAllowingStateLoss();
                } else {
                    try {
                        ((FragmentMemberCardList) mFragments[1]).parseSuccessData(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                // Unknown status codes leave mCurrentIndex unchanged and report a load failure.
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                break;
        }
        showFragment();
    }

    private void showFragment() {
        // isDestroyed exists only from API 17, so older devices skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mActivity.isDestroyed()) {
            return;
        }
        if (mCurrentIndex == -1) {
            return;
        }
        // Every existing fragment is hidden and then the current one is shown, each in its own
        // transaction; allowing state loss keeps commits after onSaveInstanceState from throwing.
        for (Fragment fragment : mFragments) {
            if (fragment != null) {
                mFragmentManager.beginTransaction().hide(fragment).commitAllowingStateLoss();
            }
        }
        mFragmentManager.beginTransaction().show(mFragments[mCurrentIndex]).commitAllowingStateLoss();
    }

    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE_KEY, new GetDbData() {
            @Override
            public void getData(String cacheData) {
                if (!TextUtils.isEmpty(cacheData)) {
                    try {
                        ItemResponseBase itemResponseBase = ItemResponseBase.parse(cacheData);
                        // A cached response is applied only when its cn is 0. Any parse or refresh
                        // exception is logged and leaves the page unchanged, with no failure
                        // message.
                        if (itemResponseBase.cn == 0) {
                            refreshPage(itemResponseBase.data);
                            tvInfo.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void getDataFromServer() {
        String url = Constant.ROOT_URL + "app/club/member-cards/getlist";

        VolleyUtils.post(mQueue, url, null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                    if (itemResponseBase.cn == 0) {
                        // The raw response is cached before refreshPage runs, so the next
                        // getDataFromCache sees it even if refreshing throws.
                        DBCacheUtils.saveData(DB_CACHE_KEY, response);
                        refreshPage(itemResponseBase.data);
                        tvInfo.setVisibility(View.GONE);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached for a non-zero cn or for any exception while parsing or refreshing.
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError e) {
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        });
    }

    @Override
    public void onScreenshot() {
        // Forwards only while the card list is shown and this activity is on top, so screenshots
        // taken elsewhere are ignored.
        if (mCurrentIndex == 1 && mFragments[1] != null && ActivitiesContainer.getInstance().getCurrentActivity() == ActivityMemberCard.this) {
            ((FragmentMemberCardList) mFragments[1]).onScreenshot();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == tvInfo) {
            // Disabled while loading so repeated taps cannot start parallel requests until the
            // next failure re-enables it.
            tvInfo.setEnabled(false);
            tvInfo.setText(R.string.txt_member_card_loading);
            getDataFromServer();
        }
    }

    /**
     * Gives other components this activity's queue, so their requests stop with it in onDestroy.
     */
    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    /**
     * Each option closes the share dialog first; the WeChat options then show the wait dialog,
     * which onStop dismisses.
     */
    private class OnShareItemClickListener extends DialogShare.OnShareItemClickListener {
        @Override
        public void onWechatClick() {
            dialogShare.dismiss();
            dialogWait.show();
            dialogShare.shareToWechat(mShareTitle, mShareContent, mShareUrl, mShareImage);
        }

        @Override
        public void onWechatMomentsClick() {
            dialogShare.dismiss();
            dialogWait.show();
            dialogShare.shareToWechatMoments(mShareTitle, mShareContent, mShareUrl, mShareImage);
        }

        @Override
        public void onQRCodeClick() {
            dialogShare.dismiss();
            showShareQRCodeDialog();
        }

        @Override
        public void onCancelClick() {
            dialogShare.dismiss();
        }
    }

    public void showShareDialog(String title, String content, String url, String imageUrl) {
        mShareTitle = title;
        mShareContent = content;
        mShareUrl = url;
        mShareImage = imageUrl;
        // Built once and reused; later calls only update the share fields and show it again.
        if (dialogShare == null) {
            dialogShare = DialogShare.build(mActivity).showButtons(true, true, false, true, true).setOnItemClickListener(new OnShareItemClickListener());
        }

        dialogShare.show();
    }

    private void showShareQRCodeDialog() {
        if (dialogShareQRCode == null) {
            // The title and content come from string resources and are set only on the first
            // build, while the QR code is regenerated from the latest mShareUrl on every call.
            dialogShareQRCode = DialogShareQRCode.build(mActivity).setData(getString(R.string.txt_member_card_share_title), getString(R.string.txt_member_card_share_content), "");
        }
        dialogShareQRCode.setQRCode(mShareUrl);
        dialogShareQRCode.show();
    }
}
