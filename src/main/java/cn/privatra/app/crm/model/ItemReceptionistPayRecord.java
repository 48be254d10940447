/*
 * Parses the "list" array of payment records into one object per element, in array order.
 * "realavatar", "name", "remark" and "payMethod" are read as strings and "payMoney" as a double.
 */
package cn.privatra.app.crm.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemReceptionistPayRecord extends JsonParserBase {
    public String memberAvatar;
    public String memberName;
    public long memberPayTime;
    public double receiveMoney;
    public String receiveMoneyRemark;
    public String payMethod;

    public static List<ItemReceptionistPayRecord> parseList(JSONObject json) throws JSONException {
        JSONArray array = getJSONArray(json, "list");
        List<ItemReceptionistPayRecord> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ItemReceptionistPayRecord item = new ItemReceptionistPayRecord();
            JSONObject object = array.getJSONObject(i);
            item.memberAvatar = getString(object, "realavatar");
            item.memberName = getString(object, "name");
            // payTime is in seconds; multiplying by 1000L widens it to long milliseconds, so
            // 1,700,000,000 becomes 1,700,000,000,000.
            item.memberPayTime = 1000L * getInt(object, "payTime");
            item.receiveMoney = getDouble(object, "payMoney");
            item.receiveMoneyRemark = getString(object, "remark");
            // The payment method is kept as the raw server string, with no mapping.
            item.payMethod = getString(object, "payMethod");
            items.add(item);
        }

        return items;
    }
}
