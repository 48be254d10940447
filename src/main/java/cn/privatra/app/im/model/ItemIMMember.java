/*
 * Parses a club member relation into an ItemIMMember: the user's id, avatar and real name, the VIP
 * and potential-customer ids, whether the user is VIP, and the last maintenance time.
 */
package cn.privatra.app.im.model;

import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.model.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实体模型：成员
 *
 */
public class ItemIMMember extends JsonParserBase {
	public ItemUser user;
	public int vipUserId;          // VIP 用户 ID
	public int potentialUserId;    // 潜在用户 ID
	public boolean isVipUser;      // 是否为 VIP
	public long lastMaintainTime;  // 最后一次维护时间

	public ItemIMMember() {}

	public static ItemIMMember parseItem(JSONObject object) throws JSONException {
		// The passed object must itself wrap a "data" object; every field below is read from that
		// inner object.
		JSONObject dataObj = getJSONObject(object, "data");
		ItemIMMember item = new ItemIMMember();

		JSONObject userObj = getJSONObject(dataObj, "user");
		ItemUser user = new ItemUser();
		user.id = getInt(userObj, "id");
		user.avatar = getString(userObj, "avatar");
		user.name = getString(userObj, "realname");
		item.user = user;

		item.vipUserId = getInt(dataObj, "vipUserId");
		item.potentialUserId = getInt(dataObj, "potentiaUserId");
		// memberType 0 means VIP; any other value means not VIP.
		item.isVipUser = getInt(dataObj, "memberType") == 0;
		// Multiplying by 1000L does the arithmetic in long. In int, any value above about
		// 2,147,483 seconds would overflow.
		item.lastMaintainTime = getInt(dataObj, "lastMaintainTime") * 1000L;
		return item;
	}
}
