/*
 * Records a press-and-hold burst of camera preview frames as numbered JPEG files and returns their
 * common path prefix and count to the caller. Touching the record button posts MSG_RECORDING_START
 * to the handler, which resets the capture state. While mIsRecording is set, onPreviewFrame hands
 * about one frame per 100 ms to TaskSavePic, which crops, rotates and writes it through saveBitmap
 * into mImagePaths. Releasing the button, or passing the maximum time, posts a finish or cancel
 * message, and the save button returns the result. mImagePaths, mSaveIndex and the timing fields
 * are shared between the UI thread and the background tasks.
 */
package cn.privatra.app.plan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.plan.widget.CameraView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ActivityMakeActionRecorder extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
		Camera.PreviewCallback, CameraView.CameraReadyCallback {

	public static final String INTENT_IMAGE_PATH_BASE = "intent_image_path_base";
	public static final String INTENT_IMAGE_COUNT = "intent_image_count";

	/**
	 * Every recording writes into this one directory, so a new take overwrites files of the same
	 * index from earlier takes.
	 */
	public static String DIRECTORY = Environment.getExternalStorageDirectory().getPath() + File.separator
			+ "privatra/ActionFrames/";

	/**
	 * The result arrives only through the save button, which sets RESULT_OK with
	 * INTENT_IMAGE_PATH_BASE and INTENT_IMAGE_COUNT.
	 */
	public static void redirectToActivity(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, ActivityMakeActionRecorder.class), requestCode);
	}

	private SurfaceView svRecorder;
	private View layBack;
	private TextView tvRemind;
	private TextView tvMake;
	private View laySave;
	private TextView tvRemake;
	private TextView tvSave;
	private TextView tvReleaseCancel;
	private TextView tvMoveUpCancel;
	private ProgressBar pbRecorder;

	private Camera.Size mCameraSize;
	private long mLastSaveTime;
	private long mRecordingStartTime;
	private boolean mIsRecording;

	/**
	 * Both limits are in milliseconds, measured from mRecordingStartTime.
	 */
	private long mMaxRecordingTime = 10000;
	private long mMinRecordingTime = 2000;

	/**
	 * Holds one entry per saved frame in capture order, so its size is the frame count returned to
	 * the caller.
	 */
	private ArrayList<String> mImagePaths;
	/**
	 * Incremented inside TaskSavePic and zero-padded into the file name, so the first frame is
	 * 0000.jpg.
	 */
	private int mSaveIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make_action_recorder);
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		cameraView.refreshCameraSetting();
	}

	private void initVariable() {
		mImagePaths = new ArrayList<String>();
	}

	private void initView() {
		svRecorder = (SurfaceView) findViewById(R.id.sv_recorder);
		layBack = ((TitleView) findViewById(R.id.lay_title)).addTextButton(true,
				getString(R.string.txt_make_action_recorder_back));
		tvRemind = (TextView) findViewById(R.id.tv_recorder_remind);
		tvMake = (TextView) findViewById(R.id.tv_recorder_make);
		laySave = findViewById(R.id.lay_recorder_save);
		tvRemake = (TextView) findViewById(R.id.tv_recorder_remake);
		tvSave = (TextView) findViewById(R.id.tv_recorder_save);
		tvReleaseCancel = (TextView) findViewById(R.id.tv_recorder_release_cancel);
		tvMoveUpCancel = (TextView) findViewById(R.id.tv_recorder_move_up_cancel);
		pbRecorder = (ProgressBar) findViewById(R.id.pb_recorder);
		// The bar's range equals the maximum recording time, but MSG_REFRESH_PROGRESS sets the
		// progress to half the elapsed milliseconds.
		pbRecorder.setMax((int) mMaxRecordingTime);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		tvMake.setOnTouchListener(this);
		tvRemake.setOnClickListener(this);
		tvSave.setOnClickListener(this);
	}

	private CameraView cameraView = null;

	private void bindData() {
		cameraView = new CameraView(svRecorder, this, this);
	}

	private void switchRecordingOrSave(boolean isSave) {
		if (isSave) {
			laySave.setVisibility(View.VISIBLE);
			tvMake.setVisibility(View.GONE);
			tvRemind.setVisibility(View.INVISIBLE);
		} else {
			laySave.setVisibility(View.GONE);
			tvMake.setVisibility(View.VISIBLE);
			tvRemind.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rotates about the bitmap centre; createBitmap sizes the output to the rotated bounds.
	 * Returns null if memory runs out.
	 */
	Bitmap adjustPhotoRotation(Bitmap bitmap, int orientationDegree) {

		Matrix matrix = new Matrix();
		matrix.setRotate(orientationDegree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
		try {
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs on the AsyncTask's background thread, not the UI thread.
	 */
	public void saveBitmap(Bitmap bitmap, String fileName) {
		// Pads the index to four digits, so "7" becomes "0007.jpg" and the names sort in capture
		// order.
		while (fileName.length() < 4) {
			fileName = "0" + fileName;
		}
		fileName = fileName + ".jpg";

		File dir = new File(DIRECTORY);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File f = new File(dir, fileName);
		if (f.exists()) {
			f.delete();
		}
		try {
			f.createNewFile();
			FileOutputStream out = new FileOutputStream(f);
			// A null bitmap skips compress, which leaves an empty file on disk and saveOk false.
			boolean saveOk = bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
			out.flush();
			out.close();
			// On a failed frame, the previous path is repeated so that the list keeps one entry
			// per frame; a failure on the very first frame adds nothing.
			if (saveOk) {
				mImagePaths.add(f.getAbsolutePath());
			} else if (mImagePaths.size() > 0) {
				mImagePaths.add(mImagePaths.get(mImagePaths.size() - 1));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts one copied NV21 preview frame into a cropped, rotated JPEG on a background thread.
	 */
	private class TaskSavePic extends AsyncTask<Void, Void, Void> {

		private byte[] mData;
		private Camera mCamera;

		TaskSavePic(byte[] mData, Camera mCamera) {
			this.mData = mData;
			this.mCamera = mCamera;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The preview size is read from the camera once and then reused for every later frame.
			if (mCameraSize == null) {
				Camera.Parameters cameraParam = mCamera.getParameters();
				mCameraSize = cameraParam.getPreviewSize();
			}
			int width = mCameraSize.width;
			int height = mCameraSize.height;
			YuvImage img = new YuvImage(mData, ImageFormat.NV21, width, height, null);
			// The crop rectangle comes from CameraView in preview-pixel coordinates. The
			// quality-100 JPEG here is only an intermediate; the saved file is recompressed at 70.
			Rect focusRect = cameraView.getFocusRect();
			ByteArrayOutputStream out = new ByteArrayOutputStream(mData.length);
			boolean result = img.compressToJpeg(new Rect(focusRect.left, focusRect.top, focusRect.right, focusRect.bottom), 100,
					out);
			if (!result) return null;
			byte[] imgBytes = out.toByteArray();
			Bitmap bmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
			// Turns the landscape sensor frame upright; a null result still reaches saveBitmap,
			// which handles it.
			Bitmap adjustBitmap = adjustPhotoRotation(bmp, 90);
			saveBitmap(adjustBitmap, "" + (mSaveIndex++));
			return null;
		}

	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// mLastSaveTime moves forward in fixed 100 ms slots instead of jumping to the current
		// time. The slots are start, start+100 and so on. If frames arrive late, several frames in
		// a row can qualify until the slot catches up with the clock.
		if (mIsRecording && mLastSaveTime + 97 < System.currentTimeMillis()) {
			// Zero marks the first frame after MSG_RECORDING_START, which is saved at slot 0 and
			// anchors the slots to the start time.
			if (mLastSaveTime == 0) {
				mLastSaveTime = mRecordingStartTime;
			} else {
				mLastSaveTime += 100;
			}
			new TaskSavePic(data.clone(), camera).execute();
			// The slot at start+10000 only refreshes progress. The frame at start+10100 is still
			// queued, so a full take queues 102 frames before finish is posted.
			if (mLastSaveTime > mRecordingStartTime + mMaxRecordingTime) {
				mHandler.sendEmptyMessage(MSG_RECORDING_FINISH);
			} else {
				mHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
			}
		}
		// The buffer is handed back to the camera on every frame, recording or not, so the preview
		// keeps delivering callbacks. TaskSavePic works on its own copy of the array.
		camera.addCallbackBuffer(data);
	}

	/**
	 * Restarting the preview applies the settings from setupCamera; the frame callbacks then reach
	 * onPreviewFrame.
	 */
	@Override
	public void onCameraReady() {
		cameraView.stopPreview();
		cameraView.setupCamera();
		cameraView.startPreview();
	}

	private static final int MSG_RECORDING_START = 1001;
	private static final int MSG_RECORDING_FINISH = 1002;
	private static final int MSG_RECORDING_CANCEL = 1003;
	private static final int MSG_REFRESH_PROGRESS = 1004;

	/**
	 * All UI changes and the start-of-take reset run through this handler on the main thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RECORDING_START:
				tvMake.setPressed(true);
				pbRecorder.setVisibility(View.VISIBLE);
				// Clearing the paths here also discards frames from a cancelled or remade take.
				mLastSaveTime = 0;
				mSaveIndex = 0;
				mImagePaths.clear();
				mRecordingStartTime = System.currentTimeMillis();
				mIsRecording = true;
				break;
			case MSG_RECORDING_FINISH:
				tvMoveUpCancel.setVisibility(View.INVISIBLE);
				tvReleaseCancel.setVisibility(View.INVISIBLE);
				pbRecorder.setVisibility(View.INVISIBLE);
				tvMake.setPressed(false);
				switchRecordingOrSave(true);
				mIsRecording = false;
				break;
			case MSG_RECORDING_CANCEL:
				tvMoveUpCancel.setVisibility(View.INVISIBLE);
				tvReleaseCancel.setVisibility(View.INVISIBLE);
				pbRecorder.setVisibility(View.INVISIBLE);
				tvMake.setPressed(false);
				switchRecordingOrSave(false);
				mIsRecording = false;
				break;
			case MSG_REFRESH_PROGRESS:
				// For example, 4000 ms elapsed gives a progress of 2000 and a secondary progress
				// of 10000 - 2000 = 8000.
				pbRecorder.setProgress((int) ((mLastSaveTime - mRecordingStartTime) / 2));
				pbRecorder.setSecondaryProgress((int) (mMaxRecordingTime - (mLastSaveTime - mRecordingStartTime) / 2));
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		} else if (v == tvRemake) {
			switchRecordingOrSave(false);
		} else if (v == tvSave) {
			Intent intent = new Intent();
			// Stripping "0000.jpg" from the first path leaves the directory prefix; each frame is
			// that prefix plus its four-digit index and ".jpg".
			intent.putExtra(INTENT_IMAGE_PATH_BASE, mImagePaths.get(0).replace("0000.jpg", ""));
			intent.putExtra(INTENT_IMAGE_COUNT, mImagePaths.size());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false here means this listener receives no MOVE or UP events for this
			// gesture, so no recording starts.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				ToastUtils.show(R.string.toast_make_action_recorder_no_storage);
				return false;
			}
			// Returning true keeps MOVE and UP events coming to this listener.
			mHandler.sendEmptyMessage(MSG_RECORDING_START);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mIsRecording) return true;
			// A negative y means the finger has slid above the top edge of the button, which arms
			// the cancel gesture.
			if (event.getY() < 0) {
				tvMoveUpCancel.setVisibility(View.INVISIBLE);
				tvReleaseCancel.setVisibility(View.VISIBLE);
			} else {
				tvMoveUpCancel.setVisibility(View.VISIBLE);
				tvReleaseCancel.setVisibility(View.INVISIBLE);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mIsRecording) return true;
			// Cleared immediately, before the handler runs, so onPreviewFrame stops queueing
			// frames at once. If the maximum time has already finished the take, the check above
			// ignores the release.
			mIsRecording = false;
			if (event.getY() < 0) {
				mHandler.sendEmptyMessage(MSG_RECORDING_CANCEL);
			} else if (mRecordingStartTime + mMinRecordingTime >= System.currentTimeMillis()) {
				ToastUtils.show(R.string.toast_make_action_recorder_too_short);
				mHandler.sendEmptyMessage(MSG_RECORDING_CANCEL);
			} else {
				mHandler.sendEmptyMessage(MSG_RECORDING_FINISH);
			}
			return true;
		}
		return false;
	}
}
