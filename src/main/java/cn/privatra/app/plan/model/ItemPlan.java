/*
 * Models a plan entry built by three parsers, each reading a different server payload: parseList
 * walks "planRecordsData", parseSystemPlanList walks "plansData", and parserStartPlan unwraps
 * "currentRecordData". Each parser fills a different subset of fields and leaves the rest at their
 * defaults, so which fields hold data depends on where the item came from. getDifficultyRes maps
 * the difficulty level to a drawable, and none of the parsers touch isExpanded.
 */
package cn.privatra.app.plan.model;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemPlan extends JsonParserBase {

    // 难度
    public static final int DIFFICULTY_EASY = 1;
    public static final int DIFFICULTY_MIDDLE = 2;
    public static final int DIFFICULTY_HARD = 3;

    public int id;
    public int planId;
    public int type;
    public int difficulty;
    public String title;
    public String subTitle;
    public String icon;
    public String url;
    public int order;
    public int insertTime;
    public List<String> tags;
    public int completedDays;
    public int totalDays;
    public int subscribed; // 是否订阅

    // 立即开始计划时返回的值
    public String content; // 计划首次任务文本

    // 仅用作标记 Item 的展开状态
    public boolean isExpanded;

    // 难度读取结果
    public int getDifficultyRes() {
        // Levels 1 to 3 each pick their drawable. Any other value, such as 0 or 4, falls to
        // default and returns 0, so callers must check for 0 before using the result as a
        // resource.
        int res = 0;
        switch (difficulty) {
            case DIFFICULTY_EASY:
                res = R.drawable.ic_make_plan_difficulty1;
                break;
            case DIFFICULTY_MIDDLE:
                res = R.drawable.ic_make_plan_difficulty2;
                break;
            case DIFFICULTY_HARD:
                res = R.drawable.ic_make_plan_difficulty3;
                break;
            default:
                break;
        }
        return res;
    }

    public ItemPlan() {
        // This default survives only where no parser overwrites it. parseItem and
        // parseSystemPlanItem read difficulty from JSON but parserStartPlan does not, so a started
        // plan always reports DIFFICULTY_EASY.
        this.difficulty = DIFFICULTY_EASY;
    }

    public static List<ItemPlan> parseList(JSONObject jsonObject) throws JSONException {
        List<ItemPlan> list = new ArrayList<>();
        JSONArray dataArray = getJSONArray(jsonObject, "planRecordsData");
        for (int i = 0; i < dataArray.length(); ++i) {
            ItemPlan item = parseItem(dataArray.getJSONObject(i));
            list.add(item);
        }
        return list;
    }

    private static ItemPlan parseItem(JSONObject jsonObject) throws JSONException {
        ItemPlan item = new ItemPlan();
        // In this path id is the record's own id and planId is the plan it belongs to; tags is
        // left null.
        item.id = getInt(jsonObject, "id");
        item.planId = getInt(jsonObject, "planId");
        item.type = getInt(jsonObject, "type");
        item.url = getString(jsonObject, "url");
        item.title = getString(jsonObject, "title");
        item.subTitle = getString(jsonObject, "subTitle");
        item.icon = getString(jsonObject, "icon");
        item.completedDays = getInt(jsonObject, "completedDays");
        item.totalDays = getInt(jsonObject, "totalDays");
        item.difficulty = getInt(jsonObject, "difficulty");
        // Subscription state comes from the key "current" here, but from "subscribed" in the
        // system plan list.
        item.subscribed = getInt(jsonObject, "current");
        item.insertTime = getInt(jsonObject, "insertTime");
        return item;
    }

    public static List<ItemPlan> parseSystemPlanList(JSONObject jsonObject) throws JSONException {
        List<ItemPlan> list = new ArrayList<>();
        // Unlike the other readers, this calls org.json directly, so a missing "plansData" key
        // throws JSONException and aborts the whole list.
        JSONArray dataArray = jsonObject.getJSONArray("plansData");
        for (int i = 0; i < dataArray.length(); ++i) {
            ItemPlan item = parseSystemPlanItem(dataArray.getJSONObject(i));
            list.add(item);
        }
        return list;
    }

    private static ItemPlan parseSystemPlanItem(JSONObject jsonObject) throws JSONException {
        ItemPlan item = new ItemPlan();
        // The JSON "id" here is the plan's id, so it goes to planId and the id field stays 0.
        item.planId = getInt(jsonObject, "id");
        item.title = getString(jsonObject, "title");
        item.subTitle = getString(jsonObject, "subTitle");
        item.type = getInt(jsonObject, "type");
        item.icon = getString(jsonObject, "icon");
        item.order = getInt(jsonObject, "order");
        item.url = getString(jsonObject, "url");
        item.completedDays = getInt(jsonObject, "completedDays");
        item.totalDays = getInt(jsonObject, "totalDays");
        item.subscribed = getInt(jsonObject, "subscribed");
        item.difficulty = getInt(jsonObject, "difficulty");
        item.insertTime = getInt(jsonObject, "insertTime");
        item.tags = new ArrayList<>();

        // tags is never null in this path: a payload without a "tags" key gives an empty list.
        if (jsonObject.has("tags")) {
            JSONArray tagArray = jsonObject.getJSONArray("tags");
            for (int i = 0; i < tagArray.length(); ++i) {
                String tag = tagArray.getString(i);
                item.tags.add(tag);
            }
        }

        return item;
    }

    public static ItemPlan parserStartPlan(JSONObject jsonObject) throws JSONException {
        ItemPlan planItem = new ItemPlan();
        // The useful fields sit one level down, so the argument is replaced by its
        // "currentRecordData" child before any reading.
        jsonObject = getJSONObject(jsonObject, "currentRecordData");
        planItem.title = getString(jsonObject, "title");
        planItem.url = getString(jsonObject, "url");
        planItem.planId = getInt(jsonObject, "planId");
        planItem.type = getInt(jsonObject, "type");
        planItem.content = getString(jsonObject, "content");

        return planItem;
    }
}
