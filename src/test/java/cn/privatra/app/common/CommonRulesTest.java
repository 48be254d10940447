/*
 * Checks the shared plumbing under every screen: the response handler's signed-out and notify
 * branches, TaskUploadFiles, DBCacheUtils, LanguageUtils with the base request params, and
 * FooterListView paging. post() is the common path: it clears got, sends a request with the base
 * params as the screens do, and waits until a callback fills got, so assertions run after the
 * handler has finished. tearDown puts the language back to System because the choice is saved and
 * applied to the application, and later tests would otherwise inherit it.
 */
package cn.privatra.app.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import cn.privatra.app.App;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.activity.ActivityTextViewer;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.util.LanguageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.network.TaskUploadFiles;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.entry.activity.ActivityEntryLogin;

/** The shared rules under every screen: the response handler, uploads, the cache and the language. */
@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {
    /**
     * A one-slot holder written by post()'s callbacks. "error" marks onError; any other value is
     * the raw JSON body handed to onSuccess.
     */
    private final String[] got = new String[1];

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn();
    }

    @After
    public void tearDown() {
        LanguageUtils.getInstance().saveCurrentLanguage(LanguageUtils.Language.System);
        LanguageUtils.getInstance().setAppLanguage(App.getInstance());
    }

    /** Posts to path the way the screens do and waits for the answer. */
    private void post(String path) throws Exception {
        // Cleared so that the wait below cannot pass on an earlier answer.
        got[0] = null;
        VolleyUtils.post(App.getInstance().getRequestQueue(), Constant.ROOT_URL + path, VolleyUtils.getBaseHttpParams(),
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String json) {
                        got[0] = json;
                    }

                    @Override
                    public void onError(VolleyError e) {
                        got[0] = "error";
                    }
                });
        StandIn.await(() -> got[0] != null);
    }

    /** An open screen, so that the handler has somewhere to show its dialogs. */
    private Activity openScreen() throws Exception {
        // Keeps a screen open so that the response handler's dialogs have an activity to attach
        // to.
        ActivityTextViewer.redirectToActivity(App.getInstance(), "screen");
        return Session.openNext();
    }

    @Test
    public void loggedOutAnswerShowsTheDialogAndItsConfirmSignsOut() throws Exception {
        Activity screen = openScreen();
        // Code 1002 is the answer this test expects the handler to treat as signed out.
        StandIn.answer("app/club/news", 1002, "Signed in elsewhere", null);
        post("app/club/news");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(App.getInstance().getString(R.string.toast_response_error_user_is_logout),
                ((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString());
        // Confirming starts the sign-out, which completes asynchronously.
        dialog.findViewById(R.id.tv_dialog_confirm).performClick();

        // Waits for the user id to be cleared. Only then is the login screen started, the open
        // screen finishing and the session token empty.
        StandIn.await(() -> SPUtils.getInstance().getCurrentUserId() == 0);
        assertEquals(ActivityEntryLogin.class.getName(), Session.nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals("", SPUtils.getInstance().getString(SPUtils.USER_SESS, ""));
    }

    @Test
    public void notifyOfAnAnswerShowsAnAlertOrAToast() throws Exception {
        openScreen();
        // answerRaw supplies the whole body. cn 0 with a notify block of type alert fills the
        // dialog's title, message and button from its data.
        StandIn.answerRaw("app/club/news", new JSONObject().put("cn", 0).put("data", new JSONObject())
                .put("notify", new JSONObject().put("type", "alert").put("data", new JSONObject()
                        .put("title", "Notice").put("message", "Closed on Monday").put("confirmBtn", "Got it"))).toString());
        post("app/club/news");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Notice", ((TextView) alert.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals("Closed on Monday", ((TextView) alert.findViewById(R.id.tv_dialog_content)).getText().toString());
        assertEquals("Got it", ((TextView) alert.findViewById(R.id.tv_dialog_confirm)).getText().toString());

        // An answer with cn 3 whose notify block is a toast. The toast message is shown, and the
        // user id stays set, so this code does not sign out.
        StandIn.answerRaw("app/club/news", new JSONObject().put("cn", 3).put("message", "x")
                .put("notify", new JSONObject().put("type", "toast").put("data", new JSONObject().put("message", "Points +5"))).toString());
        post("app/club/news");
        assertEquals("Points +5", ShadowToast.getTextOfLatestToast());
        assertTrue(SPUtils.getInstance().getCurrentUserId() != 0);
    }

    @Test
    public void uploadStoresTheFileOnTheImageHostAndReturnsItsAddress() throws Exception {
        StandIn.answerOk("app/welcome/upyun-file", new JSONObject().put("policy", "p").put("signature", "s"));
        File photo = new File(App.getInstance().getCacheDir(), "photo.jpg");
        // The bytes need not be a real JPEG: the upload carries them as they are, and they are
        // read back below.
        byte[] bytes = "not really a jpeg".getBytes("UTF-8");
        Files.write(photo.toPath(), bytes);
        final List<?>[] urls = new List<?>[1];
        // The template goes to the signing request unchanged. In the returned address, {.suffix}
        // is replaced by the file's suffix, so "avatar/1001{.suffix}" with photo.jpg becomes
        // "avatar/1001.jpg".
        new TaskUploadFiles(App.getInstance().getRequestQueue()).startUpload(photo.getPath(), "avatar/1001{.suffix}", new Listener() {
            @Override
            public void onSuccess(List<String> fileUrls) {
                urls[0] = fileUrls;
            }
        });
        StandIn.await(() -> urls[0] != null);

        assertEquals("avatar/1001{.suffix}", StandIn.lastRequest("app/welcome/upyun-file").getString("path"));
        assertEquals(1, urls[0].size());
        assertEquals(Constant.UPYUN_URL + "avatar/1001.jpg", urls[0].get(0));
        // Fetching the returned address gives back exactly the bytes that were written.
        okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url((String) urls[0].get(0)).build()).execute();
        assertArrayEquals(bytes, r.body().bytes());
    }

    @Test
    public void uploadStopsWhenTheBackendRefusesTheSecret() throws Exception {
        StandIn.answer("app/welcome/upyun-file", 2, "no", null);
        final boolean[] failed = new boolean[1];
        // The file does not exist, but the refused signature ends the task before any file is
        // read.
        new TaskUploadFiles(App.getInstance().getRequestQueue()).startUpload("/nonexistent.jpg", "a/{random}", new Listener() {
            @Override
            public void onGetUpyunSecretFail() {
                failed[0] = true;
            }
        });
        StandIn.await(() -> failed[0]);
        // The refused signing request is the only request made; no upload follows it.
        assertEquals(1, StandIn.requests().size());
    }

    @Test
    public void cacheKeepsTheLastSavedDataPerKey() throws Exception {
        DBCacheUtils.saveData("club_news", "old");
        // A second save under the same key replaces the first.
        DBCacheUtils.saveData("club_news", "new");
        final String[] read = {"unset", "unset"};
        DBCacheUtils.getData("club_news", data -> read[0] = data);
        DBCacheUtils.getData("other", data -> read[1] = data);
        // Only the second read is awaited, so the check relies on reads answering in the order
        // they were asked. A key never saved reads as null.
        StandIn.await(() -> !"unset".equals(read[1]));
        assertEquals("new", read[0]);
        assertNull(read[1]);
    }

    @Test
    public void chosenLanguageNamesTheTextsAndIsSentWithEveryRequest() throws Exception {
        LanguageUtils.getInstance().saveCurrentLanguage(LanguageUtils.Language.Traditional);
        // setAppLanguage returns a context whose resources use the chosen language.
        Context traditional = LanguageUtils.getInstance().setAppLanguage(App.getInstance());
        assertEquals("確定", traditional.getString(R.string.confirm));
        // getBaseHttpParams reads the saved choice when it is called and sends the enum's name.
        assertEquals("Traditional", VolleyUtils.getBaseHttpParams().get("language"));

        LanguageUtils.getInstance().saveCurrentLanguage(LanguageUtils.Language.English);
        Context english = LanguageUtils.getInstance().setAppLanguage(App.getInstance());
        // The argument "42" fills the placeholder in the download-progress text.
        assertEquals("Downloading the new version: 42%", english.getString(R.string.txt_update_dialog_notifier, "42"));
        StandIn.answerOk("app/club/news", new JSONObject().put("id", 7));
        post("app/club/news");
        JSONObject sent = StandIn.lastRequest("app/club/news");
        assertEquals("English", sent.getString("language"));
        // sess comes from the signed-in session, and the answer's payload reaches onSuccess under
        // "data".
        assertEquals("sess-1001", sent.getString("sess"));
        assertEquals(7, new JSONObject(got[0]).getJSONObject("data").getInt("id"));
    }

    @Test
    public void aListThatCountsItsPagesLoadsUntilAShortPageAndThenHidesItsFooter() throws Exception {
        // A plain set-up activity hosts the list so that it gets laid out.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayAdapter<String> rows = new ArrayAdapter<>(screen, android.R.layout.simple_list_item_1);
        FooterListView list = new FooterListView(screen);
        int[] loads = {0};
        // pages of 3 rows, without setHasMore: the second page is full, the third is short
        list.initVariable(3, 1, new FooterListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loads[0]++;
                // Rows are added in a posted task, after the current layout pass: a full page of 3
                // on the first load and a single row on the second.
                list.post(() -> rows.addAll(loads[0] == 1 ? Arrays.asList("4", "5", "6") : Arrays.asList("7")));
            }

            @Override
            public void onClickFooter(FooterListView.FooterStatus status) {
            }
        }, null);
        list.setAdapter(rows);
        screen.setContentView(list);
        rows.addAll("1", "2", "3");
        // 500 ms lets layout reach the end, load and repeat. The full second page keeps paging
        // going, and the one-row third page ends it, giving two loads and seven rows.
        Session.clock(500);
        assertEquals(2, loads[0]);
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7"), Session.texts(list));
    }

    /** Upload callbacks the tests don't look at. */
    private static class Listener implements TaskUploadFiles.OnUploadFilesListener {
        public void onSingleSuccess(int total, int index, String url) {
        }

        public void onSuccess(List<String> fileUrls) {
        }

        public void onGetUpyunSecretSuccess(String policy, String signature) {
        }

        public void onGetUpyunSecretFail() {
        }

        public void onCancelSuccess() {
        }

        public void onUploadFileError(String msg) {
        }
    }
}
