/*
 * Serializable summary of a member or potential customer, used in lists and embedded in records.
 * ItemMemberTodo fills only some of its fields, so the rest may keep their default values.
 */
package cn.privatra.app.crm.model;

import java.io.Serializable;

public class ItemMemberUser implements Serializable{

    public String avatar;

    // 显示用的名字，潜客的话显示的是潜客的名字，会普通员工都是显示的名字
    public String name;

    // 如果是潜客的话，这个字段无意义
    public int userId;

    public int vipUserId;

    public int potentialUserId;

    public String phone;

    public long lastSignTime;

    public boolean isSignIn;

    public int labelLevel;

    // 如果是潜客的话，这个字段无意义
    public String cardNumber;

    public String coachName;

    public int coachId;

    /**
     * 1普通会员；2私教会员；4潜在会员；6潜在客户
     */
    public int vipUserType;
}
