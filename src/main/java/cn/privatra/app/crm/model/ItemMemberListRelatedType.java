/*
 * Groups the enums that describe member tabs, director list types, focus levels and record kinds.
 * It also holds predicates that pair a user role with the current tab. Each predicate is true only
 * for one exact combination of role and MemberRole, so callers can branch on it instead of
 * comparing both values.
 */
package cn.privatra.app.crm.model;

import cn.privatra.app.common.model.ItemUser;

public class ItemMemberListRelatedType {

    /**
     * 所在的tab页，  这个属于动态更换
     */
    public enum MemberRole{
        Member,

        PotentialMember,

        PotentialCustomer;
    }

    public enum DirectorLookMemberType{
        /**
         * 今日到店会员,  只用于店长查看
         */
        MemberComeToday,

        /**
         * 本月新增会员,  只用于店长查看
         */
        NewIncreaseMember,

        /**
         * 私教在耗时疏漏会员， 只用于店长查看
         */
        PersonalTrainingEliminateLesson
    }

    /**
     * 是否是会籍查看会员
     */
    public static boolean isManageMember(ItemUser.RoleType role, MemberRole memberRole){
        // True for the Membership role on the Member tab. Any other role or tab gives false.
        return role == ItemUser.RoleType.Membership && memberRole == MemberRole.Member;
    }

    /**
     * 是否是会籍查看潜客
     */
    public static boolean isManagePotentialCustomer(ItemUser.RoleType role, MemberRole memberRole){
        return role == ItemUser.RoleType.Membership && memberRole == MemberRole.PotentialCustomer;
    }

    /**
     * 私教维护自己的会员
     */
    public static boolean isCoachToManageMember(ItemUser.RoleType role, MemberRole memberRole){
        return role == ItemUser.RoleType.Coach && memberRole == MemberRole.Member;
    }

    /**
     * 私教维护自己潜会员
     */
    public static boolean isCoachToManagePotentialMember(ItemUser.RoleType role, MemberRole memberRole){
        // The Coach role has predicates for all three tabs, while Membership has them only for
        // Member and PotentialCustomer.
        return role == ItemUser.RoleType.Coach && memberRole == MemberRole.PotentialMember;
    }

    /**
     * 私教维护自己的潜客
     */
    public static boolean isCoachToManagePotentialCustomer(ItemUser.RoleType role, MemberRole memberRole){
        return role == ItemUser.RoleType.Coach && memberRole == MemberRole.PotentialCustomer;
    }

    /**
     * 店长管理会员时的特权
     */
    public static boolean isDirectorToManageAllMember(ItemUser.RoleType role, MemberRole memberRole){
        // Director has a predicate only for the Member tab, so a director on any other tab matches
        // none of these checks.
        return role == ItemUser.RoleType.Director && memberRole == MemberRole.Member;
    }

    /**
     * ItemMemberDetail maps server levels 0, 1 and 2 to these constants in order, and any other
     * value to Low.
     */
    public enum FocusGrade{
        Low,
        Normal,
        High
    }

    public enum RecordProductType{
        InputMaintenanceRecord,

        CallMaintenanceRecord,

        SmsMaintenanceRecord
    }

    public enum RecordType{
        NormalRecord,

        TodoRecord
    }

    public enum MemberTodoItemType{
        /**
         * 该对象是维护会籍中待办事卡片的数据
         */
        InTodoList,

        /**
         * 该对象是会员详情中查看待办事卡片的数据
         */
        InMemberDetail
    }

    public enum MemberFilterTagColumn{
        FirstColumn,
        SecondColumn,
        ThirdColumn
        ;
    }

}
