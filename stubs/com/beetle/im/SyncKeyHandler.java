/*
 * Stand-in for the IM SDK's com.beetle.im.SyncKeyHandler (where the app keeps the position of the
 * last message received), written from this app's implementation im/tools/SyncKeyHandler.
 */
package com.beetle.im;

public interface SyncKeyHandler {
    long getSyncKey();

    void saveSyncKey(long syncKey);
}
