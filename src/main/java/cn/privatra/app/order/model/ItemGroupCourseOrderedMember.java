/*
 * Turns the userList array of a group-course response into a list of booked members, one per array
 * element in order. Each entry's displayed status comes from status and admissionStatus, and its
 * id and role come from lurk.
 */
package cn.privatra.app.order.model;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已预约的会员或潜在客户
 */

public class ItemGroupCourseOrderedMember extends JsonParserBase{
    /**
     * 订单状态
     */
    public enum OrderStatus {
        HasOrder(R.string.txt_group_course_detail_order_has_order),
        HasCancel(R.string.txt_group_course_detail_order_has_cancel),
        HasEntry(R.string.txt_group_course_detail_order_has_entry),
        HasSignIn(R.string.txt_group_course_detail_order_has_sign_up);

        /**
         * Holds an R.string id for the status label, not a server code.
         */
        public int orderStatusValue;

        OrderStatus(int orderStatusRes) {
            this.orderStatusValue = orderStatusRes;
        }
    }

    public String name;
    public String phone;
    public long orderDate;
    public OrderStatus status;
    public int seatNumber;
    public ItemMemberListRelatedType.MemberRole memberRole;//用户类型
    public int id;

    public static List<ItemGroupCourseOrderedMember> parseList(JSONObject jsonObject) throws JSONException {
        List<ItemGroupCourseOrderedMember> list = new ArrayList<>();
        JSONArray memberNameArray = getJSONArray(jsonObject, "userList");
        for (int i = 0; i < memberNameArray.length(); i++) {
            JSONObject object = memberNameArray.getJSONObject(i);
            ItemGroupCourseOrderedMember member = new ItemGroupCourseOrderedMember();
            member.name = getString(object, "username");
            member.phone = getString(object, "phone");
            // insertTime is in seconds; multiplying by 1000 gives milliseconds.
            member.orderDate = 1000L * getLong(object, "insertTime");
            member.seatNumber = getInt(object, "seatNumber");

            int status = getInt(object, "status");
            // status 0 is cancelled and 1 is booked; any other value leaves status null unless
            // admissionStatus sets it below.
            if (status == 0) {
                member.status = OrderStatus.HasCancel;
            } else if (status == 1) {
                member.status = OrderStatus.HasOrder;
            }

            int admissionStatus = getInt(object, "admissionStatus");
            // Admission overrides booking: 1 gives HasEntry, 2 gives HasSignIn, and 0 keeps the
            // booking status. E.g. status 1 with admissionStatus 2 ends as HasSignIn.
            if (admissionStatus == 0) {
                //warning: Default is order status
            } else if (admissionStatus == 1) {
                member.status = OrderStatus.HasEntry;
            } else if (admissionStatus == 2) {
                member.status = OrderStatus.HasSignIn;
            }

            int lurkValue = getInt(object, "lurk");
            // lurk picks both the role and the id key: 1 reads potentialUserId as
            // PotentialCustomer, 2 reads vipUserId as Member, and any other value reads vipUserId
            // as PotentialMember.
            if (lurkValue == 1) {
                member.id = getInt(object, "potentialUserId");
                member.memberRole = ItemMemberListRelatedType.MemberRole.PotentialCustomer;
            } else if (lurkValue == 2) {
                member.id = getInt(object, "vipUserId");
                member.memberRole = ItemMemberListRelatedType.MemberRole.Member;
            } else {//warning: default is potential member
                member.id = getInt(object, "vipUserId");
                member.memberRole = ItemMemberListRelatedType.MemberRole.PotentialMember;
            }
            list.add(member);
        }
        return list;
    }
}
