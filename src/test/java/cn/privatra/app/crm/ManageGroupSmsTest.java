/*
 * Covers a membership user's group SMS: writing the message, choosing recipients on a separate
 * paged picker, handing the choice back, and the list of messages already sent. Both SMS screens
 * are reached from the member list's title-bar menu, whose entries come from the right-menu answer
 * set in setUp. Recipients return to the writing screen as the picker's result. Sending then both
 * starts the phone's SMS screen with the chosen numbers and records the send on the server.
 */
package cn.privatra.app.crm;

import static cn.privatra.app.crm.ManageKit.member;
import static cn.privatra.app.crm.ManageKit.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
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

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser.RoleType;
import cn.privatra.app.crm.activity.ActivityManageMemberList;
import cn.privatra.app.crm.model.ItemMemberListRelatedType.MemberRole;

/** Group SMS to one's members: writing it, picking the recipients, and the record of sent ones. */
@RunWith(RobolectricTestRunner.class)
public class ManageGroupSmsTest {
    private static final String MEMBERS = "app/club/membership/maintain/get-vip-user-list";
    private static final String RECORD = "app/club/membership/maintain/add-membership-sms-record";
    private static final String SENT_RECORDS = "app/club/membership/maintain/get-sms-record-list";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(RoleType.Membership);
        // Two members, ids 11 and 12, each with a phone; every picker page loads from this one
        // answer.
        StandIn.answerOk(MEMBERS, ManageKit.list(member(11, "Li Lei", "13812345678"), member(12, "Han Mei", "13900001111")));
        // Menu entries are listed by name and the tests click them by that name, while 'type'
        // picks the screen each one opens.
        StandIn.answerOk("app/club/membership/maintain/get-vip-user-right-menu", new JSONObject().put("data", new JSONArray()
                .put(new JSONObject().put("type", "smsgroup").put("name", "Group SMS"))
                .put(new JSONObject().put("type", "grouprecord").put("name", "Sent SMS"))));
    }

    /** Opens a screen from the membership member list's "..." menu. */
    private Activity openFromMenu(String entry) throws Exception {
        ActivityManageMemberList.redirectToActivity(Robolectric.setupActivity(Activity.class), RoleType.Membership, MemberRole.Member, "Members");
        Activity list = Session.openNext();
        // The menu's request is waited for before the title button is clicked, so the dialog
        // already holds the entries.
        StandIn.awaitRequest("app/club/membership/maintain/get-vip-user-right-menu");
        ManageKit.clickTitleRight(list);
        ManageKit.clickInLatestDialog(entry);
        return Session.openNext();
    }

    /** The sent-SMS records opened from the menu, listing one sent message. */
    private Activity openSentRecords() throws Exception {
        // One sent message with count 2 and an insertTime in seconds.
        StandIn.answerOk(SENT_RECORDS, ManageKit.list(new JSONObject().put("message", "Pool closed Sunday").put("count", 2)
                .put("insertTime", 1700000000)));
        return openFromMenu("Sent SMS");
    }

    /**
     * Picker pages are found by a tag equal to their position and are null until built, which is
     * why the waits check for null first.
     */
    private static ListView page(Activity a, int position) {
        return (ListView) ((ViewPager) a.findViewById(R.id.vp_manage_select_sms_receiver)).findViewWithTag(position);
    }

    /**
     * The tabs are children of lay_manage_indicator_tabs, in page order.
     */
    private static void clickTab(Activity a, int position) {
        ((ViewGroup) a.findViewById(R.id.lay_manage_indicator_tabs)).getChildAt(position).performClick();
    }

    @Test
    public void picksRecipientsAndSendsTheMessage() throws Exception {
        Activity send = openFromMenu("Group SMS");
        ((EditText) send.findViewById(R.id.et_send_sms_content)).setText("Pool closed Sunday");
        // 'Pool closed Sunday' is 18 characters long, shown against 70.
        assertEquals("18/70", ((TextView) send.findViewById(R.id.tv_sms_content_length)).getText().toString());

        send.findViewById(R.id.ly_all_item).performClick();
        // The picker's intent is kept so its result can be handed back to the writing screen
        // later.
        Intent pick = Session.nextStarted();
        Activity select = Session.open(pick);
        settle(() -> page(select, 0) != null && ManageKit.rows(page(select, 0)) == 2);
        // Member 11 is picked on tab 0.
        page(select, 0).performItemClick(null, 0, 0);
        // The same member picked again on another tab is counted once.
        clickTab(select, 2);
        settle(() -> page(select, 2) != null && ManageKit.rows(page(select, 2)) == 2);
        page(select, 2).performItemClick(null, 0, 0);
        // On tab 2 both rows are picked, member 11 again and member 12, and the count stays 2.
        page(select, 2).performItemClick(null, 1, 1);
        assertEquals(select.getString(R.string.txt_select_receive_person_current_select_count, 2),
                ((TextView) select.findViewById(R.id.tv_manage_select_sms_receiver_selected_count)).getText().toString());
        select.findViewById(R.id.tv_manage_select_sms_receiver_confirm).performClick();
        // Confirming with a choice closes the picker.
        assertTrue(select.isFinishing());

        // The picker's result intent is handed to the writing screen by hand, as the request
        // answer it waits for.
        shadowOf(send).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals(send.getString(R.string.txt_send_group_sms_has_selected_person_count, 2),
                ((TextView) send.findViewById(R.id.tv_select_person_prompt)).getText().toString());
        StandIn.answerOk(RECORD, new JSONObject());
        // The title-bar button sends the message.
        ManageKit.clickTitleRight(send);
        Intent sms = Session.nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The chosen phones follow 'smsto:' joined by ';', in member order.
        assertEquals("smsto:13812345678;13900001111", sms.getDataString());
        assertEquals("Pool closed Sunday", sms.getStringExtra("sms_body"));
        JSONObject sent = StandIn.awaitRequest(RECORD);
        assertEquals("1", sent.getString("type"));
        assertEquals("2", sent.getString("count"));
        // The record is sent with type '1', the number of recipients, and their ids as JSON array
        // text.
        assertEquals("[11,12]", sent.getString("vipIdArray"));
    }

    @Test
    public void nothingIsSentWithoutRecipientsOrText() throws Exception {
        Activity send = openFromMenu("Group SMS");
        // With no recipients chosen, sending stops at a toast.
        ManageKit.clickTitleRight(send);
        assertEquals(send.getString(R.string.toast_send_group_sms_please_select_target), ShadowToast.getTextOfLatestToast());

        send.findViewById(R.id.ly_all_item).performClick();
        Activity select = Session.openNext();
        settle(() -> page(select, 0) != null && ManageKit.rows(page(select, 0)) == 2);
        // Confirming with nothing picked gives a toast and keeps the picker open.
        select.findViewById(R.id.tv_manage_select_sms_receiver_confirm).performClick();
        assertEquals(select.getString(R.string.toast_select_receive_person_please_select_prompt), ShadowToast.getTextOfLatestToast());
        // "Select all" picks the whole page.
        page(select, 0).getRootView().findViewById(R.id.tv_manage_select_sms_receiver_select_all).performClick();
        assertEquals(select.getString(R.string.txt_select_receive_person_current_select_count, 2),
                ((TextView) select.findViewById(R.id.tv_manage_select_sms_receiver_selected_count)).getText().toString());
        // Neither refusal sends a record request.
        assertEquals(null, StandIn.lastRequest(RECORD));
    }

    @Test
    public void sentRecordsAreListedAndAnEmptyRecordSaysSo() throws Exception {
        Activity a = openSentRecords();
        ListView list = a.findViewById(R.id.fl_sms_send_record);
        settle(() -> ManageKit.rows(list) == 1);
        JSONObject sent = StandIn.lastRequest(SENT_RECORDS);
        assertEquals("1", sent.getString("type"));
        // The records are asked for with type '1', twenty at a time.
        assertEquals("20", sent.getString("limit"));
        String row = ManageKit.rowText(list, 0);
        assertTrue(row, row.startsWith("Pool closed Sunday|") && row.contains("2"));

        StandIn.answerOk(SENT_RECORDS, ManageKit.list());
        ((SwipeRefreshLayout.OnRefreshListener) a).onRefresh();
        // An empty answer on refresh shows the empty page with the empty-record text.
        settle(() -> a.findViewById(R.id.lay_empty_page).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.txt_data_loaded_empty_record), ((TextView) a.findViewById(R.id.tv_load_status)).getText().toString());
    }

    @Test
    public void aRefusedPullOnTheRecordsStopsTheSpinnerAndKeepsTheServersMessage() throws Exception {
        Activity a = openSentRecords();
        settle(() -> ManageKit.rows(a.findViewById(R.id.fl_sms_send_record)) == 1);

        StandIn.answer(SENT_RECORDS, 2, "Records closed", null);
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_sms_record);
        // The spinner is turned on by hand, as a pull would, before onRefresh is called directly.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) a).onRefresh();
        settle(() -> ShadowToast.showedToast("Records closed"));
        // Time is moved on before the check, so a spinner left turning would be caught.
        Session.clock(2000);
        assertFalse("the spinner still turns", swipe.isRefreshing());
        assertEquals("Records closed", ShadowToast.getTextOfLatestToast());
    }
}
