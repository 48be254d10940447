/*
 * Helpers shared by the home tests. openHome starts the hub the way sign-in does and returns the
 * opened activity, toast reads the newest toast's text, and confirmDialog clicks the confirm
 * button of the newest dialog.
 */
package cn.privatra.app.home;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.home.activity.ActivityHome;

/** What the entry and home tests share: the home screen, toasts and confirm dialogs. */
public final class HomeKit {
    private HomeKit() {
    }

    /** Opens the home screen the way the app does after a sign-in. */
    public static ActivityHome openHome() throws Exception {
        // Session.openNext opens the activity this call just started, so the two calls must stay
        // in this order.
        ActivityHome.redirectToActivity(RuntimeEnvironment.getApplication());
        return Session.openNext();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Confirms the newest DialogUtils confirm dialog. */
    public static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
    }
}
