/*
 * Parses charge results from a JSON reply. parseList walks the "list" array and passes each
 * element to parseItem. parseItem builds three parts: user info from "userInfo", a payment summary
 * from "payInfo", and card records from a nested array. Several JSON keys differ from the field
 * names; for example "successMoney" fills hasPayMoney and "overMoney" fills remainMoney.
 */
package cn.privatra.app.crm.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemReceptionistChargeMoneyResult extends JsonParserBase {
    public ItemReceptionistScanToCheckMemberResultUserInfo userInfo;
    public ItemReceptionistToScanQrCodeResultPayInfo payInfo;
    public List<ItemReceptionistScanToCheckResultCardRecord> cardRecords;


    public static List<ItemReceptionistChargeMoneyResult> parseList(JSONObject json) throws JSONException {
        JSONArray array = getJSONArray(json, "list");
        List<ItemReceptionistChargeMoneyResult> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ItemReceptionistChargeMoneyResult item = parseItem(array.getJSONObject(i));
            items.add(item);
        }

        return items;
    }

    public static ItemReceptionistChargeMoneyResult parseItem(JSONObject json) throws JSONException {
        ItemReceptionistChargeMoneyResult item = new ItemReceptionistChargeMoneyResult();
        JSONObject userInfo = getJSONObject(json, "userInfo");
        ItemReceptionistScanToCheckMemberResultUserInfo user = new ItemReceptionistScanToCheckMemberResultUserInfo();
        user.userName = getString(userInfo, "name");
        // The avatar is read from "realavatar", not "avatar".
        user.userAvatar = getString(userInfo, "realavatar");
        user.userPhone = getString(userInfo, "phone");
        user.userCardNumber = getString(userInfo, "cardNumber");
        item.userInfo = user;

        JSONObject payInfo = getJSONObject(json, "payInfo");
        ItemReceptionistToScanQrCodeResultPayInfo pay = new ItemReceptionistToScanQrCodeResultPayInfo();
        // Both amounts are read as doubles, from "lacksMoney" and "successMoney".
        pay.lacksMoney = getDouble(payInfo, "lacksMoney");
        pay.hasPayMoney= getDouble(payInfo, "successMoney");
        item.payInfo = pay;

        // These card records come from a "list" array inside this element, not the outer "list"
        // that parseList walks.
        JSONArray array = getJSONArray(json, "list");
        List<ItemReceptionistScanToCheckResultCardRecord> cardRecords = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ItemReceptionistScanToCheckResultCardRecord record = new ItemReceptionistScanToCheckResultCardRecord();
            record.title = getString(object, "title");
            record.spendMoney = getDouble(object, "spendMoney");
            record.remainMoney = getDouble(object, "overMoney");
            cardRecords.add(record);
        }
        item.cardRecords = cardRecords;

        return item;
    }
}
