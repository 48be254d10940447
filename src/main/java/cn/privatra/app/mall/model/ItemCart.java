/*
 * Parses one store's cart entries and keeps a per-store total of goods in preferences through
 * SPUtils. parseList builds each entry, maps the server status code to the Status enum, then sums
 * goodsCount over the whole list and saves it under a key made of a fixed prefix plus the store
 * id. getCartGoodsCount(int) reads that saved total back, so it reflects only the last parseList
 * or saveCartGoodsCount call for that store.
 */
package cn.privatra.app.mall.model;

import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCart extends JsonParserBase {
    /**
     * Prefix only; the store id is appended to give one key per store, so store 12 uses this
     * prefix followed by 12.
     */
    private static final String SP_KEY_CART_GOODS_NUMBER = "sp_key_cart_goods_number";

    public int cartId;
    public int storeId;

    public int goodsId;
    public int attributeId;
    public String attributeName;
    public String goodsName;
    public String goodsImage;
    public double goodsPrice;
    public int goodsCount;
    public int allowMaxNum;
    /**
     * New entries start selected; parseList does not read this from the JSON.
     */
    public boolean isChecked = true;
    public Status status;

    /**
     * The storeId argument only picks the preference key; each entry's own storeId comes from its
     * JSON.
     */
    public static List<ItemCart> parseList(JSONObject jsonObject, int storeId) throws JSONException {
        JSONArray arr = getJSONArray(jsonObject, "list");

        List<ItemCart> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            jsonObject = arr.getJSONObject(i);
            ItemCart item = new ItemCart();
            item.cartId = getInt(jsonObject, "cartId");
            item.storeId = getInt(jsonObject, "storeId");
            item.goodsId = getInt(jsonObject, "goodsId");
            item.attributeId = getInt(jsonObject, "attributeId");
            item.attributeName = getString(jsonObject, "attributeName");
            item.goodsCount = getInt(jsonObject, "goodsNum");
            item.goodsImage = getString(jsonObject, "goodsImage");
            item.goodsName = getString(jsonObject, "goodsName");
            item.goodsPrice = getDouble(jsonObject, "goodsPrice");
            item.allowMaxNum = getInt(jsonObject, "allowMaxNum");

            // Code 10 maps to Illegal, 0 to Unavailable, and every other value to Normal.
            int status = getInt(jsonObject, "goodsStatus");
            if (status == 10) {
                item.status = Status.Illegal;
            } else if (status == 0) {
                item.status = Status.Unavailable;
            } else {
                item.status = Status.Normal;
            }

            list.add(item);
        }

        // 记录商家商品数量
        int cartGoodsCount = getCartGoodsCount(list);
        // Overwrites the earlier total for this store, so an empty list stores 0.
        saveCartGoodsCount(storeId, cartGoodsCount);

        return list;
    }

    /**
     * Sums quantities, not entries: two entries with counts 2 and 3 give 5.
     */
    public static int getCartGoodsCount(List<ItemCart> itemCarts) {
        int count = 0;
        for (ItemCart itemCart : itemCarts) {
            count += itemCart.goodsCount;
        }
        return count;
    }

    public static void saveCartGoodsCount(int storeId, int count) {
        SPUtils.getInstance().putInt(SP_KEY_CART_GOODS_NUMBER + storeId, count);
    }

    public static int getCartGoodsCount(int storeId) {
        return SPUtils.getInstance().getInt(SP_KEY_CART_GOODS_NUMBER + storeId);
    }

    public enum Status {Normal, Unavailable, Illegal}
}
