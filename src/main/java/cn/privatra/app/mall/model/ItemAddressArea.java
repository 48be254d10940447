/*
 * Parses a list of regions, each an id and a name, from the "list" array of a response;
 * ItemAddress uses the same type for its province, city and county.
 */
package cn.privatra.app.mall.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemAddressArea extends JsonParserBase {
    public int id;
    public String name;

    public static List<ItemAddressArea> parseList(JSONObject response) throws JSONException {
        JSONArray arr = getJSONArray(response, "list");

        List<ItemAddressArea> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject jsonObject = arr.getJSONObject(i);

            ItemAddressArea item = new ItemAddressArea();
            item.id = getInt(jsonObject, "id");
            item.name = getString(jsonObject, "name");
            list.add(item);
        }
        return list;
    }

    /**
     * Returns only the name, which ItemAddress.getFullAddress depends on when it appends the city
     * and area objects to a string.
     */
    @Override
    public String toString() {
        return name;
    }
}
