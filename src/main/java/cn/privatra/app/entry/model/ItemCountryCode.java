/*
 * Parses country-code entries from a JSON object that holds a "list" array. Each element supplies
 * a dialing code ("areaNum"), a country name ("name") and a flag image reference ("flag").
 */
package cn.privatra.app.entry.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCountryCode extends JsonParserBase {
    public String code;
    public String country;
    public String flagImg;

    /**
     * Keeps the order of the array, and keeps duplicates. A JSONException raised while reading the
     * array or its elements propagates to the caller.
     */
    public static List<ItemCountryCode> parseList(JSONObject jsonObject) throws JSONException {
        List<ItemCountryCode> items = new ArrayList<>();
        JSONArray jsonArray = getJSONArray(jsonObject, "list");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            ItemCountryCode item = new ItemCountryCode();
            item.code = getString(object, "areaNum");
            item.country = getString(object, "name");
            item.flagImg = getString(object, "flag");
            items.add(item);
        }
        return items;
    }
}
