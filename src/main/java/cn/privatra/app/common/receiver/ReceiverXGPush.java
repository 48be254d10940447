/*
 * Receives callbacks from the Tencent XG push SDK and acts only on pass-through text messages.
 * Their non-empty content goes to ActivityPushMessageTransitional.notifyToActivity together with
 * the receiving context. Registration, tag, notification-shown and notification-clicked results
 * are accepted and ignored.
 */
package cn.privatra.app.common.receiver;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.privatra.app.common.activity.ActivityPushMessageTransitional;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;

public class ReceiverXGPush extends XGPushBaseReceiver {

    @Override
    public void onRegisterResult(Context context, int i, XGPushRegisterResult xgPushRegisterResult) {

    }

    @Override
    public void onUnregisterResult(Context context, int i) {

    }

    @Override
    public void onSetTagResult(Context context, int i, String s) {

    }

    @Override
    public void onDeleteTagResult(Context context, int i, String s) {

    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {
        String data = xgPushTextMessage.getContent();
        Log.e("XG push data", data);
        // Empty or null content is dropped. A JSONException raised while handing the content on is
        // printed and swallowed, so a malformed payload does not escape the receiver.
        if (!TextUtils.isEmpty(data)) {
            try {
                ActivityPushMessageTransitional.notifyToActivity(context, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {
    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {

    }
}
