/*
 * Parses course-deduction records into a container ItemEliminateCourseRecord, whose
 * eliminateCourseRecords list holds one item per "list" entry. Type 1 reads a flat layout with
 * member avatar, name, time, count and vip id. Any other type reads nested "vipUser" and
 * "onceCard" objects plus the card name, and also reads a top-level "numbers" total. The container
 * and the items share one class, so only the fields set by the chosen branch are meaningful.
 */
package cn.privatra.app.crm.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemEliminateCourseRecord extends JsonParserBase {


    public String userHeadUrl;
    public String userName;
    public long time;
    public int cancelCourseTimes;
    /**
     * 次卡名字
     */
    public String cardName;
    /**
     * 总课程数
     */
    public int eliminateCourseCount;
    /**
     * 会员id
     */
    public int userVipId;

    /**
     * 消课记录
     */
    public List<ItemEliminateCourseRecord> eliminateCourseRecords;

    /**
     * Uses the nested layout by passing type 0.
     */
    public static ItemEliminateCourseRecord parseItem(JSONObject jsonObject) throws JSONException {
        return parseItem(jsonObject, 0);
    }

    public static ItemEliminateCourseRecord parseItem(JSONObject jsonObject, int type) throws JSONException {
        ItemEliminateCourseRecord result = new ItemEliminateCourseRecord();
        List<ItemEliminateCourseRecord> eliminateCourseList = new ArrayList<>();

        // Only exactly 1 selects the flat layout; every other value, including negatives, takes
        // the nested branch.
        if (type == 1) {
            JSONArray jsonArray = getJSONArray(jsonObject, "list");
            for (int j = 0; j < jsonArray.length(); j++) {
                ItemEliminateCourseRecord item = new ItemEliminateCourseRecord();
                JSONObject jsonObject1 = jsonArray.getJSONObject(j);

                item.userHeadUrl = getString(jsonObject1, "realavatar");
                item.userName = getString(jsonObject1, "realname");
                // Seconds to milliseconds; the long literal 1000l keeps the product in long range.
                item.time = getInt(jsonObject1, "spendTime") * 1000l;
                item.cancelCourseTimes = getInt(jsonObject1, "counts");
                item.userVipId = getInt(jsonObject1, "vipId");
                eliminateCourseList.add(item);
            }
        } else {
            // Only this layout sets the total on the container; with type 1 it stays 0.
            result.eliminateCourseCount = getInt(jsonObject, "numbers");
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int j = 0; j < jsonArray.length(); j++) {
                ItemEliminateCourseRecord item = new ItemEliminateCourseRecord();
                JSONObject jsonObject1 = jsonArray.getJSONObject(j);

                // org.json getJSONObject throws JSONException if "vipUser" or "onceCard" is
                // missing, failing the whole parse.
                JSONObject jsonObject2 = jsonObject1.getJSONObject("vipUser");
                item.userHeadUrl = getString(jsonObject2, "realavatar");
                item.userName = getString(jsonObject2, "realname");

                JSONObject jsonObject3 = jsonObject1.getJSONObject("onceCard");
                item.cardName = getString(jsonObject3, "title");


                item.time = getInt(jsonObject1, "insertTime") * 1000l;
                item.cancelCourseTimes = getInt(jsonObject1, "costs");
                eliminateCourseList.add(item);
            }
        }
        // The list is set even when empty, so callers get an empty list rather than null.
        result.eliminateCourseRecords = eliminateCourseList;
        return result;
    }
}
