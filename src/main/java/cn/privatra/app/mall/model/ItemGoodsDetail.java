/*
 * Parses the full detail of one goods item: prices, image list, freight, text, store contact,
 * flags, status and its variants. Each variant is parsed through ItemGoodsAttribute.parseItem.
 * chosenAttribute and count hold the buyer's selection; parseItem presets them only when there is
 * exactly one variant, and otherwise leaves them at null and 0.
 */
package cn.privatra.app.mall.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGoodsDetail extends JsonParserBase {
    public int id;
    public String name;
    public int storeId;
    public String storeName;
    public String storePhone;
    public Status status;
    public double price;
    public double originalPrice;
    public double shippingFee;
    public String description;
    public String detailUrl;
    public List<String> images;
    public boolean isCollected;
    public boolean isVirtual;
    public List<ItemGoodsAttribute> attributes;

    public ItemGoodsAttribute chosenAttribute;
    public int count;

    public static ItemGoodsDetail parseItem(JSONObject jsonObject) throws JSONException {
        ItemGoodsDetail item = new ItemGoodsDetail();

        item.id = getInt(jsonObject, "id");
        item.name = getString(jsonObject, "name");
        item.originalPrice = getDouble(jsonObject, "disablePrice");
        item.price = getDouble(jsonObject, "salePrice");
        item.images = new ArrayList<>();
        JSONArray arr = getJSONArray(jsonObject, "images");
        for (int i = 0; i < arr.length(); i++) {
            item.images.add(arr.getString(i));
        }
        // Ensures at least one entry, so callers can read images.get(0) without a size check.
        if (item.images.size() == 0) {
            item.images.add("");
        }

        item.shippingFee = getDouble(jsonObject, "freight");
        item.description = getString(jsonObject, "adWord");
        item.detailUrl = getString(jsonObject, "contentUrl");

        item.storeId = getInt(jsonObject, "storeId");
        item.storeName = getString(jsonObject, "storeName");
        item.storePhone = getString(jsonObject, "storePhone");

        // Both flags are true only for the value 1.
        item.isVirtual = getInt(jsonObject, "isVirtualGoods") == 1;
        item.isCollected = getInt(jsonObject, "isFavorite") == 1;

        // Same mapping as in ItemCart: 10 gives Illegal, 0 gives Unavailable, anything else
        // Normal.
        int status = getInt(jsonObject, "status");
        if (status == 10) {
            item.status = Status.Illegal;
        } else if (status == 0) {
            item.status = Status.Unavailable;
        } else {
            item.status = Status.Normal;
        }

        item.attributes = new ArrayList<>();
        JSONObject attrObject;
        arr = getJSONArray(jsonObject, "attribute");
        for (int i = 0; i < arr.length(); i++) {
            attrObject = arr.getJSONObject(i);
            item.attributes.add(ItemGoodsAttribute.parseItem(attrObject));
        }

        // With a single variant there is nothing to choose, so it is preselected with quantity 1;
        // with zero or several, chosenAttribute stays null and count stays 0.
        if (item.attributes.size() == 1) {
            item.chosenAttribute = item.attributes.get(0);
            item.count = 1;
        }

        return item;
    }

    /**
     * A separate enum from ItemCart.Status even though the values match, so the two cannot be
     * compared directly.
     */
    public enum Status {Normal, Unavailable, Illegal}
}
