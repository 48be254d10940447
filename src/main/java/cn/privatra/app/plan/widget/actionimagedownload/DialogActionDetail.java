/*
 * Shows a dialog with one action's title, description and looping frame animation. startShowAction
 * posts the action id and type to the server while a wait dialog is shown. On success show() fills
 * the views and starts a TaskDownloadActionImages, which reports per-frame progress back through
 * the listener methods. Once all frames are done, play() starts a Timer whose task runs on the UI
 * thread and shows cached frames about every 100 ms. Dismissing the dialog clears mAction and
 * cancels the download. The next timer tick then stops the timer and shows a default image.
 */
package cn.privatra.app.plan.widget.actionimagedownload;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.widget.circularprogressview.CircularProgressView;
import cn.privatra.app.plan.model.ItemAction;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class DialogActionDetail extends Dialog implements View.OnClickListener, TaskDownloadActionImages.OnDownloadImagesListener, DialogInterface.OnDismissListener {
    public static final int TYPE_ACTION_LIST = 0;   // 不显示确认按钮
    public static final int TYPE_PLAN_ACTION_LIST = 1;   // 显示确认按钮

    private Activity mActivity;
    private Dialog dialogWait;
    private RequestQueue mQueue;
    private Timer mTimer;
    private TaskDownloadActionImages mTaskDownload;
    private OnConfirmClick mOnConfirmClick;
    private ItemAction mAction;

    private TextView tvTitle, tvDescription, tvActionProgress;
    private CircularProgressView cpvAction;
    private ImageView ivAction;
    private ScrollView svDescription;

    /**
     * Position in mAction.images of the next frame to show. It wraps to 0 after the last frame.
     */
    private int mCurrentImageIndex; // 播放的当前 Bitmap 的索引值
    /**
     * Target time in milliseconds for the next frame change. It is advanced by a fixed 100 each
     * frame, not reset from the clock.
     */
    private long mCorrectPlayTime;
    private boolean mIsPlaying; // 是否正在播放动画
    /**
     * Set on dismiss but not read in this class.
     */
    private boolean mIsDownloadCanceling;
    /**
     * Either TYPE_ACTION_LIST or TYPE_PLAN_ACTION_LIST. It is fixed at construction and decides
     * whether the confirm button is shown.
     */
    private int mType;

    public DialogActionDetail(Activity context, RequestQueue queue, int type) {
        super(context, R.style.CustomDialog);
        mActivity = context;
        mQueue = queue;
        mType = type;
        initView();
    }

    private void initView() {
        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
        View view = View.inflate(mActivity, R.layout.dialog_action_detail, null);

        View layDialog = view.findViewById(R.id.lay_dialog);
        LinearLayout.LayoutParams layParams = (LinearLayout.LayoutParams) layDialog.getLayoutParams();
        // The dialog panel takes 85% of the screen width and the full screen height.
        layParams.width = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.85);
        layParams.height = ScreenUtils.getScreenHeight(mActivity);
        layDialog.setLayoutParams(layParams);

        tvTitle = (TextView) view.findViewById(R.id.tv_dialog_title);
        svDescription = (ScrollView) view.findViewById(R.id.sv_dialog_action);
        tvDescription = (TextView) view.findViewById(R.id.tv_dialog_description);
        ivAction = (ImageView) view.findViewById(R.id.iv_dialog_action);
        cpvAction = (CircularProgressView) view.findViewById(R.id.cpv_loading);
        tvActionProgress = (TextView) view.findViewById(R.id.tv_loading);
        view.findViewById(R.id.tv_dialog_confirm).setOnClickListener(this);
        view.findViewById(R.id.tv_dialog_cancel).setOnClickListener(this);
        setOnDismissListener(this);
        setCanceledOnTouchOutside(false);
        setContentView(view);

        if (mType == TYPE_ACTION_LIST) {
            view.findViewById(R.id.tv_dialog_confirm).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.tv_dialog_confirm).setVisibility(View.VISIBLE);
        }
    }

    public interface OnConfirmClick {
        void onConfirmClick();
    }

    public void setOnConfirmClick(OnConfirmClick onConfirmClick) {
        mOnConfirmClick = onConfirmClick;
    }

    /**
     * 网络请求完毕并开始下载图片
     */
    private void show(ItemAction action) {
        // Only called from a successful response in startShowAction, with the parsed action that
        // has image URLs. A null or empty description hides the scroll area.
        mAction = action;
        tvTitle.setText(mAction.name);
        if (TextUtils.isEmpty(action.description)) {
            svDescription.setVisibility(View.GONE);
        } else {
            svDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(action.description);
        }
        // The dialog is shown before its image area is resized.
        super.show();

        View imageView = findViewById(R.id.lay_dialog_action_image);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        // Gives the image area a 16:9 shape matched to the dialog width. For a 1080-pixel screen,
        // 1080 × 0.85 = 918 and 918 × 9 / 16 = 516.375, so the height is 516.
        params.height = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.85 * 9 / 16);
        imageView.setLayoutParams(params);

        startDownloadImages();
    }

    /**
     * Entry point for callers. Success or failure is reported only through the dialog showing or a
     * toast.
     */
    public void startShowAction(ItemAction action) {
        dialogWait.show();
        mAction = action;

        HashMap param = VolleyUtils.getBaseHttpParams();
        param.put("id", mAction.id + "");
        param.put("type", mAction.type + "");

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/customplan/get-motion-one", param, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase data = ItemResponseBase.parse(response);
                    // cn of 0 is the only code accepted as success. Any other code, a missing or
                    // unparseable motion object, or a null parse result falls through to the
                    // failure toast.
                    if (data.cn == 0) {
                        mAction = ItemAction.parseItem(data.data.getJSONObject("motion"));
                        if (mAction != null) {
                            show(mAction);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ToastUtils.show(R.string.toast_action_detail_dialog_fail);
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_action_detail_dialog_fail);
            }
        });
    }

    private void startDownloadImages() {
        cpvAction.setVisibility(View.VISIBLE);
        tvActionProgress.setVisibility(View.VISIBLE);

        mTaskDownload = new TaskDownloadActionImages(mActivity, mQueue);
        mTaskDownload.startDownload(mAction, this);
    }

    public void setProgress(int progress) {
        // Values of 100 or more hide the progress views instead of drawing them. From
        // onSingleSuccess the value stays below 100, so onSuccess does the hiding.
        if (progress < 100) {
            cpvAction.setProgress(progress);
            tvActionProgress.setText(String.format("%s%%", progress));
        } else {
            cpvAction.setVisibility(View.GONE);
            tvActionProgress.setVisibility(View.GONE);
        }
    }

    private void play() {
        // Each call restarts from frame 0. The timer is created only once, so repeated calls reuse
        // the running task.
        mCurrentImageIndex = 0;
        mCorrectPlayTime = System.currentTimeMillis();
        if (mTimer == null) {
            mTimer = new Timer();
            // Ticks every 20 ms. The 100 ms frame pacing is done inside the task, so a frame
            // change can come up to one tick late.
            mTimer.schedule(new TaskPlay(), 0, 20);
        }
        mIsPlaying = true;
    }

    class TaskPlay extends TimerTask {
        @Override
        public void run() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mAction becomes null on dismiss, and an action can also have no images. In
                    // either case the timer is stopped and released so play() can create a new
                    // one.
                    if (mAction == null || mAction.images.size() == 0) {
                        mIsPlaying = false;
                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer = null;
                        }
                        ivAction.setImageResource(R.drawable.default_action_big);
                        return;
                    }

                    // A frame changes once the clock passes the target plus 95 ms. Starting at t0,
                    // the first frame shows at the first tick after t0+95 and the next after
                    // t0+195. If ticks lag, each following tick catches up by one frame.
                    if (mIsPlaying && System.currentTimeMillis() > mCorrectPlayTime + 95) {
                        // If the current frame is not cached, this searches backwards for the
                        // nearest earlier cached frame. It stops at index 0 without wrapping, so
                        // the view may keep its previous image.
                        for (int i=mCurrentImageIndex; i >=0; i--) {
                            Bitmap bitmap = mTaskDownload.getCacheBitmap(mAction.images.get(i));
                            if (bitmap != null) {
                                ivAction.setImageBitmap(bitmap);
                                break;
                            }
                        }
                        mCurrentImageIndex = (mCurrentImageIndex + 1) % mAction.images.size();
                        mCorrectPlayTime += 100;
                    }
                }
            });
        }
    }

    /**
     * Has an effect only after play() has created the timer and before the empty-action check has
     * released it.
     */
    public void resume() {  // 恢复播放动画
        if (mTimer != null) {
            mIsPlaying = true;
        }
    }

    public void pause() {
        mIsPlaying = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing mAction makes the next TaskPlay tick stop the timer. cancel() only sets a flag,
        // which the download loop checks before its next frame.
        mIsDownloadCanceling = true;
        mAction = null;
        ivAction.setImageBitmap(null);
        mTaskDownload.cancel();
        cpvAction.setProgress(0);
        tvActionProgress.setText("0%");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // After the confirm callback this case falls through to cancel, so confirming also
            // dismisses the dialog.
            case R.id.tv_dialog_confirm:
                if (mOnConfirmClick != null) {
                    mOnConfirmClick.onConfirmClick();
                }
            case R.id.tv_dialog_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void onSingleSuccess(int imagesAmount, int downloadIndex, String path) {
        // Integer percent of frames handled so far, counted before the current one. With 10
        // images, index 3 gives 30 and the last index 9 gives 90.
        int progress = downloadIndex * 100 / imagesAmount;
        setProgress(progress);
    }

    @Override
    public void onSuccess(String imagePath, int imagesAmount) {
        // Hides the progress views directly, because the per-frame progress never reaches 100.
        cpvAction.setVisibility(View.GONE);
        tvActionProgress.setVisibility(View.GONE);

        play();
    }

    @Override
    public void onCancelSuccess() {

    }

    @Override
    public void onDownloadImageError(String info) {
        Log.e("onDownloadImageError", info);
    }
}
