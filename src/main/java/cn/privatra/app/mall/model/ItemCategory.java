/*
 * Parses a store's category tree. The "category" array gives the top-level categories, and each
 * one's "child" array gives its subcategories as ItemCategorySub objects. Every top-level item is
 * stamped with the storeId passed in, while each subcategory takes its parent id from its own
 * "pid" key.
 */
package cn.privatra.app.mall.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCategory extends JsonParserBase {
    public int storeId;
    public int categoryId;
    public String categoryName;
    public List<ItemCategorySub> categorySubs;

    public static List<ItemCategory> parseList(JSONObject jsonObject, int storeId) throws JSONException {
        List<ItemCategory> items = new ArrayList<>();
        JSONArray arr = getJSONArray(jsonObject, "category");

        JSONObject childObject;
        JSONArray arrChild;
        for (int i = 0; i < arr.length(); i++) {
            ItemCategory item = new ItemCategory();
            // The parameter is reused to hold the current element; the outer response is no longer
            // needed once the array has been read.
            jsonObject = arr.getJSONObject(i);
            item.storeId = storeId;
            item.categoryId = getInt(jsonObject, "id");
            item.categoryName = getString(jsonObject, "name");

            // Every category gets its own list, which stays empty when no children come back.
            List<ItemCategorySub> children = new ArrayList<>();
            arrChild = getJSONArray(jsonObject, "child");
            for (int j = 0; j < arrChild.length(); j++) {
                childObject = arrChild.getJSONObject(j);
                ItemCategorySub child = new ItemCategorySub();
                child.categorySubId = getInt(childObject, "id");
                child.categorySubName = getString(childObject, "name");
                // The parent id comes from the child record itself, not from the enclosing
                // category's id.
                child.categoryId = getInt(childObject, "pid");
                children.add(child);
            }
            item.categorySubs = children;
            items.add(item);
        }
        return items;
    }
}
