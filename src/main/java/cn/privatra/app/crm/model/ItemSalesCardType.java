/*
 * Produces the list of card types to offer, either from server flags or from the user's role. In
 * parseItem a flag equal to 0 includes that card and any other value leaves it out. Either way the
 * list keeps the order time, coach, times, prepaid.
 */
package cn.privatra.app.crm.model;

import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemSalesCardType extends JsonParserBase {
    public List<ItemSalesRecord.CardType> cards;

    public static ItemSalesCardType parseItem(JSONObject json) throws JSONException {
        ItemSalesCardType item = new ItemSalesCardType();
        List<ItemSalesRecord.CardType> cards = new ArrayList<>();
        // "personCard" maps to CoachCard, "onceCard" to TimesCard and "valueCard" to PrepaidCard.
        // For example, {"timeCard":0,"personCard":1,"onceCard":0,"valueCard":1} gives [TimeCard,
        // TimesCard].
        if (getInt(json, "timeCard") == 0) {
            cards.add(ItemSalesRecord.CardType.TimeCard);
        }
        if (getInt(json, "personCard") == 0) {
            cards.add(ItemSalesRecord.CardType.CoachCard);
        }
        if (getInt(json, "onceCard") == 0) {
            cards.add(ItemSalesRecord.CardType.TimesCard);
        }
        if (getInt(json, "valueCard") == 0) {
            cards.add(ItemSalesRecord.CardType.PrepaidCard);
        }
        item.cards = cards;
        return item;
    }

    /**
     * Membership gets three card types, Coach two and Receptionist one. Any other role, including
     * null, gives an empty list.
     */
    public static ItemSalesCardType parseItemByUserRole(ItemUser.RoleType roleType) {
        ItemSalesCardType item = new ItemSalesCardType();
        List<ItemSalesRecord.CardType> cards = new ArrayList<>();
        if (roleType == ItemUser.RoleType.Membership) {
            cards.add(ItemSalesRecord.CardType.TimeCard);
            cards.add(ItemSalesRecord.CardType.TimesCard);
            cards.add(ItemSalesRecord.CardType.PrepaidCard);
        } else if (roleType == ItemUser.RoleType.Coach) {
            cards.add(ItemSalesRecord.CardType.CoachCard);
            cards.add(ItemSalesRecord.CardType.TimesCard);
        } else if (roleType == ItemUser.RoleType.Receptionist) {
            cards.add(ItemSalesRecord.CardType.PrepaidCard);
        }
        item.cards = cards;
        return item;
    }
}
