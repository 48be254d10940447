/*
 * Checks the mall's goods grids: a category page with sale and price sorting, the sub-category
 * pager, keyword search and the paged favourites list. Each test queues the list answer and
 * launches the page from a plain host activity. It then waits for the request with answered or
 * awaitCount and reads rows from the shared rv_goods_list grid. Later requests to the same path
 * are read back with lastRequest, and taps on rows are followed by next to open the started
 * screen.
 */
package cn.privatra.app.mall;

import static cn.privatra.app.mall.MallData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.mall.activity.ActivityMallCategory;
import cn.privatra.app.mall.activity.ActivityMallGoodsCollection;
import cn.privatra.app.mall.activity.ActivityMallGoodsDetail;
import cn.privatra.app.mall.activity.ActivityMallGoodsList;
import cn.privatra.app.mall.activity.ActivityMallGoodsSearch;
import cn.privatra.app.mall.model.ItemCategory;

/** The goods lists: a category page, the sub-category pager, search and the favourites. */
@RunWith(RobolectricTestRunner.class)
public class MallGoodsListTest {
    private static final String GOODS = "app/shop/category/getGoodsList";
    /**
     * Plain launcher activity, rebuilt for each test and passed to every redirectToActivity call.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static RecyclerView grid(Activity root) throws Exception {
        RecyclerView rv = (RecyclerView) root.findViewById(R.id.rv_goods_list);
        // Rows appear only after the answer is bound, so waiting for a first child avoids reading
        // an empty grid.
        StandIn.await(() -> rv.getChildCount() > 0);
        return rv;
    }

    @Test
    public void categoryPageListsItsGoodsAndSortsByPrice() throws Exception {
        // Two rows, so that the formatting of a fractional price, 2.5, can be checked in row 1.
        StandIn.answerOk(GOODS, list(goods(3, "Protein", 30), goods(5, "Bar", 2.5)));
        ActivityMallCategory.redirectToActivity(host, "Food", STORE, 4);
        Activity category = Session.openNext();
        JSONObject sent = answered(GOODS);
        assertEquals("4", sent.getString("categoryId"));
        // The first load sorts by sale, sent as sortSale 1.
        assertEquals("1", sent.getString("sortSale"));
        assertEquals("Food", text(category, R.id.tv_title));
        RecyclerView rv = grid(category);
        assertEquals("Bar", text(rv.getChildAt(1), R.id.tv_goods_list_one_name));
        assertEquals("¥2.5", text(rv.getChildAt(1), R.id.tv_goods_list_one_price));

        // The first price tap sends sortPrice 1 and drops sortSale; the second tap sends 2, so
        // repeated taps switch between the two values.
        category.findViewById(R.id.ly_goods_list_sort_by_price).performClick();
        awaitCount(GOODS, 2);
        // After the second request is counted, the latest one is the sort request.
        sent = StandIn.lastRequest(GOODS);
        assertEquals("1", sent.getString("sortPrice"));
        assertFalse(sent.has("sortSale"));
        category.findViewById(R.id.ly_goods_list_sort_by_price).performClick();
        awaitCount(GOODS, 3);
        assertEquals("2", StandIn.lastRequest(GOODS).getString("sortPrice"));

        // Row 0 is goods 3, whose id reaches the detail page as intent_goods_id.
        rv.getChildAt(0).findViewById(R.id.ly_goods_list_item).performClick();
        assertEquals(3, next(ActivityMallGoodsDetail.class).getIntent().getIntExtra("intent_goods_id", 0));
    }

    @Test
    public void subCategoryPagerOpensOnTheTappedSubCategory() throws Exception {
        StandIn.answerOk(GOODS, list(goods(3, "Protein", 30)));
        // Builds the category through the app's own parser from the shape the category endpoint
        // answers with; its two children sit at positions 0 and 1.
        ItemCategory food = ItemCategory.parseList(json("category", array(json("id", 4, "name", "Food",
                "child", array(json("id", 41, "name", "Bars", "pid", 4), json("id", 42, "name", "Drinks", "pid", 4))))), STORE).get(0);
        // Position 1 selects Drinks, id 42, as the starting page.
        ActivityMallGoodsList.redirectToActivity(host, food, 1);
        Activity goodsList = Session.openNext();
        // Lets the pager settle before its position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, ((ViewPager) goodsList.findViewById(R.id.vp_mall_goods_list)).getCurrentItem());
        // Both sub-category pages ask for goods, so at least two requests are awaited and each id
        // must appear among them.
        awaitCount(GOODS, 2);
        boolean[] asked = new boolean[2];
        for (JSONObject r : StandIn.requests()) {
            // The sent fields sit under the fields key of each recorded request.
            String id = r.getJSONObject("fields").optString("categoryId");
            asked[0] |= id.equals("41");
            asked[1] |= id.equals("42");
        }
        assertTrue(asked[0] && asked[1]);
        assertEquals("Food", text(goodsList, R.id.tv_title));
    }

    @Test
    public void searchSendsEachKeywordAndShowsTheResult() throws Exception {
        ActivityMallGoodsSearch.redirectToActivity(host, STORE);
        Activity search = Session.openNext();
        // An always-true wait gives the page one pass; no search may have been sent before
        // anything is typed.
        StandIn.await(() -> true);
        assertNull(StandIn.lastRequest("app/shop/search"));

        StandIn.answerOk("app/shop/search", list(goods(3, "Protein", 30)));
        ((EditText) search.findViewById(R.id.et_goods_search)).setText("pro");
        // Typing alone sends the search, with the keyword and the store id.
        JSONObject sent = answered("app/shop/search");
        assertEquals("pro", sent.getString("keyword"));
        assertEquals(String.valueOf(STORE), sent.getString("storeId"));
        assertEquals("Protein", text(grid(search).getChildAt(0), R.id.tv_goods_list_one_name));

        // An empty answer for the second keyword makes the empty page show.
        StandIn.answerOk("app/shop/search", list());
        ((EditText) search.findViewById(R.id.et_goods_search)).setText("zzz");
        awaitCount("app/shop/search", 2);
        assertEquals(View.VISIBLE, search.findViewById(R.id.ly_goods_list_empty_page).getVisibility());
    }

    @Test
    public void favouritesLoadTheNextPageFromTheEnd() throws Exception {
        // Ten goods form the first page, so reaching its end asks for more.
        JSONObject[] page = new JSONObject[10];
        for (int i = 0; i < page.length; i++) {
            page[i] = goods(100 + i, "Goods " + i, 10);
        }
        StandIn.answerOk("app/shop/favorite/getFavoriteGoodsList", list((Object[]) page));
        ActivityMallGoodsCollection.redirectToActivity(host, STORE);
        Activity favourites = Session.openNext();
        assertEquals(View.GONE, favourites.findViewById(R.id.ly_goods_list_sort).getVisibility());
        // The first page starts at offset 0.
        assertEquals("0", answered("app/shop/favorite/getFavoriteGoodsList").getString("start"));
        grid(favourites);
        StandIn.answerOk("app/shop/favorite/getFavoriteGoodsList", list(goods(200, "Last", 1)));
        ((RecyclerView) favourites.findViewById(R.id.rv_goods_list)).scrollToPosition(9);
        // Scrolling to the last row, position 9, triggers the next-page request.
        awaitCount("app/shop/favorite/getFavoriteGoodsList", 2);
        // The next start is the number of rows already loaded, 10.
        assertEquals("10", StandIn.lastRequest("app/shop/favorite/getFavoriteGoodsList").getString("start"));
        // Eleven rows means the single goods of the second answer was appended after the ten.
        StandIn.await(() -> ((RecyclerView) favourites.findViewById(R.id.rv_goods_list)).getAdapter().getItemCount() >= 11);
    }
}
