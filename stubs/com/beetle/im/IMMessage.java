/*
 * Stand-in for the IM SDK's com.beetle.im.IMMessage (the peer message on the wire), written from
 * this app's callers (IMUtils, PeerOutbox, im/db/PeerMessageHandler, ViewIMMessagesList,
 * ActivityPushMessageTransitional). Only the members they use.
 */
package com.beetle.im;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class IMMessage {
    public long sender;
    public long receiver;
    /** Seconds. */
    public int timestamp;
    /** The raw content JSON (IMessage.MessageContent.getRaw()). */
    public String content;
    public String uuid;

    /**
     * Takes the uuid from the content's "uuid" field, as the app's contents carry their own; a
     * content without one gets a new random uuid.
     */
    public void refreshUUID() {
        String id = null;
        if (content != null) {
            try {
                id = new JSONObject(content).optString("uuid", null);
            } catch (JSONException e) {
                // not a JSON content
            }
        }
        uuid = (id == null || id.isEmpty()) ? UUID.randomUUID().toString() : id;
    }
}
