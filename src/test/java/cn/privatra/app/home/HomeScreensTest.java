/*
 * Checks three screens reached from the hub: the diary, the notification list and the profile.
 * Each is fed answers set through StandIn and judged by the requests it sends and the texts it
 * shows. Every test starts StandIn, clears the preferences and signs in as a plain user, so a
 * diary opened with id 0 is the user's own. Lists load in pages: the tests scroll near the end and
 * poll until a request carries the expected start offset. Replies set with StandIn.answer instead
 * of answerOk check the toast or locked state that follows a refusal.
 */
package cn.privatra.app.home;

import static cn.privatra.app.Session.clock;
import static cn.privatra.app.Session.started;
import static cn.privatra.app.Session.texts;
import static cn.privatra.app.home.HomeKit.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.home.activity.ActivityDiary;
import cn.privatra.app.home.activity.ActivityHome;
import cn.privatra.app.home.activity.ActivityNotificationList;
import cn.privatra.app.home.activity.ActivityProfile;
import cn.privatra.app.im.activity.ActivityIM;

/** The diary, the notification list and the profile. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
    /**
     * Request paths the tests answer and await. lastRequest on them is how paging and saves are
     * checked.
     */
    private static final String DIARY = "app/user/diarys-new/get-diarys-list";
    private static final String NOTICES = "app/users/read-message";
    private static final String SAVE = "app/users/save-profile";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        SPUtils.getInstance().clear();
        Session.signIn(ItemUser.RoleType.User);
    }

    /**
     * Builds a diary page whose total is count, with at least two entries. Ids 51, a check-in with
     * typeFlag 0, and 52, with typeFlag 2 and a club name, are both published now. Then, for i
     * from 2 to count-1, an entry with id 51+i is published i days earlier. For count 12 that
     * gives ids 51 to 62, twelve entries.
     */
    private static JSONObject diaries(int count) throws Exception {
        // publishTime is in seconds, so the first two entries fall on today and are expected under
        // the today label.
        long now = System.currentTimeMillis() / 1000;
        JSONArray list = new JSONArray()
                .put(new JSONObject().put("id", 51).put("typeFlag", 0).put("publishTime", now).put("content", "Checked in at Club One"))
                .put(new JSONObject().put("id", 52).put("typeFlag", 2).put("publishTime", now).put("content", "Leg day").put("clubName", "Club One"));
        for (int i = 2; i < count; i++) {
            list.put(new JSONObject().put("id", 50 + i + 1).put("typeFlag", 1).put("publishTime", now - 86400L * i).put("content", "Run " + i));
        }
        return new JSONObject().put("total", count).put("locked", 0).put("diarys", list);
    }

    @Test
    public void myDiaryListsEntriesDeletesOneHidesItselfAndLoadsMore() throws Exception {
        StandIn.answerOk(DIARY, diaries(12));
        // Id 0 opens the signed-in user's own diary, so the request carries no userId.
        ActivityDiary.redirectToActivity(RuntimeEnvironment.getApplication(), 0);
        ActivityDiary diary = Session.openNext();
        JSONObject sent = StandIn.awaitRequest(DIARY);
        assertFalse(sent.has("userId"));
        // The page size sent is 20, more than the 12 entries answered.
        assertEquals("20", sent.getString("count"));
        clock(200);
        assertTrue(texts(diary).containsAll(Arrays.asList(diary.getString(R.string.txt_diary_total, "12"),
                diary.getString(R.string.time_today), diary.getString(R.string.txt_diary_source_check), "Checked in at Club One",
                diary.getString(R.string.txt_diary_source_moments), "Leg day", "Club One")));

        // a long press on an entry deletes it after a confirm
        StandIn.answerOk("app/user/diarys/remove-diary", null);
        ListView lv = diary.findViewById(R.id.lv_diary);
        // Long-pressing position 2 is expected to target the entry with id 52, Leg day. The remove
        // request below checks that id.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 2);
        HomeKit.confirmDialog();
        assertEquals("52", StandIn.awaitRequest("app/user/diarys/remove-diary").getString("id"));
        // After the delete the shown total drops from 12 to 11 without another list request.
        assertTrue(texts(diary).contains(diary.getString(R.string.txt_diary_total, "11")));
        assertFalse(texts(diary).contains("Leg day"));

        // hiding the diary, then opening it again through the dialog
        diary.findViewById(R.id.lay_diary_private_enable).performClick();
        // Hiding sends locked 1, and the switch flips to its disabled layout.
        assertEquals("1", StandIn.awaitRequest("app/user/diarys/set-setting").getString("locked"));
        assertTrue(diary.findViewById(R.id.lay_diary_private_disable).isShown());
        diary.findViewById(R.id.lay_diary_private_disable).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_diary_private_dialog_enable).performClick();
        // set-setting was already requested with locked 1, so the test polls until the newest body
        // has locked 0.
        StandIn.await(() -> "0".equals(StandIn.lastRequest("app/user/diarys/set-setting").getString("locked")));
        assertTrue(diary.findViewById(R.id.lay_diary_private_enable).isShown());

        // more than half a page: the end of the list asks for the entries after the 11 shown
        StandIn.answerOk(DIARY, diaries(3));
        lv.setSelection(lv.getCount() - 2);   // the last entry; the footer comes after it
        StandIn.await(() -> "11".equals(StandIn.lastRequest(DIARY).optString("start")));
    }

    @Test
    public void aRefreshTheServerRefusesStopsTheSpinnerAndSaysSo() throws Exception {
        StandIn.answerOk(DIARY, diaries(2));
        ActivityDiary.redirectToActivity(RuntimeEnvironment.getApplication(), 0);
        ActivityDiary diary = Session.openNext();
        StandIn.awaitRequest(DIARY);
        // This refused answer, status 1 with the text busy, is the one the refresh will get.
        StandIn.answer(DIARY, 1, "busy", null);
        SwipeRefreshLayout swipe = diary.findViewById(R.id.swipe_diary);
        swipe.setRefreshing(true); // the user's pull
        // onRefresh is called directly, as the layout would call it after a pull.
        diary.onRefresh();
        // Counts every request whose path ends with the diary path until there are two: the first
        // load and the refresh.
        StandIn.await(() -> StandIn.requests().stream().filter(r -> r.optString("path").endsWith(DIARY)).count() == 2);
        StandIn.awaitRequest(DIARY);
        clock(1100);
        // A status 1 refusal shows the generic network error toast, not its own text. The locked
        // diary's status 2 refusal shows the server's message instead.
        assertEquals(diary.getString(R.string.toast_network_error), toast());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void someoneElsesLockedDiaryShowsTheLockAndOffersAChat() throws Exception {
        // Status 2 with a message is how a locked diary is answered. message-info supplies the
        // owner's nickname shown in its place.
        StandIn.answer(DIARY, 2, "This diary is private", null);
        StandIn.answerOk("app/users/message-info", new JSONObject().put("id", 2004).put("nickname", "Di"));
        ActivityDiary.redirectToActivity(RuntimeEnvironment.getApplication(), 2004);
        ActivityDiary diary = Session.openNext();
        // Opening another user's diary sends that user's id as userId.
        assertEquals("2004", StandIn.awaitRequest(DIARY).getString("userId"));
        StandIn.awaitRequest("app/users/message-info");
        clock(200);
        assertEquals("This diary is private", toast());
        assertTrue(texts(diary).containsAll(Arrays.asList("Di", diary.getString(R.string.txt_diary_empty_locked))));
        // The privacy switch stays hidden when the diary is not the user's own.
        assertFalse(diary.findViewById(R.id.lay_diary_private_enable).isShown());
        ViewGroup right = diary.findViewById(R.id.lay_title_right);
        // The last child of the title bar's right side starts a chat, passing the diary owner's id
        // as a long extra.
        right.getChildAt(right.getChildCount() - 1).performClick();
        assertEquals(2004, started(ActivityIM.class).getLongExtra("intent_to_id", 0));
    }

    /** The hub's user page: a tap on the avatar opens the profile. */
    private static Intent openedFromUserPage() throws Exception {
        ActivityHome home = HomeKit.openHome();
        home.findViewById(R.id.lay_home_tab_user).performClick();
        // The 100 ms advance lets the user page fill before its avatar is tapped.
        clock(100);
        home.findViewById(R.id.iv_home_user_avatar).performClick();
        return started(ActivityProfile.class);
    }

    /**
     * Builds count notices numbered from 'from', each for the given club, with a custom model and
     * a link ending in its number. insertTime steps back 86400 seconds per number from a fixed
     * seconds value, so each falls on a different day. notices(0, 12, 1) gives Notice 0 to Notice
     * 11 for club 1.
     */
    private static JSONObject notices(int from, int count, int clubId) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = from; i < from + count; i++) {
            list.put(new JSONObject().put("title", "Notice " + i).put("content", "Body " + i).put("insertTime", 1700000000 - i * 86400)
                    .put("model", "custom").put("clubId", clubId).put("data", new JSONObject().put("url", "https://example.org/n" + i)));
        }
        return new JSONObject().put("list", list);
    }

    @Test
    public void noticesAreListedByDayOpenTheirPageAndLoadMore() throws Exception {
        StandIn.answerOk(NOTICES, notices(0, 12, 1));
        // The title, the notice type and the club id passed here come back as the screen title and
        // as type and clubId in the request.
        ActivityNotificationList.redirectToActivity(RuntimeEnvironment.getApplication(), "Club notices", "club", 1);
        ActivityNotificationList list = Session.openNext();
        JSONObject sent = StandIn.awaitRequest(NOTICES);
        assertEquals("club", sent.getString("type"));
        assertEquals("1", sent.getString("clubId"));
        clock(200);
        assertTrue(texts(list).containsAll(Arrays.asList("Club notices", "Notice 0", "Body 0", "Notice 1")));

        ListView lv = list.findViewById(R.id.lv_notification);
        // Position 1 is expected to be Notice 1, whose link n1 the web screen receives.
        lv.performItemClick(null, 1, 1);
        assertEquals("https://example.org/n1", started(ActivityWeb.class).getStringExtra(ActivityWeb.INTENT_URL));

        // The second page holds Notice 12 and 13, both for club 2, while the list was opened for
        // club 1.
        StandIn.answerOk(NOTICES, notices(12, 2, 2));
        lv.setSelection(11);
        // Scrolling to row 11, the last of the first 12, asks for the next page from start 12.
        StandIn.await(() -> "12".equals(StandIn.lastRequest(NOTICES).optString("start")));
        // The footer is subtracted, so 14 means the first 12 rows plus the 2 just loaded.
        StandIn.await(() -> lv.getAdapter().getCount() - lv.getFooterViewsCount() == 14);
        // a notice of another club is not opened here
        lv.performItemClick(null, 13, 13);
        assertEquals(list.getString(R.string.toast_notification_list_wrong_club), toast());
        assertNull(started(ActivityWeb.class));
    }

    @Test
    public void theProfileShowsTheUserAndSavesAnEditedField() throws Exception {
        StandIn.answerOk("app/users/info", new JSONObject().put("id", 1001).put("nickname", "Tester").put("realname", "Test Er")
                .put("phone", "13800000000").put("gender", 2).put("weight", "60").put("height", "0"));
        ActivityProfile profile = Session.open(openedFromUserPage());
        StandIn.awaitRequest("app/users/info");
        clock(100);
        assertTrue(texts(profile).containsAll(Arrays.asList("Test Er", "13800000000", "60",
                profile.getString(R.string.txt_profile_gender_female), profile.getString(R.string.txt_profile_empty))));

        // a blank nickname is refused before anything is sent
        profile.findViewById(R.id.lay_profile_name).performClick();
        EditText edit = ShadowDialog.getLatestDialog().findViewById(R.id.et_dialog);
        // The edit dialog starts filled with the current nickname.
        assertEquals("Tester", edit.getText().toString());
        // Two spaces count as blank, so the text is trimmed before the empty check and no save
        // request is made.
        edit.setText("  ");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals(profile.getString(R.string.toast_profile_name_empty), toast());

        StandIn.answerOk(SAVE, new JSONObject().put("id", 1001).put("nickname", "Lina").put("realname", "Test Er").put("gender", 2));
        profile.findViewById(R.id.lay_profile_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_dialog)).setText("Lina");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        JSONObject sent = StandIn.awaitRequest(SAVE);
        // fields names the one field being saved, alongside its new value.
        assertEquals("nickname", sent.getString("fields"));
        assertEquals("Lina", sent.getString("nickname"));
        assertEquals("Lina", ((TextView) profile.findViewById(R.id.tv_profile_name)).getText().toString());

        // the gender menu: the first row is male; a refused save says so
        StandIn.answer(SAVE, 1, "no", null);
        profile.findViewById(R.id.lay_profile_gender).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lay_dialog_menu)).getChildAt(0).performClick();
        // The save path was already requested for the nickname, so the test polls until the newest
        // body has gender 1.
        StandIn.await(() -> "1".equals(StandIn.lastRequest(SAVE).optString("gender")));
        assertEquals("gender", StandIn.lastRequest(SAVE).getString("fields"));
        StandIn.await(() -> profile.getString(R.string.toast_profile_update_fail).equals(toast()));
    }
}
