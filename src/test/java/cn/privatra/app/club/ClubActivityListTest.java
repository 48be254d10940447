/*
 * Drives the club activity list screen under Robolectric against scripted answers for the
 * invite-list path. Each test queues an answer first and then calls open(). open() starts the
 * screen, waits for its list request and advances the clock so the rows bind. The test then checks
 * visible texts, individual rows and the intents the taps start. setUp signs in a plain user
 * before every test, so each screen opens with a session.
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.club.activity.ActivityClubActivityList;
import cn.privatra.app.club.activity.ActivityTogether;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemUser;

/** The club's activity list (home menu "club activities"). */
@RunWith(RobolectricTestRunner.class)
public class ClubActivityListTest {
    /**
     * Answers are queued, and sent requests looked up, by this path.
     */
    private static final String LIST = "app/club/invite/get-list";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
    }

    /**
     * The url is built from the title, so the click test can tell which row launched the web page.
     * startTime is in seconds.
     */
    private static JSONObject activity(String title, String type, int status) throws Exception {
        return new JSONObject().put("title", title).put("type", type).put("status", status)
                .put("url", "https://example.org/" + title).put("startTime", 1700000000).put("cover", "");
    }

    private static JSONObject page(JSONObject... items) throws Exception {
        return new JSONObject().put("inviteData", new JSONArray(java.util.Arrays.asList(items)));
    }

    /**
     * The caller must queue the list answer before this runs. awaitRequest confirms the screen
     * asked for the list, and clock(200) gives the response time to be delivered and the rows time
     * to lay out.
     */
    private ActivityClubActivityList open() throws Exception {
        ActivityClubActivityList.redirectToActivity(app(), "Club events");
        ActivityClubActivityList a = Session.openNext();
        StandIn.awaitRequest(LIST);
        clock(200);
        return a;
    }

    /**
     * Only attached children are searched, so a row scrolled out of view or never bound returns
     * null, just like a missing title.
     */
    private static View row(ActivityClubActivityList a, String title) {
        RecyclerView rv = a.findViewById(R.id.rv_club_activity);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(R.id.tv_club_activity_name);
            if (name != null && title.equals(name.getText().toString())) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void showsActivitiesAndOpensTheTappedOne() throws Exception {
        // Status 1 is expected to show the enroll label and status 3 the finished label. The two
        // types lead to different screens when tapped.
        StandIn.answerOk(LIST, page(activity("Yoga night", "customACTIVITY", 1), activity("Run together", "systemACTIVITY", 3)));
        ActivityClubActivityList a = open();

        JSONObject sent = StandIn.lastRequest(LIST);
        // The first page asks from offset 0 with a page size of 20.
        assertEquals("0", sent.getString("start"));
        assertEquals("20", sent.getString("limit"));
        // The expected date is formatted from the same seconds value times 1000. The check
        // therefore follows whatever time zone the test machine uses.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(1700000000000L));
        assertTrue(texts(a).containsAll(java.util.Arrays.asList("Club events", "Yoga night", date,
                a.getString(R.string.txt_club_activity_status_enroll), "Run together",
                a.getString(R.string.txt_club_activity_status_finished))));

        // A customACTIVITY row opens ActivityWeb with the item's url. The systemACTIVITY row below
        // opens ActivityTogether instead.
        row(a, "Yoga night").findViewById(R.id.iv_club_activity).performClick();
        Intent web = started(ActivityWeb.class);
        assertNotNull(web);
        assertEquals("https://example.org/Yoga night", web.getStringExtra(ActivityWeb.INTENT_URL));
        row(a, "Run together").findViewById(R.id.iv_club_activity).performClick();
        assertNotNull(started(ActivityTogether.class));
    }

    @Test
    public void aPageOfMoreThanTenLoadsTheNextFromWhereItEnds() throws Exception {
        // Eleven items, one more than ten, which is what makes the screen willing to fetch another
        // page.
        JSONObject[] first = new JSONObject[11];
        for (int i = 0; i < first.length; i++) {
            first[i] = activity("A" + i, "customACTIVITY", 0);
        }
        StandIn.answerOk(LIST, page(first));
        ActivityClubActivityList a = open();
        StandIn.answerOk(LIST, page(activity("Last one", "customACTIVITY", 2)));
        RecyclerView rv = a.findViewById(R.id.rv_club_activity);
        // Scrolling to index 10, the last of the eleven rows, makes the screen ask for more. The
        // await checks that start equals 11, the number of rows already held.
        rv.scrollToPosition(10);
        StandIn.await(() -> "11".equals(StandIn.lastRequest(LIST).optString("start")));
        clock(300);
        rv.scrollToPosition(11);
        clock(200);
        // The adapter counts one row beyond the activities, so subtracting one leaves the 11 + 1
        // loaded items.
        assertEquals(12, rv.getAdapter().getItemCount() - 1);
        assertNotNull(row(a, "Last one"));
    }

    @Test
    public void anErrorEnvelopeToastsAndAnEmptyListShowsTheEmptyPage() throws Exception {
        // A non-zero code is an error envelope. The screen toasts its own load-error text, not the
        // server's message.
        StandIn.answer(LIST, 1, "no", new JSONObject());
        ActivityClubActivityList a = open();
        assertEquals(a.getString(R.string.toast_load_error), ShadowToast.getTextOfLatestToast());

        StandIn.answerOk(LIST, page());
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) a).onRefresh();
        // Refresh is invoked by calling the activity as its own refresh listener, not by swiping.
        // The clock then moves far enough for the empty answer to be applied.
        clock(1800);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_empty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rv_club_activity).getVisibility());
    }
}
