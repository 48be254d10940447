/*
 * Tests the cart page with cart lines queued on StandIn. It covers the total and item count,
 * quantity changes through the buttons and the count dialog, deletion, checkout, unchecked lines,
 * and the error and empty pages. Each change sends its own request, and an accepted change makes
 * the page load the cart again. openCart starts the cart from a bare activity and builds the
 * activity that was started, always for the MallData store.
 */
package cn.privatra.app.mall;

import static cn.privatra.app.mall.MallData.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.mall.activity.ActivityMallAddressDetail;
import cn.privatra.app.mall.activity.ActivityMallCart;
import cn.privatra.app.mall.activity.ActivityMallCheckout;

/** The cart page (ActivityMallCart, the goods detail's cart button) and its FragmentMallCart. */
@RunWith(RobolectricTestRunner.class)
public class MallCartTest {
    /**
     * Endpoint that loads the store's cart lines.
     */
    private static final String CART = "app/shop/cart/getStoreCartList";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
    }

    private Activity openCart() throws Exception {
        ActivityMallCart.redirectToActivity(Robolectric.buildActivity(Activity.class).setup().get(), STORE);
        return Session.openNext();
    }

    private static View row(Activity cart, int position) throws Exception {
        ListView lv = (ListView) cart.findViewById(R.id.lv_mall_cart);
        // Waits until the row is laid out and returns it by plain index, with no header offset.
        StandIn.await(() -> lv.getChildCount() > position);
        return lv.getChildAt(position);
    }

    @Test
    public void cartChangesCountsDeletesAndChecksOut() throws Exception {
        // Protein costs 30 with count 2 and Bar costs 5 with count 1, so the total is 30 × 2 + 5 =
        // ¥65 over 3 items. Both have a stock of 5.
        StandIn.answerOk(CART, list(cartLine(1, 3, "Protein", 30, 2, 5), cartLine(2, 4, "Bar", 5, 1, 5)));
        Activity cart = openCart();
        assertEquals("Protein", text(row(cart, 0), R.id.tv_mall_cart_item_name));
        assertEquals("¥65", text(cart, R.id.tv_mall_cart_total_price));
        assertEquals(cart.getString(R.string.txt_mall_cart_item_choose_all, "3"), text(cart, R.id.tv_mall_cart_count));

        StandIn.answerOk("app/shop/cart/changeNum", new JSONObject());
        // Plus sends the new count, 2 + 1 = 3, for cart 1. The accepted change reloads the cart,
        // which awaitCount waits for.
        row(cart, 0).findViewById(R.id.iv_mall_cart_item_add).performClick();
        JSONObject sent = answered("app/shop/cart/changeNum");
        assertEquals("1", sent.getString("cartId"));
        assertEquals("3", sent.getString("num"));
        awaitCount(CART, 2);

        ListView lv = (ListView) cart.findViewById(R.id.lv_mall_cart);
        // Long-pressing the second row and confirming removes cart 2 only.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(cart, 1), 1, 1);
        StandIn.answerOk("app/shop/cart/remove", new JSONObject());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals("2", answered("app/shop/cart/remove").getString("cartIdList"));
        // The list drops to one line once the delete succeeds.
        StandIn.await(() -> lv.getAdapter().getCount() == 1);
        assertEquals(cart.getString(R.string.toast_mall_cart_item_delete_success), ShadowToast.getTextOfLatestToast());

        StandIn.answerOk("app/shop/buy/stepOne", checkout(60, false, 9));
        cart.findViewById(R.id.tv_mall_cart_checkout).performClick();
        sent = answered("app/shop/buy/stepOne");
        assertEquals("cart", sent.getString("type"));
        // Only the remaining line goes to checkout; the id list ends in a comma, so cart 1 is sent
        // as "1,".
        assertEquals("1,", sent.getString("cartIdList"));
        Activity checkout = next(ActivityMallCheckout.class);
        assertEquals("Protein", text(checkout, R.id.tv_mall_checkout_cart_item_name));
    }

    @Test
    public void uncheckedLinesStayOutAndNoAddressLeadsToANewAddress() throws Exception {
        StandIn.answerOk(CART, list(cartLine(1, 3, "Protein", 30, 2, 5), cartLine(2, 4, "Bar", 5, 1, 5)));
        Activity cart = openCart();
        row(cart, 0).findViewById(R.id.iv_mall_cart_item_check).performClick();
        // Unchecking Protein leaves only Bar in the total: ¥5.
        assertEquals("¥5", text(cart, R.id.tv_mall_cart_total_price));

        StandIn.answerOk("app/shop/buy/stepOne", checkout(5, false, 0));
        cart.findViewById(R.id.tv_mall_cart_checkout).performClick();
        // Only cart 2 is sent. With this checkout reply the app opens the create-address form
        // instead of checkout.
        assertEquals("2,", answered("app/shop/buy/stepOne").getString("cartIdList"));
        Activity address = next(ActivityMallAddressDetail.class);
        assertEquals(address.getString(R.string.txt_mall_address_detail_title_create),
                text(address, R.id.tv_title));
    }

    @Test
    public void countDialogKeepsTheCountWithinTheLimit() throws Exception {
        StandIn.answerOk(CART, list(cartLine(1, 3, "Protein", 30, 2, 5)));
        Activity cart = openCart();
        row(cart, 0).findViewById(R.id.tv_mall_cart_item_count).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText count = (EditText) dialog.findViewById(R.id.et_mall_cart_dialog_count);
        assertEquals("2", count.getText().toString());
        // Typing 9, above the stock of 5, is caught as the text changes: a toast is shown and the
        // field is set back to the limit.
        count.setText("9");
        assertEquals(cart.getString(R.string.toast_mall_cart_item_count_over_limit), ShadowToast.getTextOfLatestToast());
        assertEquals("5", count.getText().toString());
        StandIn.answerOk("app/shop/cart/changeNum", new JSONObject());
        // The reload is queued with count 5, so the page then shows 5 × 30 = ¥150.
        StandIn.answerOk(CART, list(cartLine(1, 3, "Protein", 30, 5, 5)));
        dialog.findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals("5", answered("app/shop/cart/changeNum").getString("num"));
        awaitCount(CART, 2);
        assertEquals("¥150", text(cart, R.id.tv_mall_cart_total_price));
        assertEquals(cart.getString(R.string.txt_mall_cart_item_stock, 5), text(row(cart, 0), R.id.tv_mall_cart_item_stock));
    }

    @Test
    public void refusedCountIsUndoneAndFailedOrEmptyLoadsShowTheirPages() throws Exception {
        // Protein has count 5 with stock 9, so plus is allowed. Bar has goodsStatus 0 and is shown
        // as unavailable, without count controls.
        StandIn.answerOk(CART, list(cartLine(1, 3, "Protein", 30, 5, 9), cartLine(2, 4, "Bar", 5, 1, 5).put("goodsStatus", 0)));
        Activity cart = openCart();
        assertEquals(cart.getString(R.string.txt_mall_cart_item_unavailable), text(row(cart, 1), R.id.tv_mall_cart_item_sold_out));
        assertEquals(View.GONE, row(cart, 1).findViewById(R.id.lay_mall_cart_item_count).getVisibility());
        // The server refuses with code 1. Its message is shown as a toast and the displayed count
        // goes back to 5.
        StandIn.answer("app/shop/cart/changeNum", 1, "no stock", new JSONObject());
        row(cart, 0).findViewById(R.id.iv_mall_cart_item_add).performClick();
        answered("app/shop/cart/changeNum");
        assertEquals("no stock", ShadowToast.getTextOfLatestToast());
        assertEquals("5", text(row(cart, 0), R.id.tv_mall_cart_item_count));

        // After the reset no cart reply is queued, and the newly opened cart shows the
        // network-error page.
        StandIn.reset();
        Activity failed = openCart();
        answered(CART);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.lay_mall_network_error).getVisibility());
        StandIn.answerOk(CART, list());
        // Tapping the error page loads again. The empty list shows the empty page and hides the
        // checkout bar.
        failed.findViewById(R.id.lay_mall_network_error).performClick();
        awaitRefresh(CART, 2);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.lay_mall_cart_empty).getVisibility());
        assertEquals(View.GONE, failed.findViewById(R.id.lay_mall_cart_checkout).getVisibility());
    }

    @Test
    public void anEmptiedCountIsConfirmedAsOne() throws Exception {
        StandIn.answerOk(CART, list(cartLine(1, 3, "Protein", 30, 2, 5)));
        Activity cart = openCart();
        row(cart, 0).findViewById(R.id.tv_mall_cart_item_count).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_mall_cart_dialog_count)).setText("");
        StandIn.answerOk("app/shop/cart/changeNum", new JSONObject());
        // A count field left empty is sent as 1 on confirm.
        dialog.findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals("1", answered("app/shop/cart/changeNum").getString("num"));
    }

    @Test
    public void aRecreatedCartPageShowsOneCart() throws Exception {
        StandIn.answerOk(CART, list(cartLine(1, 3, "Protein", 30, 2, 5)));
        ActivityMallCart.redirectToActivity(Robolectric.buildActivity(Activity.class).setup().get(), STORE);
        // The started intent is built through a controller so that the activity can be recreated.
        ActivityController<ActivityMallCart> c = Robolectric.buildActivity(ActivityMallCart.class, Session.nextStarted()).setup();
        answered(CART);
        // After recreation, exactly one cart fragment may sit in lay_mall_cart_main, so the
        // restored fragment must not be joined by a second one.
        c.recreate();
        long carts = c.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.lay_mall_cart_main).count();
        assertEquals(1, carts);
    }
}
