// Stand-in for the XG (Tencent) push SDK's XGPushBaseReceiver (com.tencent.android.tpush), written
// from this project's subclass common/receiver/ReceiverXGPush. A BroadcastReceiver for the
// stand-in's push broadcasts, under the two actions the app's manifest registers the receiver for:
//   ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE" (messages, notifications)
//   ACTION_FEEDBACK     = "com.tencent.android.tpush.action.FEEDBACK" (results of the manager's calls)
// With either action the extras say which callback runs:
//   EXTRA_TYPE (String, "type")      : TYPE_TEXT "text" -> onTextMessage
//                                      TYPE_CLICKED "clicked" -> onNotifactionClickedResult
//                                      TYPE_SHOWED "showed" -> onNotifactionShowedResult
//                                      TYPE_REGISTER "register" -> onRegisterResult
//                                      TYPE_UNREGISTER "unregister" -> onUnregisterResult
//                                      TYPE_SET_TAG "set_tag" -> onSetTagResult
//                                      TYPE_DELETE_TAG "delete_tag" -> onDeleteTagResult
//   EXTRA_CONTENT (String, "content"): the text message's content
//   EXTRA_ERROR_CODE (int, "error_code", default SUCCESS = 0): result of (un)register and tag calls
//   EXTRA_TAG (String, "tag")        : the tag of a tag result
// Broadcasts with another action or an unknown type are ignored. XGPushManager sends its results
// with ACTION_FEEDBACK, limited to the app's own package.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_TAG = "tag";

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_CLICKED = "clicked";
    public static final String TYPE_SHOWED = "showed";
    public static final String TYPE_REGISTER = "register";
    public static final String TYPE_UNREGISTER = "unregister";
    public static final String TYPE_SET_TAG = "set_tag";
    public static final String TYPE_DELETE_TAG = "delete_tag";

    public static final int SUCCESS = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || !(ACTION_PUSH_MESSAGE.equals(intent.getAction())
                || ACTION_FEEDBACK.equals(intent.getAction()))) {
            return;
        }
        String type = intent.getStringExtra(EXTRA_TYPE);
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, SUCCESS);
        if (TYPE_TEXT.equals(type)) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(EXTRA_CONTENT)));
        } else if (TYPE_CLICKED.equals(type)) {
            onNotifactionClickedResult(context, new XGPushClickedResult());
        } else if (TYPE_SHOWED.equals(type)) {
            onNotifactionShowedResult(context, new XGPushShowedResult());
        } else if (TYPE_REGISTER.equals(type)) {
            onRegisterResult(context, errorCode, new XGPushRegisterResult());
        } else if (TYPE_UNREGISTER.equals(type)) {
            onUnregisterResult(context, errorCode);
        } else if (TYPE_SET_TAG.equals(type)) {
            onSetTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG));
        } else if (TYPE_DELETE_TAG.equals(type)) {
            onDeleteTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG));
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tag);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tag);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
