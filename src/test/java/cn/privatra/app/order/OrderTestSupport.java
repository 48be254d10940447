/*
 * Shared static helpers for the order-module tests, holding no state between calls: host() and
 * appHost() build and set up a throwaway activity to launch screens from, idle() advances the main
 * looper so posted and delayed work runs, and obj() and arr() turn flat argument lists into JSON
 * bodies for answers.
 */
package cn.privatra.app.order;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import cn.privatra.app.common.activity.BaseActivity;

import java.time.Duration;

/** Answers in the backend's shape for the order module's screens, their hosts, and the looper. */
final class OrderTestSupport {
    private OrderTestSupport() {
    }

    /** A plain activity to start the screens from, as their callers do. */
    static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** One of the app's own screens (in ActivitiesContainer), for callers that look at the screen below. */
    static Activity appHost() {
        return Robolectric.buildActivity(AppScreen.class).setup().get();
    }

    public static class AppScreen extends BaseActivity {
    }

    /** Lets the posted and delayed work of the screens run (pagers jump to their middle page late). */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads its arguments as key, value pairs: obj("a", 1, "b", 2) gives {"a":1,"b":2}; each key
     * must be a String, an odd count fails on the last key with ArrayIndexOutOfBoundsException,
     * and a repeated key keeps the later value.
     */
    static JSONObject obj(Object... keyValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    static JSONArray arr(Object... values) {
        JSONArray a = new JSONArray();
        for (Object v : values) {
            a.put(v);
        }
        return a;
    }
}
