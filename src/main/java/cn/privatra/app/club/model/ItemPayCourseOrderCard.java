/*
 * Parses a course-order payment response into the cards that can pay for the course. It first
 * reads optional per-type amounts from "cardInfo" (the "num" of personalTrainer, onceCard and
 * storedValue), each defaulting to 0. It then walks "cardList", mapping each element's "type"
 * string to a PayChargesCardType and building a charge-rule text from the matching amount. The
 * Activity is used only to load the string resources for that text. A card whose type matches none
 * of the four strings is still added, with a null cardType and cardPayChargesRule.
 */
package cn.privatra.app.club.model;

import android.annotation.SuppressLint;
import android.app.Activity;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemPayCourseOrderCard extends JsonParserBase {

    /**
     * Each constant carries the type string the server sends; the parser compares against the same
     * literal strings rather than reading typeValue.
     */
    public enum PayChargesCardType {
        StoreCard("storeValueCard"), TimesCard("onceCard"), TimeCard("multiCard"), PersonalCoachCard("personalTrainerCard");

        public String typeValue;

        PayChargesCardType(String typeValue) {
            this.typeValue = typeValue;
        }// 卡类型
    }

    public int cardId;

    public boolean isSelected; // 是否已选中

    public String cardName; // 卡名称

    public PayChargesCardType cardType;

    // 收费类型描述
    public String cardPayChargesRule;

    /**
     * Expiry time in milliseconds; it is set only for multiCard and stays 0 for every other type.
     */
    public long cardDueTime;

    public int cardRemainTimes;

    public boolean isCardEnableUse;// 该卡是否可用

    public String cardDisableUsePrompt;

    public boolean isOnLeave;

    /**
     * String.format is called without a Locale, which is why the DefaultLocale lint warning is
     * suppressed here.
     */
    @SuppressLint("DefaultLocale")
    public static List<ItemPayCourseOrderCard> parseEnableUseOrderCards(JSONObject jsonObject, Activity activity) throws JSONException {
        List<ItemPayCourseOrderCard> list = new ArrayList<>();
        int valueExpendTime = 0, valueExpendCount = 0, valueExpendMoney = 0;

        // The string form of cardInfo is checked before it is fetched as an object, so a
        // non-object value leaves all three amounts at 0; a missing cardInfo key makes get throw
        // JSONException.
        if (isJSONObject(jsonObject.get("cardInfo").toString())) {
            JSONObject cardInfoObject = jsonObject.getJSONObject("cardInfo");
            if (cardInfoObject.has("personalTrainer")) {
                valueExpendTime = getInt(cardInfoObject.getJSONObject("personalTrainer"), "num");
            }
            if (cardInfoObject.has("onceCard")) {
                valueExpendCount = getInt(cardInfoObject.getJSONObject("onceCard"), "num");
            }
            if (cardInfoObject.has("storedValue")) {
                valueExpendMoney = getInt(cardInfoObject.getJSONObject("storedValue"), "num");
            }
        }
        // getJSONArray is called directly on the JSONObject here, so a missing or non-array
        // "cardList" throws JSONException.
        JSONArray cardArray = jsonObject.getJSONArray("cardList");
        for (int i = 0; i < cardArray.length(); i++) {
            JSONObject itemObject = cardArray.getJSONObject(i);
            ItemPayCourseOrderCard card = new ItemPayCourseOrderCard();
            card.cardId = getInt(itemObject, "id");
            card.cardName = getString(itemObject, "title");
            card.isSelected = false;
            // isOnLeave is true only when status equals 2; any other status, including a missing
            // one, leaves it false.
            card.isOnLeave = getInt(itemObject, "status") == 2;

            String cardType = getString(itemObject, "type");
            if ("multiCard".equals(cardType)) {
                card.cardType = PayChargesCardType.TimeCard;
                // Only multiCard cards can start preselected, and only when their status is 0;
                // every other type keeps the false set just above.
                card.isSelected = getInt(itemObject, "status") == 0;
                card.cardPayChargesRule = activity.getString(R.string.txt_course_order_pay_un_need_pay);
                // expireTime comes in seconds and is multiplied by the long 1000L, so a value such
                // as 1700000000 becomes 1700000000000 without int overflow.
                card.cardDueTime = getInt(itemObject, "expireTime") * 1000L;
            } else if ("personalTrainerCard".equals(cardType)) {
                //私教卡
                card.cardType = PayChargesCardType.PersonalCoachCard;
                // Personal-trainer and once cards share the same times-count format and differ
                // only in the amount they pass in.
                card.cardPayChargesRule = String.format(activity.getString(R.string.txt_course_order_pay_times_count), valueExpendTime);
            } else if ("onceCard".equals(cardType)) {
                // 计次卡
                card.cardType = PayChargesCardType.TimesCard;
                card.cardPayChargesRule = String.format(activity.getString(R.string.txt_course_order_pay_times_count), valueExpendCount);
            } else if ("storeValueCard".equals(cardType)) {
                // 储值卡
                card.cardType = PayChargesCardType.StoreCard;
                card.cardPayChargesRule = String.format(activity.getString(R.string.txt_course_order_pay_money), valueExpendMoney);
            }

            card.cardRemainTimes = getInt(itemObject, "lastCounts");
            // isCardEnableUse is true when isUseCard is 0; for any other value frontMoneyRemark
            // supplies the prompt to show.
            card.isCardEnableUse = getInt(itemObject, "isUseCard") == 0;
            card.cardDisableUsePrompt = getString(itemObject, "frontMoneyRemark");

            list.add(card);
        }
        return list;
    }
}
