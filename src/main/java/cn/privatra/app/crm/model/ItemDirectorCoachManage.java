/*
 * Parses a server reply's "list" array into one ItemDirectorCoachManage per entry. Each entry
 * holds an optional coach profile, a last-class time and ItemDirectorStoreStatisticsSingleData
 * rows built from the entry's "fields" array. CoachMenuItemType lists the menu entries for a
 * coach, each carrying a string resource id, and maps a position back to its entry. parserData is
 * static and keeps no state between calls.
 */
package cn.privatra.app.crm.model;

import android.graphics.Color;

import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemCoach;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDirectorCoachManage extends JsonParserBase {

    public ItemCoach itemCoach;
    /**
     * Milliseconds, converted during parsing from the seconds value of "nearSpendTime".
     */
    public long lastCancelCourseTime;
    public List<ItemDirectorStoreStatisticsSingleData> singleList;

    public enum CoachMenuItemType {
        ScheduleCourseRecord(R.string.txt_director_manage_coach_dialog_item_manage_course_record),                      //排课记录
        EliminateCourseRecord(R.string.txt_director_manage_coach_dialog_item_eliminate_course_record),                 //消课记录
        StudentList(R.string.txt_director_manage_coach_dialog_item_student_list),                                       //学员列表
        PotentialCustomer(R.string.txt_director_manage_coach_dialog_item_potential_customer),                           //潜在客户
        PotentialMember(R.string.txt_director_manage_coach_dialog_item_potential_member);                               //潜在会员


        public int typeValue;

        CoachMenuItemType(int typeValue) {
            this.typeValue = typeValue;
        }

        /**
         * Matches on ordinal, not on typeValue: 0 gives ScheduleCourseRecord, 2 gives StudentList,
         * and any value outside 0 to 4 gives null, so callers must handle null.
         */
        public static CoachMenuItemType getType(int type) {
            for (CoachMenuItemType item : CoachMenuItemType.values()) {
                if (item.ordinal() == type) {
                    return item;
                }
            }
            return null;
        }
    }


    public static List<ItemDirectorCoachManage> parserData(JSONObject object) throws JSONException {
        List<ItemDirectorCoachManage> list = new ArrayList<>();
        JSONArray array = JsonParserBase.getJSONArray(object, "list");
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            ItemDirectorCoachManage itemDirectorCoachManage = new ItemDirectorCoachManage();
            // The long literal makes the product a long, so 1500000000 seconds becomes
            // 1500000000000 ms instead of overflowing int.
            itemDirectorCoachManage.lastCancelCourseTime = getInt(obj, "nearSpendTime") * 1000L;
            // Without a "coach" object itemCoach stays null, so readers of itemCoach must check
            // for null.
            if (obj.has("coach")) {
                JSONObject object1 = getJSONObject(obj, "coach");
                ItemCoach coach = new ItemCoach();
                coach.id = getInt(object1, "id");
                coach.userId = getInt(object1, "userId");
                coach.nickname = getString(object1, "realname");
                coach.role = getInt(object1, "role");
                coach.avatar = getString(object1, "avatar");
                coach.gender = getInt(object1, "gender");
                coach.goodAt = getString(object1, "goodAt");
                coach.order = getInt(object1, "order");
                coach.insertTime = getInt(object1, "insertTime") * 1000L;
                coach.phone = getString(object1, "phone");
                coach.desc = getString(object1, "desc");
                coach.url = getString(object1, "url");
                itemDirectorCoachManage.itemCoach = coach;
            }
            // Rows keep the server's order, which matters because index 2 is read differently
            // below.
            JSONArray array1 = getJSONArray(obj, "fields");
            List<ItemDirectorStoreStatisticsSingleData> list1 = new ArrayList<>();
            for (int j = 0; j < array1.length(); j++) {
                // Reusing obj for the field object is harmless, because the outer loop reassigns
                // obj at the start of every entry.
                obj = array1.getJSONObject(j);
                ItemDirectorStoreStatisticsSingleData itemDirectorStoreStatisticsSingleData = new ItemDirectorStoreStatisticsSingleData();
                itemDirectorStoreStatisticsSingleData.statisticsName = getString(obj, "title");
                // Color.parseColor throws IllegalArgumentException for a color string it cannot
                // read, which aborts the whole parse.
                itemDirectorStoreStatisticsSingleData.textColor = Color.parseColor(getString(obj, "color"));
                // The third row is copied as the strings sent; every other row is read as ints and
                // turned into text, so a today value of 5 becomes "5".
                if (j == 2) {
                    itemDirectorStoreStatisticsSingleData.todayCount = getString(obj, "today");
                    itemDirectorStoreStatisticsSingleData.currentMonthCount = getString(obj, "month");
                    itemDirectorStoreStatisticsSingleData.totalCount = getString(obj, "count");
                } else {
                    itemDirectorStoreStatisticsSingleData.todayCount = getInt(obj, "today") + "";
                    itemDirectorStoreStatisticsSingleData.currentMonthCount = getInt(obj, "month") + "";
                    itemDirectorStoreStatisticsSingleData.totalCount = getInt(obj, "count") + "";
                }
                list1.add(itemDirectorStoreStatisticsSingleData);
            }
            itemDirectorCoachManage.singleList = list1;
            list.add(itemDirectorCoachManage);
        }
        return list;
    }
}
