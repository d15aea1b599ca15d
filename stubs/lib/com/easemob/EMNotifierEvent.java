/*
 * Stand-in for the chat SDK (sign-in and group chat service): an event delivered to an EMEventListener.
 * EventNewMessage carries the EMMessage, EventOfflineMessage a List<EMMessage>.
 */
package com.easemob;

public class EMNotifierEvent {

	public enum Event {
		EventNewMessage, EventOfflineMessage, EventConversationListChanged
	}

	private final Event event;
	private final Object data;

	public EMNotifierEvent(Event event, Object data) {
		this.event = event;
		this.data = data;
	}

	public Event getEvent() {
		return event;
	}

	public Object getData() {
		return data;
	}
}
