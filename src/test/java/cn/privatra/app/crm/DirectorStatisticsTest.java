/*
 * Checks the director's whole-club statistics screen and the record lists reached from its header
 * counts, driven by answers set on StandIn. The statistics answer is a JSON array of groups, and
 * each group is an array of rows. Group 0 is shown under the 'sell' header, group 1 under
 * 'eliminate', and each row's title, today, week, month and count appear in its text. A change of
 * day goes through onDateSet and is sent under 'time' as that day's start in seconds. The record
 * lists share one activity, where the DirectorLookMemberType picks the request path, what each row
 * shows and whether a click opens a member.
 */
package cn.privatra.app.crm;

import static cn.privatra.app.crm.ManageKit.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.Calendar;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.club.ClubTestSupport;
import cn.privatra.app.common.model.ItemUser.RoleType;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.crm.activity.ActivityDirectorAllStoreStatistics;
import cn.privatra.app.crm.activity.ActivityDirectorQueryStatisticsRecord;
import cn.privatra.app.crm.activity.ActivityManageMemberDetail;
import cn.privatra.app.crm.model.ItemMemberListRelatedType.DirectorLookMemberType;

/** The director's club statistics (home menu "statistics") and the header counts' record lists. */
@RunWith(RobolectricTestRunner.class)
public class DirectorStatisticsTest {
    private static final String STATISTICS = "app/club/charge/getStatistics";

    /**
     * A plain activity built fresh in setUp, used only as the context the redirect helpers start
     * from.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(RoleType.Director);
        home = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Builds one group with rows Row0, Row1 and so on. Each row's today equals its index, so the
     * third row reads 'Row2|2|10.5|20|300' and rows can be told apart. The colour is not part of
     * the shown text.
     */
    private static JSONArray group(int rows) throws Exception {
        JSONArray g = new JSONArray();
        for (int i = 0; i < rows; i++) {
            g.put(new JSONObject().put("title", "Row" + i).put("color", "#FF8A00").put("today", i).put("week", 10.5).put("month", 20).put("count", 300));
        }
        return g;
    }

    /**
     * Opens with the title 'Statistics'; the caller must set the STATISTICS answer first, since
     * opening loads it.
     */
    private ActivityDirectorAllStoreStatistics openStatistics() throws Exception {
        ActivityDirectorAllStoreStatistics.redirectToActivity(home, "Statistics");
        return Session.openNext();
    }

    @Test
    public void statisticsShowPerGroupRowsExpandLongGroupsAndFollowTheChosenDay() throws Exception {
        // Two groups, of seven rows and one row, give two list items.
        StandIn.answerOk(STATISTICS, new JSONArray().put(group(7)).put(group(1)));
        ActivityDirectorAllStoreStatistics a = openStatistics();
        ListView lv = a.findViewById(R.id.foot_lv_all_store_statistics);
        settle(() -> ManageKit.rows(lv) == 2);
        assertEquals("Statistics", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        // With no day chosen, the screen shows today inside txt_current_date and sends today's
        // start divided by 1000.
        String today = DateUtils.formatDate(System.currentTimeMillis(), a.getString(R.string.time_format_date));
        assertEquals(a.getString(R.string.txt_current_date, today), ((TextView) a.findViewById(R.id.tv_date)).getText().toString());
        assertEquals(String.valueOf(DateUtils.getTodayStartTimeMillis() / 1000), StandIn.lastRequest(STATISTICS).getString("time"));

        // List item 0 is group 0, under the sell header.
        View sell = ManageKit.row(lv, 0);
        String shown = ManageKit.texts(sell);
        assertTrue(shown, shown.startsWith(a.getString(R.string.txt_director_all_store_statistics_sell) + "|"));
        // Of the seven rows only Row0 to Row5 show at first, so a group is cut to six rows and
        // Row6 stays hidden.
        assertTrue(shown, shown.contains("|Row5|5|10.5|20|300|") && !shown.contains("Row6"));
        assertEquals(a.getString(R.string.txt_director_all_store_statistics_eliminate), ((TextView) ManageKit.row(lv, 1).findViewById(R.id.tv_header_name)).getText().toString());
        ViewGroup rows = sell.findViewById(R.id.ly_each_record);
        // The expand control sits in the last child of ly_each_record; after the click, Row6 is
        // part of item 0's text.
        rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.iv_expand).performClick();
        assertTrue(ManageKit.texts(ManageKit.row(lv, 0)).contains("|Row6|6|"));

        // Yesterday: the day is sent and shown without "today".
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // The one-row answer is set before onDateSet, because the date change sends its request at
        // once.
        StandIn.answerOk(STATISTICS, new JSONArray().put(group(1)));
        a.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Yesterday's start is today's start less 86400000 ms, one day; it is sent as that value
        // divided by 1000.
        long start = DateUtils.getTodayStartTimeMillis() - 86400000L;
        // Both parts are waited for: the request alone could pass while the old two-item list is
        // still shown.
        settle(() -> String.valueOf(start / 1000).equals(StandIn.lastRequest(STATISTICS).getString("time")) && ManageKit.rows(lv) == 1);
        // A past day is shown as the plain formatted date, not wrapped in txt_current_date.
        assertEquals(DateUtils.formatDate(start, a.getString(R.string.time_format_date)), ((TextView) a.findViewById(R.id.tv_date)).getText().toString());
        // For a day other than today, each row also shows its date as MM-dd between '|' marks.
        assertTrue(ManageKit.texts(ManageKit.row(lv, 0)).contains("|" + DateUtils.formatDate(start, "MM-dd") + "|"));
    }

    @Test
    public void theCachedDayShowsWhenTheServerRefusesAndAnEmptyDaySaysSo() throws Exception {
        // The first visit is answered with rows Row0 and Row1, and that result is what the second
        // visit must fall back on.
        StandIn.answerOk(STATISTICS, new JSONArray().put(group(2)));
        ActivityDirectorAllStoreStatistics first = openStatistics();
        settle(() -> ManageKit.rows(first.findViewById(R.id.foot_lv_all_store_statistics)) == 1);
        Session.clock(200);

        StandIn.answer(STATISTICS, 2, "Statistics closed", null);
        // The second visit's request is refused, so the screen can only fill its list from the
        // first visit's day.
        ActivityDirectorAllStoreStatistics again = openStatistics();
        ListView lv = again.findViewById(R.id.foot_lv_all_store_statistics);
        settle(() -> "Statistics closed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ManageKit.rows(lv));
        // Row1 comes from the first visit's answer, so its presence shows the kept day is on
        // screen.
        assertTrue(ManageKit.rowText(lv, 0).contains("|Row1|1|"));

        // An empty array counts as an empty day, showing ly_empty with txt_data_loaded_empty_data.
        StandIn.answerOk(STATISTICS, new JSONArray());
        again.onRefresh();
        settle(() -> again.findViewById(R.id.ly_empty).getVisibility() == View.VISIBLE);
        assertEquals(again.getString(R.string.txt_data_loaded_empty_data), ((TextView) again.findViewById(R.id.tv_loading_status)).getText().toString());
    }

    @Test
    public void aRefusedPullToRefreshStopsTheSpinnerAndKeepsTheServersMessage() throws Exception {
        StandIn.answerOk(STATISTICS, new JSONArray().put(group(1)));
        ActivityDirectorAllStoreStatistics a = openStatistics();
        settle(() -> ManageKit.rows(a.findViewById(R.id.foot_lv_all_store_statistics)) == 1);

        StandIn.answer(STATISTICS, 2, "Statistics closed", null);
        // This screen's swipe layout has its own id, unlike the staff lists' swipe_refresh.
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh_all_store_statistics);
        swipe.setRefreshing(true);
        a.onRefresh();
        settle(() -> ShadowToast.showedToast("Statistics closed"));
        Session.clock(2000);
        assertFalse("the spinner still turns", swipe.isRefreshing());
        assertEquals("Statistics closed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Wraps the given rows in {"list": [...]}, sets that answer before opening the record screen
     * of this type, and waits until the list holds exactly rows.length rows. It also checks that
     * the first page is asked for from start '0'.
     */
    private ActivityDirectorQueryStatisticsRecord openRecords(String path, DirectorLookMemberType type, JSONObject... rows) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject r : rows) {
            list.put(r);
        }
        StandIn.answerOk(path, new JSONObject().put("list", list));
        ActivityDirectorQueryStatisticsRecord.redirectToActivity(home, "Records", type);
        ActivityDirectorQueryStatisticsRecord a = Session.openNext();
        settle(() -> ManageKit.rows(a.findViewById(R.id.foot_lv_director_query_statistics_record)) == rows.length);
        assertEquals("0", StandIn.lastRequest(path).getString("start"));
        return a;
    }

    @Test
    public void newMembersOpenTheirDetailsAndPageOn() throws Exception {
        // New members of the day are read from this path.
        String path = "app/club/coache/get-vip-user-list";
        ActivityDirectorQueryStatisticsRecord a = openRecords(path, DirectorLookMemberType.NewIncreaseMember,
                new JSONObject().put("vipUserId", 77).put("name", "Li Lei").put("membershipName", "Sales Ma").put("isBindMembership", 1),
                new JSONObject().put("vipUserId", 78).put("name", "Han Mei").put("membershipName", "Sales Ma"));
        ListView lv = a.findViewById(R.id.foot_lv_director_query_statistics_record);
        assertEquals("Records", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        // With isBindMembership 1, the row shows the membership name inside its format string.
        assertEquals("Li Lei|" + a.getString(R.string.txt_director_query_statistics_record_membership_name, "Sales Ma") + "|", ManageKit.rowText(lv, 0));
        // Han Mei's entry has a membershipName but no isBindMembership, and her row shows the
        // 'empty' text, so a name alone is not shown.
        assertEquals("Han Mei|" + a.getString(R.string.txt_director_query_statistics_record_membership_name_empty) + "|", ManageKit.rowText(lv, 1));

        // A new-member row opens the member detail, passing vipUserId 77 as intent_user_id.
        lv.performItemClick(null, 0, 0);
        Intent detail = Session.nextStarted();
        assertEquals(ActivityManageMemberDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(77, detail.getIntExtra("intent_user_id", 0));

        // The next page is answered with one more member.
        StandIn.answerOk(path, new JSONObject().put("list", new JSONArray().put(new JSONObject().put("vipUserId", 79).put("name", "Lucy"))));
        a.onLoadMore();
        settle(() -> ManageKit.rows(lv) == 3);
        // The second page starts at '2', the number of rows already loaded, and afterwards the
        // list holds 3 rows.
        assertEquals("2", StandIn.lastRequest(path).getString("start"));
    }

    @Test
    public void sessionAndVisitRecordsShowTheirOwnFields() throws Exception {
        // Session-use records come from a different path and show coach, member, time and use
        // count.
        ActivityDirectorQueryStatisticsRecord sessions = openRecords("app/club/coache/get-personal-trainerspend-manage-list",
                DirectorLookMemberType.PersonalTrainingEliminateLesson,
                new JSONObject().put("coachName", "Coach Wu").put("vipUserName", "Li Lei").put("spendTime", 1700000000).put("costs", 2),
                new JSONObject().put("vipUserName", "Han Mei").put("costs", 1));
        ListView lv = sessions.findViewById(R.id.foot_lv_director_query_statistics_record);
        // spendTime 1700000000 is in seconds and is shown as 1700000000000 ms, formatted as the
        // date followed by ' HH:mm'.
        String time = DateUtils.formatDate(1700000000000L, sessions.getString(R.string.time_format_date) + " HH:mm");
        assertEquals("Coach Wu|" + sessions.getString(R.string.txt_director_query_statistics_record_eliminate_course_member_and_time, "Li Lei", time) + "|"
                + sessions.getString(R.string.txt_director_query_statistics_record_use_times, 2) + "|", ManageKit.rowText(lv, 0));
        // A record with no coachName starts with the coach_name_empty text instead.
        assertTrue(ManageKit.rowText(lv, 1).startsWith(sessions.getString(R.string.txt_director_query_statistics_record_coach_name_empty) + "|"));
        lv.performItemClick(null, 0, 0);
        // Session-use rows open nothing when clicked.
        assertNull(Session.nextStarted());

        // Today's visits come from the admission-record path; this entry carries no entry time.
        ActivityDirectorQueryStatisticsRecord visits = openRecords("app/club/coache/get-admission-record", DirectorLookMemberType.MemberComeToday,
                new JSONObject().put("vipUserId", 80).put("name", "Lucy"));
        ListView visitList = visits.findViewById(R.id.foot_lv_director_query_statistics_record);
        // A missing entry time is shown as no_entry_time placed inside the entry_time format.
        assertEquals("Lucy|" + visits.getString(R.string.txt_director_query_statistics_record_entry_time,
                visits.getString(R.string.txt_director_query_statistics_record_no_entry_time)) + "|", ManageKit.rowText(visitList, 0));

        // A refused refresh keeps the rows and says why.
        StandIn.answer("app/club/coache/get-admission-record", 2, "Not allowed", null);
        visits.onRefresh();
        settle(() -> "Not allowed".equals(ShadowToast.getTextOfLatestToast()));
        // The one row already loaded is kept after the refusal.
        assertEquals(1, ManageKit.rows(visitList));
    }
}
