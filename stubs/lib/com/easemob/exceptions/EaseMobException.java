/*
 * Stand-in for the chat SDK (sign-in and group chat service): the error a blocking chat or group call throws.
 */
package com.easemob.exceptions;

public class EaseMobException extends Exception {

	public EaseMobException(String message) {
		super(message);
	}
}
