/*
 * Reads the "list" array of a JSON object into ItemGymType entries holding an id, a name and a
 * cover image.
 */
package cn.privatra.app.gym.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGymType extends JsonParserBase {
    public String id;
    public String img;
    public String name;

    /**
     * Builds one item per array element, in array order; the image comes from the "typeCover" key.
     */
    public static List<ItemGymType> parseList(JSONObject data) throws JSONException {
        List<ItemGymType> items = new ArrayList<>();
        JSONArray array = getJSONArray(data, "list");
        for (int i = 0; i < array.length(); i++) {
            ItemGymType item = new ItemGymType();
            JSONObject obj = array.getJSONObject(i);
            item.id = getString(obj, "id");
            item.name = getString(obj, "name");
            item.img = getString(obj, "typeCover");
            items.add(item);
        }
        return items;
    }
}
