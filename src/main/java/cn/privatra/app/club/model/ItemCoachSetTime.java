/*
 * Parses a coach's bookable time periods. The input is either a raw response string, which is
 * first unwrapped through ItemResponseBase, or a data object that holds the periods array
 * directly.
 */
package cn.privatra.app.club.model;

import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCoachSetTime extends JsonParserBase {
    public String id;
    public String from;
    public String to;
    public int limit;

    /**
     * A cn value of 0 means success, and the data object is then parsed. Any other value raises
     * JSONException carrying the server message, so callers handle a single exception type.
     */
    public static List<ItemCoachSetTime> parseList(String json) throws JSONException {
        ItemResponseBase responseBase = ItemResponseBase.parse(json);
        if (responseBase.cn == 0) {
            return parseList(responseBase.data);
        } else {
            throw new JSONException(responseBase.message);
        }
    }

    public static List<ItemCoachSetTime> parseList(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArray = getJSONArray(jsonObject, "periods");
        List<ItemCoachSetTime> times = new ArrayList<>();
        for (int i=0; i<jsonArray.length(); i++) {
            JSONObject jsonData = jsonArray.getJSONObject(i);
            ItemCoachSetTime item = new ItemCoachSetTime();
            item.id = getString(jsonData, "id");
            // from and to are kept as the strings sent, with no time parsing.
            item.from = getString(jsonData, "from");
            item.to = getString(jsonData, "to");
            item.limit = getInt(jsonData, "limit");
            times.add(item);
        }
        return times;
    }
}
