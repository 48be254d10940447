/*
 * Drives the made-plan screens under Robolectric. Each test signs in as a member and registers
 * JSON answers with StandIn for the request paths it expects. It then opens the list or the editor
 * through Session, taps rows, dialogs and title buttons, and checks shown text, toasts and the
 * fields of logged requests. The plan helper builds a plan's JSON, openList waits until the list
 * holds one row per given plan, and openCreate opens an empty editor once its cover request has
 * gone out. Answers are always registered before the tap or screen that sends the request, and the
 * tests then poll until it shows up.
 */
package cn.privatra.app.plan;

import static cn.privatra.app.plan.PlanData.returnResult;
import static cn.privatra.app.plan.PlanData.settle;
import static cn.privatra.app.plan.PlanData.text;
import static cn.privatra.app.plan.PlanData.titleRight;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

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

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.view.DialogShareQRCode;
import cn.privatra.app.plan.activity.ActivityMakePlan;
import cn.privatra.app.plan.activity.ActivityMakePlanDay;
import cn.privatra.app.plan.activity.ActivityMakePlanList;
import cn.privatra.app.plan.model.ItemMakePlanDay;
import cn.privatra.app.plan.model.ItemMakePlanStage;

/** The plans a member made: the list with its row menu, deleting, and editing one. */
@RunWith(RobolectricTestRunner.class)
public class MakePlanTest {
    /**
     * Application context, used to start the list screen from outside any activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each test starts StandIn and then signs in with the membership
     * role instead of relying on another test's state.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.Membership);
    }

    /** A made plan as ItemMakePlan.parseItem reads it, with one week holding one locked day. */
    static JSONObject plan(int id, String title, int subscribed, int subscribedId) throws Exception {
        // The single action has motion 1, count 3, number 10 and workar 30, nested as the only
        // action of the only stage.
        JSONObject action = new JSONObject().put("motion", 1).put("motionType", 1).put("title", "Squat").put("difficulty", 2)
                .put("icon", "").put("explain", "").put("number", 10).put("company", 0).put("count", 3).put("workar", 30);
        // lockStatus 1 is what the editor shows as the lock icon on this day's row.
        JSONObject day = new JSONObject().put("title", "Day A").put("explain", "").put("lockStatus", 1)
                .put("list", new JSONArray().put(new JSONObject().put("title", "Stage").put("list", new JSONArray().put(action))));
        // cycle 30 appears as "DAY 30" in the list and as the editor's period. subscribed and
        // subscribedId decide whether a list row offers add or remove. The password is expected
        // back unchanged when the editor saves.
        return new JSONObject().put("id", id).put("title", title).put("difficulty", 2).put("cycle", 30).put("explain", "about")
                .put("userId", 1001).put("cover", "").put("icon", "").put("subscribed", subscribed).put("subscribedId", subscribedId)
                .put("password", "1234").put("url", "http://app.sample-fitness.example/plan/" + id)
                .put("loop", new JSONArray().put(new JSONObject().put("title", "Week 1").put("explain", "warm")
                        .put("list", new JSONArray().put(day))));
    }

    /**
     * Answers get-list with exactly the given plans, starts the list from the application, and
     * returns the opened screen once its adapter count equals the number of plans.
     */
    private ActivityMakePlanList openList(JSONObject... plans) throws Exception {
        StandIn.answerOk("app/customplan/get-list", new JSONObject().put("customPlan", new JSONArray(plans)));
        ActivityMakePlanList.redirectToActivity(app);
        ActivityMakePlanList a = Session.openNext();
        ListView lv = (ListView) a.findViewById(R.id.lv_make_plan_list);
        // The count is polled, calling settle on each check, because the answer arrives
        // asynchronously; asserting straight away could see an empty adapter.
        StandIn.await(() -> { settle(); return lv.getAdapter().getCount() == plans.length; });
        return a;
    }

    @Test
    public void listSubscribesUnsubscribesSharesAndDeletes() throws Exception {
        // Plan 11 is unsubscribed and plan 12 is subscribed with record 77, so row 0 offers add
        // and row 1 offers remove.
        ActivityMakePlanList a = openList(plan(11, "Legs", 0, 0), plan(12, "Arms", 1, 77));
        ListView lv = (ListView) a.findViewById(R.id.lv_make_plan_list);
        // The list asks for up to 100 plans in one request.
        assertEquals("100", StandIn.lastRequest("app/customplan/get-list").getString("limit"));
        // getView with a null convertView inflates a fresh row, so after any change the row is
        // fetched again to see the new state.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Legs", text(row, R.id.tv_item_make_plan));
        assertEquals("DAY 30", text(row, R.id.tv_item_make_plan_time));
        assertEquals(a.getString(R.string.txt_make_plan_item_add), text(row, R.id.tv_item_make_plan_add));

        // The subscribe answer carries record id 55. The row has to keep it, because the
        // unsubscribe that follows sends 55 rather than plan id 11.
        StandIn.answerOk("app/plans/subscribe", new JSONObject().put("planRecordData", new JSONObject().put("id", 55)));
        row.findViewById(R.id.tv_item_make_plan_add).performClick();
        JSONObject sent = StandIn.awaitRequest("app/plans/subscribe");
        // The subscribe request carries the plan id 11 together with type 2.
        assertEquals("11", sent.getString("planId"));
        assertEquals("2", sent.getString("type"));
        assertEquals(a.getString(R.string.toast_make_plan_item_add_success), ShadowToast.getTextOfLatestToast());
        // A fresh row shows the add button has turned into remove after the success toast.
        row = lv.getAdapter().getView(0, null, lv);
        assertEquals(a.getString(R.string.txt_make_plan_item_remove), text(row, R.id.tv_item_make_plan_add));

        // The unsubscribe answer has no data; only its success matters here.
        StandIn.answerOk("app/plans/unsubscribe", null);
        row.findViewById(R.id.tv_item_make_plan_add).performClick(); // the record id just returned
        assertEquals("55", StandIn.awaitRequest("app/plans/unsubscribe").getString("recordId"));
        assertEquals(a.getString(R.string.toast_make_plan_item_remove_success), ShadowToast.getTextOfLatestToast());

        // Row 1's QR icon opens the share dialog. Dismissing it makes the next getLatestDialog
        // return the delete confirmation instead.
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.iv_item_make_plan_qr_code).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogShareQRCode);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        StandIn.answerOk("app/customplan/remove", null);
        // Calling the long-click listener directly acts as a long press on row 0, which opens a
        // confirmation dialog whose confirm button sends the remove.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 11);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals("11", StandIn.awaitRequest("app/customplan/remove").getString("id"));
        // After the remove succeeds only Arms is left, and it moves up to position 0.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Arms", text(lv.getAdapter().getView(0, null, lv), R.id.tv_item_make_plan));
    }

    @Test
    public void editLoadsThePlanChangesItAndUploadsTheNewCoverBeforeSaving() throws Exception {
        // The edit button does not open the editor at once: it first loads the full plan by id
        // through get-one.
        ActivityMakePlanList list = openList(plan(11, "Legs", 0, 0));
        ListView lv = (ListView) list.findViewById(R.id.lv_make_plan_list);
        StandIn.answerOk("app/customplan/get-one", new JSONObject().put("customPlan", plan(11, "Legs", 0, 0)));
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_item_make_plan_edit).performClick();
        assertEquals("11", StandIn.awaitRequest("app/customplan/get-one").getString("id"));
        // The started intent is kept so the editor's result can be handed back to the list at the
        // end of the test.
        Intent editRequest = Session.nextStarted();
        ActivityMakePlan a = Session.open(editRequest);
        settle();
        ListView rows = (ListView) a.findViewById(R.id.lv_make_plan);
        assertEquals("Legs", ((EditText) a.findViewById(R.id.et_make_plan_title)).getText().toString());
        assertEquals(a.getString(R.string.txt_make_plan_header_period, 30), text(a.getWindow().getDecorView(), R.id.tv_make_plan_period));
        assertEquals(5, rows.getAdapter().getCount()); // header, week, day, add day, add week
        // Position 2 is the only day, numbered Day 1, and its lockStatus of 1 makes its lock icon
        // visible.
        View dayRow = rows.getAdapter().getView(2, null, rows);
        assertEquals("Day 1", text(dayRow, R.id.tv_make_plan_row_day_number));
        assertEquals(View.VISIBLE, dayRow.findViewById(R.id.iv_make_plan_row_day_lock).getVisibility());

        rows.performItemClick(null, 4, 0); // add a week
        Dialog week = ShadowDialog.getLatestDialog();
        ((EditText) week.findViewById(R.id.et_dialog_add_week_title)).setText("Week 2");
        week.findViewById(R.id.tv_dialog_confirm).performClick();
        settle();
        // A confirmed week adds two rows, the week and its add-day row. The count goes from 5 to
        // 7, and Week 2 lands at position 4, right after Week 1's add-day row.
        assertEquals(7, rows.getAdapter().getCount());
        assertEquals("Week 2", text(rows.getAdapter().getView(4, null, rows), R.id.tv_make_plan_row_week_title));

        // The editable header opens a dialog where the period goes from 30 to 45; the header then
        // shows 45 and the save sends cycle 45.
        a.findViewById(R.id.lay_make_plan_editable).performClick();
        Dialog header = ShadowDialog.getLatestDialog();
        ((EditText) header.findViewById(R.id.et_dialog_make_plan_period)).setText("45");
        header.findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals(a.getString(R.string.txt_make_plan_header_period, 45), text(a.getWindow().getDecorView(), R.id.tv_make_plan_period));

        // The cover button starts a picker for a result. The test writes a real 160 by 90 PNG into
        // the cache and returns its file URI as the picked image, which makes the save upload a
        // new cover.
        a.findViewById(R.id.iv_make_plan_take_photo).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        File png = new File(a.getCacheDir(), "cover.png");
        ImageIO.write(new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        // Both answers are registered before the save. The cover upload is answered with a policy
        // and signature, and the saved cover must already point at the uploaded file, so the
        // upload has to finish before add-edit is sent.
        StandIn.answerOk("app/welcome/upyun-file", new JSONObject().put("policy", "p").put("signature", "s"));
        StandIn.answerOk("app/customplan/add-edit", null);
        // The second right-hand title button is save.
        titleRight(a, 1).performClick();
        JSONObject saved = StandIn.awaitRequest("app/customplan/add-edit");
        assertEquals("11", saved.getString("id"));
        assertEquals("45", saved.getString("cycle"));
        // The password from the loaded plan goes back unchanged even though nothing on the screen
        // edited it.
        assertEquals("1234", saved.getString("password"));
        assertTrue(saved.getString("cover").startsWith("http://upyun.sample-fitness.example/custom/motion/"));
        // loop is sent as a JSON string; its two entries are Week 1 and the added Week 2.
        assertEquals(2, new JSONArray(saved.getString("loop")).length());
        assertEquals(a.getString(R.string.toast_make_plan_title_save_success), ShadowToast.getTextOfLatestToast());

        // StandIn is reset before the new answer, so the awaited get-list can only be the reload
        // the list makes after the editor returns, and that reload is answered with no plans.
        StandIn.reset();
        StandIn.answerOk("app/customplan/get-list", new JSONObject().put("customPlan", new JSONArray()));
        // Hands the editor's result to the list for editRequest. The list then reloads and, with
        // no plans, shows its empty layout.
        returnResult(list, editRequest, a);
        StandIn.awaitRequest("app/customplan/get-list");
        StandIn.await(() -> { settle(); return list.findViewById(R.id.lay_make_plan_list_empty).getVisibility() == View.VISIBLE; });
    }

    @Test
    public void aFailedLoadShowsTheEmptyPageAndAnUntitledPlanIsNotSaved() throws Exception {
        // Code 3 with message "no" makes the load fail. The list shows the network-error toast,
        // not the message, and its empty layout.
        StandIn.answer("app/customplan/get-list", 3, "no", null);
        ActivityMakePlanList.redirectToActivity(app);
        ActivityMakePlanList list = Session.openNext();
        StandIn.await(() -> { settle(); return list.getString(R.string.toast_network_error).equals(String.valueOf(ShadowToast.getTextOfLatestToast())); });
        assertEquals(View.VISIBLE, list.findViewById(R.id.lay_make_plan_list_empty).getVisibility());

        StandIn.answerOk("app/customplan/get-plan-cover", new JSONObject().put("background", "http://upyun.sample-fitness.example/bg.png"));
        // The text on the empty page starts a new plan, and the editor first asks for a cover
        // background.
        list.findViewById(R.id.tv_make_plan_list_empty).performClick();
        ActivityMakePlan a = Session.openNext();
        StandIn.awaitRequest("app/customplan/get-plan-cover");
        // Saving with no title only shows a toast: the save button stays enabled and no add-edit
        // request is ever logged.
        titleRight(a, 1).performClick();
        assertEquals(a.getString(R.string.toast_make_plan_empty_title), ShadowToast.getTextOfLatestToast());
        assertTrue(titleRight(a, 1).isEnabled());
        assertTrue(StandIn.lastRequest("app/customplan/add-edit") == null);
    }

    /**
     * Opens an empty editor for a new plan from a bare host activity. It returns only after the
     * cover request, answered with an empty background, has been logged and settled.
     */
    private ActivityMakePlan openCreate() throws Exception {
        StandIn.answerOk("app/customplan/get-plan-cover", new JSONObject().put("background", ""));
        ActivityMakePlan.redirectToActivityCreate(Robolectric.buildActivity(Activity.class).setup().get(), 1);
        ActivityMakePlan a = Session.openNext();
        StandIn.awaitRequest("app/customplan/get-plan-cover");
        settle();
        return a;
    }

    @Test
    public void aRefusedDeleteClosesTheWaitDialogAndKeepsThePlan() throws Exception {
        ActivityMakePlanList a = openList(plan(11, "Legs", 0, 0));
        ListView lv = (ListView) a.findViewById(R.id.lv_make_plan_list);
        // The remove is refused with code 3 and message "refused", and the test expects that
        // message as the toast.
        StandIn.answer("app/customplan/remove", 3, "refused", null);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 11);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        // After confirming, the latest dialog is the wait dialog shown while the remove runs. It
        // must close on failure too, and the plan must stay in the list.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        StandIn.awaitRequest("app/customplan/remove");
        StandIn.await(() -> { settle(); return "refused".equals(String.valueOf(ShadowToast.getTextOfLatestToast())); });
        assertTrue(!wait.isShowing());
        assertEquals(1, lv.getAdapter().getCount());
    }

    @Test
    public void tapsOnTheHeadersOfThePlanAndDayListsDoNothing() throws Exception {
        ActivityMakePlan a = openCreate();
        ListView rows = (ListView) a.findViewById(R.id.lv_make_plan);
        // The row count before the tap is the reference; a header tap at position 0 must neither
        // add nor remove rows.
        int count = rows.getAdapter().getCount();
        rows.performItemClick(null, 0, 0); // the header
        assertEquals(count, rows.getAdapter().getCount());

        // A day with one empty stage is enough to open the day editor, whose header tap is checked
        // the same way.
        ItemMakePlanDay item = new ItemMakePlanDay();
        item.stages.add(new ItemMakePlanStage());
        ActivityMakePlanDay.redirectToActivity(a, 1, item);
        ActivityMakePlanDay day = Session.openNext();
        settle();
        ListView dayRows = (ListView) day.findViewById(R.id.lv_make_plan_day);
        count = dayRows.getAdapter().getCount();
        dayRows.performItemClick(null, 0, 0); // the header
        assertEquals(count, dayRows.getAdapter().getCount());
    }

    @Test
    public void aTypedDescriptionIsKeptWhenTheHeaderDialogIsConfirmed() throws Exception {
        // Typing in the page and then confirming the header dialog must leave the typed
        // description in place.
        ActivityMakePlan a = openCreate();
        ((EditText) a.findViewById(R.id.et_make_plan_description)).setText("Typed");
        a.findViewById(R.id.lay_make_plan_editable).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals("Typed", ((EditText) a.findViewById(R.id.et_make_plan_description)).getText().toString());
    }
}
