/*
 * Stand-in for the chat SDK (sign-in and group chat service): the conversation of a group, seen by the
 * signed-in user. Unread messages are those from others after the user's last markAllMessagesAsRead.
 */
package com.easemob.chat;

import java.util.List;

public class EMConversation {

	private final String id;

	EMConversation(String id) {
		this.id = id;
	}

	public int getUnreadMsgCount() {
		return ChatStore.get().getUnreadCount(id);
	}

	/** A copy of the conversation's messages, oldest first. */
	public List<EMMessage> getAllMessages() {
		return ChatStore.get().getMessages(id);
	}

	public void markAllMessagesAsRead() {
		ChatStore.get().markAllAsRead(id);
	}
}
