/*
 * Turns server JSON into coach card records with a title, a total lesson count and a used lesson
 * count: parseList walks the "list" array and passes each element to parseSingle, which fills one
 * record.
 */
package cn.privatra.app.order.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemScheduleCoachCard extends JsonParserBase {

    public int id;
    public String title;    //课程包名称
    public int totalCounts;    //总课节
    public int usedCounts;    //已上课节


    /**
     * Records keep the order of the JSON array; an element that is not an object makes
     * getJSONObject throw, which fails the whole list.
     */
    public static List<ItemScheduleCoachCard> parseList(JSONObject jsonData) throws JSONException {
        List<ItemScheduleCoachCard> list = new ArrayList<>();

        JSONArray jsonArray = getJSONArray(jsonData, "list");
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(parseSingle(jsonArray.getJSONObject(i)));
        }

        return list;
    }

    public static ItemScheduleCoachCard parseSingle(JSONObject jsonData) throws JSONException {
        ItemScheduleCoachCard item = new ItemScheduleCoachCard();

        item.id = getInt(jsonData, "id");
        item.title = getString(jsonData, "title");
        //总上课节数
        item.totalCounts = getInt(jsonData, "counts");
        //已上节数
        item.usedCounts = getInt(jsonData, "usedCounts");

        return item;
    }
}
