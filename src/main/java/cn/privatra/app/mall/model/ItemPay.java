/*
 * Builds one payment record from a JSON object, pairing the order and payment fields it reads with
 * a store id that the caller supplies.
 */
package cn.privatra.app.mall.model;

import cn.privatra.app.common.model.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemPay extends JsonParserBase {
    public int storeId;
    public int orderId;
    public String orderSn;
    public int orderPayId;
    public String orderPaySn;
    public double orderAmount;
    public String orderName;

    public static ItemPay parseItem(JSONObject jsonObject, int storeId) throws JSONException {
        ItemPay item = new ItemPay();
        // storeId comes from the argument, not the JSON, so the same object parsed with two ids
        // yields two records that differ only here.
        item.storeId = storeId;
        item.orderId = getInt(jsonObject, "orderId");
        item.orderSn = getString(jsonObject, "orderSn");
        item.orderPayId = getInt(jsonObject, "orderPayId");
        item.orderPaySn = getString(jsonObject, "orderPaySn");
        item.orderAmount = getDouble(jsonObject, "orderAmount");
        item.orderName = getString(jsonObject, "orderName");
        return item;
    }
}
