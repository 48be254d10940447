/*
 * Parses the sections of a store's mall home page from the "list" array. Each section has a title,
 * a type code and its tiles, which ItemMallHomeSub.parseList reads from the section's "node"
 * array. The same store object is passed down so every tile can later open pages for that store.
 */
package cn.privatra.app.mall.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMallHome extends JsonParserBase {
    public String title;
    public int type;
    public List<ItemMallHomeSub> subItems;

    public static List<ItemMallHome> parseList(JSONObject response, ItemStore store) throws JSONException {
        List<ItemMallHome> items = new ArrayList<>();
        JSONArray arr = getJSONArray(response, "list");

        JSONObject jsonObject;
        for (int i = 0; i < arr.length(); i++) {
            jsonObject = arr.getJSONObject(i);
            ItemMallHome item = new ItemMallHome();
            item.title = getString(jsonObject, "title");
            item.type = getInt(jsonObject, "homeType");
            // Passes the section object rather than the response, so the tiles come from this
            // section only.
            item.subItems = ItemMallHomeSub.parseList(jsonObject, store);
            items.add(item);
        }
        return items;
    }
}
