/*
 * Tests finding a gym: choosing a city, searching by name, the court home reached from the home
 * menu, and a category's gym list. The location fix comes from three system properties that setFix
 * writes and clearFix removes before and after every test, so a test without setFix has no fix.
 * The city chosen through ActivityGymChooseCity.saveCurrentCity is what the court home, search and
 * category requests send as city. Lists with a header or footer are counted through rows(), and
 * item positions depend on that header.
 */
package cn.privatra.app.gym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.location.LocationUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.gym.activity.ActivityGymChooseCity;
import cn.privatra.app.gym.activity.ActivityGymDetail;
import cn.privatra.app.gym.activity.ActivityGymMain;
import cn.privatra.app.gym.activity.ActivityGymSearchList;
import cn.privatra.app.gym.activity.ActivityGymTypeList;
import cn.privatra.app.gym.model.ItemGymType;
import cn.privatra.app.home.HomeKit;
import cn.privatra.app.home.activity.ActivityHome;

/** Finding a gym: the court home from the home menu, choosing the city, searching by name, and a category list. */
@RunWith(RobolectricTestRunner.class)
public class GymFindTest {
    private static final String TYPES = "app/Court/Court/getCourtType";
    private static final String ADS = "app/Court/Court/getAdvertisementList";
    private static final String RECOMMEND = "app/Court/Court/recommend";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.Membership);
        // The location permission is granted up front, so a missing fix comes only from the
        // cleared properties.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clears the properties at the start as well, in case a previous run left them set.
        clearFix();
    }

    @After
    public void clearFix() {
        System.clearProperty("location.latitude");
        System.clearProperty("location.longitude");
        System.clearProperty("location.city");
    }

    private static void setFix() {
        System.setProperty("location.latitude", "31.2304");
        System.setProperty("location.longitude", "121.4737");
        // The city is given with a trailing character that the chooser drops, so it shows "苏州", as
        // asserted below.
        System.setProperty("location.city", "苏州市");
    }

    /** A page of n gyms numbered from the given one, as app/Court/Court/recommend answers. */
    private static JSONObject gyms(int from, int n) throws JSONException {
        StringBuilder list = new StringBuilder();
        for (int i = from; i < from + n; i++) {
            // Gym ids are 100 + i, so the gym at index i opens with intent_id 100 + i.
            list.append(i == from ? "" : ",").append("{id:").append(100 + i).append(",name:'Gym ").append(i)
                    .append("',logo:'',clubTheme:'',price:25.5,address:'1 River Road',distance:'1.2KM',status:1}");
        }
        return GymData.json("{list:[" + list + "]}");
    }

    private static Adapter rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void chooseCityShowsTheLocatedAndHotCitiesFiltersAndSavesTheTappedOne() throws Exception {
        setFix();
        // The saved city is shown as the current one, and differs from the located city.
        ActivityGymChooseCity.saveCurrentCity("Shanghai");
        StandIn.answerOk("app/communitys/get-some-city", GymData.json("{list:{b:[{name:'Beijing'}],"
                + "s:[{name:'Shanghai'},{name:'Suzhou'}]},hotCity:[{name:'Beijing'},{name:'Shanghai'}]}"));
        ActivityGymChooseCity.redirectToActivity(app);
        ActivityGymChooseCity a = Session.openNext();
        ListView list = (ListView) a.findViewById(R.id.lv_choose_city);
        TextView located = (TextView) a.findViewById(R.id.tv_gym_choose_city_location_city);
        // Three rows are the cities across both letter groups (one under b, two under s). The
        // located city becomes tappable only once the fix resolves.
        StandIn.await(() -> rows(list).getCount() == 3 && located.isEnabled());
        assertEquals("苏州", located.getText().toString());
        assertEquals("Shanghai", ((TextView) a.findViewById(R.id.tv_gym_choose_city_current_city)).getText().toString());
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.fl_gym_choose_city_hot_city)).getChildCount());

        a.findViewById(R.id.lay_gym_choose_city_search_empty).performClick();
        ((EditText) a.findViewById(R.id.et_gym_choose_city_search)).setText("Su");
        // Filtering by "Su" leaves one matching city, and filtering applies at once with no
        // request.
        assertEquals(1, rows(list).getCount());
        StandIn.await(() -> list.getChildCount() == 2);
        // Position 1 is the filtered city; list.getChildCount() being 2 shows a header at position
        // 0.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertTrue(a.isFinishing());
        // A tap both finishes the chooser and saves the city that later requests send.
        assertEquals("Suzhou", ActivityGymChooseCity.getCurrentCity());
    }

    /** Opens the city chooser, whose located city must end as the failure text, not selectable. */
    private void assertTheLocatedCityCannotBeChosen() throws Exception {
        StandIn.answerOk("app/communitys/get-some-city", GymData.json("{list:{},hotCity:[]}"));
        ActivityGymChooseCity.redirectToActivity(app);
        ActivityGymChooseCity a = Session.openNext();
        TextView located = (TextView) a.findViewById(R.id.tv_gym_choose_city_location_city);
        // Waits for the failure text instead of a city; with no fix or no city the chooser ends
        // there.
        StandIn.await(() -> located.getText().toString().equals(a.getString(R.string.txt_gym_choose_location_city_fail)));
        // The failed entry is disabled, so it cannot be chosen as a city.
        assertFalse(located.isEnabled());
    }

    @Test
    public void withoutAFixTheLocatedCityCannotBeChosen() throws Exception {
        assertTheLocatedCityCannotBeChosen();
    }

    @Test
    public void searchSendsTheNameCityAndFixAndOpensTheTappedGym() throws Exception {
        setFix();
        LocationUtils.getInstance().updateLocation();
        // The search reads the fix from saved preferences, so the test waits until the update has
        // stored a latitude.
        StandIn.await(() -> SPUtils.getInstance().getLocation().latitude != 0);
        ActivityGymChooseCity.saveCurrentCity("Suzhou");
        StandIn.answerOk(RECOMMEND, gyms(0, 1));
        ActivityGymSearchList.redirectToActivity(app);
        ActivityGymSearchList a = Session.openNext();
        ListView list = (ListView) a.findViewById(R.id.lv_gym_search);

        a.findViewById(R.id.lay_gym_search_list_search_empty).performClick();
        ((EditText) a.findViewById(R.id.et_gym_search_list_search)).setText("Gym");
        StandIn.await(() -> rows(list).getCount() == 1 && list.getChildCount() > 0);
        JSONObject sent = StandIn.lastRequest(RECOMMEND);
        assertEquals("Gym", sent.getString("name"));
        assertEquals("Suzhou", sent.getString("city"));
        // The coordinate goes as "longitude,latitude", the reverse of the order the properties are
        // set in.
        assertEquals("121.4737,31.2304", sent.getString("coordinate"));
        View row = list.getChildAt(0);
        assertEquals("[1 River Road]", ((TextView) row.findViewById(R.id.tv_gym_item_address)).getText().toString());
        // The server's distance "1.2KM" is shown lowercased as "1.2km".
        assertEquals("1.2km", ((TextView) row.findViewById(R.id.tv_gym_item_distance)).getText().toString());
        assertEquals("25.5", ((TextView) row.findViewById(R.id.tv_gym_item_price)).getText().toString());

        list.performItemClick(row, 0, 0);
        Intent next = Session.nextStarted();
        assertEquals(ActivityGymDetail.class.getName(), next.getComponent().getClassName());
        // Row 0 is the gym with index 0, so its id is 100.
        assertEquals(100, next.getIntExtra("intent_id", 0));

        // Resets the recorded requests, so the null check below proves that clearing sends no new
        // search.
        StandIn.reset();
        a.findViewById(R.id.lay_gym_search_list_search_clear).performClick();
        // Clearing empties the results at once, without waiting for an answer.
        assertEquals(0, rows(list).getCount());
        assertNull(StandIn.lastRequest(RECOMMEND));
    }

    @Test
    public void theHomeMenuOpensTheCourtHomeWhoseTypesSearchAndCityOpenTheirScreens() throws Exception {
        ActivityGymChooseCity.saveCurrentCity("Shanghai");
        // The home menu entry with model courtMain is what leads to the court home.
        StandIn.answerOk("app/index/get-home", GymData.json("{findList:[{title:'Courts',model:'courtMain'}]}"));
        StandIn.answerOk(TYPES, GymData.json("{list:[{id:'t1',name:'Badminton',typeCover:''},"
                + "{id:'t2',name:'Tennis',typeCover:''}]}"));
        StandIn.answerOk(ADS, GymData.json("{list:[{id:1,cover:'',url:''}]}"));
        StandIn.answerOk(RECOMMEND, gyms(0, 2));
        ActivityHome home = HomeKit.openHome();
        StandIn.awaitRequest("app/index/get-home");
        Session.clock(200);
        ((ViewGroup) home.findViewById(R.id.lay_home_main_menu)).getChildAt(0).performClick();
        Intent opened = Session.started(ActivityGymMain.class);
        assertNotNull("the menu item did not open the court home", opened);
        // The court home is built from the intent that the menu started, so its lifecycle can be
        // driven below.
        ActivityController<ActivityGymMain> c = Robolectric.buildActivity(ActivityGymMain.class, opened).setup();
        ActivityGymMain a = c.get();
        ListView list = (ListView) a.findViewById(R.id.lv_gym_main);
        StandIn.awaitRequest(RECOMMEND);
        ViewGroup types = (ViewGroup) a.findViewById(R.id.lay_gym_main_header_types_single_line);
        View banner = a.findViewById(R.id.lay_gym_main_header_banner);
        // Types, banner and gyms come from three separate requests, so the test waits for all
        // three to be shown.
        StandIn.await(() -> types.getChildCount() == 2 && banner.isShown() && rows(list).getCount() == 2);
        assertEquals("Shanghai", StandIn.lastRequest(TYPES).getString("city"));
        assertEquals("Shanghai", StandIn.lastRequest(RECOMMEND).getString("city"));
        TextView title = (TextView) a.findViewById(R.id.tv_title);
        // The title shows the saved city and doubles as the way into the city chooser.
        assertEquals("Shanghai", title.getText().toString());

        types.getChildAt(1).performClick();
        // A type tap passes the tapped ItemGymType itself, so the second type opens as Tennis.
        assertEquals("Tennis", ((ItemGymType) Session.nextStarted().getSerializableExtra("intent_item")).name);
        // Position 2 is the second gym (id 101), because the header takes position 0.
        list.performItemClick(null, 2, 0);   // the header is position 0
        assertEquals(101, Session.nextStarted().getIntExtra("intent_id", 0));
        ((ViewGroup) a.findViewById(R.id.lay_title_right)).getChildAt(0).performClick();
        assertEquals(ActivityGymSearchList.class.getName(), Session.nextStarted().getComponent().getClassName());

        StandIn.answerOk(TYPES, GymData.json("{list:[{id:'t3',name:'Squash',typeCover:''}]}"));
        StandIn.answerOk(ADS, GymData.json("{list:[]}"));
        // A refresh asks for types, ads and gyms again and redraws the header from the new
        // answers.
        a.onRefresh();
        StandIn.awaitRequest(RECOMMEND);
        assertEquals(1, types.getChildCount());
        // An empty ad list hides the banner.
        assertFalse(banner.isShown());

        title.performClick();
        assertEquals(ActivityGymChooseCity.class.getName(), Session.nextStarted().getComponent().getClassName());
        ActivityGymChooseCity.saveCurrentCity("Suzhou");
        StandIn.answerOk(RECOMMEND, gyms(0, 3));
        // Cycling through stop and restart makes the screen reload with the newly saved city,
        // which shows in both requests and in the title.
        c.pause().stop().restart().start().resume();
        StandIn.awaitRequest(RECOMMEND);
        assertEquals("Suzhou", StandIn.lastRequest(RECOMMEND).getString("city"));
        assertEquals("Suzhou", StandIn.lastRequest(TYPES).getString("city"));
        assertEquals("Suzhou", title.getText().toString());
        assertEquals(3, rows(list).getCount());
    }

    @Test
    public void aCategoryListsItsGymsRefreshesAndPages() throws Exception {
        ActivityGymChooseCity.saveCurrentCity("Shanghai");
        ItemGymType type = new ItemGymType();
        type.id = "t2";
        type.name = "Tennis";
        // A full first page of 30 lets the list ask for more when it reaches the end.
        StandIn.answerOk(RECOMMEND, gyms(0, 30));
        ActivityGymTypeList.redirectToActivity(app, type);
        ActivityGymTypeList a = Session.openNext();
        ListView list = (ListView) a.findViewById(R.id.lv_gym_type);
        StandIn.await(() -> rows(list).getCount() == 30);
        assertEquals("Tennis", ((TitleView) a.findViewById(R.id.lay_title)).getTitle());
        JSONObject sent = StandIn.lastRequest(RECOMMEND);
        assertEquals("t2", sent.getString("courtTypeId"));
        assertEquals("Shanghai", sent.getString("city"));

        StandIn.answerOk(RECOMMEND, gyms(30, 4));
        // Reaching row 29, the last of 30, loads the next page from start 30, adding 4 rows for 34
        // in all.
        list.setSelection(29);
        StandIn.await(() -> rows(list).getCount() == 34);
        assertEquals("30", StandIn.lastRequest(RECOMMEND).getString("start"));
        // Position 5 maps to the gym with index 5, id 105, with no header offset in this list.
        list.performItemClick(list.getChildAt(0), 5, 0);
        assertEquals(105, Session.nextStarted().getIntExtra("intent_id", 0));

        StandIn.answerOk(RECOMMEND, gyms(0, 2));
        // A refresh starts over from 0 and replaces the rows instead of adding to them.
        a.onRefresh();
        StandIn.await(() -> rows(list).getCount() == 2);
        assertEquals("0", StandIn.lastRequest(RECOMMEND).getString("start"));
    }

    @Test
    public void aFixWithoutACityShowsTheLocatedCityAsFailed() throws Exception {
        // A latitude and longitude are set without a city, so the chooser still ends on the
        // failure text.
        System.setProperty("location.latitude", "31.2304");
        System.setProperty("location.longitude", "121.4737");
        assertTheLocatedCityCannotBeChosen();
    }

    @Test
    public void clearingTheSearchBeforeItsAnswerKeepsTheListEmpty() throws Exception {
        StandIn.answerOk(RECOMMEND, gyms(0, 1));
        ActivityGymSearchList.redirectToActivity(app);
        ActivityGymSearchList a = Session.openNext();
        ListView list = (ListView) a.findViewById(R.id.lv_gym_search);
        a.findViewById(R.id.lay_gym_search_list_search_empty).performClick();
        ((EditText) a.findViewById(R.id.et_gym_search_list_search)).setText("Gym");
        // Clearing comes right after typing, before the queued answer can arrive.
        a.findViewById(R.id.lay_gym_search_list_search_clear).performClick();
        long end = System.currentTimeMillis() + 3000;   // time enough for the answer to the cleared search
        // The wait ends as soon as rows appear, or after 3 seconds, so a late answer would fail
        // the check below.
        StandIn.await(() -> rows(list).getCount() > 0 || System.currentTimeMillis() > end);
        assertEquals(0, rows(list).getCount());
    }
}
