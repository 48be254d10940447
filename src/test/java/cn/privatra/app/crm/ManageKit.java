/*
 * Shared helpers for the member-management Robolectric tests. member and list build reply bodies
 * in the server's JSON shape. sentTo reads back what was posted, and rows, row, rowText and texts
 * read what lists show. The remaining helpers tap the title bar and dialogs. settle is the wait
 * every test uses, because it also moves the main looper's clock on.
 */
package cn.privatra.app.crm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;

/** What the member-management tests share: backend rows in the server's shape and a few UI steps. */
final class ManageKit {
    private ManageKit() {
    }

    /**
     * Like StandIn.await, but also moves the main looper's clock on, because the lists hold a
     * refresh result back until 1.5 s after the refresh started.
     */
    static void settle(Callable<Boolean> condition) throws Exception {
        // Each poll first idles the main looper for 300 ms, so a result held back 1.5 s shows up
        // after about five polls.
        StandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return condition.call();
        });
    }

    /** A member row as the list endpoints send it (ItemManageMember.parseList). */
    static JSONObject member(int id, String name, String phone) throws Exception {
        // potentialUserId is derived as id + 500, so member(11, ...) also carries potential id
        // 511; every other field is a fixed value shared by all rows.
        return new JSONObject().put("vipUserId", id).put("potentialUserId", id + 500).put("realname", name)
                .put("phone", phone).put("gender", 1).put("personalLabelLevel", 2).put("userLabel", "VIP,yoga")
                .put("lastMaintainTime", 1700000000).put("isBindStatus", 1).put("coacheMembershipId", 7);
    }

    /** The form fields of every request to /{path} so far, oldest first. */
    static List<JSONObject> sentTo(String path) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : StandIn.requests()) {
            // Leading slashes are stripped, so a recorded path such as "/app/x" matches the
            // slashless paths the tests use.
            if (r.optString("path").replaceAll("^/+", "").equals(path)) {
                found.add(r.optJSONObject("fields"));
            }
        }
        return found;
    }

    /**
     * Wraps the rows as {"list": [...]}; called with no arguments it gives an empty list, for
     * screens that must load but show nothing.
     */
    static JSONObject list(Object... rows) throws Exception {
        JSONArray array = new JSONArray();
        for (Object row : rows) {
            array.put(row);
        }
        return new JSONObject().put("list", array);
    }

    /** Data rows of a list, without its header and footer views. */
    static int rows(ListView list) {
        // Gives 0 before an adapter is set, so settle can poll a list that has not loaded yet; for
        // example, 2 data rows plus 1 footer make getCount 3 and a result of 2.
        return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** A freshly bound data row of a list. */
    static View row(ListView list, int position) {
        // A null convertView makes the adapter build and bind a new view; the position is shifted
        // past the header views, so 0 is the first data row.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    /** The texts of one list row, joined by '|'. */
    static String rowText(ListView list, int position) {
        return texts(row(list, position));
    }

    /** Session.texts, each followed by '|', in one string. */
    static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (String text : Session.texts(root)) {
            sb.append(text).append('|');
        }
        return sb.toString();
    }

    /** Taps the first button added to the right of the title bar. */
    static void clickTitleRight(Activity activity) {
        ((ViewGroup) activity.findViewById(R.id.lay_title_right)).getChildAt(0).performClick();
    }

    /** Taps the confirm button of the latest DialogUtils confirm dialog. */
    static void confirmLatestDialog() {
        // The latest dialog must contain tv_dialog_confirm; otherwise findViewById gives null and
        // the click throws.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
    }

    /** Taps the child of the latest dialog's container that shows the given text. */
    static void clickInLatestDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The search starts at the decor view, so text anywhere in the dialog's window can match.
        View hit = find(dialog.getWindow().getDecorView(), text);
        if (hit == null) {
            throw new AssertionError("no '" + text + "' in the dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        // Text views often carry no listener themselves, so the walk climbs to the nearest
        // ancestor that has one; if none does, it stops at the top view, whose parent is not a
        // View, and clicks that.
        while (!hit.hasOnClickListeners() && hit.getParent() instanceof View) {
            hit = (View) hit.getParent();
        }
        hit.performClick();
    }

    private static View find(View v, String text) {
        // A pre-order, depth-first match on the trimmed text: when several views show the same
        // text, the first in layout order wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }
}
