/*
 * Test helpers for driving the app. signIn writes a user to SPUtils as the logged-in account. The
 * started-activity helpers pull intents from the application's record and build them as real
 * activities. clock advances the main looper, and the text helpers walk the visible view tree
 * depth-first. serve registers a service's binder so that the app's bindService calls receive it.
 * The started-activity record is consumed as it is read, so each intent reaches only one call.
 */
package cn.privatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.privatra.app.club.model.ItemClubRole;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.SPUtils;

/** A signed-in user stored the way login stores it, the activities the app starts, and what they show. */
public final class Session {
    private Session() {
    }

    /** Stores user 1001 of club 1 with the given roles (the first is the current one). */
    public static ItemUser signIn(ItemUser.RoleType... roles) {
        ItemUser user = new ItemUser();
        user.id = 1001;
        user.name = "Tester";
        user.realName = "Tester";
        user.phone = "13800000000";
        user.clubId = 1;
        user.clubName = "Club One";
        user.sess = "sess-1001";
        user.imToken = "1001";
        // The host follows the same standin.bind property that StandIn passes to its server
        // process, with the same default.
        user.imHost = System.getProperty("standin.bind", "127.0.0.1");
        user.imPort = 9500;
        // Each role becomes an ItemClubRole appended to user.roles in the order given.
        for (ItemUser.RoleType r : roles) {
            ItemClubRole role = new ItemClubRole();
            role.role = r;
            user.roles.add(role);
        }
        SPUtils.getInstance().saveCurrentUser(user);
        // With no roles, no current role is set at all.
        if (roles.length > 0) {
            SPUtils.getInstance().setCurrentRole(roles[0]);
        }
        return user;
    }

    /** The next activity the app started (from anywhere), or null. */
    public static Intent nextStarted() {
        // Each call removes the intent it returns, so calling twice yields different intents or
        // null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; for an implicit intent getComponent() returns null and
        // this line throws.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        T a = (T) Robolectric.buildActivity(cls, intent).setup().get();
        return a;
    }

    /** Opens the next activity the app started; fails when it started none. */
    public static <T extends Activity> T openNext() throws ClassNotFoundException {
        Intent next = nextStarted();
        if (next == null) {
            throw new AssertionError("no activity was started");
        }
        return open(next);
    }

    /** Skips started intents, newest first, up to one for cls; null when there is none. */
    public static Intent started(Class<? extends Activity> cls) {
        Intent next;
        // Every non-matching intent read here is consumed and lost, so later nextStarted calls
        // will not see it.
        while ((next = nextStarted()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                return next;
            }
        }
        return null;
    }

    /** Moves the looper clock by ms, so delayed messages and timer ticks are delivered while answers arrive. */
    public static void clock(long ms) throws InterruptedException {
        // Steps in 100 ms slices so timers due in between fire in order; ms is rounded up to whole
        // slices, so 250 runs three slices, 300 ms in all.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real 10 ms pause gives background threads time to post answers before the next
            // slice.
            Thread.sleep(10);
        }
    }

    /** The texts of the shown TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /** The texts of the shown TextViews in the activity's window, in layout order. */
    public static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static void collect(View v, List<String> out) {
        // Only the view's own visibility is tested, but returning here also hides its whole
        // subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so the list holds only text the user can read.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The first shown TextView under root whose text is text, or null. */
    public static TextView withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches the whole text exactly; because the search is depth-first, the first match in
        // layout order is returned.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Creates the app's service and lets bindService reach it (Robolectric otherwise connects
     * bindService callers with a null binder). Returns the running service.
     */
    public static <T extends Service> T serve(Class<T> cls) {
        T service = Robolectric.setupService(cls);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // Maps an intent for cls to the service's own onBind binder, so a ServiceConnection in the
        // app receives it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(RuntimeEnvironment.getApplication(), cls), service.onBind(intent));
        return service;
    }
}
