/*
 * Tests the gym detail screen and the review list it opens. Each test uses GymData.openDetail, so
 * the detail, week-time and review answers all describe gym 7. The detail test checks what is
 * shown, the sold-out day's toast and the free day's link to the court grid. The review tests
 * cover paging at the end of the list and the empty page shown when there are no reviews.
 */
package cn.privatra.app.gym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.view.DialogShare;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.gym.activity.ActivityGymCommentList;
import cn.privatra.app.gym.activity.ActivityGymCourtOrder;
import cn.privatra.app.gym.activity.ActivityGymDetail;

/** Gym detail (opened the way the home menu opens it) and the comment list it leads to. */
@RunWith(RobolectricTestRunner.class)
public class GymDetailTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.Membership);
    }

    /**
     * Takes a root view instead of an activity, so it can also read text inside one day's row.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheGymAndBooksAFreeDay() throws Exception {
        ActivityGymDetail a = GymData.openDetail(app);
        View root = a.getWindow().getDecorView();
        // The gym id passed by openDetail (7) is sent as clubId in string form.
        assertEquals("7", StandIn.lastRequest("app/court/court/info").getString("clubId"));
        assertEquals("p1", StandIn.lastRequest("app/court/subscribe/getWeekTime").getString("courtProjectId"));
        assertEquals("Sun Courts", text(root, R.id.tv_gym_detail_name));
        assertEquals("1 River Road", text(root, R.id.tv_gym_detail_location));
        // The project's facilities are joined one per line.
        assertEquals("Lights\nShowers", text(root, R.id.tv_gym_detail_des));
        // Both counters come from gymDetail, which has one order and one review.
        assertEquals(a.getString(R.string.txt_gym_detail_orders, 1), text(root, R.id.tv_gym_detail_orders_list));
        assertEquals(a.getString(R.string.txt_gym_detail_comment, 1), text(root, R.id.tv_gym_detail_comment_list));
        LinearLayout days = (LinearLayout) a.findViewById(R.id.lay_gym_detail_day);
        // Day 1 is the sold-out day from weekTime, so its label reads as full.
        assertEquals(a.getString(R.string.txt_gym_detail_order_full), text(days.getChildAt(1), R.id.tv_gym_detail_day_order));

        ((ViewGroup) a.findViewById(R.id.lay_title_right)).getChildAt(0).performClick();
        // The first button on the title's right side opens the share dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogShare);

        days.getChildAt(1).performClick();
        // Tapping a sold-out day only shows a toast and starts nothing.
        assertEquals(a.getString(R.string.toast_gym_detail_order_has_sell_out), ShadowToast.getTextOfLatestToast());
        days.getChildAt(0).performClick();
        Intent next = Session.nextStarted();
        assertNotNull(next);
        // Only the bookable day opens the court grid.
        assertEquals(ActivityGymCourtOrder.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void commentListFromTheDetailLoadsMoreReviewsAtTheEnd() throws Exception {
        ActivityGymDetail detail = GymData.openDetail(app);
        StandIn.answerOk("app/court/review/review", GymData.reviews(0, 20));
        detail.findViewById(R.id.lay_gym_detail_comment_list).performClick();
        ActivityGymCommentList a = Session.openNext();
        ListView list = (ListView) a.findViewById(R.id.lv_gym_comment);
        // The list carries a header or footer, so its adapter is a HeaderViewListAdapter. The
        // review rows are counted on the wrapped adapter.
        Adapter reviews = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        StandIn.await(() -> reviews.getCount() == 20);
        // Opened from the detail, the title carries the review count from the detail answer (1),
        // not the number of rows loaded.
        assertEquals(a.getString(R.string.txt_gym_comment_list_title) + "(1)",
                ((TitleView) a.findViewById(R.id.lay_title)).getTitle());
        JSONObject sent = StandIn.lastRequest("app/court/review/review");
        assertEquals("7", sent.getString("clubId"));
        assertEquals("0", sent.getString("start"));

        // The next page must be queued before scrolling, since reaching the end sends the request
        // at once.
        StandIn.answerOk("app/court/review/review", GymData.reviews(20, 5));
        // Selecting row 19, the last of 20, triggers the next page. It asks from start 20 and adds
        // 5 rows, for 25 in all.
        list.setSelection(19);
        StandIn.await(() -> reviews.getCount() == 25);
        assertEquals("20", StandIn.lastRequest("app/court/review/review").getString("start"));
    }

    @Test
    public void aGymWithoutReviewsShowsTheEmptyPage() throws Exception {
        StandIn.answerOk("app/court/review/review", GymData.reviews(0, 0));
        // Opened directly with 0 as the third argument, the title has no count suffix; see the
        // assertion below.
        ActivityGymCommentList.redirectToActivity(app, 7, 0);
        ActivityGymCommentList a = Session.openNext();
        View empty = a.findViewById(R.id.lay_empty);
        StandIn.await(() -> empty.getVisibility() == View.VISIBLE);
        // The empty page and the list are mutually exclusive: the list is hidden whenever the
        // empty view shows.
        assertEquals(View.GONE, a.findViewById(R.id.lv_gym_comment).getVisibility());
        assertEquals(a.getString(R.string.txt_gym_comment_list_title), ((TitleView) a.findViewById(R.id.lay_title)).getTitle());
    }
}
