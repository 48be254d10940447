/*
 * Tests the club news list and the coach list, both opened with a title through
 * redirectToActivity. News is checked for row content, opening an article and appending exactly
 * one further page when scrolled to the end. The coach list is checked for its rows, opening a
 * coach's detail, booking from a row, and a failing answer. Every test queues the answer before
 * opening, waits for the request, and advances the clock before asserting.
 */
package cn.privatra.app.club;

import static cn.privatra.app.Session.clock;
import static cn.privatra.app.Session.started;
import static cn.privatra.app.Session.texts;
import static cn.privatra.app.club.ClubTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.club.activity.ActivityClubNews;
import cn.privatra.app.club.activity.ActivityCoachDetail;
import cn.privatra.app.club.activity.ActivityCoachList;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.order.activity.ActivityOrderCoach;

/** Club news and the coach list (home club menus). */
@RunWith(RobolectricTestRunner.class)
public class ClubNewsAndCoachListTest {
    private static final String NEWS = "app/club/news/get-list";
    private static final String COACHES = "app/club/coaches/get-list";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
    }

    /**
     * Ids run from `from` to `from + count - 1`. Even ids get a cover and odd ids an empty one, so
     * both cases appear in the list.
     */
    private static JSONObject news(int from, int count) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = from; i < from + count; i++) {
            list.put(new JSONObject().put("id", i).put("title", "News " + i).put("url", "https://example.org/n" + i)
                    .put("publishTime", 1700000000).put("cover", i % 2 == 0 ? "https://example.org/c.jpg" : ""));
        }
        return new JSONObject().put("newsData", list);
    }

    @Test
    public void newsShowsTheListOpensAnArticleAndAppendsTheNextPageOnce() throws Exception {
        // The first page holds 16 articles.
        StandIn.answerOk(NEWS, news(0, 16));
        ActivityClubNews.redirectToActivity(app(), "Club news");
        ActivityClubNews a = Session.openNext();
        StandIn.awaitRequest(NEWS);
        clock(200);
        assertTrue(texts(a).containsAll(java.util.Arrays.asList("Club news", "News 0", "News 1")));
        // News asks 30 per page, where the activity list asks 20.
        assertEquals("30", StandIn.lastRequest(NEWS).getString("limit"));

        ListView lv = a.findViewById(R.id.lv_club_news);
        // Clicking position 1 opens ActivityWeb with that article's own url, the one ending in n1.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Intent web = started(ActivityWeb.class);
        assertEquals("https://example.org/n1", web.getStringExtra(ActivityWeb.INTENT_URL));

        // 16 rows are more than half a page: scrolling to the end asks for the rows after them
        StandIn.answerOk(NEWS, news(16, 2));
        // Index 15 is the last of the 16 rows. The await expects start to be 16, the number of
        // rows already held.
        lv.setSelection(15);
        StandIn.await(() -> "16".equals(StandIn.lastRequest(NEWS).optString("start")));
        clock(300);
        // Footer views are subtracted so only articles count: 16 + 2 = 18.
        assertEquals(18, lv.getAdapter().getCount() - lv.getFooterViewsCount());
        // Position 17 holds the last appended article, showing the new page came after the first
        // one and was added once.
        assertEquals("News 17", ((cn.privatra.app.club.model.ItemClubNews) lv.getItemAtPosition(17)).title);
    }

    @Test
    public void newsWithNoArticlesShowsTheEmptyPage() throws Exception {
        StandIn.answerOk(NEWS, news(0, 0));
        ActivityClubNews.redirectToActivity(app(), "Club news");
        ActivityClubNews a = Session.openNext();
        StandIn.awaitRequest(NEWS);
        clock(1200);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_empty).getVisibility());
        assertTrue(texts(a).contains(a.getString(R.string.txt_empty_page)));
    }

    /**
     * Two coaches with different genders and skills. Passing true adds a shareInfo block to the
     * answer.
     */
    private static JSONObject coaches(boolean share) throws Exception {
        JSONArray list = new JSONArray()
                .put(new JSONObject().put("id", 31).put("userId", 2031).put("nickname", "Coach Wang").put("gender", 1).put("goodAt", "Boxing").put("avatar", ""))
                .put(new JSONObject().put("id", 32).put("userId", 2032).put("nickname", "Coach Li").put("gender", 2).put("goodAt", "Yoga").put("avatar", ""));
        JSONObject data = new JSONObject().put("coachesData", list);
        if (share) {
            data.put("shareInfo", new JSONObject().put("title", "Our coaches").put("des", "d").put("shareUrl", "https://example.org/c").put("imgUrl", ""));
        }
        return data;
    }

    @Test
    public void coachListShowsCoachesOpensADetailAndBooks() throws Exception {
        StandIn.answerOk(COACHES, coaches(true));
        ActivityCoachList.redirectToActivity(app(), "Coaches");
        ActivityCoachList a = Session.openNext();
        StandIn.awaitRequest(COACHES);
        clock(200);
        assertTrue(texts(a).containsAll(java.util.Arrays.asList("Coaches", "Coach Wang", "Boxing", "Coach Li", "Yoga")));
        assertEquals("0", StandIn.lastRequest(COACHES).getString("start"));

        ListView lv = a.findViewById(R.id.lv_coach_list);
        // Position 1 is the second coach, so its id 32 must arrive in the "intent_coach_id" extra.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Intent detail = started(ActivityCoachDetail.class);
        assertNotNull(detail);
        assertEquals(32, detail.getIntExtra("intent_coach_id", 0));

        // The booking control inside the first row opens ActivityOrderCoach directly, without
        // going through the detail screen.
        lv.getChildAt(0).findViewById(R.id.lay_coach_item_order).performClick();
        Intent order = started(ActivityOrderCoach.class);
        assertNotNull(order);
    }

    @Test
    public void coachListFailureToastsAndShowsTheEmptyPage() throws Exception {
        // A non-zero code toasts the generic network-error text, not "busy", and shows the empty
        // page. That page has a different id from the news screen's.
        StandIn.answer(COACHES, 5, "busy", new JSONObject());
        ActivityCoachList.redirectToActivity(app(), "Coaches");
        ActivityCoachList a = Session.openNext();
        StandIn.awaitRequest(COACHES);
        clock(200);
        assertEquals(a.getString(R.string.toast_network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_empty_page).getVisibility());
    }
}
