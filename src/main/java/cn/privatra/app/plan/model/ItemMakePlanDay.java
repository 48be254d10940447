/*
 * Model for one day of a user-made plan: a title, a description, a lock flag and an ordered list
 * of stages. parserPlanDay and compoundPlanDay convert it from and to JSON using the keys title,
 * explain, lockStatus and list, and hand each stage to ItemMakePlanStage. password, weekIndex and
 * dayIndex are not part of that JSON.
 */
package cn.privatra.app.plan.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item
 * plan
 **/
public class ItemMakePlanDay extends JsonParserBase {

    private static final long serialVersionUID = -401243401015034823L;

    public String title = ""; // 总体标题
    public String description = ""; // 总体描述
    public List<ItemMakePlanStage> stages = new ArrayList<>(); // 阶段数组
    /**
     * Stored as an int and written back unchanged as lockStatus; these methods give no meaning to
     * particular values.
     */
    public int isLocked; // 是否锁定
    public String password = "";

    // ui
    public int weekIndex;
    /**
     * Together with weekIndex, places this day in the plan for the screens; the parser leaves both
     * at 0.
     */
    public int dayIndex;

    /**
     * parser JSONObject
     **/
    static ItemMakePlanDay parserPlanDay(JSONObject bean) throws JSONException {
        ItemMakePlanDay day = new ItemMakePlanDay();
        day.title = getString(bean, "title");
        day.description = getString(bean, "explain");
        day.isLocked = getInt(bean, "lockStatus");

        // stages
        JSONArray stageArray = getJSONArray(bean, "list");
        // A fresh list replaces the field default, and stages follow the order of the JSON array.
        day.stages = new ArrayList<>();
        for (int j = 0; j < stageArray.length(); j++) {
            ItemMakePlanStage stage = ItemMakePlanStage.parserPlanStage(stageArray.getJSONObject(j));
            day.stages.add(stage);
        }
        return day;
    }

    /**
     * compound JSONObject
     **/
    static JSONObject compoundPlanDay(ItemMakePlanDay itemDay) throws JSONException {
        JSONObject day = new JSONObject();
        day.put("title", itemDay.title);
        day.put("explain", itemDay.description);
        day.put("lockStatus", itemDay.isLocked);

        // stages
        JSONArray stageArray = new JSONArray();
        for (int j = 0; j < itemDay.stages.size(); j++) {
            JSONObject stage = ItemMakePlanStage.compoundPlanStage(itemDay.stages.get(j));
            stageArray.put(stage);
        }
        day.put("list", stageArray);
        return day;
    }
}
