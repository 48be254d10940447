// Stand-in for the XG (Tencent) push SDK's XGPushShowedResult (com.tencent.android.tpush), the type of
// the result of showing a push notification passed to ReceiverXGPush.onNotifactionShowedResult. The app reads nothing from it, so the stand-in carries no data.
package com.tencent.android.tpush;

public class XGPushShowedResult {

    XGPushShowedResult() {
    }
}
