package cn.privatra.app.crm;

import static cn.privatra.app.crm.ManageKit.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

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
import cn.privatra.app.crm.activity.ActivityReceptionistEliminate;
import cn.privatra.app.crm.activity.ActivityReceptionistEliminateChooseStaff;
import cn.privatra.app.crm.activity.ActivityReceptionistEliminateResult;
import cn.privatra.app.crm.activity.ActivityReceptionistMemberDetail;
import cn.privatra.app.crm.model.ItemReceptionistMemberDetail;

/** The front desk uses a member's card: the card button of the member page, staff picking and the result. */
@RunWith(RobolectricTestRunner.class)
public class ReceptionistEliminateTest {
    /**
     * Endpoint paths serve two purposes: StandIn queues answers under them, and the tests wait for
     * or read the requests sent to them.
     */
    private static final String SEARCH = "app/club/membership/receptionist/member-search";
    private static final String COST = "app/club/membership/receptionist/agentCost";
    private static final String STAFF = "app/club/membership/receptionist/getSpecialUserList";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(RoleType.Receptionist);
    }

    /** Opens the member page of a member holding one card of the given type and taps its button. */
    private ActivityReceptionistEliminate useCard(String type) throws Exception {
        // Card times are in seconds. The card starts one day (86400 s) before now and expires 30
        // days (86400 * 30 s) after, so it is inside its use period whenever the test runs.
        long now = System.currentTimeMillis() / 1000;
        // The card has 10 counts with 2 used and a sum of 500 with 100 used. Its id 9 comes back
        // as cardId in the coach-card request, and the type is chosen by the caller.
        JSONObject card = new JSONObject().put("id", 9).put("title", "Gold").put("type", type).put("counts", 10).put("usedCounts", 2)
                .put("sumMoney", 500).put("useMoney", 100).put("startUseTime", now - 86400).put("expireTime", now + 86400 * 30);
        // The member's coachId 21 and coach name are the values the coach-card test later expects
        // to see sent and shown.
        JSONObject found = new JSONObject().put("agentConsume", 1).put("vipUserCards", new JSONArray().put(card))
                .put("vipUserInfo", new JSONObject().put("id", 11).put("userId", 2001).put("realname", "Li Lei").put("phone", "13812345678").put("cardNumber", "A0001").put("coachId", 21).put("coachName", "Coach Wu"));
        // The search answer is queued before the page opens, because the page sends its own search
        // request, which is awaited just below.
        StandIn.answerOk(SEARCH, found);
        // Starts the member page from a bare activity with the parsed member, and openNext then
        // opens the activity that call started.
        ActivityReceptionistMemberDetail.redirectToActivity(Robolectric.setupActivity(Activity.class), ItemReceptionistMemberDetail.parseItem(found));
        Activity detail = Session.openNext();
        StandIn.awaitRequest(SEARCH);
        ListView cards = detail.findViewById(R.id.lv_receptionist_member_detail_cards);
        // The card list fills only after the search answer arrives, so settle waits until exactly
        // the one card row exists before it is tapped.
        settle(() -> ManageKit.rows(cards) == 1);
        // The card's button is what starts the use screen, which is returned typed through the
        // generic openNext.
        ManageKit.row(cards, 0).findViewById(R.id.tv_member_card_item_button).performClick();
        return Session.openNext();
    }

    /**
     * All three screens share the tv_title view, so one helper reads the title text.
     */
    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_title)).getText().toString();
    }

    /**
     * A personal trainer card is used by sessions, billed to the member's own coach, and has no
     * receptionist to pick.
     */
    @Test
    public void aCoachCardSessionGoesToTheMembersCoach() throws Exception {
        ActivityReceptionistEliminate a = useCard("personalTrainerCard");
        assertEquals(a.getString(R.string.txt_receptionist_eliminate_detail_title_coach_card), title(a));
        EditText amount = a.findViewById(R.id.et_receptionist_eliminate_detail_amount_coach_card);
        // The session amount starts at 1, so the add tap below makes it 2, which is the costs
        // value checked in the request.
        assertEquals("1", amount.getText().toString());
        assertEquals("Coach Wu", ((TextView) a.findViewById(R.id.tv_receptionist_eliminate_detail_coach)).getText().toString());
        // Only the prepaid screen shows the receptionist picker; the third test opens it from
        // there.
        assertEquals(View.GONE, a.findViewById(R.id.lay_receptionist_eliminate_detail_receptionist).getVisibility());

        a.findViewById(R.id.iv_receptionist_eliminate_detail_amount_coach_card_add).performClick();
        ((EditText) a.findViewById(R.id.et_receptionist_eliminate_detail_remark)).setText("evening class");
        // A success answer with no data is queued before confirm, so the request has something to
        // receive.
        StandIn.answerOk(COST, null);
        a.findViewById(R.id.tv_receptionist_eliminate_detail_confirm).performClick();
        JSONObject sent = StandIn.awaitRequest(COST);
        // A personalTrainerCard is sent as cardType 2, while storeCard is sent as 3 in the third
        // test. With no receptionist picked, the receptionist id goes out as 0.
        assertEquals("2", sent.getString("cardType"));
        assertEquals("9", sent.getString("cardId"));
        assertEquals("2", sent.getString("costs"));
        assertEquals("21", sent.getString("coachId"));
        assertEquals("0", sent.getString("rcepteionId"));
        assertEquals("evening class", sent.getString("remark"));
        // After a successful send the use screen finishes, and the result screen is the next
        // started activity.
        assertTrue(a.isFinishing());

        ActivityReceptionistEliminateResult result = Session.openNext();
        // The expected title is the success string formatted with the coach-card type name.
        String done = result.getString(R.string.txt_receptionist_eliminate_result_success, result.getString(R.string.txt_receptionist_eliminate_result_type_coach_card));
        assertEquals(done, title(result));
        assertEquals("2", ((TextView) result.findViewById(R.id.tv_receptionist_eliminate_result_amount)).getText().toString());
        assertEquals("Coach Wu", ((TextView) result.findViewById(R.id.tv_receptionist_eliminate_result_coach)).getText().toString());
        assertEquals("evening class", ((TextView) result.findViewById(R.id.tv_receptionist_eliminate_result_remark)).getText().toString());
        // The success button closes the result screen.
        result.findViewById(R.id.tv_receptionist_eliminate_result_success_btn).performClick();
        assertTrue(result.isFinishing());
    }

    /**
     * German formatting uses a comma as its decimal mark. The test checks that the typed 50.5
     * still leaves as "50.5" rather than a comma form.
     */
    @Test
    public void aPrepaidAmountWithDecimalsIsSentOnACommaDecimalDevice() throws Exception {
        // The default locale is process-wide, so it is saved here and restored in finally;
        // otherwise later tests would run under German formatting.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ActivityReceptionistEliminate a = useCard("storeCard");
            ((EditText) a.findViewById(R.id.et_receptionist_eliminate_detail_amount_prepaid_card)).setText("50.5");
            StandIn.answerOk(COST, null);
            a.findViewById(R.id.tv_receptionist_eliminate_detail_confirm).performClick();
            assertEquals("50.5", StandIn.awaitRequest(COST).getString("costsValue"));
        } finally {
            Locale.setDefault(device);
        }
    }

    /**
     * Covers four steps on a stored-value card: the empty-amount check, picking a receptionist by
     * search, a refused payment with its retry screen, and clearing the pick again.
     */
    @Test
    public void aPrepaidPaymentNamesItsStaffAndARefusalCanBeRetried() throws Exception {
        ActivityReceptionistEliminate a = useCard("storeCard");
        assertEquals(a.getString(R.string.txt_receptionist_eliminate_detail_title_prepaid_card), title(a));
        // Confirming with an empty amount only shows a toast that names the amount field.
        a.findViewById(R.id.tv_receptionist_eliminate_detail_confirm).performClick();
        assertEquals(a.getString(R.string.toast_receptionist_eliminate_detail_confirm_empty, a.getString(R.string.txt_receptionist_eliminate_detail_amount_prepaid_card)),
                ShadowToast.getTextOfLatestToast());

        // Pick the receptionist on the staff screen, searching by name.
        JSONArray staff = new JSONArray().put(new JSONObject().put("id", 5).put("userId", 3005).put("nickname", "Wang Fang"))
                .put(new JSONObject().put("id", 6).put("userId", 3006).put("nickname", "Zhao Min"));
        // The staff answer is queued before the tap, because opening the chooser sends the
        // staff-list request.
        StandIn.answerOk(STAFF, new JSONObject().put("list", staff));
        a.findViewById(R.id.lay_receptionist_eliminate_detail_receptionist).performClick();
        // nextStarted returns the intent without opening it, and the intent is kept as pick so
        // receiveResult can match it later.
        Intent pick = Session.nextStarted();
        ActivityReceptionistEliminateChooseStaff choose = Session.open(pick);
        // The receptionist chooser asks for staff type 1.
        assertEquals("1", StandIn.awaitRequest(STAFF).getString("type"));
        String typeName = choose.getString(R.string.txt_receptionist_eliminate_choose_staff_type_receptionist);
        assertEquals(choose.getString(R.string.txt_receptionist_eliminate_choose_staff_title, typeName), title(choose));
        // On the first visit no receptionist has been chosen, so the "no receptionist" entry stays
        // hidden. On the later visit, made after a pick, it is shown.
        assertEquals(View.GONE, choose.findViewById(R.id.tv_receptionist_eliminate_choose_staff_none).getVisibility());
        ViewGroup tags = choose.findViewById(R.id.lay_receptionist_eliminate_choose_staff_staffs);
        // One tag view is built for each of the two staff entries.
        settle(() -> tags.getChildCount() == 2);
        // This answer is queued before the typing, because typing into the search box sends a new
        // staff request that carries the name. That answer narrows the tags to one.
        StandIn.answerOk(STAFF, new JSONObject().put("list", new JSONArray().put(staff.get(0))));
        ((EditText) choose.findViewById(R.id.et_receptionist_eliminate_choose_staff_search)).setText("Wang");
        settle(() -> tags.getChildCount() == 1);
        // settle has already waited for the narrowed list, so lastRequest is enough to read the
        // name that was sent.
        assertEquals("Wang", StandIn.lastRequest(STAFF).getString("name"));
        tags.getChildAt(0).performClick();
        assertTrue(choose.isFinishing());
        // Robolectric does not deliver activity results by itself, so the chooser's result code
        // and intent are handed to the use screen along with the original intent.
        shadowOf(a).receiveResult(pick, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        assertEquals("Wang Fang", ((TextView) a.findViewById(R.id.tv_receptionist_eliminate_detail_receptionist)).getText().toString());

        ((EditText) a.findViewById(R.id.et_receptionist_eliminate_detail_amount_prepaid_card)).setText("50.5");
        // A non-zero code (4) with a message plays a refusal. The request is still sent, and the
        // result screen shows a failure.
        StandIn.answer(COST, 4, "Balance too low", null);
        a.findViewById(R.id.tv_receptionist_eliminate_detail_confirm).performClick();
        JSONObject sent = StandIn.awaitRequest(COST);
        assertEquals("3", sent.getString("cardType"));
        assertEquals("50.5", sent.getString("costsValue"));
        // The receptionist id sent is the staff entry's id 5, not its userId 3005. coachId is 0 on
        // a stored-value card.
        assertEquals("5", sent.getString("rcepteionId"));
        assertEquals("0", sent.getString("coachId"));

        // The result screen opens even after a refusal; its title uses the fail string with the
        // card type.
        ActivityReceptionistEliminateResult result = Session.openNext();
        String type = result.getString(R.string.txt_receptionist_eliminate_result_type_prepaid_card);
        assertEquals(result.getString(R.string.txt_receptionist_eliminate_result_fail, type), title(result));
        assertEquals("Balance too low", ((TextView) result.findViewById(R.id.tv_receptionist_eliminate_result_fail_message)).getText().toString());
        TextView retry = result.findViewById(R.id.tv_receptionist_eliminate_result_fail_btn);
        assertEquals(result.getString(R.string.txt_receptionist_eliminate_result_fail_confirm, type), retry.getText().toString());
        // Retry opens a new use screen that already holds the amount 50.5 and the picked
        // receptionist.
        retry.performClick();
        ActivityReceptionistEliminate again = Session.openNext();
        assertEquals("50.5", ((EditText) again.findViewById(R.id.et_receptionist_eliminate_detail_amount_prepaid_card)).getText().toString());
        assertEquals("Wang Fang", ((TextView) again.findViewById(R.id.tv_receptionist_eliminate_detail_receptionist)).getText().toString());

        // Choosing "no receptionist" clears the choice again.
        StandIn.answerOk(STAFF, new JSONObject().put("list", staff));
        // The chooser is opened again from the retried screen, which now has a pick.
        again.findViewById(R.id.lay_receptionist_eliminate_detail_receptionist).performClick();
        pick = Session.nextStarted();
        choose = Session.open(pick);
        TextView none = choose.findViewById(R.id.tv_receptionist_eliminate_choose_staff_none);
        assertEquals(choose.getString(R.string.txt_receptionist_eliminate_choose_staff_not_choose, typeName), none.getText().toString());
        // Tapping the "no receptionist" entry closes the chooser with a result that clears the
        // pick, so the label falls back to its hint text.
        none.performClick();
        shadowOf(again).receiveResult(pick, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        assertEquals(again.getString(R.string.hint_receptionist_eliminate_detail_choose_staff),
                ((TextView) again.findViewById(R.id.tv_receptionist_eliminate_detail_receptionist)).getText().toString());
    }
}
