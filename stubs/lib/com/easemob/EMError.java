/*
 * Stand-in for the chat SDK (sign-in and group chat service): the error codes a connection listener is given.
 */
package com.easemob;

public class EMError {

	/** The signed-in account was removed from the service. */
	public static final int USER_REMOVED = 1;

	/** The same account signed in on another device. */
	public static final int CONNECTION_CONFLICT = 2;
}
