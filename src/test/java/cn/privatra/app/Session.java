package cn.privatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.privatra.app.club.model.ItemClubRole;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.SPUtils;

/** A signed-in user stored the way login stores it, and the activities the app starts. */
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
        user.imHost = System.getProperty("standin.bind", "127.0.0.1");
        user.imPort = 9500;
        for (ItemUser.RoleType r : roles) {
            ItemClubRole role = new ItemClubRole();
            role.role = r;
            user.roles.add(role);
        }
        SPUtils.getInstance().saveCurrentUser(user);
        if (roles.length > 0) {
            SPUtils.getInstance().setCurrentRole(roles[0]);
        }
        return user;
    }

    /** The next activity the app started (from anywhere), or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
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

    /**
     * Creates the app's service and lets bindService reach it (Robolectric otherwise connects
     * bindService callers with a null binder). Returns the running service.
     */
    public static <T extends Service> T serve(Class<T> cls) {
        T service = Robolectric.setupService(cls);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(RuntimeEnvironment.getApplication(), cls), service.onBind(intent));
        return service;
    }
}
