/*
 * Exercises the potential-customer form of a membership user, both opened empty to add and opened
 * from a member's detail to edit, and checks the fields the save request carries. setUp answers
 * the source list the form loads and gives the save path an empty success, so each test only fills
 * the form and reads the request. Gender, focus level and source are chosen in dialogs, picked by
 * their shown text.
 */
package cn.privatra.app.crm;

import static cn.privatra.app.crm.ManageKit.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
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
import cn.privatra.app.crm.activity.ActivityAddOrEditPotentialCustomer;
import cn.privatra.app.crm.activity.ActivityManageMemberDetail;
import cn.privatra.app.crm.model.ItemMemberListRelatedType.MemberRole;

/** Adding a potential customer from the membership lists, and editing one from its detail. */
@RunWith(RobolectricTestRunner.class)
public class ManageAddPotentialCustomerTest {
    private static final String SAVE = "app/club/membership/maintain/add-edit-potential-user";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(RoleType.Membership);
        // One source, 'Walk-in' with id 3; the save is expected to send that id as 'source'.
        StandIn.answerOk("App/club/membership/maintain/getPotentialUserSourceList",
                new JSONObject().put("list", new JSONArray().put(new JSONObject().put("name", "Walk-in").put("id", 3))));
        // An empty object answers the save as a success, which lets the form finish.
        StandIn.answerOk(SAVE, new JSONObject());
    }

    private Activity openAdd() throws Exception {
        ActivityAddOrEditPotentialCustomer.redirectToActivityByMemberShip(Robolectric.setupActivity(Activity.class));
        return Session.openNext();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void addSendsTheFilledForm() throws Exception {
        Activity a = openAdd();
        // The form loads its source list on open; waiting here means the source dialog already
        // holds 'Walk-in'.
        StandIn.awaitRequest("App/club/membership/maintain/getPotentialUserSourceList");
        type(a, R.id.et_name, "Wang Fang");
        // The phone is typed with spaces and sent as '13800001111', so spaces are dropped before
        // sending.
        type(a, R.id.et_phone_number, "138 0000 1111");
        type(a, R.id.et_remark_content, "met at the open day");
        a.findViewById(R.id.ly_customer_gender).performClick();
        ManageKit.clickInLatestDialog(a.getString(R.string.txt_profile_gender_female));
        a.findViewById(R.id.ly_focus_on_tag).performClick();
        ManageKit.clickInLatestDialog(a.getString(R.string.txt_membership_add_or_edit_potential_focus_label_highly));
        a.findViewById(R.id.ly_customer_source).performClick();
        ManageKit.clickInLatestDialog("Walk-in");
        assertEquals("Walk-in", ((TextView) a.findViewById(R.id.tv_customer_source)).getText().toString());

        a.findViewById(R.id.tv_sure).performClick();
        JSONObject sent = StandIn.awaitRequest(SAVE);
        assertEquals("Wang Fang", sent.getString("realname"));
        assertEquals("13800001111", sent.getString("phone"));
        // Picking the female entry sends gender '2', and the 'highly' focus entry sends label
        // level '2'.
        assertEquals("2", sent.getString("gender"));
        assertEquals("2", sent.getString("potentialUserLabelLevel"));
        assertEquals("3", sent.getString("source"));
        // A new customer is sent without potentialUserId.
        assertFalse(sent.has("potentialUserId"));
        // After a successful save the form closes.
        settle(a::isFinishing);
    }

    @Test
    public void missingFieldsAreRefusedBeforeAnyRequest() throws Exception {
        // Each case uses a freshly opened form; with nothing filled, the name check speaks first.
        Activity noName = openAdd();
        noName.findViewById(R.id.tv_sure).performClick();
        assertEquals(noName.getString(R.string.toast_membership_add_or_edit_potential_customer_name_not_empty), ShadowToast.getTextOfLatestToast());

        Activity noGender = openAdd();
        type(noGender, R.id.et_name, "Wang Fang");
        type(noGender, R.id.et_phone_number, "13800001111");
        // With name and phone filled but no gender, the gender check speaks. The checks run before
        // any request, so no save is ever sent.
        noGender.findViewById(R.id.tv_sure).performClick();
        assertEquals(noGender.getString(R.string.toast_membership_add_or_edit_potential_customer_gender_not_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(null, StandIn.lastRequest(SAVE));
    }

    @Test
    public void editFromTheDetailKeepsThePhoneAndSendsTheId() throws Exception {
        // The detail's user has gender 1, personalLabelLevel 0 and a sourceInfo with id 3, which
        // the edit form must carry over.
        JSONObject user = new JSONObject().put("realname", "Zhao Min").put("phone", "13700002222").put("gender", 1)
                .put("remark", "prefers mornings").put("personalLabelLevel", 0)
                .put("sourceInfo", new JSONObject().put("name", "Walk-in").put("id", 3));
        StandIn.answerOk("app/club/membership/maintain/get-user-info-and-record", new JSONObject().put("user", user));
        // The 41 passed here is the id the detail sends as potentialUserId and the edit later
        // saves under.
        ActivityManageMemberDetail.redirectToActivityByRole(Robolectric.setupActivity(Activity.class),
                RoleType.Membership, MemberRole.PotentialCustomer, 41, 0);
        Activity detail = Session.openNext();
        settle(() -> "Zhao Min".equals(((TextView) detail.findViewById(R.id.tv_member_detail_name)).getText().toString()));
        assertEquals("41", StandIn.lastRequest("app/club/membership/maintain/get-user-info-and-record").getString("potentialUserId"));
        // The edit icon opens the form filled from the loaded user.
        detail.findViewById(R.id.iv_member_detail_potential_edit).performClick();

        Activity edit = Session.openNext();
        EditText phone = edit.findViewById(R.id.et_phone_number);
        assertEquals("13700002222", phone.getText().toString());
        // When editing, the phone is shown but the field is disabled.
        assertFalse(phone.isEnabled());
        // Label level 0 is shown as the un_maintenance focus text.
        assertEquals(edit.getString(R.string.txt_membership_add_or_edit_potential_focus_label_un_maintenance),
                ((TextView) edit.findViewById(R.id.tv_focus_value)).getText().toString());
        type(edit, R.id.et_remark_content, "prefers evenings");
        edit.findViewById(R.id.tv_sure).performClick();
        JSONObject sent = StandIn.awaitRequest(SAVE);
        // Fields left alone keep the detail's values: gender '1', level '0' and source '3', along
        // with id '41' and the new remark.
        assertEquals("41", sent.getString("potentialUserId"));
        assertEquals("1", sent.getString("gender"));
        assertEquals("0", sent.getString("potentialUserLabelLevel"));
        assertEquals("prefers evenings", sent.getString("remark"));
        assertEquals("3", sent.getString("source"));
    }
}
