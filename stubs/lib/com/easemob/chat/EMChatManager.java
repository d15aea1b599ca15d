/*
 * Stand-in for the chat SDK (sign-in and group chat service): sign-in, conversations, sending and the event and
 * connection listeners, over the process-wide ChatStore. Any password is accepted. Callbacks and events are
 * delivered on the main thread. A message from someone else that reaches one of the signed-in user's groups
 * fires EventNewMessage; messages that came while the user was signed out count as unread at the next sign-in.
 */
package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMChatManager {

	private static final int ERROR = -1;

	private static final EMChatManager instance = new EMChatManager();

	// Registering a listener again replaces its event set, so nothing is delivered twice.
	private final Map<EMEventListener, Set<EMNotifierEvent.Event>> eventListeners =
			new LinkedHashMap<EMEventListener, Set<EMNotifierEvent.Event>>();
	private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
	// Events that came before the app said it was ready (EMChat.setAppInited).
	private final List<EMNotifierEvent> pendingEvents = new ArrayList<EMNotifierEvent>();

	private EMChatManager() {
	}

	public static EMChatManager getInstance() {
		return instance;
	}

	synchronized void reset() {
		eventListeners.clear();
		connectionListeners.clear();
		pendingEvents.clear();
	}

	private static void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void login(final String user, String pwd, final EMCallBack callBack) {
		if (user == null || user.length() == 0) {
			runOnMainThread(new Runnable() {
				public void run() {
					callBack.onError(ERROR, "the user name is empty");
				}
			});
			return;
		}
		ChatStore.get().signIn(user);
		final List<EMConnectionListener> listeners;
		synchronized (this) {
			listeners = new ArrayList<EMConnectionListener>(connectionListeners);
		}
		runOnMainThread(new Runnable() {
			public void run() {
				for (EMConnectionListener listener : listeners) {
					listener.onConnected();
				}
				callBack.onSuccess();
			}
		});
	}

	public void logout(final EMCallBack callBack) {
		ChatStore.get().signOut();
		runOnMainThread(new Runnable() {
			public void run() {
				callBack.onSuccess();
			}
		});
	}

	public String getCurrentUser() {
		return ChatStore.get().getCurrentUser();
	}

	/**
	 * The conversations live in the process-wide store and are read from it at each call: there is nothing to
	 * load into memory.
	 */
	public void loadAllConversations() {
	}

	/** The conversation with this id; an empty one when it has no message yet. Never null. */
	public EMConversation getConversation(String id) {
		return ChatStore.get().getConversation(id);
	}

	/** The signed-in user's unread messages over all the user's groups. */
	public int getUnreadMsgsCount() {
		return ChatStore.get().getTotalUnreadCount();
	}

	public synchronized void addConnectionListener(EMConnectionListener listener) {
		if (!connectionListeners.contains(listener)) {
			connectionListeners.add(listener);
		}
	}

	public synchronized void removeConnectionListener(EMConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	/** Registers a listener for these events (all events when none are given). */
	public synchronized void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
		Set<EMNotifierEvent.Event> wanted = EnumSet.allOf(EMNotifierEvent.Event.class);
		if (events != null && events.length > 0) {
			wanted = EnumSet.copyOf(Arrays.asList(events));
		}
		eventListeners.put(listener, wanted);
	}

	/** Sends a group message as its sender: it is appended to the group's log. */
	public void sendMessage(final EMMessage message, final EMCallBack callBack) {
		try {
			if (ChatStore.get().append(message)) {
				deliver(new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, message));
			}
		} catch (final EaseMobException e) {
			runOnMainThread(new Runnable() {
				public void run() {
					callBack.onError(ERROR, e.getMessage());
				}
			});
			return;
		}
		runOnMainThread(new Runnable() {
			public void run() {
				callBack.onSuccess();
			}
		});
	}

	private synchronized void deliver(final EMNotifierEvent event) {
		if (!EMChat.getInstance().isAppInited()) {
			pendingEvents.add(event);
			return;
		}
		runOnMainThread(new Runnable() {
			public void run() {
				dispatch(event);
			}
		});
	}

	synchronized void deliverPendingEvents() {
		if (pendingEvents.isEmpty()) {
			return;
		}
		final List<EMNotifierEvent> events = new ArrayList<EMNotifierEvent>(pendingEvents);
		pendingEvents.clear();
		runOnMainThread(new Runnable() {
			public void run() {
				for (EMNotifierEvent event : events) {
					dispatch(event);
				}
			}
		});
	}

	private void dispatch(EMNotifierEvent event) {
		List<EMEventListener> listeners = new ArrayList<EMEventListener>();
		synchronized (this) {
			for (Map.Entry<EMEventListener, Set<EMNotifierEvent.Event>> entry : eventListeners.entrySet()) {
				if (entry.getValue().contains(event.getEvent())) {
					listeners.add(entry.getKey());
				}
			}
		}
		for (EMEventListener listener : listeners) {
			listener.onEvent(event);
		}
	}
}
