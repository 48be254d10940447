/*
 * Parses one "liked me" history entry from JSON: the unread like count, the liker's nickname taken
 * from the nested user object, the time, and the total like count.
 */
package cn.privatra.app.im.model;

import cn.privatra.app.common.model.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实体模型：赞过我的
 *
 */
public class ItemIMHistoryLiked extends JsonParserBase {
	public int unreadCount;            // 未读消息数量
	public String userName;         // 用户昵称
	public long time;            // 时间
	public int totalCount;              // 总赞过数

	public static ItemIMHistoryLiked parseItem(JSONObject object) throws JSONException {
		ItemIMHistoryLiked item = new ItemIMHistoryLiked();
		item.unreadCount = getInt(object, "upCount");
		item.userName = getString(getJSONObject(object, "user"), "nickname");
		// Server seconds are turned into milliseconds: an insertTime of 1500 becomes 1500000.
		item.time = 1000 * getLong(object, "insertTime");
		item.totalCount = getInt(object, "upTotalCount");
		return item;	
	}
}
