/*
 * Stand-in for the chat SDK (sign-in and group chat service): receives the chat events a listener registered for.
 */
package com.easemob;

public interface EMEventListener {

	void onEvent(EMNotifierEvent event);
}
