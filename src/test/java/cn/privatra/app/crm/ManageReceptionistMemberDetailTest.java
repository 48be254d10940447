/*
 * Tests the receptionist's member detail screen. The screen is opened with an item parsed from a
 * search reply and then fetches the member again through SEARCH. found controls what the screen
 * shows: sign decides whether the check bar appears, and ringList.isSign decides whether check-in
 * or check-out and band return are offered. Checking in posts to SIGN, and the ringList in that
 * reply switches the bar. Returning the band posts to back-ring, whose message is shown as a
 * toast.
 */
package cn.privatra.app.crm;

import static cn.privatra.app.crm.ManageKit.settle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import cn.privatra.app.crm.activity.ActivityReceptionistMemberDetail;
import cn.privatra.app.crm.model.ItemReceptionistMemberDetail;

/** The member found by the receptionist's scan or phone search (BaseActivityScan.searchMember). */
@RunWith(RobolectricTestRunner.class)
public class ManageReceptionistMemberDetailTest {
    private static final String SEARCH = "app/club/membership/receptionist/member-search";
    private static final String SIGN = "app/club/membership/receptionist/replace-sign";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(RoleType.Receptionist);
    }

    /**
     * Builds a search reply. canSign goes into sign, ring becomes ringList, and the single
     * otherInfo entry becomes a header menu item that opens its linkModel.
     */
    private static JSONObject found(int canSign, JSONObject ring) throws Exception {
        return new JSONObject().put("sign", canSign).put("agentConsume", 1).put("ringList", ring)
                .put("vipUserInfo", new JSONObject().put("id", 11).put("userId", 2001).put("realname", "Li Lei")
                        .put("phone", "13812345678").put("cardNumber", "A0001"))
                .put("otherInfo", new JSONArray().put(new JSONObject().put("name", "Body test").put("linkModel", "https://app.sample-fitness.example/body")));
    }

    private Activity open(JSONObject found) throws Exception {
        StandIn.answerOk(SEARCH, found);
        // The screen is parsed from the same object that StandIn returns, so its first display and
        // its own reload agree.
        ActivityReceptionistMemberDetail.redirectToActivity(Robolectric.setupActivity(Activity.class), ItemReceptionistMemberDetail.parseItem(found));
        Activity a = Session.openNext();
        // Waits for the screen's reload request, so later stubs are not consumed by it.
        StandIn.awaitRequest(SEARCH);
        return a;
    }

    @Test
    public void checksTheMemberInWithABandAndTakesTheBandBack() throws Exception {
        // isSign 0 shows the check-in bar.
        Activity a = open(found(1, new JSONObject().put("isSign", 0)));
        assertEquals("Li Lei", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(a.getString(R.string.txt_receptionist_member_detail_member_number, "A0001"),
                ((TextView) a.findViewById(R.id.tv_receptionist_member_detail_header_card_number)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_receptionist_member_detail_check_in).getVisibility());

        // The reply's ringList has isSign 1 and the band number, which the screen uses to switch
        // to the checked-in state.
        StandIn.answerOk(SIGN, new JSONObject().put("ringList", new JSONObject().put("isSign", 1).put("notExpiredCount", 1).put("ringNum", "B12")));
        ((EditText) a.findViewById(R.id.et_receptionist_member_detail_band_number)).setText("B12");
        a.findViewById(R.id.tv_receptionist_member_detail_check_in).performClick();
        JSONObject sent = StandIn.awaitRequest(SIGN);
        assertEquals("in", sent.getString("status"));
        assertEquals("B12", sent.getString("ringNum"));
        // vipUserId is the vipUserInfo id, 11, sent as a string; it is not the userId 2001.
        assertEquals("11", sent.getString("vipUserId"));
        settle(() -> a.findViewById(R.id.lay_receptionist_member_detail_check_out_and_return_band).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.lay_receptionist_member_detail_check_in).getVisibility());

        // Code 0 counts as success here, and the reply message becomes the toast asserted below.
        StandIn.answer("app/club/membership/receptionist/back-ring", 0, "Band returned", null);
        a.findViewById(R.id.tv_receptionist_member_detail_return_band).performClick();
        assertEquals("B12", StandIn.awaitRequest("app/club/membership/receptionist/back-ring").getString("ringNum"));
        // Returning the band brings back the check-out button.
        settle(() -> a.findViewById(R.id.tv_receptionist_member_detail_check_out).getVisibility() == View.VISIBLE);
        assertEquals("Band returned", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMemberWhoCannotSignInGetsNoCheckBarAndMenusOpenTheirPages() throws Exception {
        // sign 0 hides the whole check bar; the empty ringList has no band state.
        Activity a = open(found(0, new JSONObject()));
        assertEquals(View.GONE, a.findViewById(R.id.lay_receptionist_member_detail_check).getVisibility());
        ViewGroup menu = a.findViewById(R.id.lay_receptionist_member_detail_header_menu);
        // One menu item, from the single otherInfo entry.
        assertEquals(1, menu.getChildCount());
        menu.getChildAt(0).performClick();
        assertEquals("https://app.sample-fitness.example/body", Session.nextStarted().getStringExtra("intent_url"));

        // A failed refresh keeps what is shown.
        StandIn.answer(SEARCH, 2, "not found", null);
        ((SwipeRefreshLayout.OnRefreshListener) a).onRefresh();
        // The toast is the app's generic failure text, not the server's "not found" message.
        settle(() -> a.getString(R.string.toast_data_load_get_data_fail_please_try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Li Lei", ((TextView) a.findViewById(R.id.tv_receptionist_member_detail_header_name)).getText().toString());
    }
}
