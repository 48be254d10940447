/*
 * Shows one photo full screen and lets the user ask for its removal, returning the answer to the
 * Activity that started it. The two redirect methods start it for a result with either a remote
 * URL or a local path, and bindData picks the loader from that flag. Confirming the delete dialog
 * sets RESULT_OK and finishes. Back finishes without setting a result, which Android reports as
 * RESULT_CANCELED, so the caller can tell the two cases apart by result code alone. The screen
 * itself deletes nothing.
 */
package cn.privatra.app.club.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.circularprogressview.CircularProgressView;

import com.github.chrisbanes.photoview.PhotoView;

public class ActivityPhysicalTestDetailDeleteImage extends BaseActivity implements View.OnClickListener {

    private static final String INTENT_IS_URL = "intent_type";
    private static final String INTENT_IMAGE = "intent_image";

    private Activity mActivity;
    private String mImage;
    private boolean mIsUrl;

    private View tvBack;
    private View tvDelete;
    private PhotoView ivPhoto;
    private CircularProgressView cpv;

    /**
     * The caller gets requestCode back in onActivityResult and uses it to choose which branch
     * handles the outcome.
     */
    public static void redirectToActivityUrl(Activity attach, String url, int requestCode) {
        Intent intent = new Intent(attach, ActivityPhysicalTestDetailDeleteImage.class);
        intent.putExtra(INTENT_IS_URL, true);
        intent.putExtra(INTENT_IMAGE, url);
        attach.startActivityForResult(intent, requestCode);
    }

    public static void redirectToActivityPath(Activity attach, String path, int requestCode) {
        Intent intent = new Intent(attach, ActivityPhysicalTestDetailDeleteImage.class);
        intent.putExtra(INTENT_IS_URL, false);
        intent.putExtra(INTENT_IMAGE, path);
        attach.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_physical_test_detail_delete_image);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        // A missing flag reads as false, and the image is then treated as a local path.
        mIsUrl = getIntent().getBooleanExtra(INTENT_IS_URL, false);
        mImage = getIntent().getStringExtra(INTENT_IMAGE);
    }

    private void initView() {
        TitleView titleView = findViewById(R.id.lay_title);
        tvBack = titleView.addTextButton(true, getString(R.string.txt_physical_test_image_back));
        tvDelete = titleView.addTextButton(false, getString(R.string.txt_physical_test_image_delete));
        ivPhoto = (PhotoView) findViewById(R.id.iv_image_viewer);
        cpv = (CircularProgressView) findViewById(R.id.cpv_img_load);
    }

    private void initListener() {
        tvBack.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
    }

    private void bindData() {
        // A local path goes straight to setImageURI and the progress view is hidden at once. A URL
        // is loaded by ImageUtils, and the progress view is hidden only when that load succeeds; a
        // failed load only shows a toast.
        if (!mIsUrl) {
            ivPhoto.setImageURI(Uri.parse(mImage));
            cpv.setVisibility(View.INVISIBLE);
        } else {
            ImageUtils.loadImage(mActivity, mImage, ivPhoto, 0, true, new ImageUtils.OnLoadImageListener() {
                @Override
                public void onSuccess(ImageView iv, String url) {
                    cpv.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError(ImageView iv, String url, int errorType) {
                    ToastUtils.show(R.string.toast_load_error);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tvBack) {
            finish();
        } else if (v == tvDelete) {
            showDeleteDialog();
        }
    }

    private void showDeleteDialog() {
        DialogUtils.createConfirmDialogWithTitle(mActivity, getString(R.string.txt_physical_test_image_delete_title),
                getString(R.string.txt_physical_test_image_delete_content), new DialogUtils.OnDialogButtonClickListener() {
                    @Override
                    public void onConfirm() {
                        // No extra data is attached; the result code alone tells the caller to
                        // remove the image it asked about.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
    }

}
