/*
 * Collects incoming peer messages for the signed-in user into one pending list and posts a single
 * summary notification for them. onNewPeerMessage filters and inserts each message, then schedules
 * showNotification through a handler, so a burst of arrivals yields one update. showNotification
 * counts senders, picks the text and a JSON payload for the tap intent, and posts under a fixed
 * id. setCurrentToId drops a peer's pending messages while that conversation is open. init must be
 * called with the user id first, because messages whose receiver differs are ignored.
 */
package cn.privatra.app.im.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import cn.privatra.app.App;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityPushMessageTransitional;
import cn.privatra.app.im.db.IMessage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IMNotifier {
	private Context mContext;

	private final int NOTIFY_ID = 0x32c;
	private final int MSG_SHOW_NOTIFY = 0x10fc;

	/**
	 * Pending messages, kept so that all messages from one sender sit next to each other;
	 * showNotification relies on that order to count senders.
	 */
	private ArrayList<IMessage> mNotifyMessages;
	private NotificationManager mNotificationManager;
	private long mCurrentUserId;
	/**
	 * Peer of the conversation currently open; 0 after clearCurrentToId.
	 */
	private long mCurrentToId;

	@SuppressLint("StaticFieldLeak")
	private static IMNotifier sInstant;

	public static IMNotifier getInstant() {
		if (sInstant == null) {
			sInstant = new IMNotifier();
		}
		return sInstant;
	}

	private IMNotifier() {
		mContext = App.getInstance();
		mNotifyMessages = new ArrayList<>();
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void init(long uid) {
		mCurrentUserId = uid;
	}

	/**
	 * Created in the constructor with no looper argument, so it runs on the looper of the thread
	 * that first calls getInstant.
	 */
	private Handler mNotifyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SHOW_NOTIFY) {
				showNotification();
			}
		}
	};

	public void onNewPeerMessage(IMessage message) {
		// Holds the instance lock while filtering and inserting.
		synchronized (this) {
			if (message.receiver != mCurrentUserId) {
				return;
			}
			// Messages from the peer whose conversation is open are not notified.
			if (message.sender == mCurrentToId) {
				return;
			}
			// A message already pending with the same UUID is a duplicate and is dropped.
			for (IMessage msg : mNotifyMessages) {
				if (msg.getUUID().equals(message.getUUID())) {
					return;
				}
			}
			// Keep messages from the same sender grouped together
			int i = 0;
			// i ends at the index of the first pending message from the same sender, or at the
			// list size if there is none. Inserting there keeps that sender's messages together,
			// newest first. For example, [A1, B1] plus A2 gives i = 0 and [A2, A1, B1], and plus
			// C1 gives i = 2 and [A1, B1, C1].
			for (int index = 0; index < mNotifyMessages.size(); index++) {
				IMessage msg = mNotifyMessages.get(index);
				if (msg.sender == message.sender) {
					break;
				}
				i++;
			}
			mNotifyMessages.add(i, message);

			// Dropping any pending show before posting a new one 500 ms out means a burst of
			// messages produces one notification, 500 ms after the last of them.
			mNotifyHandler.removeMessages(MSG_SHOW_NOTIFY);
			mNotifyHandler.sendEmptyMessageDelayed(MSG_SHOW_NOTIFY, 500);
		}
	}

	private void showNotification() {
		if (mNotifyMessages.size() == 0) {
			cancelNotification();
			return;
		}

		// Counts changes of sender between neighbours, which equals the number of distinct senders
		// because senders are grouped; [A2, A1, B1] gives 2. Afterwards previousId holds the last
		// sender, which is the only sender when peerCount is 1.
		int peerCount = 0;
		long previousId = 0;
		for (int i = 0; i < mNotifyMessages.size(); i++) {
			IMessage msg = mNotifyMessages.get(i);
			if (msg.sender != previousId) {
				peerCount++;
			}
			previousId = msg.sender;
		}

		String ticker;
		String contentText;

		// A single message shows its text, or a fixed label for image or audio. For any other
		// content type the method returns without posting.
		if (mNotifyMessages.size() == 1) {
			IMessage message = mNotifyMessages.get(0);
			switch (message.content.getType()) {
				case MESSAGE_TEXT:
					ticker = ((IMessage.Text) message.content).text;
					break;
				case MESSAGE_IMAGE:
					ticker = mContext.getString(R.string.txt_im_notify_msg_image);
					break;
				case MESSAGE_AUDIO:
					ticker = mContext.getString(R.string.txt_im_notify_msg_voice);
					break;
				default:
					return;
			}
			contentText = ticker;
		} else {
			ticker = mContext.getString(R.string.txt_im_notify_msgs,peerCount,mNotifyMessages.size());
			contentText = ticker;
		}

		String payload;

		// With one peer the payload names that sender; with several it carries only the type.
		if (peerCount == 1) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("type","IMMessage");

				JSONObject data = new JSONObject();
				data.put("sender",previousId);
				jsonObject.put("data",data);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			payload = jsonObject.toString();
		} else {
			contentText = mContext.getString(R.string.txt_im_notify_msgs, peerCount, mNotifyMessages.size());

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("type","IMMessages");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			payload = jsonObject.toString();
		}

		String channelId = "wefitIM";
		// Android O and later need the channel to exist before posting, and creating it again with
		// the same id on each call is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = "wefitIM";
			NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
			mNotificationManager.createNotificationChannel(mChannel);

		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,channelId)
				.setSmallIcon(R.drawable.ic_notification)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setTicker(mContext.getString(R.string.txt_im_notify_msg_title))
				.setContentTitle(mContext.getString(R.string.txt_im_notify_msg_title))
				.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
				.setContentText(contentText);
		builder.setContentIntent(ActivityPushMessageTransitional.getTransitionalPendingIntent(App.getInstance(), payload, NOTIFY_ID));
		// NOTIFY_ID is shared by notify, cancel and the pending intent, so each post replaces the
		// previous notification.
		mNotificationManager.notify(NOTIFY_ID, builder.build());
	}

	public void setCurrentToId(long uid) {
		mCurrentToId = uid;

		boolean removed = false;
		// Walks backwards so that removing an item does not shift items not yet visited.
		for (int i = mNotifyMessages.size() - 1; i >= 0; i--) {
			IMessage msg = mNotifyMessages.get(i);
			if (msg.sender == uid) {
				mNotifyMessages.remove(i);
				removed = true;
			}
		}
		// Refreshes only when something was removed. If the list is now empty, showNotification
		// cancels the notification.
		if (removed) {
			showNotification();
		}

	}

	public void clearCurrentToId() {
		// With 0, messages from any nonzero sender are no longer suppressed.
		mCurrentToId = 0;
	}

	public void cancelNotification() {
		// Pending messages are cleared too, so the next message starts a fresh summary.
		mNotifyMessages.clear();
		if (mNotificationManager != null) {
			mNotificationManager.cancel(NOTIFY_ID);
		}
	}
}
