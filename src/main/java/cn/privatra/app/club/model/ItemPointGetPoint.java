/*
 * Turns each element of the "list" array into a title and description pair, in server order,
 * copying "title" and "message".
 */
package cn.privatra.app.club.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemPointGetPoint extends JsonParserBase {
    public String title;
    public String des;

    public static List<ItemPointGetPoint> parseList(JSONObject object) throws JSONException {
        List<ItemPointGetPoint> list = new ArrayList<>();
        JSONArray jsonArray = getJSONArray(object, "list");
        for (int i = 0; i < jsonArray.length(); i++) {
            ItemPointGetPoint item = new ItemPointGetPoint();
            JSONObject obj = jsonArray.getJSONObject(i);
            item.title = getString(obj, "title");
            // des holds the value of the "message" key.
            item.des = getString(obj, "message");
            list.add(item);
        }
        return list;
    }
}
