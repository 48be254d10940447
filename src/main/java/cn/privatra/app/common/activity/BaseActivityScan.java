/*
 * Runs a full-screen QR scanner on the back camera. Preview frames go to zxing one at a time on a
 * background thread, and each decoded text is handed to the subclass. The camera opens only once
 * the activity is resumed, the preview surface exists and camera permission is granted; whichever
 * of those events comes last triggers openCamera, and pausing or losing the surface closes it.
 * Each frame is requested with a one-shot callback, decoded on the HandlerThread, then reported on
 * the main handler, which either asks for the next frame or stops reading and calls onQRCode.
 * postAfterScan and searchMember let subclasses send a request after a scan, and scanning resumes
 * when that request does not succeed.
 */
package cn.privatra.app.common.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.activity.ActivityReceptionistMemberDetail;
import cn.privatra.app.crm.model.ItemReceptionistMemberDetail;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码页面基类<br/>
 * 用后置摄像头预览，逐帧（android.hardware.Camera 预览帧，NV21）交给 zxing 识别二维码，识别到后暂停识别并回调
 * onQRCode：返回 true 表示子类已处理（需要继续扫描时由子类调用 restartReader），返回 false 时按默认方式处理
 * （网址用 ActivityWeb 打开，其余文字用 ActivityTextViewer 显示，并关闭扫码页）。<br/>
 * 帧的识别是独立的一步，见 decodeFrame。
 */
public abstract class BaseActivityScan extends BaseActivity implements View.OnClickListener,
        SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * 预览尺寸上限（像素数），过大的帧识别变慢
     */
    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;
    /**
     * 不支持连续对焦时，自动对焦的间隔（ms）
     */
    private static final long AUTO_FOCUS_INTERVAL = 2000;

    /**
     * Shared by every decode call: TRY_HARDER trades speed for accuracy, and CHARACTER_SET makes
     * byte-mode content decode as UTF-8.
     */
    private static final Map<DecodeHintType, Object> DECODE_HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        DECODE_HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        DECODE_HINTS.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    }

    protected Activity mActivity;
    protected RequestQueue mQueue;
    protected Dialog dialogWait;

    private TitleView layTitle;
    private View ivBack;
    private TextView tvTip;
    private FrameLayout layBottom;
    private ImageView ivLight;
    private SurfaceView svPreview;

    private Camera mCamera;
    /**
     * The preview size is read back from the camera after setParameters and is used to interpret
     * each frame's bytes.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * True only when continuous focus is unavailable but auto focus is available; this drives the
     * repeating mAutoFocusTask.
     */
    private boolean mUseAutoFocus;
    /**
     * Remembered across camera reopenings, so openCamera can turn the torch back on.
     */
    private boolean mLightOn;

    /**
     * These flags, together with mIsResumed, are the gates checked by openCamera.
     */
    private boolean mHasSurface;
    private boolean mHasPermission;
    private boolean mIsResumed;
    /**
     * 是否在识别：识别到结果后为 false，直到 restartReader
     */
    private boolean mIsReading = true;

    /**
     * Frames are decoded on mDecodeThread through mDecodeHandler; results and the auto-focus task
     * run on mMainHandler.
     */
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * 设置标题和扫码提示文字（在 onCreate 之后调用，子类可在 onCreate 中先读取 Intent）
     */
    protected abstract void initText(TitleView titleView, TextView tvTip);

    /**
     * 扫码框下方的自定义视图，没有时返回 null
     */
    protected abstract View initBottomView();

    /**
     * 识别到二维码
     *
     * @param result 二维码文字
     * @return true 已处理；false 由基类按默认方式处理
     */
    protected abstract boolean onQRCode(String result);

    /**
     * 是否显示闪光灯开关
     */
    protected abstract boolean showLightSwitch();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_scan);
        mActivity = this;
        // A private queue for this screen, which is cancelled and stopped in onDestroy.
        mQueue = Volley.newRequestQueue(mActivity);

        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        tvTip = (TextView) findViewById(R.id.tv_scan_tip);
        layBottom = (FrameLayout) findViewById(R.id.lay_scan_bottom);
        ivLight = (ImageView) findViewById(R.id.iv_scan_light);
        svPreview = (SurfaceView) findViewById(R.id.sv_scan_preview);
        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);

        // The decode thread lives for the whole activity and is quit in onDestroy.
        mDecodeThread = new HandlerThread("scan-decode");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper());

        // Registers for surfaceCreated and surfaceDestroyed, which set mHasSurface and open or
        // close the camera.
        svPreview.getHolder().addCallback(this);

        performCodeWithPermission(new PermissionCallback() {
            @Override
            public void hasPermission() {
                // Records the grant before trying to open, so a later surfaceCreated or onResume
                // can also open the camera.
                mHasPermission = true;
                openCamera();
            }

            @Override
            public void noPermission() {
                ToastUtils.show(R.string.toast_scan_no_camera_permission);
                // Without camera permission the scanner has nothing to do, so the screen closes.
                finish();
            }
        }, Manifest.permission.CAMERA);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, so subclasses can read their extras before
        // initText and initBottomView.
        initText(layTitle, tvTip);
        View bottomView = initBottomView();
        if (bottomView != null) {
            layBottom.addView(bottomView);
            layBottom.setVisibility(View.VISIBLE);
        } else {
            layBottom.setVisibility(View.GONE);
        }
        ivLight.setVisibility(showLightSwitch() ? View.VISIBLE : View.GONE);
        ivBack.setOnClickListener(this);
        ivLight.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        // Coming back to the scanner (e.g. from a screen opened by a result) scans again.
        mIsReading = true;
        // May do nothing here if the surface is not created yet or permission is still pending;
        // those callbacks open the camera later.
        openCamera();
    }

    @Override
    protected void onPause() {
        mIsResumed = false;
        // Releasing the camera before super.onPause frees it while this screen is hidden; onResume
        // reopens it.
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops queued decode results and auto-focus runs, so they do not reach a destroyed
        // activity.
        mMainHandler.removeCallbacksAndMessages(null);
        // Cancels every request in the queue, whatever its tag, before stopping the queue.
        mQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        mQueue.stop();
        mDecodeThread.quit();
        if (dialogWait.isShowing()) {
            dialogWait.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == ivLight) {
            // Toggles the torch; setLight also updates the icon's selected state.
            setLight(!mLightOn);
        }
    }

    /**
     * 重新开始识别（onQRCode 返回 true 后，需要继续扫描时调用）
     */
    protected void restartReader() {
        mIsReading = true;
        // Restarts the one-shot frame chain, which stopped when a result was found. Does nothing
        // while the camera is closed.
        requestNextFrame();
    }

    /**
     * 前台：按手机号或会员卡号搜索会员，找到后打开会员详情，否则提示并继续扫描
     */
    protected void searchMember(String keyword) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The keyword is always sent as the "phone" parameter.
        params.put("phone", keyword);
        postAfterScan(Constant.ROOT_URL + "app/club/membership/receptionist/member-search", params,
                R.string.toast_receptionist_member_scan_not_found, R.string.toast_network_error, new OnScanPostSuccessListener() {
                    @Override
                    public void onSuccess(JSONObject data) throws JSONException {
                        // Success opens the member detail without calling restartReader. Scanning
                        // resumes when the user comes back, because onResume sets mIsReading to
                        // true again.
                        ActivityReceptionistMemberDetail.redirectToActivity(mActivity, ItemReceptionistMemberDetail.parseItem(data));
                    }
                });
    }

    /**
     * 扫码（或输入）之后的一个请求：成功时交给 listener；否则提示服务端的信息（没有信息时提示 failText），
     * 数据解析出错时提示 errorText，网络出错时提示网络错误，然后继续扫描
     */
    protected void postAfterScan(String url, HashMap<String, String> params, final int failText, final int errorText,
                                 final OnScanPostSuccessListener listener) {
        // The wait dialog is dismissed on both success and error, before anything else happens.
        dialogWait.show();
        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    // A cn of 0 means success. The listener then decides what happens next, and
                    // scanning stays paused unless it calls restartReader.
                    if (base.cn == 0) {
                        listener.onSuccess(base.data);
                        return;
                    }
                    if (!TextUtils.isEmpty(base.message)) {
                        ToastUtils.show(base.message);
                    } else {
                        ToastUtils.show(failText);
                    }
                } catch (JSONException e) {
                    // This also catches a JSONException thrown by the listener's own parsing,
                    // which then shows errorText and restarts scanning.
                    e.printStackTrace();
                    ToastUtils.show(errorText);
                }
                // The scanner goes on so the code can be scanned again.
                restartReader();
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_network_error);
                restartReader();
            }
        });
    }

    protected interface OnScanPostSuccessListener {
        /**
         * 服务端返回成功
         *
         * @param data 返回的 data
         */
        void onSuccess(JSONObject data) throws JSONException;
    }

    /**
     * 默认处理：网址用 ActivityWeb 打开，其余文字用 ActivityTextViewer 显示，然后关闭扫码页
     */
    protected void handleQRCodeDefault(String result) {
        if (isUrl(result)) {
            ActivityWeb.redirectToActivity(mActivity, result, null);
        } else {
            ActivityTextViewer.redirectToActivity(mActivity, result);
        }
        // Closes the scanner after launching the viewer, so the default path never resumes
        // scanning.
        finish();
    }

    private static boolean isUrl(String text) {
        String lower = text.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://")
                || Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    // ======================== 识别 ========================

    /**
     * 识别一帧预览图中的二维码
     *
     * @param data   帧数据，前 width*height 字节为亮度（Y）平面，如相机预览的 NV21 帧
     * @param width  帧宽
     * @param height 帧高
     * @return 二维码文字，没有识别到时返回 null
     */
    public static String decodeFrame(byte[] data, int width, int height) {
        // Needs at least the full luminance plane. A 1280x720 frame needs 921600 bytes, while a
        // full NV21 frame of that size is 1382400 bytes, so the chroma bytes after the Y plane are
        // ignored.
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        // Uses the whole frame as the crop area, without horizontal mirroring.
        LuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        // A new reader is made for each call, so concurrent calls share no reader state.
        QRCodeReader reader = new QRCodeReader();
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), DECODE_HINTS);
            return result.getText();
        } catch (ReaderException e) {
            // No code found, a checksum failure and a format failure all count as no result.
            return null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Frames that arrive after a result, or after the camera closed, are ignored.
        if (!mIsReading || mCamera == null || data == null) {
            return;
        }
        // The size is captured now, on the main thread, so the decode thread uses the dimensions
        // that match this frame even if the camera is reopened meanwhile.
        final int width = mPreviewWidth;
        final int height = mPreviewHeight;
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String text = decodeFrame(data, width, height);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFrameDecoded(text);
                    }
                });
            }
        });
    }

    private void onFrameDecoded(String text) {
        // Checked again on the main thread, because reading may have stopped, or the activity may
        // be finishing, while this frame was being decoded.
        if (!mIsReading || isFinishing()) {
            return;
        }
        if (text == null) {
            requestNextFrame();
            return;
        }
        // Paused until restartReader or the next resume.
        mIsReading = false;
        // A false return hands the text to handleQRCodeDefault, which opens a viewer and finishes.
        if (!onQRCode(text)) {
            handleQRCodeDefault(text);
        }
    }

    /**
     * One frame at a time: the next frame is asked for only after the last one was decoded.
     */
    private void requestNextFrame() {
        // Skipped while the camera is closed or reading is paused; openCamera and restartReader
        // call this again to resume.
        if (mCamera != null && mIsReading) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    // ======================== 相机 ========================

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        // The camera is released when the surface it previews into goes away.
        closeCamera();
    }

    /**
     * 相机在界面可见、预览 Surface 已创建且有相机权限时打开
     */
    private void openCamera() {
        // Each gate is set by a different callback, so this returns early until all are satisfied
        // and no camera is already open.
        if (mCamera != null || !mHasSurface || !mHasPermission || !mIsResumed) {
            return;
        }
        try {
            int cameraId = findBackCameraId();
            // Camera.open throws if the camera is busy or unavailable; the catch below releases
            // anything already opened and shows the failure toast.
            mCamera = Camera.open(cameraId);
            if (mCamera == null) {
                ToastUtils.show(R.string.toast_scan_open_camera_fail);
                return;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Reset on every open. Continuous-picture focus needs no help, plain auto focus needs
            // the repeating task, and when neither is supported no focus mode is set.
            mUseAutoFocus = false;
            if (focusModes != null) {
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    mUseAutoFocus = true;
                }
            }
            mCamera.setParameters(parameters);
            // Rotates the on-screen preview to match the display; the frame bytes delivered to
            // onPreviewFrame are not rotated by this.
            mCamera.setDisplayOrientation(getDisplayOrientation(cameraId));
            mCamera.setPreviewDisplay(svPreview.getHolder());

            // The size is read back after setParameters, which also covers the case where no size
            // was chosen and the camera's default stays.
            Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = previewSize.width;
            mPreviewHeight = previewSize.height;

            mCamera.startPreview();
            if (mUseAutoFocus) {
                mMainHandler.post(mAutoFocusTask);
            }
            if (mLightOn) {
                // Reapplies a torch the user switched on before the camera was last closed.
                setLight(true);
            }
            // Starts the frame chain for this camera session.
            requestNextFrame();
        } catch (Exception e) {
            e.printStackTrace();
            closeCamera();
            ToastUtils.show(R.string.toast_scan_open_camera_fail);
        }
    }

    private void closeCamera() {
        mMainHandler.removeCallbacks(mAutoFocusTask);
        if (mCamera != null) {
            // Clears the frame callback before release, so no frame is delivered for a released
            // camera.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private final Runnable mAutoFocusTask = new Runnable() {
        @Override
        public void run() {
            if (mCamera == null) {
                return;
            }
            try {
                mCamera.autoFocus(null);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Reschedules itself every 2000 ms until closeCamera removes it; the null check stops
            // it if the camera closed between runs.
            mMainHandler.postDelayed(this, AUTO_FOCUS_INTERVAL);
        }
    };

    /**
     * 打开或关闭闪光灯（相机不支持时只记录状态）
     */
    private void setLight(boolean on) {
        // The state and the icon are updated even with no camera open, so the choice carries into
        // the next openCamera.
        mLightOn = on;
        ivLight.setSelected(on);
        if (mCamera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            // Devices without the requested flash mode are left unchanged.
            if (flashModes != null && flashModes.contains(mode)) {
                parameters.setFlashMode(mode);
                mCamera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static int findBackCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // Falls back to camera 0 when no back-facing camera is reported.
        return 0;
    }

    /**
     * 预览画面的旋转角度，使画面与屏幕方向一致
     */
    private int getDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the angle is negated. For example, orientation 270 in
            // portrait (rotation 0) gives (360 - 270) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera example: orientation 90 gives 90 in portrait and 0 in landscape (rotation
        // 90).
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * 不超过 MAX_PREVIEW_PIXELS 的最大预览尺寸；都超过时取最小的
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size size : sizes) {
            int pixels = size.width * size.height;
            if (smallest == null || pixels < smallest.width * smallest.height) {
                smallest = size;
            }
            // Example: among 2560x1440, 1920x1080 and 1280x720, the size 1920x1080 is exactly at
            // the cap and is chosen. If only 2560x1440 and 3840x2160 existed, the smaller
            // 2560x1440 would be returned.
            if (pixels <= MAX_PREVIEW_PIXELS && (best == null || pixels > best.width * best.height)) {
                best = size;
            }
        }
        return best != null ? best : smallest;
    }
}
