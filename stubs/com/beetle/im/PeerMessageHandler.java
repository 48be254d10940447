/*
 * Stand-in for the IM SDK's com.beetle.im.PeerMessageHandler (the app's hook that stores peer
 * messages), written from this app's implementation im/db/PeerMessageHandler.
 */
package com.beetle.im;

import java.util.List;

public interface PeerMessageHandler {
    /** An incoming message; the handler passes it on to the observers. True when handled. */
    boolean handleMessage(IMMessage msg, List<PeerMessageObserver> observers);

    /** The server took the message with this uuid. */
    boolean handleMessageACK(String uuid);

    /** The message with this uuid could not be sent. */
    boolean handleMessageFailure(String uuid);
}
