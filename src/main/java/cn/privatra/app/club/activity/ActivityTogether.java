/*
 * Builds a shareable club "together" card: a club logo and name, a swipeable image pager with dot
 * indicators, a swipeable pager of maxim texts that can be edited in place, and an appointment
 * time. Club data is read from a local cache and then from the server. Both paths fill mMaxims and
 * mImages and post MSG_GET_CLUB_DATA_SUCCESS, and the handler then updates the header and rebuilds
 * both pagers through refreshAdapter. Photos picked by the user arrive in onActivityResult and are
 * appended before another rebuild. Posting snapshots layMain to a JPEG at mPath and hands that
 * bitmap, the path, the current maxim and the time text to a share dialog.
 */
package cn.privatra.app.club.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.adapter.AdapterTogetherPager;
import cn.privatra.app.club.fragment.FragmentTogetherShareDialog;
import cn.privatra.app.club.model.ItemClub;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.SelectPicUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.view.WheelView;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class ActivityTogether extends BaseActivity implements View.OnClickListener {
	// Message code sent by both the cache load and the server load, and handled only by the
	// handler below.
	private final int MSG_GET_CLUB_DATA_SUCCESS = 1001;

	// FLAG_ACTIVITY_NEW_TASK lets this be started from a context that is not an Activity.
	public static void redirectToActivity(Context context) {
		Intent intent = new Intent(context, ActivityTogether.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// Target file for the card snapshot; it is written by shoot and passed to the preview dialog
	// together with the bitmap.
	private String mPath;
	private Activity mActivity;
	private View ivBack;
	private TextView tvPost;
	private RoundedImageView ivClubLogo;
	private ImageView ivEdit;
	private ImageView ivRight;
	private ImageView ivLeft;
	private ImageView ivCamera;
	private TextView tvClub;
	private TextView tvTime;
	private View timeView;
	private ViewPager vpImages;
	private ViewPager vpMaxims;
	private AdapterTogetherPager mAdapterImages;
	private AdapterTogetherPager mAdapterMaxims;
	// Rebuilt on every refreshAdapter call with one view per entry of mImages, so index i matches
	// in mImages, mImageViews and mPointImageViews.
	private ArrayList<View> mImageViews = new ArrayList<>();

	private List<ImageView> mPointImageViews = new ArrayList<>();
	private List<View> mMaximViews = new ArrayList<>();
	// Source data for the two pagers; the view lists are always derived from these.
	private List<String> mMaxims = new ArrayList<>();
	private ArrayList<String> mImages = new ArrayList<>();
	private ItemClub mClub;

	// Index of the maxim page on screen. Swipes and the left/right buttons update it, and it
	// selects which maxim is edited and shared.
	private int currentIndex = 0;
	// True while the current maxim page shows its EditText instead of its TextView.
	private boolean changeTextFlag = false;

	private FragmentTogetherShareDialog dialogPreview;
	private LinearLayout layPoints;
	private LinearLayout layMain;
	// Copy of the last snapshot made by getViewBitmap; it stays null until a snapshot succeeds.
	private Bitmap togetherBitmap;

	private Dialog mSetTimeDialog;
	// Option lists for the time dialog, filled once by setAppointTime; mDate, mHour and mMin hold
	// the values currently chosen in the dialog.
	private List<String> mDates;
	private List<String> mMinus;
	private List<String> mHours;
	private String mDate;
	private String mHour;
	private String mMin;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK) {
			// 图片选择的请求码
			if (requestCode == SelectPicUtils.REQUEST_CODE) {
				List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
				// New paths go after the existing entries, so the newly picked pictures become the
				// last pages.
				mImages.addAll(SelectPicUtils.getPathsByLocalMedias(selectList));
				refreshAdapter();

				// Jumps to the last page, which shows the last picked picture; with 4 entries plus
				// 2 picked there are 6 views and page 5 is shown.
				if (vpImages != null && mImageViews != null && mImageViews.size() > 0) {
					vpImages.setCurrentItem(mImageViews.size() - 1);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_together);
		// Order matters: initView needs nothing from the others, initListener needs the found
		// views, and bindData needs the views and the adapters from initVariable.
		initVariable();
		initView();
		initListener();
		bindData();
	}

	private void initVariable() {
		// getCacheDir() returns a File, and string concatenation uses its path.
		mPath = getCacheDir() + File.separator + "privatra/Cache/together.jpg";
		mActivity = this;
		mAdapterImages = new AdapterTogetherPager();
		mAdapterMaxims = new AdapterTogetherPager();
		dialogPreview = new FragmentTogetherShareDialog();

		mDates = new ArrayList<>();
		mMinus = new ArrayList<>();
		mHours = new ArrayList<>();

		setAppointTime();
	}

	public void initView() {
		TitleView titleView = findViewById(R.id.lay_title);
		ivBack = titleView.getBackButton();
		tvPost = titleView.addTextButton(false, getString(R.string.txt_together_post));
		ivClubLogo = findViewById(R.id.iv_together_club_logo);
		ivEdit = findViewById(R.id.iv_together_edit);
		ivRight = findViewById(R.id.iv_together_right_btn);
		ivLeft = findViewById(R.id.iv_together_left_btn);
		ivCamera = findViewById(R.id.iv_together_camera);
		tvClub = findViewById(R.id.tv_together_club);
		tvTime = findViewById(R.id.tv_together_time);
		timeView = findViewById(R.id.ry_time);
		vpImages = findViewById(R.id.vp_together_img);
		vpMaxims = findViewById(R.id.vp_together_text);
		layPoints = findViewById(R.id.lay_together_points);
		layMain = findViewById(R.id.lay_together_main);
	}

	private void initListener() {
		vpImages.addOnPageChangeListener(new OnImagePageChangeListener());
		vpMaxims.addOnPageChangeListener(new OnTextPageChangeListener());
		ivBack.setOnClickListener(this);
		tvPost.setOnClickListener(this);
		ivEdit.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		ivCamera.setOnClickListener(this);
		ivLeft.setOnClickListener(this);
		timeView.setOnClickListener(this);
	}

	public void bindData() {
		// Shows today plus the current HH:mm until the time dialog is confirmed.
		tvTime.setText(getString(R.string.txt_together_time,
				getString(R.string.time_today) + DateUtils.formatDate(System.currentTimeMillis(), "HH:mm")));
		vpImages.setAdapter(mAdapterImages);
		vpMaxims.setAdapter(mAdapterMaxims);
		// Both loads write the same fields and each triggers a full rebuild, so whichever response
		// is handled last decides what is shown.
		getClubFromCache();
		getClubFromServer();
	}

	private void getClubFromCache() {
		// The cache key is the info URL with user_club_id appended directly; for id 12 it ends in
		// "app/clubs/info12".
		DBCacheUtils.getData(Constant.ROOT_URL + "app/clubs/info" + SPUtils.getInstance().getInt("user_club_id"),
				new GetDbData() {

					@Override
					public void getData(String data) {
						// An empty cache entry, or a cached response whose cn is non-zero, leaves
						// the screen unchanged and shows no message.
						if (!TextUtils.isEmpty(data)) {
							try {
								ItemResponseBase itemResponseBase = ItemResponseBase.parse(data);

								if (itemResponseBase.cn == 0) {
									mClub = ItemClub.parseTogetherInfo(itemResponseBase.data);
									mMaxims.clear();
									mMaxims.addAll(mClub.togetherImgDesc);
									mImages.clear();
									mImages.addAll(mClub.togetherImages);
									// The views are not touched here; the rebuild is left to the
									// handler.
									handler.sendEmptyMessage(MSG_GET_CLUB_DATA_SUCCESS);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	private void getClubFromServer() {
		VolleyUtils.post(Volley.newRequestQueue(this), Constant.ROOT_URL + "app/clubs/info", null,
				new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String jsonResult) {
						try {
							ItemResponseBase itemResponseBase = ItemResponseBase.parse(jsonResult);
							if (itemResponseBase.cn == 0) {
								mClub = ItemClub.parseTogetherInfo(itemResponseBase.data);
								mMaxims.clear();
								mMaxims.addAll(mClub.togetherImgDesc);
								mImages.clear();
								mImages.addAll(mClub.togetherImages);
								handler.sendEmptyMessage(MSG_GET_CLUB_DATA_SUCCESS);
							} else {
								// A non-zero cn shows the server's own message, and the lists stay
								// as they were.
								ToastUtils.show(itemResponseBase.message);
							}
						} catch (JSONException e) {
							// A response that cannot be parsed is reported to the user as a
							// network error.
							e.printStackTrace();
							ToastUtils.show(R.string.toast_network_error);
						}
					}

					@Override
					public void onError(VolleyError error) {
						ToastUtils.show(R.string.toast_network_error);
					}
				});
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_GET_CLUB_DATA_SUCCESS) {
				// Without club data the header is left alone, but the pagers are still rebuilt,
				// falling back to the default images and maxims.
				if (mClub != null) {
					ImageUtils.loadImage(mActivity, mClub.logo, ivClubLogo, R.drawable.default_img);
					tvClub.setText(mClub.name);
				}

				refreshAdapter();
			}
		}

	};

	// Only the page at position is changed, and a position outside the list changes nothing. true
	// copies the TextView text into the EditText and shows it; false copies the edited text back
	// into the TextView, which is the text later shared.
	private void changeText(int position, boolean flag) {
		for (int i = 0; i < mMaximViews.size(); i++) {
			if (i == position) {
				View v = mMaximViews.get(i);
				EditText et = v.findViewById(R.id.et);
				TextView tv = v.findViewById(R.id.tv);
				if (flag) {
					et.setText(tv.getText().toString());
					tv.setVisibility(View.GONE);
					et.setVisibility(View.VISIBLE);
					et.requestFocus();
					// setSelection after the focus request leaves the cursor at the end of the
					// text.
					et.setSelectAllOnFocus(true);
					et.setSelection(et.getText().length());
				} else {
					tv.setText(et.getText().toString());
					tv.setVisibility(View.VISIBLE);
					et.setVisibility(View.GONE);
					et.clearFocus();
				}
			}
		}
	}

	// Marks the dot at position as selected and every other dot as normal.
	private void changePointBackground(int position) {
		for (int i = 0; i < mPointImageViews.size(); i++) {
			if (i == position) {
				mPointImageViews.get(i).setImageResource(R.drawable.ic_together_point_selected);
			} else {
				mPointImageViews.get(i).setImageResource(R.drawable.ic_together_point_normal);
			}
		}
	}

	private void refreshAdapter() {
		// With no images, four placeholder keys are stored in mImages itself, so they stay there
		// and count toward its size until they are replaced.
		if (mImages.size() == 0) {
			mImages.add("tmp_image_string" + 1);
			mImages.add("tmp_image_string" + 2);
			mImages.add("tmp_image_string" + 3);
			mImages.add("tmp_image_string" + 4);
		}

		mImageViews.clear();
		for (int i = 0; i < mImages.size(); i++) {
			String image = mImages.get(i);

			ImageView v = new ImageView(mActivity);
			v.setScaleType(ImageView.ScaleType.CENTER_CROP);

			// Checks run in order: the placeholder keys map to bundled drawables, values starting
			// with "http" in any case load remotely, and anything else is treated as a local URI.
			if (image.equals("tmp_image_string" + "" + 1)) {
				v.setImageResource(R.drawable.together_pic1);
			} else if (image.equals("tmp_image_string" + "" + 2)) {
				v.setImageResource(R.drawable.together_pic2);
			} else if (image.equals("tmp_image_string" + "" + 3)) {
				v.setImageResource(R.drawable.together_pic3);
			} else if (image.equals("tmp_image_string" + "" + 4)) {
				v.setImageResource(R.drawable.together_pic4);
			} else if (image.toLowerCase().startsWith("http")) {
				ImageUtils.loadImage(mActivity, image, v, R.drawable.default_img);
			} else {
				v.setImageURI(Uri.parse(image));
			}

			mImageViews.add(v);
		}
		mAdapterImages.notifyDataSetChanged(mImageViews);

		// One dot per image is rebuilt, and the first dot starts as selected.
		layPoints.removeAllViews();
		mPointImageViews.clear();

		// Each dot is 7dp square with 5dp on each side, taking 17dp of width per dot.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ScreenUtils.dip2px(mActivity, 7),
				ScreenUtils.dip2px(mActivity, 7));
		layoutParams.leftMargin = ScreenUtils.dip2px(mActivity, 5);
		layoutParams.rightMargin = ScreenUtils.dip2px(mActivity, 5);
		for (int i = 0; i < mImages.size(); i++) {
			ImageView v = new ImageView(mActivity);
			v.setLayoutParams(layoutParams);
			if (i == 0) {
				v.setImageResource(R.drawable.ic_together_point_selected);
			} else {
				v.setImageResource(R.drawable.ic_together_point_normal);
			}
			layPoints.addView(v);
			mPointImageViews.add(v);
		}

		// With no maxims, four default texts from string resources are used.
		if (mMaxims.size() == 0) {
			mMaxims.add(getString(R.string.txt_together_wisdom1));
			mMaxims.add(getString(R.string.txt_together_wisdom2));
			mMaxims.add(getString(R.string.txt_together_wisdom3));
			mMaxims.add(getString(R.string.txt_together_wisdom4));
		}
		mMaximViews.clear();
		for (int i = 0; i < mMaxims.size(); i++) {
			View v = View.inflate(mActivity, R.layout.view_together_pager_text_or_edit_text, null);
			TextView tv = v.findViewById(R.id.tv);
			tv.setText(mMaxims.get(i));
			mMaximViews.add(v);
		}
		// The maxim pages are rebuilt from mMaxims, so any edited text that was not copied back
		// into mMaxims is replaced.
		mAdapterMaxims.notifyDataSetChanged(mMaximViews);
	}

	/**
	 * 获取指定View的快照
	 */
	private Bitmap getViewBitmap(View v) {
		// Clearing focus and pressed state keeps focus or press highlights out of the snapshot.
		v.clearFocus();
		v.setPressed(false);

		// The cache flag and background colour are saved so they can be restored after the
		// capture.
		boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);
		int color = v.getDrawingCacheBackgroundColor();
		// A zero background colour is used for the capture; a cache built with another colour is
		// dropped first so it is drawn again.
		v.setDrawingCacheBackgroundColor(0);
		if (color != 0) {
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();
		Bitmap cacheBitmap = v.getDrawingCache();
		// Returns null when no drawing cache could be built; togetherBitmap then keeps its earlier
		// value.
		if (cacheBitmap == null) {
			return null;
		}
		// A copy is needed because the drawing cache is destroyed right after.
		togetherBitmap = Bitmap.createBitmap(cacheBitmap);

		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);

		return togetherBitmap;
	}

	// Writes a JPEG at quality 80. An IOException, including one for a missing directory, is only
	// printed, and the caller is not told.
	private void savePic(Bitmap bitmap, String strFileName) {
		try {
			FileOutputStream fos = new FileOutputStream(strFileName);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void shoot() {
		// The snapshot is taken only when external storage reports MEDIA_MOUNTED.
		String status = Environment.getExternalStorageState();
		// The control icons are hidden so they do not appear in the capture, and they are shown
		// again at the end of this same call.
		ivCamera.setVisibility(View.INVISIBLE);
		ivEdit.setVisibility(View.INVISIBLE);
		ivLeft.setVisibility(View.INVISIBLE);
		ivRight.setVisibility(View.INVISIBLE);

		if (status.equals(Environment.MEDIA_MOUNTED)) {
			Bitmap bitmap = getViewBitmap(layMain);
			if (bitmap != null) {
				savePic(bitmap, mPath);
			}
		}

		ivCamera.setVisibility(View.VISIBLE);
		ivEdit.setVisibility(View.VISIBLE);
		ivLeft.setVisibility(View.VISIBLE);
		ivRight.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化可选的日期、小时和分钟列表
	 */
	private void setAppointTime() {
		long currentTime = System.currentTimeMillis();
		// Sixty dates from today onward, each one 86,400,000 ms after the previous; i = 1 gives
		// tomorrow.
		for (int i = 0; i < 60; i++) {
			// 今天开始的60天
			String date = DateUtils.formatDate(currentTime + 24 * 3600 * 1000L * i, "yyyy-MM-dd");
			mDates.add(date);
		}

		// 24个小时
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < 24; i++) {
			stringBuilder.setLength(0);
			// Zero-pads single digits, so 7 becomes "07". This matches the "HH" and "mm" formats,
			// which lets indexOf find the current time in these lists.
			if (i < 10) {
				stringBuilder.append("0");
			}
			stringBuilder.append(i);
			mHours.add(stringBuilder.toString());
		}

		// 60分钟
		for (int i = 0; i < 60; i++) {
			stringBuilder.setLength(0);
			if (i < 10) {
				stringBuilder.append("0");
			}
			stringBuilder.append(i);
			mMinus.add(stringBuilder.toString());
		}
	}

	/**
	 * 创建时间选择器Dialog
	 */
	@SuppressWarnings("deprecation")
	public Dialog createAppointTimeDialog(Context context) {
		// Each call builds a new dialog; one that is already showing is dismissed and replaced.
		if (mSetTimeDialog != null && mSetTimeDialog.isShowing()) {
			mSetTimeDialog.dismiss();
			mSetTimeDialog = null;
		}

		mSetTimeDialog = new Dialog(context, R.style.CustomDialog);
		View dialog = View.inflate(context, R.layout.dialog_together_set_time, null);
		mSetTimeDialog.setContentView(dialog);

		// Selections reset to now, so confirming without scrolling uses the current date, hour and
		// minute.
		mDate = DateUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
		mHour = DateUtils.formatDate(System.currentTimeMillis(), "HH");
		mMin = DateUtils.formatDate(System.currentTimeMillis(), "mm");
		int index_h = this.mHours.indexOf(mHour);
		int index_m = this.mMinus.indexOf(mMin);

		WheelView wheelViewDate = dialog.findViewById(R.id.wheel_start_date);
		wheelViewDate.setOffset(1);
		wheelViewDate.setItems(this.mDates);
		// Index 0 of mDates is today.
		wheelViewDate.setSeletion(0);
		wheelViewDate.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

			@Override
			public void onSelected(int selectedIndex, String item) {
				ActivityTogether.this.mDate = item;
			}
		});

		WheelView wheelViewHour = dialog.findViewById(R.id.wheel_start_hour_time);
		wheelViewHour.setOffset(1);
		wheelViewHour.setItems(this.mHours);
		wheelViewHour.setSeletion(index_h);
		wheelViewHour.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

			@Override
			public void onSelected(int selectedIndex, String item) {
				ActivityTogether.this.mHour = item;
			}
		});

		WheelView wheelViewMin = dialog.findViewById(R.id.wheel_start_min_time);
		wheelViewMin.setOffset(1);
		wheelViewMin.setItems(this.mMinus);
		wheelViewMin.setSeletion(index_m);
		wheelViewMin.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

			@Override
			public void onSelected(int selectedIndex, String item) {
				ActivityTogether.this.mMin = item;
			}
		});

		TextView tvCancel = dialog.findViewById(R.id.tv_dialog_cancel);
		TextView tvOk = dialog.findViewById(R.id.tv_dialog_confirm);

		View dialogView = dialog.findViewById(R.id.lay_dialog);
		LinearLayout.LayoutParams dialogParams = (LinearLayout.LayoutParams) dialogView.getLayoutParams();
		// The dialog is 80% of the screen width; a 1080 px screen gives 864 px.
		dialogParams.width = (int) (ScreenUtils.getScreenWidth(context) * 0.8);
		dialogView.setLayoutParams(dialogParams);

		tvCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSetTimeDialog.dismiss();
			}
		});
		tvOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSetTimeDialog.dismiss();
				// For today only the time is shown after a tab, so hour "09" and minute "05" give
				// "\t09:05"; other days put the date before the tab.
				if (ActivityTogether.this.mDate.equals(DateUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"))) {
					ActivityTogether.this.tvTime.setText(getString(R.string.txt_together_time,
							String.format("\t%s:%s", ActivityTogether.this.mHour, ActivityTogether.this.mMin)));
				} else {
					ActivityTogether.this.tvTime.setText(
							getString(R.string.txt_together_time, String.format("%s\t%s:%s", ActivityTogether.this.mDate,
									ActivityTogether.this.mHour, ActivityTogether.this.mMin)));
				}
			}
		});

		return mSetTimeDialog;
	}

	@Override
	public void onClick(View v) {
		if (v == ivBack) {
			finish();
		} else if (v == tvPost) {
			// Leaving edit mode first copies the edited text into the TextView, so the snapshot
			// and the shared text include the edit.
			if (changeTextFlag) {
				changeTextFlag = false;
				ivEdit.setImageResource(R.drawable.ic_together_edit);
				changeText(currentIndex, changeTextFlag);
			}
			// shoot must run before setBitmap so that togetherBitmap holds this snapshot.
			shoot();
			if (dialogPreview != null && dialogPreview.isVisible()) {
				dialogPreview.dismiss();
			}
			if (dialogPreview != null) {
				dialogPreview.setBitmap(togetherBitmap, mPath);
			}
			// The shared maxim is read from the TextView of the current page.
			dialogPreview.initShareContent(
					((TextView) mMaximViews.get(currentIndex).findViewById(R.id.tv)).getText().toString(),
					tvTime.getText().toString());
			dialogPreview.show(getSupportFragmentManager(), getPackageName());
		} else if (v == ivEdit) {
			// Toggles edit mode and swaps the icon to match.
			changeTextFlag = !changeTextFlag;
			if (changeTextFlag) {
				ivEdit.setImageResource(R.drawable.ic_together_edit_finish);
			} else {
				ivEdit.setImageResource(R.drawable.ic_together_edit);
			}
			changeText(currentIndex, changeTextFlag);
		} else if (v == ivRight) {
			// Keeps the index within the pages; the page-change listener also sets it after the
			// pager moves.
			if (currentIndex < mMaximViews.size() - 1) {
				currentIndex += 1;
				vpMaxims.setCurrentItem(currentIndex);
			}
		} else if (v == ivLeft) {
			if (currentIndex > 0) {
				currentIndex -= 1;
				vpMaxims.setCurrentItem(currentIndex);
			}
		} else if (v == timeView) {
			// 设置约会时间
			Dialog dialog = createAppointTimeDialog(mActivity);
			dialog.show();
		} else if (v == ivCamera) {
			// Allows at most 9 images in total, with placeholder entries counted; 4 entries allow
			// 5 more.
			SelectPicUtils.selectPics(mActivity, 9 - mImages.size(), null, true);
		}
	}

	/**
	 * 图片的ViewPager监听器
	 */
	private class OnImagePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the highlighted dot in step with the image page shown.
			changePointBackground(position);
		}
	}

	/**
	 * 文本的ViewPager监听器
	 */
	private class OnTextPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps currentIndex in step with swipes, so edit and share act on the page shown.
			currentIndex = position;
		}
	}
}
