/*
 * Checks the member card screen and the screens it opens, each test driven by JSON answers queued
 * in StandIn for the card list and related requests. Each test queues its answers, opens the
 * screen through open(), lets Robolectric's clock run so the reply is drawn, then reads visible
 * texts or the requests StandIn recorded. The tests cover a member's counted cards and locker, a
 * non-member's club view, the invalid-card list, the class check-off scan, failed loads with
 * retry, reloads after returning to the screen, and the screenshot path. setUp signs in a plain
 * user before every test.
 */
package cn.privatra.app.club;

import static cn.privatra.app.Session.clock;
import static cn.privatra.app.Session.started;
import static cn.privatra.app.Session.texts;
import static cn.privatra.app.Session.withText;
import static cn.privatra.app.club.ClubTestSupport.app;
import static cn.privatra.app.club.ClubTestSupport.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.club.activity.ActivityEliminateScan;
import cn.privatra.app.club.activity.ActivityMemberCard;
import cn.privatra.app.club.activity.ActivityMemberCardDisabledList;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemUser;

/** The member's cards (home "member card"), the invalid cards, and the class check-off scan. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MemberCardTest {
    private static final String LIST = "app/club/member-cards/getlist";
    private static final String QR = "app/club/member-cards/getTrendsQrcode";
    /**
     * Epoch seconds, taken once when the class loads; every card's validity window is set relative
     * to it, so the cards are current whenever the tests run.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() throws Exception {
        // StandIn is started before signing in, so the session already has somewhere to send its
        // requests.
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
    }

    /**
     * Builds one card entry. The id is the title's length, so "Gold times card" gets id 15.
     * encryptId is "E-" plus the title, which lets a test tell which card a request was sent for.
     * The card became usable 864000 seconds (ten days) before NOW and expires 2592000 seconds
     * (thirty days) after it.
     */
    private static JSONObject card(String title, String type, int counts, int used) throws Exception {
        return new JSONObject().put("id", title.length()).put("title", title).put("type", type).put("counts", counts)
                .put("usedCounts", used).put("encryptId", "E-" + title).put("startUseTime", NOW - 86400 * 10)
                .put("expireTime", NOW + 86400 * 30).put("coachName", "Coach Wang").put("membership", "Ann");
    }

    /**
     * A member's list answer: status code 1, two counted cards plus a cabinet entry that has rent
     * times but no counts, and user info with isShowPoints 1, so the 88 points are expected on
     * screen.
     */
    private static JSONObject memberData() throws Exception {
        return new JSONObject().put("userStatus", new JSONObject().put("code", 1))
                .put("cardList", new JSONArray().put(card("Gold times card", "onceCard", 10, 3))
                        .put(card("PT card", "personalTrainerCard", 20, 5))
                        .put(new JSONObject().put("type", "cabinet").put("otherName", "Locker 12")
                                .put("formatRentStartTime", "2024-01-01").put("formatRentEndTime", "2024-12-31")))
                .put("userInfo", new JSONObject().put("realname", "Tester").put("phone", "13800000000")
                        .put("cardNumber", "12345678").put("isShowPoints", 1).put("points", 88))
                .put("clubInfo", new JSONObject().put("name", "Club One").put("signType", 1));
    }

    /**
     * Answers must be queued before this is called, because it blocks until the screen has sent
     * the list request. The 300 ms of clock then lets the reply reach the views.
     */
    private ActivityMemberCard open() throws Exception {
        ActivityMemberCard.redirectToActivity(app());
        ActivityMemberCard a = Session.openNext();
        StandIn.awaitRequest(LIST);
        clock(300);
        return a;
    }

    @Test
    public void cardsAreShownAndATimesCardIsUsedWithItsPassword() throws Exception {
        // The checks below depend on the remaining counts being derived from the data: 10 − 3 = 7
        // for the times card and 20 − 5 = 15 for the coach card. The card number 12345678 is
        // expected in groups of four as "1234 5678 ", with a trailing space.
        StandIn.answerOk(LIST, memberData());
        ActivityMemberCard a = open();
        assertTrue(texts(a).toString(), texts(a).containsAll(java.util.Arrays.asList("Tester", a.getString(R.string.txt_member_card_list_header_phone, "13800000000"),
                "88", "1234 5678 ", "Locker 12", a.getString(R.string.txt_member_card_item_locker_time, "2024-01-01", "2024-12-31"),
                "Gold times card", a.getString(R.string.txt_member_card_item_times_card_remain, "7"), "PT card",
                a.getString(R.string.txt_member_card_item_coach_card_remain, "15"))));

        // The sign answer is queued before the click, because confirming the password dialog sends
        // the request at once.
        StandIn.answerOk("app/club/member-cards/sign-by-once-card", new JSONObject());
        withText(a.getWindow().getDecorView(), a.getString(R.string.txt_member_card_item_times_card_use)).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.et_dialog)).setText("1234");
        password.findViewById(R.id.tv_dialog_confirm).performClick();
        // The request names the card by its encryptId rather than its numeric id, and carries the
        // password exactly as typed.
        JSONObject sent = StandIn.awaitRequest("app/club/member-cards/sign-by-once-card");
        assertEquals("E-Gold times card", sent.getString("encryptId"));
        assertEquals("1", sent.getString("clubId"));
        assertEquals("1234", sent.getString("password"));
        assertEquals(a.getString(R.string.txt_member_card_list_use_times_card_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCoachCardOpensTheCheckOffScanWhichOpensTheScannedLink() throws Exception {
        StandIn.answerOk(LIST, memberData());
        ActivityMemberCard a = open();
        // Pressing the coach card's use button starts the scan screen instead of asking for a
        // password.
        withText(a.getWindow().getDecorView(), a.getString(R.string.txt_member_card_item_coach_card_use)).performClick();
        ActivityEliminateScan scanner = Session.open(started(ActivityEliminateScan.class));
        assertTrue(texts(scanner).contains(a.getString(R.string.txt_eliminate_scan_subtitle)));
        // Whatever the scanner reads is handed unchanged to the web screen as its URL, and the
        // scanner finishes itself.
        scan(scanner, "https://club.example/class/77");
        assertEquals("https://club.example/class/77", started(ActivityWeb.class).getStringExtra(ActivityWeb.INTENT_URL));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void invalidCardsAreListedMaskedFromTheFooter() throws Exception {
        StandIn.answerOk(LIST, memberData());
        ActivityMemberCard a = open();
        a.findViewById(R.id.lay_member_card_list_footer_disabled_list).performClick();
        // Queued after the footer click but before the list screen is opened, which is still early
        // enough: the invalid-card request goes out only when that screen starts.
        StandIn.answerOk("app/club/member-cards/get-vip-user-invalid-cards", new JSONObject().put("cardList",
                new JSONArray().put(card("Old card", "onceCard", 10, 1).put("enabled", 1))));
        ActivityMemberCardDisabledList list = Session.open(started(ActivityMemberCardDisabledList.class));
        assertEquals("0", StandIn.awaitRequest("app/club/member-cards/get-vip-user-invalid-cards").getString("userId"));
        clock(300);
        assertTrue(texts(list).containsAll(java.util.Arrays.asList("Old card", list.getString(R.string.txt_member_card_item_disabled))));
        // A card in this list carries the disabled label and has its mask view shown over the row.
        assertEquals(View.VISIBLE, list.findViewById(R.id.lay_member_card_item_disabled_mask).getVisibility());
    }

    @Test
    public void aNonMemberSeesTheClubAndItsRecommendedCards() throws Exception {
        // Status code 0 means not a member. The screen then shows statusTip and the club's name,
        // and uses clubPhone for the call button.
        StandIn.answerOk(LIST, new JSONObject()
                .put("userStatus", new JSONObject().put("code", 0).put("statusTip", "Not a member yet").put("notVipStatus", 3))
                .put("clubInfo", new JSONObject().put("logo", "").put("name", "Club One").put("clubPhone", "400-100")));
        StandIn.answerOk("app/online-card/recommend-buy", new JSONObject().put("moreUrl", "https://example.org/more")
                .put("list", new JSONArray().put(new JSONObject().put("metaName", "Year card").put("metaInfo", "All year")
                        .put("metaValue", 1999.5).put("detailUrl", "https://example.org/year"))));
        ActivityMemberCard a = open();
        // The recommendation request is sent only after the list answer has shown a non-member,
        // and it asks for type "member".
        assertEquals("member", StandIn.awaitRequest("app/online-card/recommend-buy").getString("type"));
        clock(200);
        // The price 1999.5 is expected exactly as the number came in.
        assertTrue(texts(a).containsAll(java.util.Arrays.asList("Club One", "Tester", "Not a member yet", "Year card", "1999.5")));
        a.findViewById(R.id.lay_member_card_unauthorized_call).performClick();
        Intent dial = Session.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The call button only prefills the dialler with ACTION_DIAL; it does not place a call.
        assertEquals("tel:400-100", dial.getDataString());
    }

    @Test
    public void aFailedFirstLoadOffersARetry() throws Exception {
        // Any code other than OK counts as a failed load, so the info text offers a retry and
        // stays clickable.
        StandIn.answer(LIST, 1, "down", new JSONObject());
        ActivityMemberCard a = open();
        TextView info = a.findViewById(R.id.tv_member_card_info);
        assertEquals(a.getString(R.string.txt_member_card_load_fail_click_retry), info.getText().toString());
        assertTrue(info.isEnabled());
        // The failed answer is cleared first; otherwise the retry could be given the same failure
        // again.
        StandIn.reset();
        StandIn.answerOk(LIST, memberData());
        info.performClick();
        StandIn.awaitRequest(LIST);
        clock(300);
        // After a successful retry the info text is hidden and the cards take its place.
        assertEquals(View.GONE, info.getVisibility());
        assertNotNull(withText(a.getWindow().getDecorView(), "Gold times card"));
    }

    @Test
    public void comingBackKeepsTheNewestCardsWhenTheirReloadFails() throws Exception {
        StandIn.answerOk(LIST, memberData());
        // The screen is built through a controller, so the test can later drive it through stop
        // and restart itself.
        ActivityController<ActivityMemberCard> screen = Robolectric.buildActivity(ActivityMemberCard.class).setup();
        StandIn.awaitRequest(LIST);
        clock(300);
        StandIn.answerOk(LIST, memberData().put("cardList", new JSONArray().put(card("Silver card", "onceCard", 10, 4))));
        // This second load replaces the list with the Silver card alone, so the newest successful
        // data differs from the first.
        screen.get().getDataFromServer();
        StandIn.awaitRequest(LIST);
        clock(300);

        StandIn.answer(LIST, 1, "down", new JSONObject());
        // Returning to the screen triggers a fresh list request, which is answered with a failure.
        screen.pause().stop().restart().start().resume();
        StandIn.awaitRequest(LIST);
        clock(300);
        assertNotNull(withText(screen.get().getWindow().getDecorView(), "Silver card"));
        // The failed reload leaves the last successful list on screen, not the one from the first
        // load.
        assertNull(withText(screen.get().getWindow().getDecorView(), "Gold times card"));
    }

    @Test
    public void anUnknownMemberStatusOnFirstLoadOffersARetry() throws Exception {
        // Code 7 is neither the member (1) nor the non-member (0) case, so the first load is
        // treated as failed.
        StandIn.answerOk(LIST, new JSONObject().put("userStatus", new JSONObject().put("code", 7)));
        ActivityMemberCard a = open();
        TextView info = a.findViewById(R.id.tv_member_card_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(a.getString(R.string.txt_member_card_load_fail_click_retry), info.getText().toString());
    }

    @Test
    public void aCardOfAnUnknownTypeIsListedWithoutAShareButton() throws Exception {
        StandIn.answerOk(LIST, memberData().put("cardList", new JSONArray().put(card("Mystery card", "mysteryCard", 0, 0))));
        ActivityMemberCard a = open();
        assertTrue(texts(a).toString(), texts(a).contains("Mystery card"));
        assertNull(withText(a.getWindow().getDecorView(), a.getString(R.string.club_member_card_item_share)));
    }

    @Test
    public void aScreenshotInBarcodeModeFetchesNoRotatingCodes() throws Exception {
        StandIn.answerOk(LIST, memberData());
        // The QR answer is queued so that, if the screen did ask for codes, the request would
        // succeed. Its absence below therefore comes from the screen, not from a missing answer.
        StandIn.answerOk(QR, new JSONObject().put("qrcodeStatus", 1).put("qrcodeIdList", new JSONArray().put("Q1")));
        ActivityMemberCard a = open();
        // A screenshot makes the screen reload the card list. With the default barcode display,
        // that reload must not fetch rotating QR ids.
        a.onScreenshot();
        clock(300);
        StandIn.awaitRequest(LIST);
        clock(300);
        assertNull(StandIn.lastRequest(QR));
        assertNotNull(withText(a.getWindow().getDecorView(), "Gold times card"));
    }
}
