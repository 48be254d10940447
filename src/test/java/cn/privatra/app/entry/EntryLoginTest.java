package cn.privatra.app.entry;

import static cn.privatra.app.Session.clock;
import static cn.privatra.app.Session.started;
import static cn.privatra.app.Session.texts;
import static cn.privatra.app.home.HomeKit.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.MD5Utils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.entry.activity.ActivityEntry;
import cn.privatra.app.entry.activity.ActivityEntryBindWechat;
import cn.privatra.app.entry.activity.ActivityEntryLogin;
import cn.privatra.app.entry.activity.ActivityShowAgreement;
import cn.privatra.app.home.HomeKit;
import cn.privatra.app.home.activity.ActivityHome;

/** The start path: the launch screen, login by phone and SMS code, and the stored session. */
@RunWith(RobolectricTestRunner.class)
public class EntryLoginTest {
    /**
     * verify-tel is the request that asks for an SMS code, and reg-tel is the request that logs in
     * with that code.
     */
    private static final String VERIFY = "app/users/verify-tel";
    private static final String LOGIN = "app/users/reg-tel";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // the preferences outlive one test (SPUtils keeps the first context): a fresh install
        SPUtils.getInstance().clear();
        // Both permissions are granted up front, so every test runs with them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Runs the launch screen and opens the screen it routes to after its 500 ms. */
    static <T extends android.app.Activity> T launch(Class<T> expected) throws Exception {
        // The launch screen routes only after 500 ms. Advancing the clock by 600 ms lets that
        // routing run before the started intents are read.
        Robolectric.buildActivity(ActivityEntry.class).setup();
        clock(600);
        // started returns null when no intent for that class was started, and the assert message
        // then names the screen that was expected.
        Intent next = started(expected);
        assertNotNull("the launch screen did not open " + expected.getSimpleName(), next);
        return Session.open(next);
    }

    /**
     * The login answer's shape. hasBindWechat 1 leads straight home, while 0 makes login offer the
     * WeChat bind first, as aUserWithoutWechatIsOfferedTheBindAndCanSkipIt shows.
     */
    static JSONObject user(int bindWechat) throws Exception {
        return new JSONObject().put("id", 1002).put("nickname", "Lin").put("phone", "13800001111")
                .put("sess", "sess-1002").put("clubId", 1).put("clubName", "Club One").put("hasBindWechat", bindWechat)
                .put("roles", new JSONArray().put(new JSONObject().put("type", "user")));
    }

    /** Types the phone, ticks the agreement and asks for a code. */
    private static void askCode(ActivityEntryLogin login, String phone, boolean agree) {
        ((EditText) login.findViewById(R.id.et_login_phone)).setText(phone);
        ((CheckBox) login.findViewById(R.id.tv_login_agree)).setChecked(agree);
        login.findViewById(R.id.tv_login_phone_confirm).performClick();
    }

    @Test
    public void freshInstallLogsInByPhoneAndSmsCodeAndOpensHome() throws Exception {
        ActivityEntryLogin login = launch(ActivityEntryLogin.class);
        assertTrue(texts(login).containsAll(Arrays.asList(
                login.getString(R.string.txt_login_phone_confirm), login.getString(R.string.txt_entry_login_agree), "+86")));

        // Code 0 is treated as success, and the answer's message is shown as a toast.
        StandIn.answer(VERIFY, 0, "code sent", null);
        askCode(login, "13800001111", true);
        JSONObject sent = StandIn.awaitRequest(VERIFY);
        assertEquals("13800001111", sent.getString("phone"));
        assertEquals("+86", sent.getString("areaNum"));
        // checkSum is the MD5 of the phone and a fixed suffix joined by '&'. The test recomputes
        // it with the app's own MD5Utils.
        assertEquals(MD5Utils.md5("13800001111&CHECKSUM_SALT_PLACEHOLDER"), sent.getString("checkSum"));
        assertEquals("code sent", toast());
        // the code panel counts down before another code can be asked for
        TextView retry = login.findViewById(R.id.tv_login_validate_retry);
        // After a code is sent, the retry label counts down from 60 and stays disabled until the
        // count ends.
        StandIn.await(() -> retry.getText().toString().equals(login.getString(R.string.txt_login_validate_time, "60")));
        assertFalse(retry.isEnabled());

        StandIn.answerOk(LOGIN, user(1));
        ((EditText) login.findViewById(R.id.et_login_validate)).setText("246810");
        login.findViewById(R.id.tv_login_validate_confirm).performClick();
        sent = StandIn.awaitRequest(LOGIN);
        assertEquals("246810", sent.getString("verfiyCode"));
        assertEquals("13800001111", sent.getString("phone"));
        // The login answer has hasBindWechat 1, so home opens directly and the login screen
        // finishes.
        assertNotNull(started(ActivityHome.class));
        assertTrue(login.isFinishing());
        // Both the user id and the session from the answer are stored.
        assertEquals(1002, SPUtils.getInstance().getCurrentUserId());
        assertEquals("sess-1002", SPUtils.getInstance().getString(SPUtils.USER_SESS, ""));
    }

    @Test
    public void aStoredSessionGoesStraightHome() throws Exception {
        // signIn stores a session, which makes the launch screen route to home instead of login.
        Session.signIn(ItemUser.RoleType.User);
        launch(ActivityHome.class);
    }

    @Test
    public void codeIsNotAskedForWithoutTheAgreementOrAValidPhone() throws Exception {
        ActivityEntryLogin login = launch(ActivityEntryLogin.class);
        askCode(login, "13800001111", false);
        // An unticked agreement is refused locally with a fixed toast text.
        assertEquals("请勾选同意《用户协议》和《隐私政策》", toast());
        // A phone with a dash and only seven digits fails the format check.
        askCode(login, "138-0000", true);
        assertEquals(login.getString(R.string.toast_login_phone_format_error), toast());
        // The clock is moved on so any delayed send would have happened; the null then shows that
        // neither refused attempt reached the server.
        clock(300);
        assertNull(StandIn.lastRequest(VERIFY));

        // a refused code request shows the server's word and stays on the phone panel
        StandIn.answer(VERIFY, 3, "too many codes today", null);
        askCode(login, "13800001111", true);
        StandIn.awaitRequest(VERIFY);
        assertEquals("too many codes today", toast());
        assertTrue(login.findViewById(R.id.tv_login_validate_retry).isEnabled());

        // a wrong code: the server's word, no home
        StandIn.answer(LOGIN, 2, "wrong code", null);
        ((EditText) login.findViewById(R.id.et_login_validate)).setText("000000");
        login.findViewById(R.id.tv_login_validate_confirm).performClick();
        StandIn.awaitRequest(LOGIN);
        assertEquals("wrong code", toast());
        assertNull(started(ActivityHome.class));
    }

    @Test
    public void aUserWithoutWechatIsOfferedTheBindAndCanSkipIt() throws Exception {
        ActivityEntryLogin login = launch(ActivityEntryLogin.class);
        StandIn.answerOk(VERIFY, null);
        askCode(login, "13800001111", true);
        StandIn.awaitRequest(VERIFY);
        StandIn.answerOk(LOGIN, user(0));
        ((EditText) login.findViewById(R.id.et_login_validate)).setText("246810");
        login.findViewById(R.id.tv_login_validate_confirm).performClick();
        StandIn.awaitRequest(LOGIN);
        ActivityEntryBindWechat bind = Session.open(started(ActivityEntryBindWechat.class));

        // Back does not close the bind screen; only the skip in the title bar leads on to home.
        bind.onBackPressed();
        assertFalse(bind.isFinishing());
        bind.findViewById(R.id.lay_title_skip).performClick();
        assertNotNull(started(ActivityHome.class));
        assertTrue(bind.isFinishing());
    }

    @Test
    public void theAgreementLinksOpenTheirTexts() throws Exception {
        ActivityEntryLogin login = launch(ActivityEntryLogin.class);
        // The privacy link opens the agreement screen showing only the privacy text, not the user
        // agreement.
        login.findViewById(R.id.tv_privacy_login_servers).performClick();
        ActivityShowAgreement shown = Session.open(started(ActivityShowAgreement.class));
        assertTrue(texts(shown).contains(shown.getString(R.string.txt_entry_agreement_privacy)));
        assertFalse(texts(shown).contains(shown.getString(R.string.txt_entry_agreement_user)));
    }
}
