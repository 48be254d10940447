/*
 * Stand-in for the IM SDK's com.beetle.im.GroupNotificationObserver, written from this app's
 * caller ActivityMembershipLocation.
 */
package com.beetle.im;

public interface GroupNotificationObserver {
    /** data: the notification's JSON text. */
    void onNotification(String data);
}
