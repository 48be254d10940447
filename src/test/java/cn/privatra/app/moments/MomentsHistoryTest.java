/*
 * Checks the "about me" history screen, with its two pager tabs, and the liked-moments list,
 * signed in as a plain User and reusing the feed test's settle, text and host helpers. Each test
 * queues StandIn answers for the users endpoints, opens the screen through Session.openNext or
 * through a parsed push, and settles the main looper until the fragment lists fill. It then checks
 * the rows, the paging fields the requests sent, the title, the intent a row starts, and the
 * notification the liked screen clears.
 */
package cn.privatra.app.moments;

import static cn.privatra.app.moments.MomentsFeedTest.settle;
import static cn.privatra.app.moments.MomentsFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemPushMessageBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.moments.activity.ActivityMomentsHistory;
import cn.privatra.app.moments.activity.ActivityMomentsLikedList;
import cn.privatra.app.moments.fragment.FragmentMomentsHistoryCommentList;

/** The "about me" history (my moments, comments) and the liked list opened from its push. */
@RunWith(RobolectricTestRunner.class)
public class MomentsHistoryTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // A plain User role here, where the feed tests sign in as a Director.
        Session.signIn(ItemUser.RoleType.User);
    }

    /**
     * Builds a one-row answer about circle 11 in club 1 with post text "my post", a comment by
     * userId with the given content, an unread count of 2 and a publish time of now in seconds;
     * the same shape answers both my-dynamic and aboutMeComment.
     */
    static JSONObject history(int userId, String content) throws Exception {
        return new JSONObject().put("list", new JSONArray().put(new JSONObject().put("clubId", 1).put("circleId", 11)
                .put("userId", userId).put("userName", "Bo").put("circleContent", "my post").put("content", content)
                .put("unReadCount", 2).put("publishTime", System.currentTimeMillis() / 1000)));
    }

    static ListView listOf(Fragment f) {
        // All these lists share this id. getView is null until the fragment's view exists, so this
        // is called only after the screen is open.
        return (ListView) f.getView().findViewById(R.id.lv_base_footer_list);
    }

    @Test
    public void historyTabsFollowThePagerAndRowsOpenTheMoment() throws Exception {
        // Both tabs load when the screen opens, so both endpoints are answered before it starts.
        StandIn.answerOk("app/users/my-dynamic", history(1001, "x"));
        StandIn.answerOk("app/users/aboutMeComment", history(7, "nice one"));
        ActivityMomentsHistory.redirectToActivity(MomentsFeedTest.host());
        ActivityMomentsHistory a = Session.openNext();
        View left = a.findViewById(R.id.tv_moments_history_tab_left);
        View right = a.findViewById(R.id.tv_moments_history_tab_right);
        assertTrue(left.isSelected());
        // The comments request goes out without a tab click, so its fragment loads before its tab
        // is shown.
        StandIn.await(() -> { settle(); return StandIn.lastRequest("app/users/aboutMeComment") != null; });

        // Clicking the right tab moves the pager to page 1, and the selected state moves from the
        // left tab to the right one.
        right.performClick();
        settle();
        assertEquals(1, ((ViewPager) a.findViewById(R.id.vp_moments_history)).getCurrentItem());
        assertTrue(right.isSelected());
        assertFalse(left.isSelected());
        // The fragment manager holds both pages, so the comments page is picked out by type.
        Fragment comments = a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentMomentsHistoryCommentList).findFirst().get();
        ListView lv = listOf(comments);
        // One history row plus the list's footer gives 2.
        StandIn.await(() -> { settle(); return lv.getAdapter().getCount() == 2; }); // row + footer
        // The row text is the comment, "nice one", set into the commented-item string.
        assertEquals(a.getString(R.string.txt_moments_history_list_commented_item, "nice one"),
                text(lv.getAdapter().getView(0, null, lv), R.id.tv_moments_history_item_comment));
        assertEquals("20", StandIn.lastRequest("app/users/aboutMeComment").getString("limit"));

        // Clicking position 0 starts the moment detail with the row's circleId 11 as
        // intent_moment_id.
        lv.performItemClick(null, 0, 0);
        Intent detail = Session.nextStarted();
        assertEquals("cn.privatra.app.moments.activity.ActivityMomentDetail", detail.getComponent().getClassName());
        assertEquals(11, detail.getIntExtra("intent_moment_id", 0));
    }

    @Test
    public void likedPushOpensTheLikedListAndClearsItsNotification() throws Exception {
        StandIn.answerOk("app/users/get-up-list", new JSONObject().put("list", new JSONArray().put(new JSONObject()
                .put("insertTime", System.currentTimeMillis() / 1000).put("user", new JSONObject().put("nickname", "Bo"))
                .put("data", new JSONObject().put("clubId", 1).put("circleId", 11).put("content", "my post")))));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted under the liked list's id first, so the later size of 0 shows
        // that opening the screen cancels it.
        nm.notify(ActivityMomentsLikedList.NOTIFY_ID_PUSH_LIKED, new Notification());
        // A "someUp" push with unReadCount 3 opens the liked list, whose title then shows the
        // unread count "3".
        ItemPushMessageBase.handlePushMessage(MomentsFeedTest.host(), ItemPushMessageBase.parse(
                new JSONObject().put("type", "someUp").put("data", new JSONObject().put("unReadCount", 3))));
        ActivityMomentsLikedList a = Session.openNext();
        assertEquals(a.getString(R.string.txt_moments_liked_list_title_unread, "3"),
                ((TitleView) a.findViewById(R.id.lay_title)).getTitle());
        assertEquals(0, shadowOf(nm).size());
        ListView lv = listOf(a.getSupportFragmentManager().findFragmentById(R.id.lay_moments_liked_list));
        // One liked row plus the footer gives 2.
        StandIn.await(() -> { settle(); return lv.getAdapter().getCount() == 2; });
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Bo", text(row, R.id.tv_moments_history_item_name));
        assertEquals(a.getString(R.string.txt_moments_liked_item), text(row, R.id.tv_moments_history_item_comment));
        // The liked list pages with count 20.
        assertEquals("20", StandIn.lastRequest("app/users/get-up-list").getString("count"));
    }

    @Test
    public void emptyLikedListShowsTheEmptyPage() throws Exception {
        StandIn.answerOk("app/users/get-up-list", new JSONObject().put("list", new JSONArray()));
        // An unread count of 0 gives the plain title with no number.
        ActivityMomentsLikedList.redirectToActivity(MomentsFeedTest.host(), 0);
        ActivityMomentsLikedList a = Session.openNext();
        assertEquals(a.getString(R.string.txt_moments_liked_list_title), ((TitleView) a.findViewById(R.id.lay_title)).getTitle());
        View page = a.getSupportFragmentManager().findFragmentById(R.id.lay_moments_liked_list).getView();
        // An empty list shows the empty page and hides the list itself.
        StandIn.await(() -> { settle(); return page.findViewById(R.id.lay_empty).getVisibility() == View.VISIBLE; });
        assertEquals(View.GONE, page.findViewById(R.id.lv_base_footer_list).getVisibility());
    }
}
