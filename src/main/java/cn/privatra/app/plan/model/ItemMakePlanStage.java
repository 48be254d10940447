/*
 * Converts one plan stage between JSON and objects. parserPlanStage reads a title and the "list"
 * array, passing each element to ItemMakePlanAction.parserPlanAction. compoundPlanStage writes the
 * same two keys back through ItemMakePlanAction.compoundPlanAction, so a stage written out parses
 * back into the same structure. Both methods are package-private statics, so only this package
 * calls them.
 */
package cn.privatra.app.plan.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMakePlanStage extends JsonParserBase {
    private static final long serialVersionUID = 5811988082898782196L;

    public String title = "";
    public List<ItemMakePlanAction> actions = new ArrayList<>();

    static ItemMakePlanStage parserPlanStage(JSONObject jsonObject) throws JSONException {
        ItemMakePlanStage planStage = new ItemMakePlanStage();
        planStage.title = getString(jsonObject, "title");
        JSONArray jsonArray = getJSONArray(jsonObject, "list");
        // A fresh list replaces the default one, and actions keep the order of the JSON array.
        planStage.actions = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            ItemMakePlanAction action = ItemMakePlanAction.parserPlanAction(jsonArray.getJSONObject(i));
            planStage.actions.add(action);
        }

        return planStage;
    }

    static JSONObject compoundPlanStage(ItemMakePlanStage planStage) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("title", planStage.title);
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < planStage.actions.size(); i++) {
            JSONObject action = ItemMakePlanAction.compoundPlanAction(planStage.actions.get(i));
            jsonArray.put(action);
        }
        jsonObject.put("list", jsonArray);

        return jsonObject;
    }
}
