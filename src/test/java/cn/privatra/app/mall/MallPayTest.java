/*
 * Covers buying from checkout to payment. The checkout sends the cart or a free one-click order,
 * the pay screen offers Alipay or a member card, the card screen charges the card, and the result
 * screen goes back to pay or on to the order list. Tests follow the same pattern as the order
 * tests: register StandIn answers, open through redirect helpers from a bare host, click, then
 * check the requests and the screens. checkoutOf builds the checkout item the screens start from,
 * and openPay opens the pay screen for order 21.
 */
package cn.privatra.app.mall;

import static cn.privatra.app.mall.MallData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.mall.activity.ActivityMallCheckout;
import cn.privatra.app.mall.activity.ActivityMallOrderList;
import cn.privatra.app.mall.activity.ActivityMallPay;
import cn.privatra.app.mall.activity.ActivityMallPayCard;
import cn.privatra.app.mall.activity.ActivityMallPayResult;
import cn.privatra.app.mall.model.ItemCart;
import cn.privatra.app.mall.model.ItemCheckout;
import cn.privatra.app.mall.model.ItemPay;

/** Checkout, the pay page (Alipay and member card), the card page and the pay result. */
@RunWith(RobolectricTestRunner.class)
public class MallPayTest {
    /**
     * The screen every redirect starts from.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The checkout item the cart builds from app/shop/buy/stepOne and its checked lines. */
    private static ItemCheckout checkoutOf(double amount, boolean withoutAddress, int addressId) throws Exception {
        // withoutAddress and addressId shape the address part; amount becomes the shown total.
        ItemCheckout item = ItemCheckout.parseItem(checkout(amount, withoutAddress, addressId), STORE);
        // Cart ids 1 and 2 become cartIdList "1,2,"; the first line's goods 3 and count 2 are what
        // the one-click request sends.
        item.goodsItems.addAll(ItemCart.parseList(list(cartLine(1, 3, "Protein", 10, 2, 5),
                cartLine(2, 4, "Bar", 10, 1, 5)), STORE));
        return item;
    }

    private Activity openPay(double amount) throws Exception {
        // pay(21, amount) yields the name "Order 21" and the price shown on the page.
        ActivityMallPay.redirectToActivity(host, ItemPay.parseItem(pay(21, amount), STORE));
        return Session.openNext();
    }

    @Test
    public void checkoutSendsTheCartAndOpensThePayPage() throws Exception {
        // Total 30 with address 9, so the address block and total are filled and the cart path is
        // used.
        ActivityMallCheckout.redirectToActivityCart(host, checkoutOf(30, false, 9));
        Activity checkout = Session.openNext();
        assertEquals("Li Lei", text(checkout, R.id.tv_mall_checkout_address_name));
        assertEquals(checkout.getString(R.string.txt_mall_checkout_total, "30"), text(checkout, R.id.tv_mall_checkout_price));

        StandIn.answerOk("app/shop/buy/stepTwo", pay(21, 30));
        checkout.findViewById(R.id.tv_mall_checkout_pay).performClick();
        JSONObject sent = answered("app/shop/buy/stepTwo");
        assertEquals("cart", sent.getString("type"));
        // The id list keeps a trailing comma after the last id.
        assertEquals("1,2,", sent.getString("cartIdList"));
        assertEquals("9", sent.getString("addressId"));
        Activity pay = next(ActivityMallPay.class);
        assertEquals("¥30", text(pay, R.id.tv_mall_pay_order_price));
        assertEquals("Order 21", text(pay, R.id.tv_mall_pay_order_name));
        // The checkout closes once the pay page is opened.
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void freeOneClickCheckoutNeedsTheBuyerAndOpensPaidOrders() throws Exception {
        // Amount 0 without an address: the button shows the free-pay text and the buyer fields
        // become required.
        ActivityMallCheckout.redirectToActivityOneClick(host, checkoutOf(0, true, 0));
        Activity checkout = Session.openNext();
        assertEquals(checkout.getString(R.string.txt_mall_checkout_pay_free), text(checkout, R.id.tv_mall_checkout_pay));
        // With no buyer name, the click only shows a toast and sends nothing.
        checkout.findViewById(R.id.tv_mall_checkout_pay).performClick();
        assertEquals(checkout.getString(R.string.toast_mall_checkout_buyer_name_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) checkout.findViewById(R.id.et_mall_checkout_buyer_name)).setText("Han Mei");
        ((EditText) checkout.findViewById(R.id.et_mall_checkout_buyer_phone)).setText("13700000000");
        StandIn.answerOk("app/shop/pay/zerosPay", new JSONObject());
        checkout.findViewById(R.id.tv_mall_checkout_pay).performClick();
        JSONObject sent = answered("app/shop/pay/zerosPay");
        assertEquals("3", sent.getString("goodsId"));
        assertEquals("2", sent.getString("goodsNum"));
        assertEquals("Han Mei", sent.getString("receiveUsername"));
        // With no address chosen, no addressId is sent.
        assertFalse(sent.has("addressId"));
        // A free order skips payment and opens the order list at tab index 2; -1 would mean the
        // extra is missing.
        assertEquals(2, next(ActivityMallOrderList.class).getIntent().getIntExtra("intent_start_index", -1));
        // lastRequest returns null here, proving the free path never called stepTwo.
        assertNull(StandIn.lastRequest("app/shop/buy/stepTwo"));
    }

    @Test
    public void alipayAnswersUnpaidAndTheResultOffersToPayAgain() throws Exception {
        Activity pay = openPay(30);
        // The answer carries the order string for Alipay; the request must name the alipay channel
        // and order 21.
        StandIn.answerOk("app/shop/pay/create", json("data", "app_id=1&biz_content=%7B%7D&sign=x"));
        pay.findViewById(R.id.lay_mall_pay_alipay).performClick();
        JSONObject sent = answered("app/shop/pay/create");
        assertEquals("alipay", sent.getString("channel"));
        assertEquals("21", sent.getString("orderId"));

        // In this run the result screen shows the failure title, and the pay screen has already
        // closed.
        Activity result = next(ActivityMallPayResult.class);
        assertTrue(pay.isFinishing());
        assertEquals(result.getString(R.string.txt_mall_pay_result_fail_title), text(result, R.id.tv_mall_pay_result_title));
        result.findViewById(R.id.tv_mall_pay_result_btn).performClick();
        // The result button reopens payment for the same order 21.
        assertEquals("Order 21", text(next(ActivityMallPay.class), R.id.tv_mall_pay_order_name));
    }

    @Test
    public void cardPaymentChargesTheCardAndShowsSuccess() throws Exception {
        Activity pay = openPay(30);
        // Club name and balance 100 from this answer fill the card screen.
        StandIn.answerOk("app/shop/pay/getRechargeInfo", json("clubName", "Club One", "money", 100));
        pay.findViewById(R.id.lay_mall_pay_card).performClick();
        // The card lookup is scoped to the store the pay item was parsed with.
        assertEquals(String.valueOf(STORE), answered("app/shop/pay/getRechargeInfo").getString("storeId"));
        // The card screen is started for a result; Session.open builds it from the captured
        // intent.
        ShadowActivity.IntentForResult forResult = shadowOf(pay).getNextStartedActivityForResult();
        Activity card = Session.open(forResult.intent);
        assertEquals(card.getString(R.string.txt_mall_pay_card_club, "Club One"), text(card, R.id.tv_mall_pay_card_club));
        assertEquals("¥100", text(card, R.id.tv_mall_pay_card_balance));

        StandIn.answerOk("app/shop/pay/rechargePay", new JSONObject());
        card.findViewById(R.id.tv_mall_pay_card_confirm).performClick();
        assertEquals("21", answered("app/shop/pay/rechargePay").getString("orderId"));
        assertTrue(card.isFinishing());
        // The card's result code is fed back to the pay screen, which then opens the success
        // result.
        shadowOf(pay).receiveResult(forResult.intent, shadowOf(card).getResultCode(), null);
        Activity result = next(ActivityMallPayResult.class);
        assertEquals(result.getString(R.string.txt_mall_pay_result_success_title), text(result, R.id.tv_mall_pay_result_title));
        result.findViewById(R.id.tv_mall_pay_result_btn).performClick();
        // The success button opens the order list at tab 2, as the free checkout does.
        assertEquals(2, next(ActivityMallOrderList.class).getIntent().getIntExtra("intent_start_index", -1));
    }

    @Test
    public void cardRefusedByTheBackendOrTooLowCannotPay() throws Exception {
        ItemPay item = ItemPay.parseItem(pay(21, 30), STORE);
        Activity pay = openPay(30);
        // A balance of 10 is below the amount 30, so confirm is disabled and shows its not-enabled
        // text.
        ActivityMallPayCard.redirectToActivity(pay, item, "Club One", 10, 1002);
        Activity low = Session.open(shadowOf(pay).getNextStartedActivityForResult().intent);
        assertFalse(low.findViewById(R.id.tv_mall_pay_card_confirm).isEnabled());
        assertEquals(low.getString(R.string.txt_mall_pay_card_confirm_not_enable), text(low, R.id.tv_mall_pay_card_confirm));

        // A balance of 30 equals the amount, so confirm can be clicked and a charge request is
        // sent.
        ActivityMallPayCard.redirectToActivity(pay, item, "Club One", 30, 1002);
        Activity card = Session.open(shadowOf(pay).getNextStartedActivityForResult().intent);
        // A code 1 answer shows its message as the toast and leaves the card's result as
        // RESULT_CANCELED.
        StandIn.answer("app/shop/pay/rechargePay", 1, "card locked", new JSONObject());
        card.findViewById(R.id.tv_mall_pay_card_confirm).performClick();
        answered("app/shop/pay/rechargePay");
        assertEquals("card locked", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(card).getResultCode());
    }
}
