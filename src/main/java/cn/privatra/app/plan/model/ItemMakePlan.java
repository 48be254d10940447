/*
 * Model for a user-made training plan and its weeks, converting in both directions between server
 * JSON and objects. parseList reads the "customPlan" array, and parseItem fills one plan and hands
 * each "loop" entry to ItemMakePlanWeek. compoundPlan writes the same keys back, so a parsed plan
 * can be sent out again. isExpanded is view state only, and none of these methods reads or writes
 * it.
 */
package cn.privatra.app.plan.model;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * item
 **/
public class ItemMakePlan extends JsonParserBase {

    private static final long serialVersionUID = -7441492543297359403L;

    public int id = 0;
    public int subscribedId = 0;
    public int userId = 0;
    public String url = "";
    public String title = "";
    public int difficulty = 1; // 难度
    public int period = 0; // 周期
    public String icon = "";
    public String description = ""; // 描述
    public String cover = "";
    public int subscribed;
    public String password = "";

    public boolean isExpanded;

    /**
     * Weeks in order, one for each entry of the JSON "loop" array.
     */
    public List<ItemMakePlanWeek> weeks = new ArrayList<>();

    /**
     * get difficulty icons color
     */
    public int getDifficultyRes(){
        // Difficulty 1 to 3 selects a colored icon; any other value returns 0 instead of a
        // drawable id.
        switch (difficulty){
            case 1:
                return R.drawable.ic_make_plan_difficulty1;
            case 2:
                return R.drawable.ic_make_plan_difficulty2;
            case 3:
                return R.drawable.ic_make_plan_difficulty3;
        }
        return 0;
    }

    public static List<ItemMakePlan> parseList(JSONObject jsonObject) throws JSONException {
        List<ItemMakePlan> arr = new ArrayList<>();
        JSONArray bean = getJSONArray(jsonObject, "customPlan");
        for (int i = 0; i < bean.length(); i++) {
            ItemMakePlan item = parseItem(bean.getJSONObject(i));
            arr.add(item);
        }
        return arr;
    }

    public static ItemMakePlan parseItem(JSONObject bean) throws JSONException {
        ItemMakePlan item = new ItemMakePlan();
        item.title = getString(bean, "title");
        item.difficulty = getInt(bean, "difficulty");
        // Server key cycle holds the period and explain holds the description; compoundPlan writes
        // them under the same names.
        item.period = getInt(bean, "cycle");
        item.description = getString(bean, "explain");
        item.id = getInt(bean, "id");
        item.userId = getInt(bean, "userId");
        item.cover = getString(bean, "cover");
        item.icon = getString(bean, "icon");
        item.subscribed = getInt(bean, "subscribed");
        item.subscribedId = getInt(bean, "subscribedId");
        item.password = getString(bean, "password");
        item.url = getString(bean, "url");

        item.weeks.clear();
        // loop is optional: a plan without it parses with an empty weeks list instead of throwing.
        if (bean.has("loop")) {
            JSONArray weekArray = bean.getJSONArray("loop");
            for (int j = 0; j < weekArray.length(); j++) {
                ItemMakePlanWeek week = ItemMakePlanWeek.parserPlanWeek(weekArray.getJSONObject(j));
                item.weeks.add(week);
            }
        }
        return item;
    }

    /**
     * compound JSONObject
     **/
    public static JSONObject compoundPlan(ItemMakePlan plan) throws JSONException {
        JSONObject bean = new JSONObject();
        bean.put("title", plan.title);
        bean.put("difficulty", plan.difficulty);
        bean.put("cycle", plan.period);
        bean.put("explain", plan.description);
        bean.put("id", plan.id);
        bean.put("userId", plan.userId);
        bean.put("cover", plan.cover);
        bean.put("icon", plan.icon);
        bean.put("subscribed", plan.subscribed);
        bean.put("subscribedId", plan.subscribedId);
        bean.put("url", plan.url);
        bean.put("password", plan.password);

        // loop is always written, as an empty array when weeks is empty, so parsing the result
        // gives no weeks through the same path.
        JSONArray weekArray = new JSONArray();
        for (int j = 0; j < plan.weeks.size(); j++) {
            JSONObject week = ItemMakePlanWeek.compoundPlanWeek(plan.weeks.get(j));
            weekArray.put(week);
        }
        bean.put("loop", weekArray);

        return bean;
    }

}
