/*
 * Parses one purchasable variant of a goods item: its id, label, stock, sales count, selling
 * price, and the "disablePrice" value kept as originalPrice.
 */
package cn.privatra.app.mall.model;

import cn.privatra.app.common.model.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemGoodsAttribute extends JsonParserBase {
    public int id;
    public String name;
    public int stock;
    public double price;
    public double originalPrice;
    public int salesVolume;

    /**
     * Called by ItemGoodsDetail for each element of its attribute array; each field comes from its
     * own key.
     */
    public static ItemGoodsAttribute parseItem(JSONObject jsonObject) throws JSONException {
        ItemGoodsAttribute item = new ItemGoodsAttribute();
        item.id = getInt(jsonObject, "attributeId");
        item.name = getString(jsonObject, "attribute");
        item.stock = getInt(jsonObject, "stock");
        item.salesVolume = getInt(jsonObject, "saleNum");
        item.price = getDouble(jsonObject, "salePrice");
        item.originalPrice = getDouble(jsonObject, "disablePrice");
        return item;
    }
}
