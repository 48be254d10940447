/*
 * Parses a user's membership card summary for the home screen. It maps the server type string to
 * ItemMemberCard.Type, rewrites the text colour into # notation, converts expiry from seconds to
 * milliseconds, and reads the balance and its hide flag.
 */
package cn.privatra.app.home.model;

import cn.privatra.app.club.model.ItemMemberCard;
import cn.privatra.app.common.model.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemHomeUserCard extends JsonParserBase {

	public ItemMemberCard.Type type;
	public String title;
	public String bgImage;
	public String textColor;
	/** 毫秒 */
	public long expireTime;
	/** 根据type而定 */
	public double remainValue;
	/** 是否隐藏余额 */
	public boolean hideRemain;
	
	
	public static ItemHomeUserCard parseItem(JSONObject json) throws JSONException {
		ItemHomeUserCard card = new ItemHomeUserCard();
		final String type = getStringNoneNull(json, "type");
		// Any string not listed maps to None; for example "giftCard" gives Type.None.
		switch (type) {
		case "personalTrainerCard":
			card.type = ItemMemberCard.Type.CoachCard;
			break;
		case "timeCard":
			card.type = ItemMemberCard.Type.TimeCard;
			break;
		case "onceCard":
			card.type = ItemMemberCard.Type.TimesCard;
			break;
		case "storeCard":
			card.type = ItemMemberCard.Type.PrepaidCard;
			break;
		default:
			card.type = ItemMemberCard.Type.None;
			break;
		}
		
		card.title = getString(json, "cardTitle");
		card.bgImage = getString(json, "cardFace");
		card.textColor = getString(json, "fontColor");
		// 0x1234da 形式改为 #1234da
    	if (card.textColor != null) 
    		card.textColor = card.textColor.replace("0x", "#");
		// Seconds from the server become milliseconds, for example 1000 becomes 1000000.
		card.expireTime = getLong(json, "expireTime")*1000;
		card.remainValue = getDouble(json, "cardVal");
		// Only overHidden equal to 1 hides the balance; 0 or any other number shows it.
		card.hideRemain = getInt(json, "overHidden") == 1;
		
		return card;
	}
	
}
