/*
 * A popup month calendar for choosing a day, built once and opened with showWindow. showWindow
 * shows a backdrop view and, after 300ms, moves the calendar to the given date. Tapping a day
 * stores its midnight timestamp in mSelectedDate, updates the month header and moves the one-week
 * highlight. When the click callback brings no view, the month is recorded and course-day markers
 * are fetched from the server. Those markers reach the calendar through mHandler. Dismissing hides
 * the backdrop and passes mSelectedDate to the listener, so setCalendarListener must be called
 * before the popup can close.
 */
package cn.privatra.app.order.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.crm.model.ItemGroupCourseDay;
import cn.privatra.app.order.view.celendar.CalendarAdapter;
import cn.privatra.app.order.view.celendar.CalendarBean;
import cn.privatra.app.order.view.celendar.CalendarDateView;
import cn.privatra.app.order.view.celendar.CalendarView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class PWGroupCourseCalendar extends PopupWindow implements View.OnClickListener {
  private Context mContext;
  private TextView tvCurrentMonth, tvBackToday;
  private View viewOneWeekBg;
  private CalendarDateView calendarDateView;
  private RequestQueue mQueue;
  /**
   * Replaced as a whole by each successful server reply, then pushed to the calendar by mHandler.
   */
  public List<Boolean> mDayHasCourseList;
  /**
   * Month number from 1 to 12. It comes from bean.moth or from Calendar.MONTH + 1, and the
   * calendar returns to this page when a tapped day closes the popup.
   */
  private int mSelectedLastMonth;
  /**
   * Milliseconds at local midnight of the chosen day. It is sent to the server in seconds and
   * reported to the listener on dismiss.
   */
  private long mSelectedDate;
  private ItemGroupCourseDay.GroupCoursePageType mPageType;
  private CalendarDateClickListener mCalendarDateClickListener;

  private static final int MSG_GROUP_COURSE_REMIND = 100;
  /**
   * Tied to the looper of the thread that builds the popup. The course markers are therefore
   * applied there, not in the network callback.
   */
  @SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (msg.what == MSG_GROUP_COURSE_REMIND) {
        calendarDateView.setCourseRemind(mDayHasCourseList);
      }
    }
  };

  public PWGroupCourseCalendar(Context context, RequestQueue mQueue) {
    super(context);
    this.mContext = context;
    this.mQueue = mQueue;
    initPopWindow();
  }

  @SuppressLint("DefaultLocale") private void initPopWindow() {
    View mView = View.inflate(mContext, R.layout.popwindow_group_course_calendar, null);
    setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    // A transparent, non-null background, so the popup shows no frame of its own.
    setBackgroundDrawable(new ColorDrawable(0));
    setFocusable(true);
    setContentView(mView);

    this.tvCurrentMonth = (TextView) mView.findViewById(R.id.tv_group_course_calendar_current_date);
    this.tvBackToday = (TextView) mView.findViewById(R.id.tv_group_course_calendar_back_today);
    this.viewOneWeekBg = mView.findViewById(R.id.view_group_course_calendar_one_week_frame);
    calendarDateView = (CalendarDateView) mView.findViewById(R.id.view_group_course_calendar);
    calendarDateView.setAdapter(new CalendarAdapter() {
      public View getView(View convertView, ViewGroup parentView, CalendarBean bean) {
        // Recycled cells skip inflation. Their height of 37dp matches the row step used for the
        // week highlight.
        if (convertView == null) {
          convertView = LayoutInflater.from(parentView.getContext()).inflate(R.layout.item_group_course_calendar_text, null);
          convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ScreenUtils.dip2px(mContext, 37)));
        }
        TextView textTv = (TextView) convertView.findViewById(R.id.tv_group_course_calendar_item_content);
        ViewGroupCourseDateCircle view = (ViewGroupCourseDateCircle) convertView.findViewById(R.id.lay_group_course_calendar_text_remind);
        view.setRadius(2f);
        // The marker dot is hidden on every bind, so a recycled cell never keeps the dot of the
        // day it showed before.
        view.setVisibility(View.INVISIBLE);
        textTv.setText(String.valueOf(bean.day));
        // Cells with a non-zero mothFlag are drawn grey, and those with zero are drawn black.
        if (bean.mothFlag != 0) {
          textTv.setTextColor(Color.parseColor("#b2b2b2"));
        } else {
          textTv.setTextColor(Color.parseColor("#000000"));
        }
        return convertView;
      }
    });
    calendarDateView.setOnItemClickListener(new CalendarView.OnItemClickListener() {
      @SuppressLint("DefaultLocale")
      @Override public void onItemClick(View view, int postion, CalendarBean bean) {
        // Builds a local-midnight string from the bean. For example, moth 3 and day 5 give "-03-05
        // 00:00:00" after the year.
        mSelectedDate = DateUtils.stingIntoTimestamp(String.format("%d-%s-%s 00:00:00", bean.year,
          getFormatString(bean.moth), getFormatString(bean.day)));
        tvCurrentMonth.setText(DateUtils.getFormatTimeDate(mSelectedDate, mContext.getString(R.string.time_format_date_yyyy_MM)));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewOneWeekBg.getLayoutParams();
        // Each row is 37dp high, so position 15 is row 15 / 7 = 2 and gets a top margin of 74dp.
        // The params are edited in place.
        params.topMargin = (postion / 7) * ScreenUtils.dip2px(mContext, 37);
        // With a view, the popup waits 300ms, goes back to the page of mSelectedLastMonth and
        // dismisses. With no view, it records the month and loads that month's markers.
        if (view != null) {
          view.postDelayed(new Runnable() {
            @Override public void run() {
              calendarDateView.resetSelectedPageIndex(mSelectedLastMonth);
              dismiss();
            }
          }, 300);
        } else {
          mSelectedLastMonth = bean.moth;
          loadGroupCourseRemindDataFromServer();
        }
      }
    });
    tvBackToday.setOnClickListener(this);
  }

  /**
   * Pads to two digits: 3 becomes "03" and 12 stays "12".
   */
  private String getFormatString(int moth) {
    return moth < 10 ? "0" + moth : "" + moth;
  }

  /**
   * 从服务器获取团课提醒数据
   */
  private void loadGroupCourseRemindDataFromServer() {
    // Order pages show no markers. A null page type, when setCalendarUseType was never called,
    // still fetches.
    if (mPageType == ItemGroupCourseDay.GroupCoursePageType.Order) {
      return;
    }
    HashMap<String, String> map = VolleyUtils.getBaseHttpParams();
    // The server takes the chosen day in seconds, so the milliseconds are divided by 1000.
    map.put("weekdayTime", String.valueOf(mSelectedDate / 1000));
    // The extra "charge" type is sent only from the Manage page when the current role is Director.
    if (mPageType == ItemGroupCourseDay.GroupCoursePageType.Manage
      && SPUtils.getInstance().getCurrentRole() == ItemUser.RoleType.Director) {
      map.put("type", "charge");
    }
    VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/getNewSyllabusGroupList", map, new VolleyUtils.OnResponseListener() {
      @Override
      public void onSuccess(String response) {
        try {
          ItemResponseBase responseBase = ItemResponseBase.parse(response);
          // Only cn == 0 updates the markers. Other codes, parse failures and network errors leave
          // the current list as it is.
          if (responseBase.cn == 0) {
            ItemGroupCourseDay itemGroupCourseDay = ItemGroupCourseDay.parseList(responseBase.data, mContext);
            mDayHasCourseList = itemGroupCourseDay.dayHasCourseList;
            mHandler.sendEmptyMessage(MSG_GROUP_COURSE_REMIND);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override public void onError(VolleyError error) {
      }
    });
  }

  @SuppressLint("DefaultLocale")
  public void setCurrentDate(long currentDate) {
    // Calendar.MONTH counts from 0, so 1 is added below to match the 1-based bean.moth.
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(currentDate);
    calendarDateView.setSelectedDayPageData(currentDate);
    tvCurrentMonth.setText(DateUtils.getFormatTimeDate(currentDate, mContext.getString(R.string.time_format_date_yyyy_MM)));
    mSelectedLastMonth = calendar.get(Calendar.MONTH) + 1;
  }

  public static PWGroupCourseCalendar create(Context context, RequestQueue mQueue) {
    return new PWGroupCourseCalendar(context, mQueue);
  }

  public PWGroupCourseCalendar setCalendarUseType(ItemGroupCourseDay.GroupCoursePageType pageType) {
    mPageType = pageType;
    return this;
  }

  public PWGroupCourseCalendar setCalendarListener(CalendarDateClickListener mCalendarDateClickListener) {
    this.mCalendarDateClickListener = mCalendarDateClickListener;
    return this;
  }

  public void showWindow(View anchor, final View windowBgView, final long selectedDate) {
    // The x offset of minus one screen width pulls the popup toward the left screen edge, and -1dp
    // overlaps the anchor's bottom edge by one dp.
    showAsDropDown(anchor, -ScreenUtils.getScreenWidth(mContext), -ScreenUtils.dip2px(mContext, 1));
    windowBgView.setVisibility(View.VISIBLE);
    // Set again on every show. Each dismissal, whether from a day tap, "back to today" or a touch
    // outside, reports mSelectedDate, even if it did not change.
    setOnDismissListener(new OnDismissListener() {
      @Override public void onDismiss() {
        windowBgView.setVisibility(View.GONE);
        mCalendarDateClickListener.OnClickDay(mSelectedDate);
      }
    });
    // The 300ms delay gives the calendar time to lay out before it jumps to the selected date's
    // page.
    calendarDateView.postDelayed(new Runnable() {
      @Override public void run() {
        setCurrentDate(selectedDate);
      }
    }, 300);
  }

  public interface CalendarDateClickListener {
    void OnClickDay(long selectedDate);
  }

  @Override public void onClick(View v) {
    if (v == tvBackToday) {
      // Paging to today is posted so it runs after dismiss. mSelectedDate is set first, so the
      // dismiss listener reports today's midnight.
      calendarDateView.post(new Runnable() {
        @Override public void run() {
          calendarDateView.toBackTodayPageItem();
        }
      });
      mSelectedDate = DateUtils.getTodayStartTimeMillis();
      dismiss();
    }
  }
}
