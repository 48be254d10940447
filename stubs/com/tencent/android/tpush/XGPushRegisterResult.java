// Stand-in for the XG (Tencent) push SDK's XGPushRegisterResult (com.tencent.android.tpush), the type of
// the result of registering for push passed to ReceiverXGPush.onRegisterResult. The app reads nothing from it, so the stand-in carries no data.
package com.tencent.android.tpush;

public class XGPushRegisterResult {

    XGPushRegisterResult() {
    }
}
