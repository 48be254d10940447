/*
 * Drives an android.hardware.Camera preview inside a SurfaceView, following the surface's
 * lifecycle. On surface creation it opens the camera, picks a preview size and frame-rate range,
 * starts the preview, and then notifies CameraReadyCallback. setupCamera needs that opened camera
 * and chosen size: it sets NV21 format, computes a focus rectangle and queues four buffers for the
 * PreviewCallback. When the surface is destroyed the camera is released, after which startPreview
 * and stopPreview do nothing.
 */
package cn.privatra.app.plan.widget;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.privatra.app.common.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class CameraView implements SurfaceHolder.Callback {
    public interface CameraReadyCallback {
        public void onCameraReady();
    }

    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;
    private Camera mCamera = null;
    private Camera.Size mPreviewSize;
    private Camera.PreviewCallback mPreviewCallback = null;
    private CameraReadyCallback mCameraReadyCallback = null;
    private Rect mFocusRect;

    public CameraView(SurfaceView surfaceView, CameraReadyCallback cameraReadyCallback,
                      Camera.PreviewCallback previewCallback) {
        mSurfaceView = surfaceView;
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mCameraReadyCallback = cameraReadyCallback;
        mPreviewCallback = previewCallback;
    }

    private void initCamera()
    {
        // Camera.open() opens the first back-facing camera, and an orientation of 90 rotates the
        // preview for a portrait screen.
        mCamera = Camera.open();
        mCamera.setDisplayOrientation(90);

        Camera.Parameters parameters = mCamera.getParameters();
        parameters.set("orientation", "portrait");
        // mPreviewSize is overwritten on every pass before the test. For example, sizes 1280x720
        // then 640x480 stop at 640x480, because 480/640 is exactly 0.75; an empty list leaves 0x0.
        mPreviewSize = mCamera.new Size(0, 0);
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();
        for (int i = 0; i < list.size(); ++i) {
            mPreviewSize.width = list.get(i).width;
            mPreviewSize.height = list.get(i).height;
            // 取第一个高度不小于480且宽高比为0.75的尺寸，找不到时使用最后一个
            if (list.get(i).height >= 480 && ((float)mPreviewSize.height / mPreviewSize.width == 0.75)) {
                break;
            }
        }

        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

        List<int[]> fpsRangeList = parameters.getSupportedPreviewFpsRange();
        // Ranges are in frames per second times 1000, so 10000 means 10 fps. The first range is
        // always taken; a later one replaces it only if its lower bound is above 10000 and below
        // the current one. For example, [15000,15000], [7000,30000], [12000,30000] ends on
        // [12000,30000].
        int[] minFpsRange = new int[2];
        for (int i = 0; i < fpsRangeList.size(); ++i) {
            if (minFpsRange[0] == 0) {
                minFpsRange = fpsRangeList.get(i);
            } else if (fpsRangeList.get(i)[0] > 10000 && fpsRangeList.get(i)[0] < minFpsRange[0]) {
                minFpsRange = fpsRangeList.get(i);
            }
        }
        // 选择一个最小的合适fps范围
        parameters.setPreviewFpsRange(minFpsRange[0], minFpsRange[1]);

        mCamera.setParameters(parameters);

        try {
            // A failure to attach the surface is only printed, and the preview still starts.
            mCamera.setPreviewDisplay(mSurfaceHolder);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Clears any buffered callback, so no frames are delivered until setupCamera registers its
        // buffers.
        mCamera.setPreviewCallbackWithBuffer(null);
        mCamera.startPreview();
    }

    public void setupCamera() {
        // mCamera and mPreviewSize are used without null checks, so this must run after
        // surfaceCreated.
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(parameters);
        // 取消自动对焦
        mCamera.cancelAutoFocus();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        List<Camera.Area> focusAreas = new ArrayList<>();
        int designWidth = ScreenUtils.dip2px(mSurfaceView.getContext(), 480);
        int designLeft = ScreenUtils.dip2px(mSurfaceView.getContext(), 48);
        // Example: at density 2, designWidth is 960 and designLeft is 96. A 1080-pixel surface
        // gives designFocusWidth 607, and a 640x480 preview yields Rect(64, 0, 468, 480), since
        // the integer math multiplies before dividing.
        int designFocusWidth = mSurfaceView.getWidth() * 9 / 16;
        // 按取景框在设计宽度中的位置换算到预览尺寸上的对焦区域
        mFocusRect = new Rect(designLeft * mPreviewSize.width / designWidth, 0,
                            (designLeft + designFocusWidth) * mPreviewSize.width /designWidth, mPreviewSize.height);
        focusAreas.add(new Camera.Area(mFocusRect, 1000));

        // 设置PreviewCallback回调的buffer
        PixelFormat pixelFormat = new PixelFormat();
        PixelFormat.getPixelFormatInfo(PixelFormat.RGB_888, pixelFormat);
        // 缓存区大小为预览分辨率的宽高与每像素位数之积除以8，单位为字节
        int previewBufferSize = mPreviewSize.width * mPreviewSize.height * pixelFormat.bitsPerPixel / 8;
        // 创建四个缓冲区
        for (int i = 0; i < 4; ++i) {
            // Example: 640x480 at RGB_888's 24 bits is 921600 bytes per buffer. In buffered mode
            // the camera hands each buffer to the callback and drops frames when none is queued,
            // so buffers have to be handed back with addCallbackBuffer.
            byte[] buffer = new byte[previewBufferSize];
            mCamera.addCallbackBuffer(buffer);
        }
        mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
    }

    public void startPreview() {
        if (mCamera == null) {
            return;
        }

        mCamera.startPreview();
    }

    public void refreshCameraSetting() {
        if (mCamera == null) {
            return;
        }
    }

    public void stopPreview() {
        if (mCamera == null) {
            return;
        }
        mCamera.stopPreview();
    }

    /**
     * Nulling mCamera makes startPreview and stopPreview return early and turns a second release
     * into a no-op.
     */
    public void release() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public Rect getFocusRect() {
        return mFocusRect;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        initCamera();
        if (mCameraReadyCallback != null) {
            mCameraReadyCallback.onCameraReady();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released whenever the surface goes away, and surfaceCreated reopens it
        // through initCamera.
        release();
    }
}
