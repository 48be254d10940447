/*
 * Shows one coach's booking screen. The header shows the coach's avatar, name and specialty, plus
 * call and message buttons, and a strip of seven day entries each selects a FragmentOrderCoach.
 * onCreate runs initVariable, initView, initListener and bindData in that order, because each step
 * uses fields set by the one before. Day fragments are created only when first selected and are
 * stored under the tag "day_" plus the index. Public methods expose the request queue, refresh the
 * day strip from status data, and supply share data, which reveals the share button.
 */
package cn.privatra.app.order.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityCoachDetail;
import cn.privatra.app.club.model.ItemCoach;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.view.DialogShare;
import cn.privatra.app.common.view.DialogShareQRCode;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.im.activity.ActivityIM;
import cn.privatra.app.order.fragment.FragmentOrderCoach;
import cn.privatra.app.order.model.ItemCoachOrderDayStatus;
import cn.privatra.app.order.view.ViewOrderCoachLeftDate;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.List;

public class ActivityOrderCoach extends BaseActivity implements View.OnClickListener, ViewOrderCoachLeftDate.OnCoachOrderDateListener{

	/**
	 * initVariable reads the coach from this extra and dereferences it right away, so every launch
	 * must carry an ItemCoach.
	 */
	public static final String INTENT_COACH = "coach";
	
	private View ivBack;
	private View ivShare;
	private FragmentManager mFragmentManager;
	/**
	 * Slot i holds the fragment for day i of the strip; it stays null until that day is first
	 * shown or is restored by tag.
	 */
	private FragmentOrderCoach[] mFragments;
	private Activity mActivity;
	private ImageView ivCall;
	private ImageView ivMessage;
	private ImageView ivCoachHead;
	private TextView tvCoachName;
	private TextView tvCoachIntroduce;
	
	private String mCoachName;
	private String mCoachIntroduce;
	private String mCoachHead;
	private String mCoachPhone;
	private int mCoachUserId;
	
	private ViewOrderCoachLeftDate viewOrderCoachLeftDate;
	
	private RequestQueue mQueue;
	
	private Dialog dialogWait;
	
	private DialogShare dialogShare;
	private DialogShareQRCode dialogShareQRCode;
	
	private String mShareTitle;
	private String mShareContent;
	private String mShareUrl;
	private String mShareImg;
	
	private ItemCoach mItemCoach;
	
	public static void redirectToActivity(Context context, ItemCoach itemCoach) {
		//先关闭之前的教练订单页
		ActivitiesContainer.getInstance().finishSpecialActivities(ActivityOrderCoach.class);
		
		Intent intent = new Intent(context, ActivityOrderCoach.class);
		intent.putExtra(INTENT_COACH, itemCoach);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_coach);
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The wait dialog is shown when a WeChat share starts, and leaving the screen for the
		// share target triggers onStop, which closes it.
		dialogWait.dismiss();
	}

	@Override
	protected void onDestroy() {
		// Stopping the queue keeps requests still pending on it from being delivered to this
		// finished screen.
		mQueue.stop();
		super.onDestroy();
	}
	
	private void initVariable(){
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mFragmentManager = getSupportFragmentManager();
		// Seven slots match the seven days of the strip; showFragment and
		// refreshCoachOrderDayStatusView index this array directly.
		mFragments = new FragmentOrderCoach[7];
		// Day fragments restored after a recreation are reused instead of being added again.
		for (int i = 0; i < mFragments.length; i++) {
			mFragments[i] = (FragmentOrderCoach) mFragmentManager.findFragmentByTag("day_" + i);
		}
		
		mItemCoach = (ItemCoach) getIntent().getSerializableExtra(INTENT_COACH);
		mCoachUserId = mItemCoach.userId;
		mCoachHead = mItemCoach.avatar;
		mCoachIntroduce = mItemCoach.goodAt;
		mCoachName = mItemCoach.nickname;
		mCoachPhone = mItemCoach.phone;
	}
	
	private void initView(){
		TitleView lay_title = (TitleView) findViewById(R.id.lay_title);
		ivBack = lay_title.getBackButton();
		// The share button stays hidden until setShareData supplies content.
		ivShare = lay_title.addImageButton(false, R.drawable.ic_title_share, ScreenUtils.dip2px(mActivity, 6.5f));
		ivShare.setVisibility(View.GONE);
		ivMessage = (ImageView) findViewById(R.id.iv_order_coach_message);
		ivCall = (ImageView) findViewById(R.id.iv_order_coach_call);
		// TextUtils.isEmpty treats null as empty, so a coach without a phone gets no call button;
		// a userId of 0 likewise hides the message button.
		ivCall.setVisibility(TextUtils.isEmpty(mCoachPhone) ? View.GONE : View.VISIBLE);
		ivMessage.setVisibility(mItemCoach.userId != 0 ? View.VISIBLE : View.GONE);
		
		viewOrderCoachLeftDate = (ViewOrderCoachLeftDate) findViewById(R.id.lay_order_coach_date_view);
		
		ivCoachHead = (ImageView) findViewById(R.id.iv_order_coach_coach_avatar);
		tvCoachName = (TextView) findViewById(R.id.tv_order_coach_coach_name);
		tvCoachIntroduce = (TextView) findViewById(R.id.tv_order_coach_coach_introduce);
		
		dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
		initShareDialog();
		dialogShareQRCode = DialogShareQRCode.build(mActivity);
	}
	
	private void initShareDialog() {
		// The click handlers in OnShareItemClickListener read the share fields, which setShareData
		// fills.
		dialogShare = DialogShare.build(mActivity).showButtons(true, true, false, true, true).setOnItemClickListener(new OnShareItemClickListener());
	}
	
	private void initListener(){
		ivBack.setOnClickListener(this);
		ivShare.setOnClickListener(this);
		ivCall.setOnClickListener(this);
		ivMessage.setOnClickListener(this);
		ivCoachHead.setOnClickListener(this);
		
		viewOrderCoachLeftDate.setDateClickListener(this);
	}
	
	private void bindData(){
		ImageUtils.loadImage(mActivity, mCoachHead, ivCoachHead, R.drawable.default_coach);
		tvCoachName.setText(mCoachName);
		tvCoachIntroduce.setText(mCoachIntroduce);
		// Day 0 is selected at start, which also creates and adds its fragment.
		showFragment(0);
	}
	
	@Override
	public void onClick(View v) {
		if (v == ivBack) {
			finish();
		} else if (v == ivShare) {
			dialogShare.show();
		} else if(v == ivCall){
			Intent intent = new Intent();
		    intent.setAction(Intent.ACTION_DIAL);
		    // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		    intent.setData(Uri.parse("tel:" + mCoachPhone));
		    startActivity(intent);
		} else if(v == ivMessage){
			ActivityIM.redirectToActivity(mActivity, mCoachUserId);
		} else if(v == ivCoachHead){
			// The detail screen gets the coach's id, while the message button uses userId.
			ActivityCoachDetail.redirectToActivity(mActivity, mItemCoach.id);
		}
	}

	@Override
	public void onClickDay(int position) {
		showFragment(position);
	}
	
	/**
	 * 根据数据，刷新教练可预约日期
	 * @param coachOrderDayStatusList
	 */
	public void refreshCoachOrderDayStatusView(List<ItemCoachOrderDayStatus> coachOrderDayStatusList){
		// Entry i drives day i both in the strip and in mFragments, so the list may hold at most
		// seven entries.
		for(int i = 0; i < coachOrderDayStatusList.size(); i++){
			ItemCoachOrderDayStatus dayStatus = coachOrderDayStatusList.get(i);
			boolean isCoachRest = dayStatus.isCoachRest;
			boolean isUserOrdered = dayStatus.isUserOrdered;
			viewOrderCoachLeftDate.refreshCourseRemind(i, isUserOrdered);
			viewOrderCoachLeftDate.setCoachRestDayBg(i, isCoachRest);
			//教练休息，且用户没有预约，显示无预约
			if(mFragments[i] != null){
				// A rest day with no booking by the user shows the empty page; a rest day the user
				// has booked, or any working day, shows the normal content.
				if (isCoachRest && !isUserOrdered) {
					mFragments[i].showEmptyPage(true);
				} else {
					mFragments[i].showEmptyPage(false);
				}
			} 
	    }
	}
	
	public void showFragment(int position){
		// The tag lets initVariable find this fragment again after the activity is recreated,
		// instead of adding a duplicate.
		if(null == mFragments[position]){
			mFragments[position] = FragmentOrderCoach.getFragment(position, mItemCoach);
			// commitAllowingStateLoss lets the transaction run even after the activity has saved
			// its state.
			mFragmentManager.beginTransaction().add(R.id.lay_order_coach_content, mFragments[position], "day_" + position).commitAllowingStateLoss();
		}
		viewOrderCoachLeftDate.refreshSelectedDay(position);
		
		// Every existing fragment is hidden first, then only the selected one is shown, so exactly
		// one day is visible.
		for(FragmentOrderCoach fragment : mFragments){
			if(fragment != null){
				mFragmentManager.beginTransaction().hide(fragment).commitAllowingStateLoss();
			}
		}
		mFragmentManager.beginTransaction().show(mFragments[position]).commitAllowingStateLoss();
	}
	
	public RequestQueue getRequestQueue() {
		return mQueue;
	}
	
	/**
	 * 设置分享的内容
	 * @param shareTitle
	 * @param shareContent
	 * @param shareUrl
	 * @param shareImg
	 */
	public void setShareData(String shareTitle, String shareContent, String shareUrl, String shareImg) {
		// These four values are later read by the share dialog handlers.
		this.mShareTitle = shareTitle;
		this.mShareContent = shareContent;
		this.mShareUrl = shareUrl;
		this.mShareImg = shareImg;
		ivShare.setVisibility(View.VISIBLE);
	}
	
	private class OnShareItemClickListener extends DialogShare.OnShareItemClickListener {

		@Override
		public void onWechatClick() {
			dialogShare.dismiss();
			// The wait dialog stays up until onStop dismisses it.
			dialogWait.show();
			dialogShare.shareToWechat(mShareTitle, mShareContent, mShareUrl, mShareImg);
		}

		@Override
		public void onWechatMomentsClick() {
			dialogShare.dismiss();
			dialogWait.show();
			dialogShare.shareToWechatMoments(mShareTitle, mShareContent, mShareUrl, mShareImg);
		}

		@Override
		public void onQRCodeClick() {
			dialogShare.dismiss();
			// The QR code dialog uses only mShareUrl, along with fixed title and content strings.
			dialogShareQRCode.setData(getString(R.string.txt_coach_list_share_qr_code_dialog_title),
									  getString(R.string.txt_coach_list_share_qr_code_dialog_content),
									  mShareUrl)
						     .show();
		}

		@Override
		public void onCancelClick() {
			dialogShare.dismiss();
		}
		
	}
	
}
