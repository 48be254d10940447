/*
 * Runs in the background and checks every five seconds whether today's nearest booked group course
 * is due for a status-bar reminder. Each start command clears stored records from before today and
 * restarts a Timer. The Timer's task posts a message to mHandler, which runs
 * setOrderScheduleRemind. That method queries DBGroupCourseRemindUtils for courses from now until
 * tomorrow's start, and inside the reminder window it either shows a notification or cancels the
 * record.
 */
package cn.privatra.app.order.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.privatra.app.R;
import cn.privatra.app.common.service.BaseService;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.crm.model.ItemGroupCourseDay;
import cn.privatra.app.order.activity.ActivityGroupCourseList;
import cn.privatra.app.order.model.ItemGroupCourse;
import cn.privatra.app.order.util.DBGroupCourseRemindUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 团课预约提醒，在后台定时检查
 */
public class ServiceGroupCourseRemind extends BaseService {

    private static final int MSG_TIMER_REFRESH = 100;

    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Rises by two for each notification, one for the PendingIntent request code and one for the
     * notification id, and wraps to 0 at 256.
     */
    private int mOrderedCourseTag; //通知和PendingIntent的编号

    /**
     * Any Exception from startService is printed and swallowed, so callers get no exception from a
     * failed start.
     */
    public static void startRemindService(Context context) {
        try {
            context.startService(new Intent(context, ServiceGroupCourseRemind.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_TIMER_REFRESH:
                    setOrderScheduleRemind();
                    break;
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A TimerTask can be scheduled only once, so any running timer is torn down first and
        // startTimer builds a fresh Timer and task on every start command.
        if (mTimer != null) {
            stopTimer();
        }

        //删除今天之前的记录
        DBGroupCourseRemindUtils.getInstance().deleteOrderCourseTimeBeforeToday((int) (DateUtils.getTodayStartTimeMillis() / 1000));

        //启动定时检查任务
        startTimer();

        // START_STICKY makes the system recreate the service after killing it, which calls
        // onStartCommand again and restarts the checks.
        return START_STICKY;
    }

    private void startTimer() {

        //启动定时检查任务
        if (mTimer == null) {
            mTimer = new Timer();
        }

        if (mTimerTask == null) {

            // The task runs on the Timer's own thread and only posts a message, which leaves the
            // database query and the notification work to the handler.
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(MSG_TIMER_REFRESH);  //每5秒发一次
                }
            };
        }

        //第一次延迟1秒，以后每隔5秒启动一次任务
        mTimer.schedule(mTimerTask, 1000, 5000);
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * 检查最近的已约课程并提醒
     */
    private void setOrderScheduleRemind() {
        // With the switch off nothing is queried; the switch counts as on when it was never set.
        boolean orderCourseRemind = SPUtils.getInstance().getBoolean("schedule_table_remind_switch", true);
        if (!orderCourseRemind) {
            return;
        }

        long now = System.currentTimeMillis();
        // Adding 24 hours and taking that day's start gives the start of tomorrow, so the query
        // covers the rest of today, in seconds.
        long tomorrowStartTime = DateUtils.getDayStartTimeMillis(now + 24 * 3600 * 1000L);

        int nowSeconds = (int) (now / 1000L);
        int tomorrowSeconds = (int) (tomorrowStartTime / 1000L);
        //查询从现在到今天结束的课程数据
        final int advanceTime = SPUtils.getInstance().getInt("schedule_table_remind_advance_hour", 1);
        DBGroupCourseRemindUtils.getInstance().getScheduleTableOrderedCourseInToDay(nowSeconds, tomorrowSeconds,
                new DBGroupCourseRemindUtils.OnScheduleTableOrderedCourseListener() {
                    @Override
                    public void backOrderedCourse(List<ItemGroupCourse> listScheduleRow) {
                        //通知状态栏
                        if (listScheduleRow.size() > 0) {
                            ItemGroupCourse itemScheduleRow = listScheduleRow.get(0); //获取最近一次的预约课程
                            // Course times are stored as strings of seconds; a non-numeric value
                            // makes Integer.parseInt throw NumberFormatException.
                            int startTime = Integer.parseInt(itemScheduleRow.startHourTime);
                            int endTime = Integer.parseInt(itemScheduleRow.endHourTime);
                            // The reminder window opens advanceTime hours before the start and
                            // closes at the end. A course that starts at 36000 s with advanceTime
                            // 2 gives remindTime 36000000 - 7200000 = 28800000 ms.
                            long remindTime = startTime * 1000L - advanceTime * 3600 * 1000L;
                            long presentTime = System.currentTimeMillis();
                            if (presentTime >= remindTime && presentTime <= (endTime * 1000L)) {
                                // The switch is read again here; when it is off, the course is
                                // still recorded as warned, but no notification is shown.
                                boolean orderCourseRemind = SPUtils.getInstance().getBoolean("schedule_table_remind_switch", true);
                                if (orderCourseRemind) {
                                    // The key joins the course id and the course type value with
                                    // "&&"; an empty or missing stored value cancels the course's
                                    // database record instead of showing a notification.
                                    String userIdAndRemindTime = String.format("%s&&%s", itemScheduleRow.id, itemScheduleRow.courseType.courseTypeValue);
                                    String time = SPUtils.getInstance().getString(userIdAndRemindTime, "");
                                    if (TextUtils.isEmpty(time)) {
                                        DBGroupCourseRemindUtils.getInstance().cancelScheduleTableOrderedCourse(itemScheduleRow.id);
                                    } else {
                                        showCourseOrderedNotification(itemScheduleRow);
                                    }
                                } else {
                                    DBGroupCourseRemindUtils.getInstance().updateScheduleTableAlreadyWarnOrderedCourseTime(itemScheduleRow.id, Integer.parseInt(itemScheduleRow.startHourTime), Integer.parseInt(itemScheduleRow.endHourTime), itemScheduleRow.courseType.courseTypeValue);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Records the course as warned before building the notification; tapping the notification
     * opens the group course list on its order page.
     */
    private void showCourseOrderedNotification(ItemGroupCourse itemScheduleRow) {
        String name = itemScheduleRow.name;
        String startTime = itemScheduleRow.startHourTime;
        String endTime = itemScheduleRow.endHourTime;
        String coachName = itemScheduleRow.coachName;
        String dayTime = itemScheduleRow.dayTime;
        // dayTime is in seconds, and the millisecond value goes to the list screen as
        // "intent_index".
        long dayTimeMillis = Integer.parseInt(dayTime) * 1000L;
        //更新到本地提醒过的预约时间
        DBGroupCourseRemindUtils.getInstance().updateScheduleTableAlreadyWarnOrderedCourseTime(itemScheduleRow.id, Integer.parseInt(startTime), Integer.parseInt(endTime), itemScheduleRow.courseType.courseTypeValue);
        String format = getString(R.string.txt_group_course_list_course_time_arrive);
        String contentText = String.format(format, DateUtils.formatDate(Integer.parseInt(startTime) * 1000L, "HH:mm"), coachName, name);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification needs a channel; creating one that already exists keeps the
        // importance the user set, so running this on every call is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            //如果是 Android 8.0 ,需要事先创建 channel
            NotificationChannel channel = new NotificationChannel("wefitNotifier", "wefitNotifier", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ServiceGroupCourseRemind.this, "wefitNotifier")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(contentText);
        builder.setTicker(contentText);
        builder.setAutoCancel(true);
        Intent intent = new Intent(ServiceGroupCourseRemind.this, ActivityGroupCourseList.class);
        intent.putExtra("intent_index", dayTimeMillis);
        intent.putExtra("intent_page_type", ItemGroupCourseDay.GroupCoursePageType.Order);
        // Each PendingIntent gets its own request code, so FLAG_UPDATE_CURRENT does not overwrite
        // the extras of an earlier reminder's intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(ServiceGroupCourseRemind.this,
                mOrderedCourseTag++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        manager.notify(mOrderedCourseTag++, notification);

        // Starting from 0, request codes stay even and notification ids stay odd, all within 0 to
        // 255: a tag of 254 gives request code 254 and notification id 255, then resets to 0.
        if (mOrderedCourseTag >= 256) {
            mOrderedCourseTag = 0;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopForeground(true);

        // Cancelling the timer stops new check messages once the service is destroyed.
        stopTimer();
    }
}
