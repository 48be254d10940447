/*
 * Holds the input for one consumption entry: the member, the card, the amount and a remark. It
 * also holds three staff slots, each built up front with its fixed StaffType, so none of them
 * starts null.
 */
package cn.privatra.app.crm.model;

import cn.privatra.app.club.model.ItemMemberCard;
import cn.privatra.app.common.model.JsonParserBase;

public class ItemReceptionistEliminate extends JsonParserBase {

    public ItemMemberUser user;   // 会员
    public ItemMemberCard card;   // 会员卡
    public double amount;         // 消耗数量
    public String remark;
    /**
     * Each slot's type is set at construction; its id, userId, name and avatar start unset.
     */
    public ItemReceptionistEliminateStaff receptionist = new ItemReceptionistEliminateStaff(ItemReceptionistEliminateStaff.StaffType.Receptionist);
    public ItemReceptionistEliminateStaff membership = new ItemReceptionistEliminateStaff(ItemReceptionistEliminateStaff.StaffType.Membership);
    public ItemReceptionistEliminateStaff coach = new ItemReceptionistEliminateStaff(ItemReceptionistEliminateStaff.StaffType.Coach);

}
