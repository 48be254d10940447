/*
 * Shows one coach schedule entry and lets the coach confirm it, cancel it, move it to another
 * start time or edit its remark. Each change is sent to the server, and on success an IM message
 * goes to the student. The launcher passes the entry plus the open and end times of the day, and
 * onCreate then reads them, finds the views, wires the clicks and fills the screen, in that order
 * because each step uses fields set by the one before. A bottom time-picker dialog holds three
 * wheels whose listeners store the chosen indexes in mDayOffset, mHourOffset and mMinuteOffset.
 * Its confirm button combines those indexes into an absolute start time, and every successful
 * server call closes the activity.
 */
package cn.privatra.app.order.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.view.WheelView;
import cn.privatra.app.crm.activity.ActivityManageMemberDetail;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.im.activity.ActivityIM;
import cn.privatra.app.im.utils.IMSendMsgUtils;
import cn.privatra.app.order.model.ItemScheduleRow;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 活动：教练排课编辑
 * 
 * @see cn.privatra.app.order.activity.ActivitySchedule
 */
public class ActivityScheduleEdit extends BaseActivity implements View.OnClickListener {
	
	// Intent & Result
	public static final String INTENT_ITEM = "intent_item";
	/**
	 * Milliseconds from the start of a day at which booking opens; bindData turns it into the
	 * first hour offered on the hour wheel, and onClick uses its whole hour as the base for the
	 * chosen hour.
	 */
	public static final String INTENT_START_OPEN_TIME = "intent_start_open_time";
	/**
	 * Milliseconds from the start of a day at which booking ends; bindData uses it to decide the
	 * last hour shown on the hour wheel.
	 */
	public static final String INTENT_END_OPEN_TIME = "intent_end_open_time";
	/**
	 * Passed to the remark editor and matched in onActivityResult so that only that editor's
	 * result updates the remark.
	 */
	private final int REQUEST_CODE_EDIT_REMARK = 6;
	// Volley
	private RequestQueue mQueue;
	// Activity
	private Activity mActivity;
	// Variable
	private ItemScheduleRow mItem;
	private long mStartOpenTime;
	private long mEndOpenTime;
	/**
	 * Midnight ten days before the entry's own day. The date wheel lists 21 days from here, so the
	 * entry's own day sits at index 10.
	 */
	private long mFirstDayStartTime;
	/**
	 * Indexes picked on the date, hour and minute wheels, written by the wheel listeners and
	 * combined in onClick when the picker is confirmed.
	 */
	private int mDayOffset;
	private int mHourOffset;
	private int mMinuteOffset;
	// Dialog
	private Dialog dialogWait;
	private Dialog dialogTimePicker;
	// View
	private View ivBack;
	private ImageView ivAvatar;
	private View ivMemberFlag;
	private TextView tvName;
	private LinearLayout layTags;
	private View layStudentDetail;
	private View layChat;
	private View layCall;
	private TextView tvStatus;
	private View layTime;
	private TextView tvTime;
	private View layRemark;
	private TextView tvRemark;
	private View layCourse;
	private TextView tvCourse;
	private View tvConfirm;
	private View tvCancel;
	// View of TimePicker
	private View tvTimePickerCancel;
	private View tvTimePickerConfirm;
	private WheelView wvTimePickerDate;
	private WheelView wvTimePickerHour;
	private WheelView wvTimePickerMinute;
	
	/**
	 * Call it to start this activity.
	 * @param context The context of this activity
	 * @param item {@link ItemScheduleRow} The schedule item
	 * @param startOpenTime The open time of schedule, can not set time before this
	 * @param endOpenTime The end time of schedule
	 */
	public static void redirectToActivityEdit(Context context, ItemScheduleRow item, long startOpenTime, long endOpenTime) {
		Intent intent = new Intent(context, ActivityScheduleEdit.class);
		// FLAG_ACTIVITY_NEW_TASK allows the start call to work from a Context that is not an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(ActivityScheduleEdit.INTENT_ITEM, item);
		intent.putExtra(ActivityScheduleEdit.INTENT_START_OPEN_TIME, startOpenTime);
		intent.putExtra(ActivityScheduleEdit.INTENT_END_OPEN_TIME, endOpenTime);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_edit);
		// initVariable must run first: initView builds dialogs with mActivity, and bindData reads
		// mItem and the open times and fills the wheels that initView creates.
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy() {
		// Stops the request queue created in initVariable along with this screen.
		mQueue.stop();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_EDIT_REMARK) {
				// The editor returns the new text under "intent_remark"; nothing changes unless
				// the result is RESULT_OK, so a cancelled edit keeps the old remark.
				mItem.remark = data.getStringExtra("intent_remark");
				tvRemark.setText(mItem.remark);
			}
		}
	}
	
	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mStartOpenTime = getIntent().getLongExtra(INTENT_START_OPEN_TIME, 0);
		// The defaults 0 and 86400000 cover the whole day, so without extras the hour wheel runs
		// from 00 to 23.
		mEndOpenTime = getIntent().getLongExtra(INTENT_END_OPEN_TIME, 86400000L);
		mItem = (ItemScheduleRow) getIntent().getSerializableExtra(INTENT_ITEM);
		// Example: for an entry on the 15th, the first day is the 5th at 00:00, and index 10 of
		// the date wheel is the 15th.
		mFirstDayStartTime = DateUtils.getDayStartTimeMillis(mItem.startTime) - 10 * 86400000L;
	}
	
	private void initView() {
		ivBack = ((TitleView) findViewById(R.id.lay_title)).getBackButton();
		ivAvatar = (ImageView) findViewById(R.id.iv_schedule_edit_avatar);
		ivMemberFlag = findViewById(R.id.iv_schedule_edit_is_member);
		tvName = (TextView) findViewById(R.id.tv_schedule_edit_name);
		layTags = (LinearLayout) findViewById(R.id.lay_schedule_edit_tags);
		layStudentDetail = findViewById(R.id.lay_schedule_edit_student_detail);
		layChat = findViewById(R.id.lay_schedule_edit_chat);
		layCall = findViewById(R.id.lay_schedule_edit_call);
		tvStatus = (TextView) findViewById(R.id.tv_schedule_edit_status);
		layTime = findViewById(R.id.lay_schedule_edit_time);
		tvTime = (TextView) findViewById(R.id.tv_schedule_edit_time);
		layRemark = findViewById(R.id.lay_schedule_edit_remark);
		tvRemark = (TextView) findViewById(R.id.tv_schedule_edit_remark);
		layCourse = findViewById(R.id.lay_schedule_edit_course);
		tvCourse = (TextView) findViewById(R.id.tv_schedule_edit_course);
		// The course row starts disabled; refreshViewByStatus enables it only for Confirming and
		// Confirmed entries.
		layCourse.setEnabled(false);
		tvConfirm = findViewById(R.id.tv_schedule_edit_confirm);
		tvCancel = findViewById(R.id.tv_schedule_edit_cancel);
		// A single wait dialog is shared by the confirm, cancel and update requests.
		dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
		initTimePickerDialog();
	}
	
	private void initTimePickerDialog() {
		dialogTimePicker = new Dialog(mActivity, R.style.CustomDialog);
		View layout = getLayoutInflater().inflate(R.layout.dialog_schedule_edit_time_picker, null);
		tvTimePickerCancel = layout.findViewById(R.id.tv_schedule_edit_time_picker_cancel);
		tvTimePickerConfirm = layout.findViewById(R.id.tv_schedule_edit_time_picker_confirm);
		wvTimePickerDate = (WheelView) layout.findViewById(R.id.wv_schedule_edit_time_picker_date);
		wvTimePickerHour = (WheelView) layout.findViewById(R.id.wv_schedule_edit_time_picker_hour);
		wvTimePickerMinute = (WheelView) layout.findViewById(R.id.wv_schedule_edit_time_picker_minute);
		tvTimePickerCancel.setOnClickListener(this);
		tvTimePickerConfirm.setOnClickListener(this);
		wvTimePickerDate.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int position, String text) {
				// Subtracts the same 2 passed to setOffset in bindData, so the stored value lines
				// up with the position in the date list that onClick multiplies by one day.
				mDayOffset = position - 2;
			}
		});
		wvTimePickerHour.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int position, String text) {
				mHourOffset = position - 2;
			}
		});
		wvTimePickerMinute.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int position, String text) {
				mMinuteOffset = position - 2;
			}
		});
		dialogTimePicker.setContentView(layout);
		Window window = dialogTimePicker.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Docks the picker at the bottom of the screen at full width with its content's height.
		window.setGravity(Gravity.BOTTOM);
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		window.setWindowAnimations(R.style.CustomShareDialogAnimation);
	}

	private void initListener() {
		ivBack.setOnClickListener(this);
		layStudentDetail.setOnClickListener(this);
		layChat.setOnClickListener(this);
		layCall.setOnClickListener(this);
		layTime.setOnClickListener(this);
		layRemark.setOnClickListener(this);
		layCourse.setOnClickListener(this);
		tvConfirm.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
	}
	
	/**
	 * 将排课数据绑定到界面
	 */
	private void bindData() {
		refreshViewByStatus();
		refreshStudent();
		refreshTime();
		// A coach card id of 0 means no course card is attached, so a placeholder text is shown
		// instead of a title.
		if (mItem.coachCard.id == 0) {
			tvCourse.setText(R.string.txt_schedule_edit_coach_card_none);
		} else {
			tvCourse.setText(mItem.coachCard.title);
		}
		// 时间选择器
		List<String> listDate = new ArrayList<String>();
		// Labels use the same MM_dd format as showTimePickerDialog, so setSelectionByItem can find
		// the entry's day by its text.
		for (int i = 0; i < 21; i++) {
			listDate.add(DateUtils.formatDate(mFirstDayStartTime + i * 86400000L,
				getString(R.string.time_format_date_MM_dd)));
		}
		wvTimePickerDate.setOffset(2);
		wvTimePickerDate.setItems(listDate);
		List<String> listHour = new ArrayList<String>();
		int startHour = (int) (mStartOpenTime / (60 * 60 * 1000));
		// When the end time falls exactly on the hour, that hour is left out because a slot would
		// run past closing. Example: 22:00 (79200000) gives 22 - 1 = 21, while 22:30 gives 22.
		int endHour = (int) (mEndOpenTime / (60 * 60 * 1000) - (mEndOpenTime % (60 * 60 * 1000) == 0 ? 1 : 0));
		for (int hour = startHour; hour <= endHour; hour++) {
			String str = String.valueOf(hour);
			// Pads to two digits, e.g. "9" becomes "09", to match the "HH" text used to preselect
			// the wheel.
			listHour.add((str.length() == 1 ? "0" : "") + str);
		}
		wvTimePickerHour.setOffset(2);
		wvTimePickerHour.setItems(listHour);
		List<String> listMinute = new ArrayList<String>();
		// Steps by GAP_MINUTES; with a gap of 30 the list is 00 and 30, and index 1 then means 30
		// minutes in onClick.
		for (int minute = 0; minute < 60; minute += ActivitySchedule.GAP_MINUTES) {
			String str = String.valueOf(minute);
			listMinute.add((str.length() == 1 ? "0" : "") + str);
		}
		wvTimePickerMinute.setOffset(2);
		wvTimePickerMinute.setItems(listMinute);
		// 备注
		if (TextUtils.isEmpty(mItem.remark)) {
			tvRemark.setText(R.string.txt_schedule_edit_remark_empty);
		} else {
			tvRemark.setText(mItem.remark);
		}
	}
	
	/**
	 * 根据日程状态刷新界面
	 */
	private void refreshViewByStatus() {
		// Only a Confirming entry shows the confirm button, and every handled status shows cancel.
		// Time can be changed for all but Done, and the course only for Confirming and Confirmed.
		// Any other type leaves the views as initView set them.
		if (mItem.type == ItemScheduleRow.Type.Confirming) {
			tvStatus.setText(R.string.txt_schedule_edit_status_confirming);
			tvConfirm.setVisibility(View.VISIBLE);
			tvCancel.setVisibility(View.VISIBLE);
			layTime.setEnabled(true);
			layCourse.setEnabled(true);
		} else if (mItem.type == ItemScheduleRow.Type.Confirmed) {
			tvStatus.setText(R.string.txt_schedule_edit_status_confirmed);
			tvConfirm.setVisibility(View.GONE);
			tvCancel.setVisibility(View.VISIBLE);
			layTime.setEnabled(true);
			layCourse.setEnabled(true);
		} else if (mItem.type == ItemScheduleRow.Type.Done) {
			tvStatus.setText(R.string.txt_schedule_edit_status_done);
			tvConfirm.setVisibility(View.GONE);
			tvCancel.setVisibility(View.VISIBLE);
			layTime.setEnabled(false);
			layCourse.setEnabled(false);
		} else if (mItem.type == ItemScheduleRow.Type.Over) {
			tvStatus.setText(R.string.txt_schedule_edit_status_over);
			tvConfirm.setVisibility(View.GONE);
			tvCancel.setVisibility(View.VISIBLE);
			layTime.setEnabled(true);
			layCourse.setEnabled(false);
		}
	}
	
	/**
	 * 刷新学员部分
	 */
	private void refreshStudent() {
		// 头像
		ImageUtils.loadImage(mActivity, mItem.student.avatar, ivAvatar, R.drawable.default_img);
		// 姓名
		if (!TextUtils.isEmpty(mItem.student.realName)) {
			tvName.setText(mItem.student.realName);
		} else if (!TextUtils.isEmpty(mItem.student.nickname)) {
			tvName.setText(mItem.student.nickname);
		} else {
			tvName.setText("");
		}
		// 标签
		if (mItem.student.tags.size() == 0) {
			layTags.setVisibility(View.GONE);
		} else {
			layTags.setVisibility(View.VISIBLE);
			// Clears old tag views first so that repeated calls do not duplicate tags.
			layTags.removeAllViews();
			for (int i = 0; i < mItem.student.tags.size(); i++) {
				addTag(mItem.student.tags.get(i));
			}
		}
		// 跳转到客户详情
		if (mItem.student.vipUserId != 0) {
			ivMemberFlag.setVisibility(View.VISIBLE);
			layStudentDetail.setEnabled(true);
		} else {
			ivMemberFlag.setVisibility(View.GONE);
			layStudentDetail.setEnabled(false);
		}
		// 进入聊天
		if (mItem.student.id != 0) {
			layChat.setEnabled(true);
		} else {
			layChat.setEnabled(false);
		}
		// 手机
		if (!TextUtils.isEmpty(mItem.student.phone)) {
			layCall.setEnabled(true);
		} else {
			layCall.setEnabled(false);
		}
	}
	
	/**
	 * 添加标签
	 */
	private void addTag(String text) {
		TextView tvTag = new TextView(mActivity);
		// The view is added before its layout params are read, because addView is what attaches
		// the LinearLayout.LayoutParams that are then given margins.
		layTags.addView(tvTag, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		tvTag.setBackgroundResource(R.drawable.shape_schedule_edit_tag);
		tvTag.setText(text);
		tvTag.setGravity(Gravity.CENTER_VERTICAL);
		tvTag.setTextColor(Color.parseColor("#808080"));
		tvTag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvTag.getLayoutParams();
		// Margins of 2.5 dp and padding of 4 dp are converted to pixels for the current screen.
		params.setMargins(ScreenUtils.dip2px(mActivity, 2.5f), 0, ScreenUtils.dip2px(mActivity, 2.5f), 0);
		tvTag.setPadding(ScreenUtils.dip2px(mActivity, 4), 0, ScreenUtils.dip2px(mActivity, 4), 0);
	}
	
	/**
	 * 刷新时间部分
	 */
	private void refreshTime() {
		// Shows the slot as start to one hour later, the same one-hour length used when the entry
		// is rebuilt after an update.
		tvTime.setText(String.format("%s-%s", DateUtils.formatDate(mItem.startTime,
			getString(R.string.time_format_date_MM_dd) + " HH:mm"), DateUtils.formatDate(
			mItem.startTime + 3600000L, "HH:mm")));
	}
	
	/**
	 * 向服务器确认排课
	 */
	private void confirmScheduleToServer() {
		dialogWait.show();
		// Disabling the button blocks a second submit while the request runs; both callbacks
		// enable it again.
		tvConfirm.setEnabled(false);
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("scheduleId", String.valueOf(mItem.id));
		VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/confirm-schedule", params, new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String result) {
				dialogWait.dismiss();
				tvConfirm.setEnabled(true);
				try {
					ItemResponseBase response = ItemResponseBase.parse(result);
					// The server message is shown before the result code is checked, so it also
					// appears when the confirm is refused.
					ToastUtils.show(response.message);
					// A cn of 0 means success: the student is told the confirmed time by IM and
					// the screen closes.
					if (response.cn == 0) {
						IMSendMsgUtils.sendOrderMessage(mItem.student.id + "", getString(
							R.string.txt_schedule_edit_send_confirm_msg, DateUtils.formatDate(
								mItem.startTime, "yyyy-MM-dd HH:mm")));
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.show(R.string.toast_network_error);
				}
			}
			@Override
			public void onError(VolleyError error) {
				dialogWait.dismiss();
				tvConfirm.setEnabled(true);
				ToastUtils.show(R.string.toast_network_error);
			}
		});
	}
	
	/**
	 * 显示取消排课的确认对话框
	 */
	private void showCancelScheduleDialog() {
		// Confirming the dialog sends the cancel request, while dismissing it does nothing.
		DialogUtils.createConfirmDialogWithTitle(mActivity,
			getString(R.string.txt_schedule_edit_cancel),
			getString(R.string.txt_schedule_edit_cancel_content),
			getString(R.string.txt_schedule_edit_cancel_cancel),
			getString(R.string.txt_schedule_edit_cancel_confirm),
			new DialogUtils.OnDialogButtonClickListener() {
				@Override
				public void onConfirm() {
					cancelScheduleToServer();
				}
				@Override
				public void onCancel() {
				}
		}).show();
	}
	
	/**
	 * 向服务器取消排课
	 */
	private void cancelScheduleToServer() {
		dialogWait.show();
		tvCancel.setEnabled(false);
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("scheduleId", String.valueOf(mItem.id));
		VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/cancel-schedule", params, new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String result) {
				dialogWait.dismiss();
				tvCancel.setEnabled(true);
				try {
					ItemResponseBase response = ItemResponseBase.parse(result);
					// On success the student receives the cancelled time by IM before the screen
					// closes.
					if (response.cn == 0) {
						String time = DateUtils.formatDate(mItem.startTime, "yyyy-MM-dd HH:mm");
						IMSendMsgUtils.sendOrderMessage(mItem.student.id + "",
							getString(R.string.txt_schedule_edit_send_cancel_msg, time));
						finish();
					}
					// finish() does not end this method, so the server message is shown on success
					// and on failure alike.
					ToastUtils.show(response.message);
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.show(R.string.toast_network_error);
				}
			}
			@Override
			public void onError(VolleyError error) {
				dialogWait.dismiss();
				tvCancel.setEnabled(true);
				ToastUtils.show(R.string.toast_network_error);
			}
		});
	}
	
	/**
	 * 显示时间选择框
	 */
	private void showTimePickerDialog() {
		dialogTimePicker.show();
		// Preselects the wheels from the entry's current start, formatted the same way as the
		// wheel labels, so the picker opens on the current slot.
		wvTimePickerDate.setSelectionByItem(DateUtils.formatDate(mItem.startTime,
			getString(R.string.time_format_date_MM_dd)));
		wvTimePickerHour.setSelectionByItem(DateUtils.formatDate(mItem.startTime, "HH"));
		wvTimePickerMinute.setSelectionByItem(DateUtils.formatDate(mItem.startTime, "mm"));
	}
	
	/**
	 * 更新排课
	 * @param startTime 被选取的排课开始时间
	 */
	private void updateScheduleToServer(final long startTime) {
		dialogWait.show();
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("scheduleId", String.valueOf(mItem.id));
		// The server receives the new start in seconds, so the milliseconds are divided by 1000.
		params.put("dayFromTime", String.valueOf(startTime / 1000));
		VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/coach-update-schedule", params,
			new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String result) {
				dialogWait.dismiss();
				tvCancel.setEnabled(true);
				try {
					ItemResponseBase response = ItemResponseBase.parse(result);
					if (response.cn == 0) {
						// Rebuilds the entry from the reply with a one-hour window, so the IM
						// notice carries the new start time rather than the old one.
						mItem = ItemScheduleRow.parseRow(response.data, startTime, startTime + 3600000L);
						IMSendMsgUtils.sendOrderMessage(mItem.student.id + "", getString(
							R.string.txt_schedule_edit_send_update_msg, DateUtils.formatDate(
								mItem.startTime, "yyyy-MM-dd HH:mm")));
						finish();
					}
					ToastUtils.show(response.message);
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

	@Override
	public void onClick(View v) {
		if (v == ivBack) {
			finish();
		} else if (v == layStudentDetail) {
			ActivityManageMemberDetail.redirectToActivityByRole(mActivity,
				ItemUser.RoleType.Coach, ItemMemberListRelatedType.MemberRole.Member, mItem.student.vipUserId, 0);
		} else if (v == layChat) {
			ActivityIM.redirectToActivity(mActivity, mItem.student.id);
		} else if (v == layCall) {
			String phone = mItem.student.phone;
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_DIAL);
			// ACTION_DIAL opens the dialer with the number filled in and places no call itself.
			intent.setData(Uri.parse("tel:" + phone));
			startActivity(intent);
		} else if (v == layTime) {
			showTimePickerDialog();
		} else if (v == layRemark) {
			// Passes the request code so the edited remark comes back through onActivityResult.
			ActivityScheduleEditRemark.redirectToActivity(mActivity, mItem.id,
				mItem.remark, REQUEST_CODE_EDIT_REMARK);
		} else if (v == tvConfirm) {
			confirmScheduleToServer();
		} else if (v == tvCancel) {
			showCancelScheduleDialog();
		} else if (v == tvTimePickerCancel) {
			dialogTimePicker.dismiss();
		} else if (v == tvTimePickerConfirm) {
			dialogTimePicker.dismiss();
			// 日期偏移 + 营业开始的整点 + 小时偏移 + 分钟偏移
			long startTime = mFirstDayStartTime + mDayOffset * 24L * 3600L * 1000L + mStartOpenTime
				- mStartOpenTime % (1000 * 60 * 60) + mHourOffset * 3600L * 1000L
				+ mMinuteOffset * ActivitySchedule.GAP_MINUTES * 60L * 1000L;
			updateScheduleToServer(startTime);
		}
	}
	
}
