/*
 * Tests the member detail screen as membership staff see it. setUp registers a detail reply with
 * one member and one follow-up record, plus an empty SMS template list. open starts the screen for
 * member 11 and waits for the name to appear, and infoRow and infoText find a header row by its
 * label. The tests post records, focus levels, labels and an unbind, check the request fields, and
 * read back what the screen shows and the result it hands to the list on finish. Tests that need
 * another detail reply register it before opening, in place of the one from setUp.
 */
package cn.privatra.app.crm;

import static cn.privatra.app.crm.ManageKit.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser.RoleType;
import cn.privatra.app.crm.activity.ActivityManageMemberDetail;
import cn.privatra.app.crm.model.ItemMemberListRelatedType.MemberRole;
import cn.privatra.app.crm.view.HeaderMemberDetail;

/** A member's detail as membership staff open it from their lists and to-dos. */
@RunWith(RobolectricTestRunner.class)
public class ManageMemberDetailTest {
    private static final String DETAIL = "app/club/membership/maintain/get-vip-user-info-and-record";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(RoleType.Membership);
        // The header reads these fields back: the first test checks labels "VIP,yoga", focus level
        // 1 and source "Walk-in".
        JSONObject user = new JSONObject().put("realname", "Li Lei").put("phone", "13812345678").put("gender", 1)
                .put("vipUserId", 11).put("userId", 2001).put("userLabel", "VIP,yoga").put("personalLabelLevel", 1)
                .put("membershipName", "Tester").put("isMyMember", 1).put("unbundlingStatus", 1)
                .put("insertTime", 1700000000).put("sourceInfo", new JSONObject().put("name", "Walk-in").put("id", 3));
        // isTodo 0 marks a plain follow-up record, the one row the record list shows.
        JSONObject record = new JSONObject().put("id", 5).put("content", "Asked about yoga classes").put("isTodo", 0)
                .put("time", 1700000000).put("maintenanceName", "Tester");
        StandIn.answerOk(DETAIL, new JSONObject().put("user", user).put("record", new JSONArray().put(record)));
        // Registered up front; the SMS test puts a real template in its place before opening.
        StandIn.answerOk("app/club/user/get-sms-template-list", new JSONObject());
    }

    private Activity open() throws Exception {
        // Member id 11 comes back as the vipUserId field of the detail request.
        ActivityManageMemberDetail.redirectToActivityByRole(Robolectric.setupActivity(Activity.class),
                RoleType.Membership, MemberRole.Member, 11, 0);
        Activity a = Session.openNext();
        // Waiting on the name means the detail reply has been applied before any assertion reads
        // the header.
        settle(() -> "Li Lei".equals(((TextView) a.findViewById(R.id.tv_member_detail_name)).getText().toString()));
        return a;
    }

    /** The header row whose name is the given label. */
    private static View infoRow(Activity a, int nameRes) {
        // Each child of the normal-info container is one labelled row; the match is on the label
        // text, so it follows the app's string resources.
        ViewGroup rows = a.findViewById(R.id.lay_member_detail_normal_info);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (a.getString(nameRes).equals(((TextView) row.findViewById(R.id.tv_member_detail_normal_info_item_name)).getText().toString())) {
                return row;
            }
        }
        // A missing label fails the test at once instead of returning null.
        throw new AssertionError("no row " + a.getString(nameRes));
    }

    private static String infoText(Activity a, int nameRes) {
        return ((TextView) infoRow(a, nameRes).findViewById(R.id.tv_member_detail_normal_info_item_content)).getText().toString();
    }

    @Test
    public void detailShowsTheMemberAndSavesAFollowUpRecord() throws Exception {
        Activity a = open();
        assertEquals("13812345678", ((TextView) a.findViewById(R.id.tv_member_detail_phone_number)).getText().toString());
        // The ASCII comma in "VIP,yoga" is shown as a full-width comma.
        assertEquals("VIP，yoga", infoText(a, R.string.txt_member_detail_item_label));
        // personalLabelLevel 1 is shown as the "normal" focus label.
        assertEquals(a.getString(R.string.txt_membership_add_or_edit_potential_focus_label_normal), infoText(a, R.string.txt_member_detail_item_personal_focus));
        assertEquals("Walk-in", infoText(a, R.string.txt_member_detail_item_customer_source));
        ListView records = a.findViewById(R.id.foot_lv_member_detail);
        assertEquals(1, ManageKit.rows(records));
        assertTrue(ManageKit.rowText(records, 0).contains("Asked about yoga classes"));
        // lastRequest returns the form fields as strings, so the int id 11 reads back as "11".
        assertEquals("11", StandIn.lastRequest(DETAIL).getString("vipUserId"));

        StandIn.answerOk("app/club/membership/maintain/add-vip-user-record", new JSONObject());
        ((EditText) a.findViewById(R.id.et_follow_record)).setText("Booked a trial");
        a.findViewById(R.id.tv_save_record).performClick();
        JSONObject sent = StandIn.awaitRequest("app/club/membership/maintain/add-vip-user-record");
        assertEquals("Booked a trial", sent.getString("content"));
        assertEquals("0", sent.getString("isTodo"));
        assertEquals("11", sent.getString("vipUserId"));
        // A successful save clears the input.
        settle(() -> ((EditText) a.findViewById(R.id.et_follow_record)).getText().length() == 0);
    }

    @Test
    public void focusLabelAndUnbindArePostedAndHandedBackToTheList() throws Exception {
        Activity a = open();
        // An empty follow-up record is refused without a request.
        a.findViewById(R.id.tv_save_record).performClick();
        assertEquals(a.getString(R.string.toast_member_detail_please_input_record), ShadowToast.getTextOfLatestToast());

        StandIn.answerOk("app/club/membership/maintain/set-vip-user-label-level-personal", new JSONObject());
        infoRow(a, R.string.txt_member_detail_item_personal_focus).performClick();
        // Picking the "highly" entry posts labelLevel 2, with userType 3 alongside it.
        ManageKit.clickInLatestDialog(a.getString(R.string.txt_membership_add_or_edit_potential_focus_label_highly));
        JSONObject focus = StandIn.awaitRequest("app/club/membership/maintain/set-vip-user-label-level-personal");
        assertEquals("2", focus.getString("labelLevel"));
        assertEquals("3", focus.getString("userType"));
        // The row shows the new focus once the post succeeds.
        settle(() -> a.getString(R.string.txt_membership_add_or_edit_potential_focus_label_highly)
                .equals(infoText(a, R.string.txt_member_detail_item_personal_focus)));

        StandIn.answerOk("app/club/membership/maintain/set-vip-user-label", new JSONObject());
        infoRow(a, R.string.txt_member_detail_item_label).performClick();
        // The label row opens a dialog with one edit field and the usual confirm button.
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_dialog)).setText("VIP,runner");
        edit.findViewById(R.id.tv_dialog_confirm).performClick();
        // The label is posted as typed, with its ASCII comma; only the displayed text uses the
        // full-width comma.
        assertEquals("VIP,runner", StandIn.awaitRequest("app/club/membership/maintain/set-vip-user-label").getString("userLabel"));
        settle(() -> "VIP，runner".equals(infoText(a, R.string.txt_member_detail_item_label)));

        // The server now holds the new focus and labels, which the reload after unbinding reads.
        JSONObject user = new JSONObject().put("realname", "Li Lei").put("vipUserId", 11).put("personalLabelLevel", 2)
                .put("userLabel", "VIP,runner").put("membershipName", "Tester");
        StandIn.answerOk(DETAIL, new JSONObject().put("user", user));
        StandIn.answerOk("app/club/membership/maintain/unlink-membership", new JSONObject());
        // The tap goes to the binding-status view inside the bind row, not to the row itself.
        infoRow(a, R.string.txt_member_detail_item_bind).findViewById(R.id.tv_member_detail_normal_info_item_binding_status).performClick();
        JSONObject unbind = StandIn.awaitRequest("app/club/membership/maintain/unlink-membership");
        // The unbind is posted with type 1 and the member id as id.
        assertEquals("1", unbind.getString("type"));
        assertEquals("11", unbind.getString("id"));
        // showedToast checks every toast shown so far, not only the latest one.
        settle(() -> ShadowToast.showedToast(a.getString(R.string.toast_member_detail_has_unbind_member)));

        // finish sets the result the list reads: the focus and label as changed here, and the
        // unbind marker.
        a.finish();
        Intent result = shadowOf(a).getResultIntent();
        // Focus goes back as the level string "2", the "highly" value posted above.
        assertEquals("2", result.getStringExtra(HeaderMemberDetail.INTENT_MEMBER_FOCUS));
        // The label goes back in its displayed form, with the full-width comma.
        assertEquals("VIP，runner", result.getStringExtra(HeaderMemberDetail.INTENT_MEMBER_LABEL));
        assertEquals(HeaderMemberDetail.UNBIND, result.getStringExtra(HeaderMemberDetail.INTENT_MEMBER_UNBIND));
    }

    @Test
    public void smsTemplatePutsTheMemberNameIntoTheMessage() throws Exception {
        // The tag text is read from a plain activity, because the template that contains it has to
        // be registered before the detail opens.
        String tag = Robolectric.setupActivity(Activity.class).getString(R.string.txt_member_detail_sms_window_member_name_tag);
        StandIn.answerOk("app/club/user/get-sms-template-list", new JSONObject().put("templateList",
                new JSONArray().put(new JSONObject().put("id", 8).put("content", "Hi " + tag + ", see you today"))));
        Activity a = open();
        a.findViewById(R.id.iv_member_detail_send_sms).performClick();
        Dialog templates = ShadowDialog.getLatestDialog();
        ListView list = templates.findViewById(R.id.lv_member_detail_sms_template_dialog);
        // Two rows: the fixed empty-template entry first, then the single template from the reply.
        settle(() -> ManageKit.rows(list) == 2);
        // With '|' stripped, the first row holds just the empty-template label.
        assertEquals(a.getString(R.string.txt_member_detail_use_empty_sms_template), ManageKit.rowText(list, 0).replace("|", ""));
        list.performItemClick(null, 1, 1);
        // nextStarted gives the SMS intent the screen started when the template row was picked.
        Intent sms = Session.nextStarted();
        assertEquals("smsto:13812345678", sms.getDataString());
        // The tag in the template is replaced by the member's name.
        assertEquals("Hi Li Lei, see you today", sms.getStringExtra("sms_body"));
    }

    @Test
    public void aPastedRecordLosesItsTrailingLineBreaks() throws Exception {
        Activity a = open();
        EditText record = a.findViewById(R.id.et_follow_record);
        // The input drops trailing line breaks as the text is set, so both "\n" are gone from the
        // stored text.
        record.setText("Booked a trial\n\n");
        assertEquals("Booked a trial", record.getText().toString());
    }

    @Test
    public void aMemberWithoutANameShowsNoNullTextAndReloadsAfterARecord() throws Exception {
        // JSONObject.NULL puts a real JSON null into realname, not the text "null".
        StandIn.answerOk(DETAIL, new JSONObject().put("user", new JSONObject().put("realname", JSONObject.NULL)
                .put("phone", "13812345678").put("vipUserId", 11)));
        ActivityManageMemberDetail.redirectToActivityByRole(Robolectric.setupActivity(Activity.class),
                RoleType.Membership, MemberRole.Member, 11, 0);
        Activity a = Session.openNext();
        TextView name = a.findViewById(R.id.tv_member_detail_name);
        // The wait is on the phone number, because the name stays empty and so cannot show that
        // the reply has arrived.
        settle(() -> "13812345678".equals(((TextView) a.findViewById(R.id.tv_member_detail_phone_number)).getText().toString()));
        // A null name shows as empty, not as "null".
        assertEquals("", name.getText().toString());

        // Saving a record reloads the detail, which compares the name with the one shown.
        StandIn.answerOk("app/club/membership/maintain/add-vip-user-record", new JSONObject());
        ((EditText) a.findViewById(R.id.et_follow_record)).setText("Called back");
        a.findViewById(R.id.tv_save_record).performClick();
        StandIn.awaitRequest("app/club/membership/maintain/add-vip-user-record");
        // The second detail request is the reload after the save; sentTo counts every request to
        // that path so far.
        settle(() -> ManageKit.sentTo(DETAIL).size() == 2);
        // This waits for the reload before the name is checked again.
        StandIn.awaitRequest(DETAIL);
        // After the reload the name is still empty, not "null".
        assertEquals("", name.getText().toString());
    }

    @Test
    public void anEmptyRecordListAndAFailedSaveAreShown() throws Exception {
        // A user with only a name, and no record array, gives an empty record list and no labels.
        StandIn.answerOk(DETAIL, new JSONObject().put("user", new JSONObject().put("realname", "Li Lei")));
        Activity a = open();
        // With no records, the empty page is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_empty_page).getVisibility());
        // A missing userLabel shows the no-label text.
        assertEquals(a.getString(R.string.txt_member_detail_no_label), infoText(a, R.string.txt_member_detail_item_label));

        // A rejected record keeps the text so it can be sent again.
        StandIn.answer("app/club/membership/maintain/add-vip-user-record", 3, "record rejected", null);
        ((EditText) a.findViewById(R.id.et_follow_record)).setText("Second call");
        a.findViewById(R.id.tv_save_record).performClick();
        // Code 3 is an error reply, and its message is toasted as given.
        settle(() -> ShadowToast.showedToast("record rejected"));
        assertEquals("Second call", ((EditText) a.findViewById(R.id.et_follow_record)).getText().toString());
    }
}
