/*
 * Tests ServicePostMessage, which queues posts, uploads their pictures and tracks the queue in
 * notification 2001. setUp builds the service, hands its binder to the shadow application so that
 * screens binding to it reach this same instance, and queues the signing answer (policy and
 * signature) every upload needs. Tests post through ActivityCheckPost or the service's start
 * methods, then check the requests StandIn recorded, the notification and isPosting. The order of
 * recorded paths shows the queue: the signing request comes before the post that carries its
 * picture, and one post finishes before the next one starts.
 */
package cn.privatra.app.club;

import static cn.privatra.app.Session.clock;
import static cn.privatra.app.club.ClubTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.luck.picture.lib.entity.LocalMedia;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.club.service.ServicePostMessage;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.home.activity.ActivityCheckPost;

/** The posting service: pictures go to the image host first, then the post; one notification tracks the queue. */
@RunWith(RobolectricTestRunner.class)
public class PostMessageTest {
    private static final String DIARY = "app/user/diarys-new/add-diary-record";
    private static final String UPYUN = "app/welcome/upyun-file";

    /**
     * Built once per test in setUp and shared with the activity through the binding.
     */
    private ServicePostMessage service;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
        // create() runs onCreate only; the service is never started by an intent.
        service = Robolectric.buildService(ServicePostMessage.class).create().get();
        // Without this, the activity's bindService would not reach this instance, and isPosting
        // would not reflect the activity's post.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), ServicePostMessage.class), service.onBind(new Intent()));
        StandIn.answerOk(UPYUN, new JSONObject().put("policy", "p").put("signature", "s"));
    }

    /**
     * Writes a real 8x8 JPEG into the cache directory so the upload has a decodable file, and
     * returns its path.
     */
    private static String picture(String name) throws Exception {
        File f = new File(app().getCacheDir(), name);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getPath();
    }

    @Test
    public void aCheckInPostUploadsItsPictureThenPostsAndClearsTheNotification() throws Exception {
        StandIn.answerOk(DIARY, new JSONObject());
        ActivityCheckPost.redirectToActivity(Robolectric.buildActivity(Activity.class).setup().get(), 3, "hint", "");
        ActivityCheckPost a = Session.openNext();
        a.post("Leg day done", Collections.singletonList(new LocalMedia(picture("p1.jpg"), null, null)));
        // runs the due tasks one by one (no clock advance) up to the binding, so the upload has not
        // come back yet (a whole idle() may also take in its answer on a slow machine)
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Stops as soon as the notification appears, or when no task is due. Either way isPosting
        // is checked before the upload answer can complete the post.
        while (shadowOf(nm).getNotification(2001) == null && !main.isIdle()) {
            main.runOneTask();
        }
        assertNotNull(shadowOf(nm).getNotification(2001));
        assertTrue(service.isPosting());

        // The post request is sent only after the upload, and its images field carries the
        // uploaded address.
        JSONObject sent = StandIn.awaitRequest(DIARY);
        assertEquals("Leg day done", sent.getString("content"));
        assertTrue(sent.getString("images"), sent.getString("images").startsWith("http://upyun.sample-fitness.example/user/diary/"));
        // A check-in posted from the activity sends "0" here. The queue test's startPostToCheck
        // with true sends "1".
        assertEquals("0", sent.getString("syncToCircle"));
        // The signing request names the same user/diary/ folder that the uploaded address ends up
        // in.
        assertTrue(StandIn.lastRequest(UPYUN).getString("path").startsWith("user/diary/"));
        // Delivers the post answer. The notification is then cancelled and the queue is empty.
        clock(200);
        assertNull(shadowOf(nm).getNotification(2001));
        assertTrue(!service.isPosting());
    }

    /**
     * Lists every recorded request path in order, with leading slashes stripped so it compares
     * equal to the path constants.
     */
    private static List<String> paths() throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject r : StandIn.requests()) {
            out.add(r.optString("path").replaceAll("^/+", ""));
        }
        return out;
    }

    @Test
    public void aFailedPostIsRetriedOnceFromTheUploadThenReportedAndDropped() throws Exception {
        // Every diary post is refused with code 1.
        StandIn.answer(DIARY, 1, "try later", new JSONObject());
        ActivityCheckPost.redirectToActivity(Robolectric.buildActivity(Activity.class).setup().get(), 3, "hint", "");
        ActivityCheckPost a = Session.openNext();
        a.post("Leg day done", Collections.singletonList(new LocalMedia(picture("p2.jpg"), null, null)));
        // Two posts and two signing requests show that the retry starts again from the upload.
        // After the second refusal the post is dropped, so isPosting turns false and a toast
        // reports the failure.
        StandIn.await(() -> Collections.frequency(paths(), DIARY) == 2 && !service.isPosting());
        assertEquals(2, Collections.frequency(paths(), UPYUN));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(2001));
        assertEquals(a.getString(cn.privatra.app.R.string.toast_check_post_post_fail), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postsArrivingWhileOneIsInFlightWaitAndGoInOrder() throws Exception {
        StandIn.answerOk("app/club/circles/add", new JSONObject());
        StandIn.answerOk(DIARY, new JSONObject());
        // Both posts are queued before the looper runs, so the second one arrives while the first
        // is still pending.
        service.startPostToMoments("first", new ArrayList<String>());
        service.startPostToCheck("second", new ArrayList<String>(), true);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification text counts the posts still to go, 2 right after both are queued.
        assertEquals(app().getString(cn.privatra.app.R.string.txt_post_message_remain, "2"),
                shadowOf(nm).getNotification(2001).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        StandIn.await(() -> paths().contains(DIARY) && !service.isPosting());
        // The moments post finishes before the check post begins. The check post still makes a
        // signing request even with no pictures, and then sends an empty images field.
        assertEquals(Arrays.asList("app/club/circles/add", UPYUN, DIARY), paths());
        assertEquals("first", StandIn.lastRequest("app/club/circles/add").getString("content"));
        JSONObject second = StandIn.lastRequest(DIARY);
        assertEquals("second", second.getString("content"));
        assertEquals("", second.getString("images"));
        assertEquals("1", second.getString("syncToCircle"));
    }
}
