/*
 * Stand-in for the chat SDK (sign-in and group chat service): the SDK's entry point. The service lives in the
 * process: init starts it empty for the application that calls it, and events wait for setAppInited, by which
 * the app says its screens are ready to receive them.
 */
package com.easemob.chat;

import android.content.Context;

public class EMChat {

	private static final EMChat instance = new EMChat();

	private volatile Context appContext;
	private volatile boolean appInited;

	private EMChat() {
	}

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		Context application = context.getApplicationContext();
		if (application == appContext) {
			return;
		}
		appContext = application;
		appInited = false;
		ChatStore.get().reset();
		EMChatManager.getInstance().reset();
	}

	public void setAppInited() {
		appInited = true;
		EMChatManager.getInstance().deliverPendingEvents();
	}

	boolean isAppInited() {
		return appInited;
	}
}
