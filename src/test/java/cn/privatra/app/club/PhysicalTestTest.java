/*
 * Tests the physical-test screens as a Membership-role user acting for the member with id 77.
 * setUp registers one list answer with a measured record that has a photo and a record with a
 * jumpUrl, plus a BMI trend answer; openList opens the list for id 77 and waits until both records
 * are in. From the list, the tests open, delete or add records. The detail screen then sends its
 * save request, refuses bad input, and handles the photo viewer, picker and upload in a fixed
 * order before saving.
 */
package cn.privatra.app.club;

import static cn.privatra.app.Session.clock;
import static cn.privatra.app.Session.started;
import static cn.privatra.app.Session.texts;
import static cn.privatra.app.club.ClubTestSupport.app;
import static cn.privatra.app.club.ClubTestSupport.awaitClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.club.activity.ActivityPhysicalTest;
import cn.privatra.app.club.activity.ActivityPhysicalTestDetail;
import cn.privatra.app.club.activity.ActivityPhysicalTestDetailDeleteImage;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.view.TitleView;

/** A member's physical tests (staff open them with the member's vipUserId): list, chart, add, edit, photos. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PhysicalTestTest {
    /**
     * List, save and delete paths are shared between answer registration and the request checks.
     */
    private static final String LIST = "app/club/physicalRecord/get-list";
    private static final String SAVE = "app/club/physicalRecord/addEdit";
    private static final String DELETE = "app/club/physical-record/delete-one";
    private static final String PHOTO = "http://upyun.sample-fitness.example/physicalTest/a.jpg";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // This role opens a member's records by that member's id rather than its own.
        Session.signIn(ItemUser.RoleType.Membership);
        // Record 4 carries measurements and one photo. Record 5 has soure 4 and a jumpUrl, and the
        // list shows it as the 3D type.
        StandIn.answerOk(LIST, new JSONObject().put("list", new JSONArray()
                .put(new JSONObject().put("id", 4).put("physicalTime", 1700000000).put("soure", 1).put("height", 172.5)
                        .put("weight", 65).put("bmi", 21.9).put("physicalFat", 18.2).put("realavatar", new JSONArray().put(PHOTO)))
                .put(new JSONObject().put("id", 5).put("physicalTime", 1690000000).put("soure", 4).put("jumpUrl", "https://example.org/3d"))));
        StandIn.answerOk("app/visbodyfit/api/BimTrendChart", new JSONObject().put("moreTrendChartUrl", "https://example.org/more")
                .put("supportPhysical", "https://example.org/dev").put("list", new JSONArray()
                        .put(new JSONObject().put("physicalTime", 1700000000).put("bmi", 21.9))));
    }

    private ActivityPhysicalTest openList() throws Exception {
        // The 77 passed here must come back as vipUserId in both the list request and the save
        // request.
        ActivityPhysicalTest.redirectToActivity(app(), 77);
        ActivityPhysicalTest a = Session.openNext();
        StandIn.awaitRequest("app/visbodyfit/api/BimTrendChart");
        // Polls the clock until the adapter holds more than two entries, so both records are
        // present before items are clicked by position.
        awaitClock(() -> ((ListView) a.findViewById(R.id.lv_physical_test)).getAdapter().getCount() > 2);
        clock(200);
        return a;
    }

    @Test
    public void listShowsTheMembersTestsOpensThemAndDeletesOnLongPress() throws Exception {
        ActivityPhysicalTest a = openList();
        JSONObject sent = StandIn.lastRequest(LIST);
        assertEquals("77", sent.getString("vipUserId"));
        assertEquals("0", sent.getString("start"));
        assertEquals("bmi", StandIn.lastRequest("app/visbodyfit/api/BimTrendChart").getString("type"));
        assertTrue(texts(a).toString(), texts(a).containsAll(java.util.Arrays.asList("172.5", "65", "21.9", "18.2",
                a.getString(R.string.txt_physical_test_item_type_normal), a.getString(R.string.txt_physical_test_item_type_3d))));

        ListView lv = a.findViewById(R.id.lv_physical_test);
        int header = lv.getHeaderViewsCount();
        // header + 1 is record 5, which opens its jumpUrl in the web screen; header is record 4,
        // which opens the detail editor.
        lv.performItemClick(null, header + 1, 0);
        assertEquals("https://example.org/3d", started(ActivityWeb.class).getStringExtra(ActivityWeb.INTENT_URL));
        lv.performItemClick(null, header, 0);
        assertNotNull(started(ActivityPhysicalTestDetail.class));

        // The delete answer has code 0 with a message, and that message is expected as the toast.
        StandIn.answer(DELETE, 0, "Deleted", new JSONObject());
        // The long-click listener is called directly with the first record's position; the confirm
        // dialog then sends the delete for id 4.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, header, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals("4", StandIn.awaitRequest(DELETE).getString("id"));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // Headers and footers are subtracted, so the count left is the rows alone: one record
        // remains.
        assertEquals(1, lv.getAdapter().getCount() - header - lv.getFooterViewsCount());
    }

    @Test
    public void aTestAddedByHandIsSavedForTheMember() throws Exception {
        ActivityPhysicalTest list = openList();
        list.findViewById(R.id.tv_physical_test_header_manual_add).performClick();
        ActivityPhysicalTestDetail a = Session.open(started(ActivityPhysicalTestDetail.class));
        // A new record has nothing to delete, so the delete row is hidden.
        assertEquals(android.view.View.GONE, a.findViewById(R.id.lay_physical_test_detail_delete).getVisibility());
        ((EditText) a.findViewById(R.id.et_physical_test_detail_height)).setText("180");
        ((EditText) a.findViewById(R.id.et_physical_test_detail_weight)).setText("75.55");

        // A non-zero code answers the first save. Its message becomes the toast and the editor
        // stays open.
        StandIn.answer(SAVE, 3, "Date is in the future", new JSONObject());
        Session.withText(a.getWindow().getDecorView(), a.getString(R.string.txt_physical_test_detail_confirm)).performClick();
        JSONObject sent = StandIn.awaitRequest(SAVE);
        assertEquals("77", sent.getString("vipUserId"));
        // A new record is sent without an id; only edits carry one.
        assertFalse(sent.has("id"));
        assertEquals("180", sent.getString("height"));
        assertEquals("75.55", sent.getString("weight"));
        // bmi was not typed and goes out as "0"; it is not worked out from 180 and 75.55.
        assertEquals("0", sent.getString("bmi"));
        // With no photos the list still goes out, as an empty JSON array string.
        assertEquals("[]", sent.getString("realavatar"));
        assertEquals("Date is in the future", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // The same editor saves again with a success answer, which finishes it and shows the
        // success toast.
        StandIn.answerOk(SAVE, new JSONObject());
        Session.withText(a.getWindow().getDecorView(), a.getString(R.string.txt_physical_test_detail_confirm)).performClick();
        awaitClock(a::isFinishing);
        assertEquals(a.getString(R.string.toast_physical_test_detail_send_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoneDotInAMeasurementIsRefusedWithoutSaving() throws Exception {
        ActivityPhysicalTest list = openList();
        list.findViewById(R.id.tv_physical_test_header_manual_add).performClick();
        ActivityPhysicalTestDetail a = Session.open(started(ActivityPhysicalTestDetail.class));
        ((EditText) a.findViewById(R.id.et_physical_test_detail_height)).setText(".");
        Session.withText(a.getWindow().getDecorView(), a.getString(R.string.txt_physical_test_detail_confirm)).performClick();
        clock(300);
        assertEquals(a.getString(R.string.toast_physical_test_detail_send_fail), ShadowToast.getTextOfLatestToast());
        assertNull(StandIn.lastRequest(SAVE));
        assertFalse(a.isFinishing());
    }

    @Test
    public void editingSwapsAPhotoForAPickedOneThatIsUploadedFirst() throws Exception {
        ActivityPhysicalTest list = openList();
        ListView lv = list.findViewById(R.id.lv_physical_test);
        lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
        ActivityPhysicalTestDetail a = Session.open(started(ActivityPhysicalTestDetail.class));
        assertEquals("172.5", ((EditText) a.findViewById(R.id.et_physical_test_detail_height)).getText().toString());
        GridView grid = a.findViewById(R.id.gv_physical_test_detail_images);
        clock(200);
        // Two cells: the stored photo, and a cell that opens the picker once the photo is gone.
        assertEquals(2, grid.getAdapter().getCount());

        // the stored photo: viewed, deleted, and the screen told so
        grid.getChildAt(0).findViewById(R.id.iv_physical_test_detail_image).performClick();
        // The viewer is started for a result, which the editor needs to learn the photo was
        // deleted.
        ShadowActivity.IntentForResult viewer = shadowOf(a).getNextStartedActivityForResult();
        ActivityPhysicalTestDetailDeleteImage image = Session.open(viewer.intent);
        // its own text button is the one back control: the title bar's is hidden
        assertEquals(View.GONE, ((TitleView) image.findViewById(R.id.lay_title)).getBackButton().getVisibility());
        Session.withText(image.getWindow().getDecorView(), image.getString(R.string.txt_physical_test_image_delete)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        // The viewer reports RESULT_OK, and the test hands that result back to the editor itself
        // so the grid drops the photo.
        assertEquals(Activity.RESULT_OK, shadowOf(image).getResultCode());
        shadowOf(a).receiveResult(viewer.intent, Activity.RESULT_OK, null);
        clock(100);
        assertEquals(1, grid.getAdapter().getCount());

        // a picked photo goes to the image host before the record is saved
        File picked = new File(a.getCacheDir(), "picked.jpg");
        // Writes a real 8×8 JPEG, so the picked Uri points to a readable image file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        grid.getChildAt(0).findViewById(R.id.iv_physical_test_detail_image).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(89, picker.requestCode);
        // The picker's answer carries the file's Uri as its data, which adds the photo back as a
        // second grid cell.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        clock(100);
        assertEquals(2, grid.getAdapter().getCount());

        // The upload signing answer must be registered before saving, because the picked photo is
        // uploaded before the record is sent.
        StandIn.answerOk("app/welcome/upyun-file", new JSONObject().put("policy", "p").put("signature", "s"));
        StandIn.answerOk(SAVE, new JSONObject());
        Session.withText(a.getWindow().getDecorView(), a.getString(R.string.txt_physical_test_detail_confirm)).performClick();
        JSONObject sent = StandIn.awaitRequest(SAVE);
        assertEquals("4", sent.getString("id"));
        JSONArray photos = new JSONArray(sent.getString("realavatar"));
        // Only the picked photo remains, because the stored one was deleted. Its hosted address
        // and the signing request's path both fall under physicalTest/.
        assertEquals(1, photos.length());
        assertTrue(photos.getString(0), photos.getString(0).startsWith("http://upyun.sample-fitness.example/physicalTest/"));
        assertTrue(StandIn.lastRequest("app/welcome/upyun-file").getString("path").startsWith("physicalTest/"));
    }
}
