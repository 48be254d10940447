/*
 * Tests joining a club from the scanner screen, reached from the joined-club list. A decoded scan
 * is fed in through ClubTestSupport.scan. A typed code goes in through the text field and confirm
 * button. The join request is checked for the code it carries and the real name from the session.
 * The toast and the stored current club id show whether the join took effect.
 */
package cn.privatra.app.club;

import static cn.privatra.app.Session.clock;
import static cn.privatra.app.Session.started;
import static cn.privatra.app.Session.texts;
import static cn.privatra.app.club.ClubTestSupport.app;
import static cn.privatra.app.club.ClubTestSupport.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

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
import cn.privatra.app.club.activity.ActivityClubJoinedList;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.SPUtils;

/** Joining a club by scanning (or typing) its code, opened from the joined-club list. */
@RunWith(RobolectricTestRunner.class)
public class ClubScanTest {
    private static final String JOIN = "app/clubs/join-club";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
    }

    /**
     * Opening the list with true and an empty club array shows the footer scanner entry. Tapping
     * it records a started intent, which is then opened as the scanner screen.
     */
    private ActivityClubAuthenticationScan openScanner() throws Exception {
        StandIn.answerOk("app/users/in-club", new JSONArray());
        ActivityClubJoinedList.redirectToActivity(app(), true);
        ActivityClubJoinedList list = Session.openNext();
        // the variant with "skip" swaps the title bar for its own heading
        assertEquals(View.GONE, list.findViewById(R.id.lay_title).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.lay_club_joined_list_title).getVisibility());
        list.findViewById(R.id.lay_club_joined_list_footer_qr_code).performClick();
        ActivityClubAuthenticationScan a = Session.open(started(ActivityClubAuthenticationScan.class));
        assertTrue(texts(a).containsAll(java.util.Arrays.asList(a.getString(R.string.txt_club_authentication_title),
                a.getString(R.string.txt_club_authentication_scan_club_code))));
        return a;
    }

    @Test
    public void aScannedClubCodeJoinsTheClub() throws Exception {
        ActivityClubAuthenticationScan a = openScanner();
        StandIn.answerOk(JOIN, new JSONObject().put("clubId", 12));
        // Only the authCode query parameter is taken from the scanned text. The other parameter is
        // ignored.
        scan(a, "https://club.example/join?authCode=ab12&from=poster");
        JSONObject sent = StandIn.awaitRequest(JOIN);
        // The code is sent exactly as scanned, lowercase included.
        assertEquals("ab12", sent.getString("authCode"));
        assertEquals("Tester", sent.getString("realname"));
        assertEquals(12, SPUtils.getInstance().getCurrentClubId());
    }

    @Test
    public void otherCodesAndEmptyInputAreRefusedButTypedCodesAreSent() throws Exception {
        ActivityClubAuthenticationScan a = openScanner();
        // Text without an authCode parameter is refused with a toast.
        scan(a, "https://example.org/no-code-here");
        assertEquals(a.getString(R.string.toast_club_authentication_not_effective_qr_code), ShadowToast.getTextOfLatestToast());
        // Confirm with an empty field is refused with a toast as well.
        a.findViewById(R.id.tv_club_authentication_bottom_confirm).performClick();
        assertEquals(a.getString(R.string.toast_club_authentication_input_empty), ShadowToast.getTextOfLatestToast());
        clock(300);
        // After the clock moves, no join request has been recorded from either refusal.
        assertNull(StandIn.lastRequest(JOIN));

        StandIn.answer(JOIN, 2, "bad code", new JSONObject());
        ((EditText) a.findViewById(R.id.et_club_authentication_bottom)).setText("TYPED9");
        a.findViewById(R.id.tv_club_authentication_bottom_confirm).performClick();
        assertEquals("TYPED9", StandIn.awaitRequest(JOIN).getString("authCode"));
        // Error code 2 toasts a fixed failure string, not the server's message.
        assertEquals(a.getString(R.string.toast_club_authentication_authenticate_fail), ShadowToast.getTextOfLatestToast());
        // The failed join leaves the current club id at 1.
        assertEquals(1, SPUtils.getInstance().getCurrentClubId());
    }

    @Test
    public void aScannedCodeWithAnEmptyAuthCodeIsSentEmpty() throws Exception {
        ActivityClubAuthenticationScan a = openScanner();
        StandIn.answer(JOIN, 2, "bad code", new JSONObject());
        // An authCode parameter that is present but empty still counts as a code and is sent as an
        // empty string. Text with no such parameter is refused instead.
        scan(a, "https://club.example/join?authCode=");
        assertEquals("", StandIn.awaitRequest(JOIN).getString("authCode"));
        assertEquals(a.getString(R.string.toast_club_authentication_authenticate_fail), ShadowToast.getTextOfLatestToast());
    }
}
