/*
 * Covers the coach's session-record screens. The per-student tab lists each student with a total,
 * and tapping a row opens that student's records, which page on demand. The name search asks again
 * on every edit. Answers are queued per endpoint before the step that triggers the request, and
 * StandIn.lastRequest then shows the parameters the screen sent. Expected row texts are built from
 * the same resources and date pattern the app uses, with cells joined by '|', so the checks do not
 * depend on locale wording.
 */
package cn.privatra.app.crm;

import static cn.privatra.app.crm.ManageKit.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.club.ClubTestSupport;
import cn.privatra.app.club.activity.ActivityCoachEliminateCourseRecord;
import cn.privatra.app.common.model.ItemUser.RoleType;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.crm.activity.ActivityCoachEliminateCourseRecordInSearch;
import cn.privatra.app.crm.activity.ActivityCoachEliminateCourseWithStudentRecordList;

/** A coach's session records (home menu "PersonalTrainerSpendRecordModel"): one student's records and the name search. */
@RunWith(RobolectricTestRunner.class)
public class CoachSessionRecordsTest {
    /**
     * QUERY serves both the per-student summary and one student's records; SEARCH serves the name
     * search only.
     */
    private static final String QUERY = "app/club/coache/getClassQuery";
    private static final String SEARCH = "app/club/coache/get-personal-trainer-spend-list";

    private ActivityCoachEliminateCourseRecord records;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(RoleType.Coach);
        // The card-type request gets an empty list, so it has an answer while the records load.
        StandIn.answerOk("app/club/coache/getCardType", new JSONObject().put("list", new JSONArray()));
        // Rows carrying both shapes: the per-student summary and the single records.
        StandIn.answerOk(QUERY, new JSONObject().put("numbers", 1).put("list", new JSONArray().put(record("Li Lei", 2).put("vipId", 66).put("counts", 5))));
        // The row's vipId 66 is what the tap later sends as studentId, and counts 5 is the total
        // the student tab shows.
        ActivityCoachEliminateCourseRecord.redirectToActivity(RuntimeEnvironment.getApplication());
        records = Session.openNext();
    }

    /**
     * One record carrying the name both under vipUser and flat, the card title under onceCard,
     * times in seconds, and costs as the session count.
     */
    private static JSONObject record(String name, int costs) throws Exception {
        return new JSONObject().put("vipUser", new JSONObject().put("realname", name)).put("onceCard", new JSONObject().put("title", "PT 10"))
                .put("insertTime", 1700000000).put("costs", costs).put("realname", name).put("spendTime", 1700000000);
    }

    /**
     * A page of identical records; zero rows gives the empty list that brings up the empty page.
     */
    private static JSONObject list(int rows) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < rows; i++) {
            a.put(record("Li Lei", 2));
        }
        return new JSONObject().put("list", a);
    }

    /**
     * Expected row: name, card title, time and the eliminate-count text for 2 sessions, each
     * followed by '|'. The JSON holds seconds (1700000000), so the same instant is formatted as
     * 1700000000000L milliseconds, with the app's date pattern plus two spaces and HH:mm.
     */
    private static String recordRow(String name) {
        String time = DateUtils.formatDate(1700000000000L, RuntimeEnvironment.getApplication().getString(R.string.time_format_date) + "  HH:mm");
        return name + "|PT 10|" + time + "|" + RuntimeEnvironment.getApplication().getString(R.string.txt_coach_eliminate_course_record_eliminate_count, 2) + "|";
    }

    @Test
    public void aStudentsRowOpensTheirRecords() throws Exception {
        Fragment byStudent = null;
        // The tab whose args_position is 1 is the per-student list; the loop keeps the last match,
        // and if none matches, byStudent stays null and the next line fails.
        for (Fragment f : records.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("args_position") == 1) {
                byStudent = f;
            }
        }
        ListView students = byStudent.getView().findViewById(R.id.lv_coach_eliminate_course_record);
        settle(() -> ManageKit.rows(students) == 1);
        // The regex removes any single '|'-bounded cell containing a colon, such as a clock time,
        // so 'Name|1:2|Total|' becomes 'Name|Total|' and the check does not depend on time zone.
        assertEquals("Li Lei|" + records.getString(R.string.txt_coach_eliminate_course_record_total_count, 5) + "|", ManageKit.rowText(students, 0).replaceAll("\\|[^|]*:[^|]*\\|", "|"));

        // The answer is queued before the tap, because the tap itself sends the request.
        StandIn.answerOk(QUERY, list(10));
        students.performItemClick(null, 0, 0);
        ActivityCoachEliminateCourseWithStudentRecordList a = Session.openNext();
        ListView lv = a.findViewById(R.id.lv_receptionist_course_eliminate_record);
        settle(() -> ManageKit.rows(lv) == 10);
        JSONObject sent = StandIn.lastRequest(QUERY);
        // The student's vipId goes out as the string studentId, with type student and no coachId.
        assertEquals("66", sent.getString("studentId"));
        assertEquals("student", sent.getString("type"));
        assertFalse(sent.has("coachId"));
        assertEquals("Li Lei", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(recordRow("Li Lei"), ManageKit.rowText(lv, 0));

        StandIn.answerOk(QUERY, list(3));
        a.onLoadMore();
        settle(() -> ManageKit.rows(lv) == 13);
        // Loading more asks from offset 10, the number of rows already shown, and appends the 3
        // new rows to make 13.
        assertEquals("10", StandIn.lastRequest(QUERY).getString("start"));
    }

    @Test
    public void theSearchAsksOnEveryEditAndShowsWhenNothingMatches() throws Exception {
        // The title bar's right button opens the name search.
        ManageKit.clickTitleRight(records);
        ActivityCoachEliminateCourseRecordInSearch a = Session.openNext();
        // Advancing 200 ms without typing shows that the search sends nothing until the text
        // changes.
        Session.clock(200);
        assertNull(StandIn.lastRequest(SEARCH));

        StandIn.answerOk(SEARCH, list(1));
        ((EditText) a.findViewById(R.id.et_course_record_search)).setText("Li");
        ListView lv = a.findViewById(R.id.lv_receptionist_course_eliminate_record);
        settle(() -> ManageKit.rows(lv) == 1);
        JSONObject sent = StandIn.lastRequest(SEARCH);
        // Each edit sends the typed text as vipUserRealname with start 0, so every new query
        // begins at the first page.
        assertEquals("Li", sent.getString("vipUserRealname"));
        assertEquals("0", sent.getString("coachId"));
        assertEquals("0", sent.getString("start"));
        assertEquals(recordRow("Li Lei"), ManageKit.rowText(lv, 0));

        StandIn.answerOk(SEARCH, list(0));
        ((EditText) a.findViewById(R.id.et_course_record_search)).setText("Zhou");
        // An empty answer shows the empty page and hides the swipe list instead of leaving old
        // rows visible.
        settle(() -> a.findViewById(R.id.lay_empty_page).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.swipe_search_eliminate_course_record).getVisibility());

        a.findViewById(R.id.tv_cancel).performClick();
        assertTrue(a.isFinishing());
    }
}
