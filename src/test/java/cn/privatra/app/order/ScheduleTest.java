/*
 * Drives the coach's schedule screens end to end through Robolectric, with StandIn answering each
 * backend path and recording what was sent. Each test signs in, answers the day or week path,
 * opens the schedule and waits for the shown day page to list Ann, then taps rows by turning a
 * time of day into a pixel offset. Screens started for a result are opened by hand from the intent
 * the shadow captured, and their result is fed back with receiveResult. Expected times are built
 * from today's midnight in milliseconds and compared with the seconds the requests carry.
 */
package cn.privatra.app.order;

import static cn.privatra.app.order.OrderTestSupport.arr;
import static cn.privatra.app.order.OrderTestSupport.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.club.model.ItemCoach;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.view.WheelView;
import cn.privatra.app.order.activity.ActivitySchedule;
import cn.privatra.app.order.activity.ActivityScheduleAdd;
import cn.privatra.app.order.activity.ActivityScheduleAddChooseMember;
import cn.privatra.app.order.activity.ActivityScheduleAddRest;
import cn.privatra.app.order.activity.ActivityScheduleEdit;
import cn.privatra.app.order.activity.ActivityScheduleEditRemark;
import cn.privatra.app.order.adapter.AdapterScheduleDays;
import cn.privatra.app.order.fragment.FragmentScheduleDays;
import cn.privatra.app.order.model.ItemScheduleVipUser;
import cn.privatra.app.order.view.schedulescrollview.ScheduleDayRowScrollView;

/** The coach's schedule (day and week views) and its add, choose-member, rest, edit and remark screens. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Backend paths for the day and week schedule; answers and checks match requests by these
     * suffixes.
     */
    private static final String DAY = "app/club/coache/get-day-schedule";
    private static final String WEEK = "app/club/coache/get-week-schedule";
    /**
     * One hour in milliseconds; requests carry seconds, so times built from it are divided by 1000
     * before comparing.
     */
    private static final long HOUR = 3600L * 1000L;
    private long today;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.Coach);
        // Today's midnight in milliseconds; every expected time below is an offset from it, so the
        // checks do not depend on the hour the test runs.
        today = DateUtils.getTodayStartTimeMillis();
    }

    /** Ann's session 10:00-11:00 awaiting confirmation and a rest 12:00-13:00. */
    static JSONArray rows(long day) throws Exception {
        // Seconds, as the rows carry them: for a day starting at s, s + 10 * 3600 makes fromTime
        // 10:00 and s + 11 * 3600 toTime 11:00. The first row, id 70, is the session the edit
        // tests act on; the rest row starts at 12:00, leaving 11:00-12:00 free for the add test.
        long s = day / 1000;
        return arr(obj("type", 0, "isOver", 0, "status", 0, "schedule", 1, "id", 70, "coachId", 3, "coachUserId", 30,
                        "fromTime", s + 10 * 3600, "toTime", s + 11 * 3600, "remark", "",
                        "user", obj("id", 1012, "vipUserId", 12, "realname", "Ann", "phone", "13811112222"),
                        "perTrainerCard", obj("id", 5, "title", "10 PT", "counts", 10, "usedCounts", 2), "tags", arr("new")),
                obj("type", 1, "fromTime", s + 12 * 3600, "toTime", s + 13 * 3600));
    }

    private void answerDay() throws Exception {
        // Today's midnight in seconds, the unit every time in this answer uses.
        long s = today / 1000;
        // open all day: the stand-in gives the same answer to all three day pages, and a whole day is the
        // range the pages fall back to for another day's hours
        StandIn.answerOk(DAY, obj("periods", obj("from", s, "to", s + 24 * 3600), "coll", rows(today),
                "subList", arr(obj("time", s, "count", 1))));
    }

    private Activity openSchedule() throws Exception {
        // The answer is set before the screen opens so its first loads find it.
        answerDay();
        ActivitySchedule.redirectToActivity(OrderTestSupport.host());
        Activity a = Session.openNext();
        // Lets the pager settle on its middle page before waiting for the rows.
        OrderTestSupport.idle(600);
        // Waits until the middle day page lists Ann, so every test starts with today's rows drawn.
        StandIn.await(() -> Session.withText(shownDayRows(a), "Ann") != null);
        return a;
    }

    /**
     * Finds the day fragment and returns the row view of its pager's page 1, the middle of the
     * three day pages; returns null when no day fragment is attached.
     */
    private static ScheduleDayRowScrollView shownDayRows(Activity a) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentScheduleDays) {
                ViewPager vp = (ViewPager) f.getView().findViewById(R.id.vp_schedule_days);
                return (ScheduleDayRowScrollView) ((AdapterScheduleDays) vp.getAdapter()).getItem(1).getView()
                        .findViewById(R.id.sv_schedule_day_rows);
            }
        }
        return null;
    }

    /** A tap on the day's rows at the given time of day (the rows start at 00:00), scrolled into view first. */
    private static void tapAt(ScheduleDayRowScrollView rows, long timeOfDay) {
        // Maps time to pixels: 11 hours gives 11 * HEIGHT_ROW_ONE_HOUR, and 10:30 gives 10.5 rows'
        // worth, truncated to int after the long division.
        int offset = (int) (timeOfDay * ActivitySchedule.HEIGHT_ROW_ONE_HOUR / HOUR);
        // Scrolls so the target sits one row below the top edge, keeping it inside the visible
        // part of the view.
        rows.scrollTo(0, offset - ActivitySchedule.HEIGHT_ROW_ONE_HOUR);
        OrderTestSupport.idle(50);
        Rect r = new Rect();
        rows.getGlobalVisibleRect(r);
        // Turns the content offset into a screen point: view top plus padding plus offset minus
        // scroll, which after the scroll above is top + padding + HEIGHT_ROW_ONE_HOUR; x is 5 px
        // in from the left edge.
        rows.onItemClick(r.left + 5, r.top + rows.getPaddingTop() + offset - rows.getScrollY());
    }

    @Test
    public void coachSeesTheDayAndSwitchesToTheWeek() throws Exception {
        Activity a = openSchedule();
        // Today's midnight in seconds must be among the day requests sent.
        assertTrue(sent(DAY, "time", String.valueOf(today / 1000)));
        assertEquals("To confirm (1)", ((TextView) a.findViewById(R.id.tv_schedule_title_confirming_list)).getText().toString());
        assertTrue(Session.texts(shownDayRows(a)).contains("10:00-11:00"));

        // The week answer holds seven day lists indexed from the week's first day; only index 2
        // has rows, dated two days after weekStart so their times fall on that day.
        long weekStart = DateUtils.getCurrentWeekStartTime();
        JSONArray days = new JSONArray();
        for (int i = 0; i < 7; i++) {
            days.put(i == 2 ? rows(weekStart + 2 * 24 * HOUR) : arr());
        }
        // Start of the week's last day in seconds; the answer's period covers that one day.
        long last = weekStart / 1000 + 6 * 24 * 3600;
        StandIn.answerOk(WEEK, obj("periods", obj("from", last, "to", last + 24 * 3600), "coll", days, "subList", arr()));
        a.findViewById(R.id.tv_schedule_switch_week).performClick();
        OrderTestSupport.idle(600);
        // The whole week content is searched, since Ann appears only on the third day.
        StandIn.await(() -> Session.texts(a.findViewById(R.id.lay_schedule_content)).contains("Ann"));
        // The week request carries the first day of the week, not today.
        assertTrue(sent(WEEK, "time", String.valueOf(weekStart / 1000)));
        assertEquals("This Week", ((TextView) a.findViewById(R.id.tv_schedule_today)).getText().toString());
        assertTrue(a.findViewById(R.id.tv_schedule_switch_week).isSelected());
    }

    /** Whether any request to the path sent the field with this value (the pages load together). */
    private static boolean sent(String path, String field, String value) throws Exception {
        // Each recorded request has a path and a fields object; requests without fields are
        // skipped, and optString also turns a numeric field into its text before the comparison.
        for (JSONObject r : StandIn.requests()) {
            JSONObject f = r.optJSONObject("fields");
            if (r.optString("path").endsWith(path) && f != null && value.equals(f.optString(field))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTapOnAFreeTimeAddsASessionForAPickedStudent() throws Exception {
        Activity a = openSchedule();
        tapAt(shownDayRows(a), 11 * HOUR);
        OrderTestSupport.idle(400);
        Activity add = Session.openNext();
        assertEquals(ActivityScheduleAdd.class, add.getClass());
        // Confirm stays disabled until a student is picked.
        assertTrue(!add.findViewById(R.id.tv_schedule_add_confirm).isEnabled());

        // The picker first lists the coach's members, then a search replaces them; Bob's id (13)
        // and vipUserId (1013) differ, so the sent value shows which one the add request uses.
        StandIn.answerOk("app/club/coache/get-coach-vip-user-list", obj("list", arr(obj("id", 1012, "vipUserId", 12, "realname", "Ann"))));
        StandIn.answerOk("app/club/coache/search-vip-user", obj("list", arr(obj("id", 13, "vipUserId", 1013, "realname", "Bob"))));
        add.findViewById(R.id.lay_schedule_add_student).performClick();
        // The picker is started for a result, so the test opens it from the captured intent and
        // later feeds its result back itself.
        Intent pickIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        Activity pick = Session.open(pickIntent);
        assertEquals(ActivityScheduleAddChooseMember.class, pick.getClass());
        ListView list = (ListView) pick.findViewById(R.id.lv_members_search);
        // Waits for the first load to fill the list with member items before searching.
        StandIn.await(() -> list.getCount() > 0 && list.getItemAtPosition(0) instanceof ItemScheduleVipUser);
        pick.findViewById(R.id.ry_init_search_status).performClick();
        ((EditText) pick.findViewById(R.id.et_search)).setText("Bo");
        // The typed text is sent as realname in the search request.
        assertEquals("Bo", StandIn.awaitRequest("app/club/coache/search-vip-user").getString("realname"));
        StandIn.await(() -> "Bob".equals(((ItemScheduleVipUser) list.getItemAtPosition(0)).realName));
        // Picking a row finishes the picker with the member in its result intent.
        list.performItemClick(null, 0, 0);
        assertTrue(pick.isFinishing());
        shadowOf(add).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        assertEquals("Bob", ((TextView) add.findViewById(R.id.tv_schedule_add_student)).getText().toString());

        StandIn.answerOk("app/club/coache/add-schedule", null);
        add.findViewById(R.id.tv_schedule_add_confirm).performClick();
        JSONObject sent = StandIn.awaitRequest("app/club/coache/add-schedule");
        // The add request carries Bob's id, 13, under vipUserId, not his vipUserId field of 1013.
        assertEquals("13", sent.getString("vipUserId"));
        // The session starts at the tapped hour: (today + 11 h) / 1000 seconds.
        assertEquals(String.valueOf((today + 11 * HOUR) / 1000), sent.getString("dayFromTime"));
        StandIn.await(add::isFinishing);
    }

    @Test
    public void aRefusedNextPageOfMembersLetsTheFooterBeTappedAgain() throws Exception {
        // Twenty members fill a whole page, which makes the list add a paging footer below them.
        JSONArray members = new JSONArray();
        for (int i = 0; i < 20; i++) {
            members.put(obj("id", 100 + i, "vipUserId", 200 + i, "realname", "Member " + i));
        }
        StandIn.answerOk("app/club/coache/get-coach-vip-user-list", obj("list", members));
        Activity host = OrderTestSupport.host();
        ActivityScheduleAddChooseMember.redirectToActivityForResult(host, 1);
        Activity pick = Session.open(shadowOf(host).getNextStartedActivityForResult().intent);
        ListView list = (ListView) pick.findViewById(R.id.lv_members_search);
        StandIn.await(() -> list.getCount() == 21); // 20 members and the paging footer
        StandIn.reset();
        // After reset, the next page of members is answered with code 3, message busy and no data.
        StandIn.answer("app/club/coache/get-coach-vip-user-list", 3, "busy", null);
        // Row 20 is the footer, after the members at 0 to 19; the parent of its "more" label is
        // the part that takes the tap.
        View footer = list.getAdapter().getView(20, null, list);
        ((View) Session.withText(footer, pick.getString(R.string.txt_footer_list_view_more)).getParent()).performClick();
        // The next page starts after the twenty rows already shown.
        assertEquals("20", StandIn.awaitRequest("app/club/coache/get-coach-vip-user-list").getString("start"));
        // The failed load turns the footer to its error text, from which the page can be asked for
        // again.
        assertTrue(Session.texts(footer).contains(pick.getString(R.string.txt_footer_list_view_error)));
    }

    @Test
    public void aTapOnASessionOpensItForConfirmingAndRemarks() throws Exception {
        Activity a = openSchedule();
        // 10:30 is inside Ann's 10:00-11:00 session, so the tap opens her session for editing.
        tapAt(shownDayRows(a), 10 * HOUR + HOUR / 2);
        Activity edit = Session.openNext();
        assertEquals(ActivityScheduleEdit.class, edit.getClass());
        // Name, status text, card title and tag of the session all show; the list of texts is the
        // failure message.
        assertTrue(Session.texts(edit.getWindow().getDecorView()).toString(), Session.texts(edit.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Ann", "To confirm", "10 PT", "new")));

        // the remark screen returns the new text
        edit.findViewById(R.id.lay_schedule_edit_remark).performClick();
        Intent remarkIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        Activity remark = Session.open(remarkIntent);
        assertEquals(ActivityScheduleEditRemark.class, remark.getClass());
        ((EditText) remark.findViewById(R.id.et_schedule_edit_remark)).setText("Bring shoes");
        StandIn.answerOk("app/club/coache/scheduleAddRemark", null);
        ((android.view.ViewGroup) remark.findViewById(R.id.lay_title_right)).getChildAt(0).performClick();
        JSONObject sentRemark = StandIn.awaitRequest("app/club/coache/scheduleAddRemark");
        // scheduleId is the row's id, 70.
        assertEquals("70", sentRemark.getString("scheduleId"));
        assertEquals("Bring shoes", sentRemark.getString("remark"));
        StandIn.await(remark::isFinishing);
        // Hands the remark screen's result back to the edit screen, which then shows the new
        // remark.
        shadowOf(edit).receiveResult(remarkIntent, Activity.RESULT_OK, shadowOf(remark).getResultIntent());
        assertEquals("Bring shoes", ((TextView) edit.findViewById(R.id.tv_schedule_edit_remark)).getText().toString());

        StandIn.answerOk("app/club/coache/confirm-schedule", null);
        edit.findViewById(R.id.tv_schedule_edit_confirm).performClick();
        assertEquals("70", StandIn.awaitRequest("app/club/coache/confirm-schedule").getString("scheduleId"));
        StandIn.await(edit::isFinishing);
    }

    @Test
    public void aSessionIsMovedWithTheTimePickerOrCancelled() throws Exception {
        Activity a = openSchedule();
        tapAt(shownDayRows(a), 10 * HOUR + HOUR / 2);
        Activity edit = Session.openNext();
        edit.findViewById(R.id.lay_schedule_edit_time).performClick();
        // The time picker is a dialog, found as the latest one shown.
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        // one hour later
        ((WheelView) picker.findViewById(R.id.wv_schedule_edit_time_picker_hour)).setSeletion(11);
        // The update is answered with the session row itself.
        StandIn.answerOk("app/club/coache/coach-update-schedule", rows(today).getJSONObject(0));
        picker.findViewById(R.id.tv_schedule_edit_time_picker_confirm).performClick();
        JSONObject moved = StandIn.awaitRequest("app/club/coache/coach-update-schedule");
        // Hour index 11 moves the start to 11:00 of the same day.
        assertEquals(String.valueOf((today + 11 * HOUR) / 1000), moved.getString("dayFromTime"));
        StandIn.await(edit::isFinishing);

        // The same intent opens the session again for the cancel path, since the first edit screen
        // has finished.
        Activity again = Session.open(edit.getIntent());
        StandIn.answerOk("app/club/coache/cancel-schedule", null);
        again.findViewById(R.id.tv_schedule_edit_cancel).performClick();
        // Cancelling asks for confirmation in a dialog before the request is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals("70", StandIn.awaitRequest("app/club/coache/cancel-schedule").getString("scheduleId"));
        StandIn.await(again::isFinishing);
    }

    @Test
    public void restIsAddedForAWholeDayOrForHours() throws Exception {
        Activity a = openSchedule();
        a.findViewById(R.id.tv_schedule_add_rest).performClick();
        Activity rest = Session.openNext();
        assertEquals(ActivityScheduleAddRest.class, rest.getClass());
        android.view.ViewGroup right = (android.view.ViewGroup) rest.findViewById(R.id.lay_title_right);
        StandIn.answerOk("app/club/coache/add-all-day-rest", null);
        ((WheelView) rest.findViewById(R.id.wv_schedule_add_rest_day_on)).setSeletion(1);
        right.getChildAt(0).performClick();
        // Index 1 on the whole-day wheel is the day after today, sent as tomorrow's midnight:
        // (today + 24 h) / 1000.
        assertEquals(String.valueOf((today + 24 * HOUR) / 1000), StandIn.awaitRequest("app/club/coache/add-all-day-rest").getString("dayFromTime"));
        StandIn.await(rest::isFinishing);

        // The same intent reopens the rest screen for the part-day case after the first one
        // finished.
        Activity rest2 = Session.open(rest.getIntent());
        // The switch turns to part-day mode and shows its start-time and duration wheels.
        rest2.findViewById(R.id.iv_schedule_add_rest_day_switch).performClick();
        assertEquals(View.VISIBLE, rest2.findViewById(R.id.lay_schedule_add_rest_day_off).getVisibility());
        ((WheelView) rest2.findViewById(R.id.wv_schedule_add_rest_day_off_start_time)).setSeletion(17);
        ((WheelView) rest2.findViewById(R.id.wv_schedule_add_rest_day_off_duration)).setSeletion(2);
        StandIn.answerOk("app/club/coache/add-rest", null);
        ((android.view.ViewGroup) rest2.findViewById(R.id.lay_title_right)).getChildAt(0).performClick();
        JSONObject sent = StandIn.awaitRequest("app/club/coache/add-rest");
        // Start index 17 is sent as 08:30, that is 17 * HOUR / 2 after midnight, and duration
        // index 2 as 7200 seconds, two hours.
        assertEquals(String.valueOf((today + 17 * HOUR / 2) / 1000), sent.getString("dayFromTime"));
        assertEquals("7200", sent.getString("durationTime"));
    }

    @Test
    public void aPartDayRestIsSentForTheDateOfItsOwnWheel() throws Exception {
        // Opened straight from a plain host, since only the rest screen is under test here.
        ActivityScheduleAddRest.redirectToActivity(OrderTestSupport.host());
        Activity rest = Session.openNext();
        ((WheelView) rest.findViewById(R.id.wv_schedule_add_rest_day_on)).setSeletion(3); // then changed to part-day
        // Switching after moving the whole-day wheel to index 3 shows whether the part-day request
        // reads that wheel.
        rest.findViewById(R.id.iv_schedule_add_rest_day_switch).performClick();
        ((WheelView) rest.findViewById(R.id.wv_schedule_add_rest_day_off_start_time)).setSeletion(17);
        ((WheelView) rest.findViewById(R.id.wv_schedule_add_rest_day_off_duration)).setSeletion(2);
        StandIn.answerOk("app/club/coache/add-rest", null);
        ((android.view.ViewGroup) rest.findViewById(R.id.lay_title_right)).getChildAt(0).performClick();
        // the part-day date wheel still shows today
        assertEquals(String.valueOf((today + 17 * HOUR / 2) / 1000), StandIn.awaitRequest("app/club/coache/add-rest").getString("dayFromTime"));
    }

    @Test
    public void aDirectorSeesACoachsWeekWithoutEditing() throws Exception {
        // Signing in again as a director replaces the coach sign-in from setUp.
        Session.signIn(ItemUser.RoleType.Director);
        // An empty week: no days and a zero period.
        StandIn.answerOk(WEEK, obj("periods", obj("from", 0, "to", 0), "coll", arr(), "subList", arr()));
        ItemCoach coach = new ItemCoach();
        coach.id = 3;
        // Only the coach's id is set; it is the coachId the week request carries.
        ActivitySchedule.redirectToActivityByDirector(OrderTestSupport.host(), coach);
        Activity a = Session.openNext();
        OrderTestSupport.idle(600);
        assertEquals("3", StandIn.awaitRequest(WEEK).getString("coachId"));
        // A director cannot add rest, so that action is hidden while keeping its space.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tv_schedule_add_rest).getVisibility());
        // The director's view opens in week mode.
        assertTrue(a.findViewById(R.id.tv_schedule_switch_week).isSelected());
    }
}
