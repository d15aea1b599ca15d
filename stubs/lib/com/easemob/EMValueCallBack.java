/*
 * Stand-in for the chat SDK (sign-in and group chat service): the callback of an asynchronous call that yields a value.
 */
package com.easemob;

public interface EMValueCallBack<T> {

	void onSuccess(T value);

	void onError(int error, String errorMsg);
}
