/*
 * Exercises the my-plan screen and the system-plan picker under Robolectric. record builds a plan
 * record the way get-records answers it, and systemPlan builds a plan the way get-system-list
 * answers it. The tests register these answers, open the screens and wait until both the settings
 * and the rows have arrived. They then tap rows, menus and weekday buttons and check shown text,
 * toasts, logged request fields, and the reminder service started when the screen pauses. Settings
 * and records come by separate requests in no fixed order, so every wait checks both.
 */
package cn.privatra.app.plan;

import static cn.privatra.app.plan.PlanData.settle;
import static cn.privatra.app.plan.PlanData.text;
import static cn.privatra.app.plan.PlanData.titleRight;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.order.service.ServiceGroupCourseRemind;
import cn.privatra.app.plan.activity.ActivityMyPlan;
import cn.privatra.app.plan.activity.ActivitySystemPlan;

/** My plans (reminder settings, the current plan, removing) and adding one of the system's plans. */
@RunWith(RobolectricTestRunner.class)
public class MyPlanTest {
    /**
     * Application context, used to start the my-plan screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every test starts StandIn and then signs in with the membership role.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.Membership);
    }

    /**
     * Plan ids are record ids plus 100, so an assertion can tell which of the two a request sent.
     * completedDays 3 of totalDays 30 shows as "DAY 3/30", and current 1 marks the current plan.
     */
    private static JSONObject record(int id, int type, String title, int current) throws Exception {
        return new JSONObject().put("id", id).put("planId", 100 + id).put("type", type).put("title", title)
                .put("url", "http://app.sample-fitness.example/plan/" + id).put("icon", "").put("completedDays", 3)
                .put("totalDays", 30).put("difficulty", 1).put("current", current);
    }

    /**
     * subTitle is the title plus " fast", the text a subscribe sends as content. subscribed 1
     * makes the row offer start and hide its add button, and totalDays 21 shows as "DAY 21".
     */
    private static JSONObject systemPlan(int id, String title, int subscribed) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("subTitle", title + " fast").put("type", 2)
                .put("icon", "").put("url", "http://app.sample-fitness.example/plan/" + id).put("totalDays", 21)
                .put("subscribed", subscribed).put("difficulty", 3).put("tags", new JSONArray().put("hot"));
    }

    @Test
    public void myPlansShowSettingsSwitchTheCurrentPlanRemoveOneAndSaveSettingsOnLeaving() throws Exception {
        // Reminders are on at 7:05 on days 1 and 7, and the save on pause sends these values with
        // the weekday taps applied.
        StandIn.answerOk("app/plans/get-setting", new JSONObject().put("setting",
                new JSONObject().put("enabled", 1).put("time", "7:05").put("days", new JSONArray().put(1).put(7))));
        // Cut, record 5, is current and Old, record 6, is not; with the footer the list has three
        // rows.
        StandIn.answerOk("app/plans/get-records", new JSONObject().put("planRecordsData",
                new JSONArray().put(record(5, 2, "Cut", 1)).put(record(6, 1, "Old", 0))));
        // Registered up front because the settings are only sent when the activity pauses at the
        // end.
        StandIn.answerOk("app/plans/set-setting", null);
        ActivityMyPlan.redirectToActivity(app);
        // Built with a controller rather than through Session, so the test can pause the activity
        // itself and trigger the settings save.
        ActivityController<ActivityMyPlan> c = Robolectric.buildActivity(ActivityMyPlan.class, Session.nextStarted()).setup();
        ActivityMyPlan a = c.get();
        ListView lv = (ListView) a.findViewById(R.id.lv_my_plan);
        TextView time = (TextView) a.findViewById(R.id.tv_my_plan_remind_time);
        // The wait needs both the three rows and the 7:05 time, since either request may answer
        // first.
        StandIn.await(() -> { settle(); return lv.getAdapter().getCount() == 3 && "7:05".equals(time.getText().toString()); });
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("DAY 3/30", text(row, R.id.tv_item_my_plan_time));
        assertEquals(a.getString(R.string.toast_system_plan_item_chosen), text(row, R.id.tv_item_my_plan_choose));

        // Row 1, Old, is not current, so its view button only shows the overdue toast.
        View old = lv.getAdapter().getView(1, null, lv);
        old.findViewById(R.id.tv_item_my_plan_view).performClick();
        assertEquals(a.getString(R.string.toast_system_plan_item_overdue), ShadowToast.getTextOfLatestToast());
        StandIn.answerOk("app/plans/set-current-record", null);
        lv.performItemClick(old, 1, 0); // opens the row's menu
        settle();
        // Choosing Old sends its record id 6, and the marks then swap: row 0 offers choose and row
        // 1 shows chosen.
        old.findViewById(R.id.tv_item_my_plan_choose).performClick();
        assertEquals("6", StandIn.awaitRequest("app/plans/set-current-record").getString("recordId"));
        assertEquals(a.getString(R.string.toast_system_plan_item_choose), text(lv.getAdapter().getView(0, null, lv), R.id.tv_item_my_plan_choose));
        assertEquals(a.getString(R.string.toast_system_plan_item_chosen), text(lv.getAdapter().getView(1, null, lv), R.id.tv_item_my_plan_choose));

        StandIn.answerOk("app/plans/unsubscribe", null);
        // Long-pressing position 0 and confirming unsubscribes Cut by its record id 5, not its
        // plan id 105.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals("5", StandIn.awaitRequest("app/plans/unsubscribe").getString("recordId"));
        settle();
        assertEquals(2, lv.getAdapter().getCount()); // "Old" and the footer

        a.findViewById(R.id.tv_my_plan_day3).performClick(); // Wednesday on, Monday off
        a.findViewById(R.id.tv_my_plan_day1).performClick();
        // Pausing saves the settings. Time and enabled stay as loaded, and the days become 3 and
        // 7; they are compared as sets because the test does not fix their order in the comma
        // list.
        c.pause();
        JSONObject sent = StandIn.awaitRequest("app/plans/set-setting");
        assertEquals("7:05", sent.getString("time"));
        assertEquals("1", sent.getString("enabled"));
        assertEquals(new HashSet<>(Arrays.asList("3", "7")), new HashSet<>(Arrays.asList(sent.getString("days").split(","))));
        // Pausing also starts the group-course reminder service with the reminder time as an
        // extra.
        Intent remind = shadowOf(app).getNextStartedService();
        assertEquals(ServiceGroupCourseRemind.class.getName(), remind.getComponent().getClassName());
        assertEquals("7:05", remind.getStringExtra("time"));
    }

    @Test
    public void addMenuLeadsToSystemPlansWhosePagesAskByTagAndAddAPlan() throws Exception {
        // An empty settings answer leaves the reminder time at 19:00, and no records shows the
        // empty footer.
        StandIn.answerOk("app/plans/get-setting", new JSONObject());
        StandIn.answerOk("app/plans/get-records", new JSONObject().put("planRecordsData", new JSONArray()));
        ActivityMyPlan.redirectToActivity(app);
        ActivityMyPlan my = Session.openNext();
        // the settings and the list come by separate requests, in either order
        StandIn.await(() -> { settle(); return my.findViewById(R.id.tv_my_plan_footer_empty).getVisibility() == View.VISIBLE
                && !text(my.getWindow().getDecorView(), R.id.tv_my_plan_remind_time).isEmpty(); });
        assertEquals("19:00", text(my.getWindow().getDecorView(), R.id.tv_my_plan_remind_time));
        // The first right-hand title button opens the add menu, and its system item opens the
        // system plans.
        titleRight(my, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lay_add_plan_menu_system).performClick();

        // Registered after the menu tap but before the screen is opened, because the pages ask for
        // their lists once the screen opens.
        StandIn.answerOk("app/plans/get-system-list", new JSONObject().put("plansData",
                new JSONArray().put(systemPlan(300, "Burn", 0)).put(systemPlan(301, "Keep", 1))));
        ActivitySystemPlan a = Session.openNext();
        ListView lv = null;
        // The pager's fragments are searched for the list whose tag is 0, the first page's
        // position.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            ListView each = (ListView) f.getView().findViewById(R.id.lv_add_plan_pager);
            if ((int) each.getTag() == 0) {
                lv = each;
            }
        }
        // Copied into an effectively final local so the lambda can use it.
        ListView first = lv;
        // Two plans and a footer give three rows.
        StandIn.await(() -> { settle(); return first.getAdapter().getCount() == 3; });
        // At least one logged request carries this tag field; which page sent it is not checked.
        assertTrue(StandIn.requests().stream().anyMatch(r -> "增肌".equals(
                r.optJSONObject("fields") == null ? null : r.optJSONObject("fields").optString("tag"))));
        // Burn is unsubscribed, so it offers view and an add button; Keep is subscribed, so it
        // offers start and its add button is gone.
        View burn = first.getAdapter().getView(0, null, first);
        assertEquals("DAY 21", text(burn, R.id.tv_item_system_plan_time));
        assertEquals(a.getString(R.string.txt_system_plan_item_view), text(burn, R.id.tv_item_system_plan_preview));
        View keep = first.getAdapter().getView(1, null, first);
        assertEquals(a.getString(R.string.txt_system_plan_item_start), text(keep, R.id.tv_item_system_plan_preview));
        assertEquals(View.GONE, keep.findViewById(R.id.tv_item_system_plan_add).getVisibility());

        // The first subscribe answer fails with code 1 and message "full". The screen shows its
        // own add-fail toast, and the second answer then succeeds.
        StandIn.answer("app/plans/subscribe", 1, "full", null);
        // The item click opens Burn's menu so that its add button can be tapped.
        first.performItemClick(burn, 0, 0);
        settle();
        burn.findViewById(R.id.tv_item_system_plan_add).performClick();
        StandIn.awaitRequest("app/plans/subscribe");
        assertEquals(a.getString(R.string.toast_system_plan_item_add_fail), ShadowToast.getTextOfLatestToast());
        StandIn.answerOk("app/plans/subscribe", null);
        burn.findViewById(R.id.tv_item_system_plan_add).performClick();
        StandIn.await(() -> a.getString(R.string.toast_system_plan_item_add_success).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The subscribe sends plan id 300 and the subtitle as content, and Burn's row then
        // switches to start.
        JSONObject sent = StandIn.lastRequest("app/plans/subscribe");
        assertEquals("300", sent.getString("planId"));
        assertEquals("Burn fast", sent.getString("content"));
        assertEquals(a.getString(R.string.txt_system_plan_item_start),
                text(first.getAdapter().getView(0, null, first), R.id.tv_item_system_plan_preview));

        // Now that Burn is subscribed, its start button opens the web screen at the plan's url.
        first.getAdapter().getView(0, null, first).findViewById(R.id.tv_item_system_plan_preview).performClick();
        Intent web = Session.nextStarted();
        assertEquals(ActivityWeb.class.getName(), web.getComponent().getClassName());
        assertEquals("http://app.sample-fitness.example/plan/300", web.getStringExtra(ActivityWeb.INTENT_URL));

        ((RadioButton) a.findViewById(R.id.rb_system_plan_2)).setChecked(true);
        // Checking the third radio button moves the pager to page 2.
        assertEquals(2, ((android.support.v4.view.ViewPager) a.findViewById(R.id.vp_system_plan)).getCurrentItem());
    }
}
