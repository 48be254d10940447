/*
 * Parses notification-centre history from JSON. parseList walks the messageCenter array and hands
 * each element to parseItem. Each item maps title, preview text, type, club id, new-message count
 * and club logo.
 */
package cn.privatra.app.im.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实体模型：通知历史
 *
 */
public class ItemIMHistoryNotify extends JsonParserBase {
	public String title;         // 消息标题
	public String content;       // 消息内容
	public String type;         // 消息类型
	public int clubId;          // 俱乐部Id
	public int unreadCount;       // 未读消息数量
	public String logo;        // 俱乐部Logo

	/**
	 * Builds items in array order. An empty array yields an empty list, and one malformed element
	 * throws, which aborts the whole list.
	 */
	public static List<ItemIMHistoryNotify> parseList(JSONObject object) throws JSONException {
		List<ItemIMHistoryNotify> items = new ArrayList<>();

		JSONArray notifyArray = getJSONArray(object, "messageCenter");
		for (int i = 0; i < notifyArray.length(); i++) {
			items.add(parseItem(notifyArray.getJSONObject(i)));
		}

		return items;
	}

	public static ItemIMHistoryNotify parseItem(JSONObject object) throws JSONException {
		ItemIMHistoryNotify item = new ItemIMHistoryNotify();
		item.title = getString(object, "title");
		// The content field is read from the server's topMS key, the preview of the latest
		// message.
		item.content = getString(object, "topMS");
		item.type = getString(object, "type");
		item.clubId = getInt(object, "clubId");
		// The unread count comes from newMSCount.
		item.unreadCount = getInt(object, "newMSCount");
		item.logo = getString(object, "logo");
		return item;
	}
}
