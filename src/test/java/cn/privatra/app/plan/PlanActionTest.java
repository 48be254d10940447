/*
 * Follows an action from the picker into a plan day. The path runs from the plan editor through
 * the day editor, the three-page action picker, the detail dialog and the settings screen, then
 * back up through each screen's result; a second test swaps an action through search. pages builds
 * the shared get-motion-list answer, page finds a picker list by its position tag, and pageTypes
 * waits for one round of page requests. Each screen is opened from the intent its parent started,
 * and returnResult hands results back from the innermost screen outward.
 */
package cn.privatra.app.plan;

import static cn.privatra.app.plan.PlanData.action;
import static cn.privatra.app.plan.PlanData.returnResult;
import static cn.privatra.app.plan.PlanData.settle;
import static cn.privatra.app.plan.PlanData.text;
import static cn.privatra.app.plan.PlanData.titleRight;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.plan.activity.ActivityActionToPlan;
import cn.privatra.app.plan.activity.ActivityMakeAction;
import cn.privatra.app.plan.activity.ActivityMakePlan;
import cn.privatra.app.plan.activity.ActivityMakePlanDay;
import cn.privatra.app.plan.activity.ActivityPlanActionList;
import cn.privatra.app.plan.activity.ActivityPlanActionSearch;
import cn.privatra.app.plan.model.ItemMakePlanAction;
import cn.privatra.app.plan.model.ItemMakePlanDay;
import cn.privatra.app.plan.model.ItemMakePlanStage;

/** Putting actions into a plan day: the action picker, its detail dialog, the search and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PlanActionTest {

    /**
     * Every test starts StandIn and then signs in with the membership role.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.Membership);
    }

    /** The action pages' shared answer: one action per page kind. */
    private static JSONObject pages() throws Exception {
        // Every page request gets this whole object, whatever its type. Each page kind holds one
        // action, and Squat lists two frame image URLs whose files frame has to create.
        return new JSONObject()
                .put("noweapon", PlanData.list(action(1, "Squat", "http://upyun.sample-fitness.example/actions/1/0000.png",
                        "http://upyun.sample-fitness.example/actions/1/0001.png")))
                .put("weapon", PlanData.list(action(2, "Bench press")))
                .put("mymotion", PlanData.list(action(3, "My row")));
    }

    /**
     * Finds the picker list whose tag equals position and fails the test if no fragment has one.
     */
    private static ListView page(ActivityPlanActionList a, int position) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            ListView lv = (ListView) f.getView().findViewById(R.id.lv_action_pager);
            if ((int) lv.getTag() == position) {
                return lv;
            }
        }
        throw new AssertionError("no page " + position);
    }

    /** Waits for the three page requests logged after the first {@code skip} requests; returns their types. */
    private static Set<String> pageTypes(int skip) throws Exception {
        // First waits for three requests past skip, then for a page request, then keeps only page
        // requests after skip. A set is returned because thread timing decides their order.
        StandIn.await(() -> StandIn.requests().size() >= skip + 3);
        StandIn.awaitRequest("app/customplan/get-motion-list");
        return StandIn.requests().stream().skip(skip).filter(r -> r.optString("path").endsWith("customplan/get-motion-list"))
                .map(r -> r.optJSONObject("fields").optString("type")).collect(Collectors.toSet());
    }

    /**
     * Writes a 32 by 18 PNG under StandIn's data folder at the given path, creating parent
     * folders, so the frame URLs ending in that path have files behind them.
     */
    private static void frame(String path) throws Exception {
        File f = new File(StandIn.DATA, "upyun/" + path);
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "png", f);
    }

    @Test
    public void newDayGetsAnActionPickedFromTheListThroughItsDetailAndSettings() throws Exception {
        // Both of Squat's frames are written before anything asks for them.
        frame("actions/1/0000.png");
        frame("actions/1/0001.png");
        StandIn.answerOk("app/customplan/get-plan-cover", new JSONObject().put("background", ""));
        StandIn.answerOk("app/customplan/get-motion-list", pages());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A new plan opened from a bare host; its list starts with a header, one week and one day.
        ActivityMakePlan.redirectToActivityCreate(host, 1);
        ActivityMakePlan plan = Session.openNext();
        ListView planList = (ListView) plan.findViewById(R.id.lv_make_plan);
        settle();
        planList.performItemClick(null, 2, 0); // header, week, the first day
        Intent dayRequest = Session.nextStarted();
        ActivityMakePlanDay day = Session.open(dayRequest);
        // The day editor's title bar shows the day-title string.
        assertEquals(day.getString(R.string.txt_make_plan_day_title), text(day.findViewById(R.id.lay_title), R.id.tv_title));
        ListView dayList = (ListView) day.findViewById(R.id.lv_make_plan_day);
        settle();
        assertEquals(3, dayList.getAdapter().getCount() - 1); // stage, add action, add stage
        dayList.performItemClick(null, 2, 0); // add an action
        Intent pickRequest = Session.nextStarted();
        ActivityPlanActionList pick = Session.open(pickRequest);
        ListView noWeapon = page(pick, 0);
        // the lists end in two footers (make an action, load more): wait for an action row on each
        StandIn.await(() -> noWeapon.getCount() > noWeapon.getFooterViewsCount()
                && page(pick, 2).getCount() > page(pick, 2).getFooterViewsCount());
        // Volley sends the three pages on separate threads: their order in the log is not fixed
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), pageTypes(0));
        // The first and third pages each show the one action the answer gave them.
        assertEquals("Squat", text(noWeapon.getAdapter().getView(0, null, noWeapon), R.id.tv_action_list_item_title));
        assertEquals("My row", text(page(pick, 2).getAdapter().getView(0, null, page(pick, 2)), R.id.tv_action_list_item_title));

        // The detail request is answered with Squat and both frames; the dialog then shows the
        // description and loads the frames.
        StandIn.answerOk("app/customplan/get-motion-one", new JSONObject().put("motion", action(1, "Squat",
                "http://upyun.sample-fitness.example/actions/1/0000.png", "http://upyun.sample-fitness.example/actions/1/0001.png")));
        noWeapon.performItemClick(null, 0, 0);
        JSONObject asked = StandIn.awaitRequest("app/customplan/get-motion-one");
        assertEquals("1", asked.getString("id"));
        Dialog detail = ShadowDialog.getLatestDialog();
        ImageView frames = (ImageView) detail.findViewById(R.id.iv_dialog_action);
        // Volley's image loader hands answers over after a 100 ms batching delay
        StandIn.await(() -> { settle(); return frames.getDrawable() != null
                && detail.findViewById(R.id.tv_loading).getVisibility() == View.GONE; });
        assertEquals("Squat explained", text(detail.getWindow().getDecorView(), R.id.tv_dialog_description));
        // Frames are cached under Actions/id_1 in the external cache: a journal file plus one file
        // per frame, three entries in all.
        File cache = new File(pick.getExternalCacheDir(), "Actions/id_1");
        assertTrue(new File(cache, "journal").exists());
        assertEquals(3, cache.list().length); // the journal and both frames

        // Confirming closes the dialog and starts the settings screen, prefilled with the action's
        // name and a rest time of 30.
        detail.findViewById(R.id.tv_dialog_confirm).performClick();
        assertTrue(!detail.isShowing());
        Intent settingsRequest = Session.nextStarted();
        ActivityActionToPlan settings = Session.open(settingsRequest);
        assertEquals("Squat", ((EditText) settings.findViewById(R.id.et_action_to_plan_action)).getText().toString());
        assertEquals("30", ((EditText) settings.findViewById(R.id.et_action_to_plan_rest_time)).getText().toString());
        ((EditText) settings.findViewById(R.id.et_action_to_plan_number)).setText("12");
        ((EditText) settings.findViewById(R.id.et_action_to_plan_repeat)).setText("3");
        ((EditText) settings.findViewById(R.id.et_action_to_plan_rest_time)).setText("");
        ((Spinner) settings.findViewById(R.id.sp_action_to_plan_unit)).setSelection(3);
        settle();
        // Saves with number 12, repeat 3, rest time left empty and unit item 3 selected.
        titleRight(settings, 0).performClick();
        // Results go innermost first: settings to picker, which then finishes, then picker to day.
        returnResult(pick, settingsRequest, settings);
        assertTrue(pick.isFinishing());
        returnResult(day, pickRequest, pick);

        settle();
        // Position 2 now holds the action. Repeat shows as "3X", the empty rest time as "0'", and
        // unit item 3 as its unit text.
        View row = dayList.getAdapter().getView(2, null, dayList);
        assertEquals("Squat", text(row, R.id.tv_make_plan_day_row_title));
        assertEquals("3X", text(row, R.id.tv_make_plan_day_row_repeat));
        assertEquals("12", text(row, R.id.tv_make_plan_day_row_number));
        assertEquals("次", text(row, R.id.tv_make_plan_day_row_unit));
        assertEquals("0'", text(row, R.id.tv_make_plan_day_row_rest_time));

        ((EditText) day.findViewById(R.id.et_make_plan_day_top_title)).setText("Legs");
        // The day is finished before its result goes to the plan, which then shows the typed day
        // title.
        day.finish();
        returnResult(plan, dayRequest, day);
        settle();
        assertEquals("Legs", text(planList.getAdapter().getView(2, null, planList), R.id.tv_make_plan_row_day_title));
        ((EditText) plan.findViewById(R.id.et_make_plan_title)).setText("Strong legs");
        StandIn.answerOk("app/customplan/add-edit", null);
        titleRight(plan, 1).performClick(); // help, then save
        JSONObject saved = StandIn.awaitRequest("app/customplan/add-edit");
        assertEquals("Strong legs", saved.getString("title"));
        // The action sits four lists deep: the first week, its first day, that day's first stage,
        // then the stage's first action.
        JSONObject sentAction = new JSONArray(saved.getString("loop")).getJSONObject(0).getJSONArray("list").getJSONObject(0)
                .getJSONArray("list").getJSONObject(0).getJSONArray("list").getJSONObject(0);
        assertEquals(1, sentAction.getInt("motion"));
        assertEquals(3, sentAction.getInt("count"));
        assertEquals(12, sentAction.getInt("number"));
        // company carries the unit's spinner position, 3.
        assertEquals(3, sentAction.getInt("company"));
        // After a successful save the editor finishes with RESULT_OK.
        assertTrue(plan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(plan).getResultCode());
    }

    @Test
    public void editedActionIsSwappedForOneFoundBySearchAndTheSearchFooterOpensMakeAction() throws Exception {
        // A day with one stage holding action 9, Old, with number 5 and repeat 2. Its row is
        // position 2, and tapping it opens the settings screen to edit the action.
        ItemMakePlanDay item = new ItemMakePlanDay();
        ItemMakePlanStage stage = new ItemMakePlanStage();
        ItemMakePlanAction old = new ItemMakePlanAction();
        old.id = 9;
        old.name = "Old";
        old.number = 5;
        old.repeat = 2;
        stage.actions.add(old);
        item.stages.add(stage);
        StandIn.answerOk("app/customplan/get-motion-list", pages());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityMakePlanDay.redirectToActivity(host, 1, item);
        ActivityMakePlanDay day = Session.openNext();
        ListView dayList = (ListView) day.findViewById(R.id.lv_make_plan_day);
        settle();
        dayList.performItemClick(null, 2, 0); // the action row
        Intent editRequest = Session.nextStarted();
        ActivityActionToPlan edit = Session.open(editRequest);
        assertEquals("Old", ((EditText) edit.findViewById(R.id.et_action_to_plan_action)).getText().toString());
        // Tapping the action name opens the picker. The request count is taken before the picker
        // opens, so pageTypes only looks at the picker's own page requests.
        edit.findViewById(R.id.et_action_to_plan_action).performClick();
        Intent pickRequest = Session.nextStarted();
        int asked = StandIn.requests().size();
        ActivityPlanActionList pick = Session.open(pickRequest);
        pageTypes(asked); // answered before the search asks, so the search's request is the newest
        pick.findViewById(R.id.lay_action_list_search).performClick();
        Intent searchRequest = Session.nextStarted();
        ActivityPlanActionSearch search = Session.open(searchRequest);

        // Every search gets the same three-action answer.
        StandIn.answerOk("app/customplan/get-motion-list", pages());
        ((EditText) search.findViewById(R.id.et_plan_action_search)).setText("row");
        ListView results = (ListView) search.findViewById(R.id.lv_action_search);
        StandIn.await(() -> results.getAdapter().getCount() == 5); // 3 actions, the paging and make footers
        JSONObject sent = StandIn.lastRequest("app/customplan/get-motion-list");
        // The search sends the typed text as title with type 0.
        assertEquals("row", sent.getString("title"));
        assertEquals("0", sent.getString("type"));
        // Position 2 is My row, action 3. Its add button picks it, and the pick passes from search
        // to picker to settings.
        results.getAdapter().getView(2, null, results).findViewById(R.id.lay_action_list_item_add).performClick();
        returnResult(pick, searchRequest, search);
        returnResult(edit, pickRequest, pick);
        // The settings take the picked action's name and description, and the result extra carries
        // id 3.
        assertEquals("My row", ((EditText) edit.findViewById(R.id.et_action_to_plan_action)).getText().toString());
        assertEquals("My row explained", ((EditText) edit.findViewById(R.id.et_action_to_plan_description)).getText().toString());
        titleRight(edit, 0).performClick();
        ItemMakePlanAction back = (ItemMakePlanAction) shadowOf(edit).getResultIntent().getSerializableExtra("intent_item");
        assertEquals(3, back.id);
        assertEquals(5, back.number); // the settings kept theirs
        returnResult(day, editRequest, edit);
        settle();
        // The day row now shows the new action's name.
        assertEquals("My row", text(dayList.getAdapter().getView(2, null, dayList), R.id.tv_make_plan_day_row_title));

        // a search footer tap sends the picker on to make an action
        asked = StandIn.requests().size();
        // The picker is opened again from the same pick request.
        pick = Session.open(pickRequest);
        pageTypes(asked); // its pages have their answers before the next test's log starts
        pick.findViewById(R.id.lay_action_list_search).performClick();
        search = Session.open(searchRequest = Session.nextStarted());
        ListView empty = (ListView) search.findViewById(R.id.lv_action_search);
        empty.performItemClick(null, 0, 0); // no results yet: the make-action row follows them
        // The search closes with RESULT_MAKE_ACTION, and the picker answers that result by
        // starting the make-action screen.
        assertEquals(ActivityPlanActionSearch.RESULT_MAKE_ACTION, shadowOf(search).getResultCode());
        returnResult(pick, searchRequest, search);
        assertEquals(ActivityMakeAction.class.getName(), Session.nextStarted().getComponent().getClassName());
        assertNotNull(pick);
    }
}
