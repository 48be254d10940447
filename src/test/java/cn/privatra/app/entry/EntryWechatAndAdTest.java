/*
 * Covers the WeChat side of entry through the ShareSDK Wechat platform, whose account each test
 * sets or clears before the app reads it. It exercises WeChat login for a new user, who must then
 * bind a phone, and the WeChat bind offered after a phone login. It also covers the launch ad
 * cached by home and the area-code list kept for offline use. launch and user come from
 * EntryLoginTest. setUp clears the preferences and signs the platform in, and tearDown signs it
 * out, so no account leaks into other test classes.
 */
package cn.privatra.app.entry;

import static cn.privatra.app.Session.clock;
import static cn.privatra.app.Session.started;
import static cn.privatra.app.Session.texts;
import static cn.privatra.app.entry.EntryLoginTest.launch;
import static cn.privatra.app.entry.EntryLoginTest.user;
import static cn.privatra.app.home.HomeKit.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.entry.activity.ActivityEntryAd;
import cn.privatra.app.entry.activity.ActivityEntryBindPhone;
import cn.privatra.app.entry.activity.ActivityEntryBindWechat;
import cn.privatra.app.entry.activity.ActivityEntryLogin;
import cn.privatra.app.home.HomeKit;
import cn.privatra.app.home.activity.ActivityHome;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

/** WeChat login with the phone bind, the WeChat bind offered after a phone login, the ad, the area codes. */
@RunWith(RobolectricTestRunner.class)
public class EntryWechatAndAdTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        SPUtils.getInstance().clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        signInToWechat();
    }

    /** Gives the WeChat stand-in a signed-in account. */
    private static void signInToWechat() {
        HashMap<String, Object> account = new HashMap<>();
        account.put("unionid", "wx-union-7");
        account.put("nickname", "Lin");
        ShareSDK.getPlatform(Wechat.NAME).setAccount(account);
    }

    @After
    public void tearDown() {
        ShareSDK.getPlatform(Wechat.NAME).setAccount(null);
    }

    @Test
    public void wechatLoginOfANewUserBindsAPhoneThenOpensHome() throws Exception {
        ActivityEntryLogin login = launch(ActivityEntryLogin.class);
        // Code 1 on login-wx plays an account with no phone yet; the bind-phone screen then opens
        // with the WeChat data.
        StandIn.answer("app/users/login-wx", 1, "bind a phone", null);
        login.findViewById(R.id.tv_login_wechat).performClick();
        // wxdata is a JSON string nested inside the request, so it is parsed again to reach the
        // unionid.
        JSONObject wx = new JSONObject(StandIn.awaitRequest("app/users/login-wx").getString("wxdata"));
        assertEquals("wx-union-7", wx.getString("unionid"));
        Intent next = started(ActivityEntryBindPhone.class);
        // Both sides are reparsed before comparing, so spacing differences in the two strings do
        // not matter.
        assertEquals(wx.toString(), new JSONObject(next.getStringExtra("intent_wechat_data")).toString());

        ActivityEntryBindPhone bind = Session.open(next);
        StandIn.answerOk("app/users/verify-tel", null);
        ((EditText) bind.findViewById(R.id.et_bind_phone_phone)).setText("13800001111");
        bind.findViewById(R.id.tv_bind_phone_get_validate).performClick();
        assertEquals("13800001111", StandIn.awaitRequest("app/users/verify-tel").getString("phone"));
        TextView getCode = bind.findViewById(R.id.tv_bind_phone_get_validate);
        // As on the login screen, the get-code button counts down from 60 after a code is sent.
        StandIn.await(() -> getCode.getText().toString().equals(bind.getString(R.string.txt_bind_phone_validate_time, "60")));

        StandIn.answerOk("app/users/reg-tel", user(1));
        ((EditText) bind.findViewById(R.id.et_bind_phone_validate)).setText("135790");
        bind.findViewById(R.id.tv_entry_bind_phone_confirm).performClick();
        JSONObject sent = StandIn.awaitRequest("app/users/reg-tel");
        assertEquals("135790", sent.getString("verfiyCode"));
        assertEquals("+86", sent.getString("areaNum"));
        // The login request carries the WeChat data again next to the phone and code.
        assertEquals("wx-union-7", new JSONObject(sent.getString("wxdata")).getString("unionid"));
        assertNotNull(started(ActivityHome.class));
        assertEquals(1002, SPUtils.getInstance().getCurrentUserId());
    }

    /**
     * One Enter key press is a down event followed by an up event. Counting every reg-tel request
     * in the log proves the screen sends only one for the pair.
     */
    @Test
    public void oneEnterPressOnTheBindCodeSendsItOnce() throws Exception {
        // The bind-phone screen is started directly with a minimal WeChat JSON, without passing
        // through login.
        ActivityEntryBindPhone.redirectToActivity(RuntimeEnvironment.getApplication(), "{\"unionid\":\"wx-union-7\"}");
        ActivityEntryBindPhone bind = Session.openNext();
        StandIn.answerOk("app/users/reg-tel", user(1));
        ((EditText) bind.findViewById(R.id.et_bind_phone_phone)).setText("13800001111");
        EditText code = bind.findViewById(R.id.et_bind_phone_validate);
        code.setText("135790");
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        StandIn.awaitRequest("app/users/reg-tel");
        assertEquals(1, StandIn.requests().stream().filter(r -> r.optString("path").endsWith("app/users/reg-tel")).count());
    }

    @Test
    public void wechatSignInFailureOrAnUnknownAnswerKeepsTheLoginScreen() throws Exception {
        ActivityEntryLogin login = launch(ActivityEntryLogin.class);
        // With no account on the platform, WeChat sign-in fails. The toast is awaited rather than
        // read at once because it arrives after the click.
        ShareSDK.getPlatform(Wechat.NAME).setAccount(null);
        login.findViewById(R.id.tv_login_wechat).performClick();
        StandIn.await(() -> login.getString(R.string.toast_login_wechat_fail).equals(toast()));

        signInToWechat();
        // Code 5 plays a locked account: the message is toasted and home does not open.
        StandIn.answer("app/users/login-wx", 5, "account locked", null);
        login.findViewById(R.id.tv_login_wechat).performClick();
        StandIn.awaitRequest("app/users/login-wx");
        assertEquals("account locked", toast());
        assertNull(started(ActivityHome.class));
    }

    @Test
    public void theWechatBindAfterAPhoneLoginSendsTheAccountThenOpensHome() throws Exception {
        Session.signIn();
        ActivityEntryBindWechat.redirectToActivity(RuntimeEnvironment.getApplication());
        ActivityEntryBindWechat bind = Session.openNext();
        // Code 0 with a message plays a successful bind: the message is toasted, then home opens
        // and the bind screen finishes.
        StandIn.answer("app/users/bind-wx", 0, "bound", null);
        bind.findViewById(R.id.tv_entry_bind_wechat_confirm).performClick();
        JSONObject sent = StandIn.awaitRequest("app/users/bind-wx");
        assertEquals("wx-union-7", new JSONObject(sent.getString("wxdata")).getString("unionid"));
        assertEquals("bound", toast());
        assertNotNull(started(ActivityHome.class));
        assertTrue(bind.isFinishing());
    }

    /** A signed-in start: home asks for the ad and keeps it for the next start. Then a sign-out. */
    private static void cacheAd(long startSeconds, long endSeconds) throws Exception {
        // The ad times are in seconds, and the image is empty so that no picture load is needed.
        StandIn.answerOk("app/index/get-ad", new JSONObject().put("image", "").put("link", "https://example.org/ad")
                .put("startTime", startSeconds).put("endTime", endSeconds));
        Session.signIn();
        // Opening home while signed in is what fetches the ad.
        HomeKit.openHome();
        StandIn.awaitRequest("app/index/get-ad");
        // Clearing the preferences signs the user out, so the next launch goes to the ad or login.
        // The ad still shows afterwards, so it is kept outside what this clear removes.
        SPUtils.getInstance().clear();
    }

    @Test
    public void aCachedAdInItsTimeIsShownAndSkipOrATapLeadsOn() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The ad started 60 s ago and ends in an hour, so the launch screen routes to it.
        cacheAd(now - 60, now + 3600);
        ActivityEntryAd ad = launch(ActivityEntryAd.class);
        // The skip countdown starts at 5.
        assertEquals("5", ((TextView) ad.findViewById(R.id.tv_entry_ad_skip_time)).getText().toString());
        ad.findViewById(R.id.lay_entry_ad_skip).performClick();
        // Skip leads on to login after a short delay, so the clock is advanced 100 ms.
        clock(100);
        assertNotNull(started(ActivityEntryLogin.class));
        assertTrue(ad.isFinishing());

        // a tap on the ad opens its link over the next screen
        ActivityEntryAd again = launch(ActivityEntryAd.class);
        again.findViewById(R.id.iv_entry_ad).performClick();
        clock(100);
        // the newest start comes first: the page opened over the login screen
        Intent web = started(ActivityWeb.class);
        assertEquals("https://example.org/ad", web.getStringExtra(ActivityWeb.INTENT_URL));
        assertNotNull(started(ActivityEntryLogin.class));

        // an ad past its end time is not shown
        cacheAd(now - 7200, now - 60);
        launch(ActivityEntryLogin.class);
    }

    @Test
    public void thePickedAreaCodeIsSentAndTheListIsKeptForNextTime() throws Exception {
        ActivityEntryLogin login = launch(ActivityEntryLogin.class);
        StandIn.answerOk("app/users/get-area-num-list", new JSONObject().put("list", new JSONArray()
                .put(new JSONObject().put("areaNum", "+86").put("name", "China").put("flag", ""))
                .put(new JSONObject().put("areaNum", "+852").put("name", "Hong Kong").put("flag", ""))));
        login.findViewById(R.id.lay_login_country_code).performClick();
        StandIn.awaitRequest("app/users/get-area-num-list");
        ListView codes = ShadowDialog.getLatestDialog().findViewById(R.id.lv_country_code);
        // The dialog's list fills after the answer, so the clock is advanced before counting its
        // two rows.
        clock(100);
        assertEquals(2, codes.getAdapter().getCount());
        // Position 1 is +852. Picking it updates the label and stores it as the current country
        // code.
        codes.performItemClick(codes.getChildAt(1), 1, 1);
        assertEquals("+852", ((TextView) login.findViewById(R.id.tv_login_country_code)).getText().toString());
        assertEquals("+852", SPUtils.getInstance().getCurrentCountryCode().code);

        StandIn.answerOk("app/users/verify-tel", null);
        ((EditText) login.findViewById(R.id.et_login_phone)).setText("61234567");
        ((CheckBox) login.findViewById(R.id.tv_login_agree)).setChecked(true);
        login.findViewById(R.id.tv_login_phone_confirm).performClick();
        // The code request carries the picked area code instead of +86.
        assertEquals("+852", StandIn.awaitRequest("app/users/verify-tel").getString("areaNum"));

        // offline the next time: the list comes from the cache
        StandIn.answerRaw("app/users/get-area-num-list", "not json");
        login.findViewById(R.id.lay_login_country_code).performClick();
        ListView cached = ShadowDialog.getLatestDialog().findViewById(R.id.lv_country_code);
        StandIn.await(() -> cached.getAdapter().getCount() == 2);
        assertTrue(texts(cached).contains("Hong Kong"));
    }
}
