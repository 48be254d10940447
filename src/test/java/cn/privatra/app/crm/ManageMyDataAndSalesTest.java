/*
 * Robolectric tests for two management screens: the staff's own figures and the sales records.
 * Each test scripts server replies with StandIn.answerOk or StandIn.answer, opens the screen
 * through its static redirect method and Session.openNext, and waits with settle until the UI
 * reflects the reply. It then checks both the rendered texts and the request bodies that StandIn
 * recorded. The three retry tests reach the failure page the same way: the staff list fails, and
 * settle waits for lay_empty to show.
 */
package cn.privatra.app.crm;

import static cn.privatra.app.crm.ManageKit.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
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

import java.util.Calendar;
import java.util.List;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser.RoleType;
import cn.privatra.app.crm.activity.ActivityManageQueryMyData;
import cn.privatra.app.crm.activity.ActivityManageSalesRecord;
import cn.privatra.app.crm.model.ItemSalesCardType;

/** The staff's own figures ("MyData") and the sales records ("dataquery") from the home menus. */
@RunWith(RobolectricTestRunner.class)
public class ManageMyDataAndSalesTest {
    /**
     * All three card pages of the sales screen post to this one path, so the tests tell their
     * requests apart by the cardType field rather than by path.
     */
    private static final String SALES = "app/club/coache/get-sales-record-list";

    /**
     * Every test begins with a fresh StandIn and a Membership sign-in; tests that need another
     * role pass it to the redirect method instead of signing in again.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(RoleType.Membership);
    }

    /**
     * Builds one figure row. The three values are typed Object so a test can mix plain numbers
     * with preformatted strings such as "1,200", and the rendered row reads
     * title|today|month|count|, as checked below.
     */
    private static JSONObject field(String title, Object today, Object month, Object count) throws Exception {
        return new JSONObject().put("title", title).put("color", "#FF8A00").put("today", today).put("month", month).put("count", count);
    }

    @Test
    public void myDataShowsTheFiguresAndOpensTheSourceReport() throws Exception {
        JSONArray fields = new JSONArray().put(field("New members", 1, 4, 40)).put(field("Follow-ups", 3, 20, 300))
                .put(field("Sales", "1,200", "9,800", "120,000"));
        // The reply holds one list entry whose fields become the figure rows, plus a source object
        // whose title and url feed the statistics block at the bottom.
        StandIn.answerOk("app/club/charge/getSomeMembership", new JSONObject()
                .put("list", new JSONArray().put(new JSONObject().put("fields", fields)))
                .put("source", new JSONObject().put("type", "source").put("url", "https://app.sample-fitness.example/source").put("title", "Customer sources")));
        ActivityManageQueryMyData.redirectToActivityByMemberShip(Robolectric.setupActivity(Activity.class), "My data");
        Activity a = Session.openNext();
        ViewGroup rows = a.findViewById(R.id.ly_second_part);
        // The rows are added once the reply arrives, so the test polls until all three are present
        // before reading the third.
        settle(() -> rows.getChildCount() == 3);
        assertEquals("Sales|1,200|9,800|120,000|", ManageKit.texts(rows.getChildAt(2)));
        // The membership redirect asks for its figures with type "1".
        assertEquals("1", StandIn.lastRequest("app/club/charge/getSomeMembership").getString("type"));
        assertEquals("Customer sources", ((TextView) a.findViewById(R.id.tv_sale_source_statistics_title)).getText().toString());
        // Tapping the statistics block starts a page whose intent_url extra is the url from the
        // reply's source object.
        a.findViewById(R.id.ly_sale_source_statistics).performClick();
        assertEquals("https://app.sample-fitness.example/source", Session.nextStarted().getStringExtra("intent_url"));
    }

    /**
     * Finds a pager page by the view tagged with its position rather than by child index. The
     * ViewPager's children only exist once created and need not be in position order. It returns
     * null while the page is not built yet.
     */
    private static View salesPage(Activity a, int position) {
        ViewPager pager = a.findViewById(R.id.vp_manage_sales_record);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewWithTag(position) != null) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Passes on the null from salesPage, so settle lambdas can poll before the page exists without
     * throwing.
     */
    private static ListView salesList(Activity a, int position) {
        View page = salesPage(a, position);
        return page == null ? null : (ListView) page.findViewById(R.id.lv_sales_record);
    }

    @Test
    public void salesRecordsPerCardTypeAndPerCoach() throws Exception {
        // Both staff lists are answered before opening; the coach list later fills the coach
        // filter popup.
        StandIn.answerOk("app/club/coache/getSpecialList", ManageKit.list(new JSONObject().put("id", 5).put("name", "Rita")));
        StandIn.answerOk("app/club/coache/getCoachList", ManageKit.list(new JSONObject().put("id", 21).put("name", "Coach Wu")));
        JSONObject sale = new JSONObject().put("username", "Li Lei").put("cardName", "Gold 12 months").put("actualMoney", 3600)
                .put("expires", 365).put("coachName", "Coach Wu").put("insertTime", 1700000000).put("banksure", 1);
        // The date object's onces count of 3 drives the total shown above the list, and the list
        // holds the single sale row.
        StandIn.answerOk(SALES, new JSONObject().put("date", new JSONObject().put("onces", 3).put("actualMoney", 9000))
                .put("list", new JSONArray().put(sale)));
        ActivityManageSalesRecord.redirectToActivity(Robolectric.setupActivity(Activity.class), "Sales", RoleType.Membership);
        Activity a = Session.openNext();
        // Waits until page 0 exists and its list shows the one sale.
        settle(() -> salesList(a, 0) != null && ManageKit.rows(salesList(a, 0)) == 1);
        // Membership staff see time, visit and prepaid cards, this month by default.
        assertEquals(a.getString(R.string.txt_sales_record_item_card_type_time_card) + "|" + a.getString(R.string.txt_sales_record_item_card_type_times_card)
                + "|" + a.getString(R.string.txt_sales_record_item_card_type_prepaid_card) + "|",
                ManageKit.texts(a.findViewById(R.id.lay_manage_sales_record_indicator_tabs)));
        // All three card pages load at once, each for its own card type.
        List<JSONObject> sent = ManageKit.sentTo(SALES);
        // The requests are read in the order they were sent, so this also fixes the page order:
        // page 0 is timeCard, page 1 onceCard, page 2 valueCard.
        assertEquals("timeCard|onceCard|valueCard", sent.get(0).getString("cardType") + "|"
                + sent.get(1).getString("cardType") + "|" + sent.get(2).getString("cardType"));
        // Expected time is 01:00 on the 1st of this month. Calendar.set leaves the milliseconds at
        // their current value, and dividing by 1000.0 gives seconds. The 60-second tolerance
        // absorbs the seconds and milliseconds the page kept from its own creation moment.
        Calendar month = Calendar.getInstance();
        month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 1, 0, 0);
        // 01:00 on the 1st, with the seconds of the moment the page was made.
        assertEquals(month.getTimeInMillis() / 1000.0, sent.get(0).getDouble("time"), 60.0);
        String row = ManageKit.rowText(salesList(a, 0), 0);
        // The row must start with member name and card name and contain the days text formatted
        // from expires 365; other fields are not pinned.
        assertTrue(row, row.startsWith("Li Lei|Gold 12 months|") && row.contains(a.getString(R.string.txt_sales_record_item_time_card_days, 365)));
        assertEquals(a.getString(R.string.txt_sales_record_total_card_count, 3),
                ((TextView) salesPage(a, 0).findViewById(R.id.tv_sales_record_total_count)).getText().toString());

        // Visit cards can be narrowed to one coach, from the coaches the screen loaded first.
        ((ViewGroup) a.findViewById(R.id.lay_manage_sales_record_indicator_tabs)).getChildAt(1).performClick();
        // Page 1 may only be built after its tab is selected, so the test polls for it.
        settle(() -> salesPage(a, 1) != null);
        // The first filter tab on the visit-card page is the coach filter, which starts on the
        // all-coaches label.
        TextView coachTab = (TextView) ((ViewGroup) salesPage(a, 1).findViewById(R.id.lay_sales_record_filter_tabs)).getChildAt(0);
        assertEquals(a.getString(R.string.txt_sales_record_all_coach), coachTab.getText().toString());
        coachTab.performClick();
        // The label popup is not part of the activity's views, so it is fetched as the latest
        // popup window through the application shadow.
        PopupWindow labels = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = labels.getContentView().findViewById(R.id.ly_sub_label_content);
        // Two entries: the all-coaches entry plus the single coach from getCoachList.
        assertEquals(2, items.getChildCount());
        items.getChildAt(1).performClick();
        // Picking the coach reloads the page with coachId "21", the coach's id sent as a string.
        settle(() -> "21".equals(StandIn.lastRequest(SALES).optString("coachId")));
        // The reload stays on the visit-card type, and the tab now shows the chosen coach.
        assertEquals("onceCard", StandIn.lastRequest(SALES).getString("cardType"));
        assertEquals("Coach Wu", coachTab.getText().toString());
    }

    /** Opens the role's sales records while the staff list fails, up to the retry page. */
    private static Activity openWithFailingStaffList(RoleType role) throws Exception {
        // A reply with code 1 and no data makes the staff-list load fail, with the message as its
        // text.
        StandIn.answer("app/club/coache/getSpecialList", 1, "staff list unavailable", null);
        ActivityManageSalesRecord.redirectToActivity(Robolectric.setupActivity(Activity.class), "Sales", role);
        Activity a = Session.openNext();
        settle(() -> a.findViewById(R.id.lay_empty).getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void aFailedStaffListOffersARetryAndOneCardTypeNeedsNoTabs() throws Exception {
        // Receptionists get only one card type.
        Activity a = openWithFailingStaffList(RoleType.Receptionist);
        View empty = a.findViewById(R.id.lay_empty);
        // The failed request's message is shown as a toast.
        assertEquals("staff list unavailable", ShadowToast.getTextOfLatestToast());
        // With a single card type the indicator is hidden and the page title becomes that card
        // type's name.
        assertEquals(View.GONE, a.findViewById(R.id.lay_manage_sales_record_card_type_indicator).getVisibility());
        assertEquals(a.getString(R.string.txt_sales_record_item_card_type_prepaid_card), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());

        // Both lists are answered before the retry tap, so the retry can complete.
        StandIn.answerOk("app/club/coache/getSpecialList", ManageKit.list());
        StandIn.answerOk(SALES, new JSONObject().put("list", new JSONArray()));
        empty.performClick();
        settle(() -> empty.getVisibility() == View.GONE && salesList(a, 0) != null);
        // The one page loaded after the retry is the prepaid page, which asks for valueCard.
        assertEquals("valueCard", StandIn.awaitRequest(SALES).getString("cardType"));
    }

    @Test
    public void aCoachRetriesTheMembershipListItStartsWith() throws Exception {
        Activity a = openWithFailingStaffList(RoleType.Coach);
        View empty = a.findViewById(R.id.lay_empty);

        StandIn.reset(); // the request log starts again: the retry must send the list's request
        StandIn.answerOk("app/club/coache/getSpecialList", ManageKit.list());
        StandIn.answerOk(SALES, new JSONObject().put("list", new JSONArray()));
        empty.performClick();
        // The retry must ask for the staff list again before it loads any sales page.
        assertNotNull(StandIn.awaitRequest("app/club/coache/getSpecialList"));
        settle(() -> empty.getVisibility() == View.GONE && salesList(a, 0) != null);
        assertNotNull(StandIn.awaitRequest(SALES));
    }

    @Test
    public void aDirectorsRetryAsksForTheMembershipListAgain() throws Exception {
        StandIn.answer("app/club/coache/getSpecialList", 1, "staff list unavailable", null);
        // An item parsed from an empty object opens the director's version with default card-type
        // data.
        ActivityManageSalesRecord.redirectToActivityByDirector(Robolectric.setupActivity(Activity.class), "Sales",
                ItemSalesCardType.parseItem(new JSONObject()));
        Activity a = Session.openNext();
        View empty = a.findViewById(R.id.lay_empty);
        settle(() -> empty.getVisibility() == View.VISIBLE);

        StandIn.reset(); // the request log starts again: the retry must send the lists' requests
        StandIn.answerOk("app/club/coache/getSpecialList", ManageKit.list(new JSONObject().put("id", 5).put("name", "Rita")));
        StandIn.answerOk("app/club/coache/getCoachList", ManageKit.list(new JSONObject().put("id", 21).put("name", "Coach Wu")));
        StandIn.answerOk(SALES, new JSONObject().put("list", new JSONArray()));
        empty.performClick();
        // The coach list is requested after the staff lists, so waiting for it means both
        // staff-list requests have been logged.
        StandIn.awaitRequest("app/club/coache/getCoachList");
        StringBuilder types = new StringBuilder();
        // sentTo returns the requests in the order they were sent, which the expected "0|1|"
        // relies on.
        for (JSONObject sent : ManageKit.sentTo("app/club/coache/getSpecialList")) {
            types.append(sent.getString("type")).append('|');
        }
        // The membership list (type 0) first, then the receptionists (type 1), as on opening.
        assertEquals("0|1|", types.toString());
    }
}
