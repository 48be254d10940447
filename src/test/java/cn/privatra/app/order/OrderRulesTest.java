/*
 * Unit-checks the parsing and time rules behind the order screens, with no screen open beyond a
 * host activity used as context. Course details are built from GroupCourseOrderTest's JSON with
 * the status flags overridden, and course lists from GroupCourseListTest's course. A coach's day
 * is parsed into rows and time labels, and a schedule row is clipped to a table's range. The last
 * test goes through the course-reminder database, whose query answers through a callback, so it
 * idles before reading the result.
 */
package cn.privatra.app.order;

import static cn.privatra.app.order.OrderTestSupport.arr;
import static cn.privatra.app.order.OrderTestSupport.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.privatra.app.Session;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.order.model.ItemCoachOrder;
import cn.privatra.app.order.model.ItemCoachOrderTimeSchedule;
import cn.privatra.app.order.model.ItemCourseOrderPaySeatNumber;
import cn.privatra.app.order.model.ItemGroupCourse;
import cn.privatra.app.order.model.ItemGroupCourseOrderDetail;
import cn.privatra.app.order.model.ItemOrderCoach;
import cn.privatra.app.order.model.ItemOrderCoachTime;
import cn.privatra.app.order.model.ItemScheduleRow;
import cn.privatra.app.order.activity.ActivitySchedule;
import cn.privatra.app.order.util.DBGroupCourseRemindUtils;

/** The parsing and time rules the order module's screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    /**
     * Reuses the group-course detail, then overrides the server's `statusRight` and the course's
     * `isHasFeeCard`.
     */
    private static JSONObject detail(int subStatus, int statusRight, int isVip, int isHasFeeCard) throws Exception {
        JSONObject d = GroupCourseOrderTest.detail(isVip, subStatus);
        d.getJSONObject("subInfo").put("statusRight", statusRight);
        d.getJSONObject("syllabus").put("isHasFeeCard", isHasFeeCard);
        return d;
    }

    @Test
    public void courseDetailStatusFollowsTheServersOverrides() throws Exception {
        // The host activity serves only as the context the parsers need.
        Activity a = OrderTestSupport.host();
        // a full course cannot be booked, but a booking already made stays cancellable
        assertEquals(ItemGroupCourseOrderDetail.CourseStatus.HasFull, ItemGroupCourseOrderDetail.parseItem(detail(0, 4, 1, 1), a).status);
        // The same full course (`statusRight` 4) with an existing booking (`subStatus` 1) parses
        // as cancellable.
        assertEquals(ItemGroupCourseOrderDetail.CourseStatus.EnableCancelOrder, ItemGroupCourseOrderDetail.parseItem(detail(1, 4, 1, 1), a).status);
        // an ended course is ended whatever the booking said
        assertEquals(ItemGroupCourseOrderDetail.CourseStatus.HasEnd, ItemGroupCourseOrderDetail.parseItem(detail(1, 8, 1, 1), a).status);
        // `subStatus` 12 is not a recognised booking state, so the status is UnKnown.
        assertEquals(ItemGroupCourseOrderDetail.CourseStatus.UnKnown, ItemGroupCourseOrderDetail.parseItem(detail(12, 6, 1, 1), a).status);
        // buying is recommended to members without a fee card only
        assertTrue(ItemGroupCourseOrderDetail.parseItem(detail(0, 6, 1, 0), a).isShowRecommendBuy);
        // A non-member (`isVip` 0) without a fee card is not offered the purchase.
        assertFalse(ItemGroupCourseOrderDetail.parseItem(detail(0, 6, 0, 0), a).isShowRecommendBuy);
        // seat 2 is taken
        List<ItemCourseOrderPaySeatNumber> seats = ItemGroupCourseOrderDetail.parseItem(detail(0, 6, 1, 1), a).seatNumbers;
        // Seat index 1 is seat 2, listed in `disNum`; index 2 is seat 3 and stays selectable.
        assertEquals(ItemCourseOrderPaySeatNumber.NumberStatus.DisableChoose, seats.get(1).numberInitialStatus);
        assertEquals(ItemCourseOrderPaySeatNumber.NumberStatus.EnableChoose, seats.get(2).numberInitialStatus);
    }

    @Test
    public void courseListLabelsAndOddShapes() throws Exception {
        Activity a = OrderTestSupport.host();
        // `statusRight` 1 with `status` 6 parses as UnShow, and type "default" parses as a normal
        // course.
        ItemGroupCourse c = ItemGroupCourse.parseList(obj("syllabusesData", arr(GroupCourseListTest.course("1", "Yoga")
                .put("statusRight", 1).put("status", 6).put("type", "default"))), a).get(0);
        assertEquals(ItemGroupCourse.CourseStatus.UnShow, c.courseStatus);
        assertEquals(ItemGroupCourse.CourseType.NormalCourse, c.courseType);
        // booked first, then the open state, then the server's tags
        assertEquals("Booked", c.itemGroupCourseLabels.get(0).name);
        // The open-state label follows the booked label, and the course's tag "beginner" comes
        // last.
        assertEquals("Class confirmed", c.itemGroupCourseLabels.get(1).name);
        assertEquals("beginner", c.itemGroupCourseLabels.get(2).name);
        // A non-array `syllabusesData` and a missing one both give an empty list rather than an
        // error.
        assertEquals(0, ItemGroupCourse.parseList(obj("syllabusesData", "none"), a).size());
        assertEquals(0, ItemGroupCourse.parseList(obj(), a).size());
    }

    @Test
    public void coachDayIsPaddedWithHalfHoursAroundTheBookings() throws Exception {
        // The rows depend on who is signed in, since a booking by user 55 counts as another
        // member's.
        Session.signIn(ItemUser.RoleType.User);
        // Two days ahead, in seconds, so every slot lies in the future.
        long s = DateUtils.getTodayStartTimeMillis() / 1000 + 2 * 24 * 3600;
        JSONObject data = obj("periods", obj("from", s + 9 * 3600, "to", s + 12 * 3600), "counts", arr(),
                "coll", arr(obj("type", 1, "fromTime", s + 9 * 3600, "toTime", s + 9 * 3600 + 1800),
                        obj("type", 2, "fromTime", s + 10 * 3600, "toTime", s + 11 * 3600, "schedule", 1, "user", obj("userId", 55)),
                        // outside the club's hours: dropped
                        obj("type", 1, "fromTime", s + 12 * 3600, "toTime", s + 13 * 3600)));
        // The third entry starts at 12:00, when the club's hours end, so only two of the three
        // entries are kept.
        ItemCoachOrder order = ItemCoachOrder.parseItem(data);
        assertEquals(2, order.itemOrderInfo.size());
        // The data has no `shareInfo`, so no share is offered.
        assertFalse(order.isHasShareInfo);
        List<ItemOrderCoach> rows = ItemOrderCoach.parseList(order);
        int[] types = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            types[i] = rows.get(i).itemType;
        }
        // a half-hour rest, one free half hour, another member's booking, then 11:00, 11:30, 12:00
        assertEquals("[1, 0, 5, 0, 0, 0]", java.util.Arrays.toString(types));
        // the booking dialog offers the half hours of the day, the chosen one selected
        ItemCoachOrderTimeSchedule slots = ItemCoachOrderTimeSchedule.parseTimeData(1, rows, s);
        // Six half-hour options are offered for 09:00 to 12:00. Position 1, the free 09:30 slot,
        // is selected, so `selectedDate` is s + 32400 + 1800.
        assertEquals(6, slots.enableOrderTimeStrList.size());
        assertEquals(1, slots.selectedPosition);
        assertEquals(s + 9 * 3600 + 1800, slots.selectedDate);
    }

    @Test
    public void coachTimeAxisLabelsHalfHourEdges() throws Exception {
        ItemCoachOrder order = new ItemCoachOrder();
        long s = DateUtils.getTodayStartTimeMillis() / 1000;
        // Hours start at 09:30, off the hour, and end at 11:00.
        order.clubStartWorkTime = s + 9 * 3600 + 1800;
        order.clubEndWorkTime = s + 11 * 3600;
        List<ItemOrderCoachTime> times = ItemOrderCoachTime.parseList(order);
        // 09:30 leads as a half hour before 10:00, then 11:00
        assertEquals(2, times.size());
        // The leading half hour is typed 0. It carries 09:30 as `timeExtra` and 10:00 as its hour.
        assertEquals(0, times.get(0).timeType);
        assertEquals("09:30", times.get(0).timeExtra);
        assertEquals("10:00", times.get(0).time);
        assertEquals("11:00", times.get(1).time);
        // A span of only 600 seconds lists just its start and its end: 09:00 and 09:10.
        ItemCoachOrderTimeSchedule shortDay = ItemCoachOrderTimeSchedule.parseTodayTimeData(s + 9 * 3600, s + 9 * 3600 + 600);
        assertEquals(java.util.Arrays.asList("09:00", "09:10"), shortDay.enableOrderTimeStrList);
    }

    @Test
    public void scheduleRowsAreClippedTypedAndSnapped() throws Exception {
        long day = DateUtils.getTodayStartTimeMillis();
        // The row runs from 07:00 to 09:00, with `isOver` 1, `status` 1 and `schedule` 2. Its own
        // tags are "vip" and its user's tags are "x".
        JSONObject raw = obj("type", 0, "isOver", 1, "status", 1, "schedule", 2, "id", 3,
                "fromTime", day / 1000 + 7 * 3600, "toTime", day / 1000 + 9 * 3600, "tags", arr("vip"), "user", obj("tags", arr("x")));
        // The table runs from 08:00 to 20:00, in milliseconds.
        ItemScheduleRow row = ItemScheduleRow.parseRow(raw, day + 8 * 3600000L, day + 20 * 3600000L);
        // over wins over done and confirmed; the start is moved to the table's start
        assertEquals(ItemScheduleRow.Type.Over, row.type);
        // The start is moved from 07:00 to 08:00, leaving 08:00 to 09:00. That is one hour's
        // height, with no top margin because it begins at the table's top.
        assertEquals(day + 8 * 3600000L, row.startTime);
        assertEquals(ActivitySchedule.HEIGHT_ROW_ONE_HOUR, row.rowHeight);
        assertEquals(0, row.rowMarginTop);
        // The student's tags are taken from the row's tags, not from the user's.
        assertEquals(java.util.Collections.singletonList("vip"), row.student.tags);
        // heights turn back into durations rounded to five minutes
        int h = ActivitySchedule.HEIGHT_ROW_ONE_HOUR;
        // A height of 7/60 of an hour is seven minutes and rounds down to 5; 9/60 is nine minutes
        // and rounds up to 10.
        assertEquals(5 * 60000L, ItemScheduleRow.getDurationByHeight(h * 7 / 60));
        assertEquals(10 * 60000L, ItemScheduleRow.getDurationByHeight(h * 9 / 60));
        assertEquals(60 * 60000L, ItemScheduleRow.getDurationByHeight(ActivitySchedule.HEIGHT_ROW_ONE_HOUR));
    }

    @Test
    public void aNewNormalCourseAlreadyStartedIsRemindedNextWeek() throws Exception {
        // Times here are seconds held in an int.
        int now = (int) (System.currentTimeMillis() / 1000);
        DBGroupCourseRemindUtils db = DBGroupCourseRemindUtils.getInstance();
        // A normal course that started 600 seconds ago and ends 3000 seconds from now, saved under
        // rule "rule-1".
        db.saveScheduleTableOrderedCourse("Boxing", "Max", now - 600, now + 3000, now - 600, "rule-1", "curriculum");
        final List<ItemGroupCourse> found = new ArrayList<>();
        // The query looks one week (604800 s) later, from 700 s before that moment up to it. The
        // window contains the course's start moved forward by a week.
        db.getScheduleTableOrderedCourseInToDay(now + 604800 - 700, now + 604800, found::addAll);
        // The result arrives through the callback, so the test idles before reading the list.
        OrderTestSupport.idle(10);
        assertEquals(1, found.size());
        // The found course's start is the saved start plus one week, as a string of seconds.
        assertEquals(String.valueOf(now - 600 + 604800), found.get(0).startHourTime);
        assertEquals(ItemGroupCourse.CourseType.NormalCourse, found.get(0).courseType);
        // Removes the saved rule so the row does not stay behind in the database.
        db.cancelScheduleTableOrderedCourse("rule-1");
    }
}
