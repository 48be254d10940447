/*
 * Parses a named array of membership cards into ItemMemberCard objects, one per array element.
 * Each type string is mapped to a Type value and a string resource, timestamps are scaled to
 * milliseconds and integer flags become booleans. Locker entries are then moved to the front of
 * the list.
 */
package cn.privatra.app.club.model;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMemberCard extends JsonParserBase {

    /**
     * None covers any type string that the parser does not match.
     */
    public enum Type {
        TimeCard,   // 时间卡
        TimesCard,  // 次卡
        PrepaidCard,    // 储值卡
        CoachCard,  // 教练卡
        Locker, // 储物柜
        None
    }

    public int id;
    public String title;
    public Type type;
    public String typeName;
    /**
     * This stays 0 for Locker and None, because only the other four types set a resource.
     */
    public int typeNameRes;
    public long startUseTime;
    public long expireTime;
    public int counts;
    public int usedCounts;
    public int coachId;
    public String coachName;
    public String memberShipName;
    public String url;
    public String bgImage;
    public String textColor;
    public boolean hideRemain;
    public boolean isUnitedCard;
    public boolean isFrontMoneyCard;
    public boolean isBanFrontMoneyCard;
    public boolean isDisabled;
    public boolean isOut;
    public long expires;
    public boolean isTimeCardOff;
    public int pwdType;
    public String encryptId;
    public boolean isOff;
    public boolean showShare;
    public int shareMaxCount;
    public double sumMoney;
    public double usedMoney;
    public String lockerName;
    public String lockerStartTime;
    public String lockerEndTime;

    /**
     * jsonName picks which array to read, so the same parser can handle different card lists in a
     * response.
     */
    public static List<ItemMemberCard> parseList(JSONObject jsonObject, String jsonName) throws JSONException {
        JSONArray array = getJSONArray(jsonObject, jsonName);
        List<ItemMemberCard> cards = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonData = array.getJSONObject(i);
            ItemMemberCard item = new ItemMemberCard();
            item.id = getInt(jsonData, "id");
            item.title = getString(jsonData, "title");
            // Switching on a null String throws NullPointerException, so this value must be
            // non-null. An unknown string ends up as Type.None.
            String cardTypeStr = getStringNoneNull(jsonData, "type");
            switch (cardTypeStr) {
                case "timeCard":
                    item.type = Type.TimeCard;
                    item.typeNameRes = R.string.txt_member_card_type_time_card;
                    break;
                case "onceCard":
                    item.type = Type.TimesCard;
                    item.typeNameRes = R.string.txt_member_card_type_times_card;
                    break;
                case "storeCard":
                    item.type = Type.PrepaidCard;
                    item.typeNameRes = R.string.txt_member_card_type_prepaid_card;
                    break;
                case "personalTrainerCard":
                    item.type = Type.CoachCard;
                    item.typeNameRes = R.string.txt_member_card_type_coach_card;
                    break;
                case "cabinet":
                    item.type = Type.Locker;
                    break;
                default:
                    item.type = Type.None;
                    break;
            }

            item.typeName = getString(jsonData, "typeName");
            // startUseTime, expireTime and expires are multiplied by 1000 to turn seconds into
            // milliseconds.
            item.startUseTime = getLong(jsonData, "startUseTime") * 1000;
            item.expireTime = getLong(jsonData, "expireTime") * 1000;
            item.coachId = getInt(jsonData, "coachId");
            item.coachName = getString(jsonData, "coachName");
            item.memberShipName = getString(jsonData, "membership");
            item.url = getString(jsonData, "url");
            item.bgImage = getString(jsonData, "cardFace");
            item.textColor = getString(jsonData, "fontColor");
            // Only a non-null color is converted; a value such as 0xFF8800 becomes #FF8800.
            if (item.textColor != null) {
                item.textColor = item.textColor.replace("0x", "#");
            }
            // Integer flags become booleans by comparison with 1, so any other value, including 0,
            // gives false.
            item.hideRemain = getInt(jsonData, "overHidden") == 1;
            item.isUnitedCard = getInt(jsonData, "isUnitedCard") == 1;
            item.isFrontMoneyCard = getInt(jsonData, "isFrontMoneyCard") == 1;
            item.isBanFrontMoneyCard = getInt(jsonData, "banFrontMoney") == 1;
            item.isDisabled = getInt(jsonData, "enabled") == 1;
            item.isOut = getInt(jsonData, "isOut") == 1;
            item.expires = getLong(jsonData, "expires") * 1000;
            item.isTimeCardOff = getInt(jsonData, "leaveRecord") == 1;
            // counts and usedCounts are stored as raw values, and no remaining count is computed
            // here.
            item.counts = getInt(jsonData, "counts");
            item.usedCounts = getInt(jsonData, "usedCounts");
            item.encryptId = getString(jsonData, "encryptId");
            // This is the reverse case: sharing is shown only when shareRestrict equals 0.
            item.showShare = getInt(jsonData, "shareRestrict") == 0;
            item.shareMaxCount = getInt(jsonData, "shareMaxCount");
            item.pwdType = getInt(jsonData, "passType");
            // isOff is true only for a status of 2.
            item.isOff = getInt(jsonData, "status") == 2;
            item.sumMoney = getDouble(jsonData, "sumMoney");
            item.usedMoney = getDouble(jsonData, "useMoney");
            // The three locker fields are read for every card type, not only for lockers.
            item.lockerName = getString(jsonData, "otherName");
            item.lockerStartTime = getString(jsonData, "formatRentStartTime");
            item.lockerEndTime = getString(jsonData, "formatRentEndTime");

            cards.add(item);
        }

        // lockers go first, the rest keep their order
        Collections.sort(cards, new Comparator<ItemMemberCard>() {
            @Override
            public int compare(ItemMemberCard lhs, ItemMemberCard rhs) {
                if (lhs.type == Type.Locker && rhs.type != Type.Locker) {
                    return -1;
                }
                if (lhs.type != Type.Locker && rhs.type == Type.Locker) {
                    return 1;
                }
                return 0;
            }
        });
        return cards;
    }

}
