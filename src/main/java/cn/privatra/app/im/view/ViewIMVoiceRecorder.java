/*
 * Shows a press-to-speak recording overlay driven by touch events that the host forwards from its
 * speak button. A press notifies the callback and starts recording (or asks for microphone
 * permission), moving the finger above the button's top edge switches the hint, and release either
 * discards or stops and hands the file path and length to the callback. The recorder reports the
 * mic level through mMicHandler, which picks one of nine images. A screen wake lock is held while
 * recording and released on stop, discard or a failed start; the view is visible only while
 * recording.
 */
package cn.privatra.app.im.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.im.utils.IMVoiceRecorder;

public class ViewIMVoiceRecorder extends RelativeLayout {


    protected Context mContext;
    protected ImageView ivMic;
    protected TextView tvHint;

    /**
     * Indexed by mic level 0 to 8, so its length must stay nine for the handler's clamp.
     */
    protected Drawable[] mMicDrawables;
    protected IMVoiceRecorder mVoiceRecorder;

    protected PowerManager.WakeLock mWakeLock;


    @SuppressLint("HandlerLeak")
    protected Handler mMicHandler = new Handler() {
        public void handleMessage(Message msg) {
            int level = msg.what;
            if (level < 0)
                level = 0;
            else if (level > 8)
                level = 8;
            ivMic.setImageDrawable(mMicDrawables[level]);
        }
    };

    public ViewIMVoiceRecorder(Context context) {
        this(context, null);
    }

    public ViewIMVoiceRecorder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewIMVoiceRecorder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_im_voice_recorder, this);
        mContext = context;
        ivMic = (ImageView) findViewById(R.id.iv_im_voice_recorder_mic);
        tvHint = (TextView) findViewById(R.id.tv_im_voice_recorder_hint);
        // The recorder posts level updates to this handler, so they are drawn on the main thread.
        mVoiceRecorder = new IMVoiceRecorder(mMicHandler);

        /**
         * 语音录制的 9 个状态
         */
        mMicDrawables = new Drawable[]{
                getResources().getDrawable(R.drawable.ic_im_record_animate_01),
                getResources().getDrawable(R.drawable.ic_im_record_animate_02),
                getResources().getDrawable(R.drawable.ic_im_record_animate_03),
                getResources().getDrawable(R.drawable.ic_im_record_animate_04),
                getResources().getDrawable(R.drawable.ic_im_record_animate_05),
                getResources().getDrawable(R.drawable.ic_im_record_animate_06),
                getResources().getDrawable(R.drawable.ic_im_record_animate_07),
                getResources().getDrawable(R.drawable.ic_im_record_animate_08),
                getResources().getDrawable(R.drawable.ic_im_record_animate_09)};

        // Keeps the screen on, dimmed, while a recording runs.
        mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "im_record_view");
    }


    /**
     * 语音录制按钮
     */
    public boolean onPressToSpeakBtnTouch(View v, MotionEvent event, IMVoiceRecorderCallback callback) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                try {
                    // The callback is told before the permission check, so it is notified even
                    // when this press does not record.
                    callback.startRecord();
                    v.setPressed(true);
                    // On API 23 and later, without microphone permission the press only requests
                    // it (request code 4) and records nothing; mContext must then be an Activity.
                    if (Build.VERSION.SDK_INT >= 23 && mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ((Activity) mContext).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 4);
                    } else {
                        startRecording();
                    }
                    return true;
                } catch (Exception e) {
                    v.setPressed(false);
                    return true;
                }
            case MotionEvent.ACTION_MOVE: {
                // Coordinates are relative to the button, so a negative y means the finger is
                // above its top edge.
                if (event.getY() < 0) {
                    showReleaseToCancelHint();
                } else {
                    showMoveUpToCancelHint();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                if (event.getY() < 0) {
                    // discard the recorded audio.
                    discardRecording();
                } else {
                    // stop recording and send voice file
                    try {
                        // A positive value is sent; -1 means no permission; 0 or any other
                        // negative value is treated as too short.
                        int length = stopRecoding();
                        if (length > 0) {
                            // send box
                            if (callback != null)
                                callback.onVoiceRecordComplete(getVoiceFilePath(), length);
                        } else if (length == -1) {
                            // -1: no recording permission
                            ToastUtils.show(R.string.toast_im_voice_recorder_without_permission);
                        } else {
                            ToastUtils.show(R.string.toast_im_voice_recorder_too_short);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show(R.string.toast_im_voice_recorder_fail);
                    }

                }
                return true;
            // Other actions, such as a cancel, discard the recording and leave the event
            // unconsumed.
            default:
                discardRecording();
                return false;
        }
    }


    /**
     * 开始录音
     */
    public void startRecording() {
        // Recording needs mounted external storage; without it nothing is started and no wake lock
        // is taken.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtils.show(R.string.toast_im_voice_recorder_sdcard_support);
            return;
        }
        try {
            // The lock is taken first so the catch block can release it if recording fails to
            // start.
            mWakeLock.acquire();
            // show recording view
            this.setVisibility(View.VISIBLE);
            // set recording text hint
            showMoveUpToCancelHint();
            // start recording
            mVoiceRecorder.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
            // Undoes a partial start: lock, recorder and overlay are all reset before the failure
            // toast.
            if (mWakeLock.isHeld())
                mWakeLock.release();
            if (mVoiceRecorder != null)
                mVoiceRecorder.discardRecording();
            this.setVisibility(View.INVISIBLE);
            ToastUtils.show(R.string.toast_im_voice_recorder_fail);
            return;
        }
    }


    /**
     * 显示松开取消
     */
    public void showReleaseToCancelHint() {
        tvHint.setText(R.string.txt_im_voice_recorder_release_to_cancel);
        tvHint.setBackgroundResource(R.drawable.shape_im_voice_recorder_hint);
    }


    /**
     * 显示滑动取消
     */
    public void showMoveUpToCancelHint() {
        tvHint.setText(R.string.txt_im_voice_recorder_move_up_to_cancel);
        tvHint.setBackgroundColor(Color.TRANSPARENT);
    }


    /**
     * 放弃录音
     */
    public void discardRecording() {
        // The lock is released even when nothing is recording; the view is hidden only if a
        // recording was discarded.
        if (mWakeLock.isHeld())
            mWakeLock.release();
        try {
            // stop recording
            if (mVoiceRecorder.isRecording()) {
                mVoiceRecorder.discardRecording();
                this.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 停止录音
     */
    public int stopRecoding() {
        // The overlay hides and the lock is freed before the recorder stops, and the recorder's
        // result is returned unchanged.
        this.setVisibility(View.INVISIBLE);
        if (mWakeLock.isHeld())
            mWakeLock.release();
        return mVoiceRecorder.stopRecoding();
    }


    /**
     * 获取录制的语音文件地址
     */
    public String getVoiceFilePath() {
        return mVoiceRecorder.getVoiceFilePath();
    }


    /**
     * 是否正在录音
     */
    public boolean isRecording() {
        return mVoiceRecorder.isRecording();
    }

    /**
     * 录音回调
     */
    public interface IMVoiceRecorderCallback {
        /**
         * Called on every press before recording starts; onVoiceRecordComplete is called only for
         * a positive length.
         */
        void startRecord();

        void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength);
    }
}
