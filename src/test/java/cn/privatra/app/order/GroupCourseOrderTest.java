/*
 * Drives the group-course screens under Robolectric: the course detail, the four-page booking
 * activity, cancelling a booking, and the coach's manage detail. StandIn answers the app's server
 * paths and records what is sent. Session signs in and hands back the activities and intents the
 * app starts. Each test scripts an answer before the click that sends that request, then waits on
 * StandIn for the request or the resulting view, and asserts both what was sent and what is shown.
 * The `syllabus` and `detail` builders are reused by OrderRulesTest. `shown` finds the booking
 * page on top, because that activity switches pages by hiding fragments rather than replacing
 * them.
 */
package cn.privatra.app.order;

import static cn.privatra.app.order.OrderTestSupport.arr;
import static cn.privatra.app.order.OrderTestSupport.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.crm.activity.ActivityManageMemberDetail;
import cn.privatra.app.order.activity.ActivityGroupCourseManageDetail;
import cn.privatra.app.order.activity.ActivityGroupCourseOrder;
import cn.privatra.app.order.activity.ActivityGroupCourseOrderDetail;
import cn.privatra.app.order.fragment.FragmentGroupCourseOrderNotMember;
import cn.privatra.app.order.fragment.FragmentGroupCourseOrderPay;
import cn.privatra.app.order.fragment.FragmentGroupCourseOrderPayResultFail;
import cn.privatra.app.order.fragment.FragmentGroupCourseOrderPayResultSuccess;

/** A group course's detail, its manage detail, and booking it (the four fragments of ActivityGroupCourseOrder). */
@RunWith(RobolectricTestRunner.class)
public class GroupCourseOrderTest {
    /**
     * Server paths for the course detail, the card list, the booking and the manage detail;
     * StandIn keys both its answers and its recorded requests by these exact strings.
     */
    private static final String DETAIL = "app/club/syllabuses/getSyllabusGroupInfo";
    private static final String CARDS = "app/club/syllabuses/getSubscribeCardList";
    private static final String SUBSCRIBE = "app/club/syllabuses/newSubscribe";
    private static final String MANAGE = "app/club/coache/getNewSyllabusGroupOneInfo";

    /**
     * Every test starts StandIn and signs in as a plain user; the manage-detail tests sign in
     * again as Coach.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
    }

    /**
     * The course starts 7200 seconds after the current time, so it is always upcoming whenever the
     * suite runs. Only `isVip` varies here; every other flag is fixed, so tests that need another
     * shape edit the returned object.
     */
    static JSONObject syllabus(int isVip, int subStatus) throws Exception {
        return obj("image", "", "id", "31", "groupId", 5, "title", "Yoga", "duration", 60, "coach", "Lily",
                "courseType", 1, "content", "Stretch and breathe", "isNeedDeduct", 1, "isVip", isVip, "isVipUserSub", 0,
                "isSelectNum", 1, "startTimeStamp", System.currentTimeMillis() / 1000 + 7200, "isHasFeeCard", 1,
                "isAllowCancelSub", 0, "classType", 0, "tags", arr("beginner"), "weekname", "Mon", "dayTime", "2026-12-14",
                "startTime", "09:00", "endTime", "10:00", "place", "Room 1");
    }

    /**
     * `subStatus` goes into `subInfo` and `statusRight` is fixed at 6. The classroom lists seats
     * 1, 2 and 3 with 2 in `disNum`, which the pay page shows as a seat that cannot be picked. The
     * club object supplies the club id sent with a booking and the club name in the non-member
     * prompt.
     */
    static JSONObject detail(int isVip, int subStatus) throws Exception {
        return obj("syllabus", syllabus(isVip, subStatus),
                "subInfo", obj("openGroupDesc", "2 more needed", "subDesc", "3 of 20 booked", "selfCancelTime", 30,
                        "subTime", "", "subStatus", subStatus, "statusRight", 6),
                "contentUrl", "http://x/more", "shareUrl", "http://x/share", "club", obj("clubName", "Club One", "clubId", 1),
                "cardList", arr(), "classroom", obj("number", arr(1, 2, 3), "disNum", arr(2)));
    }

    /**
     * The caller must answer DETAIL first. The wait ends only when the title view has text, which
     * means the answer has been applied to the screen.
     */
    private Activity openDetail() throws Exception {
        ActivityGroupCourseOrderDetail.redirectToActivity(OrderTestSupport.host(), "Yoga", "31");
        Activity a = Session.openNext();
        StandIn.await(() -> ((TextView) a.findViewById(R.id.tv_group_course_order_detail_course_title)).length() > 0);
        return a;
    }

    /**
     * Returns the first fragment that is not hidden, in the order the manager lists them, or null
     * if all are hidden. It is correct only while exactly one page is visible.
     */
    private static Fragment shown(Activity a) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void memberBooksWithACardAndASeat() throws Exception {
        // Member (`isVip` 1) with no booking (`subStatus` 0), which the detail shows as "Book
        // now".
        StandIn.answerOk(DETAIL, detail(1, 0));
        Activity detail = openDetail();
        // The course id given to `redirectToActivity` reaches the server as `syllabusId`.
        assertEquals("31", StandIn.lastRequest(DETAIL).getString("syllabusId"));
        List<String> shown = Session.texts(detail.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Room 1") && shown.contains("3 of 20 booked") && shown.contains("Stretch and breathe"));
        TextView status = (TextView) detail.findViewById(R.id.tv_group_course_order_detail_order_status);
        assertEquals("Book now", status.getText().toString());

        // Answered before the click because the pay page asks for cards as soon as it is shown.
        // The answer holds one once-card with 5 uses left.
        StandIn.answerOk(CARDS, obj("cardInfo", obj("onceCard", obj("num", 1)),
                "cardList", arr(obj("id", 9, "title", "10 visits", "type", "onceCard", "lastCounts", 5, "isUseCard", 0, "status", 1))));
        status.performClick();
        Activity order = Session.openNext();
        // Waits for both the card request and the pay page. The idle after it gives the card list
        // time to fill before its rows are read.
        StandIn.await(() -> StandIn.lastRequest(CARDS) != null && shown(order) instanceof FragmentGroupCourseOrderPay);
        StandIn.awaitRequest(CARDS);
        OrderTestSupport.idle(100);
        View pay = shown(order).getView();
        ListView cards = (ListView) pay.findViewById(R.id.lv_group_course_order_pay_cards);
        // One card row, which the click on row 0 selects; its id and type are what the booking
        // sends.
        assertEquals(1, cards.getCount());
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        // seats 1, 2 and 3; 2 is taken
        ViewGroup seats = (ViewGroup) Session.withText(pay, "3").getParent();
        // Child 1 is seat 2, taken in `disNum`, so it has no click listener. Child 2 is seat 3 and
        // is picked.
        assertFalse(seats.getChildAt(1).hasOnClickListeners());
        seats.getChildAt(2).performClick();

        // A successful booking answer with no data.
        StandIn.answerOk(SUBSCRIBE, null);
        pay.findViewById(R.id.tv_group_course_order_pay_confirm).performClick();
        JSONObject sent = StandIn.awaitRequest(SUBSCRIBE);
        // Card 9 and its type come from the chosen row, seat "3" from the clicked seat, and club
        // id "1" from the club object in the detail.
        assertEquals("9", sent.getString("cardId"));
        assertEquals("onceCard", sent.getString("cardType"));
        assertEquals("3", sent.getString("seatNumber"));
        assertEquals("1", sent.getString("clubId"));
        // After the booking succeeds, the success page replaces the pay page.
        StandIn.await(() -> shown(order) instanceof FragmentGroupCourseOrderPayResultSuccess);
        assertNotNull(Session.withText(shown(order).getView(), "Booked"));
    }

    @Test
    public void aCourseWithoutAPlaceShowsThePlaceholder() throws Exception {
        JSONObject noPlace = detail(1, 0);
        // Without `place`, the detail falls back to the shared empty-data text.
        noPlace.getJSONObject("syllabus").remove("place");
        StandIn.answerOk(DETAIL, noPlace);
        Activity detail = openDetail();
        assertTrue(Session.texts(detail).contains(detail.getString(R.string.txt_data_loaded_empty_info)));
    }

    /** Starts the booking of course 1 for a member who holds one usable multi-class card. */
    private static void startBooking() throws Exception {
        // The card's `status` and `expireTime` are 0, yet it is still offered and picked by
        // default, as the refusal test shows. The classroom is replaced by an empty object, so
        // these bookings have no seats to choose.
        StandIn.answerOk(CARDS, obj("cardInfo", obj(), "cardList", arr(obj("id", 4, "title", "Month", "type", "multiCard",
                "status", 0, "expireTime", 0, "isUseCard", 0))));
        // This only starts the activity from the host. Each caller opens the started intent
        // itself, either through Session or through a Robolectric controller.
        ActivityGroupCourseOrder.redirectToActivity(OrderTestSupport.host(),
                cn.privatra.app.order.model.ItemGroupCourseOrderDetail.parseItem(detail(1, 0).put("classroom", obj()), OrderTestSupport.host()));
    }

    @Test
    public void theBookingScreenRecreatedShowsOnlyOnePage() throws Exception {
        startBooking();
        // Builds the activity from the started intent with a controller so the test can call
        // `recreate`.
        ActivityController<ActivityGroupCourseOrder> order = Robolectric.buildActivity(ActivityGroupCourseOrder.class, Session.nextStarted()).setup();
        StandIn.awaitRequest(CARDS);
        order.recreate();
        // After recreation the pay page asks for cards again.
        StandIn.awaitRequest(CARDS);
        OrderTestSupport.idle(100);
        // Counts the visible, non-null fragments. Exactly one means the restored pages and the
        // freshly added pages are not both showing.
        int shown = 0;
        for (Fragment f : order.get().getSupportFragmentManager().getFragments()) {
            shown += f != null && !f.isHidden() ? 1 : 0;
        }
        assertEquals(1, shown);
    }

    @Test
    public void aRefusedBookingShowsTheFailPageAndTryAgainGoesBack() throws Exception {
        startBooking();
        Activity order = Session.openNext();
        StandIn.awaitRequest(CARDS);
        OrderTestSupport.idle(100);
        // A refusal with code 7 and a message. The booking attempt should end on the fail page.
        StandIn.answer(SUBSCRIBE, 7, "class is full", null);
        shown(order).getView().findViewById(R.id.tv_group_course_order_pay_confirm).performClick();
        // the month card was picked by default
        assertEquals("4", StandIn.awaitRequest(SUBSCRIBE).getString("cardId"));
        StandIn.await(() -> shown(order) instanceof FragmentGroupCourseOrderPayResultFail);
        // StandIn is reset, so the closing `awaitRequest(CARDS)` checks that the pay page asks for
        // cards again after going back.
        StandIn.reset();
        shown(order).getView().findViewById(R.id.tv_group_course_order_pay_fail_reorder).performClick();
        OrderTestSupport.idle(50);
        assertTrue(shown(order) instanceof FragmentGroupCourseOrderPay);
        StandIn.awaitRequest(CARDS);
    }

    @Test
    public void aNonMemberBooksWithoutACardWhenTheClubAllowsIt() throws Exception {
        // `isVip` 0 makes the booking activity open on the non-member page instead of the pay
        // page.
        StandIn.answerOk(DETAIL, detail(0, 0));
        Activity detail = openDetail();
        detail.findViewById(R.id.tv_group_course_order_detail_order_status).performClick();
        Activity order = Session.openNext();
        OrderTestSupport.idle(50);
        View page = shown(order).getView();
        assertTrue(shown(order) instanceof FragmentGroupCourseOrderNotMember);
        // The prompt is built from the club name in the detail's club object.
        assertEquals("You are not a member of Club One yet, but you can book this class as a trial.",
                ((TextView) page.findViewById(R.id.tv_group_course_order_not_member_prompt)).getText().toString());
        StandIn.answerOk(SUBSCRIBE, null);
        page.findViewById(R.id.tv_group_course_order_not_member_order).performClick();
        // A trial booking is sent without a card id.
        assertFalse(StandIn.awaitRequest(SUBSCRIBE).has("cardId"));
        StandIn.await(() -> shown(order) instanceof FragmentGroupCourseOrderPayResultSuccess);
    }

    @Test
    public void aBookedCourseIsCancelledAfterConfirmingAndReloads() throws Exception {
        // `subStatus` 1 is an existing booking. It shows "Cancel booking" and the self-cancel time
        // row.
        StandIn.answerOk(DETAIL, detail(1, 1));
        Activity detail = openDetail();
        TextView status = (TextView) detail.findViewById(R.id.tv_group_course_order_detail_order_status);
        assertEquals("Cancel booking", status.getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.lay_group_course_order_detail_cancel_time).getVisibility());
        // The click only opens a confirm dialog; nothing is sent until the dialog is confirmed.
        status.performClick();
        // After the reset, both the cancel and a reloaded detail (now unbooked) are answered
        // before confirming, because confirming sends the cancel and then reloads the detail.
        StandIn.reset();
        StandIn.answerOk("app/club/syllabuses/newCancelSubscribe", null);
        StandIn.answerOk(DETAIL, detail(1, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        // The course id is sent as `id` for a cancel, not as `syllabusId`.
        assertEquals("31", StandIn.awaitRequest("app/club/syllabuses/newCancelSubscribe").getString("id"));
        StandIn.await(() -> "Book now".equals(status.getText().toString()));
    }

    @Test
    @Config(qualifiers = "w360dp-h1400dp")
    public void manageDetailListsTheBookedMembersAndOpensOrCallsThem() throws Exception {
        Session.signIn(ItemUser.RoleType.Coach);
        // Ann is checked in at seat 3 (`admissionStatus` 1) and has a `vipUserId`. Pat has `lurk`
        // 1 and no `vipUserId`.
        JSONObject data = obj("syllabus", syllabus(1, 0).put("coachId", 7),
                "subInfo", obj("openGroupDesc", "open", "subDesc", "2 booked", "subTime", "", "statusRight", 6),
                "userList", arr(obj("username", "Ann", "phone", "13811112222", "insertTime", 1765000000, "seatNumber", 3,
                                "status", 1, "admissionStatus", 1, "lurk", 2, "vipUserId", 12),
                        obj("username", "Pat", "phone", "13933334444", "insertTime", 1765000000, "status", 1, "lurk", 1)));
        StandIn.answerOk(MANAGE, data);
        ActivityGroupCourseManageDetail.redirectToActivity(OrderTestSupport.host(), "31", 7);
        Activity a = Session.openNext();
        ListView lv = (ListView) a.findViewById(R.id.lv_group_course_manage_detail);
        // The ListView wraps its adapter for a header, so the member count is read from the
        // wrapped adapter.
        StandIn.await(() -> ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount() == 2);
        OrderTestSupport.idle(100);
        // The coach id passed to `redirectToActivity` is sent as `coachId`.
        assertEquals("7", StandIn.lastRequest(MANAGE).getString("coachId"));
        List<String> shown = Session.texts(a.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Ann") && shown.contains("Checked in Seat: 3") && shown.contains("Member"));

        // Child 0 is the header, so child 1 is Ann. She has a member record, and the tap opens the
        // member detail.
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        Intent member = Session.nextStarted();
        assertEquals(ActivityManageMemberDetail.class.getName(), member.getComponent().getClassName());
        // a prospect without a record can only be called
        lv.performItemClick(lv.getChildAt(2), 2, 0);
        // The tap on Pat opens a confirm dialog. Confirming starts a dial intent with Pat's phone
        // as a `tel:` URI.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        Intent dial = Session.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13933334444", dial.getDataString());
    }

    @Test
    public void aRefusedPullOnTheManageDetailStopsTheSpinner() throws Exception {
        Session.signIn(ItemUser.RoleType.Coach);
        // The first load is refused with code 3. After the reset, the same refusal is queued again
        // for the pull.
        StandIn.answer(MANAGE, 3, "course closed", null);
        ActivityGroupCourseManageDetail.redirectToActivity(OrderTestSupport.host(), "31", 7);
        ActivityGroupCourseManageDetail a = Session.openNext();
        StandIn.awaitRequest(MANAGE);
        StandIn.reset();
        StandIn.answer(MANAGE, 3, "course closed", null);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.swipe_group_course_manage_detail);
        // Sets the spinner as a user's pull would, then calls `onRefresh` directly, since
        // Robolectric performs no gesture.
        swipe.setRefreshing(true); // a pull
        a.onRefresh();
        StandIn.awaitRequest(MANAGE);
        // The wait is longer than elsewhere so any delayed handling of the refusal has run before
        // the spinner is checked.
        OrderTestSupport.idle(1600);
        assertFalse(swipe.isRefreshing());
    }
}
