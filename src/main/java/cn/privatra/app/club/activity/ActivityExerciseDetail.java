/*
 * Displays one exercise record from the launching intent, together with the current user's avatar
 * and name, and can share a snapshot of the content area as an image to WeChat Moments. onCreate
 * runs initVariable, initView, initListener and bindData in that order, because bindData writes
 * into views that initView looks up. A share tap disables the button, shows the wait dialog, hides
 * the title and reveals the share block. After two seconds it draws layContent into a bitmap and
 * passes it to ShareSDK. Every platform callback only dismisses the dialog, and onDismiss, which
 * this activity hands to the dialog helper, puts the screen back to its normal state.
 */
package cn.privatra.app.club.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemExerciseData;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.qrcodereaderview.QRCodeCreator;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

public class ActivityExerciseDetail extends BaseActivity implements View.OnClickListener, PlatformActionListener, DialogInterface.OnDismissListener {

	private static final String INTENT_ITEM = "intent_item";

	private Activity mActivity;
	private Dialog dialogWait;
	private ItemExerciseData mItem;
	private ItemUser mUser;

	private TitleView layTitle;
	private View ivBack;

	private View layContent;
	private ImageView ivAvatar;
	private TextView tvName;
	private TextView tvTime;
	private TextView tvMainDataDes;
	private TextView tvMainData;
	private TextView tvMainDataName;
	private ImageView[] ivDatas;
	private TextView[] tvDataNames;
	private TextView[] tvDatas;
	private ImageView ivQrCode;
	private TextView tvClub;

	private View tvShare;
	private View layShare;

	/**
	 * The item must be Serializable because it is read back with getSerializableExtra, and
	 * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen.
	 */
	public static void redirectToActivity(Context mContext, ItemExerciseData item) {
		Intent mIntent = new Intent(mContext, ActivityExerciseDetail.class);
		mIntent.putExtra(INTENT_ITEM, item);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(mIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_exercise_detail);
		
		initVariable();
		initView();
		initListener();
		bindData();
	}

	private void initVariable() {
		mActivity = this;
		// This is null if the intent carries no item, and bindData would then fail on the first
		// mItem field it reads.
		mItem = (ItemExerciseData) getIntent().getSerializableExtra(INTENT_ITEM);
		// bindData reads the avatar and name from this user without a null check.
		mUser = SPUtils.getInstance().getCurrentUser();
	}
	
	private void initView() {
		layTitle = (TitleView) findViewById(R.id.lay_title);
		ivBack = layTitle.getBackButton();

		layContent = findViewById(R.id.lay_exercise_detail_content);
		ivAvatar = (ImageView) findViewById(R.id.iv_exercise_detail_avatar);
		tvName = (TextView) findViewById(R.id.tv_exercise_detail_name);
		tvTime = (TextView) findViewById(R.id.tv_exercise_detail_time);
		tvMainDataDes = (TextView) findViewById(R.id.tv_exercise_detail_main_data_des);
		tvMainData = (TextView) findViewById(R.id.tv_exercise_detail_main_data);
		tvMainDataName = (TextView) findViewById(R.id.tv_exercise_detail_main_data_name);
		tvShare = findViewById(R.id.tv_exercise_detail_share);
		layShare = findViewById(R.id.lay_exercise_detail_share);
		ivQrCode = (ImageView) findViewById(R.id.iv_exercise_detail_qr_code);
		tvClub = (TextView) findViewById(R.id.tv_exercise_detail_share_club);

		// The font is loaded once and shared by the main figure and the four secondary values.
		Typeface mFace = Typeface.createFromAsset(getAssets(), "fonts/DinEngSchrift.otf");
		tvMainData.setTypeface(mFace);

		// The four view slots map to entries 1 to 4 of the item's detail arrays, and entry 0 goes
		// to the main figure.
		ivDatas = new ImageView[4];
		ivDatas[0] = (ImageView) findViewById(R.id.iv_exercise_detail_data1);
		ivDatas[1] = (ImageView) findViewById(R.id.iv_exercise_detail_data2);
		ivDatas[2] = (ImageView) findViewById(R.id.iv_exercise_detail_data3);
		ivDatas[3] = (ImageView) findViewById(R.id.iv_exercise_detail_data4);
		
		tvDataNames = new TextView[4];
		tvDataNames[0] = (TextView) findViewById(R.id.tv_exercise_detail_data_name1);
		tvDataNames[1] = (TextView) findViewById(R.id.tv_exercise_detail_data_name2);
		tvDataNames[2] = (TextView) findViewById(R.id.tv_exercise_detail_data_name3);
		tvDataNames[3] = (TextView) findViewById(R.id.tv_exercise_detail_data_name4);

		tvDatas = new TextView[4];
		tvDatas[0] = (TextView) findViewById(R.id.tv_exercise_detail_data1);
		tvDatas[1] = (TextView) findViewById(R.id.tv_exercise_detail_data2);
		tvDatas[2] = (TextView) findViewById(R.id.tv_exercise_detail_data3);
		tvDatas[3] = (TextView) findViewById(R.id.tv_exercise_detail_data4);
		for(TextView tv : tvDatas) {
			tv.setTypeface(mFace);
		}

		// One dialog is built here and reused for every share, with this activity passed in for
		// its dismissal handling.
		dialogWait = DialogUtils.createWaitProgressDialog(mActivity, this);
	}

	private void initListener() {
		ivBack.setOnClickListener(this);
		tvShare.setOnClickListener(this);
	}

	private void bindData() {
		ImageUtils.loadImage(mActivity, mUser.avatar, ivAvatar, R.drawable.default_avatar);
		tvName.setText(mUser.name);
		// The date comes from insertTime in the time_format_date pattern, and mItem.time follows
		// it after a single space.
		tvTime.setText(String.format("%s %s", DateUtils.getFormatTimeDate(mItem.insertTime, getString(R.string.time_format_date)), mItem.time));

		// index 0 holds the main data, 1..4 the secondary entries
		tvMainDataDes.setText(mItem.detailTopDes);
		tvMainDataName.setText(mItem.detailDataNames[0]);
		tvMainData.setText(mItem.detailDatas[0]);

		// Slot i reads entry i+1, so each detail array needs at least five elements; for example
		// i=3 reads detailDatas[4].
		for(int i = 0; i<4; i++) {
			ImageUtils.loadImage(mActivity, mItem.detailDataImages[i+1], ivDatas[i], 0);
			tvDataNames[i].setText(mItem.detailDataNames[i+1]);
			tvDatas[i].setText(mItem.detailDatas[i+1]);
		}

		tvClub.setText(getString(R.string.txt_exercise_detail_share_club, mItem.clubName));
		
		// The QR bitmap is generated locally at 65dp converted to pixels, and if generation fails
		// the error is only logged and the view stays empty.
		if (!TextUtils.isEmpty(mItem.qrCode)) {
			try {
				Bitmap qrCode = QRCodeCreator.createQRCode(mItem.qrCode, ScreenUtils.dip2px(mActivity, 65.0F));
				ivQrCode.setImageBitmap(qrCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// When a URL is also present, the image loaded from it replaces the view's content three
		// seconds later, including any generated QR bitmap.
		if (!TextUtils.isEmpty(mItem.qrCodeUrl)) {

			ivQrCode.postDelayed(new Runnable() {

				@Override
				public void run() {
					ImageUtils.loadImage(mActivity, mItem.qrCodeUrl, ivQrCode, 0);
				}
			}, 3000);
		}
	}

	private void startShare() {
		// The dialog stays up until a platform callback or another dismissal, and its dismissal
		// triggers onDismiss, which undoes the layout changes below.
		dialogWait.show();
		
		layTitle.setVisibility(View.GONE);

		layShare.setVisibility(View.VISIBLE);
		tvShare.setVisibility(View.GONE);

		// give the share layout time to render before capturing it
		layShare.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The capture runs after the delay, so it shows the share block (QR code and club
				// line) and not the share button, which was hidden just before.
				shareToCircle(makeBitmap());
			}
		}, 2000);
	}

	private Bitmap makeBitmap() {
		// The bitmap is sized to layContent's current measured size, and Bitmap.createBitmap
		// throws if the width or height is zero, so the view must already be laid out.
		Bitmap mBitmap = Bitmap.createBitmap(layContent.getWidth(), layContent.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBitmap);

		// The view tree is rendered into the off-screen bitmap and not onto the screen.
		layContent.draw(canvas);

		return mBitmap;
	}

	public void shareToCircle(Bitmap content) {
		Platform platform = ShareSDK.getPlatform(WechatMoments.NAME);
		Platform.ShareParams sp = new Platform.ShareParams();
		// The share is an image share that carries the raw bitmap, with no text or link.
		sp.setShareType(Platform.SHARE_IMAGE);
		sp.setImageData(content);

		platform.share(sp);

		// Results for this platform arrive at onComplete, onError and onCancel below.
		platform.setPlatformActionListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == ivBack) {
			finish();
		} else if (v == tvShare) {
			// Disabling the button blocks a second tap during the two-second delay, and onDismiss
			// turns it back on.
			tvShare.setEnabled(false);
			startShare();
		}
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		// Each outcome only dismisses the dialog, and restoring the layout is left to onDismiss.
		dialogWait.dismiss();
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		dialogWait.dismiss();
	}

	@Override
	public void onCancel(Platform platform, int action) {
		dialogWait.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// This reverses every visibility change made in startShare and re-enables sharing.
		layTitle.setVisibility(View.VISIBLE);

		layShare.setVisibility(View.GONE);
		tvShare.setVisibility(View.VISIBLE);
		
		tvShare.setEnabled(true);
	}
}
