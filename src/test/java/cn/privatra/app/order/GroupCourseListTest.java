/*
 * Exercises the group course list in its member booking mode and its manager mode, plus its
 * calendar popup, share dialog, reminder setting screen and reminder service. Each test signs in
 * with the role the mode needs, queues a day's courses for the order or manage endpoint and opens
 * the list the way the home menu does. It then reads the list of the pager's middle page. Reminder
 * state lives in SPUtils: a global switch and an advance time in hours, set in setUp, and a
 * per-course key of id, "&&" and type that holds "open". The row bell, the setting screen and the
 * service all read or write that state.
 */
package cn.privatra.app.order;

import static cn.privatra.app.order.OrderTestSupport.arr;
import static cn.privatra.app.order.OrderTestSupport.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import cn.privatra.app.order.view.celendar.CalendarBean;
import cn.privatra.app.order.view.celendar.CalendarView;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.home.HomeKit;
import cn.privatra.app.order.activity.ActivityGroupCourseList;
import cn.privatra.app.order.activity.ActivityGroupCourseManageDetail;
import cn.privatra.app.order.activity.ActivityGroupCourseOrderDetail;
import cn.privatra.app.order.activity.ActivityGroupCourseRemindSetting;
import cn.privatra.app.order.adapter.AdapterGroupCourseDaysPager;
import cn.privatra.app.order.service.ServiceGroupCourseRemind;
import cn.privatra.app.order.util.DBGroupCourseRemindUtils;

/** The member's group course list (order page), the manage page, the reminder setting and the reminder service. */
@RunWith(RobolectricTestRunner.class)
public class GroupCourseListTest {
    /**
     * Path of the member's booking list; the reminder service's notification also opens this mode.
     */
    private static final String ORDER_LIST = "app/club/syllabuses/getSyllabusGroupList";
    /**
     * Path of the manager's list, which is sent with type "charge".
     */
    private static final String MANAGE_LIST = "app/club/coache/getNewSyllabusGroupList";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // SPUtils keeps the first test's preferences for the whole run
        SPUtils.getInstance().putBoolean(ActivityGroupCourseRemindSetting.SCHEDULE_TABLE_REMIND_SWITCH, true);
        // Put back before every test, because the setting test turns the switch off and picks 3
        // hours.
        SPUtils.getInstance().putInt(ActivityGroupCourseRemindSetting.SCHEDULE_TABLE_REMIND_ADVANCE_HOUR, 1);
    }

    /**
     * Builds one course for today from 09:00 to 10:00, 20 places with 3 booked and lackCount 2,
     * coached by Lily (id 7). Its id and type "group" form the reminder key, so course "31" is
     * stored under "31&&group".
     */
    static JSONObject course(String id, String title) throws Exception {
        return obj("id", id, "title", title, "coach", obj("nickname", "Lily", "id", 7),
                "startTime", "09:00", "endTime", "10:00", "dayTime", DateUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"),
                "duration", 60, "type", "group", "statusRight", 6, "enablePeopleCount", 20, "subscribeNum", 3,
                "isSyllabus", 1, "status", 5, "lackCount", 2, "tags", arr("beginner"));
    }

    static JSONObject day(JSONObject... courses) throws Exception {
        // A day answer: the courses under syllabusesData, share info for the share dialog, and an
        // isCourseList map.
        return obj("syllabusesData", arr((Object[]) courses), "shareInfo", obj("title", "Classes", "shareUrl", "http://x"),
                "isCourseList", obj("1", obj("isCourse", 1), "2", obj("isCourse", 0)));
    }

    /** Opens the list the way the home menu does and waits for the shown day's courses. */
    private Activity openList(boolean order, String expected) throws Exception {
        // The flag picks the mode, and with it which endpoint the list asks (ORDER_LIST or
        // MANAGE_LIST).
        if (order) {
            ActivityGroupCourseList.redirectToActivityByOrder(OrderTestSupport.host(), "Classes");
        } else {
            ActivityGroupCourseList.redirectToActivityByManage(OrderTestSupport.host(), "Classes");
        }
        Activity a = Session.openNext();
        // Gives the pager time to create its pages before the wait below reads the middle one.
        OrderTestSupport.idle(300);
        // Waits until the shown day's list holds a view with the expected course title.
        StandIn.await(() -> Session.withText(shownList(a), expected) != null);
        return a;
    }

    /** The list of the day in the middle of the pager (the one shown). */
    private static ListView shownList(Activity a) {
        ViewPager vp = (ViewPager) a.findViewById(R.id.vp_group_course);
        // Index 1 of the adapter's fragments is the middle page; getView is null until that
        // fragment's view exists.
        return (ListView) ((AdapterGroupCourseDaysPager) vp.getAdapter()).getCurrentFragment(1).getView()
                .findViewById(R.id.lv_group_course_day_list);
    }

    @Test
    public void orderPageShowsTheDayAndSetsAReminderAndOpensTheDetail() throws Exception {
        Session.signIn(ItemUser.RoleType.User);
        StandIn.answerOk(ORDER_LIST, day(course("31", "Yoga")));
        Activity a = openList(true, "Yoga");
        JSONObject sent = StandIn.lastRequest(ORDER_LIST);
        assertNotNull(sent.optString("weekdayTime"));
        ListView lv = shownList(a);
        View row = lv.getChildAt(0);
        // lackCount 2 is shown as "2 more to start".
        assertNotNull(Session.withText(row, "2 more to start"));
        // The booked badge stays hidden for this course.
        assertEquals(View.GONE, row.findViewById(R.id.lay_group_course_item_ordered).getVisibility());

        // the bell on the row sets a reminder for the course
        View bell = row.findViewById(R.id.iv_group_course_item_remind_setting);
        bell.performClick();
        // The bell stores "open" under the course's key, id 31 and type group, and toasts the
        // course and coach names.
        assertEquals("open", SPUtils.getInstance().getString("31&&group", ""));
        assertEquals("Reminder set for <Yoga> with coach Lily", ShadowToast.getTextOfLatestToast());
        // The list has to run for 100 ms before the row it shows again has its bell selected.
        OrderTestSupport.idle(100);
        assertTrue(shownList(a).getChildAt(0).findViewById(R.id.iv_group_course_item_remind_setting).isSelected());

        // a tap on the row opens the course detail
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent next = Session.nextStarted();
        assertEquals(ActivityGroupCourseOrderDetail.class.getName(), next.getComponent().getClassName());
        assertEquals("31", next.getStringExtra("intent_course_id"));
    }

    @Test
    public void theCalendarJumpsToThePickedDayAndTheShareGoesToWechat() throws Exception {
        Session.signIn(ItemUser.RoleType.User);
        StandIn.answerOk(ORDER_LIST, day(course("34", "Boxing")));
        Activity a = openList(true, "Boxing");
        LinearLayout right = (LinearLayout) a.findViewById(R.id.lay_title_right);
        // The first child of the title bar's right area opens the calendar popup.
        right.getChildAt(0).performClick();
        OrderTestSupport.idle(400);
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        Calendar c = Calendar.getInstance();
        // Picks a day of this month other than today: day 1, or day 2 when today is the 1st.
        int target = c.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        ViewGroup pager = (ViewGroup) pw.getContentView().findViewById(R.id.view_group_course_calendar);
        // StandIn is reset and the day answered again, so the request for the picked day gets
        // served.
        StandIn.reset();
        StandIn.answerOk(ORDER_LIST, day(course("34", "Boxing")));
        for (int i = 0; i < pager.getChildCount(); i++) {
            CalendarView month = (CalendarView) pager.getChildAt(i);
            List<CalendarBean> cells = month.getData();
            for (int j = 0; j < cells.size(); j++) {
                CalendarBean b = cells.get(j);
                // Only a cell with mothFlag 0 whose year, month and day match is clicked; Calendar
                // months start at 0, so the cell's month is compared with MONTH plus 1.
                if (b.mothFlag == 0 && b.year == c.get(Calendar.YEAR) && b.moth == c.get(Calendar.MONTH) + 1 && b.day == target) {
                    month.getChildAt(j).performClick();
                }
            }
        }
        OrderTestSupport.idle(400);
        // Picking a day closes the popup.
        assertFalse(pw.isShowing());
        c.set(Calendar.DAY_OF_MONTH, target);
        // The request is expected to carry the start of the picked day in seconds as weekdayTime.
        long picked = DateUtils.getDayStartTimeMillis(c.getTimeInMillis());
        StandIn.await(() -> sentDay(String.valueOf(picked / 1000)) && shownList(a).getCount() > 0);

        // share the shown day to WeChat
        ShareSDK.getPlatform(Wechat.NAME).setAccount(new HashMap<String, Object>());
        // The third child of the title bar opens the share dialog, and its WeChat entry is
        // expected to end with a "Shared" toast.
        right.getChildAt(2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lay_share_wechat).performClick();
        StandIn.await(() -> "Shared".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Whether a page asked for this day (the middle page asks for the picked one). */
    private static boolean sentDay(String seconds) throws Exception {
        // Scans every recorded request and skips any without a fields object.
        for (JSONObject r : StandIn.requests()) {
            JSONObject f = r.optJSONObject("fields");
            if (f != null && seconds.equals(f.optString("weekdayTime"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void managePageShowsBookingsAndOpensTheManageDetail() throws Exception {
        // The manage mode is opened as a Director.
        Session.signIn(ItemUser.RoleType.Director);
        StandIn.answerOk(MANAGE_LIST, day(course("44", "Spin")));
        Activity a = openList(false, "Spin");
        assertEquals("charge", StandIn.lastRequest(MANAGE_LIST).optString("type"));
        ListView lv = shownList(a);
        // The row shows the 20 places as "max 20" and the 3 bookings as "3".
        assertNotNull(Session.withText(lv.getChildAt(0), "max 20"));
        assertNotNull(Session.withText(lv.getChildAt(0), "3"));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent next = Session.nextStarted();
        assertEquals(ActivityGroupCourseManageDetail.class.getName(), next.getComponent().getClassName());
        // A tap in manage mode opens the manage detail with the coach id, 7, as an int extra.
        assertEquals(7, next.getIntExtra("intent_coach_id", 0));
    }

    @Test
    public void anErrorEnvelopeIsToastedAndTheEmptyPageShown() throws Exception {
        Session.signIn(ItemUser.RoleType.User);
        StandIn.answer(ORDER_LIST, 3, "club closed", null);
        // With a null title the list falls back to "Book a Class".
        ActivityGroupCourseList.redirectToActivityByOrder(OrderTestSupport.host(), null);
        Activity a = Session.openNext();
        OrderTestSupport.idle(300);
        StandIn.await(() -> "club closed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Book a Class", ((TitleView) a.findViewById(R.id.lay_title)).getTitle());
        // On the error envelope the shown list stays empty and the server's message is toasted.
        assertEquals(0, shownList(a).getCount());
    }

    @Test
    public void reminderSettingSwitchesOffAndPicksTheHours() throws Exception {
        Session.signIn(ItemUser.RoleType.User);
        StandIn.answerOk(ORDER_LIST, day(course("32", "Pilates")));
        Activity list = openList(true, "Pilates");
        // the alarm button of the title bar: back, calendar, alarm, share
        LinearLayout right = (LinearLayout) list.findViewById(R.id.lay_title_right);
        // Child 1 of the right area opens the reminder setting screen.
        right.getChildAt(1).performClick();
        Activity setting = Session.openNext();
        assertEquals(ActivityGroupCourseRemindSetting.class, setting.getClass());
        LinearLayout hours = (LinearLayout) setting.findViewById(R.id.lay_group_course_remind_setting_time_list);
        // The setting lists five advance times; the third item (index 2) sets 3 hours.
        assertEquals(5, hours.getChildCount());
        hours.getChildAt(2).findViewById(R.id.lay_group_course_remain_item).performClick();
        assertEquals(3, SPUtils.getInstance().getInt(ActivityGroupCourseRemindSetting.SCHEDULE_TABLE_REMIND_ADVANCE_HOUR, 1));
        View sw = setting.findViewById(R.id.iv_group_course_remind_setting_switch);
        assertTrue(sw.isSelected());
        // Clicking the selected switch turns reminders off in SPUtils.
        sw.performClick();
        assertFalse(SPUtils.getInstance().getBoolean(ActivityGroupCourseRemindSetting.SCHEDULE_TABLE_REMIND_SWITCH, true));

        // with reminders off the bell on a course only says so
        shownList(list).getChildAt(0).findViewById(R.id.iv_group_course_item_remind_setting).performClick();
        assertEquals("Turn on class reminders in the reminder settings first", ShadowToast.getTextOfLatestToast());
        // With reminders off the bell writes nothing, so the course key stays empty.
        assertEquals("", SPUtils.getInstance().getString("32&&group", ""));
    }

    @Test
    public void reminderServiceNotifiesOfTodaysBookedCourse() throws Exception {
        Session.signIn(ItemUser.RoleType.User);
        // Times in seconds. The saved course starts 20 s from now and ends an hour after that.
        int now = (int) (System.currentTimeMillis() / 1000);
        // the row's day (a week on) is the day the notification opens the list on
        int dayTime = (int) (DateUtils.getDayStartTimeMillis(System.currentTimeMillis() + 7 * 24 * 3600 * 1000L) / 1000);
        // Saves a booked course "33" of type group to the reminder database; its dayTime is the
        // start of the day a week on, in seconds.
        DBGroupCourseRemindUtils.getInstance().saveScheduleTableOrderedCourse("Yoga", "Lily", now + 20, now + 3620, dayTime, "33", "group");
        // The per-course key must hold "open" for this course to be reminded.
        SPUtils.getInstance().putString("33&&group", "open");
        // the signed-in app starts the reminders (My Plan's own reminder is not needed)
        HomeKit.openHome();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceGroupCourseRemind.class.getName(), started.getComponent().getClassName());
        ServiceGroupCourseRemind service = Robolectric.buildService(ServiceGroupCourseRemind.class, started).create().get();
        // onStartCommand is called directly, after create, so the reminder check runs.
        service.onStartCommand(started, 0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // the home screen's chat summary may be posted first: the reminder is the one naming the course
        Callable<Notification> reminder = () -> shadowOf(nm).getAllNotifications().stream()
                .filter(x -> String.valueOf(shadowOf(x).getContentText()).contains("Yoga")).findFirst().orElse(null);
        // Waits until a notification naming "Yoga" is posted; its text must also name the coach.
        StandIn.await(() -> reminder.call() != null);
        Notification n = reminder.call();
        assertTrue(shadowOf(n).getContentText().toString().contains("Lily"));
        // The notification opens the course list.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityGroupCourseList.class.getName(), open.getComponent().getClassName());
        // The service is destroyed before the list is opened from the notification.
        service.onDestroy();
        StandIn.answerOk(ORDER_LIST, day(course("33", "Yoga")));
        Session.open(open);
        OrderTestSupport.idle(300);
        StandIn.awaitRequest(ORDER_LIST);
        // The list opened from the notification asks for the saved day's weekdayTime, a week on
        // rather than today.
        assertTrue(StandIn.requests().stream().anyMatch(r -> r.optJSONObject("fields") != null
                && String.valueOf(dayTime).equals(r.optJSONObject("fields").optString("weekdayTime"))));
    }
}
