/*
 * Stand-in for the chat SDK (sign-in and group chat service): the content of a message.
 */
package com.easemob.chat;

public abstract class MessageBody {
}
