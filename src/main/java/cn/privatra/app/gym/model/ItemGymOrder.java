package cn.privatra.app.gym.model;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed order from the order list response. Server codes map to enums plus string resource ids,
 * and codes outside the known ranges leave those fields null or 0.
 */
public class ItemGymOrder extends JsonParserBase {
    public enum Status {
        Paying, Paid, Started, Finished, Canceled
    }
    public enum PayStatus {
        Paying, Paid, Refund, RefundFail, Refunding
    }
    public int gymId;
    public String gymName;
    public String gymLogo;
    public String gymPhone;//电话
    public String gymImage;//球馆图片

    public String projectId;
    public String projectName;
    public List<ItemGymOrderCourt> courts;
    public String orderId;
    public String orderSn;
    public String orderName;
    public PayStatus payStatus;
    public int payStatusRes;
    public double price;//总价
    public Status status;//订单状态
    public int statusRes;//订单状态
    public String statusImage;//订单状态图片
    public int payType;
    public int payTypeRes;
    public long insertTime; //下单时间
    public long payTime; //支付时间

    public long refundTime; //退款时间
    public String refundDes;//退款理由
    public double refundMoney;//退款金额
    public long cancelTime; //取消时间
    /**
     * Parses every entry of the "list" array in order. An empty array gives an empty list.
     */
    public static List<ItemGymOrder> parseList(JSONObject data) throws JSONException {
        JSONArray array = getJSONArray(data, "list");
        ArrayList<ItemGymOrder> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(parseItem(array.getJSONObject(i)));
        }
        return items;
    }
    /**
     * Maps server "club" keys onto the gym fields. Server times come in seconds and are kept here
     * in milliseconds.
     */
    public static ItemGymOrder parseItem(JSONObject item) throws JSONException {
        ItemGymOrder gym = new ItemGymOrder();
        gym.orderId = getString(item, "id");
        gym.orderSn = getString(item, "orderSn");
        gym.orderName = getString(item, "orderName");

        gym.gymId = getInt(item, "clubId");
        gym.gymName = getString(item, "clubName");
        gym.gymLogo = getString(item, "clubLogo");
        gym.gymPhone = getString(item, "clubPhone");
        gym.gymImage = getString(item, "clubTheme");
        gym.projectId = getString(item, "courtProjectId");
        gym.projectName = getString(item, "courtProjectName");
        //courts
        JSONArray courtWeek = getJSONArray(item, "courtWeek");
        gym.courts = ItemGymOrderCourt.parseList(courtWeek);
        gym.price =  getDouble(item,"actualMoney");
        // payState 1 to 5 map to Paying, Paid, Refund, RefundFail and Refunding. Any other value
        // leaves payStatus null and payStatusRes 0.
        int payState = getInt(item, "payState");
        if(payState == 1){
            gym.payStatus = PayStatus.Paying;
            gym.payStatusRes = R.string.txt_gym_order_pay_status_paying;
        }else if(payState == 2){
            gym.payStatus = PayStatus.Paid;
            gym.payStatusRes = R.string.txt_gym_order_pay_status_paid;
        }else if(payState == 3){
            gym.payStatus = PayStatus.Refund;
            gym.payStatusRes = R.string.txt_gym_order_pay_status_refund;
        }else if(payState == 4){
            gym.payStatus = PayStatus.RefundFail;
            gym.payStatusRes = R.string.txt_gym_order_pay_status_refund_fail;
        }else if(payState == 5){
            gym.payStatus = PayStatus.Refunding;
            gym.payStatusRes = R.string.txt_gym_order_pay_status_refunding;
        }
        // payStatus must be set first, because orderState 1 is split by it. With state 1, only
        // Paying or Paid pay status gives an order status. Any other pay status, or an unknown
        // state, leaves status null and statusRes 0.
        int state = getInt(item,"orderState");
        if(state == 1){
            if(gym.payStatus == PayStatus.Paying){
                gym.status = Status.Paying;
                gym.statusRes = R.string.txt_gym_order_status_paying;
            }else if(gym.payStatus == PayStatus.Paid){
                gym.status = Status.Paid;
                gym.statusRes = R.string.txt_gym_order_status_paid;
            }
        }else if(state == 2){
            gym.status = Status.Canceled;
            gym.statusRes = R.string.txt_gym_order_status_canceled;
        }else if(state == 3){
            gym.status = Status.Finished;
            gym.statusRes = R.string.txt_gym_order_status_finished;
        }else if(state == 4){
            gym.status = Status.Started;
            gym.statusRes = R.string.txt_gym_order_status_started;
        }
        gym.statusImage = getString(item,"orderStateImage");
        // payType stays the raw code. Only payTypeRes is derived from it, for codes 1 to 5.
        gym.payType = getInt(item,"payType");
        if(gym.payType == 1){
            gym.payTypeRes = R.string.txt_gym_order_pay_type_cash;
        }else if(gym.payType == 2){
            gym.payTypeRes = R.string.txt_gym_order_pay_type_alipay;
        }else if(gym.payType == 3){
            gym.payTypeRes = R.string.txt_gym_order_pay_type_wechat;
        }else if(gym.payType == 4){
            gym.payTypeRes = R.string.txt_gym_order_pay_type_bank;
        }else if(gym.payType == 5){
            gym.payTypeRes = R.string.txt_gym_order_pay_type_card;
        }
        // Seconds to milliseconds, e.g. 1500000000 becomes 1500000000000.
        gym.insertTime =  getLong(item,"insertTime") * 1000;
        // payTime is taken from "updateTime", not from a pay-specific key.
        gym.payTime = getLong(item,"updateTime") * 1000;
        gym.cancelTime =  getLong(item,"cancelTime") * 1000;
        //退款信息
        JSONObject refundUserInfo = getJSONObject(item,"refundUserInfo");
        gym.refundDes = getString(refundUserInfo,"remark");
        gym.refundMoney = getDouble(refundUserInfo,"refundMoney");
        gym.refundTime =  getLong(refundUserInfo,"refundTime") * 1000;
        return gym;
    }
}
