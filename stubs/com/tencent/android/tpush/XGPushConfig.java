// Stand-in for the XG (Tencent) push SDK's XGPushConfig (com.tencent.android.tpush), written from
// this project's caller ActivityEntry.initXGPush. No push service stands behind it: the settings
// are stored, and can be read back (for tests).
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

    private static volatile boolean sDebug;
    private static volatile boolean sOtherPush;
    private static volatile boolean sHuaweiDebug;

    private XGPushConfig() {
    }

    public static void enableDebug(Context context, boolean debug) {
        sDebug = debug;
    }

    public static void enableOtherPush(Context context, boolean enable) {
        sOtherPush = enable;
    }

    public static void setHuaweiDebug(boolean debug) {
        sHuaweiDebug = debug;
    }

    public static boolean isDebugEnabled() {
        return sDebug;
    }

    public static boolean isOtherPushEnabled() {
        return sOtherPush;
    }

    public static boolean isHuaweiDebug() {
        return sHuaweiDebug;
    }
}
