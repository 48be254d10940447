/*
 * Robolectric tests for the mall goods detail screen. Each test queues canned server answers with
 * StandIn, opens the page through openDetail, taps its views and then checks three things: what
 * was sent, what text and visibility the views show, and which toast or activity follows. The
 * tests cover the attribute sheet, cart count and favourite toggle, one-click buy routing, WeChat
 * sharing, and footers driven by status and stock.
 */
package cn.privatra.app.mall;

import static cn.privatra.app.mall.MallData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.mall.activity.ActivityMallAddressDetail;
import cn.privatra.app.mall.activity.ActivityMallCart;
import cn.privatra.app.mall.activity.ActivityMallCheckout;
import cn.privatra.app.mall.activity.ActivityMallGoodsDetail;
import cn.privatra.app.mall.view.TagMallGoodsDetailAttribute;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

/** The goods page: attribute sheet, add to cart, favourite and one-click buy. */
@RunWith(RobolectricTestRunner.class)
public class MallGoodsDetailTest {
    /**
     * Request path for the goods info; openDetail queues an answer for it before launch and waits
     * for it after.
     */
    private static final String INFO = "app/shop/goods/getGoodsInfo";

    /**
     * Runs before every test so each one starts with fresh StandIn answers and a signed-in user of
     * role User.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
    }

    /**
     * The answer must be queued before launch so the page's first request finds it. The page is
     * started from a bare host activity with goods id 3, which the favourite request later echoes
     * as goodsId "3". answered then waits until the info request has been served, so the views are
     * filled on return.
     */
    private Activity openDetail(JSONObject info) throws Exception {
        StandIn.answerOk(INFO, info);
        ActivityMallGoodsDetail.redirectToActivity(Robolectric.buildActivity(Activity.class).setup().get(), STORE, 3);
        Activity detail = Session.openNext();
        answered(INFO);
        return detail;
    }

    /**
     * Attribute tags are the children of the attribute flow layout, in the order the attributes
     * were given to goodsInfo.
     */
    private static TagMallGoodsDetailAttribute tag(Activity detail, int index) {
        return (TagMallGoodsDetailAttribute) ((ViewGroup) detail.findViewById(R.id.fl_mall_goods_detail_attribute)).getChildAt(index);
    }

    @Test
    public void choosingAnAttributeAddsToCartAndFavouriteToggles() throws Exception {
        // Attribute L has stock 0, so its tag at index 1 must be disabled, while M shows its price
        // 30 as "¥30".
        Activity detail = openDetail(goodsInfo(3, "Protein", false, attribute(31, "M", 30, 5), attribute(32, "L", 35, 0)));
        assertEquals("Protein", text(detail, R.id.tv_mall_goods_detail_name));
        assertEquals("¥30", text(detail, R.id.tv_mall_goods_detail_price));
        assertFalse(tag(detail, 1).isEnabled());

        // The first tap on add-to-cart only opens the attribute sheet; no request is queued yet.
        detail.findViewById(R.id.lay_mall_goods_detail_add_to_cart).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.lay_mall_goods_detail_attribute).getVisibility());
        // Advances the main looper clock by 400 ms so delayed main-thread work from the tap runs
        // before a tag is chosen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        tag(detail, 0).performClick();
        // The count starts at 1, so one tap on the plus button gives 2, also shown as "M x2".
        detail.findViewById(R.id.iv_mall_goods_detail_add).performClick();
        assertEquals("2", text(detail, R.id.tv_mall_goods_detail_count));
        assertEquals("M x2", text(detail, R.id.tv_mall_goods_detail_attribute_and_count));

        // The server's num 4 becomes the cart badge, independent of the 2 items sent.
        StandIn.answerOk("app/shop/cart/add", json("num", 4));
        detail.findViewById(R.id.lay_mall_goods_detail_add_to_cart).performClick();
        JSONObject sent = answered("app/shop/cart/add");
        assertEquals("31", sent.getString("attributeId"));
        assertEquals("2", sent.getString("goodsNum"));
        assertEquals("4", text(detail, R.id.tv_mall_goods_detail_cart_number));
        assertEquals(detail.getString(R.string.toast_mall_goods_detail_add_to_cart_success), ShadowToast.getTextOfLatestToast());

        StandIn.answerOk("app/shop/favorite/addGoods", new JSONObject());
        detail.findViewById(R.id.iv_mall_goods_detail_collect).performClick();
        assertEquals("3", answered("app/shop/favorite/addGoods").getString("goodsId"));
        assertEquals(detail.getString(R.string.toast_mall_goods_detail_collect_success), ShadowToast.getTextOfLatestToast());
        // The second tap on the collect button calls cancel, because the first tap made the goods
        // a favourite. A non-zero code makes the page toast the server message.
        StandIn.answer("app/shop/favorite/cancelGoods", 1, "favourites busy", new JSONObject());
        detail.findViewById(R.id.iv_mall_goods_detail_collect).performClick();
        answered("app/shop/favorite/cancelGoods");
        assertEquals("favourites busy", ShadowToast.getTextOfLatestToast());

        detail.findViewById(R.id.lay_mall_goods_detail_cart).performClick();
        // The cart button passes the store id on as the intent_store_id extra.
        assertEquals(STORE, next(ActivityMallCart.class).getIntent().getIntExtra("intent_store_id", 0));
    }

    @Test
    public void oneClickBuyGoesToCheckoutOrToANewAddress() throws Exception {
        Activity detail = openDetail(goodsInfo(3, "Protein", true, attribute(31, "M", 0, 5)));
        // The first tap opens the sheet; the second, with no attribute chosen yet, only toasts the
        // choose-attribute prompt.
        detail.findViewById(R.id.lay_mall_goods_detail_one_click_buy).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        detail.findViewById(R.id.lay_mall_goods_detail_one_click_buy).performClick();
        assertEquals(detail.getString(R.string.toast_mall_goods_detail_choose_attribute), ShadowToast.getTextOfLatestToast());
        // Choosing the price-0 attribute switches the buy label to its free text.
        tag(detail, 0).performClick();
        assertEquals(detail.getString(R.string.txt_mall_goods_detail_one_click_buy_free),
                text(detail, R.id.tv_mall_goods_detail_one_click_buy));

        // With 9 as the last checkout value, the page opens checkout with one item of attribute
        // 31.
        StandIn.answerOk("app/shop/buy/stepOne", checkout(0, false, 9));
        detail.findViewById(R.id.lay_mall_goods_detail_one_click_buy).performClick();
        JSONObject sent = answered("app/shop/buy/stepOne");
        assertEquals("31", sent.getString("attributeId"));
        assertEquals("1", sent.getString("goodsNum"));
        Activity checkout = next(ActivityMallCheckout.class);
        assertEquals("Protein", text(checkout, R.id.tv_mall_checkout_cart_item_name));
        assertEquals("¥0", text(checkout, R.id.tv_mall_checkout_cart_item_price));

        // The same tap with 0 there opens the address detail page instead; awaitCount waits for
        // this second stepOne request.
        StandIn.answerOk("app/shop/buy/stepOne", checkout(0, false, 0));
        detail.findViewById(R.id.lay_mall_goods_detail_one_click_buy).performClick();
        awaitCount("app/shop/buy/stepOne", 2);
        next(ActivityMallAddressDetail.class);
    }

    @Test
    public void shareSendsTheGoodsPageToWechat() throws Exception {
        JSONObject info = goodsInfo(3, "Protein", false, attribute(31, "M", 30, 5));
        info.getJSONObject("share").put("shareUrl", "http://share.example/goods/3");
        Activity detail = openDetail(info);
        // Gives the WeChat platform an empty account map before the share tap.
        ShareSDK.getPlatform(Wechat.NAME).setAccount(new HashMap<String, Object>());
        ((ViewGroup) detail.findViewById(R.id.lay_title_right)).getChildAt(1).performClick();
        // Tapping WeChat in the share dialog replaces it with a waiting dialog, which must show at
        // once and later close by itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.lay_share_wechat).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        StandIn.await(() -> !wait.isShowing());
    }

    @Test
    public void statusAndStockDecideTheFooter() throws Exception {
        JSONObject off = goodsInfo(3, "Protein", false, attribute(31, "M", 30, 5));
        // Status 0 shows the unavailable footer and hides the collect button.
        off.getJSONObject("goods").put("status", 0);
        Activity detail = openDetail(off);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.lay_mall_goods_detail_unavailable).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.iv_mall_goods_detail_collect).getVisibility());

        // Stock 0 on the only attribute shows sold out and hides add-to-cart.
        Activity soldOut = openDetail(goodsInfo(3, "Protein", false, attribute(31, "M", 30, 0)));
        assertEquals(View.VISIBLE, soldOut.findViewById(R.id.lay_mall_goods_detail_sold_out).getVisibility());
        assertEquals(View.GONE, soldOut.findViewById(R.id.lay_mall_goods_detail_add_to_cart).getVisibility());

        // An error code on the info request leaves the new page with only a toast of the server
        // message.
        StandIn.answer(INFO, 1, "goods removed", new JSONObject());
        ActivityMallGoodsDetail.redirectToActivity(detail, STORE, 4);
        Session.openNext();
        answered(INFO);
        assertEquals("goods removed", ShadowToast.getTextOfLatestToast());
    }
}
