/*
 * Walks the settings screen and the language picker as the hub's user page opens them. Saving a
 * language finishes both screens and starts ActivityEntry with a cleared task; settings reopened
 * after that show their texts in the picked language. Leaving the picker with an unsaved choice
 * asks first, and cancelling closes it without storing the choice or restarting. setUp clears the
 * preferences and signs in as a plain user, and tearDown stores the system language again.
 */
package cn.privatra.app.home;

import static cn.privatra.app.Session.clock;
import static cn.privatra.app.Session.started;
import static cn.privatra.app.Session.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.LanguageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.VersionUtils;
import cn.privatra.app.entry.activity.ActivityEntry;
import cn.privatra.app.home.activity.ActivityHome;
import cn.privatra.app.home.activity.ActivitySetting;
import cn.privatra.app.home.activity.ActivitySettingLanguage;

/** Settings and the language picker, whose choice the app then shows in that language's strings. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        SPUtils.getInstance().clear();
        Session.signIn(ItemUser.RoleType.User);
    }

    @After
    public void tearDown() {
        // the preferences outlive the test: later tests start in the system language again
        LanguageUtils.getInstance().saveCurrentLanguage(LanguageUtils.Language.System);
    }

    /** The settings screen as the hub's user page opens it. */
    private static ActivitySetting openSetting() throws Exception {
        ActivityHome home = HomeKit.openHome();
        home.findViewById(R.id.lay_home_tab_user).performClick();
        clock(100);
        home.findViewById(R.id.lay_home_user_setting).performClick();
        // The click fires an intent, and Session.open turns that intent into a running settings
        // activity.
        return Session.open(started(ActivitySetting.class));
    }

    @Test
    public void settingsShowTheVersionAndLanguageAndOpenTheirPages() throws Exception {
        ActivitySetting setting = openSetting();
        assertTrue(texts(setting).containsAll(Arrays.asList(
                setting.getString(R.string.txt_setting_version_current, VersionUtils.getVersionName(setting)),
                setting.getString(R.string.txt_setting_language_system))));
        // the server switch on the title bar stays invisible on the production server
        ViewGroup right = setting.findViewById(R.id.lay_title_right);
        // The last child of the title bar's right side is the DEV text.
        TextView dev = (TextView) right.getChildAt(right.getChildCount() - 1);
        assertEquals("DEV", dev.getText().toString());
        // An alpha of exactly 0 keeps the DEV text laid out and clickable, yet unseen.
        assertEquals(0f, dev.getAlpha(), 0f);
        setting.findViewById(R.id.lay_setting_about).performClick();
        assertNotNull(started(ActivityWeb.class));
        setting.findViewById(R.id.lay_setting_language).performClick();
        assertNotNull(started(ActivitySettingLanguage.class));
    }

    /** Opens the picker from the settings, picks the row, saves and reopens the settings. */
    private static ActivitySetting pickAndSave(int row) throws Exception {
        ActivitySetting setting = openSetting();
        setting.findViewById(R.id.lay_setting_language).performClick();
        ActivitySettingLanguage picker = Session.open(started(ActivitySettingLanguage.class));
        // row is the picker row's view id, as in the lay_setting_language_* ids used below.
        picker.findViewById(row).performClick();
        ((ViewGroup) picker.findViewById(R.id.lay_title_right)).getChildAt(0).performClick();
        // every screen is closed and the app starts again from the launch screen
        assertTrue(setting.isFinishing());
        assertTrue(picker.isFinishing());
        Intent restart = started(ActivityEntry.class);
        // The flags are masked, so other flags on the restart intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The settings are opened afresh after the restart, so their texts are built in the newly
        // stored language.
        return openSetting();
    }

    @Test
    public void theSavedLanguageIsShownInItsOwnStrings() throws Exception {
        // The Traditional Chinese row is expected to show 設定 and 多語言 afterwards.
        ActivitySetting setting = pickAndSave(R.id.lay_setting_language_traditional);
        assertEquals(LanguageUtils.Language.Traditional, LanguageUtils.getInstance().getCurrentLanguage());
        assertTrue(texts(setting).containsAll(Arrays.asList("設定", "多語言")));

        // For the Simplified Chinese row only the strings are checked, not the stored language
        // value.
        setting = pickAndSave(R.id.lay_setting_language_simple);
        assertTrue(texts(setting).containsAll(Arrays.asList("设置", "多语言")));

        setting = pickAndSave(R.id.lay_setting_language_english);
        assertEquals(LanguageUtils.Language.English, LanguageUtils.getInstance().getCurrentLanguage());
        assertTrue(texts(setting).containsAll(Arrays.asList("Settings", "Language")));
    }

    @Test
    public void leavingWithAnUnsavedChoiceAsksAndCancelKeepsTheOldLanguage() throws Exception {
        ActivitySetting setting = openSetting();
        setting.findViewById(R.id.lay_setting_language).performClick();
        ActivitySettingLanguage picker = Session.open(started(ActivitySettingLanguage.class));
        // With nothing saved, the check mark is on the system row.
        assertTrue(picker.findViewById(R.id.iv_setting_language_system).isShown());
        picker.findViewById(R.id.lay_setting_language_english).performClick();
        assertTrue(picker.findViewById(R.id.iv_setting_language_english).isShown());
        assertFalse(picker.findViewById(R.id.iv_setting_language_system).isShown());

        // Back with an unsaved choice does not finish the picker; it shows a dialog.
        picker.onBackPressed();
        assertFalse(picker.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_cancel).performClick();
        assertTrue(picker.isFinishing());
        // Cancel closes the picker but leaves the stored language at System.
        assertEquals(LanguageUtils.Language.System, LanguageUtils.getInstance().getCurrentLanguage());
        clock(100);
        // No restart happens, so ActivityEntry is never started and the settings screen stays as
        // it was.
        assertEquals(null, started(ActivityEntry.class));
        assertEquals(View.VISIBLE, setting.findViewById(R.id.lay_setting_language).getVisibility());
    }
}
