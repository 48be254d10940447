/*
 * Parses order records, either one at a time or from the "list" array, covering basic info,
 * amounts, receiver, status, shipping, times, payment, ordered goods and refund. The status codes
 * are constants for comparison with the parsed status field. Ordered goods reuse ItemCart for id,
 * variant, name, price, count and image, while fields that only cart parsing fills, such as
 * cartId, storeId and status, stay at their defaults. The refund block is read last, from a nested
 * "refund" object.
 */
package cn.privatra.app.mall.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemOrder extends JsonParserBase {
    // 待付款
    public final static int STATUS_PAYING = 20;
    //待发货
    public final static int STATUS_PRE_SHIPPING = 30;
    //已发货
    public final static int STATUS_SHIPPING = 40;
    //已完成
    public final static int STATUS_FINISHED = 50;
    /**
     * Canceled orders use code 10, below the paying code of 20.
     */
    public final static int STATUS_CANCELED = 10;

    public int orderId;
    public String orderSn;
    public int status;
    public String statusName;
    public String orderName;
    public int storeId;
    public String storeName;
    public String storePhone;

    public int buyerId;
    public String buyerName;

    public double goodsAmount;
    public double freight;
    public String buyerMessage;
    public double totalAmount;
    public double totalDiscount;

    public String addressString;
    public String receiveUsername;
    public String receivePhone;

    public String cancelReason;
    /**
     * Every time field holds the server value multiplied by 1000 in parseItem, so 1500 becomes
     * 1500000 and 0 stays 0.
     */
    public long cancelTime;

    public String shippingComName;
    public String shippingCom;
    public String shippingNum;
    public String shippingViewUrl;

    public long insertTime;
    public long updateTime;
    public long shippingTime;
    public long receiveTime;

    public String paySn;
    public String payType;
    public String payTypeName;
    public long payTime;
    public String payStatus;

    public int refundId;
    public int refundStatusId;
    public String refundStatusName;
    public double refundAmount;

    public List<ItemCart> goodsItems;

    /**
     * Keeps server order; an empty array gives an empty list.
     */
    public static List<ItemOrder> parseList(JSONObject response) throws JSONException {
        JSONArray arr = getJSONArray(response, "list");

        List<ItemOrder> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            list.add(parseItem(arr.getJSONObject(i)));
        }
        return list;
    }

    public static ItemOrder parseItem(JSONObject jsonObject) throws JSONException {
        ItemOrder item = new ItemOrder();

        //基本信息
        item.orderId = getInt(jsonObject, "id");
        item.orderSn = getString(jsonObject, "orderSn");
        item.orderName = getString(jsonObject, "orderName");
        item.storeId = getInt(jsonObject, "storeId");
        item.storeName = getString(jsonObject, "storeName");
        item.storePhone = getString(jsonObject, "storePhone");
        item.buyerId = getInt(jsonObject, "buyerId");
        item.buyerName = getString(jsonObject, "buyerName");
        //支付与费用相关
        item.totalAmount = getDouble(jsonObject, "totalAmount");
        item.freight = getDouble(jsonObject, "freight");
        item.goodsAmount = getDouble(jsonObject, "goodsAmount");
        item.totalDiscount = getDouble(jsonObject, "totalDicount");
        //购买商品的留言
        item.buyerMessage = getString(jsonObject, "buyerMessage");
        //收货人信息
        item.addressString = getString(jsonObject, "addressString");
        item.receiveUsername = getString(jsonObject, "receiveUsername");
        item.receivePhone = getString(jsonObject, "receivePhone");
        //订单状态信息
        item.status = getInt(jsonObject, "status");
        item.statusName = getString(jsonObject, "statusName");
        item.cancelReason = getString(jsonObject, "cancelReason");
        // getLong returns a long, so the multiplication by 1000 is done in long arithmetic.
        item.cancelTime = getLong(jsonObject, "cancelTime") * 1000;
        item.updateTime = getLong(jsonObject, "updateTime") * 1000;
        //发货信息
        item.shippingCom = getString(jsonObject, "shippingCom");
        item.shippingComName = getString(jsonObject, "shippingComName");
        item.shippingNum = getString(jsonObject, "shippingNum");
        item.shippingViewUrl = getString(jsonObject, "shippingViewUrl");
        //时间
        item.insertTime = getLong(jsonObject, "insertTime") * 1000;
        item.receiveTime = getLong(jsonObject, "receiveTime") * 1000;
        item.shippingTime = getLong(jsonObject, "shippingTime") * 1000;
        //支付相关
        item.paySn = getString(jsonObject, "paySn");
        item.payType = getString(jsonObject, "payType");
        item.payTypeName = getString(jsonObject, "payTypeName");
        item.payTime = getLong(jsonObject, "payTime") * 1000;
        item.payStatus = getString(jsonObject, "payStatus");

        //商品信息
        JSONArray arr = getJSONArray(jsonObject, "goods");
        item.goodsItems = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            ItemCart goodItem = new ItemCart();
            JSONObject goods = arr.getJSONObject(i);
            goodItem.goodsId = getInt(goods, "goodsId");
            goodItem.attributeId = getInt(goods, "goodsAttributeId");
            goodItem.attributeName = getString(goods, "goodsAttributeName");
            goodItem.goodsName = getString(goods, "goodsName");
            goodItem.goodsPrice = getDouble(goods, "goodsPrice");
            goodItem.goodsCount = getInt(goods, "goodsNum");
            goodItem.goodsImage = getString(goods, "goodsImage");
            item.goodsItems.add(goodItem);
        }

        //退款信息
        jsonObject = getJSONObject(jsonObject, "refund");
        item.refundId = getInt(jsonObject, "refundId");
        // This is the refund's own status, separate from the order status read earlier.
        item.refundStatusId = getInt(jsonObject, "status");
        item.refundStatusName = getString(jsonObject, "statusName");
        item.refundAmount = getDouble(jsonObject, "amount");

        return item;
    }
}
