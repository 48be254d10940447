/*
 * Drives the contact import screen under Robolectric from start to finish. setUp registers a
 * contacts provider holding three phone rows and grants READ_CONTACTS. openFromTheListMenu walks
 * from the potential-customer list, through its title-bar menu, to the import screen. Each test
 * then picks rows and checks what is posted to the batch-add path. Every server reply is
 * registered with StandIn before the screen that asks for it opens, and settle is used wherever a
 * list fills later.
 */
package cn.privatra.app.crm;

import static cn.privatra.app.crm.ManageKit.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser.RoleType;
import cn.privatra.app.crm.activity.ActivityManageMemberList;
import cn.privatra.app.crm.model.ItemMemberListRelatedType.MemberRole;

/** Importing phone contacts as potential customers, from the potential-customer list's menu. */
@RunWith(RobolectricTestRunner.class)
public class ManageImportPotentialMemberTest {
    /**
     * The batch-add path: tests register its reply under it and read the posted fields back
     * through it.
     */
    private static final String IMPORT = "app/club/membership/maintain/batch-add-potential-user";

    /** The phone book: the phone-number rows the screen queries. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the screen's own projection as its columns, so each three-value row
            // below fits only if that projection has exactly three columns; MatrixCursor.addRow
            // rejects a row of any other length.
            MatrixCursor c = new MatrixCursor(projection);
            // Values fill the projected columns in order; "zhang" begins with "zh", the search
            // used in the first test, which leaves this contact as the only row.
            c.addRow(new Object[]{"张三", "13800000001", "zhang"});
            c.addRow(new Object[]{"李四", "13800000002", "li"});
            c.addRow(new Object[]{"Amy", "13800000003", "amy"});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(RoleType.Membership);
        // Registering Contacts under the contacts authority makes the screen's ContentResolver
        // query land on the three rows above.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // The permission is granted before any screen opens, so the import screen's contacts
        // permission check passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** Opens the import screen the way the potential-customer list's "..." menu does. */
    private Activity openFromTheListMenu() throws Exception {
        // Both replies are registered before the list opens, because the list requests its rows
        // and its right menu as it starts.
        StandIn.answerOk("app/club/membership/maintain/get-potential-user-list", ManageKit.list());
        StandIn.answerOk("app/club/membership/maintain/get-potential-user-right-menu", new JSONObject().put("data",
                new JSONArray().put(new JSONObject().put("type", "divein").put("name", "Import contacts"))));
        ActivityManageMemberList.redirectToActivity(Robolectric.setupActivity(Activity.class), RoleType.Membership,
                MemberRole.PotentialCustomer, "Potential customers");
        // openNext hands back the list activity that redirectToActivity started.
        Activity list = Session.openNext();
        // The menu is tapped only after its request has gone out, so the title bar holds the entry
        // from the reply.
        StandIn.awaitRequest("app/club/membership/maintain/get-potential-user-right-menu");
        ManageKit.clickTitleRight(list);
        // The entry is found by the "name" given in the right-menu reply; picking it raises a
        // confirm dialog, which has to be accepted before the import screen starts.
        ManageKit.clickInLatestDialog("Import contacts");
        ManageKit.confirmLatestDialog();
        return Session.openNext();
    }

    @Test
    public void pickedContactsAreSentAsPotentialCustomers() throws Exception {
        Activity a = openFromTheListMenu();
        ListView list = a.findViewById(R.id.lv_import_potential_member);
        // settle advances the main looper while it polls, so the three contacts reach the list.
        settle(() -> ManageKit.rows(list) == 3);
        // Sorted by the pinyin initial, with a header at each new letter.
        assertEquals("A|Amy|13800000003|", ManageKit.rowText(list, 0));
        assertEquals("L|李四|13800000002|", ManageKit.rowText(list, 1));

        // Position 1 is 李四 in the sorted order checked above, and this is the first pick.
        list.performItemClick(null, 1, 1);
        ((EditText) a.findViewById(R.id.et_search)).setText("zh");
        // Only 张三 matches "zh"; the earlier pick of 李四 survives the filtering, as the count of 2
        // below shows.
        assertEquals(1, ManageKit.rows(list));
        assertEquals(View.GONE, a.findViewById(R.id.ly_search).getVisibility());
        // Position 0 of the filtered list is 张三, the second pick.
        list.performItemClick(null, 0, 0);
        assertEquals(a.getString(R.string.txt_import_potential_customer_has_selected_person_count, 2),
                ((TextView) a.findViewById(R.id.tv_selected_number_of_person)).getText().toString());

        // Code 0 is a success reply, and its message "2 imported" is what the screen toasts.
        StandIn.answer(IMPORT, 0, "2 imported", null);
        a.findViewById(R.id.tv_sure_selected_person).performClick();
        // The picks travel as one form field holding a JSON array string, in pick order: 李四 first,
        // then 张三.
        JSONArray sent = new JSONArray(StandIn.awaitRequest(IMPORT).getString("potentialUserArray"));
        assertEquals(2, sent.length());
        assertEquals("李四", sent.getJSONObject(0).getString("name"));
        assertEquals("13800000001", sent.getJSONObject(1).getString("phone"));
        // A successful import closes the screen.
        settle(a::isFinishing);
        assertEquals("2 imported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingPickedOrAPickTakenBackSendsNothing() throws Exception {
        Activity a = openFromTheListMenu();
        ListView list = a.findViewById(R.id.lv_import_potential_member);
        settle(() -> ManageKit.rows(list) == 3);
        // Position 2 is 张三; clicking it twice selects and then unselects it, so nothing is picked.
        list.performItemClick(null, 2, 2);
        list.performItemClick(null, 2, 2);
        a.findViewById(R.id.tv_sure_selected_person).performClick();
        // The confirm tap is refused with a toast.
        assertEquals(a.getString(R.string.toast_import_potential_customer_please_select_contact_person), ShadowToast.getTextOfLatestToast());
        // No request went to the import path, so lastRequest gives null.
        assertEquals(null, StandIn.lastRequest(IMPORT));
    }
}
