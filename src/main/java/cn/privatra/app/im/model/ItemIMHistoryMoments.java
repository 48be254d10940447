/*
 * Parses one moments-history entry, taking every field from the nested comment object. The entry
 * holds the unread count, the author (never null), the author's id, the publish time and whether
 * the entry is a reply.
 */
package cn.privatra.app.im.model;

import cn.privatra.app.common.model.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实体模型：动态历史
 *
 */
public class ItemIMHistoryMoments extends JsonParserBase {
	public int unreadCount;       // 未读消息数量
	public String userName;    // 用户昵称
	public long time;       // 时间
	public boolean isRecomment; // 是否为评论消息
	public int userId;			// 用户ID

	public static ItemIMHistoryMoments parseItem(JSONObject object) throws JSONException {
		JSONObject commentObj = getJSONObject(object, "comment");
		ItemIMHistoryMoments item = new ItemIMHistoryMoments();
		item.unreadCount = getInt(commentObj, "unreadCount");
		item.userName = getStringNoneNull(commentObj, "author");
		item.userId = getInt(commentObj, "userId");
		// Seconds to milliseconds; the long operand makes the product long.
		item.time = 1000 * getLong(commentObj, "publishTime");
		// Any nonzero reCommentId marks the entry as a reply to a comment; 0 means a top-level
		// comment.
		item.isRecomment = getInt(commentObj, "reCommentId") == 0 ? false : true;
		return item;
	}
}
