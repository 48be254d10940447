/*
 * Lets the user apply for a refund on one order, with an amount, a reason and up to five photos.
 * Confirming validates the amount against the order total, then either posts at once or first
 * uploads the photos through TaskUploadFiles and posts their returned URLs. The call order is
 * onClick, then uploadImageToUpyun, then, once OnImageUploadListener.onSuccess fires,
 * commitRefundToServer. The photo slots always mirror mSelectImages by index, rebuilt by
 * refreshImageList after each pick or delete. One wait dialog covers upload and post, and
 * dismissing it cancels any upload in progress through onDismiss.
 */
package cn.privatra.app.mall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityImageViewer;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.SelectPicUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.TaskUploadFiles;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.mall.view.MallTitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * 退款申请页
 */

public class ActivityMallOrderRefund extends BaseActivity implements
        View.OnClickListener, DialogInterface.OnDismissListener {

    private static final String INTENT_STORE_ID = "intent_store_id";
    private static final String INTENT_ORDER_ID = "intent_order_id";
    private static final String INTENT_ORDER_AMOUNT = "intent_order_amount";

    private int mStoreId;
    private int mOrderId;
    /**
     * Upper bound for the refund amount; 0.0 when the extra is missing.
     */
    private double mOrderAmount;
    private Activity mActivity;
    private RequestQueue mQueue;

    private View layBack;
    private EditText etAmount;
    private EditText etReason;
    private View[] layImages;
    private ImageView[] ivs;
    private View[] ivDeletes;
    private View layConfirm;

    private Dialog dialogWait;
    /**
     * Photos picked so far, at most five; index i is shown in slot i.
     */
    private ArrayList<LocalMedia> mSelectImages;
    /**
     * URLs returned by the latest upload, sent as the images parameter.
     */
    private ArrayList<String> mImageUrls;
    /**
     * Kept so that onDismiss can cancel the running upload.
     */
    private TaskUploadFiles mUploadImagesTask;
    private OnImageUploadListener mOnImageUploadListener;

    public static void redirectToActivity(Context context, int storeId, int orderId, double orderAmount) {
        Intent intent = new Intent(context, ActivityMallOrderRefund.class);
        intent.putExtra(INTENT_STORE_ID, storeId);
        intent.putExtra(INTENT_ORDER_ID, orderId);
        intent.putExtra(INTENT_ORDER_AMOUNT, orderAmount);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // request code of the picture selector
            if (requestCode == SelectPicUtils.REQUEST_CODE) {
                // The picker is opened with the current selection, so its result replaces the list
                // rather than adding to it.
                mSelectImages.clear();
                mSelectImages.addAll(PictureSelector.obtainMultipleResult(data));
                refreshImageList();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_order_refund);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mStoreId = getIntent().getIntExtra(INTENT_STORE_ID, 0);
        mOrderId = getIntent().getIntExtra(INTENT_ORDER_ID, 0);
        mOrderAmount = getIntent().getDoubleExtra(INTENT_ORDER_AMOUNT, 0.0);

        mSelectImages = new ArrayList<>();
        mImageUrls = new ArrayList<>();
        mOnImageUploadListener = new OnImageUploadListener();
    }

    private void initView() {
        layBack = ((MallTitleView) findViewById(R.id.lay_title)).getBackButton();
        etAmount = (EditText) findViewById(R.id.et_mall_order_refund_amount);
        etReason = (EditText) findViewById(R.id.et_mall_order_refund_reason);

        // Five photo slots, each a frame, an image and a delete button held at the same index in
        // three arrays.
        layImages = new View[5];
        layImages[0] = findViewById(R.id.lay_mall_order_refund_image0);
        layImages[1] = findViewById(R.id.lay_mall_order_refund_image1);
        layImages[2] = findViewById(R.id.lay_mall_order_refund_image2);
        layImages[3] = findViewById(R.id.lay_mall_order_refund_image3);
        layImages[4] = findViewById(R.id.lay_mall_order_refund_image4);
        ivs = new ImageView[5];
        ivs[0] = (ImageView) findViewById(R.id.iv_mall_order_refund_image0);
        ivs[1] = (ImageView) findViewById(R.id.iv_mall_order_refund_image1);
        ivs[2] = (ImageView) findViewById(R.id.iv_mall_order_refund_image2);
        ivs[3] = (ImageView) findViewById(R.id.iv_mall_order_refund_image3);
        ivs[4] = (ImageView) findViewById(R.id.iv_mall_order_refund_image4);
        ivDeletes = new View[5];
        ivDeletes[0] = findViewById(R.id.iv_mall_order_refund_delete_image0);
        ivDeletes[1] = findViewById(R.id.iv_mall_order_refund_delete_image1);
        ivDeletes[2] = findViewById(R.id.iv_mall_order_refund_delete_image2);
        ivDeletes[3] = findViewById(R.id.iv_mall_order_refund_delete_image3);
        ivDeletes[4] = findViewById(R.id.iv_mall_order_refund_delete_image4);
        layConfirm = findViewById(R.id.tv_mall_order_refund_confirm);

        for (int i = 0; i < layImages.length; i++) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layImages[i].getLayoutParams();
            // Five square slots share the screen width minus 18dp of padding, less 1dp each; e.g.
            // width 1080, dip2px(18)=54 and dip2px(1)=3 give (1080-54)/5-3 = 202 px, and the image
            // inside gets 202 minus dip2px(14), 160 px at that density.
            layoutParams.height = (ScreenUtils.getScreenWidth(mActivity)
                    - ScreenUtils.dip2px(mActivity, 18)) / 5
                    - ScreenUtils.dip2px(mActivity, 1);
            layImages[i].setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams ivLayoutParams = (RelativeLayout.LayoutParams) ivs[i].getLayoutParams();
            ivLayoutParams.height = layoutParams.height - ScreenUtils.dip2px(mActivity, 14);
            ivLayoutParams.width = layoutParams.height - ScreenUtils.dip2px(mActivity, 14);
            ivs[i].setLayoutParams(ivLayoutParams);
        }

        // The activity implements OnDismissListener and is passed in here; onDismiss cancels an
        // upload in progress.
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, ActivityMallOrderRefund.this);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        for (View layImage : layImages) {
            layImage.setOnClickListener(this);
        }
        for (View ivDelete : ivDeletes) {
            ivDelete.setOnClickListener(this);
        }
        layConfirm.setOnClickListener(this);
    }

    private void bindData() {
        // Shows the order total as the hint with at most two decimals, e.g. 12.5 becomes "¥12.5"
        // and 12.0 becomes "¥12".
        etAmount.setHint(getString(R.string.hint_mall_order_refund_amount,
                String.format("\u00A5%s", new DecimalFormat("#.##").format(mOrderAmount))));
    }

    /**
     * E.g. with two photos, slots 0 and 1 show thumbnails with delete buttons, slot 2 shows the
     * add icon and slots 3 and 4 are hidden; with five photos there is no add slot.
     */
    private void refreshImageList() {
        // Thumbnails use the compressed paths, while the viewer and the upload use the original
        // paths.
        List<String> compressedPathsByLocalMedias = SelectPicUtils.getCompressedPathsByLocalMedias(mSelectImages);
        for (int i = 0; i < 5; i++) {
            if (i < mSelectImages.size()) {
                layImages[i].setVisibility(View.VISIBLE);
                ivs[i].setImageURI(Uri.parse(compressedPathsByLocalMedias.get(i)));
                ivDeletes[i].setVisibility(View.VISIBLE);
            } else {
                layImages[i].setVisibility(View.INVISIBLE);
                ivs[i].setImageDrawable(null);
                ivDeletes[i].setVisibility(View.INVISIBLE);
            }
        }
        if (mSelectImages.size() < 5) {
            layImages[mSelectImages.size()].setVisibility(View.VISIBLE);
            ivs[mSelectImages.size()].setImageResource(R.drawable.ic_mall_order_refund_image_add);
            ivDeletes[mSelectImages.size()].setVisibility(View.INVISIBLE);
        }
    }

    private void uploadImageToUpyun() {
        // With no images the refund is submitted at once. Otherwise it is submitted only after the
        // upload succeeds, so only this attempt's image URLs go along with it.
        mImageUrls.clear();
        if (mSelectImages.size() > 0) {
            dialogWait.show();
            mUploadImagesTask = new TaskUploadFiles(mQueue);
            mUploadImagesTask.startUpload(
                    SelectPicUtils.getPathsByLocalMedias(mSelectImages),
                    "shop/refund/android/{year}{mon}/{day}/{random}{.suffix}",
                    mOnImageUploadListener);
        } else {
            commitRefundToServer();
        }
    }

    private void commitRefundToServer() {
        dialogWait.show();

        // The base parameters from VolleyUtils get the order fields added; amount is sent exactly
        // as typed after onClick's checks.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mStoreId));
        params.put("orderId", String.valueOf(mOrderId));
        params.put("reason", etReason.getText().toString());
        params.put("amount", etAmount.getText().toString());
        if (mImageUrls.size() > 0) {
            // URLs are joined with a trailing comma, e.g. "a,b,".
            StringBuilder images = new StringBuilder();
            for (String imageUrl : mImageUrls) {
                images.append(imageUrl).append(",");
            }
            params.put("images", images.toString());
        }

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/refund/apply", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    // A cn of 0 means success and closes the screen; any other value shows the
                    // server's message and keeps the form for another try.
                    if (base.cn == 0) {
                        ToastUtils.show(R.string.toast_mall_order_refund_success);
                        finish();
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    // A response that fails to parse is shown as a network error.
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_mall_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_mall_network_error);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == layBack) {
            finish();
        } else if (view == layConfirm) {
            String amount = etAmount.getText().toString();
            // An empty field or a lone "." counts as no amount.
            if (amount.isEmpty() || amount.equals(".")) {
                ToastUtils.show(R.string.toast_mall_order_refund_upload_amount_empty);
            } else {
                // A leading dot gets a zero and is written back, e.g. ".5" becomes "0.5".
                if (amount.startsWith(".")) {
                    amount = "0" + amount;
                    etAmount.setText(amount);
                }
                if (Double.valueOf(amount) > mOrderAmount) {
                    ToastUtils.show(R.string.toast_mall_order_refund_amount_too_much);
                    // Resets the field to the order total; US symbols keep "." as the decimal
                    // mark, so Double.valueOf can parse it on the next tap.
                    etAmount.setText(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)).format(mOrderAmount));
                } else if (Double.valueOf(amount) <= 0) {
                    ToastUtils.show(R.string.toast_mall_order_refund_upload_amount_empty);
                } else {
                    uploadImageToUpyun();
                }
            }
        } else {
            // A filled slot opens the original photo in the viewer; the slot right after the last
            // photo is the add slot and opens the picker with a limit of five, seeded with the
            // current selection.
            for (int i = 0; i < layImages.length; i++) {
                if (view == layImages[i]) {
                    if (i < mSelectImages.size()) {
                        ActivityImageViewer.redirectToActivity(
                                mActivity, "uri:" + SelectPicUtils.getPathsByLocalMedias(mSelectImages).get(i)
                        );
                    } else if (i == mSelectImages.size()) {
                        SelectPicUtils.selectPics(mActivity, 5, mSelectImages, true);
                    }
                    break;
                }
            }
            // Removing index i shifts later photos down one slot; refreshImageList then redraws
            // every slot.
            for (int i = 0; i < ivDeletes.length; i++) {
                if (view == ivDeletes[i]) {
                    mSelectImages.remove(i);
                    refreshImageList();
                    break;
                }
            }
        }
    }

    /**
     * Runs on every dismissal of the wait dialog, whether by the user or by the code.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (mUploadImagesTask != null) {
            mUploadImagesTask.cancel();
        }
    }

    /**
     * Receives the upload callbacks: a failed signature fetch or a failed file closes the wait
     * dialog with a toast, and overall success moves on to the refund post.
     */
    private class OnImageUploadListener implements TaskUploadFiles.OnUploadFilesListener {

        @Override
        public void onGetUpyunSecretSuccess(String policy, String signature) {

        }

        @Override
        public void onGetUpyunSecretFail() {
            ToastUtils.show(R.string.toast_mall_order_refund_upload_image_fail);
            dialogWait.dismiss();
        }

        @Override
        public void onSingleSuccess(int index, int totalCount, String imageUrl) {

        }

        @Override
        public void onSuccess(List<String> imageUrls) {
            // The list was cleared when this attempt started, so only this upload's images are sent.
            mImageUrls.addAll(imageUrls);
            // The wait dialog stays up; commitRefundToServer shows it again and dismisses it when
            // the post answers.
            commitRefundToServer();
        }

        @Override
        public void onUploadFileError(String errorMessage) {
            ToastUtils.show(R.string.toast_mall_order_refund_upload_image_fail);
            dialogWait.dismiss();
        }

        @Override
        public void onCancelSuccess() {
            // Reports that the upload was stopped after the wait dialog was dismissed.
            ToastUtils.show(R.string.toast_mall_order_refund_upload_cancel_success);
        }
    }
}
