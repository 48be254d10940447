/*
 * Drives the custom-action flow through Robolectric: the plan's action list opens the make-action
 * screen, which opens the camera recorder, gets back the count of saved frames, uploads them and
 * saves the action, and the result is handed on to the plan settings. The camera is Robolectric's
 * shadow camera, started by firing the recorder surface's callbacks and reached through the
 * recorder's private fields. Touches on the record button drive recording: its length decides
 * whether frames are kept, and releasing above the button cancels. Camera and storage permissions
 * and a mounted external store are set up before each test.
 */
package cn.privatra.app.plan;

import static cn.privatra.app.plan.PlanData.returnResult;
import static cn.privatra.app.plan.PlanData.settle;
import static cn.privatra.app.plan.PlanData.titleRight;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.plan.activity.ActivityActionToPlan;
import cn.privatra.app.plan.activity.ActivityMakeAction;
import cn.privatra.app.plan.activity.ActivityMakeActionRecorder;
import cn.privatra.app.plan.activity.ActivityPlanActionList;
import cn.privatra.app.plan.model.ItemAction;

/** Making an action: recording it with the camera, uploading its frames and saving it. */
@RunWith(RobolectricTestRunner.class)
public class MakeActionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.Membership);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Reads a private field by reflection; getDeclaredField only sees fields declared on the
     * object's own class, so a field moved to a superclass throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Sends one touch at x = 10 and the given y relative to the view, where a negative y lies
     * above it, then calls settle().
     */
    private static void touch(View v, int action, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
        settle();
    }

    /** Opens the recorder and lets its surface come up, which opens and sets up the camera. */
    private static Camera startCamera(ActivityMakeActionRecorder r) throws Exception {
        SurfaceView sv = (SurfaceView) r.findViewById(R.id.sv_recorder);
        // Robolectric never creates a real surface, so every registered callback is told the
        // surface exists, which makes the recorder open its camera.
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(sv.getHolder());
        }
        // The camera is held in the recorder's cameraView field, as that view's mCamera.
        return (Camera) field(field(r, "cameraView"), "mCamera");
    }

    @Test
    public void recordedActionIsUploadedSavedAndHandedToThePlanSettings() throws Exception {
        // An empty object answers the plan's action list.
        StandIn.answerOk("app/customplan/get-motion-list", new JSONObject());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPlanActionList.redirectToActivityCreate(host, 1);
        ActivityPlanActionList pick = Session.openNext();
        titleRight(pick, 1).performClick(); // help, then add
        Intent makeRequest = Session.nextStarted();
        // Built with a controller so the screen can be paused and resumed around the recorder, as
        // it would be underneath it.
        ActivityController<ActivityMakeAction> mc = Robolectric.buildActivity(ActivityMakeAction.class, makeRequest).setup();
        ActivityMakeAction make = mc.get();
        titleRight(make, 0).performClick();
        assertEquals(make.getString(R.string.toast_make_action_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) make.findViewById(R.id.et_make_action_name)).setText("Wall sit");
        // With a name set, saving is refused next because there is no video yet; the checks run
        // name first.
        titleRight(make, 0).performClick();
        assertEquals(make.getString(R.string.toast_make_action_video_empty), ShadowToast.getTextOfLatestToast());

        make.findViewById(R.id.iv_make_action_recording).performClick();
        Intent recordRequest = Session.nextStarted();
        // Pauses the make screen while the recorder is in front.
        mc.pause();
        ActivityMakeActionRecorder r = Session.open(recordRequest);
        Camera camera = startCamera(r);
        assertTrue(shadowOf(camera).isPreviewing());
        // The preview is rotated 90 degrees, 480 px high, and fed through four callback buffers.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals(480, camera.getParameters().getPreviewSize().height);
        assertEquals(4, shadowOf(camera).getAddedCallbackBuffers().size());

        View makeButton = r.findViewById(R.id.tv_recorder_make);
        touch(makeButton, MotionEvent.ACTION_DOWN, 10);
        // 640 × 480 × 3 / 2 = 460800 bytes, the size of one NV21 frame of 640 by 480.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]); // a frame is sampled
        // Moving to y = -5, above the button, shows the release-to-cancel hint.
        touch(makeButton, MotionEvent.ACTION_MOVE, -5);
        assertEquals(View.VISIBLE, r.findViewById(R.id.tv_recorder_release_cancel).getVisibility());
        touch(makeButton, MotionEvent.ACTION_UP, 10); // released at once
        // Released on the button at once, the recording is too short: it is dropped and the button
        // shows again.
        assertEquals(r.getString(R.string.toast_make_action_recorder_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, makeButton.getVisibility());

        touch(makeButton, MotionEvent.ACTION_DOWN, 10);
        Thread.sleep(2100); // the shortest recording the recorder keeps is 2 s
        touch(makeButton, MotionEvent.ACTION_UP, 10);
        // A recording longer than the shortest kept length shows the save bar.
        assertEquals(View.VISIBLE, r.findViewById(R.id.lay_recorder_save).getVisibility());
        // The host camera's NV21 frames cannot be encoded here (YuvImage has no host
        // implementation), so the frames go through the recorder's own saving step directly.
        for (int i = 0; i < 3; i++) {
            r.saveBitmap(Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888), "" + i);
        }
        // The third frame, named "2", is written as 0002.jpg in the recorder's directory.
        assertTrue(new File(ActivityMakeActionRecorder.DIRECTORY, "0002.jpg").exists());
        r.findViewById(R.id.tv_recorder_save).performClick();
        // Saving returns the number of frames kept, 3.
        assertEquals(3, shadowOf(r).getResultIntent().getIntExtra(ActivityMakeActionRecorder.INTENT_IMAGE_COUNT, 0));
        returnResult(make, recordRequest, r);
        mc.resume(); // back from the recorder
        // Back on the make screen, a recorded video shows the re-record button.
        assertEquals(View.VISIBLE, make.findViewById(R.id.iv_make_action_rerecording).getVisibility());

        // The upload-policy path is answered with a policy and signature, and the save with id 88.
        StandIn.answerOk("app/welcome/upyun-file", new JSONObject().put("policy", "p").put("signature", "s"));
        StandIn.answerOk("app/customplan/add-edit-motion", new JSONObject().put("id", 88).put("updateTime", 1700000000));
        titleRight(make, 0).performClick();
        JSONObject saved = StandIn.awaitRequest("app/customplan/add-edit-motion");
        assertEquals("Wall sit", saved.getString("title"));
        JSONArray images = new JSONArray(saved.getString("images"));
        assertEquals(3, images.length());
        // images holds three uploaded addresses, and the cover is the first of them.
        assertEquals(images.getString(0), saved.getString("cover"));
        assertTrue(images.getString(2).startsWith("http://upyun.sample-fitness.example/app/custom/motion/"));
        StandIn.await(() -> { settle(); return make.isFinishing(); });
        // The saved action, carrying the id 88 from the answer, is returned to the plan's list.
        ItemAction made = (ItemAction) shadowOf(make).getResultIntent().getSerializableExtra("intent_item");
        assertEquals(88, made.id);

        returnResult(pick, makeRequest, make);
        // The list passes the made action straight on to the plan settings screen.
        Intent settings = Session.nextStarted();
        assertEquals(ActivityActionToPlan.class.getName(), settings.getComponent().getClassName());
        assertEquals("Wall sit", ((ItemAction) settings.getSerializableExtra("intent_item")).name);
    }

    @Test
    public void recordingNeedsStorageAndMovingUpCancelsIt() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityMakeAction.redirectToActivity(host, 1);
        ActivityMakeAction make = Session.openNext();
        make.findViewById(R.id.iv_make_action_recording).performClick();
        ActivityMakeActionRecorder r = Session.openNext();
        startCamera(r);
        View makeButton = r.findViewById(R.id.tv_recorder_make);

        // With the store removed, pressing the button only toasts and the progress bar stays
        // hidden.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        touch(makeButton, MotionEvent.ACTION_DOWN, 10);
        assertEquals(r.getString(R.string.toast_make_action_recorder_no_storage), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, r.findViewById(R.id.pb_recorder).getVisibility());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        touch(makeButton, MotionEvent.ACTION_DOWN, 10);
        // With the store back, the press starts recording and shows progress.
        assertEquals(View.VISIBLE, r.findViewById(R.id.pb_recorder).getVisibility());
        Thread.sleep(2100);
        touch(makeButton, MotionEvent.ACTION_UP, -20); // released above the button
        // Releasing above the button cancels: no save bar, and the button is back.
        assertEquals(View.GONE, r.findViewById(R.id.lay_recorder_save).getVisibility());
        assertEquals(View.VISIBLE, makeButton.getVisibility());
    }
}
