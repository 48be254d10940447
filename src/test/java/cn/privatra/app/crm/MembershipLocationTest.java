/*
 * Checks the colleague map screen and the service that uploads one's own position, with StandIn
 * answering the colleague list and the position requests. setUp signs in with the Membership role,
 * grants fine location, fixes the device position through two system properties, and queues a
 * three-entry colleague list; tearDown removes the properties again. The tests cover listing and
 * map markers, turning on sharing, which starts the upload service, stopping location fixes after
 * the screen closes while sharing is off, and the retry dialog after a failed load. Views are
 * reached through map() and colleagues(), and settle() waits until the asynchronous rendering has
 * reached a given state.
 */
package cn.privatra.app.crm;

import static cn.privatra.app.crm.ManageKit.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser.RoleType;
import cn.privatra.app.common.util.location.LocationUtils;
import cn.privatra.app.common.util.location.OnLocationListener;
import cn.privatra.app.crm.activity.ActivityMembershipLocation;
import cn.privatra.app.crm.service.ServiceMembershipLocation;

/** Colleagues' positions on the map (home menu "gps") and the service that shares one's own. */
@RunWith(RobolectricTestRunner.class)
public class MembershipLocationTest {
    private static final String COLLEAGUES = "app/club/membership/maintain/getSpecialUserList";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(RoleType.Membership);
        // Without this permission the screen could not take a location fix, and no own position or
        // marker would appear.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // These properties supply the device position. The upload test later expects longitude
        // 116.404 as x and latitude 39.915 as y.
        System.setProperty("location.latitude", "39.915");
        System.setProperty("location.longitude", "116.404");
        // The entries are deliberately out of display order: an own entry, then an offline
        // colleague with an empty gps, then an online colleague with a phone number and a fix 30
        // seconds old. This lets the tests check how the screen sorts them and what happens when a
        // colleague has no position.
        JSONArray list = new JSONArray()
                .put(new JSONObject().put("userId", 1001).put("realname", "Tester").put("online", 1).put("gps", "116.40,39.90"))
                .put(new JSONObject().put("userId", 2003).put("realname", "Qian").put("online", 0).put("gps", ""))
                .put(new JSONObject().put("userId", 2002).put("realname", "Zhou").put("online", 1).put("gps", "116.41,39.91")
                        .put("phone", "13900002002").put("gpsLogTime", System.currentTimeMillis() / 1000 - 30));
        StandIn.answerOk(COLLEAGUES, new JSONObject().put("list", list));
    }

    @After
    public void tearDown() {
        // The properties are JVM-wide, so they are cleared to keep the fixed position out of other
        // test classes.
        System.clearProperty("location.latitude");
        System.clearProperty("location.longitude");
    }

    private Activity open() throws Exception {
        // Started from a throwaway plain Activity; the screen under test is then taken as the next
        // started activity.
        ActivityMembershipLocation.redirectToActivity(Robolectric.setupActivity(Activity.class));
        return Session.openNext();
    }

    private static ViewGroup map(Activity a) {
        // The map and list containers each wrap the real view as their first child, so both
        // helpers go down one level.
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.lay_membership_location_map)).getChildAt(0);
    }

    private static ViewGroup colleagues(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.lay_membership_location_memberships)).getChildAt(0);
    }

    @Test
    public void colleaguesAreListedAndShownOnTheMap() throws Exception {
        Activity a = open();
        settle(() -> colleagues(a).getChildCount() == 3);
        // Own entry first, then online colleagues, then offline ones.
        assertEquals(a.getString(R.string.txt_membership_location_mine) + "|Zhou|Qian|", ManageKit.texts(colleagues(a)));
        // Both placed markers are in: the map opens on one's own position with its window.
        settle(() -> map(a).findViewById(R.id.iv_membership_location_mine_info_window_switch) != null);
        assertEquals(a.getString(R.string.txt_membership_location_mine_switch_off),
                ((TextView) map(a).findViewById(R.id.tv_membership_location_mine_info_window_status)).getText().toString());

        // The offline colleague has an empty gps, so clicking it shows a toast instead of moving
        // the map.
        colleagues(a).getChildAt(2).performClick();
        assertEquals(a.getString(R.string.toast_membership_location_no_others_location), ShadowToast.getTextOfLatestToast());
        colleagues(a).getChildAt(1).performClick();
        settle(() -> map(a).findViewById(R.id.tv_membership_location_other_info_window_name) != null);
        assertEquals("Zhou", ((TextView) map(a).findViewById(R.id.tv_membership_location_other_info_window_name)).getText().toString());
        assertEquals(a.getString(R.string.txt_membership_location_others_online),
                ((TextView) map(a).findViewById(R.id.tv_membership_location_other_info_window_status)).getText().toString());
        // The call button in a colleague's window dials the phone number from that colleague's
        // list entry.
        map(a).findViewById(R.id.iv_membership_location_other_info_window_call).performClick();
        assertEquals("tel:13900002002", Session.nextStarted().getDataString());
    }

    @Test
    public void theSwitchStartsTheServiceThatUploadsThePosition() throws Exception {
        Activity a = open();
        settle(() -> map(a).findViewById(R.id.iv_membership_location_mine_info_window_switch) != null);
        map(a).findViewById(R.id.iv_membership_location_mine_info_window_switch).performClick();
        // Sharing needs a confirmation first; only after it is accepted is the share flag set and
        // the service started.
        ManageKit.confirmLatestDialog();
        assertTrue(LocationUtils.getInstance().isShareLocation());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceMembershipLocation.class.getName(), start.getComponent().getClassName());

        StandIn.answerOk("app/club/membership/maintain/set-gps", new JSONObject());
        StandIn.answerOk("app/club/membership/maintain/on-gps", new JSONObject());
        // The service is built from the exact intent the screen started, so any extras it carries
        // also reach the service.
        ServiceController<ServiceMembershipLocation> service = Robolectric.buildService(ServiceMembershipLocation.class, start).create().startCommand(0, 1);
        assertTrue(ServiceMembershipLocation.isRunning());
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        // The upload runs asynchronously, so the test waits for the request to be recorded before
        // reading its fields.
        settle(() -> StandIn.lastRequest("app/club/membership/maintain/set-gps") != null);
        JSONObject sent = StandIn.lastRequest("app/club/membership/maintain/set-gps");
        assertEquals(116.404, Double.parseDouble(sent.getString("x")), 1e-9);
        assertEquals(39.915, Double.parseDouble(sent.getString("y")), 1e-9);

        // Destroying the service clears its running flag and sends the on-gps request, so that
        // answer must already be queued.
        service.destroy();
        assertFalse(ServiceMembershipLocation.isRunning());
        StandIn.awaitRequest("app/club/membership/maintain/on-gps");
    }

    @Test
    public void leavingTheMapWhileNotSharingStopsTheRepeatedFixes() throws Exception {
        // Starts the repeating location fixes before the screen opens, so the test can check that
        // leaving the screen stops them.
        LocationUtils.getInstance().updateLocation(); // as the entry screen does
        ActivityController<ActivityMembershipLocation> screen = Robolectric.buildActivity(ActivityMembershipLocation.class).setup();
        settle(() -> colleagues(screen.get()).getChildCount() == 3);
        screen.pause().stop().destroy();
        // A one-element array, so the anonymous listener can change the count.
        final int[] fixes = {0};
        OnLocationListener counter = new OnLocationListener() {
            @Override
            public void onGetLocation(BDLocation location) {
                fixes[0]++;
            }

            @Override
            public void onGetLocationFail() {
                fixes[0]++;
            }
        };
        LocationUtils.getInstance().addMapListener(counter);
        try {
            // 16 seconds of clock give the repeating fixes time to report if they were still
            // running. The listener is removed in finally because LocationUtils is shared through
            // getInstance and would otherwise keep it for later tests.
            Session.clock(16000);
        } finally {
            LocationUtils.getInstance().removeMapListener(counter);
        }
        assertEquals(0, fixes[0]);
    }

    @Test
    public void aFailedLoadOffersARetry() throws Exception {
        // Code 5 with no data makes the load fail, which shows the failure dialog instead of an
        // empty list.
        StandIn.answer(COLLEAGUES, 5, "busy", null);
        Activity a = open();
        // Waits until the latest dialog is the load-failure one, since other dialogs may already
        // be showing or still being built.
        settle(() -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            TextView content = d == null ? null : (TextView) d.findViewById(R.id.tv_dialog_content);
            return content != null && a.getString(R.string.txt_membership_location_load_fail_dialog_content)
                    .equals(content.getText().toString());
        });
        StandIn.reset();
        // The retry is answered with an empty list, so afterwards only the own entry remains.
        StandIn.answerOk(COLLEAGUES, new JSONObject().put("list", new JSONArray()));
        ManageKit.confirmLatestDialog();
        settle(() -> colleagues(a).getChildCount() == 1);
        assertEquals(View.VISIBLE, colleagues(a).getChildAt(0).getVisibility());
    }
}
