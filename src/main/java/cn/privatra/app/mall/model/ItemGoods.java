/*
 * Parses a page of goods summaries from the "list" array: id, name, price, image and the "adWord"
 * text kept as goodsIntroduce.
 */
package cn.privatra.app.mall.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGoods extends JsonParserBase {
    public int goodsId;
    public double goodsPrice;
    public String goodsName;
    public String goodsIntroduce;
    public String goodsImgUrl;

    /**
     * Entries keep the server order; an empty array gives an empty list.
     */
    public static List<ItemGoods> parseList(JSONObject jsonObject) throws JSONException {
        List<ItemGoods> list = new ArrayList<>();

        JSONArray arr = getJSONArray(jsonObject, "list");
        for (int i = 0; i < arr.length(); i++) {
            // The parameter is reused for the current element once the array is in hand.
            jsonObject = arr.getJSONObject(i);
            ItemGoods item = new ItemGoods();
            item.goodsId = getInt(jsonObject, "goodsId");
            item.goodsName = getString(jsonObject, "name");
            item.goodsPrice = getDouble(jsonObject, "price");
            item.goodsImgUrl = getString(jsonObject, "image");
            item.goodsIntroduce = getString(jsonObject, "adWord");
            list.add(item);
        }
        return list;
    }
}
