/*
 * Runs the app from its launcher activity under Robolectric with native graphics, against a
 * freshly reset backend. It follows the chain of activities the app starts by itself for up to 100
 * steps of 100 ms of looper time each. Permission requests are granted as if the user accepted
 * them, intents without a component are only logged, and any other started intent becomes the new
 * current activity. At the end it prints the visible texts of the final screen and renders its
 * window to target/app-start.png.
 */
package cn.privatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import cn.privatra.app.entry.activity.ActivityEntry;

/**
 * The start command (README): the host's part only. Robolectric creates App from the manifest; this
 * starts the launcher ActivityEntry, follows each activity the app starts itself, then prints what
 * the screen it lands on shows and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Must come first: it clears leftover app state and backend answers before the launcher
        // activity reads them.
        StandIn.start();
        Activity current = Robolectric.buildActivity(ActivityEntry.class).setup().get();
        System.out.println("started " + current.getClass().getSimpleName());
        for (int step = 0; step < 100; step++) {
            // Advances the paused main looper's clock so delayed messages fire; the short real
            // sleep gives background threads time to post network answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            // Checks the application's record first and then the current activity's, because a
            // started activity can be recorded on either.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(current).getNextStartedActivity();
            }
            if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                // The user allows what the permission dialog asks for.
                ShadowActivity.PermissionsRequest asked = shadowOf(current).getLastRequestedPermission();
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                // Zero-filled, and 0 is PackageManager.PERMISSION_GRANTED, so every requested
                // permission is reported as granted.
                int[] granted = new int[asked.requestedPermissions.length];
                current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                System.out.println("permissions allowed: " + String.join(", ", asked.requestedPermissions));
            } else if (next != null && next.getComponent() == null) {
                System.out.println("not followed (outside the app): " + next);
            } else if (next != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The new activity replaces the previous one as current; the old one is not
                // finished or destroyed here.
                current = Robolectric.buildActivity(cls, next).setup().get();
                System.out.println("started " + cls.getSimpleName());
            }
        }
        System.out.println("=== " + current.getClass().getSimpleName() + " ===");
        View root = current.getWindow().getDecorView();
        print(root);
        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero size when
        // the window was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/app-start.png");
    }

    private static void print(View v) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // EditText is tested first because it is itself a TextView and may also be clickable.
            String kind = v instanceof EditText ? "input" : v.isClickable() ? "button" : "text";
            if (tv.getText().length() > 0) {
                System.out.println(kind + ": " + tv.getText());
            }
            // An input's hint is printed separately, so an empty field still shows what it asks
            // for.
            if (v instanceof EditText && tv.getHint() != null) {
                System.out.println("hint: " + tv.getHint());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i));
            }
        }
    }
}
