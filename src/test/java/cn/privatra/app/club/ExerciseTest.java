/*
 * Tests the exercise-record screens under Robolectric. Each test signs in a plain user, registers
 * answers for the record list and the week summary, and reaches the list through the home screen's
 * Me tab. It then checks what the list and the record detail render. The open helper fixes the
 * order: answers first, then the taps, then waiting for both requests and advancing the clock so
 * the loaded rows are drawn. The second test continues from the list into one record's detail and
 * its share flow.
 */
package cn.privatra.app.club;

import static cn.privatra.app.Session.clock;
import static cn.privatra.app.Session.started;
import static cn.privatra.app.Session.texts;
import static cn.privatra.app.club.ClubTestSupport.app;
import static cn.privatra.app.club.ClubTestSupport.awaitClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.club.activity.ActivityExerciseDetail;
import cn.privatra.app.club.activity.ActivityExerciseList;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.home.HomeKit;
import cn.privatra.app.home.activity.ActivityHome;

/** Exercise records: the week's calories, the record list, and sharing one record. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ExerciseTest {
    /**
     * The same path keys both the registered answer and the later awaitRequest and lastRequest
     * calls, so the two must match exactly.
     */
    private static final String LIST = "app/page/running/get-list";
    private static final String WEEK = "app/page/running/getToWeekData";

    @Before
    public void setUp() throws Exception {
        // Every test starts with StandIn started and a User-role session in place, because open
        // registers its answers on StandIn before any screen exists.
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
    }

    /**
     * Pairs a flat argument list into data/unit objects. For example, ("5.2","km","30","min")
     * gives two objects. An odd count fails at dataAndUnit[i + 1] with an index error.
     */
    private static JSONArray values(String... dataAndUnit) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < dataAndUnit.length; i += 2) {
            a.put(new JSONObject().put("data", dataAndUnit[i]).put("unit", dataAndUnit[i + 1]).put("image", ""));
        }
        return a;
    }

    /**
     * Registers every answer before tapping anything, so the requests the screens make as they
     * open find their bodies waiting.
     */
    private ActivityExerciseList open() throws Exception {
        StandIn.answerOk(LIST, new JSONObject()
                .put("shareData", new JSONObject().put("wxlink", "https://example.org/run").put("clubName", "Club One"))
                .put("list", new JSONArray().put(new JSONObject().put("id", "r1").put("insertTime", 1700000000)
                        .put("deviceName", "Treadmill").put("listData", values("5.2", "km", "30", "min", "320", "kcal"))
                        .put("detaileTopDes", "Distance run")
                        .put("detaileData", values("5.2", "km", "30", "min", "320", "kcal", "8", "km/h", "150", "bpm")))));
        // Builds seven daily sums that end today, so the date range and the bar order the tests
        // check follow the real calendar.
        JSONArray week = new JSONArray();
        Calendar day = Calendar.getInstance();
        // Starts six days back, so the loop's last pass (i = 6) lands on today.
        day.add(Calendar.DAY_OF_MONTH, -6);
        for (int i = 0; i < 7; i++) {
            // Only today gets 320 and the six past days get 100, which lets a test tell today's
            // bar from a past one.
            week.put(new JSONObject().put("day", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime())).put("sum_cal", i == 6 ? 320 : 100));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        StandIn.answerOk(WEEK, new JSONObject().put("header", week));
        // the Me tab's menu row of the exercise type opens the list
        StandIn.answerOk("app/users/wefitUserInfo", new JSONObject().put("workerInfo", new JSONArray())
                .put("list", new JSONArray().put(new JSONObject().put("title", "Workouts").put("type", "exercise"))));
        // The user-info answer builds the Me tab's menu, so the row is tapped only after that
        // request has been awaited; child 0 is its single "Workouts" row.
        ActivityHome home = HomeKit.openHome();
        home.findViewById(R.id.lay_home_tab_user).performClick();
        StandIn.awaitRequest("app/users/wefitUserInfo");
        ((ViewGroup) home.findViewById(R.id.lay_home_user_menu_top)).getChildAt(0).performClick();
        // Session.open turns the intent the menu row started into a live activity that the tests
        // can inspect.
        ActivityExerciseList a = Session.open(started(ActivityExerciseList.class));
        StandIn.awaitRequest(LIST);
        StandIn.awaitRequest(WEEK);
        // Advances the clock far enough for the list and week header to be drawn from both
        // answers.
        clock(1800);
        return a;
    }

    /**
     * Reads the colour behind one layer of a bar's progress drawable. The casts assume a
     * LayerDrawable whose layer is a ClipDrawable over a ColorDrawable; any other structure throws
     * and fails the test.
     */
    private static int fill(ProgressBar bar, int layer) {
        Drawable clip = ((LayerDrawable) bar.getProgressDrawable()).findDrawableByLayerId(layer);
        return ((ColorDrawable) ((ClipDrawable) clip).getDrawable()).getColor();
    }

    @Test
    public void listShowsTheWeekAndTheRecordsAndARefreshAsksAgain() throws Exception {
        ActivityExerciseList a = open();
        // The first page is asked for from start "0".
        assertEquals("0", StandIn.lastRequest(LIST).getString("start"));
        assertTrue(texts(a).toString(), texts(a).containsAll(java.util.Arrays.asList("100", "320", "Treadmill", "5.2", "km", "30", "min")));
        // Rebuilds the header's expected range, six days ago to today in MM/dd, which matches the
        // week built in open.
        Calendar first = Calendar.getInstance();
        first.add(Calendar.DAY_OF_MONTH, -6);
        String range = new SimpleDateFormat("MM/dd").format(first.getTime()) + " - "
                + new SimpleDateFormat("MM/dd").format(Calendar.getInstance().getTime());
        assertEquals(range, ((TextView) a.findViewById(R.id.tv_header_exercise_list_date)).getText().toString());
        // the week's bars: today (the last) fills with its secondary progress, a past day with its progress,
        // each a whole-bar fill in a colour of its own
        ViewGroup days = a.findViewById(R.id.lay_header_exercise_list_data);
        // Day groups sit at children 1 to 7, oldest first, and each group's bar is its child 1;
        // index 7 is today.
        ProgressBar past = (ProgressBar) ((ViewGroup) days.getChildAt(1)).getChildAt(1);
        ProgressBar today = (ProgressBar) ((ViewGroup) days.getChildAt(7)).getChildAt(1);
        // Both the past day's 100 and today's 320 read as a progress of 100.
        assertEquals(100, past.getProgress());
        assertEquals(100, today.getSecondaryProgress());
        assertNotEquals(fill(past, android.R.id.progress), fill(today, android.R.id.secondaryProgress));

        // Clears what open recorded, so the waits below can only be satisfied by requests that the
        // refresh itself sends.
        StandIn.reset();
        a.onRefresh();
        StandIn.awaitRequest(LIST);
        StandIn.awaitRequest(WEEK);
    }

    @Test
    public void aRecordOpensItsDetailWhichSharesARenderedPicture() throws Exception {
        ActivityExerciseList list = open();
        ListView lv = list.findViewById(R.id.lv_exercise_list);
        // Passing the header count as the position selects the first record rather than a header
        // view.
        lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
        ActivityExerciseDetail a = Session.open(started(ActivityExerciseDetail.class));
        assertTrue(texts(a).toString(), texts(a).containsAll(java.util.Arrays.asList("Tester", "Distance run", "5.2", "km",
                "150", "bpm", a.getString(R.string.club_exercise_detail_share))));

        View share = a.findViewById(R.id.tv_exercise_detail_share);
        share.performClick();
        assertEquals(View.GONE, a.findViewById(R.id.lay_title).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_exercise_detail_share).getVisibility());
        assertTrue(texts(a).contains(a.getString(R.string.txt_exercise_detail_share_club, "Club One")));
        // The share control stays disabled while the picture is being captured and sent.
        assertTrue(!share.isEnabled());
        // after the capture the share goes to WeChat Moments; its answer closes the wait and restores the page
        awaitClock(share::isEnabled);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_title).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lay_exercise_detail_share).getVisibility());
    }
}
