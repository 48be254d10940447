/*
 * Tests the front desk screens: finding a member by scanned code or typed phone, charging an
 * amount from a scanned card and viewing those payments, and paging the session records. setUp
 * grants the camera permission the scan screens use, and opens a plain activity as the starting
 * point for every redirect. Every flow scripts StandIn replies first, acts on the views, and then
 * checks toasts, started activities and the recorded request fields.
 */
package cn.privatra.app.crm;

import static cn.privatra.app.crm.ManageKit.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.club.ClubTestSupport;
import cn.privatra.app.common.model.ItemUser.RoleType;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.crm.activity.ActivityReceptionistChargeMoney;
import cn.privatra.app.crm.activity.ActivityReceptionistChargeMoneyRecord;
import cn.privatra.app.crm.activity.ActivityReceptionistChargeMoneyScan;
import cn.privatra.app.crm.activity.ActivityReceptionistCourseEliminateRecord;
import cn.privatra.app.crm.activity.ActivityReceptionistMemberDetail;
import cn.privatra.app.crm.activity.ActivityReceptionistMemberScan;

/** The front desk's home menus: member search ("memberSearch"), card payments ("valueCardCash"), session records ("consumeRecords"). */
@RunWith(RobolectricTestRunner.class)
public class ReceptionistDeskTest {
    private static final String SEARCH = "app/club/membership/receptionist/member-search";
    private static final String BANK = "app/club/membership/receptionist/receptionist-bank";
    private static final String BANK_RECORDS = "app/club/membership/receptionist/receptionist-bank-record-list";
    private static final String SESSIONS = "app/club/membership/receptionist/receptionist-course-spend-list";

    private Activity home;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(RoleType.Receptionist);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Wraps rows in a reply of the form {"list": [...]}; with no arguments it gives the empty list
     * used for the empty-refresh case.
     */
    private static JSONObject list(JSONObject... rows) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject r : rows) {
            array.put(r);
        }
        return new JSONObject().put("list", array);
    }

    @Test
    public void aScannedMemberCodeOrATypedPhoneFindsTheMember() throws Exception {
        ActivityReceptionistMemberScan.redirectToActivity(home, "Members");
        ActivityReceptionistMemberScan scan = Session.openNext();
        assertEquals("Members", ((TextView) scan.findViewById(R.id.tv_title)).getText().toString());

        StandIn.answer(SEARCH, 2, "No such member", null);
        // The search sends the phone number carried inside the scanned text, as the next assert
        // checks.
        ClubTestSupport.scan(scan, "https://app.sample-fitness.example/vip?authCode=x1&i=#{-[13812345678(vip)]}");
        assertEquals("13812345678", StandIn.awaitRequest(SEARCH).getString("phone"));
        // A failed search only shows the server message and opens no detail page.
        assertEquals("No such member", ShadowToast.getTextOfLatestToast());
        assertNull(Session.nextStarted());

        TextView search = scan.findViewById(R.id.tv_receptionist_member_scan_bottom_confirm);
        // An empty phone field gives a toast.
        search.performClick();
        assertEquals(scan.getString(R.string.toast_receptionist_member_scan_empty), ShadowToast.getTextOfLatestToast());
        StandIn.answerOk(SEARCH, new JSONObject().put("vipUserInfo", new JSONObject().put("id", 11).put("realname", "Li Lei")
                .put("phone", "13900000000").put("cardNumber", "A0001")));
        ((EditText) scan.findViewById(R.id.et_receptionist_member_scan_bottom)).setText("13900000000");
        search.performClick();
        // The typed phone is sent as the search phone.
        settle(() -> "13900000000".equals(StandIn.lastRequest(SEARCH).getString("phone")));
        // A one-element array lets the lambda store the started intent, since a lambda can only
        // capture effectively final locals.
        Intent[] detail = new Intent[1];
        settle(() -> (detail[0] = Session.nextStarted()) != null);
        assertEquals(ActivityReceptionistMemberDetail.class.getName(), detail[0].getComponent().getClassName());
    }

    @Test
    public void anAmountIsChargedFromTheScannedCardAndShowsInTheRecords() throws Exception {
        ActivityReceptionistChargeMoney.redirectToActivity(home);
        ActivityReceptionistChargeMoney a = Session.openNext();
        View confirm = a.findViewById(R.id.tv_receptionist_charge_money_confirm);
        // Confirm stays disabled until the amount and remark are filled in.
        assertFalse(confirm.isEnabled());
        EditText amount = a.findViewById(R.id.et_receptionist_charge_money_amount);
        amount.setText("120.5");
        ((EditText) a.findViewById(R.id.et_receptionist_charge_money_remark)).setText("towels");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        // Confirming clears the amount field and opens the scan screen for that amount.
        assertEquals("", amount.getText().toString());

        ActivityReceptionistChargeMoneyScan scan = Session.openNext();
        // The scan tip shows the amount as typed, "120.5".
        assertEquals(scan.getString(R.string.txt_receptionist_charge_money_scan_subtitle, "120.5"),
                ((TextView) scan.findViewById(R.id.tv_scan_tip)).getText().toString());
        // Code 3 makes the charge fail; the toast shows the message and the scan screen stays open
        // for another scan.
        StandIn.answer(BANK, 3, "Card frozen", null);
        ClubTestSupport.scan(scan, "member-card:A0001");
        StandIn.awaitRequest(BANK);
        assertEquals("Card frozen", ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());

        StandIn.answerOk(BANK, new JSONObject().put("userInfo", new JSONObject().put("name", "Li Lei"))
                .put("payInfo", new JSONObject().put("successMoney", 100).put("lacksMoney", 20.5))
                .put("list", new JSONArray().put(new JSONObject().put("title", "Gold").put("spendMoney", 100).put("overMoney", 0))));
        ClubTestSupport.scan(scan, "member-card:A0001");
        JSONObject sent = StandIn.awaitRequest(BANK);
        // The scanned text goes out unchanged as qrcode, the amount as the typed string, and the
        // remark as entered.
        assertEquals("member-card:A0001", sent.getString("qrcode"));
        assertEquals("120.5", sent.getString("payMoney"));
        assertEquals("towels", sent.getString("remark"));
        Dialog result = ShadowDialog.getLatestDialog();
        // The result dialog's texts are joined into one string. The expected lines are separated
        // by newlines and show 100 as "100" and 20.5 as "20.5".
        String shown = ManageKit.texts(result.getWindow().getDecorView());
        assertTrue(shown, shown.contains(scan.getString(R.string.txt_receptionist_charge_money_scan_result_member, "Li Lei") + "\n"
                + scan.getString(R.string.txt_receptionist_charge_money_scan_result_paid, "100") + "\n"
                + scan.getString(R.string.txt_receptionist_charge_money_scan_result_lacks, "20.5") + "\n"
                + scan.getString(R.string.txt_receptionist_charge_money_scan_result_card, "Gold", "100", "0")));
        result.findViewById(R.id.tv_dialog_confirm).performClick();
        // Confirming the result closes the scan screen.
        assertTrue(scan.isFinishing());

        // The title button opens the records.
        StandIn.answerOk(BANK_RECORDS, list(new JSONObject().put("name", "Li Lei").put("payMoney", 100).put("payTime", 1700000000)
                .put("payMethod", "Gold").put("remark", "towels")));
        // The right title button of the charge screen opens its records.
        ManageKit.clickTitleRight(a);
        ActivityReceptionistChargeMoneyRecord records = Session.openNext();
        ListView lv = records.findViewById(R.id.foot_lv_receive_money_record);
        settle(() -> ManageKit.rows(lv) == 1);
        // The first records page is requested with start "0".
        assertEquals("0", StandIn.lastRequest(BANK_RECORDS).getString("start"));
        // payTime is in seconds; the expected date multiplies it by 1000 before formatting.
        assertEquals("Li Lei|100|" + records.getString(R.string.txt_receptionist_charge_money_record_item_date, DateUtils.formatDate(1700000000000L, "yyyy-MM-dd HH:mm"))
                + "|" + records.getString(R.string.txt_receptionist_charge_money_record_item_way, "Gold")
                + "|" + records.getString(R.string.txt_receptionist_charge_money_record_item_remark, "towels") + "|", ManageKit.rowText(lv, 0));
        // With one row loaded, the next request asks with start "1". The same stubbed reply adds a
        // second row.
        records.onLoadMore();
        settle(() -> "1".equals(StandIn.lastRequest(BANK_RECORDS).optString("start")));
        settle(() -> ManageKit.rows(lv) == 2);
    }

    @Test
    public void sessionRecordsPageOnAndEmptyListsShowTheEmptyPage() throws Exception {
        JSONObject row = new JSONObject().put("coachName", "Coach Wu").put("spendTime", 1700000000).put("userName", "Li Lei").put("cardTitle", "PT 10");
        // A full page of 20 identical rows, so the next load-more starts at 20.
        JSONObject[] page = new JSONObject[20];
        java.util.Arrays.fill(page, row);
        StandIn.answerOk(SESSIONS, list(page));
        // Opened with null as its second argument.
        ActivityReceptionistCourseEliminateRecord.redirectToActivity(home, null);
        ActivityReceptionistCourseEliminateRecord a = Session.openNext();
        assertEquals(a.getString(R.string.txt_receptionist_course_eliminate_record_title), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        ListView lv = a.findViewById(R.id.foot_lv_receptionist_course_eliminate_record);
        settle(() -> ManageKit.rows(lv) == 20);
        assertEquals(a.getString(R.string.txt_receptionist_course_eliminate_record_success, "Coach Wu") + "|"
                + a.getString(R.string.txt_receptionist_course_eliminate_record_date, DateUtils.formatDate(1700000000000L, "yyyy-MM-dd HH:mm")) + "|"
                + a.getString(R.string.txt_receptionist_course_eliminate_record_member_name, "Li Lei") + "|"
                + a.getString(R.string.txt_receptionist_course_eliminate_record_card_name, "PT 10") + "|", ManageKit.rowText(lv, 0));

        StandIn.answerOk(SESSIONS, list(row));
        // The load-more request's start is "20", the number of rows already shown, and its one row
        // brings the list to 21.
        a.onLoadMore();
        settle(() -> ManageKit.rows(lv) == 21);
        assertEquals("20", StandIn.lastRequest(SESSIONS).getString("start"));

        // A refresh that finds nothing shows the empty page; a failed one keeps it.
        StandIn.answerOk(SESSIONS, list());
        // An empty reply shows the empty page and hides the swipe layout.
        a.onRefresh();
        settle(() -> a.findViewById(R.id.lay_empty_page).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.swipe_receptionist_course_eliminate_record).getVisibility());
        StandIn.answer(SESSIONS, 2, "Try later", null);
        Session.clock(1600);
        a.onRefresh();
        // The failed refresh shows the generic failure toast, not the server message, and the
        // empty page stays visible.
        settle(() -> a.getString(R.string.toast_data_load_get_data_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_empty_page).getVisibility());
    }
}
