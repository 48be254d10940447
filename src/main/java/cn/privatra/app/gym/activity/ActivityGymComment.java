/*
 * Lets the user rate and review the gym from an order passed in the launch intent, with up to six
 * attached pictures. The commit button runs checkPost, which checks the text and the star rating,
 * shows a wait dialog and disables the button. It then either uploads the pictures through
 * TaskUploadFiles and submits once their URLs come back, or submits at once. Any failure
 * re-enables the button so the user can retry, and a successful submit closes the screen. The
 * picture grid's adapter holds the selection, and its add, click and delete callbacks open the
 * picker, the image viewer or a confirm dialog.
 */
package cn.privatra.app.gym.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityImageViewer;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.SelectPicUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.TaskUploadFiles;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.MeasuredGridView;
import cn.privatra.app.gym.adapter.AdapterGymCommentImagesGrid;
import cn.privatra.app.gym.model.ItemGymOrder;
import cn.privatra.app.common.view.TitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.luck.picture.lib.PictureSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 场馆评论
 */
public class ActivityGymComment extends BaseActivity implements View.OnClickListener,
        AdapterGymCommentImagesGrid.OnImageDeleteClickListener, TextWatcher {

    private static final String INTENT_ORDER_ITEM = "intent_order_item";

    private Activity mActivity;
    private Dialog dialogWait;
    private RequestQueue mQueue;

    private TaskUploadFiles.OnUploadFilesListener mOnUploadTestImageListener;

    /**
     * Read from the intent extra in initVariable and used without a null check in bindData and
     * commitToServer, so the screen must be started through redirectToActivity with an order.
     */
    private ItemGymOrder mOrderItem;
    /**
     * Remote URLs from the current upload; cleared at the start of each commit attempt so a retry
     * after a failure does not send URLs twice.
     */
    private List<String> mImageUrls;
    private AdapterGymCommentImagesGrid mAdapter;
    /**
     * One limit shared by the grid adapter and the picker.
     */
    private final int MAX_IMAGE_SIZE = 6;

    private View layBack;
    private TextView tvCommit;
    private ImageView ivGymLogo;
    private TextView tvGymName;
    private RatingBar layStars;
    private EditText etComment;
    private View tvAtLeast8Words;
    private MeasuredGridView gvImages;

    /**
     * The order goes in as a Serializable extra and is read back with getSerializableExtra;
     * NEW_TASK allows a non-Activity context.
     */
    public static void redirectToActivity(Context context, ItemGymOrder item) {
        Intent intent = new Intent(context, ActivityGymComment.class);
        intent.putExtra(INTENT_ORDER_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 89: 选择图片的请求码
            if (requestCode == SelectPicUtils.REQUEST_CODE) {
                // onImageAdd hands the picker the current items, and the returned selection
                // replaces the adapter's list as a whole.
                mAdapter.notifyDataSetChanged(PictureSelector.obtainMultipleResult(data));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym_comment);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue so requests still queued are no longer dispatched once the screen goes
        // away.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mImageUrls = new ArrayList<>();

        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mOrderItem = (ItemGymOrder) getIntent().getSerializableExtra(INTENT_ORDER_ITEM);
        mAdapter = new AdapterGymCommentImagesGrid(mActivity, MAX_IMAGE_SIZE, this);
        mOnUploadTestImageListener = new OnUploadTestImageListener();
    }

    private void initView() {
        TitleView titleView = (TitleView) findViewById(R.id.lay_title);
        layBack = titleView.getBackButton();
        tvCommit = titleView.addTextButton(false, getString(R.string.txt_gym_comment_commit));

        ivGymLogo = (ImageView) findViewById(R.id.iv_gym_comment_gym_logo);
        tvGymName = (TextView) findViewById(R.id.tv_gym_comment_gym_name);
        layStars = (RatingBar) findViewById(R.id.lay_gym_comment_stars);
        etComment = (EditText) findViewById(R.id.et_gym_comment);
        tvAtLeast8Words = findViewById(R.id.tv_gym_comment_at_least_8_words);
        gvImages = (MeasuredGridView) findViewById(R.id.gv_gym_comment_images);

        // Created once and reused by every commit attempt.
        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvCommit.setOnClickListener(this);
        etComment.addTextChangedListener(this);
    }

    private void bindData() {
        gvImages.setAdapter(mAdapter);
        ImageUtils.loadImage(mActivity, mOrderItem.gymLogo, ivGymLogo, R.drawable.default_coach);
        tvGymName.setText(mOrderItem.gymName);
    }

    private void checkPost() {
        // Counts characters only after trimming and removing newlines: "  great\n gym  " becomes
        // "great gym", 9 characters, and passes, while "abc\n\n\n\n\n" counts 3 and fails. Stars
        // are checked only once the text passes.
        if (etComment.getText().toString().trim().replaceAll("\n", "").length() < 8) {
            ToastUtils.show(R.string.toast_gym_comment_at_least_8_words);
        } else if (layStars.getRating() == 0f) {
            ToastUtils.show(R.string.toast_gym_comment_stars_empty);
        } else {
            dialogWait.show();
            ScreenUtils.closeSoftInput(etComment, mActivity);
            // Disabling the button blocks a second submit while the upload or request runs; each
            // failure path turns it back on.
            tvCommit.setEnabled(false);

            mImageUrls.clear();
            if (mAdapter.getItems().size() > 0) {
                uploadImagesToServer();
            } else {
                commitToServer();
            }
        }
    }

    private void uploadImagesToServer() {
        // Paths come from the selected media in grid order. The key template embeds the current
        // millisecond time and passes the brace placeholders on to TaskUploadFiles. Results arrive
        // in OnUploadTestImageListener.
        new TaskUploadFiles(mQueue).startUpload(
                SelectPicUtils.getPathsByLocalMedias(mAdapter.getItems()),
                "gymComment/{year}/{mon}/from/{year}{mon}/{day}/" + System.currentTimeMillis() + "{random}{.suffix}",
                mOnUploadTestImageListener
        );
    }

    private void commitToServer() {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("clubId", String.valueOf(mOrderItem.gymId));
        params.put("courtProjectId", mOrderItem.projectId);
        // getRating is a float, so a 4-star rating is sent as "4.0".
        params.put("starLevel", String.valueOf(layStars.getRating()));
        params.put("contents", etComment.getText().toString().trim());
        params.put("subscribeId", mOrderItem.orderId);
        if (mImageUrls.size() > 0) {
            // Sent as one JSON array string, for example ["u1","u2"], and left out when there are
            // no pictures.
            params.put("images", new JSONArray(mImageUrls).toString());
        }
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/court/review/add", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase resp = ItemResponseBase.parse(response);
                    ToastUtils.show(resp.message);
                    // A zero cn closes the screen after the server message. Any other cn shows
                    // that message and then the network-error toast; a parse error shows only the
                    // network-error toast. In both cases the button is enabled again.
                    if (resp.cn == 0) {
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                tvCommit.setEnabled(true);
                ToastUtils.show(R.string.toast_network_error);
            }

            @Override
            public void onError(VolleyError volleyError) {
                dialogWait.dismiss();
                tvCommit.setEnabled(true);
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Counts raw characters, spaces and newlines included, unlike checkPost, so eight spaces
        // hide the hint while checkPost counts zero.
        if (s.length() < 8) {
            tvAtLeast8Words.setVisibility(View.VISIBLE);
        } else {
            tvAtLeast8Words.setVisibility(View.GONE);
        }
    }

    @Override
    public void onImageAdd() {
        // Passes the current items so the picker starts from the existing selection; the result
        // arrives in onActivityResult.
        SelectPicUtils.selectPics(mActivity, MAX_IMAGE_SIZE, mAdapter.getItems(), true);
    }

    @Override
    public void onImageClick(int position) {
        // The viewer gets local file paths in grid order, and position indexes that list.
        List<String> imagePaths = SelectPicUtils.getPathsByLocalMedias(mAdapter.getItems());
        ActivityImageViewer.redirectToActivity(mActivity, imagePaths, position);
    }

    @Override
    public void onImageDeleteClick(final int position) {
        // The picture is removed only after the user confirms; position is final so the dialog
        // callback can use it.
        DialogUtils.createConfirmDialogWithTitle(mActivity, getString(R.string.txt_gym_comment_image_delete_title),
                getString(R.string.txt_gym_comment_image_delete_content), new DialogUtils.OnDialogButtonClickListener() {
                    @Override
                    public void onConfirm() {
                        mAdapter.removeItem(position);
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == tvCommit) {
            checkPost();
        }
    }

    private class OnUploadTestImageListener implements TaskUploadFiles.OnUploadFilesListener {

        @Override
        public void onGetUpyunSecretSuccess(String operator, String policy) {

        }

        @Override
        public void onSingleSuccess(int progress, int total, String message) {

        }

        @Override
        public void onSuccess(List<String> messages) {
            // Adds the uploaded URLs to the list cleared in checkPost, then submits the review
            // with them.
            mImageUrls.addAll(messages);
            commitToServer();
        }

        @Override
        public void onGetUpyunSecretFail() {
            // Both failure callbacks undo the UI state set by checkPost so the user can retry; no
            // review is submitted.
            ToastUtils.show(R.string.toast_gym_comment_upload_pic_fail);
            dialogWait.dismiss();
            tvCommit.setEnabled(true);
        }

        @Override
        public void onUploadFileError(String failMessage) {
            ToastUtils.show(R.string.toast_gym_comment_upload_pic_fail);
            dialogWait.dismiss();
            tvCommit.setEnabled(true);
        }

        @Override
        public void onCancelSuccess() {

        }
    }
}
