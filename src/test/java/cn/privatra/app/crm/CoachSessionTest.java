/*
 * Walks through a personal-trainer session confirmation from both sides. The coach's screen
 * fetches a confirm code and link, shows the code, and keeps asking the status endpoint until the
 * confirmations its checkType needs have arrived. The front-desk scanner reads conformCode out of
 * a scanned link and sends it to the confirm endpoint. Each test signs in its own role. The first
 * test switches from coach to receptionist while the coach's screen stays open, so status answers
 * queued later still reach that screen. Failing answers cover the coach's retry and the messages
 * that keep the scanner open.
 */
package cn.privatra.app.crm;

import static cn.privatra.app.crm.ManageKit.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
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
import cn.privatra.app.club.ClubTestSupport;
import cn.privatra.app.common.model.ItemUser.RoleType;
import cn.privatra.app.crm.activity.ActivityCoachUseCoachCardTimes;
import cn.privatra.app.crm.activity.ActivityReceptionistCourseEliminateScan;

/**
 * A coach's session use: the coach shows a code (home menu "LinkModel"), the student and the front
 * desk confirm it; the front desk confirms by scanning it (home menu "courseCounsum").
 */
@RunWith(RobolectricTestRunner.class)
public class CoachSessionTest {
    /**
     * CODE gives the coach a code and link, STATUS reports who has confirmed, and CONFIRM is the
     * front desk's confirmation.
     */
    private static final String CODE = "app/page/ThirdConform/personalTrainerCardCoachAPI";
    private static final String STATUS = "app/page/ThirdConform/ptChkStatus";
    private static final String CONFIRM = "app/page/ThirdConform/personalTrainerCardReceptionAPI";
    /**
     * The scanner must send this link's conformCode query parameter, ab12.
     */
    private static final String LINK = "https://app.sample-fitness.example/pt/confirm?conformCode=ab12&club=1";

    @Before
    public void setUp() throws Exception {
        // Sign-in is left to each test because the first one needs both roles in turn.
        StandIn.start();
    }

    /**
     * A confirmer as the status answer names them; the screen prints realname between its label
     * and the has-confirmed suffix.
     */
    private static JSONObject person(String name) throws Exception {
        return new JSONObject().put("realname", name).put("headimg", "");
    }

    /**
     * Opens the coach's screen with a successful code answer and a status where nobody has
     * confirmed yet, then waits for the code image to appear.
     */
    private ActivityCoachUseCoachCardTimes openCode(int checkType) throws Exception {
        Session.signIn(RoleType.Coach);
        StandIn.answerOk(CODE, new JSONObject().put("conformCode", "ab12").put("url", LINK).put("clubName", "Club One").put("checkType", checkType));
        StandIn.answerOk(STATUS, new JSONObject().put("status", new JSONObject()));
        ActivityCoachUseCoachCardTimes.redirectToActivity(RuntimeEnvironment.getApplication());
        ActivityCoachUseCoachCardTimes a = Session.openNext();
        settle(() -> a.findViewById(R.id.iv_use_times_code).getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void theFrontDeskScansTheCoachsCodeAndBothConfirmationsShow() throws Exception {
        // checkType 3 needs both the student and the front desk, which the waiting text states.
        ActivityCoachUseCoachCardTimes a = openCode(3);
        assertEquals("Club One", ((TextView) a.findViewById(R.id.tv_use_times_club_name)).getText().toString());
        assertTrue(((ImageView) a.findViewById(R.id.iv_use_times_code)).getDrawable() != null);
        assertEquals(a.getString(R.string.txt_coach_use_coach_card_times_wait_student_and_receptionist),
                ((TextView) a.findViewById(R.id.tv_use_times_wait)).getText().toString());
        // The screen asks for status without any user action, sending the conformCode from the
        // code answer.
        settle(() -> StandIn.lastRequest(STATUS) != null);
        assertEquals("ab12", StandIn.lastRequest(STATUS).getString("conformCode"));

        // The student has confirmed: leaving now asks first.
        StandIn.answerOk(STATUS, new JSONObject().put("status", new JSONObject().put("userInfo", person("Li Lei"))
                .put("PTCard", new JSONObject().put("title", "PT 10"))));
        // userInfo plus PTCard marks the student as confirmed and shows the card title.
        settle(() -> a.findViewById(R.id.lay_use_times_student).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.txt_coach_use_coach_card_times_student) + "Li Lei" + a.getString(R.string.txt_coach_use_coach_card_times_has_confirm),
                ((TextView) a.findViewById(R.id.tv_use_times_student)).getText().toString());
        assertEquals("PT 10", ((TextView) a.findViewById(R.id.tv_use_times_card_name)).getText().toString());
        // Once the student has confirmed, back opens a dialog instead of leaving; cancelling it
        // keeps the screen open for the rest of the test.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_cancel).performClick();

        // The receptionist scans the shown link.
        Session.signIn(RoleType.Receptionist);
        StandIn.answerOk(CONFIRM, null);
        ActivityReceptionistCourseEliminateScan.redirectToActivity(a);
        ActivityReceptionistCourseEliminateScan scan = Session.openNext();
        assertEquals(scan.getString(R.string.txt_receptionist_course_eliminate_scan_title), ((TextView) scan.findViewById(R.id.tv_title)).getText().toString());
        ClubTestSupport.scan(scan, LINK);
        // ab12 comes from the link's conformCode parameter, not from the coach's screen.
        assertEquals("ab12", StandIn.awaitRequest(CONFIRM).getString("conformCode"));
        assertTrue(scan.isFinishing());
        assertEquals(scan.getString(R.string.toast_receptionist_course_eliminate_scan_success), ShadowToast.getTextOfLatestToast());

        StandIn.answerOk(STATUS, new JSONObject().put("status", new JSONObject().put("userInfo", person("Li Lei"))
                .put("PTCard", new JSONObject().put("title", "PT 10")).put("receptionInfo", person("Wang Fang"))));
        // Adding receptionInfo completes a checkType 3 session: the success image replaces the
        // code.
        settle(() -> a.findViewById(R.id.iv_use_times_success).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.iv_use_times_code).getVisibility());
        assertEquals(a.getString(R.string.txt_coach_use_coach_card_times_receptionist) + "Wang Fang" + a.getString(R.string.txt_coach_use_coach_card_times_has_confirm),
                ((TextView) a.findViewById(R.id.tv_use_times_receptionist)).getText().toString());
        // With every confirmation in, back leaves at once without the dialog.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aCountCardEndsWithTheStudentAndAFailedLoadCanBeRetried() throws Exception {
        Session.signIn(RoleType.Coach);
        // A failing code answer (code 3, message "no card") leaves the status line enabled as a
        // tap-to-reload prompt.
        StandIn.answer(CODE, 3, "no card", null);
        ActivityCoachUseCoachCardTimes.redirectToActivity(RuntimeEnvironment.getApplication());
        ActivityCoachUseCoachCardTimes a = Session.openNext();
        TextView status = a.findViewById(R.id.tv_use_times_status);
        settle(() -> status.isEnabled());
        assertEquals(a.getString(R.string.txt_data_loaded_fail_please_click_again), status.getText().toString());

        // The retry's answers are queued before the tap; checkType 2 needs only the student, so a
        // status with just userInfo ends the session.
        StandIn.answerOk(CODE, new JSONObject().put("conformCode", "cd34").put("url", LINK).put("clubName", "Club One").put("checkType", 2));
        StandIn.answerOk(STATUS, new JSONObject().put("status", new JSONObject().put("userInfo", person("Li Lei"))));
        status.performClick();
        settle(() -> a.findViewById(R.id.iv_use_times_success).getVisibility() == View.VISIBLE);
        // Under checkType 2 the receptionist row never shows.
        assertEquals(View.GONE, a.findViewById(R.id.lay_use_times_receptionist).getVisibility());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void codesWithoutAConfirmCodeAndRefusedConfirmationsKeepTheScannerOpen() throws Exception {
        Session.signIn(RoleType.Receptionist);
        // A bare activity serves as the starting point, since no coach screen is involved here.
        ActivityReceptionistCourseEliminateScan.redirectToActivity(org.robolectric.Robolectric.setupActivity(Activity.class));
        ActivityReceptionistCourseEliminateScan scan = Session.openNext();
        // A link without conformCode is refused on the device: an invalid-code toast appears, and
        // even after 200 ms more no CONFIRM request has gone out.
        ClubTestSupport.scan(scan, "https://app.sample-fitness.example/club/1");
        assertEquals(scan.getString(R.string.toast_receptionist_course_eliminate_scan_invalid_qr_code), ShadowToast.getTextOfLatestToast());
        Session.clock(200);
        assertNull(StandIn.lastRequest(CONFIRM));

        // A refused confirmation (code 5) shows the server's message as the toast and leaves the
        // scanner open for another scan.
        StandIn.answer(CONFIRM, 5, "Code expired", null);
        ClubTestSupport.scan(scan, LINK);
        StandIn.awaitRequest(CONFIRM);
        assertEquals("Code expired", ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
    }
}
