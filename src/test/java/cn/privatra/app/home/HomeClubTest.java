/*
 * Drives the hub's club page under Robolectric, with answers for the club info path and each
 * role's menu path set through StandIn before the requests are made. Each test signs in with some
 * roles, opens the hub, taps the club tab and waits for the club request and, where there is one,
 * the role's menu request. It then moves the clock so the replies reach the views, and checks them
 * by their visible texts. openClubPage, tapMenu and tapHeader find grid cells and header items by
 * text and check which screen a tap started. Preferences are cleared before every test so a club,
 * role or location saved by an earlier test is not seen.
 */
package cn.privatra.app.home;

import static cn.privatra.app.Session.clock;
import static cn.privatra.app.Session.started;
import static cn.privatra.app.Session.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.club.activity.ActivityClubAuthenticationScan;
import cn.privatra.app.club.activity.ActivityClubNews;
import cn.privatra.app.club.activity.ActivityCoachList;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemUser.RoleType;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.view.BadgeView;
import cn.privatra.app.crm.activity.ActivityDirectorManageCoach;
import cn.privatra.app.crm.activity.ActivityDirectorQueryStatisticsRecord;
import cn.privatra.app.crm.activity.ActivityManageMemberList;
import cn.privatra.app.crm.activity.ActivityMembershipLocation;
import cn.privatra.app.crm.activity.ActivityReceptionistChargeMoney;
import cn.privatra.app.crm.activity.ActivityReceptionistCourseEliminateRecord;
import cn.privatra.app.home.activity.ActivityHome;
import cn.privatra.app.order.activity.ActivitySchedule;
import com.baidu.location.BDLocation;

/** The club page of the hub: the club, the role tabs, and each role's menus opening their screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeClubTest {
    /**
     * Path of the club info request. Every test that reaches the club page answers it, and
     * openClubPage waits for it before the views are read.
     */
    private static final String CLUB = "app/clubs/info2";

    @Before
    public void setUp() throws Exception {
        // StandIn is started before the preferences are cleared, and both happen before each test,
        // so nothing a previous test answered or saved carries over.
        StandIn.start();
        SPUtils.getInstance().clear();
    }

    /**
     * Builds a club info reply for club id 1 with the given branch list and hours from 00:00 to
     * 23:59. Three of its custom flags have hidden 1 and are expected to show as menus. The one
     * with hidden 0, Retired, is expected to be absent. Survey has a key the app does not handle
     * and carries a link, so tapping it should open that link.
     */
    private static JSONObject club(JSONArray branches) throws Exception {
        return new JSONObject().put("clubData", new JSONObject().put("id", 1).put("type", 0).put("style", 1)
                .put("name", "Club One").put("desc", "Open all year").put("clubAddress", "1 Main St")
                .put("businesStartTime", "00:00").put("businesEndTime", "23:59")
                .put("subClubLocationList", branches)
                .put("customFlags", new JSONArray()
                        .put(new JSONObject().put("hidden", 1).put("name", "Coaches").put("key", "coach"))
                        .put(new JSONObject().put("hidden", 1).put("name", "News").put("key", "news"))
                        .put(new JSONObject().put("hidden", 1).put("name", "Survey").put("key", "new-thing").put("link", "https://example.org/survey"))
                        .put(new JSONObject().put("hidden", 0).put("name", "Retired").put("key", "old"))));
    }

    /**
     * One menu entry of a role reply. type picks the screen a tap opens, name is the text tapMenu
     * and tapHeader match, and count is the number the coach test expects to see summed on the
     * badges.
     */
    private static JSONObject menu(String type, String name, int count) throws Exception {
        return new JSONObject().put("type", type).put("name", name).put("count", count);
    }

    /** Opens the hub on its club page with the given role menus answered at path. */
    private static ActivityHome openClubPage(String path, JSONObject roleMenus) throws Exception {
        // Both answers are set before the hub opens, so the requests fired by the club tab find
        // them. A null path skips the role menu answer, for a plain user or when the caller has
        // set its own answer.
        StandIn.answerOk(CLUB, club(new JSONArray()));
        if (path != null) {
            StandIn.answerOk(path, roleMenus);
        }
        ActivityHome home = HomeKit.openHome();
        home.findViewById(R.id.lay_home_tab_club).performClick();
        // Both requests are awaited before the clock moves, and the views are read only after the
        // 200 ms advance.
        StandIn.awaitRequest(CLUB);
        if (path != null) {
            StandIn.awaitRequest(path);
        }
        clock(200);
        return home;
    }

    /** Taps the menu named name and returns the screen it started. */
    private static Intent tapMenu(ActivityHome home, String name, Class<? extends Activity> expected) {
        // Cells come from the adapter with a null convertView, so each index gets a freshly built
        // cell whether or not the grid has laid it out.
        GridView grid = home.findViewById(R.id.gv_home_club_menu);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (texts(cell).contains(name)) {
                // i is passed as both position and id, so the click listener gets the same index
                // the adapter used for the matched cell.
                grid.performItemClick(cell, i, i);
                // started returns the intent for the expected class, and the assertion fails with
                // the menu's name if the tap started nothing of that class.
                Intent started = started(expected);
                assertNotNull(name + " did not open " + expected.getSimpleName(), started);
                return started;
            }
        }
        // The grid's texts are put in the message, so a failure shows which menus did appear.
        throw new AssertionError("no menu " + name + " in " + texts(grid));
    }

    /**
     * Clicks the first header child whose texts contain name. Unlike tapMenu it checks no started
     * screen and leaves that to the caller.
     */
    private static void tapHeader(ActivityHome home, String name) {
        ViewGroup header = home.findViewById(R.id.lay_home_club_header_menu);
        for (int i = 0; i < header.getChildCount(); i++) {
            if (texts(header.getChildAt(i)).contains(name)) {
                header.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no header item " + name);
    }

    @Test
    public void hoursThatRunPastMidnightShowTheClubOpenWithinThem() throws Exception {
        Session.signIn(RoleType.User);
        // Example: at 15:xx, h is 15 and the hours become 15:00 to 02:00. At 09:xx they become
        // 22:00 to 11:00. Both ranges cross midnight and hold the present time.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // hours that hold the present time: from this hour to 02:00, or from 22:00 to two hours on
        JSONObject late = club(new JSONArray());
        late.getJSONObject("clubData").put("businesStartTime", h >= 12 ? String.format("%02d:00", h) : "22:00")
                .put("businesEndTime", h >= 12 ? "02:00" : String.format("%02d:00", h + 2));
        StandIn.answerOk(CLUB, late);
        ActivityHome home = HomeKit.openHome();
        home.findViewById(R.id.lay_home_tab_club).performClick();
        StandIn.awaitRequest(CLUB);
        clock(200);
        TextView hours = home.findViewById(R.id.tv_home_club_bottom_time);
        // Only the first space-separated word is compared, so the open label is checked and
        // whatever follows it is not.
        assertEquals(home.getString(R.string.txt_home_club_bottom_open), hours.getText().toString().split(" ")[0]);
    }

    @Test
    public void userMenusComeWithTheClubAndOpenItsScreens() throws Exception {
        Session.signIn(RoleType.User);
        // A plain user has no role menu path. The menus come from the club's custom flags, and
        // with only the user role the role tab row is gone.
        ActivityHome home = openClubPage(null, null);
        assertTrue(texts(home).containsAll(Arrays.asList("Club One", "Open all year", "1 Main St", "Coaches", "News", "Survey")));
        assertTrue(!texts(home).contains("Retired"));
        assertEquals(View.GONE, home.findViewById(R.id.lay_home_club_roles).getVisibility());

        // The Coaches menu passes its name on as the started screen's intent_title extra.
        assertEquals("Coaches", tapMenu(home, "Coaches", ActivityCoachList.class).getStringExtra("intent_title"));
        tapMenu(home, "News", ActivityClubNews.class);
        // a key the app does not know opens the menu's link
        assertEquals("https://example.org/survey", tapMenu(home, "Survey", ActivityWeb.class).getStringExtra(ActivityWeb.INTENT_URL));
    }

    @Test
    public void coachMenusLoadWhenTheCoachTabIsChosenAndOpenCoachScreens() throws Exception {
        // Two roles give two role tabs; the coach tab is expected at index 1.
        Session.signIn(RoleType.User, RoleType.Coach);
        // The coach menus are requested only when the coach tab is chosen. The answer is set first
        // so that request finds it.
        String coach = "app/club/coache/my-is-coach-list";
        StandIn.answerOk(coach, new JSONObject().put("list", new JSONArray()
                .put(menu("CoachTimeTableModels", "Timetable", 2)).put(menu("MemberList", "My members", 3))));
        ActivityHome home = openClubPage(null, null);
        ViewGroup roles = home.findViewById(R.id.lay_home_club_roles);
        assertEquals(2, roles.getChildCount());
        // One click on the coach tab both stores Coach as the current role and fetches the coach
        // menus awaited below.
        roles.getChildAt(1).performClick();
        StandIn.awaitRequest(coach);
        clock(200);
        assertEquals(RoleType.Coach, SPUtils.getInstance().getCurrentRole());
        assertTrue(roles.getChildAt(1).isSelected());
        // the menus' counts add up on the role tab and on the club tab
        assertEquals("5", ((BadgeView) roles.getChildAt(1).findViewById(R.id.tv_home_club_role_item_unread)).getText().toString());
        assertEquals("5", ((BadgeView) home.findViewById(R.id.tv_home_tab_club_unread)).getText().toString());

        tapMenu(home, "Timetable", ActivitySchedule.class);
        // This menu passes its name as intent_tag_title, not intent_title as the user's Coaches
        // menu does.
        assertEquals("My members", tapMenu(home, "My members", ActivityManageMemberList.class).getStringExtra("intent_tag_title"));
    }

    @Test
    public void membershipMenusAndHeaderOpenTheirScreensAndShowTheWarning() throws Exception {
        Session.signIn(RoleType.Membership);
        ActivityHome home = openClubPage("app/club/membership/maintain/get-home", new JSONObject()
                .put("header", new JSONArray().put(menu("addVipUser", "New members", 4)).put(menu("followCount", "Follow-ups", 9)))
                .put("warning", new JSONObject().put("body", "Target 60%").put("other", "3 days left").put("backgroundColor", "#ff0000"))
                .put("list", new JSONArray().put(menu("gps", "Location", 0))));
        // The warning's body and other are expected in a single text, joined by four spaces.
        assertTrue(texts(home).containsAll(Arrays.asList("New members", "4", "Follow-ups", "Target 60%    3 days left")));
        tapHeader(home, "New members");
        // getBooleanExtra defaults to false, so this passes only if the header tap set
        // intent_check_new_add to true.
        assertTrue(started(ActivityManageMemberList.class).getBooleanExtra("intent_check_new_add", false));
        tapMenu(home, "Location", ActivityMembershipLocation.class);
    }

    @Test
    public void receptionistMenusOpenTheirScreens() throws Exception {
        Session.signIn(RoleType.Receptionist);
        ActivityHome home = openClubPage("app/club/membership/receptionist/get-home", new JSONObject().put("list", new JSONArray()
                .put(menu("valueCardCash", "Top up", 0)).put(menu("consumeRecords", "Class records", 0))));
        tapMenu(home, "Top up", ActivityReceptionistChargeMoney.class);
        tapMenu(home, "Class records", ActivityReceptionistCourseEliminateRecord.class);
    }

    @Test
    public void directorMenusAndHeaderOpenTheirScreens() throws Exception {
        Session.signIn(RoleType.Director);
        ActivityHome home = openClubPage("app/club/coache/my-is-manageList", new JSONObject()
                .put("header", new JSONArray().put(menu("admissionCount", "Visits today", 31)))
                .put("list", new JSONArray().put(menu("coachMange", "Coaches", 0))));
        tapHeader(home, "Visits today");
        // A header tap is checked only by the screen it started; tapHeader itself asserts nothing
        // about it.
        assertNotNull(started(ActivityDirectorQueryStatisticsRecord.class));
        tapMenu(home, "Coaches", ActivityDirectorManageCoach.class);
    }

    @Test
    public void withoutAClubTheNearestIsOfferedAndAHeadClubListsItsBranches() throws Exception {
        Session.signIn(RoleType.User);
        // With club id 0 saved, the club tab asks for the nearest club instead of club info. The
        // saved location supplies the coordinates for that request.
        SPUtils.getInstance().putInt(SPUtils.USER_CLUB_ID, 0);
        SPUtils.getInstance().saveLocation(new BDLocation(31.2, 121.4, null, null, null, null, null, null));
        StandIn.answerOk("app/clubs/get-nearest-club", new JSONObject().put("name", "Club One").put("desc", "200 m away").put("authCode", "H-1"));
        ActivityHome home = HomeKit.openHome();
        home.findViewById(R.id.lay_home_tab_club).performClick();
        // The request carries the saved latitude as the string 31.2.
        JSONObject sent = StandIn.awaitRequest("app/clubs/get-nearest-club");
        assertEquals("31.2", sent.getString("lat"));
        assertTrue(home.findViewById(R.id.lay_home_club_empty).isShown());
        home.findViewById(R.id.btn_home_club_empty_scan).performClick();
        assertNotNull(started(ActivityClubAuthenticationScan.class));

        // joining the offered club: a head club, whose branches are listed and one is joined by its code
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(texts(offer.getWindow().getDecorView()).containsAll(Arrays.asList("Club One", "200 m away")));
        // Both answers are set before the confirm, because confirming joins the club and then
        // reloads the club info. This club info lists two branches, North and South.
        StandIn.answerOk("app/clubs/join-club", new JSONObject().put("clubId", 1));
        StandIn.answerOk(CLUB, club(new JSONArray()
                .put(new JSONObject().put("name", "North").put("authCode", "N-1").put("clubAddress", "2 North Rd"))
                .put(new JSONObject().put("name", "South").put("authCode", "S-1"))));
        offer.findViewById(R.id.tv_join_nearest_club_dialog_confirm).performClick();
        // The first join sends the offered club's authCode H-1.
        assertEquals("H-1", StandIn.awaitRequest("app/clubs/join-club").getString("authCode"));
        StandIn.awaitRequest(CLUB);
        clock(200);
        assertTrue(home.findViewById(R.id.lay_home_club_branch_list).isShown());
        assertTrue(texts(home).containsAll(Arrays.asList("North", "2 North Rd", "South")));
        // The second join answers with club id 7, which is expected to become the current club id.
        StandIn.answerOk("app/clubs/join-club", new JSONObject().put("clubId", 7));
        ((ViewGroup) home.findViewById(R.id.lay_home_club_branches_list)).getChildAt(1).performClick();
        // The join path was already requested with H-1, so the test polls lastRequest until the
        // newest body carries S-1.
        StandIn.await(() -> "S-1".equals(StandIn.lastRequest("app/clubs/join-club").getString("authCode")));
        StandIn.await(() -> SPUtils.getInstance().getCurrentClubId() == 7);
    }
}
