/*
 * Drives the club moments screens under Robolectric against StandIn. Each test queues canned JSON
 * answers by endpoint path, opens a screen from a bare host activity and takes it with
 * Session.openNext. It then runs the main looper through settle until a StandIn.await condition
 * holds, and checks both the rendered views and the request fields StandIn recorded. Every test
 * starts from the same state: StandIn started, a Director signed in and ServicePostMessage served.
 * The static helpers build feed pages, pick context-menu items and open the feed, and
 * MomentsHistoryTest reuses settle, text and host.
 */
package cn.privatra.app.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import javax.imageio.ImageIO;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.club.service.ServicePostMessage;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.moments.activity.ActivityMomentsList;
import cn.privatra.app.moments.activity.ActivityMomentsPostMessage;
import cn.privatra.app.moments.activity.ActivityMomentsStickyList;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

/** The club moments feed, its pinned list and the post screen, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class MomentsFeedTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one gets a freshly started StandIn and a new Director
        // session; the Director role is what lets the pinned list offer unpin (item 3) later on.
        StandIn.start();
        Session.signIn(ItemUser.RoleType.Director);
        // The post test needs this service: per its own comment, the feed reloads when the service
        // reports the post done, and that test counts two get-list requests to see it.
        Session.serve(ServicePostMessage.class);
    }

    @After
    public void tearDown() {
        // The post test gives the Weibo platform an account; removing it here keeps later tests
        // from starting with a Weibo account set.
        ShareSDK.getPlatform(SinaWeibo.NAME).removeAccount(true);
    }

    /**
     * Builds one feed item with fixed counts (3 likes, 1 comment), a publish time of now in
     * seconds, an author nicknamed "User" plus userId, and one recent comment "nice" by user 7.
     * The tests pass userId 1001 for a moment whose menu offers delete and 7 for one whose menu
     * does not.
     */
    static JSONObject moment(int id, int userId, String content) throws Exception {
        return new JSONObject().put("id", id).put("content", content).put("upCount", 3).put("commentCount", 1)
                .put("publishTime", System.currentTimeMillis() / 1000)
                .put("user", new JSONObject().put("id", userId).put("nickname", "User" + userId))
                .put("recentComments", new JSONArray().put(new JSONObject().put("id", 5).put("content", "nice")
                        .put("user", new JSONObject().put("id", 7).put("nickname", "Bo"))));
    }

    /**
     * Wraps moments in the shape both get-list and topList answers use: the items under
     * circlesData and an empty circlesViewData; with no arguments it gives an empty page.
     */
    static JSONObject page(JSONObject... moments) throws Exception {
        return new JSONObject().put("circlesData", new JSONArray(moments)).put("circlesViewData", new JSONArray());
    }

    /** Lets the answers and the screens' delayed (at most 1.5 s) messages through. */
    static void settle() {
        // The main looper is paused under Robolectric, so nothing posted to it runs until this
        // advances its clock by 2 s, which runs every message due within that time, answers
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if the id is absent from root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Picks an item of a list row's context menu, as the system builds and reports it; false when
     * the menu does not offer it.
     */
    static boolean pickContextItem(Activity a, ListView lv, int listPosition, int itemId) {
        // A real ContextMenuBuilder lets the activity fill the menu through its own
        // onCreateContextMenu, so the test sees exactly the items the screen chooses to offer for
        // that row.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // The position doubles as the row id. For the feed it counts the header at 0, so the first
        // moment is position 1.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(lv, listPosition, listPosition);
        menu.setCurrentMenuInfo(info);
        a.onCreateContextMenu(menu, lv, info);
        // findItem gives null when onCreateContextMenu did not add that id, and that null is what
        // makes the helper return false without selecting anything.
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            a.onContextItemSelected(item);
        }
        return item != null;
    }

    /** The screen a moments screen is opened from (home, a push's transitional screen). */
    static Activity host() {
        // A plain Activity that is created, started and resumed gives redirectToActivity a Context
        // to start from; the screen it starts is then taken with Session.openNext.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static ActivityMomentsList openFeed() throws Exception {
        // The string passed here is the title, which the first test checks on the title bar.
        ActivityMomentsList.redirectToActivity(host(), "Moments");
        return Session.openNext();
    }

    @Test
    public void feedShowsPagesAndPinnedAndLikesAndDeletes() throws Exception {
        // Opening the feed sends both the list and the pinned requests, so both answers are queued
        // before the screen opens.
        StandIn.answerOk("app/club/circles/get-list", page(moment(11, 1001, "first post"), moment(12, 7, "second")));
        StandIn.answerOk("app/club/circles/topList", page(moment(20, 7, "pinned one")));
        ActivityMomentsList a = openFeed();
        ListView lv = (ListView) a.findViewById(R.id.lv_moments);
        // The header is adapter position 0; its pinned container is taken before loading so the
        // wait below can watch it fill.
        LinearLayout pinned = (LinearLayout) lv.getAdapter().getView(0, null, lv)
                .findViewById(R.id.lay_moments_list_header_sticky_container);
        // The adapter holds the moments plus two rows, the header at 0 and one trailing row, so
        // two moments give 4; the pinned container gets one child per pinned moment.
        StandIn.await(() -> { settle(); return lv.getAdapter().getCount() == 4 && pinned.getChildCount() == 1; });
        assertEquals("Moments", ((TitleView) a.findViewById(R.id.lay_title)).getTitle());
        // Moment 11 sits at position 1, right after the header, and it carries the comment preview
        // "nice" built by moment.
        View row = lv.getAdapter().getView(1, null, lv); // after the header
        assertEquals("first post", text(row, R.id.tv_moments_item_content));
        assertEquals("nice", text(row, R.id.tv_moments_item_comment_content));
        assertEquals("pinned one", text(pinned.getChildAt(0), R.id.tv_moments_list_header_sticky_item));
        // The feed asks for its first page with limit 20.
        assertEquals("20", StandIn.lastRequest("app/club/circles/get-list").getString("limit"));

        // The answer carries hasUp 1 and upCount 4, and the row is expected to show 4 likes and
        // the liked label afterwards.
        StandIn.answerOk("app/club/circles/up", new JSONObject().put("hasUp", 1).put("upCount", 4));
        // The left menu on the row is the like action; it sends circleId 11 for the moment at
        // position 1.
        row.findViewById(R.id.lay_moments_item_menu_left).performClick();
        assertEquals("11", StandIn.awaitRequest("app/club/circles/up").getString("circleId"));
        // The row is built again from the adapter because the old view does not show the change.
        row = lv.getAdapter().getView(1, null, lv);
        assertEquals("4 " + a.getString(R.string.txt_moments_item_like), text(row, R.id.tv_moments_item_like));
        assertEquals(a.getString(R.string.txt_moments_item_liked), text(row, R.id.tv_moments_item_menu_left));

        StandIn.answerOk("app/club/circles/remove-circle", null);
        // Item 2 is delete, offered for moment 11 by user 1001. A successful delete drops the
        // count from 4 to 3 and shows the success toast.
        assertTrue(pickContextItem(a, lv, 1, 2)); // own moment: delete is offered
        assertEquals("11", StandIn.awaitRequest("app/club/circles/remove-circle").getString("circleId"));
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals(a.getString(R.string.toast_moments_item_delete_success), ShadowToast.getTextOfLatestToast());
        // After the delete, position 1 holds moment 12 by user 7, so the same menu no longer
        // offers item 2.
        assertTrue(!pickContextItem(a, lv, 1, 2)); // someone else's: no delete
    }

    @Test
    public void aRefusedDeleteKeepsTheMomentAndSaysItFailed() throws Exception {
        StandIn.answerOk("app/club/circles/get-list", page(moment(11, 1001, "first post")));
        StandIn.answerOk("app/club/circles/topList", page());
        ActivityMomentsList a = openFeed();
        ListView lv = (ListView) a.findViewById(R.id.lv_moments);
        StandIn.await(() -> { settle(); return lv.getAdapter().getCount() == 3; });
        // An error envelope (code 3, message "no") answers the delete; the row must stay, count
        // still 3, and the fail toast must show instead.
        StandIn.answer("app/club/circles/remove-circle", 3, "no", null);
        assertTrue(pickContextItem(a, lv, 1, 2));
        StandIn.awaitRequest("app/club/circles/remove-circle");
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals(a.getString(R.string.toast_moments_item_delete_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMenuLeftOpenWhenTheFeedReloadsShorterDoesNotBlockTheNextMenu() throws Exception {
        // Three moments give 5 rows: the header, moments at positions 1 to 3, and the trailing
        // row.
        StandIn.answerOk("app/club/circles/get-list", page(moment(11, 7, "a"), moment(12, 7, "b"), moment(13, 7, "c")));
        StandIn.answerOk("app/club/circles/topList", page());
        ActivityMomentsList a = openFeed();
        ListView lv = (ListView) a.findViewById(R.id.lv_moments);
        StandIn.await(() -> { settle(); return lv.getAdapter().getCount() == 5; });
        // Opens the menu on position 3, the last moment, before the feed shrinks under it.
        lv.getAdapter().getView(3, null, lv).findViewById(R.id.iv_moments_item_menu).performClick(); // the third row
        settle();
        StandIn.answerOk("app/club/circles/get-list", page(moment(11, 7, "a")));
        // Called directly as the pull-to-refresh would call it; the new answer leaves one moment,
        // so 3 rows.
        a.onRefresh();
        StandIn.await(() -> { settle(); return lv.getAdapter().getCount() == 3; });
        View row = lv.getAdapter().getView(1, null, lv);
        row.findViewById(R.id.iv_moments_item_menu).performClick();
        settle();
        // A menu that has opened has a layout width above zero, so this shows the menu left open
        // on row 3 did not stop row 1's menu from opening.
        assertTrue(row.findViewById(R.id.lay_moments_item_menu).getLayoutParams().width > 0);
    }

    @Test
    public void pinnedListOpensFromHeaderAndUnpins() throws Exception {
        StandIn.answerOk("app/club/circles/get-list", page());
        StandIn.answerOk("app/club/circles/topList", page(moment(20, 7, "pinned one"), moment(21, 7, "pinned two")));
        ActivityMomentsList feed = openFeed();
        ListView feedList = (ListView) feed.findViewById(R.id.lv_moments);
        View header = feedList.getAdapter().getView(0, null, feedList);
        // Two children means both pinned moments have loaded and are shown in the header.
        StandIn.await(() -> { settle(); return ((LinearLayout) header.findViewById(R.id.lay_moments_list_header_sticky_container))
                .getChildCount() == 2; }); // shown and kept in the cache that "see all" needs
        // The "see all" link on the header opens the pinned list screen.
        header.findViewById(R.id.tv_moments_list_header_sticky_more).performClick();
        settle();
        ActivityMomentsStickyList a = Session.openNext();
        ListView lv = (ListView) a.findViewById(R.id.lv_moments_sticky_list);
        // the cached list shows first: its own request must be answered too, before the unpin
        StandIn.await(() -> StandIn.requests().stream().filter(r -> r.optString("path").endsWith("circles/topList")).count() >= 2);
        // Picks up the pinned screen's own topList request, the second one recorded, so it has
        // been answered before the unpin is tried.
        StandIn.awaitRequest("app/club/circles/topList");
        // The pinned list has no header row: two pinned moments give exactly 2 rows, positions 0
        // and 1.
        StandIn.await(() -> { settle(); return lv.getAdapter().getCount() == 2; });
        // The pinned screen asks with count 30, where the feed's list request uses limit 20.
        assertEquals("30", StandIn.lastRequest("app/club/circles/topList").getString("count"));

        StandIn.answerOk("app/club/circles/setToplist", null);
        // Item 3 is unpin; position 1 here is moment 21, and after the answer only moment 20
        // ("pinned one") is left at position 0.
        assertTrue(pickContextItem(a, lv, 1, 3)); // a director unpins
        assertEquals("21", StandIn.awaitRequest("app/club/circles/setToplist").getString("circleId"));
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("pinned one", text(lv.getAdapter().getView(0, null, lv), R.id.tv_moments_item_content));
    }

    @Test
    public void postWithPictureUploadsPostsSharesAndReloadsFeed() throws Exception {
        StandIn.answerOk("app/club/circles/get-list", page());
        StandIn.answerOk("app/club/circles/topList", page());
        // The signing answer for the picture upload (policy and signature) is queued before
        // posting, since the picked image is uploaded before the post request.
        StandIn.answerOk("app/welcome/upyun-file", new JSONObject().put("policy", "p").put("signature", "s"));
        StandIn.answerOk("app/club/circles/add", null);
        // An account on the Weibo platform is what lets the share run; tearDown removes it again.
        ShareSDK.getPlatform(SinaWeibo.NAME).setAccount(new HashMap<String, Object>());
        ActivityMomentsList feed = openFeed();
        settle();
        ((LinearLayout) feed.findViewById(R.id.lay_title_right)).getChildAt(0).performClick();
        ActivityMomentsPostMessage a = Session.openNext();

        ((TextView) a.findViewById(R.id.et_post_content)).setText("  hello  ");
        GridView grid = (GridView) a.findViewById(R.id.gv_post_images);
        // With no picture yet, position 0 of the grid is the add tile, and clicking it starts the
        // picker for a result.
        grid.performItemClick(null, 0, 0); // the add tile opens the picker
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        File png = new File(a.getCacheDir(), "picked.png");
        // A real 40 by 30 PNG in the cache gives the picked Uri a file that can be decoded.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // After one picture the grid holds 2 tiles: the picture and the add tile still after it.
        assertEquals(2, grid.getAdapter().getCount()); // the picture and the add tile

        // Turns on the Weibo share before the post button is clicked.
        a.findViewById(R.id.lay_post_share_weibo).performClick();
        ((LinearLayout) a.findViewById(R.id.lay_title_right)).getChildAt(0).performClick();
        JSONObject sent = StandIn.awaitRequest("app/club/circles/add");
        assertEquals("hello", sent.getString("content"));
        // The images field holds the uploaded picture's address on the upload host, not the local
        // file path.
        assertTrue(sent.getString("images").startsWith("http://upyun.sample-fitness.example/"));
        // the feed reloads when the service reports the post done; the post screen closes once the
        // Weibo share has reported back
        StandIn.await(() -> { settle(); return StandIn.requests().stream()
                .filter(r -> r.optString("path").endsWith("circles/get-list")).count() == 2 && a.isFinishing(); });
    }

    @Test
    public void headerErrorEnvelopeHidesPinnedAreaAndShowsServerMessage() throws Exception {
        StandIn.answerOk("app/club/circles/get-list", page());
        // The pinned request fails with an error envelope, code 3 and message "club closed", while
        // the list itself loads empty.
        StandIn.answer("app/club/circles/topList", 3, "club closed", null);
        ActivityMomentsList a = openFeed();
        // String.valueOf copes with no toast having been shown yet, when the latest toast text may
        // be null.
        StandIn.await(() -> { settle(); return "club closed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())); });
        ListView lv = (ListView) a.findViewById(R.id.lv_moments);
        // On that error the whole pinned area in the header (position 0) is hidden.
        assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.lay_moments_list_header_sticky).getVisibility());
    }

    @Test
    public void loadMoreAsksFromTheShownCountAndStopsOnAShortPage() throws Exception {
        // Eleven moments give 13 rows: the header, moments at positions 1 to 11, and the trailing
        // row.
        JSONObject[] full = new JSONObject[11];
        for (int i = 0; i < full.length; i++) {
            full[i] = moment(100 + i, 7, "m" + i);
        }
        StandIn.answerOk("app/club/circles/get-list", page(full));
        StandIn.answerOk("app/club/circles/topList", page());
        ActivityMomentsList a = openFeed();
        ListView lv = (ListView) a.findViewById(R.id.lv_moments);
        StandIn.await(() -> { settle(); return lv.getAdapter().getCount() == 13; });
        // StandIn is reset before each load-more so that the answer queued next is the one this
        // request gets.
        StandIn.reset();
        StandIn.answer("app/club/circles/get-list", 1, "busy", null);
        a.onLoadMore();
        // The next page starts at 11, the number of moments shown, not the 13 adapter rows.
        assertEquals("11", StandIn.awaitRequest("app/club/circles/get-list").getString("start"));
        settle();
        // An error envelope (code 1, "busy") adds no rows, and the later load-more still works.
        assertEquals(13, lv.getAdapter().getCount()); // an error page adds nothing
        StandIn.reset();
        StandIn.answerOk("app/club/circles/get-list", page(moment(200, 7, "last")));
        a.onLoadMore();
        StandIn.await(() -> { settle(); return lv.getAdapter().getCount() == 14; });
        // Position 12 follows the header and the eleven earlier moments, so the new one lands
        // there.
        assertEquals("last", text(lv.getAdapter().getView(12, null, lv), R.id.tv_moments_item_content));
    }
}
