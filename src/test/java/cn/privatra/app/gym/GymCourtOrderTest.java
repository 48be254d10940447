/*
 * Tests court booking, from picking a day on the gym detail to the order confirmation and where it
 * leads. openGrid queues a week-list answer, opens the detail through GymData, taps its first day
 * and waits for both time rows. Each test then taps cells and checks the total, the chips and the
 * request sent: subscribe for a paid order, zerosPay for a free one. Every test starts from
 * setUp's fresh StandIn and a Membership sign-in, so answers and requests never carry over between
 * tests.
 */
package cn.privatra.app.gym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.gym.activity.ActivityGymCourtOrder;
import cn.privatra.app.gym.activity.ActivityGymCourtOrderConfirm;
import cn.privatra.app.gym.activity.ActivityGymDetail;
import cn.privatra.app.gym.activity.ActivityGymPay;
import cn.privatra.app.gym.activity.ActivityGymPayResult;

/** Court booking grid (from a day of the gym detail) and the order confirmation it leads to. */
@RunWith(RobolectricTestRunner.class)
public class GymCourtOrderTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Resets the queued answers and recorded requests, so each test's lastRequest sees only
        // its own traffic.
        StandIn.start();
        Session.signIn(ItemUser.RoleType.Membership);
    }

    private ActivityGymCourtOrder openGrid(String price) throws Exception {
        // Uses the standard three-court week from GymData with the given whole-court price. "0"
        // yields a free booking and "50" a paid one.
        return openGrid(GymData.weekList(price));
    }

    private ActivityGymCourtOrder openGrid(JSONObject weekList) throws Exception {
        // The answer must be queued before the day is tapped, because the grid asks for the week
        // list as soon as it opens.
        StandIn.answerOk("app/court/subscribe/getWeekList", weekList);
        ActivityGymDetail detail = GymData.openDetail(app);
        ((LinearLayout) detail.findViewById(R.id.lay_gym_detail_day)).getChildAt(0).performClick();
        // openNext returns the activity that the day tap started, so the day tap must come before
        // this call.
        ActivityGymCourtOrder a = Session.openNext();
        ListView courts = (ListView) a.findViewById(R.id.lv_court_order_court);
        // Two rows are expected because GymData.slots always gives a 10:00 and an 11:00 slot.
        // Until both rows are laid out, cell() cannot reach them.
        StandIn.await(() -> courts.getChildCount() == 2);
        return a;
    }

    /** The cell of a court in a time row; half 0 is the whole court or the left half, 1 the right half. */
    private static TextView cell(Activity a, int row, int court, int half) {
        ListView courts = (ListView) a.findViewById(R.id.lv_court_order_court);
        // row is the time slot index (0 for 10:00, 1 for 11:00), and court indexes the courts in
        // the order of the week list's entries.
        ViewGroup line = (ViewGroup) courts.getChildAt(row).findViewById(R.id.lay_court_in_row);
        return (TextView) ((ViewGroup) line.getChildAt(court)).getChildAt(half);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedCourtsAreConfirmedAndSentAsAnOrder() throws Exception {
        ActivityGymCourtOrder a = openGrid("50");
        JSONObject asked = StandIn.lastRequest("app/court/subscribe/getWeekList");
        assertEquals("p1", asked.getString("courtProjectId"));
        // The date sent is tomorrow's local midnight in seconds, the first day shown on the
        // detail.
        assertEquals(String.valueOf(GymData.daySec(1)), asked.getString("date"));
        assertEquals("10:00", text(a, R.id.tv_court_start_time));
        assertEquals("¥50", cell(a, 0, 0, 0).getText().toString());
        // Court 1's 11:00 slot is booked in GymData.weekList, so its cell cannot be tapped.
        assertFalse(cell(a, 1, 0, 0).isEnabled());

        cell(a, 0, 0, 0).performClick();
        // Court 1 and Court 2 at 10:00, each at 50.
        cell(a, 0, 1, 0).performClick();
        // Waits for the second pick to register before counting chips and reading the total.
        StandIn.await(() -> cell(a, 0, 1, 0).isSelected());
        assertEquals(2, ((LinearLayout) a.findViewById(R.id.lay_court_has_selected)).getChildCount());
        // The total is the sum of the picks, 50 + 50 = 100, shown with two decimals. The label
        // ends with the pay wording because the amount is above zero.
        assertEquals("¥ 100.00   " + a.getString(R.string.txt_gym_court_order_confirm_pay),
                text(a, R.id.tv_court_order_confirm));

        a.findViewById(R.id.tv_court_order_confirm).performClick();
        ActivityGymCourtOrderConfirm c = Session.openNext();
        assertEquals("¥ 100.00", text(c, R.id.tv_total_price));
        assertEquals(2, ((LinearLayout) c.findViewById(R.id.lay_court_order_info)).getChildCount());
        StandIn.answerOk("app/court/subscribe/subscribe", GymData.json("{subscribeId:'s1',orderSn:'SN-s1',"
                + "insertTime:" + System.currentTimeMillis() / 1000 + ",orderAmount:100,orderName:'Badminton'}"));
        c.findViewById(R.id.tv_go_pay).performClick();
        // The confirmation closes only after a successful answer;
        // aRefusedOrderKeepsTheConfirmationOpen covers the failure case.
        StandIn.await(c::isFinishing);

        JSONObject sent = StandIn.lastRequest("app/court/subscribe/subscribe");
        assertEquals("100.00", sent.getString("actualMoney"));
        // courtWeek is sent as a string that holds a JSON array, one element per picked cell, so
        // it is parsed a second time here.
        JSONArray week = new JSONArray(sent.getString("courtWeek"));
        assertEquals(2, week.length());
        assertEquals("c1", week.getJSONObject(0).getString("courtId"));
        assertEquals("10:00", week.getJSONObject(0).getString("startTime"));
        // Entries keep the order of the picks, so element 0 is Court 1, the first cell tapped.
        assertEquals(GymData.daySec(1), week.getJSONObject(0).getLong("date"));
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertEquals(ActivityGymPay.class.getName(), Session.nextStarted().getComponent().getClassName());
    }

    @Test
    public void atMostFourCourtsArePicked() throws Exception {
        ActivityGymCourtOrder a = openGrid("50");
        // Each pair is {row, court}: three courts at 10:00 and Court 2 at 11:00, all of them free.
        int[][] picks = {{0, 0}, {0, 1}, {0, 2}, {1, 1}};
        for (int[] p : picks) {
            cell(a, p[0], p[1], 0).performClick();
        }
        // A fifth pick is refused with a toast. The limit is four picks, across time rows as well
        // as courts.
        cell(a, 1, 2, 0).performClick();
        assertEquals(a.getString(R.string.toast_gym_court_order_court_confirm_order_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(4, ((LinearLayout) a.findViewById(R.id.lay_court_has_selected)).getChildCount());
        assertFalse(cell(a, 1, 2, 0).isSelected());
    }

    @Test
    public void aPickedHalfCourtBlocksItsWholeCourt() throws Exception {
        ActivityGymCourtOrder a = openGrid("50");
        // Switches the grid to half-court mode. Court 2 is whole-only (half:0), so its name column
        // is hidden.
        a.findViewById(R.id.tv_gym_court_order_choose_half_court).performClick();
        ViewGroup names = (ViewGroup) a.findViewById(R.id.lay_court_order_court_name_container);
        assertEquals(View.GONE, names.getChildAt(1).getVisibility());
        // Court 1 allows halves, so its cell splits into two views once the grid redraws.
        StandIn.await(() -> ((ViewGroup) cell(a, 0, 0, 0).getParent()).getChildCount() == 2);
        // The right half shows priceHalf (30), not the whole-court price.
        assertEquals("¥30", cell(a, 0, 0, 1).getText().toString());
        cell(a, 0, 0, 0).performClick();
        TextView chip = (TextView) a.findViewById(R.id.tv_site_order_has_selected_site);
        // The chip names the court followed by the left-half label, because half 0 is the left
        // half in this mode.
        assertEquals("Court 1" + a.getString(R.string.txt_gym_court_order_left_half_court), chip.getText().toString());

        a.findViewById(R.id.tv_gym_court_order_choose_whole_court).performClick();
        StandIn.await(() -> ((ViewGroup) cell(a, 0, 0, 0).getParent()).getChildCount() == 1);
        // Back in whole mode, Court 1 at 10:00 is blocked because one of its halves is already
        // picked, while Court 2 is unaffected.
        assertFalse(cell(a, 0, 0, 0).isEnabled());
        assertTrue(cell(a, 0, 1, 0).isEnabled());
    }

    @Test
    public void aFreeBookingSkipsPaymentAndShowsSuccess() throws Exception {
        ActivityGymCourtOrder a = openGrid("0");
        cell(a, 0, 1, 0).performClick();
        // At 0 the label uses the confirm-order wording instead of the pay wording.
        assertEquals("¥ 0.00   " + a.getString(R.string.txt_gym_court_order_confirm_order),
                text(a, R.id.tv_court_order_confirm));
        a.findViewById(R.id.tv_court_order_confirm).performClick();
        ActivityGymCourtOrderConfirm c = Session.openNext();
        // On the confirmation the button also changes to the go-to-order wording for a zero
        // amount.
        assertEquals(c.getString(R.string.txt_gym_court_order_confirm_court_go_to_order), text(c, R.id.tv_go_pay));
        StandIn.answerOk("app/court/subscribe/zerosPay", GymData.json("{subscribeId:'s2',orderSn:'SN-s2',"
                + "insertTime:" + System.currentTimeMillis() / 1000 + ",orderAmount:0,orderName:'Badminton'}"));
        c.findViewById(R.id.tv_go_pay).performClick();
        StandIn.await(c::isFinishing);
        assertEquals("0.00", StandIn.lastRequest("app/court/subscribe/zerosPay").getString("actualMoney"));
        // A free order must never hit subscribe: zerosPay replaces it, and the flow jumps straight
        // to the pay result.
        assertNull(StandIn.lastRequest("app/court/subscribe/subscribe"));
        assertEquals(ActivityGymPayResult.class.getName(), Session.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aRefusedOrderKeepsTheConfirmationOpen() throws Exception {
        ActivityGymCourtOrder a = openGrid("50");
        cell(a, 0, 1, 0).performClick();
        a.findViewById(R.id.tv_court_order_confirm).performClick();
        ActivityGymCourtOrderConfirm c = Session.openNext();
        // Answers with code 1 and a message instead of success. The app shows that message as a
        // toast.
        StandIn.answer("app/court/subscribe/subscribe", 1, "Court 2 was just booked", null);
        c.findViewById(R.id.tv_go_pay).performClick();
        StandIn.await(() -> "Court 2 was just booked".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(c.isFinishing());
        // Nothing is started after a refusal, so the user stays on the confirmation and can try
        // again.
        assertNull(Session.nextStarted());
    }

    @Test
    public void aHalfPickedAndDroppedBesideABookedHalfKeepsItsWholeCourtBlocked() throws Exception {
        JSONObject week = GymData.weekList("50");
        week.getJSONArray("list").getJSONObject(0).getJSONArray("time").getJSONObject(0)
                .put("isSubscribe", 1).put("subscribe", new JSONArray("[{half:2}]"));
        ActivityGymCourtOrder a = openGrid(week);
        a.findViewById(R.id.tv_gym_court_order_choose_half_court).performClick();
        StandIn.await(() -> ((ViewGroup) cell(a, 0, 0, 0).getParent()).getChildCount() == 2);
        cell(a, 0, 0, 0).performClick();
        // The second tap drops the pick. The whole court must stay blocked by the booked half, not
        // only by the user's own pick.
        cell(a, 0, 0, 0).performClick();
        a.findViewById(R.id.tv_gym_court_order_choose_whole_court).performClick();
        StandIn.await(() -> ((ViewGroup) cell(a, 0, 0, 0).getParent()).getChildCount() == 1);
        assertFalse(cell(a, 0, 0, 0).isEnabled());
    }

    @Test
    public void aFreeBookingOnACommaDecimalDeviceStillSkipsPayment() throws Exception {
        Locale locale = Locale.getDefault();
        // Locale.GERMANY formats decimals with a comma, so a locale-dependent format of zero would
        // not read as "0.00". The test checks that the free path and the sent amount survive that.
        Locale.setDefault(Locale.GERMANY);
        try {
            ActivityGymCourtOrder a = openGrid("0");
            cell(a, 0, 1, 0).performClick();
            a.findViewById(R.id.tv_court_order_confirm).performClick();
            ActivityGymCourtOrderConfirm c = Session.openNext();
            StandIn.answerOk("app/court/subscribe/zerosPay", GymData.json("{subscribeId:'s2',orderSn:'SN-s2',"
                    + "insertTime:" + System.currentTimeMillis() / 1000 + ",orderAmount:0,orderName:'Badminton'}"));
            c.findViewById(R.id.tv_go_pay).performClick();
            StandIn.await(c::isFinishing);
            // The amount sent uses a dot whatever the default locale is.
            assertEquals("0.00", StandIn.lastRequest("app/court/subscribe/zerosPay").getString("actualMoney"));
            assertEquals(ActivityGymPayResult.class.getName(), Session.nextStarted().getComponent().getClassName());
        } finally {
            // Restores the JVM-wide default locale, so later tests in the same process are not
            // affected.
            Locale.setDefault(locale);
        }
    }
}
