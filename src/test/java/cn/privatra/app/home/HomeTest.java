/*
 * Drives the home screen under Robolectric. Each test queues a JSON reply on StandIn before the
 * request it answers, opens the hub through HomeKit.openHome and waits until StandIn has seen the
 * request. It then advances the clock so the reply is rendered, and checks the visible texts and
 * the intent each click starts. setUp gives every test a fresh StandIn, empty SPUtils preferences
 * and a signed-in ordinary user, so no state carries over between tests. The news and mainPage
 * builders produce the JSON shape the main page reads.
 */
package cn.privatra.app.home;

import static cn.privatra.app.Session.clock;
import static cn.privatra.app.Session.started;
import static cn.privatra.app.Session.texts;
import static cn.privatra.app.home.HomeKit.openHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.club.activity.ActivityClubActivityList;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.home.activity.ActivityHome;
import cn.privatra.app.home.activity.ActivityNotificationList;
import cn.privatra.app.home.activity.ActivityProfile;
import cn.privatra.app.home.activity.ActivitySetting;
import cn.privatra.app.entry.activity.ActivityEntryLogin;
import cn.privatra.app.mall.activity.ActivityMallGoodsDetail;

/** The hub: its four pages, what they load and the screens their menus open. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Endpoint of the main page, used both to queue its replies and to look up the requests the
     * page sent.
     */
    static final String MAIN = "app/index/get-home";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // The preferences are cleared before signing in, so the clear cannot undo whatever the
        // sign-in records; the log-out test later relies on a stored current user.
        SPUtils.getInstance().clear();
        Session.signIn(ItemUser.RoleType.User);
    }

    /**
     * Builds a page of news with ids from 'from' up to 'from + count - 1'. For example, news(10,
     * 3) gives ids 10, 11 and 12, titled "News 10" to "News 12". recommendPostType cycles through
     * i % 4, so a page of ten covers types 0 to 3.
     */
    static JSONObject news(int from, int count) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = from; i < from + count; i++) {
            list.put(new JSONObject().put("id", i).put("title", "News " + i).put("textDes", "About " + i)
                    .put("url", "https://example.org/news/" + i).put("publishTime", 1700000000).put("recommendPostType", i % 4));
        }
        // The items go under postsData, the key the page reads its news from.
        return new JSONObject().put("postsData", list);
    }

    /**
     * The first page as the server returns it: ten news items, two menu entries of different
     * models and the check-in figures. Ten items make a full page, which the paging step relies
     * on, and the test looks for the check-in count 12 among the texts.
     */
    static JSONObject mainPage() throws Exception {
        return news(0, 10)
                .put("findList", new JSONArray()
                        .put(new JSONObject().put("title", "Club events").put("model", "activity"))
                        .put(new JSONObject().put("title", "Shoes").put("model", "mallGoods")
                                .put("data", new JSONObject().put("storeId", 4).put("goodsId", 40))))
                .put("checkIn", new JSONObject().put("count", 12).put("hint", "How was it?")
                        .put("shareUrl", "https://example.org/s").put("duration", 30).put("targetDuration", 60));
    }

    @Test
    public void theMainPageShowsMenusCheckInsAndNewsAndOpensThem() throws Exception {
        // The reply is queued before the activity opens because the page requests it while
        // starting.
        StandIn.answerOk(MAIN, mainPage());
        ActivityHome home = openHome();
        JSONObject sent = StandIn.awaitRequest(MAIN);
        // The first request asks from offset 0.
        assertEquals("0", sent.getString("start"));
        // Advancing the clock lets the queued reply be delivered and the views filled before their
        // texts are read.
        clock(200);
        assertTrue(texts(home).containsAll(Arrays.asList("Club events", "Shoes", "12", "News 0", "About 0")));

        ViewGroup menu = home.findViewById(R.id.lay_home_main_menu);
        // The first entry, model activity, opens the club activity list with its title as
        // intent_title. The second, model mallGoods, opens goods detail.
        menu.getChildAt(0).performClick();
        assertEquals("Club events", started(ActivityClubActivityList.class).getStringExtra("intent_title"));
        menu.getChildAt(1).performClick();
        assertNotNull(started(ActivityMallGoodsDetail.class));

        ListView lv = home.findViewById(R.id.lv_home_main);
        lv.performItemClick(null, 2, 2);   // the header is position 0
        // Position 2 minus the one header is the second news item, id 1, so its URL ends in
        // news/1.
        assertEquals("https://example.org/news/1", started(ActivityWeb.class).getStringExtra(ActivityWeb.INTENT_URL));

        // a full page: reaching its end loads the next one after it
        StandIn.answerOk(MAIN, news(10, 3));
        // Selecting position 10 scrolls to the end of the ten loaded items, which makes the page
        // ask for the next one from offset 10, the number of items already loaded.
        lv.setSelection(10);
        StandIn.await(() -> "10".equals(StandIn.lastRequest(MAIN).optString("start")));
        clock(300);
        // 10 items from the first page plus 3 from the second; the header view is subtracted from
        // the adapter count.
        assertEquals(13, lv.getAdapter().getCount() - lv.getHeaderViewsCount());
    }

    @Test
    public void theTabsSwitchPagesAndTheUserPageOpensItsScreens() throws Exception {
        // The user page's reply is queued up front but awaited only after its tab is clicked.
        StandIn.answerOk("app/users/wefitUserInfo", new JSONObject().put("vipStatus", 0)
                .put("list", new JSONArray().put(new JSONObject().put("title", "My orders").put("url", "https://example.org/orders")))
                .put("workerInfo", new JSONArray()));
        ActivityHome home = openHome();
        home.findViewById(R.id.lay_home_tab_user).performClick();
        StandIn.awaitRequest("app/users/wefitUserInfo");
        clock(200);
        // The user page is found by its fragment tag, so its own visibility can be checked apart
        // from the activity's.
        View user = home.getSupportFragmentManager().findFragmentByTag("home_page_3").getView();
        assertTrue(user.isShown());
        // The name and phone come from the signed-in session, and vipStatus 0 makes the page show
        // the not-member card text.
        assertTrue(texts(user).containsAll(Arrays.asList("Tester", "13800000000", "My orders",
                home.getString(R.string.txt_home_user_card_empty_not_member))));

        ((ViewGroup) home.findViewById(R.id.lay_home_user_menu_top)).getChildAt(0).performClick();
        assertEquals("https://example.org/orders", started(ActivityWeb.class).getStringExtra(ActivityWeb.INTENT_URL));
        home.findViewById(R.id.tv_home_user_name).performClick();
        assertNotNull(started(ActivityProfile.class));
        home.findViewById(R.id.lay_home_user_setting).performClick();
        assertNotNull(started(ActivitySetting.class));

        // Switching back to the main tab must hide the user page, not just show the list on top of
        // it.
        home.findViewById(R.id.lay_home_tab_main).performClick();
        clock(100);
        assertTrue(home.findViewById(R.id.lv_home_main).isShown());
        assertTrue(!user.isShown());

        // log out: confirmed, the user is forgotten and the login screen opens
        home.findViewById(R.id.lay_home_tab_user).performClick();
        home.findViewById(R.id.lay_home_user_logout).performClick();
        // confirmDialog accepts the log-out prompt; after that the stored current user id reads 0.
        HomeKit.confirmDialog();
        assertNotNull(started(ActivityEntryLogin.class));
        assertEquals(0, SPUtils.getInstance().getCurrentUserId());
    }

    @Test
    public void theMessagePageShowsTheNoticesAndOpensTheirList() throws Exception {
        StandIn.answerOk("app/users/get-message-center", new JSONObject()
                .put("messageCenter", new JSONArray().put(new JSONObject().put("title", "Club notices").put("topMS", "Pool closed")
                        .put("type", "club").put("clubId", 1).put("newMSCount", 3))));
        ActivityHome home = openHome();
        home.findViewById(R.id.lay_home_tab_message).performClick();
        StandIn.awaitRequest("app/users/get-message-center");
        clock(200);
        assertTrue(texts(home).containsAll(Arrays.asList("Club notices", "Pool closed")));
        ((ViewGroup) home.findViewById(R.id.lay_home_message_notify)).getChildAt(0).performClick();
        // The first notice row passes its title and clubId on to the notification list.
        Intent list = started(ActivityNotificationList.class);
        assertEquals("Club notices", list.getStringExtra("title"));
        assertEquals(1, list.getIntExtra("clubId", 0));
    }
}
