/*
 * Covers two screens: the list of clubs the user has joined, and the current-club screen with its
 * join history. Each opener queues the answers, starts the screen through redirectToActivity,
 * waits for its requests and advances the clock. Joining or switching is judged by three things:
 * the toast, the current club id stored through SPUtils, and the activity started next. Quitting
 * is expected to reset the stored id to 0.
 */
package cn.privatra.app.club;

import static cn.privatra.app.Session.clock;
import static cn.privatra.app.Session.started;
import static cn.privatra.app.Session.texts;
import static cn.privatra.app.Session.withText;
import static cn.privatra.app.club.ClubTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
import cn.privatra.app.club.activity.ActivityClubAuthenticationScan;
import cn.privatra.app.club.activity.ActivityClubChange;
import cn.privatra.app.club.activity.ActivityClubJoinedList;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.home.activity.ActivityHome;

/** Joining and switching clubs: the joined-club list and the current-club screen. */
@RunWith(RobolectricTestRunner.class)
public class ClubJoinTest {
    /**
     * Both the joined list and the history rows on the current-club screen send their joins to
     * this path.
     */
    private static final String JOIN = "app/clubs/join-club";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
    }

    /**
     * Passing false opens the variant that keeps the normal title bar. ClubScanTest opens the true
     * variant, where that bar is hidden.
     */
    private ActivityClubJoinedList openJoinedList(JSONArray clubs) throws Exception {
        StandIn.answerOk("app/users/in-club", clubs);
        ActivityClubJoinedList.redirectToActivity(app(), false);
        ActivityClubJoinedList a = Session.openNext();
        StandIn.awaitRequest("app/users/in-club");
        clock(200);
        return a;
    }

    @Test
    public void joinedListShowsClubsAndEntersTheTappedOne() throws Exception {
        // The row's authCode becomes the authCode of the join request when its join button is
        // tapped.
        ActivityClubJoinedList a = openJoinedList(new JSONArray().put(new JSONObject().put("clubId", 5)
                .put("clubName", "Club Five").put("des", "Downtown").put("authCode", "C5").put("logo", "")));
        assertTrue(texts(a).containsAll(java.util.Arrays.asList("Club Five", "Downtown")));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_title).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lay_club_joined_list_footer_empty).getVisibility());

        // Code 0 means success. On this screen the server's message is toasted verbatim.
        StandIn.answer(JOIN, 0, "Welcome to Club Five", new JSONObject().put("clubId", 5));
        ListView lv = a.findViewById(R.id.lv_club_joined);
        lv.getChildAt(0).findViewById(R.id.tv_club_joined_join).performClick();
        JSONObject sent = StandIn.awaitRequest(JOIN);
        assertEquals("C5", sent.getString("authCode"));
        // The real name comes from the signed-in session, not from the club row.
        assertEquals("Tester", sent.getString("realname"));
        assertEquals("Welcome to Club Five", ShadowToast.getTextOfLatestToast());
        // The clubId in the answer becomes the stored current club, and home is started
        // afterwards.
        assertEquals(5, SPUtils.getInstance().getCurrentClubId());
        assertNotNull(started(ActivityHome.class));
    }

    @Test
    public void joinedListWithNoClubsOffersTheScanner() throws Exception {
        // An empty array shows the footer offering the scanner. Tapping it starts the scanner and
        // finishes the list.
        ActivityClubJoinedList a = openJoinedList(new JSONArray());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_club_joined_list_footer_empty).getVisibility());
        a.findViewById(R.id.lay_club_joined_list_footer_qr_code).performClick();
        assertNotNull(started(ActivityClubAuthenticationScan.class));
        assertTrue(a.isFinishing());
    }

    /**
     * historyCn is the envelope code of the history answer: 0 succeeds and anything else carries a
     * message to toast. The body is the same either way, so only the code differs between the
     * tests.
     */
    private ActivityClubChange openChange(int historyCn) throws Exception {
        StandIn.answerOk("app/clubs/info2", new JSONObject().put("clubData", new JSONObject().put("name", "Club One").put("logo", "")));
        StandIn.answer("app/users/get-cert-history", historyCn, historyCn == 0 ? "ok" : "No history for you", new JSONObject()
                .put("clubData", new JSONArray().put(new JSONObject().put("name", "Old Club").put("authCode", "OLD1")
                        .put("certTime", 1700000000).put("logo", ""))));
        ActivityClubChange.redirectToActivity(app());
        ActivityClubChange a = Session.openNext();
        // Both requests must have gone out before the clock moves, so the header and the history
        // can be filled.
        StandIn.awaitRequest("app/users/get-cert-history");
        StandIn.awaitRequest("app/clubs/info2");
        clock(200);
        return a;
    }

    @Test
    public void currentClubShowsHistorySwitchesBackAndQuits() throws Exception {
        ActivityClubChange a = openChange(0);
        // The history date uses dots (yyyy.MM.dd), while the activity list uses dashes.
        String joined = new java.text.SimpleDateFormat("yyyy.MM.dd").format(new java.util.Date(1700000000000L));
        assertTrue(texts(a).containsAll(java.util.Arrays.asList("Club One", "Old Club", joined)));

        // The answer's clubId 9 differs from anything in the history row, which shows the stored
        // id is taken from the answer.
        StandIn.answerOk(JOIN, new JSONObject().put("clubId", 9));
        a.findViewById(R.id.lay_change_history_item).performClick();
        assertEquals("OLD1", StandIn.awaitRequest(JOIN).getString("authCode"));
        // Here a fixed success string is toasted rather than the server message, unlike the joined
        // list.
        assertEquals(a.getString(R.string.toast_club_change_join_success), ShadowToast.getTextOfLatestToast());
        assertEquals(9, SPUtils.getInstance().getCurrentClubId());

        StandIn.answerOk("app/clubs/quit-club", new JSONObject());
        // The quit control is found by its label text anywhere in the window.
        withText(a.getWindow().getDecorView(), a.getString(R.string.club_change_quit)).performClick();
        StandIn.awaitRequest("app/clubs/quit-club");
        assertEquals(a.getString(R.string.toast_club_change_exit_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, SPUtils.getInstance().getCurrentClubId());
    }

    @Test
    public void currentClubHistoryErrorShowsTheServerMessageAndNoRows() throws Exception {
        // Code 3 toasts the server message and hides the history section. The club header still
        // loads from its own request.
        ActivityClubChange a = openChange(3);
        assertEquals("No history for you", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.lay_club_change_history).getVisibility());
        assertTrue(texts(a).contains("Club One"));
    }
}
