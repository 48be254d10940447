/*
 * Lets a coach book a time slot for one member. It reads the member and the coach's bookable hours
 * from the intent, builds labels for seven days starting today, and feeds two wheel pickers. On
 * confirm, the picked day's date and the picked hour string become a timestamp in seconds, which
 * is posted to the add-schedule endpoint. A success reply finishes the member-choosing screen
 * beneath it when present, sends the member an IM notice and closes this screen; any reply message
 * is shown as a toast.
 */
package cn.privatra.app.order.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.view.WheelView;
import cn.privatra.app.im.utils.IMSendMsgUtils;
import cn.privatra.app.order.model.ItemCoachOrderTimeSchedule;
import cn.privatra.app.order.model.ItemScheduleVipUser;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 约课界面
 */
public class ActivityOrderCoachAddMember extends BaseActivity implements View.OnClickListener{
	
	private static final String INTENT_ITEM_TIME_SCHEDULE = "time_schedule";
	private static final String INTENT_ITEM_ITEM_MEMBER_SEARCH = "memberSearch";
	
	private View ivBack;
	private TextView tvAddMemberConfirm;
	private ImageView ivMemberAvatar;
	private TextView tvMemberName;
	private TextView tvMemberEliminateCourseTime;
	private WheelView wheelViewOrderDate;
	private WheelView wheelViewStartTime;
	private Dialog mWaitDialog;
	
    //可选取日期
	private List<String> mDayTimeItems;
	//可选取的小时集合
	private List<String> mHourTimeItems;
	/**
	 * Starts at 0, meaning today, which matches the date wheel's initial selection; it changes
	 * only when the wheel reports a new selection.
	 */
	private int mDayTimePosition;
	private int mHourTimePosition;
	/**
	 * Seeded from the schedule's preselected hour, so confirming without scrolling still sends
	 * that hour.
	 */
	private String mSelectedHourTime;
	
	private List<Long> mDateTimes;
	
	private RequestQueue mQueue;
	private Activity mActivity;
	
	private ItemScheduleVipUser mItemVipUser;
	
	public static void redirectToActivity(Context context, ItemScheduleVipUser itemVipUser, ItemCoachOrderTimeSchedule itemTimeSchedule){
		Intent intent = new Intent(context, ActivityOrderCoachAddMember.class);
		// FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_ITEM_ITEM_MEMBER_SEARCH, itemVipUser);
		intent.putExtra(INTENT_ITEM_TIME_SCHEDULE, itemTimeSchedule);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_coach_add_member);
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy() {
		mQueue.stop();
		super.onDestroy();
	}

	private void initVariable(){
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mDayTimeItems = new ArrayList<String>();
		mDateTimes = new ArrayList<Long>();
		
		ItemCoachOrderTimeSchedule itemTimeSchedule = (ItemCoachOrderTimeSchedule) getIntent().getSerializableExtra(INTENT_ITEM_TIME_SCHEDULE);
		mItemVipUser = (ItemScheduleVipUser) getIntent().getSerializableExtra(INTENT_ITEM_ITEM_MEMBER_SEARCH);
		// The schedule's list feeds the hour wheel, and selectedPosition must be a valid index
		// into it.
		mHourTimeItems = itemTimeSchedule.enableOrderTimeStrList;
		mHourTimePosition = itemTimeSchedule.selectedPosition;
		mSelectedHourTime = mHourTimeItems.get(mHourTimePosition);
		long currentTime = System.currentTimeMillis();
		for(int i = 0; i < 7; i++){
			// The day length 86,400,000 ms times at most 6 is 518,400,000, which still fits in an
			// int before being added to the long; for example, i = 3 gives currentTime +
			// 259,200,000.
			long mills = currentTime + (1000 * 60 * 60 * 24) * i;
			mDateTimes.add(mills);
			// Each label is the MM_dd date, a space, and the weekday; for i = 0 the next line
			// replaces the weekday with the "today" text.
			String dayTime = DateUtils.formatDate(mills, getString(R.string.time_format_date_MM_dd) + " ") + DateUtils.getWeek(mActivity, mills);
			if(i == 0){
				dayTime = DateUtils.formatDate(mills, getString(R.string.time_format_date_MM_dd) + " ") + getString(R.string.txt_coach_add_student_order_time_today);
				mDayTimeItems.add(dayTime);
			} else {
				mDayTimeItems.add(dayTime);
			}
	    }
	}
	
	private void initView(){
		TitleView lay_title = (TitleView) findViewById(R.id.lay_title);
		ivBack = lay_title.getBackButton();
		ivMemberAvatar = (ImageView) findViewById(R.id.iv_order_coach_add_member_avatar);
		tvMemberName = (TextView) findViewById(R.id.tv_order_coach_add_member_name);
		tvMemberEliminateCourseTime = (TextView) findViewById(R.id.tv_order_coach_add_member_latest_course);
		tvAddMemberConfirm = (TextView) findViewById(R.id.tv_order_coach_add_member_confirm);
		wheelViewOrderDate = (WheelView) findViewById(R.id.wheel_order_date);
		wheelViewStartTime = (WheelView) findViewById(R.id.wheel_start_time);
		
		// The day listener subtracts one from selectedIndex, which with this offset of 1 maps it
		// back to an index into mDayTimeItems and mDateTimes.
		wheelViewOrderDate.setOffset(1);
		wheelViewOrderDate.setItems(mDayTimeItems);
		wheelViewOrderDate.setSeletion(0);
		
		wheelViewStartTime.setOffset(1);
		wheelViewStartTime.setItems(mHourTimeItems);
		wheelViewStartTime.setSeletion(mHourTimePosition);
	}
	
	private void initListener(){
		ivBack.setOnClickListener(this);
		tvAddMemberConfirm.setOnClickListener(this);
		wheelViewOrderDate.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
            	// mDayTimePosition indexes mDateTimes when the confirm button builds the date.
            	mDayTimePosition = selectedIndex - 1;
            }
		});
		wheelViewStartTime.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
            	// The hour is kept as the wheel's string, not as an index, so no offset correction
            	// is needed.
            	mSelectedHourTime = item;
            }
		});
	}
	
	private void bindData(){
		ImageUtils.loadImage(mActivity, mItemVipUser.avatar, ivMemberAvatar, R.drawable.default_avatar);
		tvMemberName.setText(mItemVipUser.realName);
		// A recentlyCourseTime of 0 means the member has no latest course, so placeholder text is
		// shown instead of a formatted date.
		if(mItemVipUser.recentlyCourseTime == 0){
			tvMemberEliminateCourseTime.setText(R.string.txt_coach_add_student_no_latest_course_time);
        } else {
        	tvMemberEliminateCourseTime.setText(DateUtils.formatDate(mItemVipUser.recentlyCourseTime, getString(R.string.time_format_date)));
        }
	}
	
	private void addCoachOrderTime(final long coachTimestamp){
		// The wait dialog is built on the first request and reused for later ones.
		if(null == mWaitDialog){
			mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
		}
		mWaitDialog.show();
		HashMap<String, String> httpParams = VolleyUtils.getBaseHttpParams();
		httpParams.put("realname", mItemVipUser.realName); 
		// Numeric values are sent as strings by concatenating them with an empty string.
		httpParams.put("vipUserId", mItemVipUser.vipUserId + "");
		httpParams.put("dayFromTime", coachTimestamp + "");  
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/add-schedule", httpParams, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
            	mWaitDialog.dismiss();
                try {
					ItemResponseBase resBase = ItemResponseBase.parse(response);
					if (resBase.cn == 0) {
						List<Activity> activityList = ActivitiesContainer.getInstance().getActivityStack();
						// The entry one below the top of the activity stack is the screen
						// underneath; it is finished only if it is the member-choosing screen, so
						// the user returns past it.
						Activity parentActivity = activityList.get(activityList.size()-2);
						if(parentActivity instanceof ActivityScheduleAddChooseMember){
							parentActivity.finish();
						}
						// coachTimestamp is in seconds, so it is multiplied by 1000 back to
						// milliseconds for formatting.
						String dataTime = DateUtils.formatDate(coachTimestamp * 1000, "yyyy-MM-dd HH:mm");
						//发送IM消息
						IMSendMsgUtils.sendOrderMessage(mItemVipUser.id + "", String.format(getString(R.string.txt_order_coach_add_member_prompt), dataTime));
						mActivity.finish();
					}
					// The server message is shown as a toast whether cn signals success or not.
					ToastUtils.show(resBase.message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
            @Override
            public void onError(VolleyError error) {
            	mWaitDialog.dismiss();
            }
        });
	}
	
	@Override
	public void onClick(View v) {
		if(v == ivBack){
			finish();
		} else if(v == tvAddMemberConfirm){
			// Only the date part of the chosen day is kept; the time comes from the hour wheel,
			// producing "yyyy-MM-dd", a space, the hour string and ":00".
			String dayTime = DateUtils.formatDate(mDateTimes.get(mDayTimePosition), "yyyy-MM-dd");
			String completeTime = String.format("%s %s:00", dayTime, mSelectedHourTime);
			long mills = DateUtils.stingIntoTimestamp(completeTime);
			// Integer division drops the leftover milliseconds.
			long coachTimestamp = mills / 1000; //後臺使用秒單位
			addCoachOrderTime(coachTimestamp);
		}
	}
}
