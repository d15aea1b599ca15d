/*
 * Stand-in for the chat SDK (sign-in and group chat service): a chat message. A message made with
 * createSendMessage is from the user signed in at that time; sending it stamps its time.
 */
package com.easemob.chat;

public class EMMessage {

	public enum Type {
		TXT
	}

	public enum ChatType {
		Chat, GroupChat
	}

	final Type type;
	ChatType chatType = ChatType.Chat;
	String from;
	String to;
	MessageBody body;
	long msgTime;

	private EMMessage(Type type) {
		this.type = type;
	}

	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.from = ChatStore.get().getCurrentUser();
		message.msgTime = System.currentTimeMillis();
		return message;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	/** The receiver: the group id for a group message. */
	public void setReceipt(String to) {
		this.to = to;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public long getMsgTime() {
		return msgTime;
	}
}
