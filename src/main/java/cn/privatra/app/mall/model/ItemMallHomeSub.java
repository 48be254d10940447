/*
 * Parses the tiles shown inside a mall home section and routes a tap on one to the matching
 * screen. Each tile keeps a reference to the ItemStore given to parseList, and handleClickItem
 * reads its id when opening goods or category pages. The type code picks the target: 1 opens goods
 * detail, 2 a category listing, 3 a web page, and any other value does nothing.
 */
package cn.privatra.app.mall.model;

import android.content.Context;

import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.mall.activity.ActivityMallCategory;
import cn.privatra.app.mall.activity.ActivityMallGoodsDetail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMallHomeSub extends JsonParserBase {
    public String name;
    public String image;
    public int type;
    public int goodsId;
    public double price;
    public int categoryId;
    public String description;
    public String url;
    /**
     * The same store reference is shared by every tile from one parse.
     */
    public ItemStore store;

    public static List<ItemMallHomeSub> parseList(JSONObject jsonObject, ItemStore store) throws JSONException {
        List<ItemMallHomeSub> items = new ArrayList<>();
        JSONArray arr = getJSONArray(jsonObject, "node");

        for (int i = 0; i < arr.length(); i++) {
            jsonObject = arr.getJSONObject(i);
            ItemMallHomeSub item = new ItemMallHomeSub();
            item.name = getString(jsonObject, "name");
            item.image = getString(jsonObject, "image");
            item.type = getInt(jsonObject, "type");
            item.goodsId = getInt(jsonObject, "goodsId");
            item.categoryId = getInt(jsonObject, "categoryId");
            item.price = getDouble(jsonObject, "price");
            item.description = getString(jsonObject, "adWord");
            item.url = getString(jsonObject, "url");
            item.store = store;

            items.add(item);
        }
        return items;
    }

    /**
     * Types 1 and 2 read item.store.id, so the store must be set; type 3 uses only url and passes
     * an empty string as the second argument.
     */
    public static void handleClickItem(Context context, ItemMallHomeSub item) {
        if (item.type == 1) {
            ActivityMallGoodsDetail.redirectToActivity(context, item.store.id, item.goodsId);
        } else if (item.type == 2) {
            // The tile name is passed along with the store and category ids.
            ActivityMallCategory.redirectToActivity(context, item.name, item.store.id, item.categoryId);
        } else if (item.type == 3) {
            ActivityWeb.redirectToActivity(context, item.url, "");
        }
    }
}
