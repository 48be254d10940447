/*
 * Drives the points screens under Robolectric. Each test queues JSON answers for the backend paths
 * with StandIn, opens a screen the way the app does, and waits for the matching request. It then
 * advances the main-looper clock so the answer is drawn before anything is asserted. setUp starts
 * StandIn and signs in a normal user before every test. The records and openRecords helpers build
 * history pages and repeat the open, wait and draw sequence that the history tests share.
 */
package cn.privatra.app.club;

import static cn.privatra.app.Session.clock;
import static cn.privatra.app.Session.started;
import static cn.privatra.app.Session.texts;
import static cn.privatra.app.club.ClubTestSupport.app;
import static cn.privatra.app.club.ClubTestSupport.awaitClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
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
import cn.privatra.app.club.activity.ActivityMemberCard;
import cn.privatra.app.club.activity.ActivityPoint;
import cn.privatra.app.club.activity.ActivityPointGetPoint;
import cn.privatra.app.club.activity.ActivityPointRecord;
import cn.privatra.app.common.model.ItemPushMessageBase;
import cn.privatra.app.common.model.ItemUser;

/** Points: the points page (from the member card header), how to earn them, and their history. */
@RunWith(RobolectricTestRunner.class)
public class PointTest {
    /**
     * Queued answers and recorded requests are both keyed by these paths, so each test queues and
     * waits on the same strings.
     */
    private static final String RECORDS = "app/club/membership/points/getRecordList";
    private static final String HOW = "app/club/membership/points/getHowToPoints";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
    }

    @Test
    public void thePointsPageCountsUpToTheServersTotalAndLeadsOn() throws Exception {
        // Both answers are queued before the card screen opens, because each screen requests its
        // data as soon as it starts.
        StandIn.answerOk("app/club/member-cards/getlist", new JSONObject().put("userStatus", new JSONObject().put("code", 1))
                .put("userInfo", new JSONObject().put("isShowPoints", 1).put("points", 12).put("cardNumber", "1"))
                .put("clubInfo", new JSONObject().put("signType", 1)));
        StandIn.answerOk("app/club/membership/points/index", new JSONObject().put("points", 1234).put("isShowGetPoints", 1));
        ActivityMemberCard.redirectToActivity(app());
        ActivityMemberCard card = Session.openNext();
        StandIn.awaitRequest("app/club/member-cards/getlist");
        // Lets the card list answer be drawn, so the header's point area exists before it is
        // clicked.
        clock(300);
        card.findViewById(R.id.lay_member_card_header_point).performClick();
        Intent[] next = new Intent[1];
        // started returns null until the click has launched the points screen, so awaitClock keeps
        // advancing the clock until it doesn't. The one-slot array carries the intent out of the
        // lambda.
        awaitClock(() -> (next[0] = started(ActivityPoint.class)) != null);
        ActivityPoint a = Session.open(next[0]);
        StandIn.awaitRequest("app/club/membership/points/index");
        // 2500 ms rather than 300 because the total counts up. By then the shown number must have
        // reached the answer's 1234.
        clock(2500);
        assertEquals("1234", ((TextView) a.findViewById(R.id.tv_point_point)).getText().toString());
        // Follows isShowGetPoints 1 in the queued index answer.
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_point_get_point).getVisibility());

        a.findViewById(R.id.iv_point_point_record).performClick();
        assertNotNull(started(ActivityPointRecord.class));
        a.findViewById(R.id.iv_point_get_point).performClick();
        assertNotNull(started(ActivityPointGetPoint.class));
    }

    /**
     * Builds one history page of count entries. Entry i has source "Source i", points 10+i, type
     * i%2, and remark "daily" only when i is 1. For example, count 2 gives Source 0 with 10 points
     * and type 0, then Source 1 with 11 points, type 1 and remark daily. insertTime is in seconds,
     * which is why the test multiplies it by 1000 to build the expected date.
     */
    private static JSONObject records(int count) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            list.put(new JSONObject().put("source", "Source " + i).put("points", 10 + i).put("type", i % 2)
                    .put("insertTime", 1700000000).put("remark", i == 1 ? "daily" : ""));
        }
        return new JSONObject().put("list", list);
    }

    /** The point history opened from the app, showing its first page of the given size. */
    private static ActivityPointRecord openRecords(int count) throws Exception {
        // Queued before the screen opens so its first page request finds this answer.
        StandIn.answerOk(RECORDS, records(count));
        ActivityPointRecord.redirectToActivity(app());
        ActivityPointRecord a = Session.openNext();
        StandIn.awaitRequest(RECORDS);
        clock(300);
        return a;
    }

    @Test
    public void aPointsPushOpensTheHistoryWithSignedAmountsAndMorePages() throws Exception {
        // Sixteen entries fill the first page: the next request is expected to start at 16, the
        // count already loaded.
        StandIn.answerOk(RECORDS, records(16));
        // A push of this type opens the history. Its title is not checked.
        ItemPushMessageBase push = ItemPushMessageBase.parse(new JSONObject().put("type", "clubVipUserGetPoints").put("title", "+10"));
        ItemPushMessageBase.handlePushMessage(app(), push);
        ActivityPointRecord a = Session.openNext();
        StandIn.awaitRequest(RECORDS);
        clock(300);
        // The expected text uses the same pattern as the screen, three spaces included. It is
        // formatted in the JVM's default time zone, as the screen's is.
        String time = new SimpleDateFormat("yyyy.MM.dd   HH:mm").format(new Date(1700000000000L));
        // Type 0 is shown as spent and type 1 as earned: Source 0 with 10 points reads "-10", and
        // Source 1 with 11 reads "+11". Only entry 1 carries a remark, shown through the remark
        // format string.
        assertTrue(texts(a).toString(), texts(a).containsAll(java.util.Arrays.asList("Source 0", "-10", "Source 1", "+11",
                a.getString(R.string.txt_point_record_remark, "daily"), time)));

        // The second page, 3 entries, is queued before scrolling so that the load-more request
        // gets it.
        StandIn.answerOk(RECORDS, records(3));
        ListView lv = a.findViewById(R.id.lv_point_record);
        // Selecting row 15, the last of 16, reaches the end of the list and makes the screen ask
        // for the next page.
        lv.setSelection(15);
        StandIn.await(() -> "16".equals(StandIn.lastRequest(RECORDS).optString("start")));
        clock(300);
        // 16 + 3 = 19 rows. The footer is subtracted because the adapter count includes it.
        assertEquals(19, lv.getAdapter().getCount() - lv.getFooterViewsCount());
    }

    @Test
    public void aRefusedNextPageOfHistoryOffersATapToRetry() throws Exception {
        ActivityPointRecord a = openRecords(16);
        // Queued after the first page has loaded, so only the next-page request is answered with
        // code 1.
        StandIn.answer(RECORDS, 1, "down", new JSONObject());
        ((ListView) a.findViewById(R.id.lv_point_record)).setSelection(15);
        StandIn.await(() -> "16".equals(StandIn.lastRequest(RECORDS).optString("start")));
        StandIn.awaitRequest(RECORDS);
        clock(300);
        // After the refused page, the footer shows its error text, which offers the retry.
        assertTrue(texts(a).toString(), texts(a).contains(a.getString(R.string.txt_footer_list_view_error)));
    }

    @Test
    public void historyShowsTheEmptyPageOrTheNetworkError() throws Exception {
        // An empty first page shows the empty layout in place of the list.
        ActivityPointRecord a = openRecords(0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_empty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lv_point_record).getVisibility());

        // Replaces the answer so that the refresh is refused.
        StandIn.answer(RECORDS, 1, "no", new JSONObject());
        a.onRefresh();
        // 1700 ms leaves time for the refused refresh to end in the network-error toast.
        clock(1700);
        assertEquals(a.getString(R.string.toast_network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void howToEarnListsTheWaysAndSizesTheTotalByItsDigits() throws Exception {
        StandIn.answerOk(HOW, new JSONObject().put("points", 1234567).put("list", new JSONArray()
                .put(new JSONObject().put("title", "Check in").put("message", "10 points a day"))));
        ActivityPointGetPoint.redirectToActivity(app());
        ActivityPointGetPoint a = Session.openNext();
        // The earn list is requested from offset "0".
        assertEquals("0", StandIn.awaitRequest(HOW).getString("start"));
        clock(300);
        assertTrue(texts(a).containsAll(java.util.Arrays.asList("1234567", "Check in", "10 points a day")));
        TextView total = a.findViewById(R.id.tv_point_get_point_point);
        // The seven-digit total is drawn at 25sp, which in pixels is 25 times scaledDensity. The
        // 0.01 margin absorbs float rounding.
        assertEquals(25f * a.getResources().getDisplayMetrics().scaledDensity, total.getTextSize(), 0.01f);
    }
}
