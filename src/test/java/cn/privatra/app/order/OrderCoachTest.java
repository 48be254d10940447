/*
 * Tests the member's coach-booking screen and the coach's form for booking a member. In the
 * member's screen, a date column picks a day and each day is a fragment showing the coach's
 * bookable slots beside a time axis. `bookList` builds the server's answer for one day.
 * `openCoach` opens the screen for one coach, and `shownDay` returns the visible day page. The
 * coach's form is opened with a member and a precomputed time schedule; the test checks the
 * request it sends and that the form then finishes.
 */
package cn.privatra.app.order;

import static cn.privatra.app.order.OrderTestSupport.arr;
import static cn.privatra.app.order.OrderTestSupport.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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
import cn.privatra.app.order.activity.ActivityOrderCoach;
import cn.privatra.app.order.activity.ActivityOrderCoachAddMember;
import cn.privatra.app.order.fragment.FragmentOrderCoach;
import cn.privatra.app.order.model.ItemCoachOrderTimeSchedule;
import cn.privatra.app.order.model.ItemScheduleVipUser;

/** The member's coach booking (one day per fragment) and the coach's booking for a member. */
@RunWith(RobolectricTestRunner.class)
public class OrderCoachTest {
    /**
     * `DAY` is one day in milliseconds, used to step from the start of today.
     */
    private static final String BOOK_LIST = "app/club/coache/get-coach-book-list";
    private static final long DAY = 24L * 3600L * 1000L;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
    }

    /** 09:00 to 12:00 of the day, one booking of the signed-in user at 10:00; rest days as given. */
    static JSONObject bookList(long dayStart, boolean todayRest) throws Exception {
        // The server's times are in seconds, so the day start is converted once.
        long s = dayStart / 1000;
        JSONArray counts = new JSONArray();
        // Seven status entries, one per day of the date column. With `todayRest`, only the first
        // day has coach status 0.
        for (int i = 0; i < 7; i++) {
            counts.put(obj("isTodoSchedule", 0, "currentDayCoachStatus", i == 0 && todayRest ? 0 : 1));
        }
        // Opening hours run from 09:00 to 12:00 in seconds after the day start. The one booking,
        // type 2, runs from 10:00 to 11:00. `shareInfo` is present, so the title's share button is
        // shown.
        return obj("periods", obj("from", s + 9 * 3600, "to", s + 12 * 3600), "counts", counts,
                "coll", arr(obj("type", 2, "id", 50, "coachId", 3, "coachUserId", 30, "fromTime", s + 10 * 3600,
                        "toTime", s + 11 * 3600, "status", 0, "schedule", 1, "user", obj("userId", 1001, "nickname", "Tester"))),
                "shareInfo", obj("title", "Coach Amy", "shareUrl", "http://x/coach"));
    }

    /**
     * The coach's id 3 is what the book-list and booking requests send as `coachId`.
     */
    private Activity openCoach() throws Exception {
        ItemCoach coach = new ItemCoach();
        coach.id = 3;
        coach.userId = 30;
        coach.nickname = "Amy";
        coach.goodAt = "Strength";
        coach.phone = "13700000000";
        ActivityOrderCoach.redirectToActivity(OrderTestSupport.host(), coach);
        return Session.openNext();
    }

    /**
     * Casts the first visible fragment, so it throws if another fragment type is on top.
     */
    private static FragmentOrderCoach shownDay(Activity a) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                return (FragmentOrderCoach) f;
            }
        }
        return null;
    }

    @Test
    public void memberBooksAFreeHalfHourOnAnotherDay() throws Exception {
        // The start of the day two days after today, in milliseconds.
        long day2 = DateUtils.getTodayStartTimeMillis() + 2 * DAY;
        StandIn.answerOk(BOOK_LIST, bookList(day2, false));
        Activity a = openCoach();
        StandIn.await(() -> StandIn.lastRequest(BOOK_LIST) != null);
        assertEquals("3", StandIn.lastRequest(BOOK_LIST).getString("coachId"));
        // the third day of the date column: rows and dividers alternate
        ViewGroup dates = (ViewGroup) a.findViewById(R.id.lay_order_coach_date_view);
        ((ViewGroup) dates.getChildAt(4)).getChildAt(0).performClick();
        // Lets the day switch happen before the page is read.
        OrderTestSupport.idle(50);
        View page = shownDay(a).getView();
        RecyclerView slots = (RecyclerView) page.findViewById(R.id.rv_order_coach_content);
        RecyclerView times = (RecyclerView) page.findViewById(R.id.rv_order_coach_time);
        // 09:00, 09:30, the own booking 10:00-11:00, then 11:00, 11:30 and 12:00
        StandIn.await(() -> slots.getAdapter().getItemCount() == 6);
        OrderTestSupport.idle(100);
        // Each day is requested by its start in seconds, `day2 / 1000`.
        assertEquals(String.valueOf(day2 / 1000), StandIn.lastRequest(BOOK_LIST).getString("time"));
        // Four axis labels cover 09:00 to 12:00: one per whole hour, end included.
        assertEquals(4, times.getAdapter().getItemCount());
        // The nickname of the booking's user appears in its slot.
        assertTrue(Session.texts(page).contains("Tester"));
        // The share button is visible only because the answer carried `shareInfo`.
        assertEquals(View.VISIBLE, ((ViewGroup) a.findViewById(R.id.lay_title_right)).getChildAt(0).getVisibility());

        StandIn.answerOk("app/club/coache/book", null);
        // Slot 0 is the free 09:00 half hour. Tapping it opens a confirm dialog, and the booking
        // is sent only on confirming.
        slots.getLayoutManager().findViewByPosition(0).findViewById(R.id.all_item).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        JSONObject sent = StandIn.awaitRequest("app/club/coache/book");
        assertEquals("3", sent.getString("coachId"));
        assertEquals("13800000000", sent.getString("phone"));
        // The start is sent in seconds: the day start plus 9 × 3600 = 32400 for 09:00.
        assertEquals(String.valueOf(day2 / 1000 + 9 * 3600), sent.getString("dayFromTime"));
        // the day is shown again and so reloaded
        StandIn.await(() -> StandIn.requests().get(StandIn.requests().size() - 1).optString("path").endsWith(BOOK_LIST));
    }

    @Test
    public void aRestDayWithoutOwnBookingShowsTheEmptyPage() throws Exception {
        // Today is a rest day (coach status 0), and today's page is the one shown first.
        StandIn.answerOk(BOOK_LIST, bookList(DateUtils.getTodayStartTimeMillis(), true));
        Activity a = openCoach();
        StandIn.await(() -> shownDay(a) != null && shownDay(a).getView() != null
                && shownDay(a).getView().findViewById(R.id.lay_order_coach_day_empty).getVisibility() == View.VISIBLE);
        assertTrue(Session.texts(shownDay(a).getView()).contains("The coach is off this day"));
    }

    @Test
    public void coachBooksASessionForAMember() throws Exception {
        // The add-member form is the coach's screen, so the test signs in as Coach.
        Session.signIn(ItemUser.RoleType.Coach);
        ItemScheduleVipUser member = new ItemScheduleVipUser();
        member.realName = "Ann";
        member.vipUserId = 12;
        member.id = 1012;
        // Today's start in seconds; the schedule below spans 09:00 to 21:00.
        long dayStart = DateUtils.getTodayStartTimeMillis() / 1000;
        // as the member detail header builds it from the club's opening hours
        ItemCoachOrderTimeSchedule times = ItemCoachOrderTimeSchedule.parseTodayTimeData(dayStart + 9 * 3600, dayStart + 21 * 3600);
        // Started from `appHost` rather than `host`.
        ActivityOrderCoachAddMember.redirectToActivity(OrderTestSupport.appHost(), member, times);
        Activity a = Session.openNext();
        assertEquals("Ann", ((TextView) a.findViewById(R.id.tv_order_coach_add_member_name)).getText().toString());
        // A member with no earlier sessions shows this fallback text.
        assertEquals("No sessions yet", ((TextView) a.findViewById(R.id.tv_order_coach_add_member_latest_course)).getText().toString());

        StandIn.answerOk("app/club/coache/add-schedule", null);
        a.findViewById(R.id.tv_order_coach_add_member_confirm).performClick();
        JSONObject sent = StandIn.awaitRequest("app/club/coache/add-schedule");
        assertEquals("Ann", sent.getString("realname"));
        assertEquals("12", sent.getString("vipUserId"));
        // The expected start is rebuilt from today's date, the slot string the schedule has
        // preselected, and ":00". It is then parsed to milliseconds and divided to seconds, so the
        // test follows whichever slot `parseTodayTimeData` picks.
        String start = DateUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd") + " "
                + times.enableOrderTimeStrList.get(times.selectedPosition) + ":00";
        assertEquals(String.valueOf(DateUtils.stingIntoTimestamp(start) / 1000), sent.getString("dayFromTime"));
        // The form finishes itself once the booking succeeds.
        StandIn.await(a::isFinishing);
    }
}
