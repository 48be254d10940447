/*
 * Drives the store-order screens end to end under Robolectric. Each test registers backend answers
 * with StandIn, opens a screen through its redirectToActivity helper from a bare host activity,
 * clicks views, then checks the request fields sent and what the screen shows. setUp must run
 * before every test, because each one relies on StandIn being started and a User session being
 * signed in. page and openDetail are the shared steps: page waits for a pager tab to fill its
 * list, and openDetail opens the detail with its getOne answer already in place. In the MallData
 * order(id, status, amount) helper, the arguments reappear in the assertions as "SN11", "S20" and
 * "¥30".
 */
package cn.privatra.app.mall;

import static cn.privatra.app.mall.MallData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.mall.activity.ActivityMallOrderCancel;
import cn.privatra.app.mall.activity.ActivityMallOrderDetail;
import cn.privatra.app.mall.activity.ActivityMallOrderList;
import cn.privatra.app.mall.activity.ActivityMallOrderRefund;
import cn.privatra.app.mall.activity.ActivityMallOrderRefundList;
import cn.privatra.app.mall.activity.ActivityMallPay;
import cn.privatra.app.mall.model.ItemOrder;

/** Orders: the tabbed list, the detail, cancelling, asking for a refund and the refund list. */
@RunWith(RobolectricTestRunner.class)
public class MallOrderTest {
    /**
     * Used both to register the list answer and to count how many list requests went out.
     */
    private static final String LIST = "app/shop/order/getStoreOrderList";
    /**
     * openDetail answers this path, and a later test counts its requests to detect a reload.
     */
    private static final String ONE = "app/shop/order/getOne";
    /**
     * Plain activity that every redirect starts from; Session.openNext then returns the screen it
     * started.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
        // setup() takes the host through its lifecycle to resumed, so it can start other
        // activities.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns the list on the pager page whose tag equals position, once it has more than one row.
     * Pages the pager has not created are not among its children, so this waits for both creation
     * and data. The tag must be an Integer for the equals check to match; a null tag simply never
     * matches.
     */
    private static ListView page(Activity orders, int position) throws Exception {
        ViewPager pager = (ViewPager) orders.findViewById(R.id.vp_mall_order_list);
        // A one-element array lets the lambda hand the found list back out.
        final ListView[] found = new ListView[1];
        StandIn.await(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                ListView lv = (ListView) pager.getChildAt(i).findViewById(R.id.lv_mall_order_list);
                // More than one child is required because callers read rows 0 and 1.
                if (Integer.valueOf(position).equals(lv.getTag()) && lv.getChildCount() > 1) {
                    found[0] = lv;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * The answer is registered before the redirect because the detail asks for getOne as soon as
     * it opens. Waiting on answered(ONE) means its fields are filled before the caller reads them.
     */
    private Activity openDetail(JSONObject order) throws Exception {
        StandIn.answerOk(ONE, json("order", order));
        ActivityMallOrderDetail.redirectToActivity(host, ItemOrder.parseItem(order));
        Activity detail = Session.openNext();
        answered(ONE);
        return detail;
    }

    @Test
    public void orderListFiltersByTabAndConfirmsReceipt() throws Exception {
        // Order 11 has status 20 (unpaid, so it gets a pay button) and order 12 has status 40 (so
        // it gets a confirm-receipt button).
        StandIn.answerOk(LIST, list(order(11, 20, 30), order(12, 40, 20)));
        ActivityMallOrderList.redirectToActivity(host, STORE, 0);
        Activity orders = Session.openNext();
        // Waits for five list requests. The loop then scans all sent requests for one whose fields
        // carry status 20.
        awaitCount(LIST, 5);
        boolean paying = false;
        for (JSONObject r : StandIn.requests()) {
            // optString gives "" when a request has no status filter, so those requests never
            // match; |= keeps the flag true once any request matches.
            paying |= "20".equals(r.getJSONObject("fields").optString("status"));
        }
        assertTrue(paying);
        ListView all = page(orders, 0);
        // Row 0 is order 11, so its status text ends in its status code 20 and its pay button is
        // shown.
        assertEquals("S20", text(all.getChildAt(0), R.id.tv_mall_order_item_status));
        assertEquals(View.VISIBLE, all.getChildAt(0).findViewById(R.id.tv_mall_order_item_button_pay).getVisibility());

        StandIn.answerOk("app/shop/order/receive", new JSONObject());
        // Row 1 is order 12, and the receive request must carry its id as orderId "12".
        all.getChildAt(1).findViewById(R.id.tv_mall_order_item_button_confirm).performClick();
        assertEquals("12", answered("app/shop/order/receive").getString("orderId"));
        assertEquals(orders.getString(R.string.toast_mall_order_list_success), ShadowToast.getTextOfLatestToast());

        all.getChildAt(0).findViewById(R.id.tv_mall_order_item_button_cancel).performClick();
        // Cancel on order 11 passes 11 as intent_order_id; the default 0 would mean the extra is
        // missing.
        assertEquals(11, next(ActivityMallOrderCancel.class).getIntent().getIntExtra("intent_order_id", 0));
        // A tap on the row itself opens the detail, where status 20 is shown as the paying text.
        all.performItemClick(all.getChildAt(0), 0, 0);
        Activity detail = next(ActivityMallOrderDetail.class);
        assertEquals(detail.getString(R.string.txt_mall_order_status_paying), text(detail, R.id.tv_mall_order_status));
    }

    @Test
    public void detailOffersPayForUnpaidAndRefundForPaidOrders() throws Exception {
        Activity unpaid = openDetail(order(11, 20, 30));
        assertEquals("SN11", text(unpaid, R.id.tv_mall_order_order_id));
        // Paying from the detail opens ActivityMallPay with the order's amount 30, shown as "¥30",
        // and closes the detail.
        unpaid.findViewById(R.id.tv_mall_order_button_pay).performClick();
        assertEquals("¥30", text(next(ActivityMallPay.class), R.id.tv_mall_pay_order_price));
        assertTrue(unpaid.isFinishing());

        // The shipping company and number fill the two placeholders of the shipping status line.
        JSONObject shipped = order(12, 40, 20).put("shippingComName", "SF").put("shippingNum", "SF001")
                .put("payTime", 1500000000);
        Activity detail = openDetail(shipped);
        assertEquals(detail.getString(R.string.txt_mall_order_status_shipping_detail, "SF", "SF001"),
                text(detail, R.id.tv_mall_order_status_detail));
        StandIn.answerOk("app/shop/order/receive", new JSONObject());
        detail.findViewById(R.id.tv_mall_order_button_confirm).performClick();
        assertEquals("12", answered("app/shop/order/receive").getString("orderId"));
        // The count is 3: openDetail made one request for order 11, one for order 12, and the
        // third is the reload after confirming receipt.
        awaitCount(ONE, 3);

        ((ViewGroup) detail.findViewById(R.id.lay_title_right)).getChildAt(0).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lay_dialog_menu)).getChildAt(1).performClick();
        // The title's first action opens a menu dialog; its item 1 opens the refund screen with
        // order 12's amount 20.
        Activity refund = next(ActivityMallOrderRefund.class);
        // Delta 0.001 compares the double extra without relying on exact equality.
        assertEquals(20.0, refund.getIntent().getDoubleExtra("intent_order_amount", 0), 0.001);
    }

    @Test
    public void cancelledOrderShowsWhenItWasCancelled() throws Exception {
        // Status 10 with a cancelTime gives the cancelled layout.
        Activity detail = openDetail(order(13, 10, 30).put("cancelTime", 1500000000));
        // cancelTime is in seconds, so the expected date multiplies it by 1000 to get milliseconds
        // for Date.
        String day = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1500000000000L));
        assertEquals(detail.getString(R.string.txt_mall_order_status_canceled_detail, day),
                text(detail, R.id.tv_mall_order_status_detail));
        // The title action is hidden for a cancelled order, so no refund menu is offered.
        assertEquals(View.GONE, ((ViewGroup) detail.findViewById(R.id.lay_title_right)).getChildAt(0).getVisibility());
    }

    @Test
    public void cancelNeedsAReasonAndSendsItsText() throws Exception {
        ActivityMallOrderCancel.redirectToActivity(host, STORE, 11);
        Activity cancel = Session.openNext();
        // With no reason picked, confirm only shows a toast; no answer is registered yet.
        cancel.findViewById(R.id.tv_mall_order_cancel_confirm).performClick();
        assertEquals(cancel.getString(R.string.toast_mall_order_cancel_reason_empty), ShadowToast.getTextOfLatestToast());

        // Cancelling goes through the refund/apply path.
        StandIn.answerOk("app/shop/refund/apply", new JSONObject());
        // Picking the second reason row makes the request send that reason's text rather than an
        // index.
        cancel.findViewById(R.id.lay_mall_order_cancel_reason2).performClick();
        cancel.findViewById(R.id.tv_mall_order_cancel_confirm).performClick();
        JSONObject sent = answered("app/shop/refund/apply");
        assertEquals("11", sent.getString("orderId"));
        assertEquals(cancel.getString(R.string.txt_mall_order_cancel_reason2), sent.getString("reason"));
        assertEquals(cancel.getString(R.string.toast_mall_order_cancel_success), ShadowToast.getTextOfLatestToast());
        // The screen finishes only after the successful answer.
        assertTrue(cancel.isFinishing());
    }

    @Test
    public void refundAmountIsCappedAtTheOrderAmount() throws Exception {
        // Order 12 with amount 30, shown in the hint as "¥30".
        ActivityMallOrderRefund.redirectToActivity(host, STORE, 12, 30);
        Activity refund = Session.openNext();
        EditText amount = (EditText) refund.findViewById(R.id.et_mall_order_refund_amount);
        assertEquals(refund.getString(R.string.hint_mall_order_refund_amount, "¥30"), amount.getHint().toString());
        // 50 exceeds the cap of 30, so confirm shows a toast and resets the field to 30 instead of
        // sending.
        amount.setText("50");
        refund.findViewById(R.id.tv_mall_order_refund_confirm).performClick();
        assertEquals(refund.getString(R.string.toast_mall_order_refund_amount_too_much), ShadowToast.getTextOfLatestToast());
        assertEquals("30", amount.getText().toString());

        // ".5" is accepted and sent normalised as "0.5".
        amount.setText(".5");
        ((EditText) refund.findViewById(R.id.et_mall_order_refund_reason)).setText("broken");
        // Code 1 with a message: the message is shown as the toast and the screen stays open.
        StandIn.answer("app/shop/refund/apply", 1, "refund exists", new JSONObject());
        refund.findViewById(R.id.tv_mall_order_refund_confirm).performClick();
        JSONObject sent = answered("app/shop/refund/apply");
        assertEquals("0.5", sent.getString("amount"));
        assertEquals("broken", sent.getString("reason"));
        assertEquals("refund exists", ShadowToast.getTextOfLatestToast());
        assertFalse(refund.isFinishing());
    }

    /** The refund screen of order 12 with one photo picked from the device. */
    private Activity openRefundWithAPickedPhoto() throws Exception {
        // Shared by two tests; it leaves slot 0 filled and slot 1 offered.
        ActivityMallOrderRefund.redirectToActivity(host, STORE, 12, 30);
        Activity refund = Session.openNext();
        // Tapping slot 0 starts a picker intent; nextStarted captures it so receiveResult can
        // answer that same intent.
        refund.findViewById(R.id.lay_mall_order_refund_image0).performClick();
        Intent pick = Session.nextStarted();
        // An 8×8 PNG is written to a real file so the screen has an image it can decode from the
        // returned Uri.
        File png = new File(refund.getCacheDir(), "refund.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(refund).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        return refund;
    }

    @Test
    public void refundUploadsThePickedPhotoBeforeAsking() throws Exception {
        Activity refund = openRefundWithAPickedPhoto();
        // After a pick, slot 0 shows its delete icon and slot 1 appears for the next photo.
        assertEquals(View.VISIBLE, refund.findViewById(R.id.iv_mall_order_refund_delete_image0).getVisibility());
        assertEquals(View.VISIBLE, refund.findViewById(R.id.lay_mall_order_refund_image1).getVisibility());

        ((EditText) refund.findViewById(R.id.et_mall_order_refund_amount)).setText("10");
        // The upload answer supplies the policy and signature; both answers are registered before
        // confirm because it triggers the upload and then the apply request.
        StandIn.answerOk("app/welcome/upyun-file", json("policy", "p", "signature", "s"));
        StandIn.answerOk("app/shop/refund/apply", new JSONObject());
        refund.findViewById(R.id.tv_mall_order_refund_confirm).performClick();
        // Upload and apply finish asynchronously, so the test waits for the screen to close.
        StandIn.await(refund::isFinishing);
        String images = StandIn.lastRequest("app/shop/refund/apply").getString("images");
        // images is a comma-terminated list of URLs under Constant.UPYUN_URL; passing images as
        // the message shows the actual value if the check fails.
        assertTrue(images, images.startsWith(Constant.UPYUN_URL + "shop/refund/android/") && images.endsWith(","));
        assertEquals(refund.getString(R.string.toast_mall_order_refund_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refundListOffersANewRequestOnlyAfterARefusal() throws Exception {
        // Status 10 is a refused refund, the only case that shows "commit again".
        StandIn.answerOk("app/shop/refund/getOne", json("refund", array(json("status", 10, "statusName", "Refused",
                "amount", 5, "orderAmount", 30, "merchantStatusName", "Refused", "images", array()))));
        ActivityMallOrderRefundList.redirectToActivity(host, STORE, 12);
        Activity refunds = Session.openNext();
        // The list asks for the refunds of order 12.
        assertEquals("12", answered("app/shop/refund/getOne").getString("orderId"));
        assertEquals("Refused", text(refunds, R.id.tv_mall_order_refund_item_status));
        assertEquals("¥5", text(refunds, R.id.tv_mall_order_refund_item_amount));
        // Commit again opens a new refund screen with the orderAmount 30 from the answer.
        refunds.findViewById(R.id.tv_mall_order_refund_list_commit_again).performClick();
        assertEquals(30.0, next(ActivityMallOrderRefund.class).getIntent().getDoubleExtra("intent_order_amount", 0), 0.001);

        // Status 20 (checking) with one image: "commit again" is hidden and the image row is
        // shown.
        StandIn.answerOk("app/shop/refund/getOne", json("refund", array(json("status", 20, "statusName", "Checking",
                "amount", 5, "orderAmount", 30, "images", array("a.png")))));
        ActivityMallOrderRefundList.redirectToActivity(host, STORE, 14);
        Activity checking = Session.openNext();
        // Waits for two getOne requests, since the first screen already made one.
        awaitCount("app/shop/refund/getOne", 2);
        assertEquals(View.GONE, checking.findViewById(R.id.tv_mall_order_refund_list_commit_again).getVisibility());
        assertEquals(View.VISIBLE, checking.findViewById(R.id.lay_mall_order_refund_item_images).getVisibility());
    }

    @Test
    public void aGoodsLineShowsItsPriceTimesCountRounded() throws Exception {
        // 19.9 × 3 in double arithmetic is 59.699999…, so the expected "¥59.7" checks that the
        // line rounds price times count.
        JSONObject order = order(11, 20, 59.7).put("goods", array(json("goodsId", 3, "goodsAttributeId", 30,
                "goodsAttributeName", "Size M", "goodsName", "Protein", "goodsPrice", 19.9, "goodsNum", 3, "goodsImage", "")));
        StandIn.answerOk(LIST, list(order, order(12, 40, 20)));
        ActivityMallOrderList.redirectToActivity(host, STORE, 0);
        Activity orders = Session.openNext();
        // The goods row reuses the checkout cart layout, so its price is read from that layout's
        // view.
        assertEquals("¥59.7", text(page(orders, 0).getChildAt(0), R.id.tv_mall_checkout_cart_item_price));
    }

    @Test
    public void aRetriedRefundSendsOnlyThePhotosItStillHas() throws Exception {
        Activity refund = openRefundWithAPickedPhoto();
        ((EditText) refund.findViewById(R.id.et_mall_order_refund_amount)).setText("10");
        StandIn.answerOk("app/welcome/upyun-file", json("policy", "p", "signature", "s"));
        // The first apply is refused with code 1, so the screen stays open with the photo already
        // uploaded.
        StandIn.answer("app/shop/refund/apply", 1, "refused", new JSONObject());
        refund.findViewById(R.id.tv_mall_order_refund_confirm).performClick();
        // Waits for the refused request before clicking confirm again.
        answered("app/shop/refund/apply");
        refund.findViewById(R.id.tv_mall_order_refund_confirm).performClick();
        awaitCount("app/shop/refund/apply", 2);
        String images = StandIn.lastRequest("app/shop/refund/apply").getString("images");
        // "url,".split(",") drops the trailing empty part, so a length of 1 means the retry sent
        // the photo once, not twice.
        assertEquals(images, 1, images.split(",").length);

        // After the only photo is deleted, the next apply carries no images key at all.
        refund.findViewById(R.id.iv_mall_order_refund_delete_image0).performClick();
        StandIn.answerOk("app/shop/refund/apply", new JSONObject());
        refund.findViewById(R.id.tv_mall_order_refund_confirm).performClick();
        StandIn.await(refund::isFinishing);
        assertFalse(StandIn.lastRequest("app/shop/refund/apply").has("images"));
    }
}
