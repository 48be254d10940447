/*
 * Exercises the exercise library screens through Robolectric, with StandIn answering the motion
 * paths: the filter list leads to a filtered action list that pages, refreshes, empties and opens
 * an action's web page, and the search screen lists matching filter rows before matching actions.
 * Each screen is opened from the previous one and taken with Session, with its answer set before
 * it loads. Row positions count headers, filter rows and the paging footer, while paging offsets
 * count actions only.
 */
package cn.privatra.app.plan;

import static cn.privatra.app.plan.PlanData.action;
import static cn.privatra.app.plan.PlanData.list;
import static cn.privatra.app.plan.PlanData.settle;
import static cn.privatra.app.plan.PlanData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.plan.activity.ActivityActionFilter;
import cn.privatra.app.plan.activity.ActivityActionList;
import cn.privatra.app.plan.activity.ActivityActionSearch;

/** The exercise library from the home menu: filters, the filtered list and the search. */
@RunWith(RobolectricTestRunner.class)
public class ActionLibraryTest {
    /**
     * The application context, enough to start the filter screen, which the tests then take from
     * the recorded start.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.Membership);
    }

    /**
     * A filter row as the backend sends it; id is always 1, desc is the name plus " group", and
     * the link is built from the name.
     */
    private static JSONObject filter(String name, String headImg) throws Exception {
        return new JSONObject().put("id", 1).put("name", name).put("img", "").put("desc", name + " group")
                .put("headImg", headImg).put("link", "http://app.sample-fitness.example/" + name);
    }

    /**
     * Creates and binds one holder directly, so a row can be read and clicked without the
     * RecyclerView laying itself out.
     */
    private static View bind(RecyclerView rv, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
        RecyclerView.ViewHolder h = adapter.createViewHolder(rv, adapter.getItemViewType(position));
        adapter.bindViewHolder(h, position);
        return h.itemView;
    }

    @Test
    public void filterOpensTheFilteredListWhichPagesRefreshesAndOpensAnAction() throws Exception {
        StandIn.answerOk("app/motion/get-motion-type-list", list(filter("Chest", "http://upyun.sample-fitness.example/h.png")));
        ActivityActionFilter.redirectToActivity(app);
        ActivityActionFilter a = Session.openNext();
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.rv_action_filter);
        // Waits for the adapter and its one real row; getRealItemCount leaves out any extra rows
        // the adapter adds.
        StandIn.await(() -> rv.getAdapter() != null && ((cn.privatra.app.plan.adapter.AdapterActionFilter) rv.getAdapter()).getRealItemCount() == 1);
        View row = bind(rv, 0);
        assertEquals("Chest group", text(row, R.id.tv_action_filter_list_content));

        // Twenty actions fill a page, so the list offers more.
        JSONObject[] page = new JSONObject[20];
        for (int i = 0; i < page.length; i++) {
            page[i] = action(100 + i, "Press " + i);
        }
        StandIn.answerOk("app/motion/get-motion-list", list(page));
        row.findViewById(R.id.lay_action_filter_list).performClick();
        ActivityActionList l = Session.openNext();
        ListView lv = (ListView) l.findViewById(R.id.lv_action_list);
        // One header row sits above the actions, so the adapter counts more than 20 rows and the
        // first action is at position 1.
        StandIn.await(() -> lv.getHeaderViewsCount() == 1 && lv.getAdapter().getCount() > 20);
        assertEquals("Chest", ((TitleView) l.findViewById(R.id.lay_title)).getTitle());
        JSONObject sent = StandIn.lastRequest("app/motion/get-motion-list");
        // The filter's name is sent as muscle, and the first page starts at 0.
        assertEquals("Chest", sent.getString("muscle"));
        assertEquals("0", sent.getString("start"));
        assertEquals("Press 0", text(lv.getAdapter().getView(1, null, lv), R.id.tv_action_list_item_title));

        StandIn.reset();
        StandIn.answerOk("app/motion/get-motion-list", list(action(200, "Fly")));
        l.onLoadMore();
        // Load more starts at 20, the actions already shown, without counting the header.
        assertEquals("20", StandIn.awaitRequest("app/motion/get-motion-list").getString("start"));
        settle();
        // Position 21 is the header plus 20 actions, so the new action comes right after them.
        assertEquals("Fly", text(lv.getAdapter().getView(21, null, lv), R.id.tv_action_list_item_title));

        lv.performItemClick(null, 21, 0);
        Intent web = Session.nextStarted();
        assertEquals(ActivityWeb.class.getName(), web.getComponent().getClassName());
        // The web page's address is built from the action's id, 200.
        assertEquals("http://app.sample-fitness.example/motion/200", web.getStringExtra(ActivityWeb.INTENT_URL));

        StandIn.answerOk("app/motion/get-motion-list", list());
        // A refresh with an empty answer hides the list and shows the empty state.
        l.onRefresh();
        StandIn.await(() -> { settle(); return l.findViewById(R.id.lay_action_list_empty).getVisibility() == View.VISIBLE; });
        assertEquals(View.GONE, lv.getVisibility());
    }

    @Test
    public void searchListsFiltersBeforeActionsAndShowsTheEmptyState() throws Exception {
        // An empty filter list is enough here; only the search entry on the filter screen is used.
        StandIn.answerOk("app/motion/get-motion-type-list", list());
        ActivityActionFilter.redirectToActivity(app);
        ActivityActionFilter f = Session.openNext();
        f.findViewById(R.id.lay_action_filter_search).performClick();
        ActivityActionSearch a = Session.openNext();

        // One action plus one muscle and one apparatus filter: the search shows the muscle row,
        // then the apparatus row, then the action, then the footer.
        StandIn.answerOk("app/motion/get-motion-list", list(action(7, "Push-up"))
                .put("muscleList", new JSONArray().put(filter("Chest", "")))
                .put("apparatusList", new JSONArray().put(filter("Bench", ""))));
        ((EditText) a.findViewById(R.id.et_action_search)).setText("pu");
        ListView lv = (ListView) a.findViewById(R.id.lv_action_search);
        StandIn.await(() -> lv.getAdapter().getCount() == 4); // 3 rows and the paging footer
        // The typed text is sent as title.
        assertEquals("pu", StandIn.lastRequest("app/motion/get-motion-list").getString("title"));
        assertEquals(a.getString(R.string.txt_action_search_item_type_muscle),
                text(lv.getAdapter().getView(0, null, lv), R.id.tv_action_search_filter_type));
        assertEquals(a.getString(R.string.txt_action_search_item_type_apparatus),
                text(lv.getAdapter().getView(1, null, lv), R.id.tv_action_search_filter_type));
        assertEquals("Push-up", text(lv.getAdapter().getView(2, null, lv), R.id.tv_action_list_item_title));

        // Position 1 is the apparatus filter, which opens the filtered action list.
        lv.performItemClick(null, 1, 0);
        Intent next = Session.nextStarted();
        assertEquals(ActivityActionList.class.getName(), next.getComponent().getClassName());

        StandIn.answerOk("app/motion/get-motion-list", list());
        ((EditText) a.findViewById(R.id.et_action_search)).setText("zzz");
        // No matches hides the list and shows the empty state.
        StandIn.await(() -> a.findViewById(R.id.lay_action_search_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lv.getVisibility());

        StandIn.answer("app/motion/get-motion-list", 1, "busy", null); // no "list": the parser fails
        ((EditText) a.findViewById(R.id.et_action_search)).setText("err");
        // A failed load shows the network toast and leaves the earlier empty state in place.
        StandIn.await(() -> a.getString(R.string.toast_network_error).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(a.findViewById(R.id.lay_action_search_empty).getVisibility() == View.VISIBLE);
    }

    /**
     * Opens the search screen by way of the filter screen, as the library does.
     */
    private ActivityActionSearch openSearch() throws Exception {
        StandIn.answerOk("app/motion/get-motion-type-list", list());
        ActivityActionFilter.redirectToActivity(app);
        ActivityActionFilter f = Session.openNext();
        f.findViewById(R.id.lay_action_filter_search).performClick();
        return Session.openNext();
    }

    @Test
    public void aSearchMatchingOnlyFiltersListsThemInsteadOfNoResult() throws Exception {
        ActivityActionSearch a = openSearch();
        ListView lv = (ListView) a.findViewById(R.id.lv_action_search);
        // No actions but one muscle filter: the filter row counts as a result, so the list shows
        // and the empty state stays hidden.
        StandIn.answerOk("app/motion/get-motion-list", list().put("muscleList", new JSONArray().put(filter("Chest", ""))));
        ((EditText) a.findViewById(R.id.et_action_search)).setText("ch");
        StandIn.await(() -> lv.getAdapter().getCount() == 2); // the filter row and the paging footer
        assertEquals(View.VISIBLE, lv.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lay_action_search_empty).getVisibility());
    }

    @Test
    public void searchLoadMoreStartsAfterTheActionsNotTheFilterRows() throws Exception {
        ActivityActionSearch a = openSearch();
        ListView lv = (ListView) a.findViewById(R.id.lv_action_search);
        JSONObject[] page = new JSONObject[20];
        for (int i = 0; i < page.length; i++) {
            page[i] = action(100 + i, "Press " + i);
        }
        // The filter row sits in the list before the twenty actions.
        StandIn.answerOk("app/motion/get-motion-list", list(page).put("muscleList", new JSONArray().put(filter("Chest", ""))));
        ((EditText) a.findViewById(R.id.et_action_search)).setText("pr");
        StandIn.await(() -> lv.getAdapter().getCount() == 22); // 1 filter, 20 actions and the paging footer
        StandIn.reset();
        StandIn.answerOk("app/motion/get-motion-list", list(action(200, "Fly")));
        a.onLoadMore();
        // The next page starts after the 20 actions; the filter row at position 0 is not counted.
        assertEquals("20", StandIn.awaitRequest("app/motion/get-motion-list").getString("start"));
    }
}
