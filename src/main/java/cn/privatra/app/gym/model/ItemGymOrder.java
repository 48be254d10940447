/*
 * Turns a server JSON order payload into ItemGymOrder objects that hold both raw fields and
 * Android string-resource ids for display. parseList walks the "list" array and hands each element
 * to parseItem. parseItem copies club, project and order fields and delegates the "courtWeek"
 * array to ItemGymOrderCourt.parseList. It also maps numeric payment, order and pay-type codes to
 * enums and label resources. Order status depends on payment status, so the payment code is
 * decoded first. Timestamps are scaled by 1000, and refund details come from a nested object.
 */
package cn.privatra.app.gym.model;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGymOrder extends JsonParserBase {
    /**
     * Displayed order state; Paying and Paid are reached only when orderState is 1, where the
     * choice follows payStatus.
     */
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
     * Each element of data's "list" array becomes one order, kept in array order.
     */
    public static List<ItemGymOrder> parseList(JSONObject data) throws JSONException {
        JSONArray array = getJSONArray(data, "list");
        ArrayList<ItemGymOrder> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(parseItem(array.getJSONObject(i)));
        }
        return items;
    }
    public static ItemGymOrder parseItem(JSONObject item) throws JSONException {
        ItemGymOrder order = new ItemGymOrder();
        order.orderId = getString(item, "id");
        order.orderSn = getString(item, "orderSn");
        order.orderName = getString(item, "orderName");

        order.gymId = getInt(item, "clubId");
        order.gymName = getString(item, "clubName");
        order.gymLogo = getString(item, "clubLogo");
        order.gymPhone = getString(item, "clubPhone");
        order.gymImage = getString(item, "clubTheme");
        order.projectId = getString(item, "courtProjectId");
        order.projectName = getString(item, "courtProjectName");
        //courts
        JSONArray courtWeek = getJSONArray(item, "courtWeek");
        order.courts = ItemGymOrderCourt.parseList(courtWeek);
        order.price =  getDouble(item,"actualMoney");
        // Codes 1 to 5 map to PayStatus in declaration order; any other code leaves payStatus null
        // and payStatusRes 0.
        int payState = getInt(item, "payState");
        if(payState == 1){
            order.payStatus = PayStatus.Paying;
            order.payStatusRes = R.string.txt_gym_order_pay_status_paying;
        }else if(payState == 2){
            order.payStatus = PayStatus.Paid;
            order.payStatusRes = R.string.txt_gym_order_pay_status_paid;
        }else if(payState == 3){
            order.payStatus = PayStatus.Refund;
            order.payStatusRes = R.string.txt_gym_order_pay_status_refund;
        }else if(payState == 4){
            order.payStatus = PayStatus.RefundFail;
            order.payStatusRes = R.string.txt_gym_order_pay_status_refund_fail;
        }else if(payState == 5){
            order.payStatus = PayStatus.Refunding;
            order.payStatusRes = R.string.txt_gym_order_pay_status_refunding;
        }
        // Codes 2, 3 and 4 map to Canceled, Finished and Started whatever the payment state is;
        // any other code leaves status null and statusRes 0.
        int state = getInt(item,"orderState");
        if(state == 1){
            // For orderState 1 the status copies payStatus, which is why the payment block must
            // run first; any pay status other than Paying or Paid leaves status null.
            if(order.payStatus == PayStatus.Paying){
                order.status = Status.Paying;
                order.statusRes = R.string.txt_gym_order_status_paying;
            }else if(order.payStatus == PayStatus.Paid){
                order.status = Status.Paid;
                order.statusRes = R.string.txt_gym_order_status_paid;
            }
        }else if(state == 2){
            order.status = Status.Canceled;
            order.statusRes = R.string.txt_gym_order_status_canceled;
        }else if(state == 3){
            order.status = Status.Finished;
            order.statusRes = R.string.txt_gym_order_status_finished;
        }else if(state == 4){
            order.status = Status.Started;
            order.statusRes = R.string.txt_gym_order_status_started;
        }
        order.statusImage = getString(item,"orderStateImage");
        order.payType = getInt(item,"payType");
        // Codes 1 to 5 select one of five pay-type labels; payType keeps the raw code even when
        // nothing matches, and payTypeRes then stays 0.
        if(order.payType == 1){
            order.payTypeRes = R.string.txt_gym_order_pay_type_cash;
        }else if(order.payType == 2){
            order.payTypeRes = R.string.txt_gym_order_pay_type_alipay;
        }else if(order.payType == 3){
            order.payTypeRes = R.string.txt_gym_order_pay_type_wechat;
        }else if(order.payType == 4){
            order.payTypeRes = R.string.txt_gym_order_pay_type_bank;
        }else if(order.payType == 5){
            order.payTypeRes = R.string.txt_gym_order_pay_type_card;
        }
        // Seconds are scaled to milliseconds, e.g. 1,600,000,000 becomes 1,600,000,000,000;
        // payTime and cancelTime below use the same factor.
        order.insertTime =  getLong(item,"insertTime") * 1000;
        order.payTime = getLong(item,"updateTime") * 1000;
        order.cancelTime =  getLong(item,"cancelTime") * 1000;
        //退款信息
        JSONObject refundUserInfo = getJSONObject(item,"refundUserInfo");
        // Refund description, amount and time are read from the nested refundUserInfo object
        // rather than the order itself; refundTime gets the same ×1000 scaling.
        order.refundDes = getString(refundUserInfo,"remark");
        order.refundMoney = getDouble(refundUserInfo,"refundMoney");
        order.refundTime =  getLong(refundUserInfo,"refundTime") * 1000;
        return order;
    }
}
