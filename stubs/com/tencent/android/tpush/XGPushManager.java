// Stand-in for the XG (Tencent) push SDK's XGPushManager (com.tencent.android.tpush), written from
// this project's callers (ActivityHome registers the signed-in user's account, App.logout
// unregisters). No push service stands behind it: the registered account is kept (readable for
// tests), and each call answers at once with a successful register / unregister result, sent to the
// app's own push receiver as the stand-in's push broadcast (see XGPushBaseReceiver).
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;

public class XGPushManager {

    private static volatile String sAccount;

    private XGPushManager() {
    }

    /** Registers this device for pushes addressed to the account. */
    public static void registerPush(Context context, String account) {
        sAccount = account;
        sendResult(context, XGPushBaseReceiver.TYPE_REGISTER);
    }

    public static void unregisterPush(Context context) {
        sAccount = null;
        sendResult(context, XGPushBaseReceiver.TYPE_UNREGISTER);
    }

    /** The account last registered, or null when none is (for tests). */
    public static String getRegisteredAccount() {
        return sAccount;
    }

    private static void sendResult(Context context, String type) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK);
        intent.setPackage(context.getPackageName());
        intent.putExtra(XGPushBaseReceiver.EXTRA_TYPE, type);
        intent.putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, XGPushBaseReceiver.SUCCESS);
        context.sendBroadcast(intent);
    }
}
