/*
 * Screen for writing and publishing a check-in post, with an option to also publish it to the
 * club's moments feed. onCreate runs setup in a fixed order: it reads the launch extras and
 * current user, finds the views, attaches click handlers, then fills in the user and locates the
 * edit and share fragments. Publishing starts in post(), which binds the posting service. Once
 * connected, the service uploads the text and image paths and reports back through onPostFinish or
 * onPostError, while the screen swaps the edit fragment for the share fragment. Public getters
 * expose the launch values, the user, the post content and the request queue.
 */
package cn.privatra.app.home.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.service.ServicePostMessage;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.SelectPicUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.home.fragment.FragmentCheckPost;
import cn.privatra.app.home.fragment.FragmentCheckPostShare;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityCheckPost extends BaseActivity implements View.OnClickListener, PlatformActionListener, ServicePostMessage.OnPostListener {

    private static final String INTENT_CHECK_COUNT = "intent_check_count";
    private static final String INTENT_POST_HINT = "intent_post_hint";
    private static final String INTENT_SHARE_URL = "intent_share_url";
    /**
     * Preference key for the moments toggle. It is written on each tap, so the choice carries over
     * to the next launch.
     */
    private static final String SP_POST_TO_MOMENTS = "sp_check_post_to_fitness_moments";

    // ui
    private View ivBack;
    private ImageView ivAvatar;
    private TextView tvName;
    private View layPostToMoments;
    private ImageView ivPostToMoments;
    private TextView tvPostToMoments;

    private View layPosting;
    private View layPostSuccess;

    private FragmentCheckPost mFragmentPost;
    private FragmentCheckPostShare mFragmentShare;

    private Dialog dialogWait;

    private String mPostHint;
    private String mContent;
    private ArrayList<LocalMedia> mSelectImages = new ArrayList<>();
    private int mCheckCount;
    private ItemUser mUser;
    private boolean mIsPostToMoments;
    private String mShareUrl;

    /**
     * Created in initVariable, handed out by getRequestQueue and stopped in onDestroy.
     */
    private RequestQueue mQueue;

    /**
     * True from service connection until the service reports a result for a check post; while true
     * the moments toggle is hidden and the posting indicator is shown.
     */
    private boolean mIsPosting;

    private ServicePostMessage mServicePost;

    /**
     * Holds the result of bindService, so onDestroy knows whether an unbind is still owed; it is
     * cleared wherever the connection is unbound.
     */
    private boolean mIsBound;

    private Activity mActivity;

    /**
     * On connection this starts the upload with the stored content, image paths and moments flag,
     * registers this screen for results, then switches to the posting UI, so post() must set
     * mContent and mSelectImages before binding.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mServicePost = ((ServicePostMessage.PostMessageBinder) iBinder).getService();
            mServicePost.startPostToCheck(mContent, SelectPicUtils.getPathsByLocalMedias(mSelectImages), mIsPostToMoments);
            mServicePost.setOnPostListener(ActivityCheckPost.this);
            startPostingUI();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mServicePost = null;
        }
    };

    /**
     * The extras are read back in initVariable; a missing check count becomes 0.
     */
    public static void redirectToActivity(Activity activity, int checkCount, String hint, String shareUrl) {
        Intent intent = new Intent(activity, ActivityCheckPost.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_CHECK_COUNT, checkCount);
        intent.putExtra(INTENT_POST_HINT, hint);
        intent.putExtra(INTENT_SHARE_URL, shareUrl);
        activity.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the edit fragment regardless of request code, so bindData must have
        // located it first.
        mFragmentPost.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_post);

        this.initVariable();
        this.initView();
        this.initListener();
        this.bindData();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);

        mCheckCount = getIntent().getIntExtra(INTENT_CHECK_COUNT, 0);
        mShareUrl = getIntent().getStringExtra(INTENT_SHARE_URL);

        mUser = SPUtils.getInstance().getCurrentUser();
        // Moments posting is on only for a user in a club who left the toggle on; with clubId 0 it
        // stays off even if the saved preference is true.
        mIsPostToMoments = mUser.clubId != 0 && SPUtils.getInstance().getBoolean(SP_POST_TO_MOMENTS, false);

        mPostHint = getIntent().getStringExtra(INTENT_POST_HINT);

        mSelectImages = new ArrayList<>();
    }

    private void initView() {
        ivBack = ((TitleView) findViewById(R.id.lay_title)).getBackButton();

        ivAvatar = (ImageView) findViewById(R.id.iv_check_post_avatar);
        tvName = (TextView) findViewById(R.id.tv_check_post_name);
        layPostToMoments = findViewById(R.id.lay_check_post_to_moments);
        ivPostToMoments = (ImageView) findViewById(R.id.iv_check_post_to_moments);
        tvPostToMoments = (TextView) findViewById(R.id.tv_check_post_to_moments);

        layPosting = findViewById(R.id.lay_check_post_posting);
        layPostSuccess = findViewById(R.id.lay_check_post_success);

        // Created once here; finish and all three ShareSDK callbacks dismiss it.
        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);

    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        layPostToMoments.setOnClickListener(this);
    }

    private void bindData() {
        ImageUtils.loadImage(mActivity, mUser.avatar, ivAvatar, R.drawable.default_avatar);
        tvName.setText(mUser.name);

        refreshPostToMomentsStatus();

        // Both fragment references are needed later by showPostShareFragment and onActivityResult.
        mFragmentPost = (FragmentCheckPost) getSupportFragmentManager().findFragmentById(R.id.fragment_check_post);
        mFragmentShare = (FragmentCheckPostShare) getSupportFragmentManager().findFragmentById(R.id.fragment_check_post_share);
    }

    private void refreshPostToMomentsStatus() {
        // While posting, the posting indicator replaces the toggle. Otherwise the toggle's icon,
        // text and colour show the enabled look only when the user has a club and the flag is on.
        if (mIsPosting) {
            layPostToMoments.setVisibility(View.GONE);
            layPosting.setVisibility(View.VISIBLE);
        } else {
            layPostToMoments.setVisibility(View.VISIBLE);
            layPosting.setVisibility(View.GONE);
            if (mUser.clubId != 0 && mIsPostToMoments) {
                ivPostToMoments.setImageResource(R.drawable.ic_check_post_to_moments_enable);
                tvPostToMoments.setText(R.string.txt_check_post_to_moments_enable);
                tvPostToMoments.setTextColor(mActivity.getResources().getColor(R.color.base_orange));
            } else {
                ivPostToMoments.setImageResource(R.drawable.ic_check_post_to_moments_disable);
                tvPostToMoments.setText(R.string.txt_check_post_to_moments_disable);
                tvPostToMoments.setTextColor(Color.parseColor("#cdcdcd"));
            }
        }
    }

    private void startPostingUI() {
        mIsPosting = true;
        refreshPostToMomentsStatus();
        showPostShareFragment(true);
    }

    private void showPostShareFragment(boolean show) {
        // The transaction is skipped once the activity is finishing or, on API 17 and later where
        // isDestroyed exists, destroyed, because this is also reached from service callbacks.
        if (isFinishing()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 17 && isDestroyed()) {
            return;
        }
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // With show true the share fragment slides in and the edit fragment out; with show false
        // the reverse animation pair is used.
        trans.setCustomAnimations(
                show ? R.anim.anim_fragment_check_post_share_in : R.anim.anim_fragment_check_post_in,
                show ? R.anim.anim_fragment_check_post_out : R.anim.anim_fragment_check_post_share_out);
        // commitAllowingStateLoss lets the swap go through even after the activity state has been
        // saved.
        trans.hide(show ? mFragmentPost : mFragmentShare).show(show ? mFragmentShare : mFragmentPost).commitAllowingStateLoss();

        if (show) {
            // The share fragment is refreshed only when it becomes visible, once the post data is
            // in place.
            mFragmentShare.updateData();
        }
    }

    public void post(String content, List<LocalMedia> images) {
        mContent = content;
        // The images are copied into this screen's own list, so later changes to the caller's list
        // do not reach the upload.
        mSelectImages.clear();
        mSelectImages.addAll(images);
        mIsBound = bindService(new Intent(this, ServicePostMessage.class), mConnection, BIND_AUTO_CREATE);

    }

    public String getHint() {
        return mPostHint;
    }

    public String getPostContent() {
        return mContent;
    }

    public List<String> getPostImages() {
        // The selected media are converted to file paths on each call.
        return SelectPicUtils.getPathsByLocalMedias(mSelectImages);
    }

    public int getCheckCount() {
        return mCheckCount;
    }

    public ItemUser getCurrentUser() {
        return mUser;
    }

    public String getShareUrl() {
        return mShareUrl;
    }

    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == layPostToMoments) {
            // Toggling needs a club. Without one, only a toast is shown and neither the flag nor
            // the preference changes; with one, the edit fragment is told the new state too.
            if (mUser.clubId != 0) {
                mIsPostToMoments = !mIsPostToMoments;
                SPUtils.getInstance().putBoolean(SP_POST_TO_MOMENTS, mIsPostToMoments);
                refreshPostToMomentsStatus();
                mFragmentPost.setShareToMoments(mIsPostToMoments);
            } else {
                ToastUtils.show(R.string.toast_check_post_to_moments_without_club);
            }
        }
    }

    @Override
    public void finish() {
        // Dismissed before finishing so the wait dialog is not left on the closing window.
        dialogWait.dismiss();
        super.finish();
    }

    /******************************
     * ShareSDK CallBack of Begin *
     ******************************/
    @Override
    public void onCancel(Platform platform, int i) {
        // All three ShareSDK outcomes only close the wait dialog.
        dialogWait.dismiss();
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        dialogWait.dismiss();
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        dialogWait.dismiss();
    }

    /**********************
     * ShareSDK of End    *
     **********************/

    /********************
     * Post CallBack of Begin *
     ********************/
    @Override
    public void onPostFinish(ServicePostMessage.ItemPost itemPost) {
        // Results for other post types are ignored here.
        if (itemPost.type == ServicePostMessage.Type.Check) {
            mIsPosting = false;
            refreshPostToMomentsStatus();
            // refreshPostToMomentsStatus has just shown the toggle again because posting ended, so
            // it is hidden right after and the success layout takes its place.
            layPostToMoments.setVisibility(View.GONE);
            layPostSuccess.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPostError(ServicePostMessage.ItemPost itemPost) {
        if (itemPost.type == ServicePostMessage.Type.Check) {
            ToastUtils.show(R.string.toast_check_post_post_fail);

            mIsPosting = false;
            refreshPostToMomentsStatus();
            showPostShareFragment(false);
            // Unbinding here lets a later post() bind afresh. Clearing mIsBound stops onDestroy
            // from unbinding a second time, which Android rejects with an exception.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // A successful post leaves the service bound, so that binding is released here.
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
        mQueue.stop();
        super.onDestroy();
    }

    /********************
     * Post CallBack of End *
     ********************/

}
