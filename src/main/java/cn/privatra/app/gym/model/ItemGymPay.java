/*
 * Holds the order details needed for a gym payment. An instance is built either directly through
 * the public constructor or from a JSON response through parseItem.
 */
package cn.privatra.app.gym.model;

import cn.privatra.app.common.model.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemGymPay extends JsonParserBase {
    public int gymId;// 球馆id
    public String orderId;
    public String orderSn;
    public String orderName;
    public long orderTime; //下单时间
    public double orderAmount;

    public ItemGymPay(String orderId,String orderSn, long orderTime, double orderAmount,String orderName, int gymId) {
        this.orderId = orderId;
        this.orderSn = orderSn;
        this.orderTime =orderTime;
        this.orderAmount = orderAmount;
        this.orderName = orderName;
        this.gymId = gymId;
    }

    /**
     * Kept private so that only parseItem can create an empty instance and fill it field by field.
     */
    private ItemGymPay() {
    }

    /**
     * gymId comes from the caller, not the JSON. orderId is read from "subscribeId", and
     * insertTime is scaled from seconds to milliseconds.
     */
    public static ItemGymPay parseItem(JSONObject data, int gymId) throws JSONException {
        ItemGymPay order = new ItemGymPay();
        order.orderId = getString(data, "subscribeId");
        order.orderSn = getString(data,"orderSn");
        order.orderTime = getLong(data,"insertTime") * 1000;
        order.orderAmount = getDouble(data,"orderAmount");
        order.orderName = getString(data,"orderName");
        order.gymId = gymId;
        return order;
    }
}
