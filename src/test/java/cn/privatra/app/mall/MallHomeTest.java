/*
 * Exercises the store home and its main, category and user tabs against queued answers for the
 * store index, category list, order counts and cart. setUp queues a cart with one line of count 2,
 * so the cart badge can be checked. openHome launches the home for STORE and waits for the index
 * request; the other tabs request their data only when tapped. Tiles come from group and tile, and
 * a tile's type decides where a tap goes: type 1 opens a goods, type 2 a category.
 */
package cn.privatra.app.mall;

import static cn.privatra.app.mall.MallData.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.mall.activity.ActivityMallAddressList;
import cn.privatra.app.mall.activity.ActivityMallCategory;
import cn.privatra.app.mall.activity.ActivityMallGoodsDetail;
import cn.privatra.app.mall.activity.ActivityMallGoodsList;
import cn.privatra.app.mall.activity.ActivityMallHome;
import cn.privatra.app.mall.activity.ActivityMallOrderList;

/** The store home (home menu "mall" entry) with its main, category and user tabs. */
@RunWith(RobolectricTestRunner.class)
public class MallHomeTest {
    private static final String INDEX = "app/shop/store/index";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
        // Queued for every test; the badge shows the goodsNum 2 of this single line.
        StandIn.answerOk("app/shop/cart/getStoreCartList", list(cartLine(1, 3, "Protein", 30, 2, 5)));
    }

    private static JSONObject group(String title, int homeType, JSONObject... nodes) throws Exception {
        // homeType decides how a group is drawn: in these tests 3 shows as a list, 4 as a grid and
        // 2 in the news line.
        return json("title", title, "homeType", homeType, "node", array((Object[]) nodes));
    }

    private static JSONObject tile(String name, int type, int goodsId, int categoryId) throws Exception {
        // Every tile has price 9.5, shown as ¥9.5 on grid tiles.
        return json("name", name, "type", type, "goodsId", goodsId, "categoryId", categoryId, "price", 9.5, "image", "");
    }

    private FragmentActivity openHome() throws Exception {
        // Launched from a throwaway activity with the store id, the name used as title, and the
        // phone.
        ActivityMallHome.redirectToActivity(Robolectric.buildActivity(Activity.class).setup().get(), STORE, "Fit Shop", "400100");
        FragmentActivity home = Session.openNext();
        // Only the index request is awaited here; tests that check the cart badge wait for the
        // cart request themselves.
        answered(INDEX);
        return home;
    }

    @Test
    public void homeShowsTheStorePageAndOpensItsTiles() throws Exception {
        StandIn.answerOk(INDEX, json("list", array(group("Hot", 3, tile("Protein", 1, 3, 0), tile("Food", 2, 0, 4)),
                group("New", 4, tile("Bar", 1, 5, 0)))));
        FragmentActivity home = openHome();
        assertEquals(STORE + "", StandIn.lastRequest(INDEX).getString("storeId"));
        assertEquals("Fit Shop", text(home, R.id.tv_title));
        assertEquals("Hot", text(home, R.id.tv_mall_main_item_list_title));
        assertEquals("¥9.5", text(home, R.id.tv_mall_home_main_grid_item_price));
        // The home asks for the cart list too, and waiting on it lets the badge show 2.
        answered("app/shop/cart/getStoreCartList");
        assertEquals("2", text(home, R.id.tv_mall_home_tab_cart_number_label));

        // The only grid tile belongs to the New group, goods 5.
        home.findViewById(R.id.lay_mall_home_main_grid_item).performClick();
        assertEquals(5, next(ActivityMallGoodsDetail.class).getIntent().getIntExtra("intent_goods_id", 0));
        ListView list = (ListView) home.findViewById(R.id.lv_mall_main_item_list);
        // Row 1 of the Hot list is the Food tile of type 2, which opens category 4 with its name
        // as the title.
        list.getChildAt(1).findViewById(R.id.lay_mall_home_main_list_item).performClick();
        Activity category = next(ActivityMallCategory.class);
        assertEquals(4, category.getIntent().getIntExtra("categoryId", 0));
        assertEquals("Food", text(category, R.id.tv_title));

        StandIn.answerOk(INDEX, json("list", array(group("Sale", 2, tile("Week sale", 3, 0, 0)))));
        // Every fragment of the home is treated as a refresh listener; a fragment that is not one
        // would fail the cast.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            ((SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
        }
        // Waits for the second index request, then lets 1.5 s pass so the spinner is gone.
        awaitRefresh(INDEX, 2);
        assertEquals("Sale", text(home, R.id.tv_mall_home_main_news));
        // The new answer replaces the old groups, leaving one.
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.lay_mall_home_main)).getChildCount());
    }

    @Test
    public void categoryTabOpensTheTappedSubCategory() throws Exception {
        StandIn.answerOk("app/shop/category/getList", json("category", array(json("id", 4, "name", "Food",
                "child", array(json("id", 41, "name", "Bars", "pid", 4), json("id", 42, "name", "Drinks", "pid", 4))))));
        FragmentActivity home = openHome();
        home.findViewById(R.id.lay_mall_home_tab_category).performClick();
        // The category list is requested only when its tab is tapped, and it carries the store id.
        assertEquals(STORE + "", answered("app/shop/category/getList").getString("storeId"));
        assertEquals("Food", text(home, R.id.tv_mall_home_category_item_title_name));
        ViewGroup tags = (ViewGroup) home.findViewById(R.id.fy_mall_home_category_item_tag);
        // Child 1 is Drinks, so position 1 is passed on as categorySubPosition.
        tags.getChildAt(1).performClick();
        Activity goodsList = next(ActivityMallGoodsList.class);
        assertEquals(1, goodsList.getIntent().getIntExtra("categorySubPosition", -1));
    }

    @Test
    public void userTabShowsOrderCountsAndOpensTheLists() throws Exception {
        StandIn.answerOk("app/shop/member/getOrderCount", json("waitPayNum", 2, "waitShipNum", 0, "waitReceiveNum", 1));
        FragmentActivity home = openHome();
        // Tapping the user tab asks for the order counts.
        home.findViewById(R.id.lay_mall_home_tab_user).performClick();
        answered("app/shop/member/getOrderCount");
        assertEquals("Tester", text(home, R.id.tv_mall_home_user_name));
        assertEquals("2", text(home, R.id.tv_mall_home_user_paying_number_label));
        // waitReceiveNum 1 fills the shipping label.
        assertEquals("1", text(home, R.id.tv_mall_home_user_shipping_number_label));

        home.findViewById(R.id.lay_mall_home_user_paying_orders).performClick();
        Activity orders = next(ActivityMallOrderList.class);
        // The order list loads its orders as it starts; the paying entry opens it on page 1.
        answered("app/shop/order/getStoreOrderList");
        // "To pay" is both checked and shown
        assertEquals(1, ((ViewPager) orders.findViewById(R.id.vp_mall_order_list)).getCurrentItem());
        home.findViewById(R.id.lay_mall_home_user_address_list).performClick();
        next(ActivityMallAddressList.class);
    }

    @Test
    public void refusedStorePageShowsTheServerMessage() throws Exception {
        // Code 1 refuses the page, and its message must appear as a toast.
        StandIn.answer(INDEX, 1, "store closed", new JSONObject());
        openHome();
        assertEquals("store closed", ShadowToast.getTextOfLatestToast());
    }
}
