/*
 * Turns the "refund" array of a JSON response into a list of refund records, one ItemOrderRefund
 * per array element, in array order. parseList reads each field through the JsonParserBase getters
 * and scales the three time fields by 1000. It also copies each element's nested "images" array
 * into a fresh list of strings. A JSONException from any element stops the whole parse, so no
 * partial list is returned.
 */
package cn.privatra.app.mall.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemOrderRefund extends JsonParserBase {
    public String refundSn;
    public int orderId;
    public String orderSn;
    public double orderAmount;
    public int status;
    public String statusName;
    public double amount;
    public String reason;
    public long insertTime;
    public String passReason;
    public String refuseReason;
    public String platformPassReason;
    public String platformRefuseReason;
    public String merchantStatusName;
    public long merchantStatusTime;
    public String platformStatusName;
    public long platformStatusTime;
    public List<String> images;

    /**
     * The output keeps the order of the "refund" array, and an empty array gives an empty list.
     */
    public static List<ItemOrderRefund> parseList(JSONObject jsonObject) throws JSONException {
        List<ItemOrderRefund> itemList = new ArrayList<>();
        JSONArray array = getJSONArray(jsonObject, "refund");
        for (int i = 0; i < array.length(); i++) {
            JSONObject itemObject = array.getJSONObject(i);
            ItemOrderRefund item = new ItemOrderRefund();
            item.refundSn = getString(itemObject, "refundSn");
            item.orderId = getInt(itemObject, "orderId");
            item.orderSn = getString(itemObject, "orderSn");
            item.orderAmount = getDouble(itemObject, "orderAmount");
            item.status = getInt(itemObject, "status");
            item.statusName = getString(itemObject, "statusName");
            item.amount = getDouble(itemObject, "amount");
            item.reason = getString(itemObject, "reason");
            // The raw value is multiplied by 1000, so 12 is stored as 12000; merchantStatusTime
            // and platformStatusTime below are scaled the same way.
            item.insertTime = getLong(itemObject, "insertTime") * 1000;
            item.passReason = getString(itemObject, "passReason");
            item.refuseReason = getString(itemObject, "refuseReason");
            item.platformPassReason = getString(itemObject, "platformPassReason");
            item.platformRefuseReason = getString(itemObject, "platformRefuseReason");
            item.merchantStatusName = getString(itemObject, "merchantStatusName");
            item.merchantStatusTime = getLong(itemObject, "merchantStatusTime") * 1000;
            item.platformStatusName = getString(itemObject, "platformStatusName");
            item.platformStatusTime = getLong(itemObject, "platformStatusTime") * 1000;
            // Each refund gets its own list, filled in the order of its "images" array, so records
            // never share an image list.
            item.images = new ArrayList<>();
            JSONArray imageArray = getJSONArray(itemObject, "images");
            for (int j = 0; j < imageArray.length(); j++) {
                item.images.add(imageArray.getString(j));
            }
            itemList.add(item);
        }
        return itemList;
    }
}
