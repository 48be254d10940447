/*
 * Lets the user write a moments post with text and up to nine picked images, hands it to
 * ServicePostMessage, and can also share it to Weibo and WeChat Moments. Tapping post trims the
 * text, requires text or at least one image, disables the button and binds the service. The
 * connection callback starts the upload and then picks the share path. Weibo is shared first with
 * this activity as its listener, and each Weibo callback goes on to WeChat Moments when that
 * toggle is on, otherwise it closes the page. The two share toggles are loaded from SPUtils and
 * saved back there, and mSelectImages feeds the grid, the upload and the shares.
 */
package cn.privatra.app.moments.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.R;
import cn.privatra.app.club.service.ServicePostMessage;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.SelectPicUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.moments.adapter.AdapterMomentsPostMessageImagesGrid;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityMomentsPostMessage extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PlatformActionListener, DialogInterface.OnDismissListener {

    /**
     * Preference keys for the two share toggles; both read as false when no value has been stored
     * yet.
     */
    private static final String SP_POST_SHARE_WECHAT_MOMENTS = "sp_post_share_friend_circle";
    private static final String SP_POST_SHARE_WEIBO = "sp_post_share_weibo";

    private View ivBack;
    private View tvPost;
    private EditText etContent;
    private GridView gvImages;

    private View layShareWechatMoments;
    private ImageView ivShareWechatMoments;
    private View layShareWeibo;
    private ImageView ivShareWeibo;

    private Activity mActivity;
    private AdapterMomentsPostMessageImagesGrid mAdapter;
    /**
     * Share toggles, loaded in initVariable and saved by setSPShareStatus after every tap on
     * either toggle.
     */
    private boolean mIsShareToWechatMoments;
    private boolean mIsShareToWeibo;
    /**
     * Trimmed text captured in post; the service call and both share methods read this field, not
     * the EditText.
     */
    private String mContent;
    /**
     * Current image selection; each grid cell whose position is below its size maps to the entry
     * at the same index.
     */
    private ArrayList<LocalMedia> mSelectImages = new ArrayList<>();
    /**
     * Index of the image tapped in the grid; the reused delete dialog reads it only when its
     * confirm button is pressed.
     */
    private int mDeleteImagePosition;
    private Dialog dialogDeleteImage;
    private Dialog dialogWait;

    private ServicePostMessage mServicePost;
    /**
     * Holds what bindService returned, so onDestroy unbinds only a binding that was actually made,
     * and only once.
     */
    private boolean mIsBindService;

    public static void redirectToActivity(Activity activity) {
        // 跳转之前先关闭已打开的本页面
        ActivitiesContainer.getInstance().finishSpecialActivities(ActivityMomentsPostMessage.class);
        // 跳转
        Intent intent = new Intent(activity, ActivityMomentsPostMessage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 选择图片的请求码
                case SelectPicUtils.REQUEST_CODE:
                    // The picker result replaces the whole selection rather than being appended,
                    // and the grid is refreshed with compressed paths built from the same entries.
                    mSelectImages.clear();
                    mSelectImages.addAll(PictureSelector.obtainMultipleResult(data));
                    mAdapter.notifyDataSetChanged(SelectPicUtils.getCompressedPathsByLocalMedias(mSelectImages));
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments_post_message);

        // Order matters: initView reads the toggles set by initVariable and creates dialogWait,
        // which finish relies on, and bindData attaches the adapter built in initVariable.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mIsBindService) {
            unbindService(mConnection);
            mIsBindService = false;
        }
    }

    private void initVariable() {
        mActivity = this;
        mContent = "";

        mIsShareToWechatMoments = SPUtils.getInstance().getBoolean(SP_POST_SHARE_WECHAT_MOMENTS, false);
        mIsShareToWeibo = SPUtils.getInstance().getBoolean(SP_POST_SHARE_WEIBO, false);

        mSelectImages = new ArrayList<>();
        mAdapter = new AdapterMomentsPostMessageImagesGrid(this);
    }

    private void initView() {
        TitleView title = (TitleView) findViewById(R.id.lay_title);
        ivBack = title.getBackButton();
        tvPost = title.addTextButton(false, getString(R.string.txt_post_message_post));

        etContent = (EditText) findViewById(R.id.et_post_content);
        gvImages = (GridView) findViewById(R.id.gv_post_images);
        layShareWechatMoments = findViewById(R.id.lay_post_share_wechat_moments);
        ivShareWechatMoments = (ImageView) findViewById(R.id.iv_post_share_wechat_moments);
        layShareWeibo = findViewById(R.id.lay_post_share_weibo);
        ivShareWeibo = (ImageView) findViewById(R.id.iv_post_share_weibo);

        LinearLayout.LayoutParams paramsContainer = (LinearLayout.LayoutParams) findViewById(R.id.lay_post_container).getLayoutParams();
        // A negative top margin equal to the title's top padding pulls the content container up by
        // that many pixels, e.g. a padding of 20px gives a topMargin of -20.
        paramsContainer.topMargin = -this.getResources().getDimensionPixelOffset(R.dimen.v21_title_top_padding);

        // Only toggles restored as on get an icon here; toggles that are off keep the image the
        // layout gives them.
        if (mIsShareToWechatMoments) {
            ivShareWechatMoments.setImageResource(R.drawable.ic_post_message_wechat_moments_selected);
        }

        if (mIsShareToWeibo) {
            ivShareWeibo.setImageResource(R.drawable.ic_post_message_weibo_selected);
        }

        // Built once and shown only before the Weibo share; finish dismisses it, so it must exist
        // before finish can run.
        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, this);
    }

    private void initListener() {
        tvPost.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        layShareWechatMoments.setOnClickListener(this);
        layShareWeibo.setOnClickListener(this);
        gvImages.setOnItemClickListener(this);
    }

    private void bindData() {
        etContent.setText(mContent);
        gvImages.setAdapter(mAdapter);
    }

    private void post() {
        // The text is trimmed first, so input made only of spaces counts as empty in checkPost.
        mContent = etContent.getText().toString().trim();
        if (!checkPost()) {
            return;
        }
        // Disabled so that a second tap cannot bind the service and post again while the
        // connection is still pending.
        tvPost.setEnabled(false);

        // The upload itself starts in mConnection once the service connects; BIND_AUTO_CREATE
        // creates the service if it is not already running.
        mIsBindService = bindService(new Intent(this, ServicePostMessage.class), mConnection, BIND_AUTO_CREATE);
    }

    private boolean checkPost() {
        // Passes when there is text or at least one image, e.g. empty text with two images passes,
        // while empty text with no images shows a toast and stops.
        if (TextUtils.isEmpty(mContent) && mSelectImages.size() == 0) {
            ToastUtils.show(R.string.toast_post_message_empty);
            return false;
        }
        return true;
    }

    private void share2FriendCircle() {
        Platform platform = ShareSDK.getPlatform(WechatMoments.NAME);
        Platform.ShareParams sp = new Platform.ShareParams();
        String text = mContent;
        // Starts as a text share and switches to an image share when images exist; only the first
        // image is sent, e.g. with three images just index 0 goes out, along with the text.
        sp.setShareType(Platform.SHARE_TEXT);
        if (mSelectImages.size() > 0) {
            sp.setShareType(Platform.SHARE_IMAGE);
            sp.setImagePath(mSelectImages.get(0).getPath());
        }
        sp.setText(text);
        platform.share(sp);
        // Closing the page here ends the share chain, whether it was reached directly or after
        // Weibo.
        finish();
    }

    private void share2Weibo() {
        Platform platform = ShareSDK.getPlatform(SinaWeibo.NAME);
        Platform.ShareParams sp = new Platform.ShareParams();
        String text = mContent;
        if (mSelectImages.size() > 0) {
            sp.setImagePath(mSelectImages.get(0).getPath());
        }
        if (mContent == null) {
            mContent = "";
        }
        sp.setText(text);
        // Registers this activity so that its onComplete, onCancel or onError carries the chain on
        // after Weibo returns.
        platform.setPlatformActionListener(this);
        platform.share(sp);
    }

    /**
     * Saves both toggles together, so a tap on either one also rewrites the current value of the
     * other.
     */
    private void setSPShareStatus() {
        SPUtils.getInstance().putBoolean(SP_POST_SHARE_WECHAT_MOMENTS, mIsShareToWechatMoments);
        SPUtils.getInstance().putBoolean(SP_POST_SHARE_WEIBO, mIsShareToWeibo);
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == tvPost) {
            post();
        } else if (v == layShareWechatMoments) {
            // Flips the toggle, swaps its icon between the selected and unselected images, then
            // stores the new state.
            if (mIsShareToWechatMoments) {
                mIsShareToWechatMoments = false;
                ivShareWechatMoments.setImageResource(R.drawable.ic_post_message_wechat_circle);
            } else {
                mIsShareToWechatMoments = true;
                ivShareWechatMoments.setImageResource(R.drawable.ic_post_message_wechat_moments_selected);
            }
            setSPShareStatus();
        } else if (v == layShareWeibo) {
            if (mIsShareToWeibo) {
                mIsShareToWeibo = false;
                ivShareWeibo.setImageResource(R.drawable.ic_post_message_weibo);
            } else {
                mIsShareToWeibo = true;
                ivShareWeibo.setImageResource(R.drawable.ic_post_message_weibo_selected);
            }
            setSPShareStatus();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cell one past the last image opens the picker with a limit of nine and the current
        // selection; any other cell asks whether to delete that image. For example, with three
        // images, position 3 opens the picker and positions 0 to 2 offer deletion.
        if (position == mSelectImages.size()) {
            SelectPicUtils.selectPics(mActivity, 9, mSelectImages, true);
        } else {
            mDeleteImagePosition = position;
            showRemoveImageDialog();
        }
    }

    private void showRemoveImageDialog() {
        // The dialog is created once and reused, and its confirm callback reads
        // mDeleteImagePosition when pressed, so it removes the most recently tapped image.
        if (dialogDeleteImage == null) {
            dialogDeleteImage = DialogUtils.createConfirmDialogWithTitle(
                    mActivity,
                    getString(R.string.txt_post_message_delete_pic_title),
                    getString(R.string.txt_post_message_delete_pic_content),
                    new DialogUtils.OnDialogButtonClickListener() {
                        @Override
                        public void onConfirm() {
                            mSelectImages.remove(mDeleteImagePosition);
                            mAdapter.notifyDataSetChanged(SelectPicUtils.getCompressedPathsByLocalMedias(mSelectImages));
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }
        dialogDeleteImage.show();
    }

    @Override
    public void finish() {
        // Dismisses the wait dialog before the page closes; dialogWait is set in initView, so
        // finish must not run before onCreate has completed.
        dialogWait.dismiss();
        super.finish();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's own binder type, so this works only for the
            // local binding made in post.
            ServicePostMessage.PostMessageBinder binder = (ServicePostMessage.PostMessageBinder) service;
            mServicePost = binder.getService();
            // The upload gets paths from getPathsByLocalMedias, not the compressed paths that the
            // grid displays.
            mServicePost.startPostToMoments(mContent, SelectPicUtils.getPathsByLocalMedias(mSelectImages));
            // Weibo comes first: the wait dialog is shown and the Weibo callbacks decide whether
            // WeChat Moments follows. With only WeChat on, the page shares and closes at once, and
            // with neither on, it closes right after starting the upload.
            if (mIsShareToWeibo) {
                dialogWait.show();
                share2Weibo();
            } else if (mIsShareToWechatMoments) {
                share2FriendCircle();
                finish();
            } else {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops the service reference when the connection is lost.
            mServicePost = null;
        }
    };

    @Override
    public void onCancel(Platform platform, int i) {
        if (mIsShareToWechatMoments) {
            share2FriendCircle();
        } else {
            finish();
        }
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
        if (mIsShareToWechatMoments) {
            share2FriendCircle();
        } else {
            finish();
        }
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        if (mIsShareToWechatMoments) {
            share2FriendCircle();
        } else {
            finish();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing any dialog that reports to this listener also closes the page.
        finish();
    }
}
