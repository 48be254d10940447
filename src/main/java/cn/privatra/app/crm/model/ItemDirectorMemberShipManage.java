/*
 * Parses the "list" array of a server reply into ItemDirectorMemberShipManage entries. Each entry
 * has an optional membership-staff name, avatar and id, a last-class time in milliseconds and
 * statistic rows from "fields". MemberShipMenuItemType lists the two menu entries with their
 * string resource ids. Unlike the coach variant, a reply without "list" yields an empty list, and
 * every field row is read as ints.
 */
package cn.privatra.app.crm.model;

import android.graphics.Color;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDirectorMemberShipManage extends JsonParserBase {

    /**
     * 管家姓名
     */
    public String memberShipManageUserName;
    /**
     * 管家头像
     */
    public String memberShipManageUserAvatar;

    /**
     * Stays 0 when the entry has no "membership" object.
     */
    public int membershipManageUserId;

    /**
     * 项目
     */
    public List<ItemDirectorStoreStatisticsSingleData> singleList;

    /**
     * Milliseconds, from the entry's "nearSpendTime" seconds.
     */
    public long lastCancelCourseTime;

    public enum MemberShipMenuItemType {
        MaintenanceMember(R.string.txt_director_manage_membership_maintenance_member),               //维护会员
        PotentialCustomer(R.string.txt_director_manage_membership_potential_customer);               //潜在客户
        public int typeValue;

        MemberShipMenuItemType(int typeValue) {
            this.typeValue = typeValue;
        }

        /**
         * Looks up by ordinal: 0 is MaintenanceMember, 1 is PotentialCustomer, and anything else
         * returns null.
         */
        public static MemberShipMenuItemType getType(int type) {
            for (MemberShipMenuItemType item : MemberShipMenuItemType.values()) {
                if (item.ordinal() == type) {
                    return item;
                }
            }
            return null;
        }
    }


    public static List<ItemDirectorMemberShipManage> parseList(JSONObject object) throws JSONException {
        List<ItemDirectorMemberShipManage> list = new ArrayList<>();
        // A reply with no "list" key returns the empty list rather than failing.
        if (!object.has("list")) {
            return list;
        }
        JSONArray array = object.getJSONArray("list");
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            ItemDirectorMemberShipManage itemDirectorMemberShipManage = new ItemDirectorMemberShipManage();
            // Multiplying the seconds by 1000L gives milliseconds in long arithmetic, so large
            // second counts do not overflow.
            itemDirectorMemberShipManage.lastCancelCourseTime = getInt(obj, "nearSpendTime") * 1000L;
            if (obj.has("membership")) {
                JSONObject object1 = obj.getJSONObject("membership");
                itemDirectorMemberShipManage.memberShipManageUserAvatar = getString(object1, "avatar");
                itemDirectorMemberShipManage.memberShipManageUserName = getString(object1, "realname");
                itemDirectorMemberShipManage.membershipManageUserId = getInt(object1, "id");
            }
            // org.json getJSONArray throws JSONException when "fields" is missing, so each entry
            // must carry it even when "membership" is absent.
            JSONArray array1 = obj.getJSONArray("fields");
            List<ItemDirectorStoreStatisticsSingleData> list1 = new ArrayList<>();
            for (int j = 0; j < array1.length(); j++) {
                // Overwriting obj is harmless because the outer loop reassigns it for the next
                // entry.
                obj = array1.getJSONObject(j);
                ItemDirectorStoreStatisticsSingleData itemDirectorStoreStatisticsSingleData = new ItemDirectorStoreStatisticsSingleData();
                itemDirectorStoreStatisticsSingleData.statisticsName = getString(obj, "title");
                itemDirectorStoreStatisticsSingleData.textColor = Color.parseColor(getString(obj, "color"));
                // All three counts go through getInt and string concatenation, so 12 becomes "12".
                itemDirectorStoreStatisticsSingleData.todayCount = getInt(obj, "today") + "";
                itemDirectorStoreStatisticsSingleData.currentMonthCount = getInt(obj, "month") + "";
                itemDirectorStoreStatisticsSingleData.totalCount = getInt(obj, "count") + "";
                list1.add(itemDirectorStoreStatisticsSingleData);
            }
            itemDirectorMemberShipManage.singleList = list1;
            list.add(itemDirectorMemberShipManage);
        }
        return list;
    }
}
