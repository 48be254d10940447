/*
 * Converts one plan week between JSON and objects. It reads title, "explain" and the "list" array
 * of days, parsing each day with ItemMakePlanDay.parserPlanDay, and writes them back under the
 * same keys through ItemMakePlanDay.compoundPlanDay. The two package-private methods mirror each
 * other, so a renamed key must be changed in both.
 */
package cn.privatra.app.plan.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMakePlanWeek extends JsonParserBase {
    public String title = "";
    /**
     * Stored under the JSON key "explain", not "description", when reading and when writing.
     */
    public String description = "";
    public List<ItemMakePlanDay> days = new ArrayList<>();

    static ItemMakePlanWeek parserPlanWeek(JSONObject jsonObject) throws JSONException {
        ItemMakePlanWeek planWeek = new ItemMakePlanWeek();
        planWeek.title = getString(jsonObject, "title");
        planWeek.description = getString(jsonObject, "explain");
        JSONArray jsonArray = getJSONArray(jsonObject, "list");
        // The instance is new, so after the clear, days holds just the parsed entries, in array
        // order.
        planWeek.days.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            ItemMakePlanDay planDay = ItemMakePlanDay.parserPlanDay(jsonArray.getJSONObject(i));
            planWeek.days.add(planDay);
        }

        return planWeek;
    }

    static JSONObject compoundPlanWeek(ItemMakePlanWeek planWeek) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("title", planWeek.title);
        jsonObject.put("explain", planWeek.description);
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < planWeek.days.size(); i++) {
            JSONObject day = ItemMakePlanDay.compoundPlanDay(planWeek.days.get(i));
            jsonArray.put(day);
        }
        jsonObject.put("list", jsonArray);

        return jsonObject;
    }
}
