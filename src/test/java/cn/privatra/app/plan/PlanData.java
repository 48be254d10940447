/*
 * Builds JSON answers in the shapes the plan screens' parsers read, and gives Robolectric helpers
 * that drive those screens in tests. A typical test feeds such answers to a screen, advances the
 * main looper until its delayed work has run, then reads views or passes a child activity's result
 * back to its parent. The class holds no state. Every helper acts on the objects passed to it and
 * on Robolectric's main looper.
 */
package cn.privatra.app.plan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Duration;

/** Answers in the shapes the plan module's parsers read, and small view helpers. */
final class PlanData {
    private PlanData() {
    }

    /** An action as ItemAction.parseItem reads it. */
    static JSONObject action(int id, String title, String... images) throws Exception {
        // Only id, title and images vary. Type 1, difficulty 2, the one "chest" label and the
        // empty cover are fixed, the url ends in the id, and explain is the title plus "
        // explained", so a test can match on that text. With no images the array is empty.
        return new JSONObject().put("id", id).put("type", 1).put("title", title).put("cover", "")
                .put("url", "http://app.sample-fitness.example/motion/" + id).put("difficulty", 2)
                .put("explain", title + " explained").put("images", new JSONArray(images))
                .put("label", new JSONArray().put("chest"));
    }

    static JSONObject list(JSONObject... items) throws Exception {
        // Wraps the items under the "list" key in the given order. With no items it gives an empty
        // array.
        return new JSONObject().put("list", new JSONArray(items));
    }

    /** Lets answers and the screens' delayed (at most 1.5 s) messages through. */
    static void settle() {
        // Advances Robolectric's main looper by 2 s of virtual time, which is more than the
        // longest delay noted above, so posted and delayed messages due in that window run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Hands the finished child's result to the parent that started it with the given intent. */
    static void returnResult(Activity parent, Intent request, Activity child) {
        // Robolectric finds the request code from the intent the parent started, so the same
        // intent object must be passed. The child's code and intent are read as they stand, which
        // is after it called setResult or finished.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The index-th button a screen added to its title's right side. */
    static View titleRight(Activity a, int index) {
        // Throws a ClassCastException if lay_title_right is not a LinearLayout. An index past the
        // last child gives null.
        return ((LinearLayout) a.findViewById(cn.privatra.app.R.id.lay_title_right)).getChildAt(index);
    }

    static String text(View root, int id) {
        // The id must name a TextView under root. Otherwise the cast fails, or findViewById gives
        // null and getText throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
