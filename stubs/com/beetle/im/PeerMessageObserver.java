/*
 * Stand-in for the IM SDK's com.beetle.im.PeerMessageObserver, written from this app's callers
 * (ViewIMMessagesList, im/db/PeerMessageHandler). Only the members they use.
 */
package com.beetle.im;

public interface PeerMessageObserver {
    void onPeerMessage(IMMessage msg);

    void onPeerMessageACK(String uuid);

    void onPeerMessageFailure(String uuid);
}
