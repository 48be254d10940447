package cn.privatra.app.order;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import cn.privatra.app.common.activity.BaseActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Answers in the backend's shape for the order module's screens, and small view look-ups. */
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

    /** All visible texts under the view, in layout order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The first visible TextView under root showing exactly this text, or null. */
    static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
