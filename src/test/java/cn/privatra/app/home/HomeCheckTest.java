/*
 * Tests the check-in posting screen and the check-in ranking screen, both reached by tapping a
 * view on ActivityHome's main page. setUp clears stored preferences and makes bindService return
 * the real ServicePostMessage binder, so posting runs through that service. Tests move Session's
 * clock forward after each request so that delayed UI updates appear. Weibo sharing is exercised
 * by setting an account on the ShareSDK platform, and tearDown clears that account again. The
 * ranking tests build their answer with ranking(signCount).
 */
package cn.privatra.app.home;

import static cn.privatra.app.Session.clock;
import static cn.privatra.app.Session.started;
import static cn.privatra.app.Session.texts;
import static cn.privatra.app.home.HomeKit.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.club.activity.ActivityClubJoinedList;
import cn.privatra.app.club.service.ServicePostMessage;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.home.activity.ActivityCheckPost;
import cn.privatra.app.home.activity.ActivityCheckRank;
import cn.privatra.app.home.activity.ActivityDiary;
import cn.privatra.app.home.activity.ActivityHome;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

/** Check-in posting and the check-in ranking, both opened from the hub's main page. */
@RunWith(RobolectricTestRunner.class)
public class HomeCheckTest {
    /**
     * Server paths for posting a check-in and for the ranking list, used both to queue answers and
     * to find recorded requests.
     */
    private static final String POST = "app/user/diarys-new/add-diary-record";
    private static final String RANK = "app/user/diarys-new/get-diarys-rank-list";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Preferences are cleared so that club id changes made by one test, such as setting it to
        // 0, do not leak into the next.
        SPUtils.getInstance().clear();
        Session.signIn(ItemUser.RoleType.User);
        // bindService reaches the post service the way the system would hand out its binder
        ServicePostMessage service = Robolectric.buildService(ServicePostMessage.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ServicePostMessage.class), service.onBind(null));
    }

    /**
     * Removes the Weibo account set during a test, so later tests start with no account on that
     * platform.
     */
    @After
    public void tearDown() {
        ShareSDK.getPlatform(SinaWeibo.NAME).setAccount(null);
    }

    /** Opens the hub's main page and taps the view with id there. */
    private static Intent fromMainPage(int id) throws Exception {
        // Queues the main page answer and waits for its request. The clock then moves 100, so the
        // tap lands on a page that has bound the answer, and the Intent the tap started is
        // returned.
        StandIn.answerOk(HomeTest.MAIN, HomeTest.mainPage());
        ActivityHome home = HomeKit.openHome();
        StandIn.awaitRequest(HomeTest.MAIN);
        clock(100);
        home.findViewById(id).performClick();
        return Session.nextStarted();
    }

    @Test
    public void aCheckInIsPostedToTheDiaryAndMomentsThenItsCardIsShared() throws Exception {
        ActivityCheckPost post = Session.open(fromMainPage(R.id.lay_home_main_check));
        EditText content = post.findViewById(R.id.et_check_post_content);
        assertEquals("How was it?", content.getHint().toString());
        // The screen shows the signed-in user's name "Tester".
        assertTrue(texts(post).contains("Tester"));

        post.findViewById(R.id.lay_check_post_to_moments).performClick();
        assertTrue(texts(post).contains(post.getString(R.string.txt_check_post_to_moments_enable)));
        StandIn.answerOk(POST, null);
        content.setText("Ran 5 km");
        post.findViewById(R.id.btn_check_post_post).performClick();
        JSONObject sent = StandIn.awaitRequest(POST);
        assertEquals("Ran 5 km", sent.getString("content"));
        // syncToCircle is "1" because moments was switched on. images is an empty string because
        // no picture was added.
        assertEquals("1", sent.getString("syncToCircle"));
        assertEquals("", sent.getString("images"));
        clock(500);
        // After the clock moves 500, the success panel replaces the post button and shows the
        // posted text and the share count.
        assertTrue(post.findViewById(R.id.lay_check_post_success).isShown());
        assertFalse(post.findViewById(R.id.btn_check_post_post).isShown());
        assertTrue(texts(post).containsAll(Arrays.asList("Ran 5 km", post.getString(R.string.txt_check_post_share_count, "12"))));

        // the card is drawn into a picture for Weibo
        HashMap<String, Object> account = new HashMap<>();
        account.put("uid", "w1");
        // With an account holding a uid on the Weibo platform, the share tap draws the card into
        // check_post_share.jpeg in the cache. A non-empty file proves the card was drawn.
        ShareSDK.getPlatform(SinaWeibo.NAME).setAccount(account);
        post.findViewById(R.id.lay_check_post_share_weibo).performClick();
        File card = new File(post.getCacheDir(), "image/check_post_share.jpeg");
        assertTrue(card.length() > 0);
    }

    @Test
    public void thePostedCardCanStillBeSharedAfterTheScreenIsRecreated() throws Exception {
        // ActivityController is used so the same screen can be recreated after the post has
        // succeeded.
        ActivityController<ActivityCheckPost> screen = Robolectric.buildActivity(ActivityCheckPost.class,
                fromMainPage(R.id.lay_home_main_check)).setup();
        StandIn.answerOk(POST, null);
        ((EditText) screen.get().findViewById(R.id.et_check_post_content)).setText("Ran 5 km");
        screen.get().findViewById(R.id.btn_check_post_post).performClick();
        StandIn.awaitRequest(POST);
        clock(500);
        screen.recreate(); // a rotation
        HashMap<String, Object> account = new HashMap<>();
        account.put("uid", "w1");
        ShareSDK.getPlatform(SinaWeibo.NAME).setAccount(account);
        ActivityCheckPost post = screen.get();
        post.findViewById(R.id.lay_check_post_share_weibo).performClick();
        // The recreated screen still produces the card file, so the posted state survives
        // recreation.
        assertTrue(new File(post.getCacheDir(), "image/check_post_share.jpeg").length() > 0);
    }

    @Test
    public void aRefusedCheckInIsRetriedOnceThenTheFormComesBack() throws Exception {
        // A club id of 0 means no club, which blocks the moments switch with a toast.
        SPUtils.getInstance().putInt(SPUtils.USER_CLUB_ID, 0);
        ActivityCheckPost post = Session.open(fromMainPage(R.id.lay_home_main_check));
        // without a club the check-in cannot go to moments
        post.findViewById(R.id.lay_check_post_to_moments).performClick();
        assertEquals(post.getString(R.string.toast_check_post_to_moments_without_club), toast());

        // The post is refused with code 4 and the message "busy".
        StandIn.answer(POST, 4, "busy", null);
        // the retry goes through the (empty) picture upload again
        StandIn.answerOk("app/welcome/upyun-file", new JSONObject().put("policy", "p").put("signature", "s"));
        post.findViewById(R.id.btn_check_post_post).performClick();
        StandIn.awaitRequest(POST);
        StandIn.await(() -> post.getString(R.string.toast_check_post_post_fail).equals(toast()));
        long tries = StandIn.requests().stream().filter(r -> r.optString("path").endsWith(POST)).count();
        // Exactly two posts are recorded: the first attempt and one retry. The failure toast
        // appears only after both have failed.
        assertEquals(2, tries);
        // syncToCircle stays "0" because the moments switch was refused.
        assertEquals("0", StandIn.lastRequest(POST).getString("syncToCircle"));
        clock(500);
        // After the failure, the post button is shown again so the user can resend.
        assertTrue(post.findViewById(R.id.btn_check_post_post).isShown());
    }

    /**
     * Four ranked users with ids 2001 to 2004, scores 40, 35, 30 and 25, and sort 1 to 4, plus the
     * signed-in user 1001 with score 7 and sort 9. signCount is passed through unchanged, so each
     * test picks whether the club has enough check-ins.
     */
    private static JSONObject ranking(int signCount) throws Exception {
        JSONArray list = new JSONArray();
        String[] names = {"Ann", "Bo", "Cy", "Di"};
        for (int i = 0; i < names.length; i++) {
            list.put(new JSONObject().put("id", 2001 + i).put("nickname", names[i]).put("score", 40 - i * 5).put("sort", i + 1));
        }
        return new JSONObject().put("signCount", signCount).put("list", list)
                .put("currentUser", new JSONObject().put("id", 1001).put("nickname", "Tester").put("score", 7).put("sort", 9).put("status", 2));
    }

    @Test
    public void theRankingShowsTheTopThreeAndMyPlaceAndOpensDiaries() throws Exception {
        StandIn.answerOk(RANK, ranking(1));
        ActivityCheckRank rank = Session.open(fromMainPage(R.id.lay_home_main_check_rank));
        StandIn.awaitRequest(RANK);
        clock(200);
        // The first three names appear in the headers. The only 30 in the data is the third
        // entry's score, 40 - 2 * 5, and the current user's sort of 9 is shown as my rank.
        assertTrue(texts(rank).containsAll(Arrays.asList(rank.getString(R.string.txt_check_rank_club, "Club One"),
                "Ann", "Bo", "Cy", rank.getString(R.string.txt_check_rank_header_count, "30"),
                rank.getString(R.string.txt_check_rank_my_rank, "9"), rank.getString(R.string.txt_check_rank_trend_down))));
        assertFalse(rank.findViewById(R.id.lay_check_rank_status).isShown());

        ListView lv = rank.findViewById(R.id.lv_check_rank);
        // List position 4 opens the diary of user 2004, the fourth entry. Header 1 opens the diary
        // of user 2001, the first entry.
        lv.performItemClick(null, 4, 4);
        assertEquals(2004, started(ActivityDiary.class).getIntExtra("INTENT_USER_ID", 0));
        rank.findViewById(R.id.lay_check_rank_header_1).performClick();
        assertEquals(2001, started(ActivityDiary.class).getIntExtra("INTENT_USER_ID", 0));
        rank.findViewById(R.id.lay_check_rank_header_my_rank).performClick();
        // Tapping my own rank sends INTENT_USER_ID as 0. Using -1 as the default makes the
        // assertion fail if the extra is missing.
        assertEquals(0, started(ActivityDiary.class).getIntExtra("INTENT_USER_ID", -1));

        // pulled to refresh: asked again; a club with too few check-ins shows no ranking
        StandIn.reset();
        // signCount 0 is the too-few case: after the refresh, the status panel is shown with the
        // not-enough-members message naming the club.
        StandIn.answerOk(RANK, ranking(0));
        rank.onRefresh();
        StandIn.awaitRequest(RANK);
        clock(1600);
        assertTrue(rank.findViewById(R.id.lay_check_rank_status).isShown());
        assertTrue(texts(rank).contains(rank.getString(R.string.txt_check_rank_not_enough_member, "Club One")));
    }

    @Test
    public void withoutAClubTheRankingAsksToJoinOne() throws Exception {
        SPUtils.getInstance().putInt(SPUtils.USER_CLUB_ID, 0);
        ActivityCheckRank rank = Session.open(fromMainPage(R.id.lay_home_main_check_rank));
        clock(300);
        assertTrue(texts(rank).contains(rank.getString(R.string.txt_check_rank_not_in_club)));
        // Without a club, the ranking request is never sent. The join button opens
        // ActivityClubJoinedList and finishes the ranking screen.
        assertEquals(null, StandIn.lastRequest(RANK));
        rank.findViewById(R.id.tv_check_rank_join_club).performClick();
        assertNotNull(started(ActivityClubJoinedList.class));
        assertTrue(rank.isFinishing());
    }
}
