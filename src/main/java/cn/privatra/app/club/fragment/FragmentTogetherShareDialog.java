/*
 * Shows a dialog that previews a picture and lets the user pick any mix of three share targets:
 * the app's own circle, WeChat Moments through ShareSDK, and Sina Weibo through ShareSDK. The
 * caller must hand in the bitmap, its file path and the text before the view is created, because
 * onCreateView puts the bitmap in the preview and the share methods read the text. For the circle
 * target the bitmap is saved to the cache and uploaded with TaskUploadFiles, and the upload
 * callback then posts the returned picture note with the text to the server. The other two targets
 * go straight to ShareSDK, whose callbacks show toasts. The wait dialog and the disabled share
 * button are undone by whichever upload or server callback ends the circle flow.
 */
package cn.privatra.app.club.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.TaskUploadFiles;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as its own click listener, ShareSDK listener and upload listener, so every callback below
 * lands on this one instance and its fields.
 */
@SuppressLint("InflateParams")
public class FragmentTogetherShareDialog extends DialogFragment implements
		View.OnClickListener, PlatformActionListener, TaskUploadFiles.OnUploadFilesListener {

	private View mView;
	private Activity mActivity;
	private Button btnShare;
	private RequestQueue mQueue;
	private View layMoments, layWeibo, layWechatCircle;
	private ImageView ivMoments, ivWeibo, ivWechatCircle ,ivPreview;
	
	/**
	 * Selection state toggled by the three target rows; the circle target starts selected and the
	 * other two start off.
	 */
	private boolean mShareToMoments = true,
					mShareToWechatCircle = false,
					mShareToWeibo = false;
	/**
	 * mText and mTime fill the share strings; mPath is the image file given to the two ShareSDK
	 * targets, while the circle upload uses mBitmap instead.
	 */
	private String mText, mTime, mPath;
	private Bitmap mBitmap;
	private Dialog dialogWait;
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Has to run before any content is added to the dialog window, since Android rejects
		// window features requested after that.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mView = inflater.inflate(R.layout.fragment_together_share_dialog, null);
		// Order matters: the activity, queue and wait dialog come first, then the views are looked
		// up, and only then can listeners and the preview bitmap be set on them.
		initVariable();
		initView();
		initListener();
		return mView;
	}

	private void initVariable() {
		mActivity = getActivity();
		// Each dialog instance gets its own Volley queue, which both the upload task and the
		// server post use.
		mQueue = Volley.newRequestQueue(mActivity);
		dialogWait = DialogUtils.createWaitProgressDialog(mActivity, this);
	}
	
	private void initView() {
		layMoments = mView.findViewById(R.id.lay_together_share_moments);
		ivMoments = (ImageView) mView.findViewById(R.id.iv_together_share_moments);
		layWeibo = mView.findViewById(R.id.lay_together_share_weibo);
		ivWeibo = (ImageView) mView.findViewById(R.id.iv_together_share_weibo);
		layWechatCircle = mView.findViewById(R.id.lay_together_share_wechat_circle);
		ivWechatCircle = (ImageView) mView.findViewById(R.id.iv_together_share_wechat_circle);
		ivPreview = (ImageView) mView.findViewById(R.id.iv_together_share_preview);
		btnShare = (Button) mView.findViewById(R.id.btn_together_share_confirm);
	}
	
	private void initListener() {
		layMoments.setOnClickListener(this);
		layWeibo.setOnClickListener(this);
		layWechatCircle.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		// mBitmap must already be set through setBitmap; if it is still null the preview shows no
		// image.
		ivPreview.setImageBitmap(mBitmap);
	}
	
	/**
	 * Call before the dialog is shown: bmp feeds the preview and the circle upload, and path feeds
	 * the WeChat and Weibo shares.
	 */
	public void setBitmap(Bitmap bmp, String path) {
		mBitmap = bmp;
		mPath = path;
	}
	
	private void sendData() {
		// Disabled here and enabled again only by the callbacks that end the circle flow, so a
		// second post cannot start while one is running.
		btnShare.setEnabled(false);
		dialogWait.show();
		String imgPath = saveBitmapFile(mBitmap);
		List<String> files = new ArrayList<>();
		files.add(imgPath);
		// The remote name puts the current millis before the random part, e.g.
		// date/{year}/{mon}/{day}/1700000000000{random}{.suffix}. The result comes back through
		// onSingleSuccess, onUploadFileError or onGetUpyunSecretFail on this fragment.
		new TaskUploadFiles(mQueue).startUpload(files, "date/{year}/{mon}/{day}/" + System.currentTimeMillis() + "{random}{.suffix}", this);
	}
	
	/**
	 * Call before sharing; description and time both go into the ShareSDK text, while the circle
	 * post uses only the description.
	 */
	public void initShareContent(String description, String time) {
		mText = description;
		mTime = time;
	}
	
	/**
	 * picPaths is the note returned by the upload for the saved picture; type is always sent as 1.
	 */
	private void sendDataToServer(String picPaths) {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("content", mActivity.getString(R.string.txt_together_share_content_moments, mText));
		params.put("images", picPaths);
		params.put("type", "1");
		VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/circles/add", params, new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String response) {
				dialogWait.dismiss();
				btnShare.setEnabled(true);
				try {
					// Only a cn value of 0 counts as success; any other value, or a body that
					// fails to parse, shows the failure toast.
					if (ItemResponseBase.parse(response).cn == 0) {
						ToastUtils.show(R.string.toast_together_share_moments_success);
					} else {
						ToastUtils.show(R.string.toast_together_share_moments_fail);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.show(R.string.toast_together_share_moments_fail);
				}
			}
			@Override
			public void onError(VolleyError error) {
				ToastUtils.show(R.string.toast_together_share_moments_fail);
				dialogWait.dismiss();
				btnShare.setEnabled(true);
			}
		});
	}
	
	/**
	 * Always writes the same cache file image/together.jpeg at JPEG quality 70, deleting any
	 * earlier copy first, so only the latest picture is kept there. An IOException is only logged,
	 * and the path is returned either way.
	 */
	public String saveBitmapFile(Bitmap bitmap) {
		String cachePath = mActivity.getCacheDir() + "/image";
		File dir = new File(cachePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, "together.jpeg");
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
			FileOutputStream outputStream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file.getAbsolutePath();
	}
	
	private void share2WechatCircle() {
		Platform moments = ShareSDK.getPlatform(WechatMoments.NAME);
		moments.setPlatformActionListener(this);
		Platform.ShareParams shareParams = new Platform.ShareParams();
		// Sent as an image share; the Weibo share below sets no share type and passes only text
		// and image path.
		shareParams.setShareType(Platform.SHARE_IMAGE);
		shareParams.setText(mActivity.getString(R.string.txt_together_share_content, mText, mTime));
		shareParams.setImagePath(mPath);
		moments.share(shareParams);
	}
	
	private void share2WeiBo() {
		Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
		weibo.setPlatformActionListener(this);
		Platform.ShareParams shareParams = new Platform.ShareParams();
		shareParams.setText(mActivity.getString(R.string.txt_together_share_content, mText, mTime));
		shareParams.setImagePath(mPath);
		weibo.share(shareParams);
	}
	
	@Override
	public void onClick(View view) {
		// Each target row flips its flag and swaps its icon between the selected and plain
		// drawables.
		if (view == layMoments) {
			mShareToMoments = !mShareToMoments;
			if (mShareToMoments) {
				ivMoments.setImageResource(R.drawable.ic_together_share_moments_selected);
			} else {
				ivMoments.setImageResource(R.drawable.ic_together_share_moments);
			}
		} else if (view == layWechatCircle) {
			mShareToWechatCircle = !mShareToWechatCircle;
			if (mShareToWechatCircle) {
				ivWechatCircle.setImageResource(R.drawable.ic_together_share_wechat_circle_selected);
			} else {
				ivWechatCircle.setImageResource(R.drawable.ic_together_share_wechat_circle);
			}
		} else if (view == layWeibo) {
			mShareToWeibo = !mShareToWeibo;
			if (mShareToWeibo) {
				ivWeibo.setImageResource(R.drawable.ic_together_share_weibo_selected);
			} else {
				ivWeibo.setImageResource(R.drawable.ic_together_share_weibo);
			}
		} else if (view == btnShare) {
			// Each chosen target has its flag cleared before it is dispatched, and then the dialog
			// closes at once; results arrive later as toasts from the callbacks.
			if (mShareToMoments) {
				mShareToMoments = false;
				sendData();
			}
			if (mShareToWeibo) {
				mShareToWeibo = false;
				share2WeiBo();
			}
			if (mShareToWechatCircle) {
				mShareToWechatCircle = false;
				share2WechatCircle();
			}
			this.dismiss();
		} 
	}

	@Override
	public void onComplete(final Platform platform, int action, HashMap<String, Object> arg2) {
		// Posted to the UI thread so the toast shows there whatever thread ShareSDK calls back on;
		// the message is the platform name followed by the success text.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mActivity, platform.getName() + mActivity.getString(R.string.toast_share_success), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public void onError(Platform platform, final int action, Throwable t) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The numeric action code is appended to the failure text.
				Toast.makeText(mActivity, mActivity.getString(R.string.toast_share_fail) + action, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public void onCancel(Platform platform, int action) {}

	@Override
	public void onSuccess(List<String> list) {}

	@Override
	public void onSingleSuccess(int index, int successCount, String picNote) {
		// sendData queues a single file, so this runs for that one picture and its note becomes
		// the images parameter of the server post.
		sendDataToServer(picNote);
	}

	@Override
	public void onUploadFileError(String note) {
		// Ends the circle flow in the same way as a failed server post: failure toast, wait dialog
		// closed, button enabled again.
		ToastUtils.show(R.string.toast_together_share_moments_fail);
		dialogWait.dismiss();
		btnShare.setEnabled(true);
	}

	@Override
	public void onCancelSuccess() {}

	@Override
	public void onGetUpyunSecretSuccess(String policy, String signature) {}

	@Override
	public void onGetUpyunSecretFail() {
		// Same ending as a failed upload.
		ToastUtils.show(R.string.toast_together_share_moments_fail);
		dialogWait.dismiss();
		btnShare.setEnabled(true);
	}
	
}
