/*
 * Holds one row of three different director statistics lists: coach class-deduction records, newly
 * added members and today's store entries. Each static parser reads the reply's "list" array and
 * fills only its own group of fields. The other two groups stay at their Java defaults, so a
 * screen must read the group that matches the parser it called. The parsers share no state.
 */
package cn.privatra.app.crm.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class serves all three record kinds; which fields are meaningful depends on the parser that
 * built the object.
 */
public class ItemDirectorQueryStatisticsRecord extends JsonParserBase {

    /**================================================================================================================ 教练消课记录 */

    public long recordPersonalCoachEliminateCourseTime;
    /**
     * Taken from "vipUserName", while the coach name comes from "coachName" and the portrait from
     * "realavatar".
     */
    public String recordPersonalCoachEliminateCourseMemberName;
    public String recordPersonalCoachEliminateCourseCoachName;
    public String recordPersonalCoachEliminateCourseCoachPortrait;
    public int recordPersonalCoachEliminateCourseTimes;              //消课次数


    /**================================================================================================================ 新增会员记录 */

    public int recordNewIncreaseMemberId;
    /**
     * Filled only by parserNewIncreaseMemberRecordData, together with the member id from
     * "vipUserId".
     */
    public String recordNewIncreaseMemberName;
    public String recordNewIncreaseMemberPortrait;
    /**
     * Kept exactly as the server's "expireTime" string; it is not converted to a time value.
     */
    public String recordNewIncreaseMemberDueTime;
    public String recordNewIncreaseMembershipName;
    /**
     * True for any nonzero "isBindMembership", for example 1 or 2, and false for 0.
     */
    public boolean recordNewIncreaseMemberIsBindMembership;


    /**================================================================================================================ 本日进店记录 */

    public int recordCurrentDayEntrancePersonMemberId;
    public String recordCurrentDayEntrancePersonName;
    public String recordCurrentDayEntrancePersonPortrait;
    /**
     * Milliseconds, from the "insertTime" seconds multiplied by 1000L.
     */
    public long recordCurrentDayEntranceTime;


    /**
     * Builds one record per "list" entry, copying coach name, member name, portrait and deduction
     * count, and turning "spendTime" from seconds into milliseconds.
     */
    public static List<ItemDirectorQueryStatisticsRecord> parserPersonalCoachEliminateCourseRecordData(JSONObject object) throws JSONException {
        JSONArray array = getJSONArray(object, "list");
        List<ItemDirectorQueryStatisticsRecord> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            ItemDirectorQueryStatisticsRecord itemDirectorStoreStatisticsCoachEliminateCourseRecord = new ItemDirectorQueryStatisticsRecord();
            itemDirectorStoreStatisticsCoachEliminateCourseRecord.recordPersonalCoachEliminateCourseCoachName = getString(obj, "coachName");
            itemDirectorStoreStatisticsCoachEliminateCourseRecord.recordPersonalCoachEliminateCourseMemberName = getString(obj, "vipUserName");
            // getLong keeps the full seconds value before the multiply, so 1600000000 becomes
            // 1600000000000 ms.
            itemDirectorStoreStatisticsCoachEliminateCourseRecord.recordPersonalCoachEliminateCourseTime = getLong(obj, "spendTime") * 1000L;
            itemDirectorStoreStatisticsCoachEliminateCourseRecord.recordPersonalCoachEliminateCourseCoachPortrait = getString(obj, "realavatar");
            itemDirectorStoreStatisticsCoachEliminateCourseRecord.recordPersonalCoachEliminateCourseTimes = getInt(obj, "costs");
            list.add(itemDirectorStoreStatisticsCoachEliminateCourseRecord);
        }
        return list;
    }

    /**
     * Fills member name, card name, expiry string, portrait, member id and binding flag for each
     * "list" entry.
     */
    public static List<ItemDirectorQueryStatisticsRecord> parserNewIncreaseMemberRecordData(JSONObject object) throws JSONException {
        JSONArray array = getJSONArray(object, "list");
        List<ItemDirectorQueryStatisticsRecord> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            ItemDirectorQueryStatisticsRecord itemDirectorNewIncreaseMemberRecord = new ItemDirectorQueryStatisticsRecord();
            itemDirectorNewIncreaseMemberRecord.recordNewIncreaseMemberName = getString(obj, "name");
            itemDirectorNewIncreaseMemberRecord.recordNewIncreaseMembershipName = getString(obj, "membershipName");
            itemDirectorNewIncreaseMemberRecord.recordNewIncreaseMemberDueTime = getString(obj, "expireTime");
            itemDirectorNewIncreaseMemberRecord.recordNewIncreaseMemberPortrait = getString(obj, "realavatar");
            itemDirectorNewIncreaseMemberRecord.recordNewIncreaseMemberId = getInt(obj, "vipUserId");
            itemDirectorNewIncreaseMemberRecord.recordNewIncreaseMemberIsBindMembership = getInt(obj, "isBindMembership") != 0;
            list.add(itemDirectorNewIncreaseMemberRecord);
        }
        return list;
    }

    /**
     * Fills name, portrait, member id and entry time for each "list" entry.
     */
    public static List<ItemDirectorQueryStatisticsRecord> parserCurrentDayEntranceRecordData(JSONObject object) throws JSONException {
        JSONArray array = getJSONArray(object, "list");
        List<ItemDirectorQueryStatisticsRecord> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            ItemDirectorQueryStatisticsRecord itemDirectorCurrentDayEntranceRecord = new ItemDirectorQueryStatisticsRecord();
            itemDirectorCurrentDayEntranceRecord.recordCurrentDayEntrancePersonName = getString(obj, "name");
            // Unlike spendTime above, insertTime is read with getInt, but multiplying by 1000L
            // still makes the result a long.
            itemDirectorCurrentDayEntranceRecord.recordCurrentDayEntranceTime = getInt(obj, "insertTime") * 1000L;
            itemDirectorCurrentDayEntranceRecord.recordCurrentDayEntrancePersonPortrait = getString(obj, "realavatar");
            itemDirectorCurrentDayEntranceRecord.recordCurrentDayEntrancePersonMemberId = getInt(obj, "vipUserId");
            list.add(itemDirectorCurrentDayEntranceRecord);
        }
        return list;
    }
}
