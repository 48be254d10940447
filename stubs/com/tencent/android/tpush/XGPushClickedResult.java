// Stand-in for the XG (Tencent) push SDK's XGPushClickedResult (com.tencent.android.tpush), the type of
// the result of a click on a push notification passed to ReceiverXGPush.onNotifactionClickedResult. The app reads nothing from it, so the stand-in carries no data.
package com.tencent.android.tpush;

public class XGPushClickedResult {

    XGPushClickedResult() {
    }
}
