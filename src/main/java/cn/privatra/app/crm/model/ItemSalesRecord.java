/*
 * Parses a sales record reply into one container object. The "date" object supplies two totals,
 * and each element of "list" becomes its own ItemSalesRecord in allRecords. The container and the
 * rows share this class, so the container's row fields keep their defaults, and each row's totals
 * stay 0 and its allRecords null. CardType pairs each card kind with a string resource for its
 * label.
 */
package cn.privatra.app.crm.model;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemSalesRecord  extends JsonParserBase {

    public String memberShipName;
    /**
     * memberShipId and receptionistId are private with no getter, so only code inside this class
     * can read them.
     */
    private int memberShipId;
    public int count;
    public int days;
    public String cardName;

    public String coachName;
    public int coachId;
    public String userName;
    public String receptionistName;
    private int receptionistId;
    public long chargeTime;
    public long dueTime;
    public int amount;
    public int price;
    public boolean isBankSure;

    public long totalCardCount;
    public long totalMoneyCount;

    public List<ItemSalesRecord> allRecords;


    public static ItemSalesRecord parserSalesRecordData(JSONObject json) throws JSONException {
        ItemSalesRecord itemSalesRecord = new ItemSalesRecord();
        JSONObject date = getJSONObject(json, "date");
        // Both totals come from the "date" object: "onces" gives the card count and "actualMoney"
        // the money total.
        itemSalesRecord.totalCardCount = getLong(date, "onces");
        itemSalesRecord.totalMoneyCount = getLong(date, "actualMoney");
        JSONArray array = getJSONArray(json, "list");
        List<ItemSalesRecord> records = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ItemSalesRecord item = new ItemSalesRecord();
            item.coachId = getInt(object, "coachId");
            item.coachName = getString(object, "coachName");
            item.memberShipId = getInt(object, "membershipId");
            item.memberShipName = getString(object, "membershipName");
            item.receptionistId = getInt(object, "receptionId");
            item.receptionistName = getString(object, "receptionName");
            item.userName = getString(object, "username");
            // "insertTime" and "expireTime" are in seconds. Multiplying by 1000L makes them long
            // milliseconds, so 2,000,000,000 becomes 2,000,000,000,000 instead of an overflowed
            // int.
            item.chargeTime = 1000L * getInt(object, "insertTime");
            item.dueTime = 1000L * getInt(object, "expireTime");
            item.amount = getInt(object, "actualMoney");
            item.price = getInt(object, "unitPrice");
            // count is read from "counts" and days from "expires".
            item.count = getInt(object, "counts");
            item.days = getInt(object, "expires");
            item.cardName = getString(object, "cardName");
            // Any nonzero "banksure" counts as true.
            item.isBankSure = getInt(object, "banksure") != 0;
            records.add(item);
        }
        itemSalesRecord.allRecords = records;

        return itemSalesRecord;
    }

    /**
     * cardName holds a string resource id, not text, so it must be resolved through a Context.
     */
    public enum CardType {
        CoachCard(R.string.txt_sales_record_item_card_type_coach_card),
        TimeCard(R.string.txt_sales_record_item_card_type_time_card),
        TimesCard(R.string.txt_sales_record_item_card_type_times_card),
        PrepaidCard(R.string.txt_sales_record_item_card_type_prepaid_card);

        CardType(int cardName) {
            this.cardName = cardName;
        }

        public int cardName;
    }

}
