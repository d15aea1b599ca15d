/*
 * Stand-in for the chat SDK (sign-in and group chat service): the callback of an asynchronous call.
 * The stand-in calls it on the main thread.
 */
package com.easemob;

public interface EMCallBack {

	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
