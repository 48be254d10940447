/*
 * Opens one moment's detail in three ways (from the feed, from a circleComment push, and directly)
 * and checks comments, replies, likes, deleted moments and comments kept when a reload fails.
 * Answers come from StandIn, and moment, page, settle, text, openFeed and host are reused from
 * MomentsFeedTest. settle is run inside each await condition, so pending UI work advances between
 * polls. Each detail load asks for the moment itself and its comment list, and both answers must
 * be registered before the screen opens.
 */
package cn.privatra.app.moments;

import static cn.privatra.app.moments.MomentsFeedTest.moment;
import static cn.privatra.app.moments.MomentsFeedTest.page;
import static cn.privatra.app.moments.MomentsFeedTest.settle;
import static cn.privatra.app.moments.MomentsFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.club.service.ServicePostMessage;
import cn.privatra.app.common.model.ItemPushMessageBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.moments.activity.ActivityMomentDetail;
import cn.privatra.app.moments.activity.ActivityMomentsList;

/** One moment with its comments: opened from the feed or a push, commenting, replying and liking. */
@RunWith(RobolectricTestRunner.class)
public class MomentDetailTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
        Session.serve(ServicePostMessage.class);
    }

    /**
     * Comment 31 by Bo (user 7) with one reply 32 by Tester (user 1001), which makes the detail
     * list four rows: header, comment, reply and footer.
     */
    static JSONObject comments() throws Exception {
        JSONObject reply = new JSONObject().put("id", 32).put("content", "thanks")
                .put("user", new JSONObject().put("id", 1001).put("nickname", "Tester"));
        return new JSONObject().put("comments", new JSONArray().put(new JSONObject().put("id", 31).put("content", "great")
                .put("user", new JSONObject().put("id", 7).put("nickname", "Bo"))
                .put("reCommentList", new JSONArray().put(reply))));
    }

    /**
     * Fills the dialog's input and presses send, as a user would.
     */
    static void send(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.et_moments_detail_input)).setText(text);
        dialog.findViewById(R.id.btn_moments_detail_input_send).performClick();
    }

    @Test
    public void detailFromFeedShowsCommentsCommentsRepliesAndLikes() throws Exception {
        StandIn.answerOk("app/club/circles/get-list", page(moment(11, 7, "first post")));
        StandIn.answerOk("app/club/circles/topList", page());
        // The detail's own load returns edited text, so the test can tell when it has replaced the
        // copy taken from the feed.
        StandIn.answerOk("app/club/circles/getCirlceOneDynamic", page(moment(11, 7, "first post, edited")));
        StandIn.answerOk("app/club/circles/comments-list", comments());
        ActivityMomentsList feed = MomentsFeedTest.openFeed();
        ListView feedList = (ListView) feed.findViewById(R.id.lv_moments);
        // Waits until the feed shows three rows; the click on position 1 then opens the moment's
        // detail.
        StandIn.await(() -> { settle(); return feedList.getAdapter().getCount() == 3; });
        feedList.performItemClick(null, 1, 1);
        ActivityMomentDetail a = Session.openNext();
        ListView lv = (ListView) a.findViewById(R.id.lv_moment_detail);
        // The header view is taken once; the await compares its text until the detail's load has
        // refreshed it.
        View header = lv.getAdapter().getView(0, null, lv);
        StandIn.await(() -> { settle(); return lv.getAdapter().getCount() == 4 // header, comment, reply, footer
                && "first post, edited".equals(text(header, R.id.tv_moments_detail_header_content)); });
        assertEquals("great", text(lv.getAdapter().getView(1, null, lv), R.id.tv_moment_detail_comments_item_content));
        // A reply shows the replier's nickname, a colon and three spaces before its content.
        assertEquals("Tester:   thanks", text(lv.getAdapter().getView(2, null, lv), R.id.tv_moment_detail_recomments_item_content));

        a.findViewById(R.id.lay_moment_detail_input).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        assertTrue(input.isShowing());
        // Whitespace-only input counts as empty, so only a toast appears and nothing is sent.
        send(input, "   ");
        assertEquals(a.getString(R.string.toast_moment_detail_input_send_empty), ShadowToast.getTextOfLatestToast());
        StandIn.answerOk("app/club/circles/comment-circle", null);
        send(input, "me too");
        JSONObject sent = StandIn.awaitRequest("app/club/circles/comment-circle");
        assertEquals("me too", sent.getString("content"));
        assertEquals("11", sent.getString("circleId"));
        // A top-level comment carries the moment id but no reCommentId.
        assertFalse(sent.has("reCommentId"));
        settle();
        // The input dialog closes after a successful send.
        assertFalse(input.isShowing());

        // The hint then names Bo, and the next send replies to comment 31.
        lv.performItemClick(null, 1, 1); // a tap on a comment answers it
        assertEquals(a.getString(R.string.hint_moment_detail_comment_another, "Bo"),
                ((EditText) input.findViewById(R.id.et_moments_detail_input)).getHint().toString());
        send(input, "welcome");
        // Waits on the content because lastRequest still holds the first comment until the reply
        // goes out.
        StandIn.await(() -> "welcome".equals(StandIn.lastRequest("app/club/circles/comment-circle").optString("content")));
        assertEquals("31", StandIn.lastRequest("app/club/circles/comment-circle").getString("reCommentId"));
        // the sent reply reloads the moment (its third load); that answer must be in before the like
        StandIn.await(() -> StandIn.requests().stream()
                .filter(r -> r.optString("path").endsWith("circles/getCirlceOneDynamic")).count() >= 3);
        StandIn.awaitRequest("app/club/circles/getCirlceOneDynamic");
        settle();

        StandIn.answerOk("app/club/circles/up", null);
        // The header is rebuilt through the adapter so the click hits the view bound to the
        // current data.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_moments_detail_header_like).performClick();
        assertEquals("0", StandIn.awaitRequest("app/club/circles/up").getString("type")); // 0 likes, 1 unlikes
        // After the like, the count shown is 4 followed by the like label.
        assertEquals("4 " + a.getString(R.string.txt_moments_item_like),
                text(lv.getAdapter().getView(0, null, lv), R.id.tv_moments_detail_header_like));
    }

    @Test
    public void commentPushForADeletedMomentClosesWithNotice() throws Exception {
        // A non-zero code for the moment's own load makes the detail show the deleted notice and
        // close.
        StandIn.answer("app/club/circles/getCirlceOneDynamic", 9001, "deleted", null);
        StandIn.answerOk("app/club/circles/comments-list", comments());
        ItemPushMessageBase push = ItemPushMessageBase.parse(new JSONObject().put("type", "circleComment")
                .put("data", new JSONObject().put("clubId", 1).put("circleId", 99)));
        // The push carries circleId 99, which the detail must use for its request.
        ItemPushMessageBase.handlePushMessage(MomentsFeedTest.host(), push);
        ActivityMomentDetail a = Session.openNext();
        StandIn.await(() -> { settle(); return a.isFinishing(); });
        assertEquals("99", StandIn.lastRequest("app/club/circles/getCirlceOneDynamic").getString("circleId"));
        assertEquals(a.getString(R.string.toast_moment_detail_is_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cachedCommentsStayWhenTheServerFails() throws Exception {
        StandIn.answerOk("app/club/circles/getCirlceOneDynamic", page(moment(11, 7, "first post")));
        StandIn.answerOk("app/club/circles/comments-list", comments());
        ActivityMomentDetail.redirectToActivity(MomentsFeedTest.host(), 1, 11, false);
        ActivityMomentDetail first = Session.openNext();
        ListView firstList = (ListView) first.findViewById(R.id.lv_moment_detail);
        StandIn.await(() -> { settle(); return firstList.getAdapter().getCount() == 4; });

        // Only the moment is answered again, so the comment request fails while the moment still
        // loads.
        StandIn.reset(); // the comments now fail (404)
        StandIn.answerOk("app/club/circles/getCirlceOneDynamic", page(moment(11, 7, "first post")));
        ActivityMomentDetail.redirectToActivity(MomentsFeedTest.host(), 1, 11, false);
        ActivityMomentDetail a = Session.openNext();
        ListView lv = (ListView) a.findViewById(R.id.lv_moment_detail);
        // The wait ends when the load-error toast appears; the list still has the four rows from
        // the first open, including the comment "great".
        StandIn.await(() -> { settle(); return a.getString(R.string.toast_load_error).equals(ShadowToast.getTextOfLatestToast()); });
        assertEquals(4, lv.getAdapter().getCount());
        assertEquals("great", text(lv.getAdapter().getView(1, null, lv), R.id.tv_moment_detail_comments_item_content));
    }
}
