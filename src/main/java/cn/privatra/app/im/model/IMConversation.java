/*
 * Plain holder for one chat conversation: peer id, unread count and latest message.
 */
package cn.privatra.app.im.model;

import cn.privatra.app.im.db.IMessage;

/**
 * 数据库实体模型：聊天会话
 *
 */
public class IMConversation {
	public long toId;               // 会话ID
	public int unreadCount;         // 未读消息数
    public IMessage lastMessage;    // 会话最后一条消息
}
