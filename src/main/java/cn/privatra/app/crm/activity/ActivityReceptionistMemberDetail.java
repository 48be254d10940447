/*
 * Displays one member's profile, menu shortcuts and card list to front-desk staff, and sends
 * check-in, check-out and band-return requests for that member. The member item arrives in the
 * launching intent and is drawn at once. Each onResume and each pull-to-refresh then reloads it
 * from the server and replaces mItem entirely. Reload callbacks post MSG_REFRESH_UI_SUCCESS or
 * MSG_REFRESH_UI_FAIL to mHandler, which stops the spinner and redraws. The check and band
 * requests instead patch fields of mItem in place and redraw only the check panel. mQueue is
 * created in initVariable, shared by every request and the adapter, and stopped in onDestroy.
 */
package cn.privatra.app.crm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityMemberCardDisabledList;
import cn.privatra.app.club.adapter.AdapterMemberCardList;
import cn.privatra.app.club.model.ItemMemberCard;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.SwipeFreeListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.crm.model.ItemMemberDetailMenu;
import cn.privatra.app.crm.model.ItemReceptionistMemberDetail;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityReceptionistMemberDetail extends BaseActivity
		implements View.OnClickListener, AdapterMemberCardList.CardButtonClickListener,
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Extra key for the serialized ItemReceptionistMemberDetail; initVariable and bindData
	 * dereference it without a null check, so the screen must be started through
	 * redirectToActivity with a non-null item.
	 */
	private static final String INTENT_ITEM = "intent_item";

	/**
	 * Codes handled by mHandler; both stop the swipe spinner, and only the success code redraws
	 * from mItem.
	 */
	private static final int MSG_REFRESH_UI_SUCCESS = 100;
	private static final int MSG_REFRESH_UI_FAIL = 101;

	private TitleView layTitle;
	private View ivBack;

	private SwipeRefreshLayout swipeMemberCards;
	private SwipeFreeListView lvMemberCards;
	private LinearLayout layMenu;

	private RoundedImageView ivMemberAvatar;
	private TextView tvMemberName;
	private TextView tvMemberPhone;
	private TextView tvMemberCardNumber;

	private View layCheck;
	private View layCheckIn;
	private EditText etBandNumber;
	private View tvCheckIn;
	private View tvCheckOut;
	private View layCheckOutAndReturnBand;
	private View tvReturnBand;
	private View tvCheckOutAndReturnBand;

	private Activity mActivity;
	private RequestQueue mQueue;
	private Dialog dialogWait;
	private AdapterMemberCardList mAdapter;

	/**
	 * Start time of the latest pull-to-refresh. It stays 0 until onRefresh runs, so reloads
	 * triggered from onResume always see more than 1000 ms elapsed and post without delay.
	 */
	private long mRefreshTime;
	private ItemReceptionistMemberDetail mItem;
	/**
	 * Created with no explicit Looper while the activity is being constructed, so it binds to the
	 * main thread and every UI update it makes runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_REFRESH_UI_SUCCESS:
					swipeMemberCards.setRefreshing(false);
					refreshUi();
					break;
				case MSG_REFRESH_UI_FAIL:
					swipeMemberCards.setRefreshing(false);
					ToastUtils.show(R.string.toast_data_load_get_data_fail_please_try_again);
					break;
			}
		}
	};

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity context.
	 */
	public static void redirectToActivity(Context context, ItemReceptionistMemberDetail item) {
		Intent intent = new Intent(context, ActivityReceptionistMemberDetail.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_ITEM, item);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receptionist_member_detail);
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getDataFromServer();
	}

	@Override
	protected void onDestroy() {
		mQueue.stop();
		super.onDestroy();
	}

	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mItem = (ItemReceptionistMemberDetail) getIntent().getSerializableExtra(INTENT_ITEM);
		// The card button listener is passed only when the member canEliminate. refreshUi sets it
		// again because a reload can change that flag.
		mAdapter = new AdapterMemberCardList(mActivity, mQueue,
				AdapterMemberCardList.Type.Receptionist, mItem.canEliminate ? this : null);
	}

	@SuppressLint("InflateParams")
	private void initView() {
		layTitle = (TitleView) findViewById(R.id.lay_title);
		ivBack = layTitle.getBackButton();

		swipeMemberCards = (SwipeRefreshLayout) findViewById(R.id.swipe_receptionist_member_detail_cards);
		swipeMemberCards.setColorSchemeColors(Constant.BASE_COLOR_1);
		lvMemberCards = (SwipeFreeListView) findViewById(R.id.lv_receptionist_member_detail_cards);
		lvMemberCards.setSwipeRefreshLayout(swipeMemberCards);
		View header = View.inflate(mActivity, R.layout.header_receptionist_member_detail, null);
		ivMemberAvatar = (RoundedImageView) header.findViewById(R.id.iv_receptionist_member_detail_header_avatar);
		tvMemberName = (TextView) header.findViewById(R.id.tv_receptionist_member_detail_header_name);
		tvMemberPhone = (TextView) header.findViewById(R.id.tv_receptionist_member_detail_header_phone);
		tvMemberCardNumber = (TextView) header.findViewById(R.id.tv_receptionist_member_detail_header_card_number);
		layMenu = (LinearLayout) header.findViewById(R.id.lay_receptionist_member_detail_header_menu);

		lvMemberCards.addHeaderView(header);

		// Sizes the avatar as a square half the screen wide, e.g. 540 x 540 px on a 1080 px wide
		// screen.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivMemberAvatar.getLayoutParams();
		lp.width = ScreenUtils.getScreenWidth(mActivity) / 2;
		lp.height = (int) (lp.width * 1.0);
		ivMemberAvatar.setLayoutParams(lp);

		layCheck = findViewById(R.id.lay_receptionist_member_detail_check);
		layCheckIn = findViewById(R.id.lay_receptionist_member_detail_check_in);
		etBandNumber = (EditText) findViewById(R.id.et_receptionist_member_detail_band_number);
		tvCheckIn = findViewById(R.id.tv_receptionist_member_detail_check_in);
		tvCheckOut = findViewById(R.id.tv_receptionist_member_detail_check_out);
		layCheckOutAndReturnBand = findViewById(R.id.lay_receptionist_member_detail_check_out_and_return_band);
		tvReturnBand = findViewById(R.id.tv_receptionist_member_detail_return_band);
		tvCheckOutAndReturnBand = findViewById(R.id.tv_receptionist_member_detail_check_out_and_return_band);

		dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);

		// 已失效會員卡入口footer
		View footerView = LayoutInflater.from(mActivity).inflate(R.layout.footer_member_card_list, null);
		lvMemberCards.addFooterView(footerView);
	}

	private void initListener() {
		ivBack.setOnClickListener(this);
		swipeMemberCards.setOnRefreshListener(this);
		tvCheckIn.setOnClickListener(this);
		tvCheckOut.setOnClickListener(this);
		tvReturnBand.setOnClickListener(this);
		tvCheckOutAndReturnBand.setOnClickListener(this);
		// Item clicks cover the header, the cards and the footer; onItemClick tells them apart by
		// position.
		lvMemberCards.setOnItemClickListener(this);
	}

	private void bindData() {
		layTitle.setTitle(mItem.userInfo.name);
		lvMemberCards.setAdapter(mAdapter);
		// Draws the intent's data straight away, so the screen is filled before the onResume
		// reload answers.
		mHandler.sendEmptyMessage(MSG_REFRESH_UI_SUCCESS);
	}

	/**
	 * Only a response with cn == 0 that parses replaces mItem. A non-zero cn or a JSONException
	 * falls through to the fail message. Both of those go through sendDelayMessage, while network
	 * errors post the fail message at once.
	 */
	private void getDataFromServer() {
		HashMap<String, String> mParams = VolleyUtils.getBaseHttpParams();
		mParams.put("phone", mItem.userInfo.cardNumber);
		mParams.put("cardNumber", mItem.userInfo.phone);
		VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/membership/receptionist/member-search", mParams, new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String response) {
				try {
					ItemResponseBase baseItem = ItemResponseBase.parse(response);
					if (baseItem.cn == 0) {
						mItem = ItemReceptionistMemberDetail.parseItem(baseItem.data);
						sendDelayMessage(MSG_REFRESH_UI_SUCCESS);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendDelayMessage(MSG_REFRESH_UI_FAIL);
			}

			@Override
			public void onError(VolleyError error) {
				mHandler.sendEmptyMessage(MSG_REFRESH_UI_FAIL);
			}
		});
	}

	/**
	 * Redraws everything that depends on mItem; it must run after each reload because the whole
	 * object is replaced.
	 */
	private void refreshUi() {
		refreshMemberInfo();
		refreshMenuItems();
		refreshCheckStatus();
		mAdapter.setCardButtonClickListener(mItem.canEliminate ? this : null);
		mAdapter.notifyDataSetChanged(mItem.memberCardsList);
	}

	private void refreshMemberInfo() {
		ImageUtils.loadImage(mActivity, mItem.userInfo.avatar, ivMemberAvatar, R.drawable.default_img);
		tvMemberName.setText(mItem.userInfo.name);
		tvMemberPhone.setText(String.format(getString(R.string.txt_receptionist_member_detail_phone_number), mItem.userInfo.phone));
		tvMemberCardNumber.setText(String.format(getString(R.string.txt_receptionist_member_detail_member_number), mItem.userInfo.cardNumber));
	}

	/**
	 * Rebuilds the menu row on each redraw; removeAllViews keeps repeated refreshes from stacking
	 * duplicate items. Nothing is shown for a null or empty list.
	 */
	private void refreshMenuItems() {
		layMenu.removeAllViews();
		if (mItem.menuItems != null && mItem.menuItems.size() > 0) {
			final List<ItemMemberDetailMenu> items = mItem.menuItems;
			for (int i = 0; i < items.size(); i++) {
				View menuItem = View.inflate(mActivity, R.layout.item_member_detail_menu, null);
				// A final copy of the index is needed for the click listener to capture.
				final int position = i;
				menuItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityWeb.redirectToActivity(mActivity, items.get(position).url, items.get(position).name);
					}
				});
				ImageView ivMenu = (ImageView) menuItem.findViewById(R.id.iv_member_detail_menu);
				ImageUtils.loadImage(mActivity, items.get(i).icon, ivMenu, R.drawable.default_img);
				TextView tvMenu = (TextView) menuItem.findViewById(R.id.tv_member_detail_menu);
				tvMenu.setText(items.get(i).name);
				layMenu.addView(menuItem);
				// Each item gets an equal share of the screen width, e.g. 1080 / 3 = 360 px for
				// three items. This runs after addView because a view inflated with a null root
				// has no layout params until it is added.
				menuItem.getLayoutParams().width = ScreenUtils.getScreenWidth(mActivity) / items.size();
			}
		}
	}

	/**
	 * Chooses one of four states. If canCheckIn is false, the whole panel is hidden. If the member
	 * is not checked in, the band input and check-in button are shown. If the member is checked in
	 * with an unreturned band (count > 0 and a non-empty lastBandName), the combined
	 * check-out/return-band row is shown. Otherwise only plain check-out is shown.
	 */
	private void refreshCheckStatus() {
		if (mItem.canCheckIn) {
			layCheck.setVisibility(View.VISIBLE);
			if (mItem.hasCheckIn) {
				if (mItem.unReturnBandCount > 0 && !TextUtils.isEmpty(mItem.lastBandName)) {
					layCheckOutAndReturnBand.setVisibility(View.VISIBLE);
					tvCheckOut.setVisibility(View.GONE);
					layCheckIn.setVisibility(View.GONE);
				} else {
					layCheckOutAndReturnBand.setVisibility(View.GONE);
					tvCheckOut.setVisibility(View.VISIBLE);
					layCheckIn.setVisibility(View.GONE);
				}
			} else {
				layCheckOutAndReturnBand.setVisibility(View.GONE);
				tvCheckOut.setVisibility(View.GONE);
				layCheckIn.setVisibility(View.VISIBLE);
				// Clears the selected state of the check-in button each time this state is shown.
				tvCheckIn.setSelected(false);
			}
		} else {
			layCheck.setVisibility(View.GONE);
		}
	}

	/**
	 * Check-in sends the typed band number only when the field is not empty. Check-out attaches
	 * lastBandName under the same test refreshCheckStatus uses, so the combined button returns
	 * that band as it checks out. On cn == 0 the ringList fields update mItem (isSign == 1 means
	 * checked in), and only the check panel is redrawn.
	 */
	public void sendCheckInOrOutToServer(boolean isCheckIn) {
		dialogWait.show();
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("vipUserId", "" + mItem.userInfo.vipUserId);
		if (isCheckIn) {
			params.put("status", "in");
			String bandNumber = etBandNumber.getText().toString();
			if (!TextUtils.isEmpty(bandNumber)) {
				params.put("ringNum", bandNumber);
			}
		} else {
			params.put("status", "out");
			if (mItem.unReturnBandCount > 0 && !TextUtils.isEmpty(mItem.lastBandName)) {
				params.put("ringNum", mItem.lastBandName);
			}
		}
		VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/membership/receptionist/replace-sign", params, new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String response) {
				dialogWait.dismiss();
				try {
					ItemResponseBase baseItem = ItemResponseBase.parse(response);
					if (baseItem.cn == 0) {
						JSONObject obj = JsonParserBase.getJSONObject(baseItem.data, "ringList");
						mItem.hasCheckIn = JsonParserBase.getInt(obj, "isSign") == 1;
						mItem.unReturnBandCount = JsonParserBase.getInt(obj, "notExpiredCount");
						mItem.lastBandName = JsonParserBase.getString(obj, "ringNum");
						refreshCheckStatus();
					} else {
						ToastUtils.show(baseItem.message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.show(R.string.toast_network_error);
				}
			}

			@Override
			public void onError(VolleyError error) {
				dialogWait.dismiss();
				ToastUtils.show(R.string.toast_network_error);
			}
		});
	}

	/**
	 * Returns the member's last band. On cn == 0 the count is zeroed, which moves
	 * refreshCheckStatus to the plain check-out state. The server message is shown whatever the
	 * outcome.
	 */
	public void sendReturnBandToServer() {
		dialogWait.show();
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("vipUserId", "" + mItem.userInfo.vipUserId);
		params.put("ringNum", mItem.lastBandName);
		VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/membership/receptionist/back-ring", params, new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String response) {
				dialogWait.dismiss();
				try {
					ItemResponseBase baseItem = ItemResponseBase.parse(response);
					ToastUtils.show(baseItem.message);
					if (baseItem.cn == 0) {
						mItem.unReturnBandCount = 0;
						refreshCheckStatus();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.show(R.string.toast_network_error);
					dialogWait.dismiss();
				}
			}

			@Override
			public void onError(VolleyError error) {
				dialogWait.dismiss();
				ToastUtils.show(R.string.toast_network_error);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions include the header row, so the header count is subtracted to get an
		// adapter index. With 1 header and 3 cards, positions 1 to 3 map to cards 0 to 2, position
		// 4 (index 3 == count) is the footer that opens the disabled-card list, and position 0
		// (index -1) does nothing.
		int index = position - lvMemberCards.getHeaderViewsCount();
		if (index >= 0 && index < mAdapter.getCount()) {
			ItemMemberCard item = mAdapter.getItem(index);
			// Cards without a url do nothing when clicked.
			if (item != null && !TextUtils.isEmpty(item.url)) {
				ActivityWeb.redirectToActivity(mActivity, item.url, null);
			}
		} else if (index == mAdapter.getCount()) {
			ActivityMemberCardDisabledList.redirectToActivity(mActivity, mItem.userInfo.userId);
		}
	}

	@Override
	public void onRefresh() {
		// Recording the start lets sendDelayMessage keep the spinner visible for about one second.
		mRefreshTime = System.currentTimeMillis();
		getDataFromServer();
	}

	@Override
	public void onClick(View v) {
		if (v == ivBack) {
			finish();
		} else if (v == tvCheckIn) {
			sendCheckInOrOutToServer(true);
		} else if (v == tvCheckOutAndReturnBand || v == tvCheckOut) {
			sendCheckInOrOutToServer(false);
		} else if (v == tvReturnBand) {
			sendReturnBandToServer();
		}
	}

	@Override
	public void onCardButtonClick(ItemMemberCard item) {
		// This is reached only while the adapter holds this listener, i.e. when the member
		// canEliminate.
		ActivityReceptionistEliminate.redirectToActivity(mActivity, item, mItem.userInfo);
	}

	/**
	 * Makes the UI update land about 1000 ms after the refresh began. A reply at 300 ms is delayed
	 * another 700 ms; a reply after more than 1000 ms is posted at once.
	 */
	private void sendDelayMessage(int what) {
		if (System.currentTimeMillis() - mRefreshTime > 1000) {
			mHandler.sendEmptyMessage(what);
		} else {
			mHandler.sendEmptyMessageDelayed(what, 1000 - (System.currentTimeMillis() - mRefreshTime));
		}
	}
}
