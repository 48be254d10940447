/*
 * Takes peer-message events from the com.beetle.im library and records them through IMDBUtils.
 * handleMessage looks up the message's uuid, and only when no stored message matches does it save
 * a copy, notify IMNotifier for messages addressed to the current user, and pass the message to
 * the observers. Failure and ACK events set the matching flag on the stored row. setUID must be
 * called first, because the current user id drives isSent and the notification check.
 */
package cn.privatra.app.im.db;

import cn.privatra.app.im.utils.IMNotifier;

import com.beetle.im.IMMessage;
import com.beetle.im.PeerMessageObserver;

import java.util.ArrayList;
import java.util.List;

public class PeerMessageHandler implements com.beetle.im.PeerMessageHandler {
    private static PeerMessageHandler instance = new PeerMessageHandler();

    private long mCurrentUserId;

    public static PeerMessageHandler getInstance() {
        return instance;
    }

    public void setUID(long uid) {
        mCurrentUserId = uid;
    }

    @Override
    public boolean handleMessage(final IMMessage newMsg, final List<PeerMessageObserver> peerObservers) {
        IMDBUtils.getInstance().getMessage(newMsg.uuid, new IMDBUtils.GetMessageCallBack() {
            @Override
            public void getMessage(ArrayList<IMessage> list) {
                // A stored message with the same uuid means this one was already handled, so
                // duplicates stop here.
                if (list.size() != 0) {
                    return;
                }

                IMessage msg = new IMessage();
                msg.timestamp = newMsg.timestamp;
                msg.sender = newMsg.sender;
                msg.receiver = newMsg.receiver;
                msg.setContent(newMsg.content);
                msg.isSent = (mCurrentUserId == newMsg.sender);
                msg.setListened(false);
                msg.setFailure(false);
                msg.setRead(false);
                // The message has come from the server, so it is stored as acknowledged, not
                // failed, unread and not listened.
                msg.setAck(true);

                // 存储在数据库中
                IMDBUtils.getInstance().insertMessage(msg);

                // Only messages whose receiver is the current user raise a notification.
                if (msg.receiver == mCurrentUserId) {
                    IMNotifier.getInstant().onNewPeerMessage(msg);
                }

                // Observers receive the original library message, not the stored copy.
                for (int i = 0; i < peerObservers.size(); i++) {
                    peerObservers.get(i).onPeerMessage(newMsg);
                }
            }
        });
        return true;
    }

    @Override
    public boolean handleMessageFailure(String uuid) {
        IMDBUtils.getInstance().changeMessageFailureStatus(uuid, true);
        return true;
    }

    @Override
    public boolean handleMessageACK(String uuid) {
        IMDBUtils.getInstance().changeMessageAckStatus(uuid, true);

        return true;
    }
}
