/*
 * Shows the deadline for cancelling a group course order and tells a listener when that deadline
 * arrives. showCountdownView works out the deadline as the course start minus the allowed cancel
 * minutes. If the deadline is still ahead, it shows it as text and schedules a handler message for
 * that moment, which calls CountdownListener.endCountdown. cancel, or a later call with a status
 * that cannot be cancelled, removes the pending message.
 */
package cn.privatra.app.order.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.order.model.ItemGroupCourseOrderDetail;

public class ViewGroupCourseCanCancelCountdown extends LinearLayout {
  private Context mContext;
  private TextView tvRemainTime;
  private ItemGroupCourseOrderDetail mItem;
  private CountdownListener mCountdownListener;

  private static final int MSG_END_TIME = 100;
  /**
   * endCountdown is called without a null check, so setCountdownListener must run before a
   * deadline is scheduled.
   */
  @SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (msg.what == MSG_END_TIME) {
        mCountdownListener.endCountdown();
      }
    }
  };

  public ViewGroupCourseCanCancelCountdown(Context context) {
    this(context, null);
  }

  public ViewGroupCourseCanCancelCountdown(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ViewGroupCourseCanCancelCountdown(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.mContext = context;
    setOrientation(LinearLayout.VERTICAL);
    View view = View.inflate(context, R.layout.view_group_course_order_detail_can_cancel_countdown, null);
    addView(view);
    this.tvRemainTime = (TextView) view.findViewById(R.id.tv_group_course_order_detail_can_cancel_course_time);
  }

  public void showCountdownView(ItemGroupCourseOrderDetail item) {
    this.mItem = item;
    if (mItem.status == ItemGroupCourseOrderDetail.CourseStatus.EnableCancelOrder) {
      long nowTime = System.currentTimeMillis();
      // The deadline is the start time minus the cancel minutes in milliseconds. For example, 30
      // minutes is 30 * 60 * 1000 = 1,800,000ms before the start.
      long cancelTime = mItem.courseStartTimeDate - mItem.courseSelfCancelMins * 60 * 1000;
      // A deadline equal to now still counts as open, and the message is then sent with no delay.
      if (nowTime <= cancelTime) {
        setVisibility(View.VISIBLE);
        tvRemainTime.setText(String.format(mContext.getString(R.string.txt_group_course_order_detail_disable_cancel), formatDate(cancelTime, nowTime)));
        mHandler.sendEmptyMessageDelayed(MSG_END_TIME, (cancelTime - nowTime));
      } else {
        setVisibility(View.GONE);
      }
    } else {
      // Any status other than EnableCancelOrder drops a pending message before hiding the view.
      mHandler.removeMessages(MSG_END_TIME);
      setVisibility(View.GONE);
    }
  }

  public void setCountdownListener(CountdownListener mCountdownListener) {
    this.mCountdownListener = mCountdownListener;
  }

  public void cancel() {
    // Does nothing until showCountdownView has been given an item.
    if (mItem == null) {
      return;
    }
    mHandler.removeMessages(MSG_END_TIME);
  }

  /**
   * An offset of 0 uses the "today" string, 1 uses "tomorrow", and any other value uses the MM_dd
   * pattern. " HH:mm" is always added, as in "today 17:30".
   */
  public String formatDate(long time, long today) {
    int offsetDay = DateUtils.getOffsetDay(time, today);
    String dateFormat;
    if (offsetDay == 0) {
      dateFormat = mContext.getString(R.string.time_today);
    } else if (offsetDay == 1) {
      dateFormat = mContext.getString(R.string.time_tomorrow);
    } else {
      dateFormat = DateUtils.formatDate(time, mContext.getString(R.string.time_format_date_MM_dd));
    }
    return dateFormat + " " + DateUtils.formatDate(time, "HH:mm");
  }

  public interface CountdownListener {
    void endCountdown();
  }
}
