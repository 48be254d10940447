/*
 * Opens the common screens from a plain host activity, the way their callers do, and checks what
 * they show, request and start next. The update tests follow the chain from
 * VersionUtils.checkVersion through ActivityDialogUpdate, the install-permission check and
 * ServiceDownloadApk to the install intent. Files written under StandIn.DATA are what image-host
 * addresses download, so an address with no file gives a failed download. The remaining tests
 * cover the text viewer's two layouts, the image viewer's pages and saving, and ActivityWeb's
 * title, plan button, recreation and address check.
 */
package cn.privatra.app.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import cn.privatra.app.App;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.activity.ActivityDialogUpdate;
import cn.privatra.app.common.activity.ActivityImageViewer;
import cn.privatra.app.common.activity.ActivityTextViewer;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemUpdate;
import cn.privatra.app.common.service.ServiceDownloadApk;
import cn.privatra.app.common.util.VersionUtils;
import cn.privatra.app.common.view.TitleView;

/** The common screens, opened the way their callers open them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding, which saving to the gallery needs
public class CommonScreensTest {
    /**
     * A real set-up activity that starts the screens. Its shadow records what it starts.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void updateCheckOffersTheNewVersionAndDownloadsIt() throws Exception {
        byte[] apk = "new-version-apk".getBytes("UTF-8");
        // A file at upyun/download/app-2.apk under StandIn.DATA is what the apkUrl ending in
        // download/app-2.apk downloads.
        File stored = new File(StandIn.DATA, "upyun/download/app-2.apk");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), apk);
        StandIn.answerOk("app/users/updateVersion", new JSONObject().put("hasUpdate", 1)
                .put("updateContent", "Faster booking").put("apkUrl", Constant.UPYUN_URL + "download/app-2.apk"));

        // Passing true marks the check as asked for by the user. The no-new-version test shows
        // that this also makes the no-update case end in a toast.
        VersionUtils.checkVersion(host, true); // the settings page's "check for updates"
        StandIn.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals("android", StandIn.lastRequest("app/users/updateVersion").getString("clientSystem"));
        ActivityDialogUpdate dialog = Session.open(shadowOf(host).getNextStartedActivity());
        assertEquals("Faster booking", text(dialog, R.id.tv_dialog_content));

        // With install permission granted, confirming goes straight to the download service
        // instead of the settings prompt.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        dialog.findViewById(R.id.tv_dialog_confirm).performClick();
        assertTrue(dialog.isFinishing());
        // Confirming closes the dialog and starts the download service. The service is only
        // recorded here and is run by hand below.
        Intent service = shadowOf(dialog).getNextStartedService();
        assertEquals(ServiceDownloadApk.class.getName(), service.getComponent().getClassName());

        // Registered so that an activity matches the content-URI APK intent the service starts.
        addPackageInstaller();
        ServiceDownloadApk download = Robolectric.buildIntentService(ServiceDownloadApk.class, service).create().get();
        // onStartCommand is called directly to run the download for this intent.
        download.onStartCommand(service, 0, 1);
        StandIn.await(() -> shadowOf(download).peekNextStartedActivity() != null);
        Intent install = shadowOf(download).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI from the app's provider under cache, not as a
        // file path.
        assertEquals("content://cn.privatra.app.provider/cache/app-2.apk", install.getData().toString());
        File got = new File(ServiceDownloadApk.getCacheDirectory(App.getInstance()), "app-2.apk");
        assertArrayEquals(apk, Files.readAllBytes(got.toPath()));
    }

    /** The device's package installer, which takes a downloaded APK file. */
    private void addPackageInstaller() throws Exception {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter apkFilter = new IntentFilter(Intent.ACTION_VIEW);
        apkFilter.addCategory(Intent.CATEGORY_DEFAULT);
        apkFilter.addDataScheme("content");
        apkFilter.addDataType("application/vnd.android.package-archive");
        // The filter matches the install intent above: VIEW, the default category, the content
        // scheme and the APK type.
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(installer, apkFilter);
    }

    @Test
    public void updateMissingOnTheImageHostIsNotInstalledAndTheDownloadFailureIsShown() throws Exception {
        // No file is stored for app-missing.apk, so this download has nothing to fetch.
        ActivityDialogUpdate.redirectToActivity(host, ItemUpdate.parseItem(new JSONObject().put("hasUpdate", 1)
                .put("updateContent", "x").put("apkUrl", Constant.UPYUN_URL + "download/app-missing.apk")));
        ActivityDialogUpdate dialog = Session.openNext();
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        addPackageInstaller();
        dialog.findViewById(R.id.tv_dialog_confirm).performClick();
        Intent service = shadowOf(dialog).getNextStartedService();

        ServiceDownloadApk download = Robolectric.buildIntentService(ServiceDownloadApk.class, service).create().get();
        download.onStartCommand(service, 0, 1);
        String failed = App.getInstance().getString(R.string.toast_update_download_fail);
        // Waits for either outcome, so that a wrongly started install is caught by the assert
        // below instead of hanging the test.
        StandIn.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()) || shadowOf(download).peekNextStartedActivity() != null);
        assertNull(shadowOf(download).getNextStartedActivity());
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateWithoutInstallPermissionSendsToItsSettingsFirst() throws Exception {
        ActivityDialogUpdate.redirectToActivity(host, ItemUpdate.parseItem(new JSONObject().put("hasUpdate", 1)
                .put("updateContent", "x").put("apkUrl", Constant.UPYUN_URL + "download/app-2.apk")));
        ActivityDialogUpdate dialog = Session.openNext();
        // Without install permission, confirming first asks whether to open settings.
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(false);
        dialog.findViewById(R.id.tv_dialog_confirm).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(dialog.getString(R.string.toast_update_permission_fail), ((TextView) ask.findViewById(R.id.tv_dialog_content)).getText().toString());
        ask.findViewById(R.id.tv_dialog_confirm).performClick();
        // The settings screen is opened for a result, so that its answer can be handled.
        Intent settings = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        // Coming back from settings with RESULT_CANCELED starts no download, and the permission
        // failure toast is shown.
        shadowOf(dialog).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(dialog).getNextStartedService());
        assertEquals(dialog.getString(R.string.toast_update_permission_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void askedCheckWithoutNewVersionSaysSo() throws Exception {
        // hasUpdate 0: there is no new version.
        StandIn.answerOk("app/users/updateVersion", new JSONObject().put("hasUpdate", 0));
        VersionUtils.checkVersion(host, true);
        String latest = App.getInstance().getString(R.string.toast_update_check_no_new_version);
        StandIn.await(() -> latest.equals(ShadowToast.getTextOfLatestToast()));
        // No dialog activity is started when there is nothing new.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void textViewerShowsShortTextBigAndLongTextScrollingAndClosesOnTap() throws Exception {
        // Short text goes into the big view, the scroll view is hidden, and tapping the layout
        // closes the screen.
        ActivityTextViewer.redirectToActivity(host, "Leg day");
        ActivityTextViewer viewer = Session.openNext();
        assertEquals("Leg day", text(viewer, R.id.tv_text_viewer_big));
        assertEquals(View.GONE, viewer.findViewById(R.id.sv_text_viewer).getVisibility());
        viewer.findViewById(R.id.lay_text_viewer).performClick();
        assertTrue(viewer.isFinishing());

        // With 200 characters, the text moves into the small view inside the scroll view and the
        // big view is emptied.
        char[] longText = new char[200];
        Arrays.fill(longText, 'x');
        ActivityTextViewer.redirectToActivity(host, new String(longText));
        ActivityTextViewer scrolling = Session.openNext();
        assertEquals(View.VISIBLE, scrolling.findViewById(R.id.sv_text_viewer).getVisibility());
        assertEquals(200, text(scrolling, R.id.tv_text_viewer_small).length());
        assertEquals("", text(scrolling, R.id.tv_text_viewer_big));
    }

    @Test
    public void imageViewerLoadsFromTheImageHostCountsPagesAndSavesTheImage() throws Exception {
        BufferedImage png = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // Only b.png is written, so the other two pages never finish loading.
        File stored = new File(StandIn.DATA, "upyun/moments/b.png");
        stored.getParentFile().mkdirs();
        ImageIO.write(png, "png", stored);
        ActivityImageViewer.redirectToActivity(host, Arrays.asList(Constant.UPYUN_URL + "moments/a.png",
                Constant.UPYUN_URL + "moments/b.png", Constant.UPYUN_URL + "moments/c.png"), 1);
        ActivityImageViewer viewer = Session.openNext();
        assertEquals("2/3", text(viewer, R.id.tv_image_viewer_index));

        ViewPager pager = (ViewPager) viewer.findViewById(R.id.vp_image_viewer);
        // Only b.png is on the image host: its page is the one whose spinner goes away.
        View[] page = new View[1];
        StandIn.await(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                // An INVISIBLE spinner marks a loaded page. The loop keeps the last match it
                // finds.
                if (pager.getChildAt(i).findViewById(R.id.cpv_img_load).getVisibility() == View.INVISIBLE) {
                    page[0] = pager.getChildAt(i);
                }
            }
            return page[0] != null;
        });
        // The viewer asks for the image with !500 appended to its path.
        assertTrue(StandIn.requests().stream().anyMatch(r -> r.optString("path").endsWith("moments/b.png!500")));
        page[0].findViewById(R.id.iv_image_viewer).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals(App.getInstance().getString(R.string.txt_image_viewer_save), ((TextView) menu.findViewById(R.id.tv_menu)).getText().toString());
        ((ViewGroup) menu.findViewById(R.id.lay_dialog_menu)).getChildAt(0).performClick();
        assertEquals(App.getInstance().getString(R.string.toast_image_viewer_saved, "privatra/Image"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "privatra/Image").list().length);

        // Paging to index 2 updates the counter to "3/3".
        pager.setCurrentItem(2);
        assertEquals("3/3", text(viewer, R.id.tv_image_viewer_index));
        // page[0] is still the b.png page, and a tap on its image closes the viewer.
        page[0].findViewById(R.id.iv_image_viewer).performClick();
        assertTrue(viewer.isFinishing());
        // The single-address overload shows no page counter.
        ActivityImageViewer.redirectToActivity(host, Constant.UPYUN_URL + "moments/a.png");
        ActivityImageViewer single = Session.openNext();
        assertEquals(View.GONE, single.findViewById(R.id.tv_image_viewer_index).getVisibility());
    }

    @Test
    public void webShowsTheTitleAndAddsThePlan() throws Exception {
        StandIn.answerOk("app/plans/subscribe", new JSONObject());
        // Plan 7 and type 1 reappear as planId and type in the subscribe request.
        ActivityWeb.redirectToActivityPlan(host, "https://app.sample-fitness.example/m/plan/7", "Core plan", 7, 1, false);
        ActivityWeb web = Session.openNext();
        // The add button exists only once the page has loaded, so the test waits for it.
        StandIn.await(() -> web.findViewById(R.id.tv_web_plan_add) != null);
        assertEquals("Core plan", ((TitleView) web.findViewById(R.id.lay_title)).getTitle());
        View add = web.findViewById(R.id.tv_web_plan_add);
        assertEquals(View.VISIBLE, add.getVisibility());

        add.performClick();
        JSONObject sent = StandIn.awaitRequest("app/plans/subscribe");
        assertEquals("7", sent.getString("planId"));
        assertEquals("1", sent.getString("type"));
        // After a successful subscribe the button hides and a success toast is shown.
        StandIn.await(() -> add.getVisibility() == View.GONE);
        assertEquals(App.getInstance().getString(R.string.toast_system_plan_item_add_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webRecreatedShowsItsPageOnce() throws Exception {
        ActivityWeb.redirectToActivity(host, "https://app.sample-fitness.example/m/news/3", "News");
        // Built from the recorded intent and recreated, the screen must still hold exactly one
        // fragment, so the page is not added twice.
        ActivityController<ActivityWeb> web = Robolectric.buildActivity(ActivityWeb.class, Session.nextStarted()).setup();
        web.recreate();
        assertEquals(1, web.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void webRefusesAnAddressWithoutAHost() throws Exception {
        // "nowhere" has no host, so nothing is started and the wrong-address toast is shown.
        ActivityWeb.redirectToActivity(host, "nowhere", "x");
        assertNull(Session.nextStarted());
        assertEquals(App.getInstance().getString(R.string.toast_web_wrong_url), ShadowToast.getTextOfLatestToast());
    }
}
