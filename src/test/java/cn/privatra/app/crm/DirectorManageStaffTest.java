/*
 * Drives the director's coach and membership-staff screens against answers set on StandIn. Each
 * test sets the answer for a request path, opens the screen through its redirectToActivity helper
 * and waits with settle until the list has loaded. It then acts on the views and checks what was
 * shown, which screen was started next and what the request carried. An answer has to be in place
 * before the screen or refresh that asks for it, because opening a screen loads its list at once.
 * Row text is matched with a '|' after each shown text, as in 'Coach Wu|'.
 */
package cn.privatra.app.crm;

import static cn.privatra.app.crm.ManageKit.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser.RoleType;
import cn.privatra.app.crm.activity.ActivityDirectorManageCoach;
import cn.privatra.app.crm.activity.ActivityDirectorManageMemberShip;
import cn.privatra.app.crm.activity.ActivityManageMemberList;

/** The director's coach and membership-staff lists (home menus "coachMange" and "membershipManage"). */
@RunWith(RobolectricTestRunner.class)
public class DirectorManageStaffTest {
    /**
     * One path answers the first load, the keyword search and the date change on the coach screen.
     */
    private static final String COACHES = "app/club/charge/getSomeCoache";
    private static final String STAFF = "app/club/charge/getSomeMembership";

    @Before
    public void setUp() throws Exception {
        // Every test begins with StandIn started and a director signed in, so the screens open
        // with the director's menus and requests.
        StandIn.start();
        Session.signIn(RoleType.Director);
    }

    /**
     * Builds one list entry, with the person under key ('coach' or 'membership', matching the
     * screen), a nearSpendTime in seconds and one statistics field. That field's today 2, month 10
     * and count 50 are what the row must show as 'Classes|2|10|50|'.
     */
    private static JSONObject staff(String key, int id, String name) throws Exception {
        JSONArray fields = new JSONArray()
                .put(new JSONObject().put("title", "Classes").put("color", "#FF8A00").put("today", 2).put("month", 10).put("count", 50));
        return new JSONObject().put(key, new JSONObject().put("id", id).put("realname", name))
                .put("nearSpendTime", 1700000000).put("fields", fields);
    }

    /**
     * Both staff screens hold their rows in the view with id foot_lv.
     */
    private static ListView list(Activity a) {
        return a.findViewById(R.id.foot_lv);
    }

    @Test
    public void coachListSearchesAndOpensTheCoachsStudents() throws Exception {
        StandIn.answerOk(COACHES, ManageKit.list(staff("coach", 21, "Coach Wu")));
        ActivityDirectorManageCoach.redirectToActivity(Robolectric.setupActivity(Activity.class), "Coaches");
        Activity a = Session.openNext();
        // Reading row 0 before this wait could find the adapter still empty.
        settle(() -> ManageKit.rows(list(a)) == 1);
        String row = ManageKit.rowText(list(a), 0);
        assertTrue(row, row.contains("Coach Wu|") && row.contains("Classes|2|10|50|"));
        assertEquals("Coaches", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());

        ((EditText) a.findViewById(R.id.et_search_staff)).setText("Wu");
        // Typing alone starts the search, with no button pressed; the wait ends once a request
        // carries the typed word as searchKeywords.
        settle(() -> "Wu".equals(StandIn.lastRequest(COACHES).optString("searchKeywords")));
        // The clear icon shows as soon as the box holds text.
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_clear_input).getVisibility());

        // The search gets the same one-row answer, so row 0 is still Coach Wu when it is clicked.
        settle(() -> ManageKit.rows(list(a)) == 1);
        // A row click opens a dialog whose entries are the person's name and an action label put
        // through one format string, so the test builds that same text to pick the entry.
        list(a).performItemClick(null, 0, 0);
        String students = a.getString(R.string.txt_director_manage_dialog_item_format, "Coach Wu",
                a.getString(R.string.txt_director_manage_coach_dialog_item_student_list));
        ManageKit.clickInLatestDialog(students);
        Intent next = Session.nextStarted();
        assertEquals(ActivityManageMemberList.class.getName(), next.getComponent().getClassName());
        // The id 21 from the answered coach entry is what reaches the member list as
        // intent_source_user_id.
        assertEquals(21, next.getIntExtra("intent_source_user_id", 0));

        // The coach's own list is asked for with that coach's id.
        StandIn.answerOk("app/club/coache/get-coach-vip-user-list", ManageKit.list());
        // The member list loads as soon as it opens, so its empty answer was set just before.
        Session.open(next);
        JSONObject sent = StandIn.awaitRequest("app/club/coache/get-coach-vip-user-list");
        // The coach's id comes back as the membershipId parameter, sent as the string '21'.
        assertEquals("21", sent.getString("membershipId"));
        assertEquals("0", sent.getString("personVip"));
    }

    @Test
    public void membershipStaffListOpensTheMembersTheyMaintain() throws Exception {
        StandIn.answerOk(STAFF, ManageKit.list(staff("membership", 31, "Sales Ma")));
        // With a null title the screen falls back to its own title string, which the check below
        // reads.
        ActivityDirectorManageMemberShip.redirectToActivity(Robolectric.setupActivity(Activity.class), null);
        Activity a = Session.openNext();
        settle(() -> ManageKit.rows(list(a)) == 1);
        assertEquals(a.getString(R.string.txt_director_manage_membership_title), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        list(a).performItemClick(null, 0, 0);
        ManageKit.clickInLatestDialog(a.getString(R.string.txt_director_manage_dialog_item_format, "Sales Ma",
                a.getString(R.string.txt_director_manage_membership_maintenance_member)));
        Intent next = Session.nextStarted();
        assertEquals(31, next.getIntExtra("intent_source_user_id", 0));
        StandIn.answerOk("app/club/membership/maintain/get-vip-user-list", ManageKit.list());
        Session.open(next);
        // Staff id 31 travels the same way and is sent to the maintained-members list as
        // membershipId '31'.
        assertEquals("31", StandIn.awaitRequest("app/club/membership/maintain/get-vip-user-list").getString("membershipId"));
    }

    @Test
    public void aRefusedPullToRefreshStopsTheSpinnerAndKeepsTheServersMessage() throws Exception {
        StandIn.answerOk(COACHES, ManageKit.list(staff("coach", 21, "Coach Wu")));
        ActivityDirectorManageCoach.redirectToActivity(Robolectric.setupActivity(Activity.class), "Coaches");
        ActivityDirectorManageCoach a = Session.openNext();
        settle(() -> ManageKit.rows(list(a)) == 1);

        // The refresh is answered with code 2, the message 'Coach list closed' and no data, which
        // the screen must show as a refusal.
        StandIn.answer(COACHES, 2, "Coach list closed", null);
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh);
        // The spinner is turned on by hand, as a pull would, and onRefresh is then called
        // directly.
        swipe.setRefreshing(true);
        a.onRefresh();
        settle(() -> ShadowToast.showedToast("Coach list closed"));
        // Time is moved on before the check, so a spinner left turning would show up here.
        Session.clock(2000);
        assertFalse("the spinner still turns", swipe.isRefreshing());
        assertEquals("Coach list closed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyListsFutureDatesAndErrorEnvelopes() throws Exception {
        StandIn.answerOk(COACHES, ManageKit.list());
        ActivityDirectorManageCoach.redirectToActivity(Robolectric.setupActivity(Activity.class), "Coaches");
        ActivityDirectorManageCoach a = Session.openNext();
        // An empty list shows lay_empty and hides the swipe list entirely.
        settle(() -> a.findViewById(R.id.lay_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.swipe_refresh).getVisibility());

        // A day in the future falls back to today, with a toast.
        Calendar next = Calendar.getInstance();
        // Three days ahead is a day the screen will not accept.
        next.add(Calendar.DAY_OF_MONTH, 3);
        // The date change sends its request right away, so the answer comes first; its message
        // lets the test tell when that request has been answered.
        StandIn.answer(COACHES, 2, "statistics closed", null);
        // Calendar.MONTH is zero-based, the same as the month a DatePicker passes to onDateSet.
        a.onDateSet(null, next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        // This toast is read at once, before the request's refusal toast replaces it.
        assertEquals(a.getString(R.string.toast_date_back_today), ShadowToast.getTextOfLatestToast());
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        settle(() -> "statistics closed".equals(ShadowToast.getTextOfLatestToast()));
        // The sent time is today's 00:00:00.000 in seconds, not the chosen day. If today starts at
        // T ms, 'time' is the string of T / 1000.
        assertEquals(String.valueOf(today.getTimeInMillis() / 1000), StandIn.lastRequest(COACHES).getString("time"));
    }
}
