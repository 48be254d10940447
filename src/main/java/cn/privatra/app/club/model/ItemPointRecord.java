/*
 * Parses points history from "list" into records. The sign of each amount comes from the entry's
 * type, so gains and spends can be shown from the same field.
 */
package cn.privatra.app.club.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemPointRecord extends JsonParserBase {
    public String description;
    public int amount;
    public long time;
    public String remark;

    public static List<ItemPointRecord> parseList(JSONObject object) throws JSONException {
        JSONArray jsonArray = getJSONArray(object, "list");
        List<ItemPointRecord> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            ItemPointRecord item = new ItemPointRecord();
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            item.description = getString(jsonObject, "source");
            item.amount = getInt(jsonObject, "points");
            // A type of 0 negates the points, so points 50 with type 0 gives -50; any other type
            // keeps +50.
            if (getInt(jsonObject, "type") == 0) {
                item.amount = -item.amount;
            }
            // insertTime is stored as received, without the seconds-to-milliseconds scaling the
            // physical-test parsers apply.
            item.time = getLong(jsonObject, "insertTime");
            item.remark = getString(jsonObject, "remark");
            list.add(item);
        }

        return list;
    }
}
