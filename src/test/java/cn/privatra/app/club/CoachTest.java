/*
 * Tests three coach screens: a coach's detail page, the class-record screen, and the comment
 * dialog for a class that has ended, which is reached from home's club tab. The tall screen
 * qualifier gives every view room to lay out, and the star tap relies on the measured width. Each
 * test queues its answers before the screen opens, waits for the requests and advances the clock.
 * Toasts and started intents are then read through Session and ShadowToast.
 */
package cn.privatra.app.club;

import static cn.privatra.app.Session.clock;
import static cn.privatra.app.Session.started;
import static cn.privatra.app.Session.texts;
import static cn.privatra.app.Session.withText;
import static cn.privatra.app.club.ClubTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.club.activity.ActivityCoachDetail;
import cn.privatra.app.club.activity.ActivityCoachEliminateCourseRecord;
import cn.privatra.app.club.activity.ActivityDelayCommentDialog;
import cn.privatra.app.club.model.ItemCoach;
import cn.privatra.app.club.view.StarView;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.view.WheelView;
import cn.privatra.app.home.HomeKit;
import cn.privatra.app.home.activity.ActivityHome;
import cn.privatra.app.im.activity.ActivityIM;
import cn.privatra.app.order.activity.ActivityOrderCoach;

/** A coach's page, a coach's class records, and rating a class afterwards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class CoachTest {
    private static final String DETAIL = "app/club/coaches/coach-detail";
    private static final String RECORDS = "app/club/coache/getClassQuery";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
    }

    /**
     * userId decides whether the viewer is this coach: the test with 1001 expects the contact and
     * booking controls hidden. locked 1 makes the diary private. The two picture-wall entries
     * should become two child views.
     */
    private ActivityCoachDetail openCoach(int userId, int locked) throws Exception {
        StandIn.answerOk(DETAIL, new JSONObject().put("userId", userId).put("id", 31).put("avatar", "").put("realname", "Coach Wang")
                .put("gender", 1).put("phone", "13900000000").put("goodAt", "Boxing").put("desc", "Ten years on the mat")
                .put("shareInfo", new JSONObject().put("url", "https://example.org/c31").put("title", "Coach Wang"))
                .put("pictureWall", new JSONArray().put("http://upyun.sample-fitness.example/p1.jpg").put("http://upyun.sample-fitness.example/p2.jpg"))
                .put("locked", locked).put("diary", new JSONArray().put(new JSONObject().put("id", 1).put("typeFlag", 1)
                        .put("publishTime", 1700000000).put("content", "Morning run done").put("images", new JSONArray()))));
        ActivityCoachDetail.redirectToActivity(app(), 31);
        ActivityCoachDetail a = Session.openNext();
        // The id given to redirectToActivity is sent as the coachId string.
        assertEquals("31", StandIn.awaitRequest(DETAIL).getString("coachId"));
        clock(700);
        return a;
    }

    @Test
    public void aCoachsPageShowsProfilePhotosAndDiaryAndBooks() throws Exception {
        ActivityCoachDetail a = openCoach(2031, 0);
        assertTrue(texts(a).containsAll(java.util.Arrays.asList("Coach Wang", "Boxing", "Ten years on the mat")));
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.fl_coach_detail_pics)).getChildCount());

        // The diary tab hides the photo wall and shows the diary entries.
        a.findViewById(R.id.tv_coach_detail_tab_diary).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.fl_coach_detail_pics).getVisibility());
        assertTrue(texts(a).contains("Morning run done"));

        a.findViewById(R.id.iv_coach_detail_call).performClick();
        // Call starts an intent whose data is a tel: URI of the answer's phone. It is read with
        // nextStarted because no target class is set.
        assertEquals("tel:13900000000", Session.nextStarted().getDataString());
        a.findViewById(R.id.iv_coach_detail_message).performClick();
        // Messaging uses the coach's userId, not the coach id 31, as a long extra.
        assertEquals(2031L, started(ActivityIM.class).getLongExtra("intent_to_id", 0));
        a.findViewById(R.id.lay_coach_detail_order).performClick();
        Intent order = started(ActivityOrderCoach.class);
        // Booking passes the coach as a serializable ItemCoach whose id is 31.
        assertEquals(31, ((ItemCoach) order.getSerializableExtra(ActivityOrderCoach.INTENT_COACH)).id);
    }

    @Test
    public void onTheirOwnPageACoachCannotBookCallOrMessageAndALockedDiaryIsPrivate() throws Exception {
        ActivityCoachDetail a = openCoach(1001, 1);
        assertEquals(View.GONE, a.findViewById(R.id.lay_coach_detail_order).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.iv_coach_detail_call).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.iv_coach_detail_message).getVisibility());
        a.findViewById(R.id.tv_coach_detail_tab_diary).performClick();
        assertTrue(texts(a).contains(a.getString(R.string.txt_coach_detail_diary_private)));
    }

    @Test
    public void afterTheCoachFailsToLoadTheTabsAndContactButtonsDoNothing() throws Exception {
        // An error code toasts the server message and leaves no coach loaded.
        StandIn.answer(DETAIL, 1, "No such coach", new JSONObject());
        ActivityCoachDetail.redirectToActivity(app(), 31);
        ActivityCoachDetail a = Session.openNext();
        StandIn.awaitRequest(DETAIL);
        clock(700);
        assertEquals("No such coach", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.tv_coach_detail_tab_diary).performClick();
        a.findViewById(R.id.iv_coach_detail_call).performClick();
        a.findViewById(R.id.iv_coach_detail_message).performClick();
        // With no coach loaded, none of the taps starts anything and the screen stays open.
        assertNull(Session.nextStarted());
        assertFalse(a.isFinishing());
    }

    @Test
    public void classRecordsCountByMonthAndFilterByCardType() throws Exception {
        // Two card types feed the card-type picker. The first records answer reports 5 classes.
        StandIn.answerOk("app/club/coache/getCardType", new JSONObject().put("list", new JSONArray()
                .put(new JSONObject().put("title", "PT 10")).put(new JSONObject().put("title", "PT 20"))));
        StandIn.answerOk(RECORDS, new JSONObject().put("numbers", 5).put("list", new JSONArray()));
        ActivityCoachEliminateCourseRecord.redirectToActivity(app());
        ActivityCoachEliminateCourseRecord a = Session.openNext();
        StandIn.awaitRequest("app/club/coache/getCardType");
        StandIn.awaitRequest(RECORDS);
        clock(1700);
        TextView sortType = a.findViewById(R.id.tv_sort_type);
        TextView count = a.findViewById(R.id.tv_sort_record_count);
        // The filter label starts at the current month, formatted with the yyyy_MM pattern. The
        // count text is formatted from numbers.
        assertEquals(DateUtils.formatDate(System.currentTimeMillis(), a.getString(R.string.time_format_date_yyyy_MM)), sortType.getText().toString());
        assertEquals(a.getString(R.string.txt_coach_eliminate_course_record_count, 5), count.getText().toString());

        // Switching to the card-type filter changes the label to the all-card-types text.
        a.findViewById(R.id.rb_eliminate_course_record_sort_card_type).performClick();
        clock(500);
        assertEquals(a.getString(R.string.txt_coach_eliminate_course_record_all_card_type), sortType.getText().toString());
        StandIn.answerOk(RECORDS, new JSONObject().put("numbers", 2).put("list", new JSONArray()));
        StandIn.reset();
        // The records answer is queued again after StandIn.reset(), so one is in place for the
        // request sent by the picker's confirm.
        StandIn.answerOk(RECORDS, new JSONObject().put("numbers", 2).put("list", new JSONArray()));
        sortType.performClick();
        // The picker is a PopupWindow, taken as the latest one the application shadow saw.
        PopupWindow pick = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((WheelView) pick.getContentView().findViewById(R.id.wheel_view_eliminate_course_sort_type)).setSeletion(0);
        pick.getContentView().findViewById(R.id.tv_confirm).performClick();
        JSONObject sent = StandIn.awaitRequest(RECORDS);
        assertEquals("PT 10", sent.getString("cardName"));
        clock(1700);
        assertEquals("PT 10", sortType.getText().toString());
        assertEquals(a.getString(R.string.txt_coach_eliminate_course_record_count, 2), count.getText().toString());
    }

    /**
     * Sends a down and an up at x, halfway down the view, 50 ms apart with the same down time, the
     * way a finger tap would.
     */
    private static void tap(View v, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0));
    }

    @Test
    public void aClassIsRatedWithStarsTagsAndAComment() throws Exception {
        // the club page's answer asks for the review of a class that has ended
        StandIn.answerOk("app/clubs/info2", new JSONObject().put("tags", new JSONArray().put("On time").put("Patient"))
                .put("clubData", new JSONObject().put("name", "Club One").put("delay", 1).put("delayId", 42)
                        .put("coachInfo", new JSONObject().put("avatar", "").put("realname", "Coach Wang"))));
        // Opening the club tab fetches the club info. delay 1 with delayId 42 makes home start the
        // comment dialog.
        ActivityHome home = HomeKit.openHome();
        home.findViewById(R.id.lay_home_tab_club).performClick();
        StandIn.awaitRequest("app/clubs/info2");
        ActivityDelayCommentDialog a = Session.open(started(ActivityDelayCommentDialog.class));
        assertTrue(texts(a).containsAll(java.util.Arrays.asList("Coach Wang", "On time", "Patient")));
        // Confirming with no stars chosen is refused with a toast.
        a.findViewById(R.id.tv_delay_comment_confirm).performClick();
        assertEquals(a.getString(R.string.toast_delay_comment_star_empty), ShadowToast.getTextOfLatestToast());

        StarView stars = a.findViewById(R.id.sv_delay_comment);
        float dp = a.getResources().getDisplayMetrics().density;
        // The stars are taken to span 208 dp, centred in the view. x = left + 3 × 44 dp + 16 dp
        // lands inside the fourth star, a 44 dp step each. At density 1 in a 360 px view, left is
        // 76 and x is 76 + 132 + 16 = 224.
        float left = (stars.getWidth() - 208 * dp) / 2f;
        tap(stars, left + 3 * 44 * dp + 16 * dp);
        assertEquals(4, stars.getCurrentStarNum());
        withText(a.getWindow().getDecorView(), "Patient").performClick();
        ((EditText) a.findViewById(R.id.et_delay_comment)).setText("Great class");

        // An error code toasts the server message, and the dialog stays open for another try.
        StandIn.answer("app/DelayComemnt/comment", 4, "Already rated", new JSONObject());
        a.findViewById(R.id.tv_delay_comment_confirm).performClick();
        JSONObject sent = StandIn.awaitRequest("app/DelayComemnt/comment");
        // id is the delayId and rank is the star count, both sent as strings. tag is a JSON array
        // of the selected tags only.
        assertEquals("42", sent.getString("id"));
        assertEquals("4", sent.getString("rank"));
        assertEquals("[\"Patient\"]", sent.getString("tag"));
        assertEquals("Great class", sent.getString("comment"));
        assertEquals("Already rated", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        StandIn.answerOk("app/DelayComemnt/comment", new JSONObject());
        a.findViewById(R.id.tv_delay_comment_confirm).performClick();
        // awaitClock keeps moving the looper clock while polling, so a finish delivered through a
        // delayed message can still be observed.
        ClubTestSupport.awaitClock(a::isFinishing);
        assertEquals(a.getString(R.string.toast_delay_comment_commit_success), ShadowToast.getTextOfLatestToast());
    }
}
