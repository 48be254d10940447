/*
 * Drives the gym order screens end to end under Robolectric, with StandIn giving a canned answer
 * for each server path and recording every request. Each test queues its answers first, then opens
 * a screen, taps views and waits with StandIn.await until the screen has used those answers. The
 * assertions check both what the screen shows and which fields went out in the recorded requests.
 * The order list is reached from the gym detail, while the detail screen is opened by id through
 * redirectToActivity. The review flow starts from a loaded order's comment button and ends with an
 * image upload followed by a review post.
 */
package cn.privatra.app.gym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.gym.activity.ActivityGymComment;
import cn.privatra.app.gym.activity.ActivityGymDetail;
import cn.privatra.app.gym.activity.ActivityGymOrderDetail;
import cn.privatra.app.gym.activity.ActivityGymOrderList;

/** The order list (from the gym detail), an order's detail (as a push opens it) and its review. */
@RunWith(RobolectricTestRunner.class)
public class GymOrderTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Each test starts StandIn again and signs in as a Membership user, so no answer, request or
     * session carries over from an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.Membership);
    }

    /**
     * Registers the getOne answer before opening, because the detail screen loads the order as
     * soon as it opens. It then waits until the order id text starts with "SN-", which shows the
     * answer has been bound, so callers can read fields at once.
     */
    private ActivityGymOrderDetail openOrder(String order) throws Exception {
        StandIn.answerOk("app/court/subscribe/getOne", GymData.json("{subscribes:" + order + "}"));
        ActivityGymOrderDetail.redirectToActivity(app, "o1", 7);
        ActivityGymOrderDetail a = Session.openNext();
        StandIn.await(() -> text(a, R.id.tv_gym_order_detail_order_id).startsWith("SN-"));
        return a;
    }

    /**
     * Reads a TextView's text by id; it throws ClassCastException if the id belongs to any other
     * kind of view.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks confirm on whichever dialog was shown last, so it must run right after the tap that
     * opens that dialog.
     */
    private static void confirmLatestDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
    }

    /**
     * Both orders come from one getList answer that every tab receives. The wait requires the two
     * rows to be laid out and at least four getList requests to have been recorded before anything
     * is asserted.
     */
    @Test
    public void orderListLoadsEveryTabKeepsTabsAndPagesInStepAndOpensAnOrder() throws Exception {
        StandIn.answerOk("app/court/subscribe/getList", GymData.json("{list:[" + GymData.order("o1", 1, 1, 0)
                + "," + GymData.order("o2", 4, 2, 2) + "]}"));
        ActivityGymDetail detail = GymData.openDetail(app);
        detail.findViewById(R.id.lay_gym_detail_orders_list).performClick();
        ActivityGymOrderList a = Session.openNext();
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // this finds page 0's ListView without going through the adapter.
        ViewPager pager = (ViewPager) a.findViewById(R.id.vp_gym_order_list);
        ListView list = (ListView) a.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_gym_order_list + ":0").getView()
                .findViewById(R.id.lv_gym_order_list);
        // every tab asks for its own list, each on its own request
        StandIn.await(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2
                && list.getChildCount() >= 2 && StandIn.requests().stream()
                .filter(r -> r.optString("path").endsWith("subscribe/getList")).count() >= 4);

        // Collects the state field from every list request. Each request must also carry the same
        // clubId.
        List<String> states = new ArrayList<>();
        for (JSONObject r : StandIn.requests()) {
            if (r.getString("path").endsWith("subscribe/getList")) {
                assertEquals("7", r.getJSONObject("fields").getString("clubId"));
                states.add(r.getJSONObject("fields").getString("state"));
            }
        }
        // containsAll requires one request for each of the states "0" to "3" but ignores their
        // order and any repeats.
        assertTrue(states.containsAll(Arrays.asList("0", "1", "2", "3")));
        // Row 0 is o1, which must show the paying status and a pay button. Row 1 is o2, which must
        // offer the comment button instead.
        View row = list.getChildAt(0);
        assertEquals(a.getString(R.string.txt_gym_order_status_paying),
                ((TextView) row.findViewById(R.id.tv_gym_order_item_status)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_gym_order_item_btn_pay).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.tv_gym_order_item_btn_comment).getVisibility());

        // The tab container holds other children between the tabs, so the tab for page n sits at
        // child 2n. Child 4 therefore selects page 2 and child 6 is page 3's tab.
        ViewGroup tabs = (ViewGroup) a.findViewById(R.id.lay_gym_order_tab_container);
        tabs.getChildAt(4).performClick();
        assertEquals(2, pager.getCurrentItem());
        // Moving the pager directly must also switch page 3's tab image to its selected drawable,
        // so tabs and pages stay in step whichever side changes.
        pager.setCurrentItem(3);
        ImageView started = (ImageView) ((ViewGroup) tabs.getChildAt(6)).getChildAt(0);
        assertEquals(R.drawable.tab_gym_order_started_selected, shadowOf(started.getDrawable()).getCreatedFromResId());

        // Only the started Intent is checked; the detail screen it names is not opened here.
        list.performItemClick(row, 0, 0);
        Intent next = Session.nextStarted();
        assertEquals(ActivityGymOrderDetail.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Before the cancel, the order shows the paying title, one court row with its name and time,
     * and a total of "50.00".
     */
    @Test
    public void cancellingAnUnpaidOrderReloadsItAsCancelled() throws Exception {
        ActivityGymOrderDetail a = openOrder(GymData.order("o1", 1, 1, 0));
        assertEquals(a.getString(R.string.txt_gym_order_status_paying_title), text(a, R.id.tv_gym_order_detail_status_title));
        ViewGroup courts = (ViewGroup) a.findViewById(R.id.lay_gym_order_detail_courts);
        assertEquals("Court 1 10:00-11:00",
                ((TextView) courts.getChildAt(0).findViewById(R.id.tv_gym_order_detail_court_name_time)).getText().toString());
        assertEquals("50.00", text(a, R.id.tv_gym_order_detail_total_price));

        // Two answers are queued before the tap: cancel returns code 0 with a message, and the
        // following getOne returns the same order built with different arguments, so the reload
        // after cancelling shows the cancelled title.
        StandIn.answer("app/court/subscribe/cancel", 0, "Order cancelled", null);
        StandIn.answerOk("app/court/subscribe/getOne", GymData.json("{subscribes:" + GymData.order("o1", 2, 1, 0) + "}"));
        a.findViewById(R.id.tv_gym_order_detail_btn_cancel).performClick();
        confirmLatestDialog();
        StandIn.await(() -> text(a, R.id.tv_gym_order_detail_status_title)
                .equals(a.getString(R.string.txt_gym_order_status_canceled_title)));
        // The cancel request must name the order by subscribeId, and the server's message is shown
        // as a toast.
        assertEquals("o1", StandIn.lastRequest("app/court/subscribe/cancel").getString("subscribeId"));
        assertEquals("Order cancelled", ShadowToast.getTextOfLatestToast());
        // Once the order is cancelled, the cancel button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.tv_gym_order_detail_btn_cancel).getVisibility());
    }

    @Test
    public void cancellingAPaidOrderOffersToCallTheVenueInstead() throws Exception {
        // This order shows Alipay as its pay type. Confirming the cancel dialog starts a dial
        // Intent for the venue's number and never sends a cancel request.
        ActivityGymOrderDetail a = openOrder(GymData.order("o1", 1, 2, 2));
        assertEquals(a.getString(R.string.txt_gym_order_pay_type_alipay), text(a, R.id.tv_gym_order_detail_pay_type));
        a.findViewById(R.id.tv_gym_order_detail_btn_cancel).performClick();
        confirmLatestDialog();
        Intent dial = Session.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:021-5550", dial.getDataString());
        assertNull(StandIn.lastRequest("app/court/subscribe/cancel"));
    }

    @Test
    public void aStartedOrderIsReviewedWithAPicture() throws Exception {
        // Only this order's detail is expected to show a working comment button that opens
        // ActivityGymComment.
        ActivityGymOrderDetail detail = openOrder(GymData.order("o1", 4, 2, 2));
        detail.findViewById(R.id.tv_gym_order_detail_btn_comment).performClick();
        ActivityGymComment a = Session.openNext();
        assertEquals("Sun Courts", text(a, R.id.tv_gym_comment_gym_name));
        View commit = ((ViewGroup) a.findViewById(R.id.lay_title_right)).getChildAt(0);
        EditText et = (EditText) a.findViewById(R.id.et_gym_comment);
        et.setText("Nice");
        // The commit button checks the text length first, then the stars. "Nice" fails the length
        // check; the longer text passes it but fails because no rating is set yet.
        commit.performClick();
        assertEquals(a.getString(R.string.toast_gym_comment_at_least_8_words), ShadowToast.getTextOfLatestToast());
        et.setText("Bright courts, friendly staff");
        commit.performClick();
        assertEquals(a.getString(R.string.toast_gym_comment_stars_empty), ShadowToast.getTextOfLatestToast());
        ((RatingBar) a.findViewById(R.id.lay_gym_comment_stars)).setRating(4);

        GridView grid = (GridView) a.findViewById(R.id.gv_gym_comment_images);
        // The image grid starts with a single cell. Tapping it starts a picker Intent, and
        // returning a file Uri adds a second cell.
        StandIn.await(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.iv_gym_comment_img_item).performClick();
        Intent pick = Session.nextStarted();
        // Writes a real 8 by 8 PNG into the cache directory, so the screen receives a readable
        // file when the picker result is delivered.
        File png = new File(a.getCacheDir(), "court.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        StandIn.await(() -> grid.getChildCount() == 2);

        // Commit now uploads the picture first, which needs the policy and signature answer, and
        // only then posts the review. The screen finishes once the post succeeds.
        StandIn.answerOk("app/welcome/upyun-file", GymData.json("{policy:'p',signature:'s'}"));
        StandIn.answerOk("app/court/review/add", null);
        commit.performClick();
        StandIn.await(a::isFinishing);
        JSONObject sent = StandIn.lastRequest("app/court/review/add");
        assertEquals("o1", sent.getString("subscribeId"));
        assertEquals("p1", sent.getString("courtProjectId"));
        // The rating of 4 is sent as "4.0", the string form of the float value.
        assertEquals("4.0", sent.getString("starLevel"));
        assertEquals("Bright courts, friendly staff", sent.getString("contents"));
        // images is a JSON array in string form. It holds one entry per uploaded picture, under
        // the gymComment folder.
        JSONArray images = new JSONArray(sent.getString("images"));
        assertEquals(1, images.length());
        assertTrue(images.getString(0).startsWith("http://upyun.sample-fitness.example/gymComment/"));
    }

    @Test
    public void anOrderOpenedByIdThatFailedToLoadIgnoresTapsOnTheGym() throws Exception {
        // getOne answers with code 1, so the order never loads. The test waits for that request
        // before tapping, so the failure has already been handled when the gym area is clicked,
        // and no screen may start.
        StandIn.answer("app/court/subscribe/getOne", 1, "Order not found", null);
        ActivityGymOrderDetail.redirectToActivity(app, "o1", 7);
        ActivityGymOrderDetail a = Session.openNext();
        StandIn.awaitRequest("app/court/subscribe/getOne");
        a.findViewById(R.id.lay_gym_order_detail_gym).performClick();
        assertNull(Session.nextStarted());
    }
}
