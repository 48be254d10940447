/*
 * Keeps the app's two dynamic launcher shortcuts in step with the state stored by SPUtils, on
 * Android 7.1 (API 25) and later. check() reads the current club and user ids: a nonzero club id
 * adds the member card shortcut, a nonzero user id adds the QR scanner shortcut, and a zero id
 * removes the matching one. It reads SPUtils, so SPUtils.init must have run, and it reflects state
 * only as of each call.
 */
package cn.privatra.app.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.annotation.RequiresApi;

import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityMemberCard;
import cn.privatra.app.common.activity.ActivityQRCodeScan;

import java.util.Collections;

public class ShortcutUtils {

    public static void check(Context context) {
        // ShortcutManager does not exist below API 25, so the method returns before touching it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        // 0 is SPUtils' value for no club, and a user id of 0 means no one is logged in.
        if (SPUtils.getInstance().getCurrentClubId() == 0) {
            removeMemberCardShortcut(shortcutManager);
        } else {
            setupMemberCardShortcut(context, shortcutManager);
        }
        if (SPUtils.getInstance().getCurrentUserId() == 0) {
            removeQrScannerShortcut(shortcutManager);
        } else {
            setupQrScannerShortcut(context, shortcutManager);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private static void setupMemberCardShortcut(Context context, ShortcutManager shortcutManager) {
        int shortcutCount = shortcutManager.getMaxShortcutCountPerActivity();
        ShortcutInfo shortcutInfo;
        Intent shortcutIntent;
        // Runs getMaxShortcutCountPerActivity() times, and each pass adds a shortcut with the same
        // id; the platform updates a dynamic shortcut whose id already exists instead of adding a
        // second one.
        for (int i = 0; i < shortcutCount; i++) {
            shortcutIntent = new Intent(context, ActivityMemberCard.class);
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            // This id is what removeMemberCardShortcut matches, so the two strings must stay
            // equal.
            shortcutInfo = new ShortcutInfo.Builder(context, "ActivityMemberCard")
                    .setShortLabel(context.getString(R.string.txt_member_card_title))
                    .setLongLabel(context.getString(R.string.txt_member_card_title))
                    .setIcon(Icon.createWithResource(context, R.drawable.lay_shortcut_card_icon))
                    .setIntent(shortcutIntent)
                    .build();
            shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcutInfo));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private static void removeMemberCardShortcut(ShortcutManager shortcutManager) {
        // Removes only the member card id and leaves the QR scanner shortcut in place.
        shortcutManager.removeDynamicShortcuts(Collections.singletonList("ActivityMemberCard"));
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private static void setupQrScannerShortcut(Context context, ShortcutManager shortcutManager) {
        int shortcutCount = shortcutManager.getMaxShortcutCountPerActivity();
        ShortcutInfo shortcutInfo;
        Intent shortcutIntent;
        for (int i = 0; i < shortcutCount; i++) {
            shortcutIntent = new Intent(context, ActivityQRCodeScan.class);
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            // This id pairs with removeQrScannerShortcut and differs from the member card id, so
            // the two shortcuts can exist side by side.
            shortcutInfo = new ShortcutInfo.Builder(context, "QRScanner")
                    .setShortLabel(context.getString(R.string.txt_scan_title))
                    .setLongLabel(context.getString(R.string.txt_scan_title))
                    .setIcon(Icon.createWithResource(context, R.drawable.lay_shortcut_scan_icon))
                    .setIntent(shortcutIntent)
                    .build();
            shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcutInfo));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private static void removeQrScannerShortcut(ShortcutManager shortcutManager) {
        // Removes only the QR scanner id and leaves the member card shortcut in place.
        shortcutManager.removeDynamicShortcuts(Collections.singletonList("QRScanner"));
    }
}
