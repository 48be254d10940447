/*
 * Turns a raw push payload into a system notification, and later replays the same payload when
 * that notification is tapped. notifyToActivity parses the JSON and, depending on its type, may
 * refresh the current ActivityHome, forward data to GlobalNotifyTools, or pass a chat message to
 * IMService without posting anything. The pending intent targets this activity and carries the
 * untouched response string. onCreate parses that string again, hands the result to
 * ItemPushMessageBase.handlePushMessage, and finishes without showing a layout.
 */
package cn.privatra.app.common.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.GlobalNotifyTools;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemPushMessageBase;
import cn.privatra.app.home.activity.ActivityHome;

import com.beetle.im.IMMessage;
import com.beetle.im.IMService;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPushMessageTransitional extends BaseActivity {
    private static final String INTENT_PUSH_MESSAGE = "intent_message_item";

    /**
     * notifyMessage in notification message bar, and message will handle when user click it.
     *
     * @param context  the context to show notification.
     * @param response the original response string.
     * @throws JSONException need to handle outside function.
     */
    public static void notifyToActivity(Context context, String response) throws JSONException {
        // A malformed response throws JSONException to the caller, before any side effect or
        // notification.
        ItemPushMessageBase pushMessage = ItemPushMessageBase.parse(new JSONObject(response));
        String pushType = pushMessage.type;
        if (pushType == null) {
            Log.e("push message", "push type is null");
            return;
        }
        int uniqueId;
        switch (pushType) {
            // This type uses a fixed notification id, so each new one replaces the previous
            // notification with that id. The other types draw a random id below 10,000,000, so
            // they normally stack.
            case "someUp":
                uniqueId = 9011;
                Activity activity1 = ActivitiesContainer.getInstance().getCurrentActivity();
                if (activity1 instanceof ActivityHome) {
                    ((ActivityHome) activity1).getMomentsUnreadCountFromServer();
                }
                break;
            case "circleComment":
                uniqueId = (int) (Math.random() * 10000000);
                Activity activity2 = ActivitiesContainer.getInstance().getCurrentActivity();
                if (activity2 instanceof ActivityHome) {
                    ((ActivityHome) activity2).getMomentsUnreadCountFromServer();
                }
                break;
            case "CoachTimeTableModels":
                uniqueId = (int) (Math.random() * 10000000);
                Activity activity3 = ActivitiesContainer.getInstance().getCurrentActivity();
                if (activity3 instanceof ActivityHome) {
                    ActivityHome home = (ActivityHome) activity3;
                    home.refreshFragment(0);
                    home.refreshFragment(2);
                }
                break;
            case "clubVipUserGetPoints":
                uniqueId = (int) (Math.random() * 10000000);
                GlobalNotifyTools.handleNotifyData(pushMessage.type, pushMessage.data);
                break;
            // Chat pushes return early, so they never post a system notification, and a payload
            // that fails to parse is dropped silently.
            case "messageChatPush":
                IMMessage imMsg = parserIMMessage(pushMessage.data);
                if (imMsg != null) {
                    IMService.getInstance().handleIMMessage(imMsg);
                }
                return;
            default:
                uniqueId = (int) (Math.random() * 10000000);
                break;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing, so repeating this on every push
            // is harmless. The notification builder below must use the same channel id.
            manager.createNotificationChannel(new NotificationChannel("wefitNotifier", "wefitNotifier", NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "wefitNotifier")
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setTicker(pushMessage.title)
                .setContentTitle(pushMessage.title)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setContentText(pushMessage.message);
        PendingIntent pendingIntent = getTransitionalPendingIntent(context, response, uniqueId);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        manager.notify(uniqueId, notification);
    }

    /**
     * Returns null if any of content, sender, receiver or time is missing or has the wrong type.
     */
    private static IMMessage parserIMMessage(JSONObject jsonObject) {
        try {
            IMMessage message = new IMMessage();
            message.content = jsonObject.getString("content");
            message.sender = jsonObject.getLong("sender");
            message.receiver = jsonObject.getLong("receiver");
            message.timestamp = jsonObject.getInt("time");
            message.refreshUUID();
            return message;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * uniqueId serves as the request code, so each notification gets its own PendingIntent.
     * FLAG_CANCEL_CURRENT replaces any earlier intent that has the same code.
     */
    public static PendingIntent getTransitionalPendingIntent(Context context, String message, int uniqueId) {
        Intent intent = new Intent(context, ActivityPushMessageTransitional.class);
        intent.putExtra(INTENT_PUSH_MESSAGE, message);
        return PendingIntent.getActivity(context, uniqueId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Parses again from the stored string rather than reusing the object built in
            // notifyToActivity. A JSON error is only logged, and the activity still finishes.
            JSONObject messageObj = new JSONObject(getIntent().getStringExtra(INTENT_PUSH_MESSAGE));
            ItemPushMessageBase pushMessage = ItemPushMessageBase.parse(messageObj);
            ItemPushMessageBase.handlePushMessage(this, pushMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.finish();
    }

}
