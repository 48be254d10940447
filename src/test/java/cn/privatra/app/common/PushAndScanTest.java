/*
 * Drives the push and QR paths end to end under Robolectric. A text push broadcast must become a
 * system notification, and tapping it must run through the transitional activity to the page named
 * in its payload. A chat payload must open the chat with its sender. Decoded preview frames must
 * show plain text, open a web address, or hand the text back as an activity result. The scanner
 * tests set up a back camera, its permission and the preview surface, then feed frames by hand.
 */
package cn.privatra.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.activity.ActivityPushMessageTransitional;
import cn.privatra.app.common.activity.ActivityQRCodeScan;
import cn.privatra.app.common.activity.ActivityTextViewer;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.activity.BaseActivityScan;
import cn.privatra.app.im.activity.ActivityIM;

/** Push messages (XG receiver, notification, transitional activity) and the QR scanner. */
@RunWith(RobolectricTestRunner.class)
public class PushAndScanTest {
    /**
     * Plain activity, fully set up, that redirect helpers and pending intents use as their
     * context; whatever it starts is read back with Session.nextStarted().
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void pushBecomesANotificationWhoseTapOpensItsPage() throws Exception {
        // A custom payload: its title and message must become the notification's title and text,
        // and data.url is the page the tap must open.
        JSONObject push = new JSONObject().put("type", "custom").put("title", "Open day").put("message", "Come on Sunday")
                .put("data", new JSONObject().put("url", "https://app.sample-fitness.example/m/open-day"));
        // Setting the package limits delivery to this app's own receivers; the JSON travels as a
        // string under EXTRA_CONTENT.
        Intent broadcast = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(host.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, XGPushBaseReceiver.TYPE_TEXT)
                .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, push.toString());
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        // The notification is waited for rather than asserted at once, and exactly one must be
        // posted.
        StandIn.await(() -> notifications().size() == 1);

        Notification n = notifications().get(0);
        assertEquals("Open day", shadowOf(n).getContentTitle().toString());
        assertEquals("Come on Sunday", shadowOf(n).getContentText().toString());

        // The saved Intent inside the notification's PendingIntent is what a tap would start; the
        // transitional activity it opens must finish straight away after starting the real target.
        Activity transitional = Session.open(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(transitional.isFinishing());
        Intent web = Session.nextStarted();
        assertEquals(ActivityWeb.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app.sample-fitness.example/m/open-day", web.getStringExtra(ActivityWeb.INTENT_URL));
    }

    @Test
    public void chatNotificationTapOpensTheChatWithItsSender() throws Exception {
        String payload = new JSONObject().put("type", "IMMessage").put("data", new JSONObject().put("sender", 2002)).toString();
        // Builds the same kind of tap intent directly, without a notification; the IMMessage
        // payload names sender 2002.
        PendingIntent tap = ActivityPushMessageTransitional.getTransitionalPendingIntent(host, payload, 1);
        Session.open(shadowOf(tap).getSavedIntent());
        Intent chat = Session.nextStarted();
        assertEquals(ActivityIM.class.getName(), chat.getComponent().getClassName());
        // The sender from data.sender arrives as a long extra, so 2002 in the JSON reads back as
        // 2002L; a missing extra would give the default 0 and fail.
        assertEquals(2002L, chat.getLongExtra("intent_to_id", 0));
    }

    /**
     * Every notification posted through the application's NotificationManager, as recorded by its
     * Robolectric shadow.
     */
    private static java.util.List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** Opens the scanner on a device with a back camera, allowed, and its preview surface up. */
    private BaseActivityScan openScanner(Intent intent) throws Exception {
        // One back-facing camera registered at index 0 gives the scanner a camera to find.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Granting CAMERA before setup() means the permission is already held when the activity
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ActivityQRCodeScan> c = Robolectric.buildActivity(ActivityQRCodeScan.class, intent).setup();
        SurfaceView preview = (SurfaceView) c.get().findViewById(R.id.sv_scan_preview);
        // Robolectric's fake holder creates no surface by itself, so each callback the activity
        // registered is called by hand as if the surface had just been created.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
        return c.get();
    }

    /** A camera preview frame (640x480, the stand-in camera's size) showing the QR code of text. */
    private static byte[] frame(String text) throws Exception {
        // The buffer has w*h luma bytes followed by half as many chroma bytes: 640*480*3/2 =
        // 460800.
        int w = 640, h = 480;
        byte[] yuv = new byte[w * h * 3 / 2];
        // Filling with 255 makes the whole luma plane white; with text null this blank frame is a
        // view with no code in it.
        Arrays.fill(yuv, (byte) 255);
        if (text != null) {
            // The 300x300 code is drawn centred: x offset (640-300)/2 = 170 and y offset
            // (480-300)/2 = 90. It spans luma rows 90 to 389 and columns 170 to 469, all within
            // the first 640*480 bytes.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    if (code.get(x, y)) {
                        // Only dark modules are written, as black luma; chroma bytes are left as
                        // filled.
                        yuv[(y + 90) * w + x + 170] = 0;
                    }
                }
            }
        }
        return yuv;
    }

    @Test
    public void scannedTextIsShownAndScannedAddressIsOpened() throws Exception {
        // The redirect starts the scanner from host, and the started Intent is then built into the
        // activity by openScanner.
        ActivityQRCodeScan.redirectToActivity(host);
        BaseActivityScan scan = openScanner(Session.nextStarted());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.txt_scan_title),
                ((android.widget.TextView) scan.findViewById(R.id.tv_title)).getText().toString());

        // The blank frame comes first: it decodes to nothing, and the scanner must not finish on
        // it.
        scan.onPreviewFrame(frame(null), null);
        scan.onPreviewFrame(frame("Locker 12"), null);
        StandIn.await(scan::isFinishing);
        Intent shown = Session.nextStarted();
        // Text that is not a web address goes to the text viewer under the extra intent_content.
        assertEquals(ActivityTextViewer.class.getName(), shown.getComponent().getClassName());
        assertEquals("Locker 12", shown.getStringExtra("intent_content"));

        // A second scanner, started from a bare Intent, shows that an address read from a code
        // opens the web page instead.
        BaseActivityScan again = openScanner(new Intent(host, ActivityQRCodeScan.class));
        again.onPreviewFrame(frame("https://app.sample-fitness.example/m/club/1"), null);
        StandIn.await(again::isFinishing);
        assertEquals("https://app.sample-fitness.example/m/club/1", Session.nextStarted().getStringExtra(ActivityWeb.INTENT_URL));
    }

    @Test
    public void scanForResultHandsTheTextBack() throws Exception {
        // Request code 1 and a method name; that name must come back unchanged in the result.
        ActivityQRCodeScan.redirectToActivityForResult(host, 1, "onScanned");
        BaseActivityScan scan = openScanner(Session.nextStarted());
        scan.onPreviewFrame(frame("member:1001"), null);
        StandIn.await(scan::isFinishing);
        // A for-result scan returns RESULT_OK with the text under INTENT_QR_CODE_RESULT and the
        // method name under INTENT_JS_METHOD_NAME.
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals("member:1001", result.getStringExtra(ActivityQRCodeScan.INTENT_QR_CODE_RESULT));
        assertEquals("onScanned", result.getStringExtra("INTENT_JS_METHOD_NAME"));
        // Nothing else is started: a result scan only returns, and neither shows the text nor
        // opens a page.
        assertNull(Session.nextStarted());
    }
}
