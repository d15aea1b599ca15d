/*
 * Stand-in for the chat SDK (sign-in and group chat service): told when the chat connection is made or lost.
 * The stand-in's service lives in the process: it connects at each sign-in and never drops the connection.
 */
package com.easemob;

public interface EMConnectionListener {

	void onConnected();

	void onDisconnected(int error);
}
