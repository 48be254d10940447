/*
 * Tests paying an unpaid order, starting each time from the pay button of the order's detail
 * screen. openPay rewrites the order's insertTime relative to the current clock, so one order
 * template yields both payable and overdue orders. Alipay and the venue card each lead to
 * ActivityGymPayResult, whose title and button depend on the payment outcome. For the card path,
 * the test itself hands ActivityGymPayCard's result back to ActivityGymPay through receiveResult,
 * the way the system would on return.
 */
package cn.privatra.app.gym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.gym.activity.ActivityGymOrderDetail;
import cn.privatra.app.gym.activity.ActivityGymPay;
import cn.privatra.app.gym.activity.ActivityGymPayCard;
import cn.privatra.app.gym.activity.ActivityGymPayResult;

/** Paying an unpaid order (from its detail screen): Alipay, the venue card, and the result page. */
@RunWith(RobolectricTestRunner.class)
public class GymPayTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Every test begins with StandIn started again and a Membership user signed in.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.Membership);
    }

    /** Opens an unpaid order placed the given seconds ago and taps its pay button. */
    private ActivityGymPay openPay(long placedSecondsAgo) throws Exception {
        // Replaces the first insertTime value with epoch seconds minus the offset. For example, an
        // offset of 660 makes the order 11 minutes old when the screen opens.
        String order = GymData.order("o1", 1, 1, 0).replaceFirst("insertTime:\\d+",
                "insertTime:" + (System.currentTimeMillis() / 1000 - placedSecondsAgo));
        StandIn.answerOk("app/court/subscribe/getOne", GymData.json("{subscribes:" + order + "}"));
        ActivityGymOrderDetail.redirectToActivity(app, "o1", 7);
        ActivityGymOrderDetail detail = Session.openNext();
        View pay = detail.findViewById(R.id.tv_gym_order_detail_btn_pay);
        // The pay button becomes visible only after the order has loaded, so the click waits for
        // that.
        StandIn.await(() -> pay.getVisibility() == View.VISIBLE);
        pay.performClick();
        return Session.openNext();
    }

    /**
     * The lambda cannot assign a local variable, so a one-element array carries the Intent out of
     * the wait condition.
     */
    private static Intent awaitStarted() throws Exception {
        Intent[] next = new Intent[1];
        StandIn.await(() -> (next[0] = Session.nextStarted()) != null);
        return next[0];
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void alipayAnswersUnpaidAndTheResultPageOffersToPayAgain() throws Exception {
        ActivityGymPay pay = openPay(60);
        // The price is 50, and the time text must read 08 or 09 minutes. For an order placed 60
        // seconds ago, that fits a ten-minute window, allowing for a second passing during the
        // test.
        assertEquals("¥50", text(pay, R.id.tv_gym_pay_order_price));
        assertTrue(text(pay, R.id.tv_gym_pay_order_time).matches("0[89]:\\d\\d"));
        StandIn.answerOk("app/court/pay/create", GymData.json("{data:'app_id=1&method=alipay.trade.app.pay'}"));
        pay.findViewById(R.id.lay_gym_pay_alipay).performClick();
        Intent result = awaitStarted();

        // Tapping Alipay sends pay/create with channel "2" and the order's subscribeId, then
        // finishes the pay screen and starts the result page.
        assertEquals("2", StandIn.lastRequest("app/court/pay/create").getString("channel"));
        assertEquals("o1", StandIn.lastRequest("app/court/pay/create").getString("subscribeId"));
        assertEquals(ActivityGymPayResult.class.getName(), result.getComponent().getClassName());
        assertTrue(pay.isFinishing());
        ActivityGymPayResult page = Session.open(result);
        // The Alipay payment ends unpaid here, so the result page shows the fail title, and its
        // button starts ActivityGymPay again.
        assertEquals(page.getString(R.string.txt_gym_pay_result_fail_title), text(page, R.id.tv_gym_pay_result_title));
        page.findViewById(R.id.tv_gym_pay_result_btn).performClick();
        assertEquals(ActivityGymPay.class.getName(), Session.nextStarted().getComponent().getClassName());
    }

    @Test
    public void venueCardPaysAndTheResultPageOpensTheOrder() throws Exception {
        ActivityGymPay pay = openPay(60);
        StandIn.answerOk("app/court/pay/getRechargeInfo", GymData.json("{clubName:'Sun Courts',money:80}"));
        pay.findViewById(R.id.lay_gym_pay_card).performClick();
        Intent cardIntent = awaitStarted();
        ActivityGymPayCard card = Session.open(cardIntent);
        // A balance of 80 covers the price of 50, so the confirm button keeps its normal label.
        assertEquals("¥80", text(card, R.id.tv_gym_pay_card_balance));
        assertEquals(card.getString(R.string.txt_gym_pay_card_confirm), text(card, R.id.tv_gym_pay_card_confirm));

        StandIn.answerOk("app/court/pay/rechargePay", null);
        card.findViewById(R.id.tv_gym_pay_card_confirm).performClick();
        // After a successful rechargePay, the card screen sets RESULT_OK and finishes.
        StandIn.await(card::isFinishing);
        assertEquals("o1", StandIn.lastRequest("app/court/pay/rechargePay").getString("subscribeId"));
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());

        // Passing the same Intent to receiveResult lets Robolectric match it to the pending
        // request, so ActivityGymPay sees the card result and opens the result page.
        shadowOf(pay).receiveResult(cardIntent, Activity.RESULT_OK, null);
        ActivityGymPayResult page = Session.openNext();
        assertEquals(page.getString(R.string.txt_gym_pay_result_success_title), text(page, R.id.tv_gym_pay_result_title));
        // On success, the result button opens the order detail with the order id passed in
        // intent_order_id.
        page.findViewById(R.id.tv_gym_pay_result_btn).performClick();
        Intent detail = Session.nextStarted();
        assertEquals(ActivityGymOrderDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("o1", detail.getStringExtra("intent_order_id"));
    }

    @Test
    public void cardBalanceBelowThePriceDisablesPaying() throws Exception {
        ActivityGymPay pay = openPay(60);
        // With a balance of 30.5 below the price of 50, the confirm button is disabled and shows
        // the not-enabled label.
        StandIn.answerOk("app/court/pay/getRechargeInfo", GymData.json("{clubName:'Sun Courts',money:30.5}"));
        pay.findViewById(R.id.lay_gym_pay_card).performClick();
        ActivityGymPayCard card = Session.open(awaitStarted());
        assertFalse(card.findViewById(R.id.tv_gym_pay_card_confirm).isEnabled());
        assertEquals(card.getString(R.string.txt_gym_pay_card_confirm_not_enable), text(card, R.id.tv_gym_pay_card_confirm));
    }

    @Test
    public void refusedCardPaymentReportsFailure() throws Exception {
        ActivityGymPay pay = openPay(60);
        StandIn.answerOk("app/court/pay/getRechargeInfo", GymData.json("{clubName:'Sun Courts',money:80}"));
        pay.findViewById(R.id.lay_gym_pay_card).performClick();
        Intent cardIntent = awaitStarted();
        ActivityGymPayCard card = Session.open(cardIntent);
        // A refused rechargePay shows the server's message as a toast and returns RESULT_CANCELED,
        // which the pay screen turns into the fail title.
        StandIn.answer("app/court/pay/rechargePay", 1, "card frozen", null);
        card.findViewById(R.id.tv_gym_pay_card_confirm).performClick();
        StandIn.await(card::isFinishing);
        assertEquals("card frozen", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(card).getResultCode());
        shadowOf(pay).receiveResult(cardIntent, Activity.RESULT_CANCELED, null);
        ActivityGymPayResult page = Session.openNext();
        assertEquals(page.getString(R.string.txt_gym_pay_result_fail_title), text(page, R.id.tv_gym_pay_result_title));
    }

    @Test
    public void anOrderPastItsTenMinutesCannotBePaid() throws Exception {
        // At 660 seconds, the order is past its ten minutes. The overdue label replaces the time
        // row, and tapping Alipay only shows a toast without sending pay/create.
        ActivityGymPay pay = openPay(11 * 60);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.tv_gym_pay_overdue).getVisibility());
        assertEquals(View.GONE, pay.findViewById(R.id.lay_gym_pay_order_time).getVisibility());
        pay.findViewById(R.id.lay_gym_pay_alipay).performClick();
        assertEquals(pay.getString(R.string.toast_gym_pay_time_overdue), ShadowToast.getTextOfLatestToast());
        assertNull(StandIn.lastRequest("app/court/pay/create"));
    }
}
