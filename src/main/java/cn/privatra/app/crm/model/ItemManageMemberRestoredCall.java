/*
 * Serializable record of one outgoing call: start time, duration text, called user id and number,
 * and the clicked list position.
 */
package cn.privatra.app.crm.model;

import java.io.Serializable;

public class ItemManageMemberRestoredCall implements Serializable {

    public long callStartTime;
    public String callDuration;
    /**
     * 被拨打用户的id
     */
    public int callUserId;
    /**
     * 被拨打的电话
     */
    public String callUserNumber;
    /**
     * 点击的 item position
     */
    public int clickItemPosition;
}
