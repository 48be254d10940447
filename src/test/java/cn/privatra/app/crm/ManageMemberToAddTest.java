/*
 * Tests the pools of unbound members, for membership staff and for coaches. openPool signs in as
 * the given role and answers the list with no rows. It answers the right menu with one entry of
 * the pool's type named "Pool", taps the title-bar menu and that entry, and returns the pool
 * screen. Unlike the import flow, no confirm dialog is accepted before the pool screen starts.
 * Each test registers the pool reply first, then taps a row's add button and confirms.
 */
package cn.privatra.app.crm;

import static cn.privatra.app.crm.ManageKit.member;
import static cn.privatra.app.crm.ManageKit.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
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

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser.RoleType;
import cn.privatra.app.crm.activity.ActivityManageMemberList;
import cn.privatra.app.crm.model.ItemMemberListRelatedType.MemberRole;

/** The pools of unbound members that staff add to their own lists, from the list's "..." menu. */
@RunWith(RobolectricTestRunner.class)
public class ManageMemberToAddTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    /**
     * The role, list path, menu path and menu type differ between staff and coaches, so sign-in
     * happens here instead of in setUp.
     */
    private Activity openPool(RoleType role, MemberRole target, String listPath, String menuPath, String type) throws Exception {
        Session.signIn(role);
        StandIn.answerOk(listPath, ManageKit.list());
        StandIn.answerOk(menuPath, new JSONObject().put("data",
                new JSONArray().put(new JSONObject().put("type", type).put("name", "Pool"))));
        ActivityManageMemberList.redirectToActivity(Robolectric.setupActivity(Activity.class), role, target, "List");
        Activity list = Session.openNext();
        // The menu is tapped only after its request has gone out, so the "Pool" entry is there to
        // pick.
        StandIn.awaitRequest(menuPath);
        ManageKit.clickTitleRight(list);
        ManageKit.clickInLatestDialog("Pool");
        return Session.openNext();
    }

    private static ListView page(Activity a) {
        // The pool has one page, tagged 0.
        return (ListView) ((ViewPager) a.findViewById(R.id.vp_manage_member_to_add)).findViewWithTag(0);
    }

    @Test
    public void membershipAddsAnUnboundMember() throws Exception {
        String pool = "app/club/membership/maintain/get-no-membership-vip-pool";
        StandIn.answerOk(pool, ManageKit.list(member(11, "Li Lei", "13812345678"), member(12, "Han Mei", "13900001111")));
        Activity a = openPool(RoleType.Membership, MemberRole.Member, "app/club/membership/maintain/get-vip-user-list",
                "app/club/membership/maintain/get-vip-user-right-menu", "addvipuser");
        // The null check comes first, because the page does not exist until the pager builds it.
        settle(() -> page(a) != null && ManageKit.rows(page(a)) == 2);
        assertEquals(a.getString(R.string.txt_add_member_title_add_member), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(a.getString(R.string.txt_add_member_search_member_name),
                ((TextView) a.findViewById(R.id.tv_manage_member_to_add_search_hint)).getText().toString());
        // The pool loads with order type 0.
        assertEquals("0", StandIn.lastRequest(pool).getString("orderType"));

        StandIn.answerOk("app/club/membership/maintain/member-back", new JSONObject());
        // Row 1 is Han Mei, and her add button asks for confirmation first.
        ManageKit.row(page(a), 1).findViewById(R.id.iv_manage_member_to_add_item_add_btn).performClick();
        ManageKit.confirmLatestDialog();
        // member-back is posted only after confirming, with vipUserId 12.
        assertEquals("12", StandIn.awaitRequest("app/club/membership/maintain/member-back").getString("vipUserId"));
        // A successful add removes the row, leaving only Li Lei.
        settle(() -> ManageKit.rows(page(a)) == 1);
        assertEquals(a.getString(R.string.toast_add_member_success), ShadowToast.getTextOfLatestToast());
        assertTrue(ManageKit.rowText(page(a), 0).startsWith("Li Lei|"));
    }

    @Test
    public void aCoachsRefusedAddKeepsTheStudentInThePool() throws Exception {
        String pool = "app/club/coaches/get-no-coach-vip-pool";
        StandIn.answerOk(pool, ManageKit.list(member(11, "Li Lei", "13812345678")));
        Activity a = openPool(RoleType.Coach, MemberRole.Member, "app/club/coache/get-coach-vip-user-list",
                "app/club/coache/get-vip-user-right-menu", "autoAddUser");
        settle(() -> page(a) != null && ManageKit.rows(page(a)) == 1);
        assertEquals(a.getString(R.string.txt_add_member_title_add_student), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());

        // Code 4 is a refusal, and its message is toasted.
        StandIn.answer("app/club/coache/coach-bind-vip-user", 4, "already bound", null);
        ManageKit.row(page(a), 0).findViewById(R.id.iv_manage_member_to_add_item_add_btn).performClick();
        ManageKit.confirmLatestDialog();
        assertEquals("11", StandIn.awaitRequest("app/club/coache/coach-bind-vip-user").getString("vipUserId"));
        // The wait is on the latest toast, because the reply arrives after the tap.
        settle(() -> "already bound".equals(ShadowToast.getTextOfLatestToast()));
        // A refused bind leaves the student in the pool.
        assertEquals(1, ManageKit.rows(page(a)));
    }
}
