/*
 * Peer-to-peer outbox that hands finished uploads to the IM service. It is a single eagerly
 * created instance. Image and audio messages are sent alike, as a peer IMMessage with the local
 * message's sender, receiver, raw content and UUID. A failure is marked both on the in-memory
 * message and in the database.
 */
package cn.privatra.app.im.tools;

import cn.privatra.app.im.db.IMDBUtils;
import cn.privatra.app.im.db.IMessage;

import com.beetle.im.IMMessage;
import com.beetle.im.IMService;

/**
 * 点对点消息发件箱
 * 上传完成后将消息发到服务器
 */
public class PeerOutbox extends Outbox {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static PeerOutbox instance = new PeerOutbox();

    public static PeerOutbox getInstance() { return instance; }

    @Override
    protected void sendImageMessage(IMessage msg) {
        IMMessage m = new IMMessage();
        m.sender = msg.sender;
        m.receiver = msg.receiver;
        m.content = msg.content.getRaw();
        // Reusing the local UUID keeps the sent message matched with the local record that
        // isUploading and changeMessageFailureStatus look up by UUID.
        m.uuid = msg.getUUID();
        IMService.getInstance().sendPeerMessage(m);
    }

    @Override
    protected void sendAudioMessage(IMessage msg) {
        IMMessage m = new IMMessage();
        m.sender = msg.sender;
        m.receiver = msg.receiver;
        m.uuid = msg.getUUID();
        m.content = msg.content.getRaw();
        IMService.getInstance().sendPeerMessage(m);
    }

    @Override
    protected void markMessageFailure(IMessage message) {
        message.setFailure(true);
        // Persists the failed status by UUID, so the flag survives after the in-memory message is
        // gone.
        IMDBUtils.getInstance().changeMessageFailureStatus(message.getUUID(), true);
    }
}
