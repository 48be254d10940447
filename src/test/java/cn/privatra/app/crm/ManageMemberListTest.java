/*
 * Tests the member list screen for membership staff and for coaches. setUp signs in as membership
 * staff and registers a to-do count and an empty right menu. open starts the list for a role and
 * target, and page finds the ViewPager page tagged with its tab index. Each test registers the
 * list reply it needs, then checks the request fields, the rows, and what a tap opens.
 */
package cn.privatra.app.crm;

import static cn.privatra.app.crm.ManageKit.list;
import static cn.privatra.app.crm.ManageKit.member;
import static cn.privatra.app.crm.ManageKit.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser.RoleType;
import cn.privatra.app.crm.activity.ActivityAddOrEditPotentialCustomer;
import cn.privatra.app.crm.activity.ActivityManageMemberDetail;
import cn.privatra.app.crm.activity.ActivityManageMemberList;
import cn.privatra.app.crm.model.ItemMemberListRelatedType.MemberRole;

/** The membership and coach member lists opened from the home menus (ViewHomeClubRoleContent). */
@RunWith(RobolectricTestRunner.class)
public class ManageMemberListTest {
    private static final String LIST = "app/club/membership/maintain/get-vip-user-list";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(RoleType.Membership);
        StandIn.answerOk("app/club/membership/maintain/get-membership-todo-count", new JSONObject().put("count", 3));
        // An empty right menu gives the member list no extra title-bar entries.
        StandIn.answerOk("app/club/membership/maintain/get-vip-user-right-menu", new JSONObject().put("data", new JSONArray()));
    }

    private Activity open(RoleType role, MemberRole target) throws Exception {
        ActivityManageMemberList.redirectToActivity(Robolectric.setupActivity(Activity.class), role, target, "Members");
        return Session.openNext();
    }

    private static ListView page(Activity a, int position) {
        // Pages are found by their tag, which is their tab position; the lookup gives null until
        // the pager has built that page, so waits check for non-null first.
        return (ListView) ((ViewPager) a.findViewById(R.id.vp_manage_member_list)).findViewWithTag(position);
    }

    @Test
    public void membershipListLoadsFiltersSearchesAndOpensTheDetail() throws Exception {
        StandIn.answerOk(LIST, list(member(11, "Li Lei", "13812345678"), member(12, "Han Mei", "13900001111")));
        Activity a = open(RoleType.Membership, MemberRole.Member);
        // The null check comes first because the first page may not exist yet when settle starts
        // polling.
        settle(() -> page(a, 0) != null && ManageKit.rows(page(a, 0)) == 2);
        JSONObject sent = StandIn.lastRequest(LIST);
        // The first load uses order type 0 and a page size of 20.
        assertEquals("0", sent.getString("orderType"));
        assertEquals("20", sent.getString("limit"));
        // The phone is masked down to its last four digits, so 13812345678 becomes **5678.
        assertTrue(ManageKit.rowText(page(a, 0), 0), ManageKit.rowText(page(a, 0), 0).contains("Li Lei|**5678"));

        // The first tab's filter dialog: "longest since follow-up" reloads with order type 1.
        ((ViewGroup) a.findViewById(R.id.lay_manage_indicator_tabs)).getChildAt(0).performClick();
        ManageKit.clickInLatestDialog(a.getString(R.string.txt_manage_list_filter_farthest_maintenance));
        settle(() -> "1".equals(StandIn.lastRequest(LIST).optString("orderType")));

        ((EditText) a.findViewById(R.id.et_manage_member_list_search)).setText("Li");
        // Typing into the search box sends a new request that carries the keywords.
        settle(() -> "Li".equals(StandIn.lastRequest(LIST).optString("searchKeywords")));
        // The search hint hides once text is entered.
        assertEquals(View.GONE, a.findViewById(R.id.lay_manage_member_list_search_hint).getVisibility());

        // The search request gets the same two-member reply, so both rows come back.
        settle(() -> ManageKit.rows(page(a, 0)) == 2);
        // Position 1 is Han Mei, whose vipUserId 12 goes into the detail intent.
        page(a, 0).performItemClick(null, 1, 1);
        Intent detail = Session.nextStarted();
        assertEquals(ActivityManageMemberDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(12, detail.getIntExtra("intent_user_id", 0));
    }

    @Test
    public void todoTabLoadsTheTodosAndTicksOne() throws Exception {
        StandIn.answerOk(LIST, list());
        JSONObject todo = new JSONObject().put("id", 31).put("content", "Call back about renewal").put("isTodo", 1)
                .put("insertTime", 1700000000).put("time", 1700000000).put("status", 0)
                .put("user", new JSONObject().put("vipUserId", 11).put("realname", "Li Lei"));
        StandIn.answerOk("app/club/membership/maintain/get-membership-todo-list", new JSONObject().put("record", new JSONArray().put(todo)));
        StandIn.answerOk("app/club/membership/maintain/set-todo-record", new JSONObject());
        Activity a = open(RoleType.Membership, MemberRole.Member);
        settle(() -> page(a, 0) != null);
        ((ViewGroup) a.findViewById(R.id.lay_manage_indicator_tabs)).getChildAt(2).performClick();
        // Tab index 2 is the to-do page, and its single row comes from the to-do reply.
        settle(() -> page(a, 2) != null && ManageKit.rows(page(a, 2)) == 1);
        // To-dos are requested with type "vipUser".
        assertEquals("vipUser", StandIn.lastRequest("app/club/membership/maintain/get-membership-todo-list").getString("type"));

        // A freshly bound row is used, so its check box can be tapped directly.
        View row = ManageKit.row(page(a, 2), 0);
        assertTrue(ManageKit.texts(row), ManageKit.texts(row).contains("Call back about renewal"));
        row.findViewById(R.id.lay_manage_member_todo_item_check_box).performClick();
        JSONObject sent = StandIn.awaitRequest("app/club/membership/maintain/set-todo-record");
        // Ticking the check box posts to-do id 31 with status 1.
        assertEquals("31", sent.getString("todoRecordId"));
        assertEquals("1", sent.getString("status"));
    }

    @Test
    public void potentialCustomersGetTheAddButtonFromTheRightMenu() throws Exception {
        // Replacing "vip" with "potential" gives the potential-user list path.
        StandIn.answerOk(LIST.replace("vip", "potential"), list());
        // A right-menu entry of type "addpotential" is what makes the add button appear.
        StandIn.answerOk("app/club/membership/maintain/get-potential-user-right-menu", new JSONObject().put("data",
                new JSONArray().put(new JSONObject().put("type", "addpotential").put("name", "Add"))));
        Activity a = open(RoleType.Membership, MemberRole.PotentialCustomer);
        View add = a.findViewById(R.id.iv_manage_member_list_add_potential);
        settle(() -> add.getVisibility() == View.VISIBLE);
        // An empty list shows the empty page.
        settle(() -> page(a, 0).getRootView().findViewById(R.id.lay_manage_member_list_empty).getVisibility() == View.VISIBLE);
        // The add button starts the add-or-edit screen.
        add.performClick();
        assertEquals(ActivityAddOrEditPotentialCustomer.class.getName(), Session.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aCoachListErrorEnvelopeShowsTheServerMessage() throws Exception {
        String coachList = "app/club/coache/get-coach-vip-user-list";
        // An error reply with code 1: the screen toasts the server's message and then its own
        // load-failure text.
        StandIn.answer(coachList, 1, "no permission", null);
        Activity a = open(RoleType.Coach, MemberRole.PotentialMember);
        settle(() -> ShadowToast.showedToast("no permission"));
        // A coach's potential members come from the coach list with the personal-member flag set.
        assertEquals("1", StandIn.lastRequest(coachList).getString("personVip"));
        settle(() -> ShadowToast.showedToast(a.getString(R.string.toast_data_load_get_data_fail_please_try_again)));
        // A failed load does not show the empty page.
        assertEquals(View.GONE, page(a, 0).getRootView().findViewById(R.id.lay_manage_member_list_empty).getVisibility());
    }
}
